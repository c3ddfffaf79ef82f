/*
 * Sprite that sleeps until its spawn sprite is gone and a random roll passes, then, while
 * collidable, advances its animation and takes hits from enemies and the player each update. Hits
 * put it in the 5..9 band, or 10..14 once hp runs out. Finishing the first band returns it to band
 * 0, and finishing the second runs onDeath, granting a life, score and the effectId start.
 */
package valtatec;

import java.io.DataInputStream;

public class TotemSprite extends SpriteBase
{
	private static SpriteFrames data;

	public TotemSprite(IsoHemanCanvas canvas, TileMap tileMap, SpriteManager manager, byte spriteType)
	{
		super(canvas, tileMap, manager, spriteType);
		kind = 11;
	}

	public final void resetAttack()
	{
		hurt = false;
		setDir(normalizeDir((byte) 0));
	}

	public final boolean onHit(int damage, byte dir, byte source)
	{
		// A hit while already hurt in the 5..9 band only costs hp; otherwise the hurt animation
		// restarts. The result is always true.
		if (addHp(damageFrom(damage)))
			setDir(normalizeDir((byte) 10));
		else if (!hurt || !isWalking())
		{
			hurt = true;
			setDir(normalizeDir((byte) 5));
		}
		return true;
	}

	protected void onDeath()
	{
		awake = false;
		sprites.setFlag(spriteId, true);
		sprites.removeSprite(type);
		player.setLives((byte) (player.getLives() + 1));
		player.addScore(score);
		player.getController().start(effectId);
	}

	public final void removeIfDone()
	{
		if (sprites.getFlag(spriteId))
			sprites.removeSprite(type);
	}

	protected void releaseAssets()
	{
		if (data != null)
		{
			data.release();
			data = null;
		}
	}

	protected SpriteFrames getData()
	{
		return data;
	}

	public void init()
	{
		maxHp = 200;
		hp = maxHp;
		// A hit whose attack equals the player's attack at init deals exactly 8 through
		// damageFrom.
		defence = (short) (player.attack - 8);
		effectId = 7;
	}

	protected void loadAssets()
	{
		if (data == null)
			data = loadSprite("/sprite-8.png", "/TOTEM.bin");
	}

	protected final void readExtra(DataInputStream stream) throws Exception
	{
	}

	public final boolean isAttacking()
	{
		int absDir = Math.abs(facing);
		return absDir >= 10 && absDir < 15;
	}

	public final boolean isWalking()
	{
		int absDir = Math.abs(facing);
		return absDir >= 5 && absDir < 10;
	}

	protected void update(byte param1, byte param2)
	{
		if (!awake)
		{
			SpriteBase spawner;
			// A spawn sprite still present keeps it asleep whatever the roll.
			if ((spawner = sprites.getGlobalSprite(spawnId)) == null && resources.nextRandom() <= spawnRange)
				awake = true;
		}
		else if (collidable)
		{
			boolean finished = advanceFrame();
			// Each matching enemy and then the player can land a hit in the same update.
			for (byte index = 0; index < 40; ++index)
			{
				SpriteBase other;
				if ((other = sprites.getSprite(index)) != null && other instanceof EnemyActor && sprites.canHit(other, this))
					onHit(other.attack, other.facing, (byte) -1);
			}
			if (sprites.canHit(player, this))
				onHit(player.currentAttack, player.facing, (byte) -1);
			else
			{
				if (finished && isWalking())
					resetAttack();
				else
					if (finished && isAttacking())
						onDeath();
			}
		}
	}
}
