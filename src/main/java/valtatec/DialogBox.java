/*
 * Shows scripted text in a box that opens when the player stands inside a trigger area read from
 * level data. draw runs in two modes. beginPage calls it with measuring set to find where the
 * current page ends without drawing; that index goes into pageStartIndex and the next page's start
 * into resumeIndex. Normal drawing then shows characters from pageStart up to pageEnd, which
 * update raises by one each tick. The confirm key either reveals the rest of the page or moves to
 * the next one, and leaving the area or running out of text closes the box.
 */
package valtatec;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class DialogBox extends SpriteBase {
	/**
	 * These sizes are copied once from the canvas when the class loads.
	 */
	private static int wideCharWidth = IsoHemanCanvas.cjkCharWidth;
	private static int narrowCharWidth = IsoHemanCanvas.digitWidth;
	private static int lineSpacing = IsoHemanCanvas.lineHeight;
	/**
	 * True only during the measuring pass of draw; that pass clears it at its end.
	 */
	private boolean measuring;
	private boolean hasMarkers;
	private boolean isTalker;
	/**
	 * Index where the next page starts; draw sets it when it stops on a full box, on a marker, or
	 * at the end of the text.
	 */
	private short resumeIndex;
	private static SpriteFrames portraitSprite;
	/**
	 * Holds the index where the measured page ends; update stops revealing characters there.
	 */
	private int pageStartIndex;
	private short pageStart;
	/**
	 * Bound on the revealed characters; it grows by one per awake update until it reaches
	 * pageStartIndex.
	 */
	private int pageEnd;
	private char[] text;
	private boolean closed;
	private byte align;
	private int anchorX;
	private int anchorY;
	private byte layoutType;
	private byte linesPerPage;
	private int boxX2;
	private int boxY2;
	private short[] boxBounds;
	private byte prevState;

	private final void beginPage() {
		this.measuring = true;
		this.pageEnd = this.pageStart;
		this.pageStartIndex = 0;
		this.draw(SpriteBase.resources.getScreenGraphics(), 0, 0);
	}

	public final void removeIfDone() {
		if (SpriteBase.sprites.getFlag(this.spriteId)) {
			SpriteBase.sprites.removeSprite(this.type);
		}

	}

	protected final void releaseAssets() {
		if (portraitSprite != null) {
			portraitSprite.release();
			portraitSprite = null;
		}

		this.text = null;
		this.boxBounds = null;
	}

	protected final void draw(Graphics graphics, int screenX, int screenY) {
		graphics.setColor(16711680);
		int penX = this.boxX2;
		int penY = this.boxY2;
		short index = this.pageStart;
		// Measuring scans toward the end of the text and relies on the line and page checks to
		// stop; drawing stops at the revealed position.
		int limit = this.measuring ? this.text.length : this.pageEnd;
		if (!this.measuring && this.hasMarkers) {
			if (this.layoutType == 1) {
				IsoHemanCanvas.drawDashedFrame(this.boxX2, this.boxY2, 240,
						320, 6960896);
			} else {
				IsoHemanCanvas.drawDashedFrame(this.boxX2, this.boxY2, 240,
						this.boxY2 + this.linesPerPage * lineSpacing, 6960896);
			}
		}

		for (; index < limit; ++index) {
			char ch;
			// A space advances by the wide width, not the narrow one.
			if ((ch = this.text[index]) == 32) {
				penX += wideCharWidth;
			} else if (ch == 13) {
				penX = this.boxX2;
				if ((penY += lineSpacing) >= this.boxY2
						+ this.linesPerPage * lineSpacing) {
					this.resumeIndex = (short) (index + 2);
					break;
				}

				// If the character after the return-plus-one is an H or T marker, the page ends
				// here so that the marker begins the next page.
				if (index + 2 < this.text.length
						&& (this.text[index + 2] == 'H' || this.text[index + 2] == 'T')) {
					this.resumeIndex = (short) (index + 2);
					break;
				}

				// Skips the character that follows the return.
				++index;
			} else if (ch == 'H') {
				short next = (short) (index + 1);
				byte value = this.parseDigits(next, (byte) 2);
				index = (short) (next + 1);
				if (this.getDir() != value) {
					this.setDir(value);
				}

				this.hasMarkers = true;
				this.isTalker = false;
				this.align = 0;
				this.followAnchor();
			} else if (ch == 'T') {
				short next = (short) (index + 1);
				byte value = this.parseDigits(next, (byte) 2);
				index = (short) (next + 1);
				if (this.getDir() != value) {
					this.setDir(value);
				}

				this.hasMarkers = false;
				this.isTalker = true;
				this.align = 1;
				this.followAnchor();
			} else {
				// Characters above 255 use the wide width; the line wraps when the next glyph
				// would pass x 230.
				int width = ch > 255 ? wideCharWidth : narrowCharWidth;
				if (penX > 230 - width) {
					penX = this.boxX2;
					if ((penY += lineSpacing) >= this.boxY2
							+ this.linesPerPage * lineSpacing) {
						// When a wrap overflows the box, the page ends on this character, so it is
						// the first one drawn on the next page.
						this.resumeIndex = index;
						break;
					}
				}

				if (!this.measuring) {
					graphics.drawChar(ch, penX, penY - 5, 0);
				}

				penX += width;
			}
		}

		if (this.hasMarkers) {
			// frames cycles 0..3 with the frame counter, giving the animated dots and a blinking
			// key icon.
			int frames = IsoHemanCanvas.frameCounter & 3;
			// Once the page is fully revealed, up to three ".." marks are drawn and the confirm
			// icon always shows; while characters are still being revealed, the icon shows one
			// tick in four.
			if (this.pageEnd == this.pageStartIndex) {
				for (int dot = 0; dot < frames; ++dot) {
					graphics.drawString("..", penX, penY - 5, 0);
					penX += 6;
				}

				SpriteBase.resources.drawStateIcon(IsoHemanCanvas.okKey);
			} else if (frames == 0) {
				SpriteBase.resources.drawStateIcon(IsoHemanCanvas.okKey);
			}
		}

		// Past the end of the text, resumeIndex becomes at least text.length, which update uses to
		// close the box.
		if (index >= this.text.length) {
			this.resumeIndex = index;
		}

		// Direction -1, as set by init, means no portrait is drawn.
		if (this.getDir() != -1) {
			this.advanceFrame();
			super.draw(graphics, screenX, screenY);
		}

		// Ends the measuring pass; pageStartIndex now holds where this page stops.
		if (this.measuring) {
			this.measuring = false;
			this.pageStartIndex = index;
		}

	}

	public final boolean isTalking() {
		return this.isTalker;
	}

	public final void close() {
		this.awake = false;
		this.closed = true;
		if (this.spawnId != -1) {
			SpriteBase.sprites.setFlag(this.spriteId, true);
			SpriteBase.sprites.removeSprite(this.type);
		}

		SpriteBase.resources.resetScreen();
	}

	protected final SpriteFrames getData() {
		return portraitSprite;
	}

	/**
	 * Reads count decimal digits starting at index as one number. Each digit is multiplied by 10
	 * once per place to its right, so "42" gives 4*10 + 2 = 42. The result is a byte.
	 */
	private final byte parseDigits(int index, byte count) {
		byte[] digits = new byte[count];
		byte total = 0;
		byte pos = 0;

		while (pos < count) {
			digits[pos] = (byte) Character.digit(this.text[index], 10);

			for (int place = count - 1; place > pos; --place) {
				digits[pos] = (byte) (digits[pos] * 10);
			}

			total += digits[pos];
			++pos;
			++index;
		}

		return total;
	}

	/**
	 * Resets paging to the start of the text and clears closed, so the box can open again.
	 */
	public final void init() {
		this.pageStart = 0;
		this.resumeIndex = 0;
		this.closed = false;
		this.hasMarkers = true;
		this.setDir((byte) -1);
		this.effectId = -1;
	}

	protected final void loadAssets() {
		if (portraitSprite == null) {
			portraitSprite = this.loadSprite("/cjdh-1.png", "/DIALOG.bin");
		}

	}

	/**
	 * Reads an alignment and a raw anchor. Align 0 replaces the anchor with the box corner, and
	 * align 1 replaces it with the player's position at read time. It must run after readLayout,
	 * because it uses boxX2 and boxY2.
	 */
	private final void readAnchor(DataInputStream in) throws Exception {
		this.align = in.readByte();
		this.anchorX = in.readInt();
		this.anchorY = in.readInt();
		if (this.align == 0) {
			this.anchorX = this.boxX2;
			this.anchorY = this.boxY2;
		} else if (this.align == 1) {
			this.anchorX = SpriteBase.player.getX();
			this.anchorY = SpriteBase.player.getY();
		}

	}

	/**
	 * The read order must match the level data: text, layout, anchor, talker flag, then four
	 * bounds bytes.
	 */
	protected final void readExtra(DataInputStream in) throws Exception {
		this.prevState = this.getDir();
		this.text = in.readUTF().toCharArray();
		this.readLayout(in);
		this.readAnchor(in);
		this.isTalker = in.readBoolean();

		// The body advances index twice, so two passes fill all four entries, alternating a byte
		// times 16 and a byte times 8.
		for (int index = 0; index < 4; ++index) {
			this.boxBounds[index] = (short) (in.readByte() * 16);
			++index;
			this.boxBounds[index] = (short) (in.readByte() * 8);
		}

	}

	private final void readLayout(DataInputStream in) throws Exception {
		this.layoutType = in.readByte();
		this.boxX2 = in.readInt();
		this.boxY2 = in.readInt();
		this.linesPerPage = in.readByte();
		// Layout 0 fixes a three-line box at the bottom of the 320-pixel screen. Layout 1 fills
		// the screen from (10,10); with a 20-pixel line height that gives (320-10)/20 = 15 lines.
		// Other values keep the numbers read from the stream.
		if (this.layoutType == 0) {
			this.linesPerPage = 3;
			this.boxX2 = 10;
			this.boxY2 = 320 - this.linesPerPage * lineSpacing;
		} else if (this.layoutType == 1) {
			this.boxX2 = 10;
			this.boxY2 = 10;
			this.linesPerPage = (byte) ((320 - this.boxY2) / lineSpacing);
		}

	}

	/**
	 * True when the player's direction modulo 5 equals prevState or one of its neighbours by
	 * prevDir and nextDir; prevState is recorded in readExtra.
	 */
	private final boolean matchesRoll() {
		byte roll;
		if ((roll = (byte) (SpriteBase.player.getDir() % 5)) != this.prevState
				&& prevDir(this.prevState) != roll
				&& nextDir(this.prevState) != roll) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Talkers and layout 1 follow the player. Align 0 pins the box near the camera corner, offset
	 * by boxY2; other aligns place the anchor relative to the camera.
	 */
	private final void followAnchor() {
		if (this.align != 1 && this.layoutType != 1) {
			if (this.align == 0) {
				this.moveTo(SpriteBase.sprites.getCameraX() + 6,
						SpriteBase.sprites.getCameraY() + this.boxY2 - 10, false);
			} else {
				this.moveTo(SpriteBase.sprites.getCameraX() + this.anchorX,
						SpriteBase.sprites.getCameraY() + this.anchorY, false);
			}
		} else {
			this.moveTo(SpriteBase.player.getX(), SpriteBase.player.getY(), false);
		}

	}

	/**
	 * Wakes the box and measures the first page before handing it to the resources as the active
	 * dialog.
	 */
	private final void open() {
		this.awake = true;
		this.init();
		this.beginPage();
		SpriteBase.resources.setDialog(this);
	}

	protected final void update(byte dirX, byte dirY) {
		// The player must be inside boxBounds for the box to open and to stay open.
		boolean inside = SpriteBase.sprites.isInside(SpriteBase.player,
				this.boxBounds[0], this.boxBounds[1], this.boxBounds[2],
				this.boxBounds[3]);
		if (!this.awake) {
			// closed blocks reopening until the player leaves, at which point init clears it, so
			// each visit shows the text once.
			if (inside && this.matchesRoll() && !this.closed) {
				this.open();
			} else if (!inside && this.closed) {
				this.init();
			}

		} else {
			// Reveals one more character per update until the measured page end.
			if (this.pageEnd < this.pageStartIndex) {
				++this.pageEnd;
			}

			this.followAnchor();
			if (!inside) {
				this.close();
			} else {
				// Confirm while characters are still being revealed jumps to the full page.
				// Confirm on a full page moves pageStart to resumeIndex and measures again.
				if (this.hasMarkers && dirY == IsoHemanCanvas.okKey[2]) {
					if (this.pageEnd < this.pageStartIndex) {
						this.pageEnd = this.pageStartIndex;
						return;
					}

					this.pageStart = this.resumeIndex;
					this.beginPage();
					if (this.pageStart >= this.text.length) {
						this.close();
						return;
					}
				}

			}
		}
	}

	public DialogBox(IsoHemanCanvas canvas, TileMap map,
			SpriteManager manager, byte kind) {
		super(canvas, map, manager, kind);
		this.kind = 27;
		this.boxBounds = new short[4];
	}
}
