/*
 * Checks the sprite frame data and the SpriteBase helpers that read and step it. The level loads
 * confirm that every kind placed in levels 0, 1, 4 and 9 has at least the number of animations
 * REACHED lists, and that all kinds appear. frameData builds a small frame file in byte or short
 * form, which SpriteFrames must load and draw both plain and mirrored. The remaining tests work on
 * the hero: direction steps, slope offsets and frame stepping. They restore its direction
 * afterwards.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The frame data of every sprite class, and the rules that read and step it. */
public class SpriteDataTest
{
	// animations each kind's code reaches (abs(facing) < this)
	static final int[] REACHED = {85, 40, 10, 10, 5, 5, 5, 5, 15, 15, 15, 15, 15, 20, 20, 15, 15, 15, 25, 25, 25, 25, 25, 30, 30, 35, 45, 2};

	@BeforeClass
	public static void start() throws Exception
	{
		Game.toMenu(false);
		Game.pick(2);
		Game.waitState(IsoHemanCanvas.STATE_GAME);
	}

	@Test
	public void everyClassLoadsDataForEveryAnimationItsCodeReaches() throws Exception
	{
		boolean[] seen = new boolean[REACHED.length];
		int[] levels = {0, 1, 4, 9};
		for (int l = 0; l < levels.length; l++)
		{
			synchronized (Game.canvas)
			{
				Game.canvas.loadLevel(levels[l], false, false);
				// Only the first 40 sprite slots are checked, and empty slots are skipped.
				for (int i = 0; i < 40; i++)
				{
					SpriteBase sprite = Game.canvas.world.getSprite(i);
					if (sprite == null)
						continue;
					assertNotNull("kind " + sprite.kind, sprite.getData());
					assertTrue("kind " + sprite.kind, sprite.getData().frames.length >= REACHED[sprite.kind]);
					seen[sprite.kind] = true;
					// Kinds 23 and 26 keep FireBall arrays in the private fields minions and
					// fireballs. The first ball's data, like the hero's effect, must hold 5
					// animations.
					if (sprite.kind == 23 || sprite.kind == 26)
					{
						FireBall[] balls = (FireBall[]) Game.get(sprite, sprite.kind == 23 ? "minions" : "fireballs");
						assertEquals(5, balls[0].getData().frames.length);
					}
				}
				assertEquals(5, Game.hero().getController().getData().frames.length);
			}
		}
		for (int k = 0; k < seen.length; k++)
			assertTrue("kind " + k + " placed", seen[k]);
	}

	static byte[] frameData(int format) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(format);
		out.writeByte(0);
		int[] header = {1, 0};
		int[] module = {0, 8, 4};
		int[] boxes = {1, 1, -4, -3, 4, 2, 0, 1, 0, 0, 0, -4};
		int[] anims = {2, 2, 0, 1, 0, 3, -2, 1, 1, 0, 2, 2, 0};
		// Format 1 and format 2 write the same numbers, so both must load the same fields. For
		// example, the box values -4, -3, 4, 2 must give hitBoxes[0][0] = -4 and hitBoxes[0][3] =
		// 2, and the 8 by 4 module matches the 8 by 4 image.
		value(out, format, header[0]);
		value(out, format, module[0]);
		value(out, format, 0);
		value(out, format, module[1]);
		value(out, format, module[2]);
		for (int i = 0; i < boxes.length; i++)
			value(out, format, boxes[i]);
		for (int i = 0; i < anims.length; i++)
			value(out, format, anims[i]);
		return bytes.toByteArray();
	}

	/**
	 * Format 1 keeps only the low byte, so its values must fit -128 to 127. Any other format
	 * writes a big-endian short.
	 */
	static void value(DataOutputStream out, int format, int v) throws Exception
	{
		if (format == 1)
			out.writeByte(v);
		else
			out.writeShort(v);
	}

	@Test
	public void framesReadInSingleByteAndShortFormats() throws Exception
	{
		for (int format = 1; format <= 2; format++)
		{
			SpriteFrames frames = new SpriteFrames();
			frames.load(Image.createImage(8, 4), new DataInputStream(new ByteArrayInputStream(frameData(format))));
			assertEquals(-4, frames.hitBoxes[0][0]);
			assertEquals(2, frames.hitBoxes[0][3]);
			assertEquals(null, frames.bodyBoxes[0]);
			assertEquals(-4, frames.frameRects[0][0][3]);
			assertEquals(2, frames.frames.length);
			assertEquals(3, frames.frames[0][1][1]);
			assertEquals(-2, frames.dx[0]);
			assertEquals(2, frames.dx[1]);
		}
	}

	@Test
	public void mirroredFramesAreDrawnFlipped() throws Exception
	{
		Image art = Image.createImage(8, 4);
		Graphics paint = art.getGraphics();
		paint.setColor(0xFF0000);
		// Only the left 4 by 4 half is red; the right half keeps the white that a new mutable MIDP
		// image starts with.
		paint.fillRect(0, 0, 4, 4);
		SpriteFrames frames = new SpriteFrames();
		frames.load(art, new DataInputStream(new ByteArrayInputStream(frameData(1))));
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		int[] pixel = new int[1];
		// Drawn plain at 20, 20, pixel 21, 21 must fall on the red half.
		frames.drawFrame(g, 0, 20, 0, 20, 0, 0, false);
		screen.getRGB(pixel, 0, 1, 21, 21, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
		// Drawn mirrored at 100, the red half must land on the right: 93 reads white from the
		// plain half and 97 reads red.
		frames.drawFrame(g, 0, 100, 0, 20, 0, 0, true);
		screen.getRGB(pixel, 0, 1, 93, 21, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 97, 21, 1, 1);
		assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void directionsNormalizeMirrorAndTurn() throws Exception
	{
		SpriteBase hero = Game.hero();
		synchronized (Game.canvas)
		{
			byte saved = hero.getDir();
			hero.setDir((byte) -13);
			// With the direction set to -13, both results fit adding the facing 13 mod 5 = 3 and
			// taking the sign of -13: 50 gives -(50 + 3) = -53, and 0 gives -3.
			assertEquals(-53, hero.normalizeDir((byte) 50));
			assertEquals(-3, hero.normalizeDir((byte) 0));
			hero.setDir(saved);
		}
		// Together the expected values trace a ring of eight directions: 0, 1, 2, 3, 4, -3, -2, -1
		// and back to 0. mirrorDir moves four places around it, so 1 at place 1 becomes -3 at
		// place 5.
		assertEquals(4, hero.mirrorDir((byte) 0));
		assertEquals(-3, hero.mirrorDir((byte) 1));
		assertEquals(2, hero.mirrorDir((byte) -2));
		assertEquals(0, hero.mirrorDir((byte) 4));
		// nextDir steps forward on that ring and prevDir steps back, so 4 and -3 are neighbours,
		// and so are -1 and 0.
		assertEquals(3, hero.nextDir((byte) 2));
		assertEquals(-3, hero.nextDir((byte) 4));
		assertEquals(0, hero.nextDir((byte) -1));
		assertEquals(1, hero.prevDir((byte) 2));
		assertEquals(-1, hero.prevDir((byte) 0));
		assertEquals(4, hero.prevDir((byte) -3));
	}

	@Test
	public void offsetsFollowTheFrameDataSlopeAndTick() throws Exception
	{
		SpriteBase hero = Game.hero();
		synchronized (Game.canvas)
		{
			hero.moveDir = 0;
			// With moveDir 0, the X offset keeps the sign of its input: 7 gives 4 and -7 gives -4.
			// With moveDir -1, the same 7 gives only 2.
			assertEquals(4, hero.getOffsetX(7, false));
			assertEquals(-4, hero.getOffsetX(-7, false));
			assertEquals(2, hero.getOffsetY(-8, false));
			hero.moveDir = -1;
			assertEquals(2, hero.getOffsetX(7, false));
			hero.moveDir = 1;
			assertEquals(4, hero.getOffsetY(8, false));
			hero.moveDir = 0;
		}
	}

	@Test
	public void advanceFrameWrapsAtTheEndOfTheAnimation() throws Exception
	{
		SpriteBase hero = Game.hero();
		synchronized (Game.canvas)
		{
			byte saved = hero.getDir();
			// Direction 7 picks an animation that must end on the fourth step. advanceFrame
			// reports true only there, and frameIndex wraps to 0.
			hero.setDir((byte) 7);
			boolean[] ends = new boolean[4];
			for (int i = 0; i < 4; i++)
				ends[i] = hero.advanceFrame();
			assertFalse(ends[2]);
			assertTrue(ends[3]);
			assertEquals(0, hero.frameIndex);
			hero.setDir((byte) 0);
			// Under direction 0 the first call must only count a tick, leaving frameTick at 1 with
			// no end reported.
			assertFalse(hero.advanceFrame());
			assertEquals(1, hero.frameTick);
			hero.setDir(saved);
		}
	}
}
