/*
 * Drives level 0 through its two dialog boxes by moving the hero onto their trigger places with
 * Game.place and waiting on the canvas state, sharing one SpriteManager fetched once after a new
 * game. The H test checks that play freezes and that left soft-key presses close the box. The T
 * test checks that the hero still walks while the box talks, and that it is spent once left.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The dialogs of level 0: an H one that waits for OK, a T one that talks while play goes on. */
public class DialogTest
{
	static SpriteManager world;

	@BeforeClass
	public static void inLevelZero() throws Exception
	{
		Game.newGame();
		world = Game.canvas.world;
	}

	@Test
	public void anHDialogStopsPlayTurnsOnOkAndOpensAgainOnReturn() throws Exception
	{
		DialogBox dialog = (DialogBox) world.getGlobalSprite(51);
		EnemyActor brute = (EnemyActor) world.getGlobalSprite(33);
		Game.place(40, 120, 0);
		Game.waitState(IsoHemanCanvas.STATE_DIALOG);
		assertFalse(dialog.isTalking());
		int x = brute.getX(), y = brute.getY();
		byte frame = brute.frameIndex;
		// Ten frames with no change in the brute's place or animation frame show that the dialog
		// state halts sprite updates.
		Game.frames(10);
		assertEquals(x, brute.getX());
		assertEquals(y, brute.getY());
		assertEquals(frame, brute.frameIndex);
		int presses = 0;
		// Because of the && order, presses only goes up while the dialog still shows, so it ends
		// equal to the presses made, or 9 if the cap of 8 is hit; more than 2 means one OK did not
		// close it.
		while (Game.canvas.state == IsoHemanCanvas.STATE_DIALOG && presses++ < 8)
		{
			Game.frames(4);
			Game.press(Game.LEFT_SOFT);
		}
		assertTrue(presses > 2);
		Game.waitState(IsoHemanCanvas.STATE_GAME);
		assertFalse(dialog.awake);
		// Leaving the trigger for two frames and coming back must open the dialog again.
		Game.place(40, 200, 0);
		Game.frames(2);
		Game.place(40, 120, 0);
		Game.waitState(IsoHemanCanvas.STATE_DIALOG);
		// Moving the hero away while the box shows returns play to the game state without a key
		// press.
		Game.place(40, 200, 4);
		Game.waitState(IsoHemanCanvas.STATE_GAME);
	}

	@Test
	public void aTDialogTalksWhilePlayGoesOnAndIsSpentOnceLeft() throws Exception
	{
		DialogBox dialog = (DialogBox) world.getGlobalSprite(52);
		Game.place(120, 290, 0);
		Game.waitState(IsoHemanCanvas.STATE_DIALOG);
		Game.frames(2);
		assertTrue(dialog.isTalking());
		PlayerCharacter hero = Game.hero();
		int x = hero.getX();
		HeroMoveTest.walk(54, 2);
		assertTrue(hero.getX() > x);
		Game.place(120, 200, 4);
		Game.waitState(IsoHemanCanvas.STATE_GAME);
		assertTrue(world.getFlag(52));
		Game.place(120, 290, 0);
		Game.frames(4);
		assertEquals(IsoHemanCanvas.STATE_GAME, Game.canvas.state);
	}
}
