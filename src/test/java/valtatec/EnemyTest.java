/*
 * Checks the enemies of levels 0, 1, 4 and 9, listed in ENEMIES, by loading each level directly
 * through the canvas and steering the hero with Game.place. Chasing, striking and going home are
 * read from each enemy's state and the hero's hit points, frame by frame. Other tests poll
 * fireball arrays read by reflection, call takeHit and zero hp to check damage, defeat and score,
 * and compare max hit points after the selected item changes. Loads and direct calls hold the
 * canvas lock, so they don't interleave with a frame.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every enemy class as it runs in its level. */
public class EnemyTest
{
	// level, then the ids of its enemies, the boss last
	static final int[][] ENEMIES = {{0, 33, 50}, {1, 62, 63, 64, 65, 61}, {4, 72, 71}, {9, 81}};

	@BeforeClass
	public static void inPlay() throws Exception
	{
		Game.newGame();
	}

	static void load(int level) throws Exception
	{
		// Holding the canvas monitor, the same one Game.frame waits on, keeps a frame from running
		// while the level's sprites are replaced.
		synchronized (Game.canvas)
		{
			Game.canvas.loadLevel(level, false, false);
		}
	}

	static EnemyActor enemy(int id)
	{
		return (EnemyActor) Game.canvas.world.getGlobalSprite(id);
	}

	/** Waits up to n frames for the enemy to be in the state (or, for -1, to leave its patrol). */
	static boolean reaches(EnemyActor e, int n, int state) throws Exception
	{
		for (int f = 0; f < n; f++)
		{
			Game.frame();
			// && binds tighter than ||, so with state -1 any state but 1, the patrol, counts as
			// leaving it.
			if (e.state == state || state == -1 && e.state != 1)
				return true;
		}
		return false;
	}

	@Test
	public void eachEnemySeesChasesStrikesAndGoesHome() throws Exception
	{
		for (int l = 0; l < ENEMIES.length; l++)
		{
			load(ENEMIES[l][0]);
			for (int k = 1; k < ENEMIES[l].length; k++)
			{
				EnemyActor e = enemy(ENEMIES[l][k]);
				PlayerCharacter hero = Game.hero();
				hero.hp = hero.maxHp;
				// Puts the hero 20 pixels to the enemy's left, facing 2, which must make it leave
				// its patrol within 100 frames.
				Game.place(e.getX() - 20, e.getY(), 2);
				assertTrue("kind " + e.kind + " chases", reaches(e, 100, -1));
				int f = 0;
				// Allows up to 400 frames for a hit; if the enemy drifts out of isNear range, the
				// hero is put back beside it.
				while (hero.hp == hero.maxHp && f++ < 400)
				{
					Game.frame();
					if (!Game.canvas.world.isNear(hero, e))
						Game.place(e.getX() - 20, e.getY(), 2);
				}
				assertTrue("kind " + e.kind + " strikes", hero.hp < hero.maxHp);
				// Moves the hero 200 pixels away, to the right when the enemy is under x 200 so x
				// never goes negative; an enemy at x 150 sends the hero to 350.
				Game.place(e.getX() < 200 ? e.getX() + 200 : e.getX() - 200, e.getY(), 2);
				// Kind 26, whose defeat leads to the ending screen, is not checked for going home.
				if (e.kind != 26)
					assertTrue("kind " + e.kind + " goes home", reaches(e, 200, 1));
			}
		}
	}

	@Test
	public void theSummonerAndTheFireBossLaunchFireballs() throws Exception
	{
		int[][] shooters = {{4, 72}, {9, 81}};
		for (int i = 0; i < shooters.length; i++)
		{
			load(shooters[i][0]);
			EnemyActor e = enemy(shooters[i][1]);
			// Kind 23 keeps its FireBall objects in a field named minions, the others in
			// fireballs; the array is read once and polled every frame.
			FireBall[] balls = (FireBall[]) Game.get(e, e.kind == 23 ? "minions" : "fireballs");
			boolean launched = false;
			for (int f = 0; f < 1200 && !launched; f++)
			{
				// Every 20 frames the hero is healed and put 56 pixels to the left, so the shooter
				// keeps a live target for up to 1200 frames.
				if (f % 20 == 0)
				{
					Game.hero().hp = Game.hero().maxHp;
					Game.place(e.getX() - 56, e.getY(), 2);
				}
				Game.frame();
				for (int b = 0; b < balls.length; b++)
					launched |= balls[b].awake;
			}
			assertTrue("kind " + e.kind, launched);
		}
	}

	@Test
	public void hitsCostTheirPowerLessDefenceAndDefeatPaysTheScore() throws Exception
	{
		for (int l = 0; l < ENEMIES.length; l++)
		{
			load(ENEMIES[l][0]);
			for (int k = 1; k < ENEMIES[l].length; k++)
			{
				EnemyActor e = enemy(ENEMIES[l][k]);
				int hp = e.hp;
				// The loop allows a call to leave hp unchanged and retries up to 100 times; with
				// power defence + 10, the loss must be exactly 10.
				for (int tries = 0; tries < 100 && e.hp == hp; tries++)
					synchronized (Game.canvas)
					{
						e.setDir((byte) 0);
						e.takeHit(e.defence + 10, (byte) 32, (byte) -1);
					}
				assertEquals("kind " + e.kind, hp - 10, e.hp);
				PlayerCharacter hero = Game.hero();
				Game.place(e.getX() + 100, e.getY(), 2);
				int score = hero.score;
				// The hero is first moved 100 pixels off; zeroing hp then leaves the defeat to the
				// enemy's own update within 60 frames.
				e.hp = 0;
				for (int f = 0; f < 60 && e.awake; f++)
					Game.frame();
				assertFalse("kind " + e.kind, e.awake);
				// Only kinds below 24 are checked for paying their score to the hero.
				if (e.kind < 24)
					assertEquals("kind " + e.kind, score + e.score, hero.score);
				// Defeating kind 26 must reach the ending state; any other defeat leaves play
				// running.
				Game.waitState(e.kind == 26 ? IsoHemanCanvas.STATE_ENDING : IsoHemanCanvas.STATE_GAME);
			}
		}
	}

	@Test
	public void theDifficultySettingStrengthensEveryEnemy() throws Exception
	{
		load(1);
		int[] maxHp = new int[6];
		for (int k = 1; k < 6; k++)
			maxHp[k] = enemy(ENEMIES[1][k]).maxHp;
		assertEquals(0, Game.canvas.getDifficulty());
		// With selectedItem set to 5 before level 1 reloads, each enemy must gain 64 max hit
		// points and start at that max.
		Game.field(IsoHemanCanvas.class, "selectedItem").setByte(Game.canvas, (byte) 5);
		load(1);
		for (int k = 1; k < 6; k++)
		{
			EnemyActor e = enemy(ENEMIES[1][k]);
			assertEquals(maxHp[k] + 64, e.maxHp);
			assertEquals(e.maxHp, e.hp);
		}
		// selectedItem is set back to 3 so later tests load enemies at their usual strength.
		Game.field(IsoHemanCanvas.class, "selectedItem").setByte(Game.canvas, (byte) 3);
	}
}
