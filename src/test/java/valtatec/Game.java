package valtatec;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the real CMIDletAPP in MicroEmulator, headless, and drives its canvas. */
final class Game
{
	/**
	 * These are the key codes passed to keyPressed. Digit keys are passed as their character
	 * codes, 48 to 57, and * as 42.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static IsoHemanCanvas canvas;

	static IsoHemanCanvas start() throws Exception
	{
		if (canvas == null)
		{
			// The system class loader lets the canvas the MIDlet makes be cast to the test's own
			// IsoHemanCanvas class.
			Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "valtatec.CMIDletAPP"});
			canvas = (IsoHemanCanvas) field(CMIDletAPP.class, "canvas").get(midlet());
		}
		return canvas;
	}

	static Object midlet() throws Exception
	{
		return field(CMIDletAPP.class, "instance").get(null);
	}

	static Field field(Class type, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object target, String name) throws Exception
	{
		return field(target.getClass(), name).get(target);
	}

	/** Waits for n frames of the game's own loop. */
	static void frames(int n) throws InterruptedException
	{
		// This counts the game's own frames, not time. It gives up after 20 seconds, so a stalled
		// loop shows up as a failed assertion in the caller, not a hang.
		int end = IsoHemanCanvas.frameCounter + n;
		long deadline = System.currentTimeMillis() + 20000;
		while (IsoHemanCanvas.frameCounter < end && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
	}

	/** Presses and releases a key as a player does: held for two frames. */
	static void press(int keyCode) throws InterruptedException
	{
		canvas.keyPressed(keyCode);
		frames(2);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** Waits for the next frame to be drawn whole. */
	static void frame() throws InterruptedException
	{
		frames(1);
		// The empty block on the canvas lock cannot be entered while a frame holds the lock, so
		// callers never read state from mid-frame.
		synchronized (canvas)
		{
		}
	}

	static PlayerCharacter hero()
	{
		return (PlayerCharacter) canvas.world.getSprite(0);
	}

	/** Puts the hero at a place, at rest, facing dir (0 up ... 4 down, negative: mirrored). */
	static void place(int x, int y, int dir) throws InterruptedException
	{
		// The move is made under the lock so no frame draws the hero at the new place with the old
		// camera or visible list.
		synchronized (canvas)
		{
			hero().moveTo(x, y, false);
			hero().setDir((byte) dir);
			canvas.world.updateCamera(true);
			canvas.world.updateVisibleList();
		}
		frame();
	}

	/** From the menu: new game, in level 0. */
	static void newGame() throws Exception
	{
		toMenu(false);
		pick(2);
		waitState(IsoHemanCanvas.STATE_GAME);
		frames(2);
	}

	/** From play, through the pause menu, back to the main menu. */
	static void backToMenu() throws Exception
	{
		press(LEFT_SOFT);
		waitState(IsoHemanCanvas.STATE_PAUSE);
		frames(6);
		pick(5);
		waitState(IsoHemanCanvas.STATE_MENU);
		frames(8);
	}

	static void waitLevel(int level) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		// A level only counts as reached once play is running in it.
		while ((canvas.getLevel() != level || canvas.state != IsoHemanCanvas.STATE_GAME) && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		assertEquals(level, canvas.getLevel());
		frame();
	}

	static void waitState(int state) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (canvas.state != state && System.currentTimeMillis() < deadline)
			Thread.sleep(5);
		// The assertion comes after the timeout, so a state never reached fails here.
		assertEquals(state, canvas.state);
	}

	/** From the sound prompt to the ring menu; sound on when asked. */
	static void toMenu(boolean sound) throws Exception
	{
		start();
		waitState(IsoHemanCanvas.STATE_SOUND_PROMPT);
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitState(IsoHemanCanvas.STATE_TITLE);
		press(SELECT);
		waitState(IsoHemanCanvas.STATE_MENU);
		frames(8);
	}

	/** Turns the ring of the menu shown to entry i. */
	static void turnTo(int entry) throws Exception
	{
		// This only turns down, one entry per press. The entry must be one the ring holds, or the
		// loop never ends.
		while ((Byte) get(canvas, "cursorIndex") != entry)
		{
			press(DOWN);
			frames(5);
		}
	}

	/** Turns the ring to entry i and picks it. */
	static void pick(int entry) throws Exception
	{
		turnTo(entry);
		press(LEFT_SOFT);
	}
}
