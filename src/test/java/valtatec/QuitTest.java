/*
 * With sound off, checks that the music is not started and that the menu move sound stays at media
 * time 0. It then presses the left soft key on entry 6 and waits up to ten seconds for the midlet
 * to be gone.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class QuitTest
{
	@Test
	public void withSoundOffNothingPlaysAndQuitEndsTheMidlet() throws Exception
	{
		Game.toMenu(false);
		assertTrue(FrontEndTest.music().getState() != Player.STARTED);
		Game.turnTo(6);
		assertEquals(0, FrontEndTest.menuMoveSound().getMediaTime());
		Game.canvas.keyPressed(Game.LEFT_SOFT);
		long deadline = System.currentTimeMillis() + 10000;
		while (Game.midlet() != null && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertNull(Game.midlet());
	}
}
