/*
 * Drives the hero in level 0 by calling keyPressed and keyReleased on the canvas and measuring its
 * place between frames; walk is also used by DialogTest. Other tests check that an attack's damage
 * follows hitTest against a cask, that a door's flag decides whether the hero passes, and where
 * the effect from the hero's controller is placed and drawn, read from pixels in the GameCanvas
 * buffer.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.Test;

/** The hero's frames in play: walking, running, striking, bumping and its effect. */
public class HeroMoveTest
{
	@Before
	public void inLevelZero() throws Exception
	{
		if (Game.canvas == null)
			Game.newGame();
	}

	/**
	 * Presses a key and lets three frames pass so movement has begun, then measures the change in
	 * x and y over holdFrames plus one more frame and returns it as {dx, dy}; after release, three
	 * frames let the hero come to rest.
	 */
	static int[] walk(int key, int holdFrames) throws Exception
	{
		PlayerCharacter hero = Game.hero();
		Game.canvas.keyPressed(key);
		Game.frames(2);
		Game.frame();
		int x = hero.getX(), y = hero.getY();
		Game.frames(holdFrames);
		Game.frame();
		int[] moved = {hero.getX() - x, hero.getY() - y};
		Game.canvas.keyReleased(key);
		Game.frames(3);
		return moved;
	}

	@Test
	public void walksInEightDirectionsAndRunsFaster() throws Exception
	{
		// keys 2, 3, 6, 9, 8, 7, 4, 1 and the steps of the walk frames
		int[][] keys = {{50, 0, -2}, {51, 4, -2}, {54, 4, 0}, {57, 4, 2}, {56, 0, 2}, {55, -4, 2}, {52, -4, 0}, {49, -4, -2}};
		// frames(3) plus frame() is four frames, so each table step is multiplied by 4: key 3
		// (code 51) must give 16 right and 8 up.
		for (int i = 0; i < keys.length; i++)
		{
			Game.place(240, 240, 4);
			int[] moved = walk(keys[i][0], 3);
			assertEquals("key " + keys[i][0], 4 * keys[i][1], moved[0]);
			assertEquals("key " + keys[i][0], 4 * keys[i][2], moved[1]);
		}
		Game.place(200, 240, 2);
		// A one-frame tap on 6 just before holding it again starts a run, which must double the
		// step to 8 a frame, 32 over four frames.
		Game.canvas.keyPressed(54);
		Game.frame();
		Game.canvas.keyReleased(54);
		Game.frames(2);
		int[] moved = walk(54, 3);
		assertEquals(4 * 8, moved[0]);
	}

	@Test
	public void anAttackLandsOnlyWhileItsBodyBoxMeetsTheHitBox() throws Exception
	{
		SpriteBase cask = Game.canvas.world.getGlobalSprite(37);
		int hp = cask.hp;
		Game.place(cask.getX() - 40, cask.getY(), 2);
		// At 40 pixels the boxes don't meet and a strike with 5 leaves the cask's hp; at 14 they
		// meet and hp falls.
		assertTrue(!Game.hero().hitTest(cask));
		Game.press(53);
		Game.frames(6);
		assertEquals(hp, cask.hp);
		Game.place(cask.getX() - 14, cask.getY(), 2);
		assertTrue(Game.hero().hitTest(cask));
		Game.press(53);
		Game.frames(6);
		assertTrue(cask.hp < hp);
	}

	@Test
	public void aShutDoorBlocksAndAnOpenOneLetsTheHeroThrough() throws Exception
	{
		Door door = (Door) Game.canvas.world.getGlobalSprite(34);
		Game.place(door.getX(), door.getY() - 14, 4);
		walk(56, 8);
		assertTrue(Game.hero().getY() < door.getY() - 6);
		// Setting the flag numbered by door.delay opens the door; 16 more frames of walking must
		// then carry the hero past it while it is mid-range.
		Game.canvas.world.setFlag(door.delay, true);
		walk(56, 16);
		assertTrue(door.isMidRange());
		assertTrue(Game.hero().getY() > door.getY() + 3);
	}

	@Test
	public void theEffectFollowsTheHeroBehindOrInFront() throws Exception
	{
		PlayerCharacter hero = Game.hero();
		Image screen = (Image) Game.field(GameCanvas.class, "buffer").get(Game.canvas);
		int[] pixel = new int[1];
		Game.place(240, 300, 4);
		synchronized (Game.canvas)
		{
			// start(1) must keep the effect on the ground at the hero's place; screen places are
			// world places minus the camera, and two pixels are sampled there.
			hero.getController().start((byte) 1);
		}
		Game.frame();
		Effect effect = hero.getController();
		assertTrue(effect.isOnGround());
		assertEquals(hero.getX(), effect.getX());
		assertEquals(hero.getY(), effect.getY());
		int sx = hero.getX() - Game.canvas.world.getCameraX(), sy = hero.getY() - Game.canvas.world.getCameraY();
		screen.getRGB(pixel, 0, 1, sx, sy - 8, 1, 1);
		assertEquals(0x28C8FF, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, sx - 15, sy - 8, 1, 1);
		assertEquals(0xFFFFA0, pixel[0] & 0xFFFFFF);
		synchronized (Game.canvas)
		{
			// start(2) must lift the effect 40 pixels above the hero, and the pixel 48 up must
			// then hold the colour sampled 15 pixels to the left before.
			hero.getController().start((byte) 2);
		}
		Game.frame();
		assertTrue(!effect.isOnGround());
		assertEquals(hero.getY() - 40, effect.getY());
		screen.getRGB(pixel, 0, 1, sx, sy - 48, 1, 1);
		assertEquals(0xFFFFA0, pixel[0] & 0xFFFFFF);
	}
}
