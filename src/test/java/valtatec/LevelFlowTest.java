/*
 * Plays through the flow between levels and screens from the ring menu: start and new game,
 * walking over exits, pausing and saving, death and continue, beating bosses, and the camera.
 * Before each test, play still running is taken back to the menu through the pause menu, and a
 * menu entry is then picked. waitLevel waits for both the level number and the game state. Saves
 * go through the record store iso_he_man, which one test deletes and then refills with a short
 * record.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The game's flow between levels and screens, as a player goes through it. */
public class LevelFlowTest
{
	IsoHemanCanvas canvas;

	@Before
	public void atMenu() throws Exception
	{
		if (Game.canvas == null)
			Game.toMenu(true);
		canvas = Game.canvas;
		// A test that ended in play is brought back to the menu here, so each test starts at the
		// ring.
		if (canvas.state == IsoHemanCanvas.STATE_GAME)
			Game.backToMenu();
		Game.waitState(IsoHemanCanvas.STATE_MENU);
	}

	@Test
	public void startLoadsLevelOneAndNewGameLevelZeroCleared() throws Exception
	{
		Player menuMusic = FrontEndTest.music();
		Game.pick(0);
		Game.waitLevel(1);
		// Starting a level must replace the menu's MIDI player with another that is at least
		// prefetched.
		assertTrue(FrontEndTest.music() != menuMusic);
		assertTrue(FrontEndTest.music().getState() >= Player.PREFETCHED);
		Game.hero().addScore(10);
		canvas.world.setFlag(40, true);
		Game.backToMenu();
		// Entry 2 starts a new game, which must put the flag, score and lives changed above back
		// to off, 0 and 3.
		Game.pick(2);
		Game.waitLevel(0);
		assertFalse(canvas.world.getFlag(40));
		assertEquals(0, Game.hero().score);
		assertEquals(3, Game.hero().getLives());
	}

	@Test
	public void walkingOverTheEastExitLoadsLevelOneAtTheMatchingPlace() throws Exception
	{
		Game.pick(2);
		Game.waitLevel(0);
		Game.hero().addScore(15);
		// Column 29, row 20 of level 0 is just before the east exit; holding 6 walks over it, and
		// level 1 must put the hero near its west edge at the same y, still facing 2, with the
		// score kept.
		Game.place(29 * 16 + 8, 20 * 8 + 7, 2);
		Game.canvas.keyPressed(54);
		Game.waitLevel(1);
		Game.canvas.keyReleased(54);
		Game.frames(2);
		assertEquals(20 * 8 + 7, Game.hero().getY());
		assertTrue(Game.hero().getX() < 32);
		assertEquals(2, Math.abs(Game.hero().getDir()) % 5);
		assertEquals(15, Game.hero().score);
		// Holding 4 walks back west, and level 0 must put the hero back near its east edge.
		Game.canvas.keyPressed(52);
		Game.waitLevel(0);
		Game.canvas.keyReleased(52);
		assertTrue(Game.hero().getX() > 27 * 16);
	}

	/** From play, or the saved notice, through the pause menu to saving. */
	static void pauseAndSave() throws Exception
	{
		Game.press(Game.LEFT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_PAUSE);
		Game.frames(6);
		// Entry 1 of the pause menu saves; the first save shows the saved notice, and a second one
		// reaches the save prompt.
		Game.pick(1);
	}

	@Test
	public void pauseSaveOverwriteAndLoadPutTheHeroBack() throws Exception
	{
		Game.pick(2);
		Game.waitLevel(0);
		Game.place(200, 300, -3);
		Game.hero().addScore(7);
		canvas.world.setFlag(41, true);
		pauseAndSave();
		Game.waitState(IsoHemanCanvas.STATE_SAVED);
		pauseAndSave();
		Game.waitState(IsoHemanCanvas.STATE_SAVE);
		Game.frames(2);
		// The right soft key on the prompt backs out to the pause menu, and entry 0 there resumes
		// play.
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_PAUSE);
		Game.frames(6);
		Game.pick(0);
		Game.waitState(IsoHemanCanvas.STATE_GAME);
		// The hero is moved and the flag cleared after saving, so loading must bring back x 200, y
		// 300, direction -3, score 7 and flag 41.
		Game.place(100, 100, 4);
		canvas.world.setFlag(41, false);
		Game.backToMenu();
		Game.pick(1);
		Game.waitLevel(0);
		assertEquals(200, Game.hero().getX());
		assertEquals(300, Game.hero().getY());
		assertEquals(-3, Game.hero().getDir());
		assertEquals(7, Game.hero().score);
		assertTrue(canvas.world.getFlag(41));
		// a save that cannot be written is not shown as saved
		RecordStore.deleteRecordStore("iso_he_man");
		pauseAndSave();
		Game.waitState(IsoHemanCanvas.STATE_SAVE);
		Game.frames(2);
		Game.press(Game.LEFT_SOFT);
		Game.frames(4);
		assertEquals(IsoHemanCanvas.STATE_PAUSE, canvas.state);
		// a short save record leads back to the menu
		RecordStore store = RecordStore.openRecordStore("iso_he_man", true);
		// A 3-byte record is too short for a save; loading it must end back at the menu.
		store.addRecord(new byte[3], 0, 3);
		store.closeRecordStore();
		Game.pick(5);
		Game.waitState(IsoHemanCanvas.STATE_MENU);
		Game.frames(8);
		Game.pick(1);
		Game.frames(30);
		assertEquals(IsoHemanCanvas.STATE_MENU, canvas.state);
	}

	@Test
	public void deathCostsALifeThenTheContinuePromptReloadsOrLeaves() throws Exception
	{
		Game.pick(2);
		Game.waitLevel(0);
		Game.place(240, 240, 4);
		PlayerCharacter hero = Game.hero();
		// Zero hp must cost one of three lives and refill hp; with one life left it leads to the
		// continue prompt, where left reloads level 0 and right leaves to the menu.
		hero.hp = 0;
		long deadline = System.currentTimeMillis() + 10000;
		// Waits up to ten seconds for the lives count to drop.
		while (hero.getLives() == 3 && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		assertEquals(2, hero.getLives());
		assertEquals(hero.maxHp, hero.hp);
		hero.setLives((byte) 1);
		hero.hp = 0;
		Game.waitState(IsoHemanCanvas.STATE_CONTINUE);
		Game.press(Game.LEFT_SOFT);
		Game.waitLevel(0);
		assertEquals(1, Game.hero().getLives());
		assertEquals(Game.hero().maxHp, Game.hero().hp);
		Game.hero().hp = 0;
		Game.waitState(IsoHemanCanvas.STATE_CONTINUE);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_MENU);
		Game.frames(8);
	}

	static void defeatBoss(int id) throws Exception
	{
		synchronized (Game.canvas)
		{
			// Zeroing the boss's hp under the canvas lock leaves the defeat to the game's own
			// update.
			Game.canvas.world.getGlobalSprite(id).hp = 0;
		}
	}

	@Test
	public void beatingEachAreasBossLeadsOnAndTheLastShowsTheEnding() throws Exception
	{
		Game.pick(0);
		Game.waitLevel(1);
		// Boss 61 must lead to level 4 and set flag 31, boss 71 to level 9 and flag 30, and boss
		// 81 to the ending, which the left soft key pages through to the menu.
		defeatBoss(61);
		Game.waitLevel(4);
		assertTrue(canvas.world.getFlag(31));
		defeatBoss(71);
		Game.waitLevel(9);
		assertTrue(canvas.world.getFlag(30));
		defeatBoss(81);
		Game.waitState(IsoHemanCanvas.STATE_ENDING);
		for (int i = 0; i < 10 && canvas.state == IsoHemanCanvas.STATE_ENDING; i++)
		{
			Game.frames(2);
			Game.press(Game.LEFT_SOFT);
		}
		Game.waitState(IsoHemanCanvas.STATE_MENU);
		Game.frames(8);
	}

	@Test
	public void theCameraFollowsInsideTheMapAndShakesWhenTheBossLands() throws Exception
	{
		Game.pick(2);
		Game.waitLevel(0);
		SpriteManager world = canvas.world;
		Game.place(20, 20, 4);
		Game.frames(40);
		// Near the top-left corner the camera stops at 0, 0; near 470, 470 it stops at 480 less
		// the 240 by 320 view, 240 by 160; at 240 it centres, 240 - 120 = 120.
		assertEquals(0, world.getCameraX());
		assertEquals(0, world.getCameraY());
		Game.place(470, 470, 4);
		Game.frames(40);
		assertEquals(480 - 240, world.getCameraX());
		assertEquals(480 - 320, world.getCameraY());
		Game.place(240, 240, 4);
		Game.frames(40);
		int x = world.getCameraX(), y = world.getCameraY();
		assertEquals(240 - 120, x);
		int hp = Game.hero().hp;
		synchronized (canvas)
		{
			// startShake must move the camera on the next frame and cost the hero 6 hp.
			world.startShake();
		}
		Game.frame();
		assertTrue(world.getCameraX() != x || world.getCameraY() != y);
		assertEquals(hp - 6, Game.hero().hp);
	}
}
