/*
 * Checks rules that single calls expose while the canvas lock is held: the enemy state stack,
 * straight paths from moveLine, how effects 3 and 5 change and restore the hero's defence, and
 * where a dialog page ends. One game is started for the whole class. Private fields and methods
 * are reached by reflection.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under play: the enemies' state stack and paths, the effects' boosts, dialog paging. */
public class PlayRulesTest
{
	static SpriteManager world;

	@BeforeClass
	public static void inLevelZero() throws Exception
	{
		Game.newGame();
		world = Game.canvas.world;
		Game.place(240, 300, 4);
	}

	@Test
	public void theEnemyStateStackPushesPopsAndUnwinds() throws Exception
	{
		synchronized (Game.canvas)
		{
			EnemyActor e = (EnemyActor) world.getGlobalSprite(33);
			byte start = e.state;
			e.pushState((byte) 2);
			e.pushState((byte) 6);
			e.pushState((byte) 3);
			// Pushing 2, 6 and 3 and popping once must leave 6. popStatesUntil then unwinds the
			// rest back to the state held before any push.
			e.popState();
			assertEquals(6, e.state);
			e.popStatesUntil(start);
			assertEquals(start, e.state);
		}
	}

	@Test
	public void moveLineFollowsTheFloorAndStopsAtAHole() throws Exception
	{
		synchronized (Game.canvas)
		{
			EnemyActor e = (EnemyActor) world.getGlobalSprite(33);
			assertTrue(e.moveLine((byte) 2, (byte) 31, (byte) 8, (byte) 31, true, false));
			byte[][] xs = (byte[][]) Game.field(EnemyActor.class, "pathXs").get(e);
			byte set = (Byte) Game.field(EnemyActor.class, "pathSet").get(e);
			// A line from x 2 to x 8 on row 31 must fill xs[set] with 2 to 8 at indices 0 to 6 and
			// close it with -1 at index 7.
			for (int i = 0; i <= 6; i++)
				assertEquals(2 + i, xs[set][i]);
			assertEquals(-1, xs[set][7]);
			// The same line from 6 to 14 fails with the fifth argument true and succeeds with it
			// false, so that flag alone decides whether the hole stops the path.
			assertFalse(e.moveLine((byte) 6, (byte) 31, (byte) 14, (byte) 31, true, false));
			assertTrue(e.moveLine((byte) 6, (byte) 31, (byte) 14, (byte) 31, false, false));
			assertTrue(e.moveLine((byte) 2, (byte) 20, (byte) 4, (byte) 28, true, false));
		}
	}

	@Test
	public void shieldAndTowerBoostsRevertWhenTheEffectEnds() throws Exception
	{
		synchronized (Game.canvas)
		{
			PlayerCharacter hero = Game.hero();
			Effect effect = hero.getController();
			effect.start((byte) -1);
			hero.defence = 60;
			// From defence 60, effect 3 gives 60 + 30 = 90. Switching to 5 gives 75, that is 60 +
			// 15, so the earlier boost must be undone before 5 adds a quarter. start(-1) then
			// restores 60 and puts the effect to sleep.
			effect.start((byte) 3);
			assertEquals(90, hero.defence);
			effect.start((byte) 5);
			assertEquals(75, hero.defence);
			effect.start((byte) -1);
			assertEquals(60, hero.defence);
			assertFalse(effect.awake);
		}
	}

	@Test
	public void aDialogPageEndsAtItsLastLineOrAtTheNextPortrait() throws Exception
	{
		DialogBox dialog = (DialogBox) world.getGlobalSprite(51);
		Method beginPage = DialogBox.class.getDeclaredMethod("beginPage");
		beginPage.setAccessible(true);
		int[] starts = {0, 12, 15};
		int[] ends = {12, 15, 19};
		int[] portraits = {0, 0, 1};
		synchronized (Game.canvas)
		{
			Object text = Game.field(DialogBox.class, "text").get(dialog);
			// In this text "H00a" spans 0 to 3, "b" is at 6, "c" at 9, "d" at 12 and "H01e" at 15
			// to 18, for a length of 19. A page from 0 must stop at 12 after three lines, a page
			// from 12 stops at the marker at 15, and a page from 15 stops at the end, 19, showing
			// portrait 1.
			Game.field(DialogBox.class, "text").set(dialog, "H00a\r\nb\r\nc\r\nd\r\nH01e".toCharArray());
			for (int page = 0; page < 3; page++)
			{
				Game.field(DialogBox.class, "pageStart").setShort(dialog, (short) starts[page]);
				beginPage.invoke(dialog);
				assertEquals(ends[page], Game.field(DialogBox.class, "resumeIndex").getShort(dialog));
				assertEquals(portraits[page], dialog.getDir());
			}
			// The real text is restored and the box reset, so later use of sprite 51 shows its own
			// dialog.
			Game.field(DialogBox.class, "text").set(dialog, text);
			dialog.init();
		}
	}
}
