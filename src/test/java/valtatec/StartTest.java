/*
 * Starts the MIDlet and expects the sound prompt after three frames. The left soft key must then
 * lead to the first intro with soundFlag set to 1.
 */
package valtatec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsAtTheSoundPromptAndTheLeftSoftKeyMovesOn() throws Exception
	{
		IsoHemanCanvas canvas = Game.start();
		Game.frames(3);
		assertEquals(IsoHemanCanvas.STATE_SOUND_PROMPT, canvas.state);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(IsoHemanCanvas.STATE_INTRO_1);
		assertEquals((byte) 1, Game.get(canvas, "soundFlag"));
	}
}
