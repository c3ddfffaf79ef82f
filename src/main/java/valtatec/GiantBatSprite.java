/*
 * Enemy that reacts to being hit and to onAttack with its own timings. A hit always costs hp, but
 * only the first one while not hurt saves the animation state, turns it toward its target and
 * pushes state 7. On onAttack, a random roll picks between striking at once, backing off, standing
 * by or a delayed attack, and only when the player guards from that direction. Its moves skip
 * collision checks.
 */
package valtatec;

public final class GiantBatSprite extends EnemyActor
{
	private static SpriteFrames data;

	public GiantBatSprite(IsoHemanCanvas canvas, TileMap tileMap, SpriteManager manager, byte spriteType)
	{
		super(canvas, tileMap, manager, spriteType);
		kind = 21;
	}

	public final void endAttack()
	{
		striking = false;
		setDir(normalizeDir((byte) 0));
		popState();
		backOff();
	}

	public final void recover()
	{
		hurt = false;
		restoreState();
		resetCounter();
		popState();
		// A roll under 96 makes it back off after recovering; otherwise it just resumes.
		if (resources.nextRandom() < 96)
			backOff();
	}

	public final boolean takeHit(int attack, byte dir, byte effect)
	{
		addHp(damageFrom(attack));
		// Damage lands on every hit, but only a hit taken while not hurt returns true and starts
		// the hurt sequence.
		if (!hurt)
		{
			hurt = true;
			saveState(facing, frameIndex, frameTick);
			faceTarget();
			setDir(normalizeDir((byte) 10));
			pushState((byte) 7);
			return true;
		}
		else
			return false;
	}

	public final void releaseAssets()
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
		maxHp = 80;
		hp = maxHp;
		attack = 59;
		score = 80;
		effectId = 0;
		defence = 64;
	}

	protected final void loadAssets()
	{
		if (data == null)
			data = loadSprite("/jxbf-f.png", "/jxbf.bin");
	}

	public final void onAttack(byte dir)
	{
		if (hurt)
			return;
		EnemyActor.offsetX2 = resources.nextRandom();
		// Rolls under 32 strike at once, 32 to 39 back off, and 40 to 47 stand by in state 5.
		// Anything else, or no guard, gives a delayed attack.
		if (player.isGuardingFrom(dir))
			if (EnemyActor.offsetX2 < 32)
				startAttack(dir);
			else if (EnemyActor.offsetX2 < 40)
			{
				System.out.println("GIANT BAT deviate player!");
				backOff();
			}
			else if (EnemyActor.offsetX2 < 48)
			{
				System.out.println("GIANT BAT d_wait standing by");
				setDir(normalizeDir((byte) 0));
				pushState((byte) 5);
			}
			else
				attackAfterDelay(dir);
		else
			attackAfterDelay(dir);
	}

	protected final boolean moveLine(byte fromX, byte fromY, byte toX, byte toY, boolean checkCollision, boolean flag)
	{
		// Forces the collision flag to false, whatever the caller passes.
		return super.moveLine(fromX, fromY, toX, toY, false, flag);
	}

	public final void setAttackDelay()
	{
		attackDelay = 2;
	}

	public final void setBackOffTime()
	{
		backOffTimer = 8;
	}

	public final void resetCounter()
	{
		cooldown = 6;
	}

	protected final void onTick(boolean finished)
	{
	}
}
