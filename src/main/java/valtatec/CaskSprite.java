/*
 * Specialises the totem sprite so that death only clears awake, sets the sprite's flag, removes it
 * and adds score, without the extra life or controller start that TotemSprite.onDeath grants.
 */
package valtatec;

public final class CaskSprite extends TotemSprite
{
	private static SpriteFrames data;

	public CaskSprite(IsoHemanCanvas canvas, TileMap tileMap, SpriteManager manager, byte spriteType)
	{
		super(canvas, tileMap, manager, spriteType);
		kind = 12;
	}

	protected final void onDeath()
	{
		awake = false;
		sprites.setFlag(spriteId, true);
		sprites.removeSprite(type);
		player.addScore(score);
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
		maxHp = 24;
		hp = maxHp;
		effectId = -1;
	}

	/**
	 * Frames load once per class; later instances reuse the static field until releaseAssets
	 * clears it.
	 */
	protected final void loadAssets()
	{
		if (data == null)
			data = loadSprite("/sprite-2.png", "/CASK.bin");
	}
}
