/*
 * ShieldActor variant whose expiry sets its flag, then scans the first 40 sprite slots for a
 * TimeDoor whose delay equals this spriteId and asks it to open. If none matches, it removes
 * itself instead.
 */
package valtatec;

public final class KeySprite extends ShieldActor
{
	private static SpriteFrames data;

	public KeySprite(IsoHemanCanvas canvas, TileMap tileMap, SpriteManager manager, byte spriteType)
	{
		super(canvas, tileMap, manager, spriteType);
		kind = 7;
	}

	protected final void onExpire()
	{
		awake = false;
		sprites.setFlag(spriteId, true);
		boolean found = false;

		int index = 0;
		for (index = 0; index < 40; ++index)
		{
			SpriteBase other;
			// The kind check guards the cast, and the break means only the first matching door is
			// opened.
			if ((other = sprites.getSprite(index)) != null && other.kind == 14 && ((TimeDoor) other).delay == spriteId)
			{
				found = true;
				((TimeDoor) other).tryOpenDoor();
				break;
			}
		}

		if (!found)
			sprites.removeSprite(type);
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
		effectId = 8;
	}

	protected final void loadAssets()
	{
		if (data == null)
			data = loadSprite("/sprite-1.png", "/KEY.bin");
	}
}
