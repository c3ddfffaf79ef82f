/*
 * Checks level-up and the stats panel in level 0. Reaching the next entry of levelThresholds must
 * raise the level, grant 5 free points, set a pose direction with absolute value 75 to 79, and
 * turn blinking on. The panel is driven by key presses and edits SpriteManager's private stats
 * array, which syncStats and upgradeStat work on and which reaches the hero only when the panel
 * closes. Flags 31 and 30 each add one entry to the end of the panel's second page.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level-up and the stats panel. */
public class StatsTest
{
	static SpriteManager world;

	@BeforeClass
	public static void inLevelZero() throws Exception
	{
		Game.newGame();
		world = Game.canvas.world;
		Game.place(240, 300, 4);
	}

	/**
	 * The tests treat index 4 as the free points left, 5 as max hp and 6 as attack.
	 */
	static short stat(int i) throws Exception
	{
		return ((short[]) Game.get(world, "stats"))[i];
	}

	@Test
	public void aScorePastTheThresholdRaisesTheLevelWithItsPoseAndBlink() throws Exception
	{
		PlayerCharacter hero = Game.hero();
		int level = hero.level, power = hero.freePoints;
		// Adding exactly the gap to the next threshold makes the score land on it.
		hero.addScore(PlayerCharacter.levelThresholds[level] - hero.score);
		Game.waitState(IsoHemanCanvas.STATE_LEVEL_UP);
		assertEquals(level + 1, hero.level);
		assertEquals(power + 5, hero.freePoints);
		assertTrue(Math.abs(hero.getDir()) >= 75 && Math.abs(hero.getDir()) < 80);
		assertEquals(Boolean.TRUE, Game.get(Game.canvas, "blinkEnabled"));
		Game.waitState(IsoHemanCanvas.STATE_GAME);
	}

	@Test
	public void thePanelSpendsPointsOnTwoPagesAndOkApplies() throws Exception
	{
		PlayerCharacter hero = Game.hero();
		hero.freePoints = 3;
		int maxHp = hero.maxHp, attack = hero.attack;
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_STATS);
		// Each RIGHT spends one point, and max hp goes up 16 per point, so two presses give +32.
		// LEFT then refunds one point.
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(maxHp + 32, stat(5));
		Game.press(Game.LEFT);
		assertEquals(maxHp + 16, stat(5));
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		assertEquals(attack + 1, stat(6));
		// Of the 3 points, one went to max hp and one to attack, which leaves 1.
		assertEquals(1, stat(4));
		Game.press(Game.RIGHT_SOFT);
		// The second page opens on entry 8. UP from there must go to the last entry, which is 9
		// while flags 30 and 31 are clear.
		assertEquals(1, world.panelMode);
		assertEquals((byte) 8, Game.get(world, "menuIndex"));
		Game.press(Game.UP);
		assertEquals((byte) 9, Game.get(world, "menuIndex"));
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_GAME);
		// After the panel closes, the hero holds the edited values: +16 max hp, +1 attack and 1
		// point left.
		assertEquals(maxHp + 16, hero.maxHp);
		assertEquals(attack + 1, hero.attack);
		assertEquals(1, hero.freePoints);
	}

	@Test
	public void pointsAreSpentOnlyWhileThereAreAndRefundedOnlyDownToTheOpeningValue() throws Exception
	{
		Method upgrade = SpriteManager.class.getDeclaredMethod("upgradeStat", byte.class, int.class);
		upgrade.setAccessible(true);
		synchronized (Game.canvas)
		{
			Game.hero().freePoints = 1;
			world.syncStats();
			short attack = stat(6);
			// With one free point, a refund below the opening value fails, the first upgrade
			// succeeds, and a second upgrade fails for lack of points. The refund then brings
			// attack back and returns the point.
			assertFalse((Boolean) upgrade.invoke(world, (byte) 6, -1));
			assertTrue((Boolean) upgrade.invoke(world, (byte) 6, 1));
			assertFalse((Boolean) upgrade.invoke(world, (byte) 6, 1));
			assertEquals(attack + 1, stat(6));
			assertTrue((Boolean) upgrade.invoke(world, (byte) 6, -1));
			assertEquals(attack, stat(6));
			assertEquals(1, stat(4));
			world.syncStats();
		}
	}

	@Test
	public void theLastTwoStatsShowOnlyAfterTheAreaFlags() throws Exception
	{
		int[] lasts = new int[3];
		for (int i = 0; i < 3; i++)
		{
			// Pass 0 clears both flags, pass 1 sets only 31, and pass 2 sets both. The last entry
			// reached with UP must then be 9, 10 and 11.
			world.setFlag(31, i >= 1);
			world.setFlag(30, i >= 2);
			Game.press(Game.RIGHT_SOFT);
			Game.waitState(IsoHemanCanvas.STATE_STATS);
			Game.press(Game.RIGHT_SOFT);
			Game.press(Game.UP);
			lasts[i] = (Byte) Game.get(world, "menuIndex");
			Game.press(Game.RIGHT_SOFT);
			Game.press(Game.LEFT_SOFT);
			Game.waitState(IsoHemanCanvas.STATE_GAME);
		}
		assertEquals(9, lasts[0]);
		assertEquals(10, lasts[1]);
		assertEquals(11, lasts[2]);
		// Both flags are cleared again, so later panel checks see the second page end at entry 9.
		world.setFlag(30, false);
		world.setFlag(31, false);
	}
}
