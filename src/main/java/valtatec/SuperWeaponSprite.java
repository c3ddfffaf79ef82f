/*
 * Variant of ShieldActor that supplies only kind 5, effectId 2 and its frame data, loaded once
 * into a static field shared by all instances until released.
 */
package valtatec;

public final class SuperWeaponSprite extends ShieldActor
{
	private static SpriteFrames data;

	public SuperWeaponSprite(IsoHemanCanvas canvas, TileMap tileMap, SpriteManager manager, byte spriteType)
	{
		super(canvas, tileMap, manager, spriteType);
		kind = 5;
	}

	protected final void releaseAssets()
	{
		if (data != null)
		{
			data.release();
			data = null;
		}
	}

	protected final SpriteFrames getData()
	{
		return data;
	}

	public final void init()
	{
		effectId = 2;
	}

	protected final void loadAssets()
	{
		if (data == null)
			data = loadSprite("/sprite-1.png", "/SUPER_WEAPON.bin");
	}
}
