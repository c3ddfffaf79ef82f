/*
 * Holds the tile grid of one region at a time, draws it with a 16×8-pixel tile image and answers
 * collision queries from pixel coordinates. readRegions must run first: it reads each region's
 * size and world origin and sizes the tile and attribute buffers for the largest region. loadMap
 * then refills those buffers per region. draw advances animated tiles in place while painting.
 * solidTileAt turns attribute bytes, including diagonal kinds, into a value that the floor, hole,
 * jump and dash checks compare against 11.
 */
package valtatec;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    private int mapWidth;
    private int mapHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int cellCount;
    private int tilesetId;
    /**
     * Fill colour for cells whose tile value is 0, indexed by tilesetId, so the id must be 0, 1 or
     * 2.
     */
    private final int[] colors;
    private Image tileset;
    /**
     * Both arrays are row-major with mapWidth cells per row. A negative tile value means a
     * mirrored tile, and a set high bit in an attribute is a flag that attrAt hides.
     */
    private byte[] tileData;
    private byte[] tileAttrs;
    /**
     * Tiles from animStarts up to animStarts plus animCounts animate in groups of three frames.
     * Tileset 0 has a count of 0, so nothing animates there.
     */
    private final byte[] animCounts;
    private final byte[] animStarts;
    private byte regionCount;
    private byte[] tileWidths;
    private byte[] tileHeights;
    private short[] originX;
    private short[] originY;
    private int index;
    private int tileCellX;
    private int tileCellY;
    private int regionX;
    private int regionY;
    private IsoHemanCanvas game;
    
    public TileMap(final IsoHemanCanvas game) {
        this.animCounts = new byte[] { 0, 24, 36 };
        this.animStarts = new byte[] { -1, 100, 90 };
        this.colors = new int[] { 16745472, 1246465, 1837351 };
        this.game = game;
        this.tilesetId = -1;
    }
    
    /**
     * Always allowed from 0. Otherwise the target must be floor or hole and within two of the
     * start: from 14, targets 12 to 16 pass and 17 fails.
     */
    public final boolean canJumpTo(final byte b, final byte b2) {
        return b == 0 || (b2 >= 11 && b2 >= b - 2 && b2 <= b + 2);
    }
    
    /**
     * The target must be floor or hole and at most one above the start, so any value from 11 up to
     * b + 1 passes.
     */
    public final boolean canDashTo(final byte b, final byte b2) {
        return b2 >= 11 && b2 <= b + 1;
    }
    
    /**
     * Works in world cells, which are the player's cell plus the current level's origin. Tile 78
     * adds one to the row, 77 subtracts one, 79 subtracts one from the column and 80 adds one, and
     * any other tile returns without effect. The in-cell remainders n and n2 are kept so the
     * player lands at the same offset.
     */
    public final void takeExit(final PlayerCharacter playerCharacter) {
        final int pixelX = playerCharacter.getX();
        final int pixelY = playerCharacter.getY();
        final int n = pixelX % 16;
        final int n2 = pixelY % 8;
        final int n3 = pixelX / 16;
        final int n4 = pixelY / 8;
        final byte rawTileAt = this.rawTileAt(n3, n4);
        int n5 = this.originX[this.game.getLevel()] + n3;
        int n6 = this.originY[this.game.getLevel()] + n4;
        switch (rawTileAt) {
            case 78: {
                ++n6;
                break;
            }
            case 77: {
                --n6;
                break;
            }
            case 79: {
                --n5;
                break;
            }
            case 80: {
                ++n5;
                break;
            }
            default: {
                return;
            }
        }
        this.enterRegionAt(n5, n6, playerCharacter, n, n2);
    }
    
    // Steps an animated tile (plain or mirrored) to its next frame, cycling through three frames.
    private final void advanceTile(final int n) {
        // The first pass tests the value as stored. The second adds Byte.MIN_VALUE, and the byte
        // wrap turns a mirrored value such as -28 into 100, so it tests against the same range.
        // Example for tileset 1: 100 becomes 101, then 102, then 103, which is a multiple of 3
        // past the start and drops back to 100.
        byte b = this.tileData[n];
        for (int i = 0; i < 2; ++i) {
            if (b >= this.animStarts[this.tilesetId] && b < this.animStarts[this.tilesetId] + this.animCounts[this.tilesetId]) {
                ++this.tileData[n];
                ++b;
                if ((b - this.animStarts[this.tilesetId]) % 3 == 0) {
                    this.tileData[n] -= 3;
                }
                return;
            }
            b += Byte.MIN_VALUE;
        }
    }
    
    /**
     * Reloads only when the id changes, and reset drops the old image before the new one is
     * created.
     */
    public final void setTileset(final int tilesetId) throws Exception {
        if (this.tilesetId != tilesetId) {
            this.reset();
            this.tilesetId = tilesetId;
            this.loadTileset(this.tilesetId);
        }
    }
    
    /**
     * Compares x within the cell against a diagonal that shifts two pixels per row. Example: x=10,
     * y=3 gives 10 − (5·2) = 0, exactly on the line.
     */
    private final int slopeOffsetRight(final int n, final int n2) {
        return n % 16 - (8 - n2 % 8 << 1);
    }
    
    /**
     * Mirror-image diagonal: x=10, y=3 gives 10 − 6 = 4.
     */
    private final int slopeOffsetLeft(final int n, final int n2) {
        return n % 16 - (n2 % 8 << 1);
    }
    
    public final void reset() {
        this.tilesetId = -1;
        if (this.tileset != null) {
            this.tileset = null;
            System.gc();
        }
    }
    
    /**
     * n and n2 are the pixel scroll position. The shifts give the first cell, and the negated
     * remainders start drawing partly off screen for smooth scrolling. Rows run until y reaches
     * 320, and columns until x reaches 240 or the map's pixel width.
     */
    public final void draw(final Graphics graphics, final int n, final int n2) {
        final int n3 = n >> 4;
        int n4 = n2 >> 3;
        final int n5 = -(n & 0xF);
        final int n6 = -(n2 & 0x7);
        int n7 = 0;
        // Tiles advance only on every eighth frame, and only for cells this loop reaches.
        if ((IsoHemanCanvas.frameCounter & 0x7) == 0x0) {
            n7 = 1;
        }
        for (int i = n6; i < 320; i += 8) {
            int n8 = n5;
            int n9 = n4 * this.mapWidth + n3;
            while (n8 < 240 && n8 < this.pixelWidth) {
                if (n9 >= 0 && n9 < this.cellCount) {
                    if (this.tileData[n9] == 0) {
                        IsoHemanCanvas.fillRectColor(n8, i, 16, 8, this.colors[this.tilesetId]);
                    }
                    else {
                        if (n7 != 0) {
                            this.advanceTile(n9);
                        }
                        this.drawTile(graphics, n8, i, this.tileData[n9]);
                    }
                }
                n8 += 16;
                ++n9;
            }
            ++n4;
        }
    }
    
    // Negative tile values are drawn mirrored.
    private final void drawTile(final Graphics graphics, final int n, final int n2, int n3) {
        // Tile values are 1-based. A value that goes negative is brought back into 0..127 and
        // drawn with transform 2, the MIDP mirror. The image holds 8 tiles per row, so value 10
        // becomes 9, giving source x 16 and y 8.
        if (--n3 < 0) {
            n3 += 128;
            this.regionX = (n3 & 0x7) << 4;
            this.regionY = (n3 >> 3) << 3;
            graphics.drawRegion(this.tileset, this.regionX, this.regionY, 16, 8, 2, n, n2, 0);
            return;
        }
        this.regionX = (n3 & 0x7) << 4;
        this.regionY = (n3 >> 3) << 3;
        graphics.drawRegion(this.tileset, this.regionX, this.regionY, 16, 8, 0, n, n2, 0);
    }
    
    public final int getHeight(final boolean inPixels) {
        int n;
        if (inPixels) {
            n = this.pixelHeight;
        }
        else {
            n = this.mapHeight;
        }
        return n;
    }
    
    public final byte tileAt(final int n, final int n2) {
        return this.rawTileAt(n / 16, n2 / 8);
    }
    
    public final byte rawTileAt(final int n, final int n2) {
        this.index = n2 * this.mapWidth + n;
        if (this.index < 0 || this.index >= this.cellCount) {
            return 0;
        }
        return this.tileData[n2 * this.mapWidth + n];
    }
    
    /**
     * Returns 0 outside the map. For attributes 2 to 7, 9 and 10, the slope offset decides the
     * side of the diagonal. One side gives 0 (for 6, 7, 9 and 10) or 1 (for 2 to 5). The other
     * side borrows a neighbour's attribute: the diagonal neighbour when it is above 11, else the
     * horizontal one. Other values return unchanged.
     */
    public final byte solidTileAt(final int n, final int n2) {
        if (n < 0 || n2 < 0 || n >= this.pixelWidth || n2 >= this.pixelHeight) {
            return 0;
        }
        this.tileCellX = n / 16;
        this.tileCellY = n2 / 8;
        final byte attrAt;
        if ((attrAt = this.attrAt(this.tileCellX, this.tileCellY)) == 9) {
            if (this.slopeOffsetRight(n, n2) <= 0) {
                return 0;
            }
            final byte attrAt2 = this.attrAt(this.tileCellX + 1, this.tileCellY + 1);
            if (this.isFloor(attrAt2)) {
                return attrAt2;
            }
            return this.attrAt(this.tileCellX + 1, this.tileCellY);
        }
        else if (attrAt == 10) {
            if (this.slopeOffsetLeft(n, n2) >= 0) {
                return 0;
            }
            final byte attrAt3 = this.attrAt(this.tileCellX - 1, this.tileCellY + 1);
            if (this.isFloor(attrAt3)) {
                return attrAt3;
            }
            return this.attrAt(this.tileCellX - 1, this.tileCellY);
        }
        else if (attrAt == 6) {
            if (this.slopeOffsetLeft(n, n2) <= 0) {
                return 0;
            }
            final byte attrAt4 = this.attrAt(this.tileCellX + 1, this.tileCellY - 1);
            if (this.isFloor(attrAt4)) {
                return attrAt4;
            }
            return this.attrAt(this.tileCellX + 1, this.tileCellY);
        }
        else if (attrAt == 7) {
            if (this.slopeOffsetRight(n, n2) >= 0) {
                return 0;
            }
            final byte attrAt5 = this.attrAt(this.tileCellX - 1, this.tileCellY - 1);
            if (this.isFloor(attrAt5)) {
                return attrAt5;
            }
            return this.attrAt(this.tileCellX - 1, this.tileCellY);
        }
        else if (attrAt == 3) {
            if (this.slopeOffsetRight(n, n2) > 0) {
                return 1;
            }
            final byte attrAt6 = this.attrAt(this.tileCellX - 1, this.tileCellY - 1);
            if (this.isFloor(attrAt6)) {
                return attrAt6;
            }
            return this.attrAt(this.tileCellX - 1, this.tileCellY);
        }
        else if (attrAt == 5) {
            if (this.slopeOffsetRight(n, n2) < 0) {
                return 1;
            }
            final byte attrAt7 = this.attrAt(this.tileCellX + 1, this.tileCellY + 1);
            if (this.isFloor(attrAt7)) {
                return attrAt7;
            }
            return this.attrAt(this.tileCellX + 1, this.tileCellY);
        }
        else if (attrAt == 2) {
            if (this.slopeOffsetLeft(n, n2) < 0) {
                return 1;
            }
            final byte attrAt8 = this.attrAt(this.tileCellX + 1, this.tileCellY - 1);
            if (this.isFloor(attrAt8)) {
                return attrAt8;
            }
            return this.attrAt(this.tileCellX + 1, this.tileCellY);
        }
        else {
            if (attrAt != 4) {
                return attrAt;
            }
            if (this.slopeOffsetLeft(n, n2) > 0) {
                return 1;
            }
            final byte attrAt9 = this.attrAt(this.tileCellX - 1, this.tileCellY + 1);
            if (this.isFloor(attrAt9)) {
                return attrAt9;
            }
            return this.attrAt(this.tileCellX - 1, this.tileCellY);
        }
    }
    
    /**
     * An out-of-range index gives 0. A negative byte has 128 added, so the flag bit is stripped:
     * -116 reads as 12.
     */
    public final byte attrAt(final int n, final int n2) {
        this.index = n2 * this.mapWidth + n;
        if (this.index < 0 || this.index >= this.cellCount) {
            return 0;
        }
        final byte b;
        if ((b = this.tileAttrs[this.index]) < 0) {
            return (byte)(b + 128);
        }
        return b;
    }
    
    /**
     * Returns solidTileAt's value with 128 subtracted when this cell's stored attribute has the
     * flag bit, so 12 comes back as -116.
     */
    public final byte resolveTileAt(final int n, final int n2) {
        this.tileCellX = n / 16;
        this.tileCellY = n2 / 8;
        this.index = this.tileCellY * this.mapWidth + this.tileCellX;
        if (this.index < 0 || this.index >= this.cellCount) {
            return 0;
        }
        if (this.tileAttrs[this.index] < 0) {
            return (byte)(this.solidTileAt(n, n2) - 128);
        }
        return this.solidTileAt(n, n2);
    }
    
    public final byte getRegionCount() {
        return this.regionCount;
    }
    
    public final int getWidth(final boolean inPixels) {
        int n;
        if (inPixels) {
            n = this.pixelWidth;
        }
        else {
            n = this.mapWidth;
        }
        return n;
    }
    
    /**
     * Per region it reads a width byte, a height byte and two origin shorts. Buffers take the
     * largest width×height: regions of 10×6 and 12×4 give 60 bytes.
     */
    public final void readRegions(final DataInputStream dataInputStream) throws Exception {
        this.regionCount = dataInputStream.readByte();
        int n = 0;
        this.tileWidths = new byte[this.regionCount];
        this.tileHeights = new byte[this.regionCount];
        this.originX = new short[this.regionCount];
        this.originY = new short[this.regionCount];
        for (int i = 0; i < this.regionCount; ++i) {
            this.tileWidths[i] = dataInputStream.readByte();
            this.tileHeights[i] = dataInputStream.readByte();
            this.originX[i] = dataInputStream.readShort();
            this.originY[i] = dataInputStream.readShort();
            final int n2 = this.tileWidths[i] * this.tileHeights[i];
            if (n < n2) {
                n = n2;
            }
        }
        this.tileData = new byte[n];
        this.tileAttrs = new byte[n];
    }
    
    /**
     * Attribute classes: 11 is a hole, values above 11 are floor, and 1 is an edge.
     */
    public final boolean isHole(final byte b) {
        return b == 11;
    }
    
    public final boolean isHoleAt(final int n, final int n2) {
        return this.solidTileAt(n, n2) == 11;
    }
    
    public final boolean isFloorOrHoleAt(final int n, final int n2) {
        return this.solidTileAt(n, n2) >= 11;
    }
    
    public final boolean isFloor(final byte b) {
        return b > 11;
    }
    
    public final boolean isFloorAt(final int n, final int n2) {
        return this.solidTileAt(n, n2) > 11;
    }
    
    public final boolean isEdge(final byte b) {
        return b == 1;
    }
    
    /**
     * Needs readRegions first. /<n>.map.out holds cellCount tile bytes followed by cellCount
     * attribute bytes, and only that many buffer entries are overwritten.
     */
    public final void loadMap(final int n) throws Exception {
        this.mapWidth = this.tileWidths[n];
        this.mapHeight = this.tileHeights[n];
        this.pixelWidth = this.mapWidth * 16;
        this.pixelHeight = this.mapHeight * 8;
        final DataInputStream stream = this.game.openStream(new StringBuffer().append("/").append(n).append(".map.out").toString());
        this.cellCount = this.mapWidth * this.mapHeight;
        for (int i = 0; i < this.cellCount; ++i) {
            this.tileData[i] = stream.readByte();
        }
        for (int j = 0; j < this.cellCount; ++j) {
            this.tileAttrs[j] = stream.readByte();
        }
        stream.close();
    }
    
    private final void loadTileset(final int n) throws Exception {
        this.tileset = Image.createImage(new StringBuffer().append("/tilekit").append(n).append(".png").toString());
    }
    
    /**
     * Takes the first region whose world rectangle holds the cell and converts the cell to local
     * pixels plus the kept offset. Nothing happens if no region matches.
     */
    private final void enterRegionAt(final int n, final int n2, final PlayerCharacter playerCharacter, final int n3, final int n4) {
        for (byte b = 0; b < this.originX.length; ++b) {
            final short n5 = this.originX[b];
            final short n6 = this.originY[b];
            if (n >= n5 && n < n5 + this.tileWidths[b] && n2 >= n6 && n2 < n6 + this.tileHeights[b]) {
                final int n7 = n - this.originX[b];
                final int n8 = n2 - this.originY[b];
                this.game.setSpawn(b, n7 * 16 + n3, n8 * 8 + n4, playerCharacter);
                return;
            }
        }
    }
}
