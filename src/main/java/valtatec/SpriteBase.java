/*
 * Shared base for map sprites, holding position, health, facing and animation counters, and
 * reading frame tables through the subclass's getData. Facing is a signed byte: subclasses pick a
 * band of five values with normalizeDir, each value indexes its own frame sequence, and a negative
 * sign mirrors drawing and body boxes. advanceFrame steps the animation, draw and the hit tests
 * read the current frame's rectangles, and moveTo commits a move and undoes it on collision.
 * Canvas, map, manager and player are static fields rewritten by every constructor and shared by
 * all instances.
 */
package valtatec;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SpriteBase
{
	protected byte type;

	protected short attack;

	protected short spawnId;

	protected byte spawnRange;

	protected int prevX;

	protected int prevY;

	protected byte[] savedState = new byte[3];

	protected static SpriteManager sprites;

	protected byte facing;

	protected byte frameIndex;

	protected byte frameTick;

	protected short defence;

	protected short score;

	protected static IsoHemanCanvas resources;

	protected short spriteId;

	protected short hp;

	protected boolean collidable;

	protected boolean striking;

	protected boolean hurt;

	protected boolean awake;

	protected static TileMap map;

	protected short maxHp;

	private short drawX;

	protected int moveDir;

	protected static PlayerCharacter player;

	protected byte cooldown;

	protected byte effectId;

	protected static int tmpX;

	protected static int tmpY;

	protected static int savedX;

	protected static int savedY;

	private static int[] boxX = new int[4];

	private static int[] boxY = new int[4];

	private byte flipMode;

	protected byte kind;

	private int posX;

	private byte spanX;

	private int posY;

	private byte spanY;

	public SpriteBase(IsoHemanCanvas canvas, TileMap tileMap, SpriteManager manager, byte spriteType)
	{
		resources = canvas;
		map = tileMap;
		sprites = manager;
		type = spriteType;
		// The cast relies on slot 0 of the manager holding the PlayerCharacter.
		player = (PlayerCharacter)manager.getSprite(0);
	}

	/**
	 * Returns true only when hp would drop below zero, after clamping it to 0. Reaching exactly 0
	 * returns false, and gains are capped at maxHp.
	 */
	public final boolean addHp(int amount)
	{
		hp += amount;
		if (hp < 0)
		{
			hp = 0;
			return true;
		}
		else
		{
			if (hp > maxHp)
				hp = maxHp;
			return false;
		}
	}

	/**
	 * Any exception is printed and null is returned, so the subclass's static data stays null.
	 */
	protected final SpriteFrames loadSprite(String imagePath, String dataPath)
	{
		DataInputStream stream = null;
		SpriteFrames frames = null;
		try
		{
			Image image = Image.createImage(imagePath);
			stream = resources.openStream(dataPath);
			frames = new SpriteFrames();
			frames.load(image, stream);
			stream.close();
			System.gc();
		}
		catch (Exception e)
		{
			System.out.println(new StringBuffer().append("CSpriteBase load resource error: ").append(imagePath).append(" | ").append(dataPath).append(".    ").append(e.toString()).toString());
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return frames;
	}

	/**
	 * Overlap of this sprite's body box with the other's hit box requires strict inequality. With
	 * a negative facing the body box is mirrored: body {2,0,10,4} at x 100 spans 90..98.
	 */
	public final boolean hitTest(SpriteBase other)
	{
		if (type == other.type)
			return false;
		SpriteFrames ownFrames = getData();
		SpriteFrames otherFrames = other.getData();
		tmpX = getX();
		tmpY = getY();
		short frame = toUnsigned(getFrameIndex(ownFrames));
		byte[] body;
		if ((body = ownFrames.bodyBoxes[frame]) == null)
			return false;
		if (facing < 0)
		{
			boxX[0] = tmpX - body[2];
			boxY[0] = tmpY + body[1];
			boxX[1] = tmpX - body[0];
			boxY[1] = tmpY + body[3];
		}
		else
		{
			boxX[0] = tmpX + body[0];
			boxY[0] = tmpY + body[1];
			boxX[1] = tmpX + body[2];
			boxY[1] = tmpY + body[3];
		}
		tmpX = other.getX();
		tmpY = other.getY();
		frame = toUnsigned(other.getFrameIndex(otherFrames));
		byte[] hit;
		if ((hit = otherFrames.hitBoxes[frame]) == null)
			return false;
		boxX[2] = tmpX + hit[0];
		boxY[2] = tmpY + hit[1];
		boxX[3] = tmpX + hit[2];
		boxY[3] = tmpY + hit[3];
		if (boxX[2] < boxX[1] && (boxY[2] < boxY[1] && (boxX[3] > boxX[0] && boxY[3] > boxY[0])))
			return true;
		else
			return false;
	}

	/**
	 * Result is negative so it can feed addHp. Attack minus defence is used when positive, else 1
	 * or 2 from a random bit. Example: attack 59 against defence 64 gives -1 or -2.
	 */
	public final int damageFrom(int attack)
	{
		return -(attack - defence > 0 ? attack - defence : ((resources.nextRandom() & 1) + 1));
	}

	/**
	 * Steps the magnitude by fives into [base, base+5), keeping remainder and sign. Example:
	 * facing -7 with base 25 goes 7, 12, 17, 22, 27 and returns -27.
	 */
	public final byte normalizeDir(byte base)
	{
		byte dir = facing;
		int negative = 0;
		if (dir < 0)
		{
			dir = (byte) - dir;
			negative = 1;
		}
		while (dir < base || dir >= base + 5)
			dir += dir < base ? 5 : -5;
		if (negative != 0)
			dir = (byte) - dir;
		return dir;
	}

	// Maps a signed byte value to its unsigned 0..255 form
	public final short toUnsigned(int value)
	{
		return (short) (value < 0 ? value + 256 : value);
	}

	protected abstract void removeIfDone();

	public final boolean overlapsOther(SpriteBase other)
	{
		if (type == other.type)
			return false;
		SpriteFrames otherFrames = other.getData();
		short frame = toUnsigned(other.getFrameIndex(otherFrames));
		byte[] hit;
		if ((hit = otherFrames.hitBoxes[frame]) == null)
			return false;
		boxX[0] = getX();
		boxY[0] = getY();
		boxX[2] = other.getX() + hit[0];
		boxY[2] = other.getY() + hit[1];
		boxX[3] = other.getX() + hit[2];
		boxY[3] = other.getY() + hit[3];
		return boxX[2] <= boxX[0] && (boxY[2] <= boxY[0] && (boxX[3] >= boxX[0] && boxY[3] >= boxY[0]));
	}

	protected abstract void releaseAssets();

	/**
	 * For each rectangle, byte 0 is the module index read unsigned, byte 1 its transform, and
	 * bytes 2 and 3 its offset from the position.
	 */
	protected void draw(Graphics graphics, int cameraX, int cameraY)
	{
		SpriteFrames frames = getData();
		byte[][] rects = getBoxes(frames);
		int index = 0;

		while (index < rects.length)
		{
			drawX = toUnsigned(rects[index][0]);
			flipMode = rects[index][1];
			spanX = rects[index][2];
			spanY = rects[index][3];
			frames.drawFrame(graphics, drawX, posX - cameraX, spanX, posY - cameraY, spanY, flipMode, facing < 0);
			++index;
		}
	}

	/**
	 * Walks back round an eight-step ring 0, -1, -2, -3, 4, 3, 2, 1 within the band.
	 */
	protected final byte prevDir(byte dir)
	{
		if (dir < 0 && Math.abs(dir) % 5 == 3)
			return (byte) (Math.abs(dir) + 1);
		else if (dir % 5 == 0)
			return (byte) - (dir + 1);
		else
			return (byte) (dir - 1);
	}

	/**
	 * Returns the opposite point on that ring (0 and 4, 1 and -3, 2 and -2, 3 and -1) from the
	 * remainder alone, so the band is dropped. It overwrites the shared tmpX.
	 */
	protected final byte mirrorDir(byte dir)
	{
		tmpX = dir % 5;
		return tmpX == 0 ? 4 : (tmpX == 1 ? -3 : (tmpX == -1 ? 3 : (tmpX == 2 ? -2 : (tmpX == -2 ? 2 : (tmpX == 3 ? -1 : (tmpX == -3 ? 1 : (tmpX == 4 ? 0 : dir)))))));
	}

	/**
	 * Forward walk of the same ring: 0 up to 4, then -3, -2, -1 and back to 0.
	 */
	protected final byte nextDir(byte dir)
	{
		if (dir % 5 == 4)
			return (byte) - (dir - 1);
		else if (dir < 0 && Math.abs(dir) % 5 == 1)
			return (byte) (Math.abs(dir) - 1);
		else
			return (byte) (dir + 1);
	}

	public final byte[][] getFrames(byte dir, SpriteFrames frames)
	{
		return frames.frames[Math.abs(dir)];
	}

	protected abstract SpriteFrames getData();

	protected final byte getFrameDelay(SpriteFrames frames)
	{
		return getFrames(facing, frames)[frameIndex][1];
	}

	public final byte getMinOffsetY()
	{
		byte[][] rects = getBoxes(getData());
		byte min = 0;

		for (int index = 0; index < rects.length; ++index)
			if (rects[index][3] < min)
				min = rects[index][3];

		return min;
	}

	protected final byte getFrameIndex(SpriteFrames frames)
	{
		return getFrames(facing, frames)[frameIndex][0];
	}

	public final byte getDir()
	{
		return facing;
	}

	private final byte[][] getBoxes(SpriteFrames frames)
	{
		return frames.frameRects[toUnsigned(getFrameIndex(frames))];
	}

	public final int getX()
	{
		return posX;
	}

	/**
	 * A negative index negates dx. moveDir -1 halves dx (6 becomes 3), and moveDir 1 doubles dy.
	 * With zeroWhileTicking the step is nonzero only on a frame's first tick.
	 */
	public final int getOffsetX(int index, boolean zeroWhileTicking)
	{
		byte offset = index < 0 ? (byte) - getData().dx[-index] : getData().dx[index];
		byte result = moveDir == -1 ? (byte) (offset >> 1) : offset;
		return zeroWhileTicking && frameTick != 0 ? 0 : result;
	}

	public final int getY()
	{
		return posY;
	}

	public final int getOffsetY(int index, boolean zeroWhileTicking)
	{
		byte offset = getData().dy[Math.abs(index)];
		byte result = moveDir == 1 ? (byte) (offset << 1) : offset;
		return zeroWhileTicking && frameTick != 0 ? 0 : result;
	}

	public abstract void init();

	/**
	 * Stream order: id, awake, facing, column, row, spawn id, range, then subclass data. Column 3
	 * and row 2 give x 56 and y 23, placed without a collision check.
	 */
	public final void load(DataInputStream stream) throws Exception
	{
		spriteId = stream.readShort();
		awake = stream.readBoolean();
		setDir(stream.readByte());
		moveTo(stream.readByte() * 16 + 8, stream.readByte() * 8 + 7, false);
		spawnId = stream.readShort();
		spawnRange = stream.readByte();
		readExtra(stream);
	}

	protected abstract void loadAssets();

	/**
	 * Each difficulty step adds 32 hp, 4 attack and 4 defence and takes 16 score. At level 2, 80
	 * hp becomes 144, hp refills and score 80 becomes 48.
	 */
	protected void applyDifficulty()
	{
		int difficulty = resources.getDifficulty();
		maxHp += difficulty << 5;
		hp = maxHp;
		attack += difficulty << 2;
		score -= difficulty << 4;
		defence += difficulty << 2;
	}

	protected abstract void readExtra(DataInputStream stream) throws Exception;

	protected final boolean isOverHole()
	{
		return map.isHoleAt(posX, posY);
	}

	protected final boolean isStunned()
	{
		return cooldown > 0;
	}

	/**
	 * moveDir stays 0 unless resolveTileAt is negative; then the tile's sign and facing's
	 * remainder decide which facings get -1 or 1.
	 */
	protected final void updateDirection()
	{
		byte tile = map.tileAt(posX, posY);
		byte resolved = map.resolveTileAt(posX, posY);
		moveDir = 0;
		if (resolved < 0)
			if (tile > 0)
			{
				if ((facing - 1) % 5 == 0)
					moveDir = -1;
				else if ((facing + 3) % 5 == 0)
					moveDir = 1;
			}
			else if ((facing + 1) % 5 == 0)
				moveDir = -1;
			else if ((facing - 3) % 5 == 0)
				moveDir = 1;
	}

	/**
	 * Returns true only when the sequence wraps. A delay of 3 holds each frame for three calls,
	 * and a delay of 0 or 1 advances every call.
	 */
	protected final boolean advanceFrame()
	{
		SpriteFrames frames = getData();
		byte delay = getFrameDelay(frames);
		if (frameTick >= delay - 1)
		{
			frameTick = 0;
			++frameIndex;
			if (frameIndex >= getFrames(facing, frames).length)
			{
				frameIndex = 0;
				return true;
			}
		}
		else
			++frameTick;

		return false;
	}

	protected final void restoreState()
	{
		facing = savedState[0];
		frameIndex = savedState[1];
		frameTick = savedState[2];
	}

	public final void restorePos()
	{
		posX = prevX;
		posY = prevY;
	}

	public final void savePos()
	{
		prevX = posX;
		prevY = posY;
	}

	protected final void saveState(byte dir, byte index, byte tick)
	{
		savedState[0] = dir;
		savedState[1] = index;
		savedState[2] = tick;
	}

	public final void setDir(byte dir)
	{
		facing = dir;
		frameIndex = 0;
		frameTick = 0;
	}

	/**
	 * On collision it retests the old spot. If that still collides, the new y is kept, plus the
	 * new x for a non-airborne player, and it returns true. If the old spot is free but not floor,
	 * the whole move is kept. Only a free floor spot restores it and returns false.
	 */
	public final boolean moveTo(int newX, int newY, boolean checkCollision)
	{
		savedX = posX;
		savedY = posY;
		posX = newX;
		posY = newY;
		if (checkCollision && collidable && sprites.collidesWith(this))
		{
			posX = savedX;
			posY = savedY;
			if (sprites.collidesWith(this))
			{
				if (kind == 0 && !((PlayerCharacter) this).isAirborne(facing))
					posX = newX;
				posY = newY;
				return true;
			}
			else if (!map.isFloorAt(posX, posY))
			{
				posX = newX;
				posY = newY;
				return true;
			}
			else
				return false;
		}
		else
			return true;
	}

	protected abstract void update(byte param1, byte param2);
}
