/*
 * Exercises the ring menu and its screens through key presses; the midlet is started with sound on
 * if no test has started it yet, and the menu state is required before each test. Menu position is
 * read from cursorIndex and sound from the Player objects held by the canvas's effects object.
 * Each test that opens a screen returns to the menu and waits eight frames, so the next test
 * starts from a settled ring.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class FrontEndTest
{
	IsoHemanCanvas canvas;

	@Before
	public void atMenu() throws Exception
	{
		if (Game.canvas == null)
			Game.toMenu(true);
		canvas = Game.canvas;
		Game.waitState(IsoHemanCanvas.STATE_MENU);
	}

	static Player music() throws Exception
	{
		// Reads effects.midiPlayer by reflection; with sound on, the menu expects it STARTED.
		return (Player) Game.get(Game.get(Game.canvas, "effects"), "midiPlayer");
	}

	static Player menuMoveSound() throws Exception
	{
		// The first sound-effect player is the one heard when the ring turns.
		return ((Player[]) Game.get(Game.get(Game.canvas, "effects"), "sfxPlayers"))[0];
	}

	@Test
	public void startRunsThroughIntroAndTitleToTheMenuWithMusic() throws Exception
	{
		Image[] labels = (Image[]) Game.get(canvas, "iconImages");
		for (int i = 0; i < labels.length; i++)
			assertNotNull(labels[i]);
		assertEquals(16, ((Image[]) Game.get(canvas, "uiImages")).length);
		assertEquals(Player.STARTED, music().getState());
	}

	@Test
	public void upAndDownTurnTheRingWithTheMoveSound() throws Exception
	{
		byte entry = (Byte) Game.get(canvas, "cursorIndex");
		Game.press(Game.DOWN);
		Game.frames(5);
		// The ring has seven entries and wraps, so one step down from entry 6 gives 0.
		assertEquals((byte) ((entry + 1) % 7), Game.get(canvas, "cursorIndex"));
		// A media time above zero shows the move sound has played.
		assertTrue(menuMoveSound().getMediaTime() > 0);
		Game.press(Game.UP);
		Game.frames(5);
		assertEquals(entry, Game.get(canvas, "cursorIndex"));
	}

	@Test
	public void settingsTurnSoundOffAndChooseTheDifficulty() throws Exception
	{
		// Entry 3 opens settings; there entry 0 turns sound off and stops the music, entry 4 sets
		// difficulty 1, and entry 1 turns sound back on.
		Game.pick(3);
		Game.waitState(IsoHemanCanvas.STATE_SETTINGS);
		Game.frames(8);
		Game.pick(0);
		Game.frames(2);
		assertEquals((byte) 0, Game.get(canvas, "soundFlag"));
		assertTrue(music().getState() != Player.STARTED);
		Game.pick(4);
		Game.frames(2);
		assertEquals(1, canvas.getDifficulty());
		Game.pick(1);
		Game.frames(2);
		assertEquals((byte) 1, Game.get(canvas, "soundFlag"));
		// The right soft key leaves settings, and the ring must still point at entry 3.
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_MENU);
		Game.frames(8);
		assertEquals((byte) 3, Game.get(canvas, "cursorIndex"));
	}

	@Test
	public void helpPagesToItsEndAndAboutReturnsToItsEntry() throws Exception
	{
		Game.pick(4);
		Game.waitState(IsoHemanCanvas.STATE_HELP);
		// Pages with the left soft key until textEnded, at most ten times, so the help can't loop
		// forever.
		for (int i = 0; i < 10 && !(Boolean) Game.get(canvas, "textEnded"); i++)
		{
			Game.frames(2);
			Game.press(Game.LEFT_SOFT);
		}
		assertTrue((Boolean) Game.get(canvas, "textEnded"));
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_MENU);
		assertEquals((byte) 4, Game.get(canvas, "cursorIndex"));
		Game.frames(8);
		Game.pick(5);
		Game.waitState(IsoHemanCanvas.STATE_ABOUT);
		Game.frames(2);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_MENU);
		assertEquals((byte) 5, Game.get(canvas, "cursorIndex"));
		Game.frames(8);
	}

	@Test
	public void loadWithNoSaveShowsTheNoticeAndBackReturns() throws Exception
	{
		// Assumes no save has been written yet in this run, so loading shows the notice instead.
		assertEquals(Boolean.FALSE, Game.get(canvas, "saveExists"));
		Game.pick(1);
		Game.waitState(IsoHemanCanvas.STATE_LOAD);
		Game.frames(2);
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_MENU);
		assertEquals((byte) 1, Game.get(canvas, "cursorIndex"));
		Game.frames(8);
	}
}
