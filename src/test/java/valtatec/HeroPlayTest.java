/*
 * Checks the hero's moves in level 0 by holding keys and recording which animation band the hero's
 * direction value falls in on each frame. Before each test the hero is healed and area flags 30
 * and 31 are cleared, so the moves those flags open start locked. Tile places are written as
 * column * 16 + 8 and row * 8 + 7. Direct takeHit calls hold the canvas lock, and the HUD test
 * reads pixels from the GameCanvas buffer.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

/** The hero's moves in level 0: attacks, jumps, falls, guard, the moves the area flags open, the HUD. */
public class HeroPlayTest
{
	PlayerCharacter hero;

	@Before
	public void inLevelZero() throws Exception
	{
		if (Game.canvas == null)
			Game.newGame();
		hero = Game.hero();
		hero.hp = hero.maxHp;
		Game.canvas.world.setFlag(30, false);
		Game.canvas.world.setFlag(31, false);
	}

	static int band(PlayerCharacter hero)
	{
		// Drops the mirror sign and the offset within a band of five; a direction of -17 gives 17
		// / 5 * 5 = 15.
		return Math.abs(hero.getDir()) / 5 * 5;
	}

	/** Holds a key for n frames, noting every band the hero shows. */
	static boolean[] hold(int key, int n) throws Exception
	{
		// Ninety entries cover every band up to 85; bands are also noted for ten frames after
		// release, so follow-through moves show up.
		boolean[] seen = new boolean[90];
		Game.canvas.keyPressed(key);
		for (int f = 0; f < n; f++)
		{
			Game.frame();
			seen[band(Game.hero())] = true;
		}
		Game.canvas.keyReleased(key);
		for (int f = 0; f < 10; f++)
		{
			Game.frame();
			seen[band(Game.hero())] = true;
		}
		return seen;
	}

	@Test
	public void holdingFiveChargesAndTheNextAttackIsCharged() throws Exception
	{
		Game.place(240, 300, 2);
		// A two-frame tap of 5 shows band 15; holding it for 20 frames must reach 65 without 25,
		// and the next tap must then show 25.
		assertTrue(hold(53, 2)[15]);
		boolean[] seen = hold(53, 20);
		assertTrue(seen[65]);
		assertFalse(seen[25]);
		assertTrue(hold(53, 2)[25]);
	}

	@Test
	public void aJumpClearsTheHoleAndAWalkFallsIntoIt() throws Exception
	{
		int lives = hero.getLives();
		// From column 9, row 31, a jump with 0 (code 48) must reach column 11 or beyond with no
		// life lost; walking with 6 instead must show band 70, cost one life and refill hp.
		Game.place(9 * 16 + 8, 31 * 8 + 7, 2);
		assertTrue(hold(48, 1)[30]);
		Game.frames(6);
		assertTrue(hero.getX() >= 11 * 16);
		assertEquals(lives, hero.getLives());
		Game.place(9 * 16 + 8, 31 * 8 + 7, 2);
		boolean[] seen = hold(54, 8);
		Game.frames(10);
		assertTrue(seen[70]);
		assertEquals(lives - 1, hero.getLives());
		assertEquals(hero.maxHp, hero.hp);
	}

	@Test
	public void aShortDropIsSafeAndAFallOver24PixelsCosts() throws Exception
	{
		// Walking down with 8 from row 41 at column 19 must end at row 44 or below unharmed, while
		// at column 23 it must end at row 46 or below with hp lost.
		Game.place(19 * 16 + 8, 41 * 8 + 7, 4);
		assertTrue(hold(56, 8)[40]);
		Game.frames(8);
		assertEquals(hero.maxHp, hero.hp);
		assertTrue(hero.getY() >= 44 * 8);
		Game.place(23 * 16 + 8, 41 * 8 + 7, 4);
		hold(56, 8);
		Game.frames(8);
		assertTrue(hero.hp < hero.maxHp);
		assertTrue(hero.getY() >= 46 * 8);
	}

	@Test
	public void theGuardParriesFromTheGuardedSideOnly() throws Exception
	{
		Game.place(240, 300, 2);
		// Holding * (code 42) must put the hero in band 55; a hit with direction -17 is parried,
		// while one from 17 costs power less defence, 20.
		Game.canvas.keyPressed(42);
		Game.frames(3);
		Game.frame();
		assertEquals(55, band(hero));
		int hp = hero.hp;
		synchronized (Game.canvas)
		{
			hero.takeHit(hero.defence + 20, (byte) -17, (byte) -1);
		}
		assertEquals(hp, hero.hp);
		synchronized (Game.canvas)
		{
			hero.takeHit(hero.defence + 20, (byte) 17, (byte) -1);
		}
		assertEquals(hp - 20, hero.hp);
		Game.canvas.keyReleased(42);
		Game.frames(10);
	}

	static boolean[] runThenPress(int key) throws Exception
	{
		// A one-frame tap, a two-frame gap and a four-frame hold on 6 start a run before the given
		// key is held for two frames.
		Game.canvas.keyPressed(54);
		Game.frame();
		Game.canvas.keyReleased(54);
		Game.frames(2);
		Game.canvas.keyPressed(54);
		Game.frames(4);
		Game.canvas.keyReleased(54);
		Game.frame();
		return hold(key, 2);
	}

	@Test
	public void theJumpAttackAndTheDashComeWithTheAreaFlags() throws Exception
	{
		// Without flag 31 a jump during the run must show band 45 and not 35; with it, 35 appears.
		// Flag 30 likewise decides whether 5 during a run shows band 20.
		Game.place(100, 300, 2);
		boolean[] seen = runThenPress(48);
		assertTrue(seen[45]);
		assertFalse(seen[35]);
		Game.canvas.world.setFlag(31, true);
		Game.place(100, 300, 2);
		assertTrue(runThenPress(48)[35]);
		Game.place(100, 300, 2);
		assertFalse(runThenPress(53)[20]);
		Game.canvas.world.setFlag(30, true);
		Game.place(100, 300, 2);
		assertTrue(runThenPress(53)[20]);
	}

	@Test
	public void theHudShowsHitPointsAsABar() throws Exception
	{
		Image screen = (Image) Game.field(GameCanvas.class, "buffer").get(Game.canvas);
		int[] pixel = new int[1];
		Game.place(240, 300, 4);
		// At half hp the bar must reach x 45 on row 9 but not x 47.
		hero.hp = (short) (hero.maxHp / 2);
		Game.frame();
		screen.getRGB(pixel, 0, 1, 18 + 27, 9, 1, 1);
		assertEquals(0xFF001C, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 18 + 29, 9, 1, 1);
		assertFalse(0xFF001C == (pixel[0] & 0xFFFFFF));
	}
}
