/*
 * Enemy that can sidestep hits. A hit from its facing direction or one step either side makes it
 * turn, jump into the 25..29 band and push dodge state 11 instead of taking damage. While facing
 * stays in that band every hit is ignored. Each onAttack spends one from dodgeCount, and once an
 * attack ends with the count at zero or below it backs off and refills the count with 1 to 4.
 */
package valtatec;

public class JswSprite extends EnemyActor
{
	protected byte dodgeCount;

	private static SpriteFrames data;

	public JswSprite(IsoHemanCanvas canvas, TileMap tileMap, SpriteManager manager, byte spriteType)
	{
		super(canvas, tileMap, manager, spriteType);
		kind = 24;
	}

	public final void endAttack()
	{
		striking = false;
		setDir(normalizeDir((byte) 0));
		popState();
		if (dodgeCount <= 0)
		{
			backOff();
			resetCounter();
		}
	}

	public void recover()
	{
		hurt = false;
		setStun();
		restoreState();
		popState();
		fallBack();
	}

	public final boolean takeHit(int attack, byte dir, byte effect)
	{
		// Hits are ignored while a dodge keeps facing in the 25..29 band, until onTick returns it
		// to band 0.
		if (isJumping())
			return false;
		if (!hurt && tryDodge(dir))
		{
			pushState((byte) 11);
			return false;
		}
		addHp(damageFrom(attack));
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

	// Turns to face the attack if it comes from the current, next or previous direction
	private final boolean tryDodge(byte attackDir)
	{
		// facing % 5 keeps the sign. Example: attackDir 1 mirrors to -3, and facing 7 gives
		// current 2, next 3 and previous 1, so nothing matches and the hit lands.
		byte mirrored = mirrorDir(attackDir);
		byte current;
		if ((current = (byte) (facing % 5)) == mirrored)
		{
			setDir(normalizeDir((byte) 25));
			return true;
		}
		else
		{
			byte next;
			if ((next = nextDir(current)) == mirrored)
			{
				// Turning to the neighbour first makes normalizeDir carry that direction into the
				// 25 band.
				setDir(next);
				setDir(normalizeDir((byte) 25));
				return true;
			}
			else
			{
				byte prev;
				if ((prev = prevDir(current)) == mirrored)
				{
					setDir(prev);
					setDir(normalizeDir((byte) 25));
					return true;
				}
				else
					return false;
			}
		}
	}

	protected void releaseAssets()
	{
		if (data != null)
		{
			data.release();
			data = null;
		}
	}

	protected final void afterBackOff()
	{
		popState();
	}

	protected SpriteFrames getData()
	{
		return data;
	}

	public void init()
	{
		maxHp = 300;
		hp = maxHp;
		attack = 70;
		score = 400;
		defence = 58;
		effectId = -1;
		resetCounter();
	}

	protected void loadAssets()
	{
		if (data == null)
			data = loadSprite("/jsw-f.png", "/jsw.bin");
	}

	private final boolean isJumping()
	{
		int absDir = Math.abs(facing);
		return absDir >= 25 && absDir < 30;
	}

	public final void onAttack(byte dir)
	{
		if (hurt)
			return;
		--dodgeCount;
		attackAfterDelay(dir);
	}

	protected void resetCounter()
	{
		// & 3 gives 0..3, so the count is 1 to 4.
		dodgeCount = (byte) ((resources.nextRandom() & 3) + 1);
	}

	protected void setAttackDelay()
	{
		attackDelay = 2;
	}

	protected void setBackOffTime()
	{
		backOffTimer = 12;
	}

	public void setStun()
	{
		cooldown = 8;
	}

	protected void onTick(boolean finished)
	{
		// Only the dodge state is handled; it advances until its animation ends, then pops and
		// falls back to band 0.
		switch (state)
		{
			case 11:
				if (finished)
				{
					popState();
					setDir(normalizeDir((byte) 0));
				}
				else
					advance();
		}
	}
}
