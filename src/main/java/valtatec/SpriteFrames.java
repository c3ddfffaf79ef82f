/*
 * Holds one sprite sheet and the tables parsed for it: module pivots and sizes, per-frame hit,
 * body and draw rectangles, and animation sequences with dx/dy steps. load reads header, boxes and
 * sequences in that order from one stream, and the header's format byte, a static shared by all
 * instances, sets how wide readValue reads. drawFrame clips to one module and draws the whole
 * sheet shifted so only that module shows, applying flips and rotations through DirectGraphics.
 */
package valtatec;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames
{
	public byte[][][] frames;

	/**
	 * Mirroring swaps each transform with its partner differing by a horizontal flip: 0 and 2, 1
	 * and 3, 4 and 5, 6 and 7.
	 */
	private static final int[] FLIP_MAP = {2, 3, 0, 1, 5, 4, 7, 6};

	public byte[][] bodyBoxes;

	public byte[][] hitBoxes;

	public byte[][][] frameRects;

	private static int clipHCur;

	private Image image;

	private short[] clipH;

	private short[] clipW;

	private short[] pivotX;

	private short[] pivotY;

	private static int pivotXCur;

	private static int pivotYCur;

	public byte[] dx;

	public byte[] dy;

	private static byte format;

	private static int clipWCur;

	private static int drawX;

	private static int drawY;

	protected final void load(Image sourceImage, DataInputStream stream) throws Exception
	{
		readHeader(sourceImage, stream);
		readBoxes(stream);
		readFrames(stream);
	}

	// Converts a transform index into the DirectGraphics manipulation value
	private static final int mapAngle(int transform)
	{
		switch (transform)
		{
			case 1:
				return DirectGraphics.FLIP_VERTICAL;
			case 2:
				return DirectGraphics.FLIP_HORIZONTAL;
			case 3:
				return DirectGraphics.ROTATE_180;
			case 4:
				return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
			case 5:
				return DirectGraphics.ROTATE_270;
			case 6:
				return DirectGraphics.ROTATE_90;
			case 7:
				return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
			default:
				return transform;
		}
	}

	public final void release()
	{
		image = null;
		frames = null;
		dx = null;
		dy = null;
		bodyBoxes = null;
		hitBoxes = null;
		frameRects = null;
	}

	/**
	 * The clip sits at x+offsetX, y+offsetY and the sheet is drawn back by the module's pivot.
	 * When mirrored, offset 4 with transform 0 becomes -4 with transform 2. State is held in
	 * statics.
	 */
	public final void drawFrame(Graphics graphics, int module, int x, int offsetX, int y, int offsetY, int transform, boolean mirrored)
	{
		drawX = x;
		drawY = y;
		pivotXCur = pivotX[module];
		pivotYCur = pivotY[module];
		clipWCur = clipW[module];
		clipHCur = clipH[module];
		if (mirrored)
		{
			offsetX = -offsetX;
			transform = FLIP_MAP[transform];
		}
		if (transform != 0)
		{
			applyTransform(transform);
			transform = mapAngle(transform);
		}
		graphics.setClip(drawX + offsetX, drawY + offsetY, clipWCur, clipHCur);
		DirectUtils.getDirectGraphics(graphics).drawImage(image, drawX + offsetX - pivotXCur, drawY + offsetY - pivotYCur, Graphics.TOP | Graphics.LEFT, transform);
		// Resets the clip to the full 240 by 320 area, discarding any clip the caller had set.
		graphics.setClip(0, 0, 240, 320);
	}

	private final void readFrames(DataInputStream stream) throws Exception
	{
		// Per sequence it reads a step count, then a frame index and a delay per step, then dx and
		// dy. In format 1, bytes 2,7,3,8,3,4,0 give frames 7 and 8 at three ticks each, dx 4, dy
		// 0.
		int count = readValue(stream);
		frames = new byte[count][][];
		dx = new byte[count];
		dy = new byte[count];

		for (int index = 0; index < count; ++index)
		{
			int length = readValue(stream);
			frames[index] = new byte[length][];

			for (int step = 0; step < length; ++step)
			{
				frames[index][step] = new byte[2];
				frames[index][step][0] = (byte) readValue(stream);
				frames[index][step][1] = (byte) readValue(stream);
			}
			dx[index] = (byte) readValue(stream);
			dy[index] = (byte) readValue(stream);
		}
	}

	/**
	 * Per frame, a flag of 1 precedes four hit-box values, then likewise the body box, then a
	 * rectangle count with four values each. Any other flag leaves that box null, which the hit
	 * tests treat as no contact.
	 */
	private final void readBoxes(DataInputStream stream) throws Exception
	{
		int count = readValue(stream);
		bodyBoxes = new byte[count][];
		hitBoxes = new byte[count][];
		frameRects = new byte[count][][];

		for (int index = 0; index < count; ++index)
		{
			if (readValue(stream) == 1)
			{
				hitBoxes[index] = new byte[4];
				for (int k = 0; k < 4; ++k)
					hitBoxes[index][k] = (byte) readValue(stream);
			}

			if (readValue(stream) == 1)
			{
				bodyBoxes[index] = new byte[4];
				for (int k = 0; k < 4; ++k)
					bodyBoxes[index][k] = (byte) readValue(stream);
			}

			int rectCount = readValue(stream);
			frameRects[index] = new byte[rectCount][];

			for (int rect = 0; rect < rectCount; ++rect)
			{
				frameRects[index][rect] = new byte[4];
				for (int k = 0; k < 4; ++k)
					frameRects[index][rect][k] = (byte) readValue(stream);
			}
		}
	}

	public final void readHeader(Image sourceImage, DataInputStream stream) throws Exception
	{
		// The first byte fixes the value width for all later reads; the second is skipped.
		format = (byte) stream.read();
		stream.read();
		int count = readValue(stream);
		image = sourceImage;
		pivotX = new short[count];
		pivotY = new short[count];
		clipW = new short[count];
		clipH = new short[count];

		for (int index = 0; index < count; ++index)
		{
			pivotX[index] = (short) readValue(stream);
			pivotY[index] = (short) readValue(stream);
			clipW[index] = (short) readValue(stream);
			clipH[index] = (short) readValue(stream);
		}
	}

	/**
	 * Moves pivot and draw origin so the clip still frames the module after transforming; 90 and
	 * 270 degree cases swap width and height. On a 64-wide sheet, pivot 8 width 16 flipped
	 * horizontally becomes pivot 40, drawn 16 further left.
	 */
	private final void applyTransform(int transform)
	{
		switch (transform)
		{
			case 1:
				drawY -= clipHCur;
				pivotYCur = image.getHeight() - pivotYCur - clipHCur;
				break;
			case 2:
				drawX -= clipWCur;
				pivotXCur = image.getWidth() - pivotXCur - clipWCur;
				break;
			case 3:
				drawX -= clipWCur;
				drawY -= clipHCur;
				pivotXCur = image.getWidth() - pivotXCur - clipWCur;
				pivotYCur = image.getHeight() - pivotYCur - clipHCur;
				break;
			case 4:
				int oldPivotX = pivotXCur;
				pivotXCur = pivotYCur;
				pivotYCur = oldPivotX;
				int oldClipW = clipWCur;
				clipWCur = clipHCur;
				clipHCur = oldClipW;
				break;
			case 5:
				drawX -= clipHCur;
				oldPivotX = pivotXCur;
				pivotXCur = image.getHeight() - pivotYCur - clipHCur;
				pivotYCur = oldPivotX;
				oldClipW = clipWCur;
				clipWCur = clipHCur;
				clipHCur = oldClipW;
				break;
			case 6:
				drawY -= clipWCur;
				oldPivotX = pivotXCur;
				pivotXCur = pivotYCur;
				pivotYCur = image.getWidth() - oldPivotX - clipWCur;
				oldClipW = clipWCur;
				clipWCur = clipHCur;
				clipHCur = oldClipW;
				break;
			case 7:
				drawX -= clipHCur;
				drawY -= clipWCur;
				oldPivotX = pivotXCur;
				pivotXCur = image.getHeight() - pivotYCur - clipHCur;
				pivotYCur = image.getWidth() - oldPivotX - clipWCur;
				oldClipW = clipWCur;
				clipWCur = clipHCur;
				clipHCur = oldClipW;
		}
	}

	// Values are single bytes in format 1, shorts otherwise
	public static final int readValue(DataInputStream stream) throws Exception
	{
		return format == 1 ? stream.read() : stream.readShort();
	}
}
