/*
 * Manages a fixed pool of 40 sprite slots, the game's flag array and an editable copy of the
 * player's stats. loadLevel reads a level stream, keeps loaded sprites of listed kinds for reuse
 * and creates the rest by kind. Each frame, updateSprites and tickSprites run the active slots and
 * updateVisibleList picks what is drawn and collided with. updateCamera follows the selected
 * sprite, and drawScene draws the map and then the sprites in y order. The stats buffer is filled
 * by syncStats or readStats, edited in drawStatsPanel through upgradeStat, and written back by
 * applyStats.
 */
package valtatec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteManager {
    /**
     * Number of stat rows (12); the stats array holds twice this many.
     */
    private final static byte statCount;
    private static IsoHemanCanvas game;
    private static PlayerCharacter player;
    /**
     * Indexes 0 to 31 plus 40 for each map region; getFlag and setFlag ignore indexes outside this
     * range.
     */
    private final boolean[] flags;
    private final short[] stats;
    private final SpriteBase[] sprites;
    /**
     * A sprite stays in sprites while its slot is inactive, so readSprite can reuse it for the
     * same kind until releaseInactive frees it.
     */
    private final boolean[] activeSlots;
    /**
     * Slot indexes of the sprites to draw and collide with, rebuilt by updateVisibleList; only the
     * first visibleCount entries are valid.
     */
    private final byte[] visibleIds;
    private byte visibleCount;
    /**
     * Set when a kind 27 sprite (DialogBox in createSprite) is in the visible list, so
     * moveLeaderLast has work to do.
     */
    private boolean hasLeader;
    private int cameraX;
    private int cameraY;
    /**
     * Where the followed sprite sits on the 240x320 screen. It is reset to 120,184 plus a shift
     * chosen by direction whenever a camera reset is pending.
     */
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int targetX;
    private int targetY;
    private byte shakeTimer;
    private boolean cameraReset;
    private boolean visible;
    private boolean mapVisible;
    private boolean spritesVisible;
    private int selectedIndex;
    /**
     * Selected stat row in the panel; 5 is the first row of page 0.
     */
    private byte menuIndex;
    public int panelMode;
    private TileMap map;
    private final static String[] statLabels = {
        "生命  ", "血值  ", "等级  ", "升级还需",
        "可分配点数  ", "最大血值", "普通攻击力  ", "普通防御力  ",
        "蓄力攻击力  ", "跳跃攻击力  ", "跑跳攻击力  ", "冲刺攻击力  "
    };
    
    static {
        statCount = (byte)statLabels.length;
    }

    public SpriteManager(final IsoHemanCanvas game, final TileMap map) {
        this.menuIndex = 5;
        // game is static, so the last manager constructed sets it for all.
        this.game = game;
        this.map = map;
        this.sprites = new SpriteBase[40];
        this.activeSlots = new boolean[40];
        this.visibleIds = new byte[40];
        // For example, 3 regions give 32 + 120 = 152 flags.
        this.flags = new boolean[32 + 40 * map.getRegionCount()];
        // Lower half holds the edited values, upper half the baseline (24 entries).
        this.stats = new short[(SpriteManager.statCount << 1)];
    }

    public final SpriteBase getSprite(final int n) {
        return this.sprites[n];
    }

    /**
     * Linear search of active slots by spriteId. If nothing matches it logs and returns null, so
     * callers get null.
     */
    public final SpriteBase getGlobalSprite(final int id) {
        for (int i = 0; i < 40; ++i) {
            if (this.activeSlots[i] && this.sprites[i].spriteId == id) {
                return this.sprites[i];
            }
        }
        SpriteManager.game.logDebug(534, id, "getGlobalSprite error!");
        return null;
    }

    public final boolean getFlag(final int n) {
        if (n >= 0 && n < this.flags.length) {
            return this.flags[n];
        }
        return false;
    }

    public final void setFlag(final int n, final boolean b) {
        if (n >= 0 && n < this.flags.length) {
            this.flags[n] = b;
            return;
        }
    }

    public final void clearFlags() {
        for (int i = this.flags.length; i > 0; --i) {
            this.flags[i - 1] = false;
        }
    }

    public final void clearStats() {
        for (int i = this.stats.length; i > 0; --i) {
            this.stats[i - 1] = 0;
        }
    }

    /**
     * Only clears the flags; the objects stay in sprites for reuse or for releaseInactive.
     */
    public final void deactivateAll() {
        for (int i = 0; i < 40; ++i) {
            this.activeSlots[i] = false;
        }
    }

    public final void removeSprite(final byte b) {
        // The object is kept, so a later readSprite of the same kind can reuse it.
        this.activeSlots[b] = false;
    }

    public final void requestCameraReset() {
        this.cameraReset = true;
    }

    public final boolean canHit(final SpriteBase attacker, final SpriteBase target) {
        // Every check must hold: both sprites awake, the attacker mid-strike, the target not
        // stunned, both within isNear's box, and hitTest passing. The cheap checks run before
        // hitTest.
        return attacker.awake && target.awake && attacker.striking && !target.isStunned() && this.isNear(attacker, target) && attacker.hitTest(target);
    }

    // The upper half of the stats array keeps the values the panel was opened with
    public final void syncStats() {
        this.stats[0 + SpriteManager.statCount] = this.stats[0] = SpriteManager.player.lives;
        this.stats[1 + SpriteManager.statCount] = this.stats[1] = SpriteManager.player.hp;
        this.stats[2 + SpriteManager.statCount] = this.stats[2] = SpriteManager.player.level;
        this.stats[3 + SpriteManager.statCount] = this.stats[3] = SpriteManager.player.score;
        this.stats[4 + SpriteManager.statCount] = this.stats[4] = SpriteManager.player.freePoints;
        this.stats[5 + SpriteManager.statCount] = this.stats[5] = SpriteManager.player.maxHp;
        this.stats[6 + SpriteManager.statCount] = this.stats[6] = SpriteManager.player.attack;
        this.stats[7 + SpriteManager.statCount] = this.stats[7] = SpriteManager.player.defence;
        this.stats[8 + SpriteManager.statCount] = this.stats[8] = SpriteManager.player.chargeAttack;
        this.stats[9 + SpriteManager.statCount] = this.stats[9] = SpriteManager.player.jumpAttack;
        this.stats[10 + SpriteManager.statCount] = this.stats[10] = SpriteManager.player.runJumpAttack;
        this.stats[11 + SpriteManager.statCount] = this.stats[11] = SpriteManager.player.dashAttack;
    }

    public final void applyStats() {
        SpriteManager.player.setLives((byte)this.stats[0]);
        // Several fields are narrowed to byte, so values above 127 wrap.
        SpriteManager.player.hp = this.stats[1];
        SpriteManager.player.level = (byte)this.stats[2];
        SpriteManager.player.score = this.stats[3];
        SpriteManager.player.freePoints = (byte)this.stats[4];
        SpriteManager.player.maxHp = this.stats[5];
        SpriteManager.player.attack = (byte)this.stats[6];
        SpriteManager.player.defence = (byte)this.stats[7];
        SpriteManager.player.chargeAttack = (byte)this.stats[8];
        SpriteManager.player.jumpAttack = (byte)this.stats[9];
        SpriteManager.player.runJumpAttack = (byte)this.stats[10];
        SpriteManager.player.dashAttack = (byte)this.stats[11];
    }

    // Spends (or refunds) points; max HP moves in steps of 16 per point
    private boolean upgradeStat(final byte index, final int delta) {
        // Rejects a spend larger than the free points in stats[4]; a refund (negative delta)
        // always passes this check.
        if (this.stats[4] - delta < 0) {
            return false;
        }
        // For example, +1 on max HP (index 5) adds 16.
        final int amount = (index == 5) ? (delta << 4) : delta;
        // A refund may not drop below the value the panel opened with. For example, max HP at its
        // baseline of 200 cannot be refunded, since 200 > 200 - 16.
        if (this.stats[index + SpriteManager.statCount] > this.stats[index] + amount) {
            return false;
        }
        this.stats[index] += amount;
        // For max HP the shift turns the 16-step amount back into points, so each ±1 press costs
        // or returns exactly one point.
        this.stats[4] -= ((index == 5) ? (amount >> 4) : amount);
        // Blinking stays on while unspent points remain.
        SpriteManager.game.setBlink(this.stats[4] != 0);
        return true;
    }

    public final boolean isNear(final SpriteBase first, final SpriteBase second) {
        // A square box reaching 48 pixels each way with edges included, not a circular distance.
        return Math.abs(first.getX() - second.getX()) <= 48 && Math.abs(first.getY() - second.getY()) <= 48;
    }

    public final void startShake() {
        // The shake lasts five camera moves; see shake.
        this.shakeTimer = 5;
    }

    public final boolean isShaking() {
        return this.shakeTimer > 0;
    }

    public final void writeStats(final DataOutputStream dataOutputStream) throws IOException {
        // Refreshes both halves from the player first, so the saved stats are the player's current
        // values.
        this.syncStats();
        for (int i = 0; i < this.stats.length; ++i) {
            dataOutputStream.writeShort(this.stats[i]);
        }
    }

    public final void writeFlags(final DataOutputStream dataOutputStream) throws IOException {
        // Writes the length first, then the flags from the last index down; readFlags fills them
        // in the same reverse order.
        dataOutputStream.writeInt(this.flags.length);
        for (int i = this.flags.length; i > 0; --i) {
            dataOutputStream.writeBoolean(this.flags[i - 1]);
        }
    }

    /**
     * Reads 24 shorts into both halves in order, matching writeStats.
     */
    public final void readStats(final DataInputStream dataInputStream) throws IOException {
        for (int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = dataInputStream.readShort();
        }
    }

    public final void readFlags(final DataInputStream dataInputStream) throws IOException {
        // The stored count must not exceed flags.length, which depends on the map's region count.
        for (int count = dataInputStream.readInt(), i = count; i > 0; --i) {
            this.flags[i - 1] = dataInputStream.readBoolean();
        }
    }

    public final boolean collidesWith(final SpriteBase sb) {
        // Only sprites in the visible list are tested, so anything updateVisibleList left out
        // never blocks.
        for (int i = 0; i < this.visibleCount; ++i) {
            final SpriteBase other = this.sprites[this.visibleIds[i]];
            if (sb.overlapsOther(other)) {
                // Kinds 2 to 7 (GroundFire through KeySprite in createSprite) overlap without
                // blocking, so the search moves on.
                switch (other.kind) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7: {
                        continue;
                    }
                    // Doors (kinds 13 and 14) run their trigger check and then still block.
                    case 13:
                    case 14: {
                        ((Door)other).checkDoorTrigger();
                        break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final synchronized void loadLevel(final DataInputStream dataInputStream, final boolean restorePlayer) throws Exception {
        this.deactivateAll();
        // Stream layout: the number of kinds to keep, those kinds, the sprite count, then one
        // record per sprite as readSprite reads it.
        final int kindCount = dataInputStream.readByte();
        final byte[] keptKinds = new byte[kindCount];
        for (int i = 0; i < kindCount; ++i) {
            keptKinds[i] = dataInputStream.readByte();
        }
        // Keep already loaded sprites of the listed kinds, release the rest
        for (int j = 0; j < kindCount; ++j) {
            final byte kind = keptKinds[j];
            for (int k = 0; k < 40; ++k) {
                final SpriteBase sprite;
                if ((sprite = this.getSprite(k)) != null && sprite.kind == kind) {
                    this.activeSlots[k] = true;
                }
            }
        }
        // Frees every sprite not of a kept kind. The kept ones become inactive again at the next
        // deactivateAll, ready for readSprite to reuse.
        this.releaseInactive();
        System.gc();
        this.deactivateAll();
        final byte spriteCount = dataInputStream.readByte();
        SpriteManager.game.advanceLoading(10);
        for (int l = 0; l < spriteCount; ++l) {
            // readSprite returns the kind. Kind 0 is the player, which receives the stats buffer
            // when restorePlayer is set.
            if (this.readSprite(dataInputStream) == 0 && restorePlayer) {
                this.applyStats();
            }
            // Progress is 10 up front, then 80/spriteCount per sprite. For example, 8 sprites add
            // 10 each for 90 in all, while 3 sprites add 26 each for 88 because of integer
            // division.
            SpriteManager.game.advanceLoading(80 / spriteCount);
        }
    }

    public final void tickSprites() {
        for (int i = 0; i < 40; ++i) {
            if (this.activeSlots[i]) {
                this.sprites[i].removeIfDone();
            }
        }
    }

    // Moves the dialog box to the end of the draw order so it stays on top
    private void moveLeaderLast() {
        if (!this.hasLeader) {
            return;
        }
        // Only the first kind 27 entry moves; the entries after it shift down one to close the
        // gap.
        for (int i = 0; i < this.visibleCount; ++i) {
            if (this.sprites[this.visibleIds[i]].kind == 27) {
                final byte leader = this.visibleIds[i];
                for (int j = i + 1; j < this.visibleCount; ++j) {
                    this.visibleIds[j - 1] = this.visibleIds[j];
                }
                this.visibleIds[this.visibleCount - 1] = leader;
                return;
            }
        }
    }

    public final void updateSprites(final byte action, final byte param) {
        // Runs in slot order, not draw order; the debug log brackets each update.
        for (int i = 0; i < 40; ++i) {
            if (this.activeSlots[i]) {
                game.logDebug(666,sprites[i].spriteId,"updateSprites");
                this.sprites[i].update(action, param);
                game.logDebug(668,sprites[i].spriteId,"updateSprites");
            }
        }
    }

    private void shake() {
        if (this.shakeTimer > 0) {
            --this.shakeTimer;
            // The sign alternates as the timer counts down. Timers 4, 3, 2, 1, 0 add +8, -6, +4,
            // -2, 0 on both axes, and later steps of up to 8 pull the camera back to its target.
            this.cameraX += (((this.shakeTimer & 0x1) == 0x0) ? (this.shakeTimer << 1) : (-this.shakeTimer << 1));
            this.cameraY += (((this.shakeTimer & 0x1) == 0x0) ? (this.shakeTimer << 1) : (-this.shakeTimer << 1));
        }
    }

    // Bubble sort by y so that lower sprites are drawn later
    private void sortByY(final byte[] ids, final byte count) {
        // A count of 0 or 1 gives a bound of -1 or 0, so no pass runs.
        final byte last = (byte)(count - 1);
        byte lastSwap;
        for (byte bound = last; bound > 0; bound = lastSwap) {
            lastSwap = 0;
            for (int i = 0; i < bound; ++i) {
                // Only a strictly greater y swaps, so sprites with equal y keep their order.
                final boolean swap = (this.sprites[ids[i]].getY() - this.sprites[ids[i + 1]].getY() > 0);
                if (swap) {
                    final byte tmp = ids[i];
                    ids[i] = ids[i + 1];
                    ids[i + 1] = tmp;
                    // Everything past the last swap is sorted, so the next pass stops there. For
                    // example, ys 30,10,20 become 10,20,30 in one pass with lastSwap 1, and the
                    // next pass makes no swap and ends.
                    lastSwap = (byte)i;
                }
            }
        }
    }

    public final void drawScene(final Graphics graphics) {
        if (this.visible) {
            // Clears the whole 240x320 screen to colour 0 before the map is drawn.
            IsoHemanCanvas.fillRectColor(0, 0, 240, 320, 0);
            if (this.mapVisible) {
                this.map.draw(graphics, this.cameraX, this.cameraY);
            }
            if (this.spritesVisible) {
                // Sorting runs every frame since sprites move, and the dialog box is then forced
                // to the end of the order.
                this.sortByY(this.visibleIds, this.visibleCount);
                this.moveLeaderLast();
                for (int i = 0; i < this.visibleCount; ++i) {
                    final SpriteBase sb = this.sprites[this.visibleIds[i]];
                    // Sprites are skipped on odd cooldown values, which makes them blink
                    boolean drawn = true;
                    if ((sb.cooldown & 0x1) == 0x1) {
                        drawn = false;
                    }

                    if (drawn) {
                        sb.draw(graphics, this.cameraX, this.cameraY);
                    }
                }
                return;
            }
        }
    }

    public final void updateVisibleList() {
        // Rebuilt from scratch on each call; every active sprite loses collidable and only listed
        // sprites regain it.
        this.hasLeader = false;
        this.visibleCount = 0;
        for (int i = 0; i < 40; ++i) {
            if (this.activeSlots[i]) {
                final SpriteBase sb;
                (sb = this.sprites[i]).collidable = false;
                // Kinds 26 (FireBoss) and 23 (MinionSummoner) are listed even when asleep or off
                // screen.
                if ((sb.awake && this.isOnScreen(sb)) || sb.kind == 26 || sb.kind == 23) {
                    sb.collidable = true;
                    this.visibleIds[this.visibleCount] = (byte)i;
                    if (sb.kind == 27) {
                        this.hasLeader = true;
                    }
                    ++this.visibleCount;
                }
            }
        }
    }

    private void moveCamera(final boolean snap) {
        // Snapping jumps straight to the target and skips the shake step.
        if (snap) {
            this.cameraX = this.targetX;
            this.cameraY = this.targetY;
            return;
        }
        // Otherwise each axis steps 8 pixels toward the target, clamped so it never overshoots;
        // for example, 100 moving toward 105 lands on 105.
        if (this.cameraX < this.targetX) {
            this.cameraX += 8;
            if (this.cameraX > this.targetX) {
                this.cameraX = this.targetX;
            }
        } else if (this.cameraX > this.targetX) {
            this.cameraX -= 8;
            if (this.cameraX < this.targetX) {
                this.cameraX = this.targetX;
            }
        }
        if (this.cameraY < this.targetY) {
            this.cameraY += 8;
            if (this.cameraY > this.targetY) {
                this.cameraY = this.targetY;
            }
        } else if (this.cameraY > this.targetY) {
            this.cameraY -= 8;
            if (this.cameraY < this.targetY) {
                this.cameraY = this.targetY;
            }
        }
        this.shake();
    }

    public final void updateCamera(final boolean snap) {
        // The camera follows the sprite in slot selectedIndex, which must hold a loaded sprite.
        final SpriteBase sb = this.getSprite(this.selectedIndex);
        if (this.cameraReset) {
            this.cameraOffsetX = 120;
            this.cameraOffsetY = 184;
            this.cameraReset = false;
            // Java's % keeps the sign of getDir(), so remainders run from -4 to 4; -4 falls to the
            // default and keeps 120,184. For example, a remainder of 4 gives 120,152.
            switch (sb.getDir() % 5) {
                case -2: {
                    this.cameraOffsetX += 32;
                    break;
                }
                case -3: {
                    this.cameraOffsetX += 16;
                    this.cameraOffsetY -= 16;
                    break;
                }
                case 4: {
                    this.cameraOffsetY -= 32;
                    break;
                }
                case 3: {
                    this.cameraOffsetX -= 16;
                    this.cameraOffsetY -= 16;
                    break;
                }
                case 2: {
                    this.cameraOffsetX -= 32;
                    break;
                }
                case 1: {
                    this.cameraOffsetX -= 16;
                    this.cameraOffsetY += 16;
                    break;
                }
                case 0: {
                    this.cameraOffsetY += 32;
                    break;
                }
                case -1: {
                    this.cameraOffsetX += 16;
                    this.cameraOffsetY += 16;
                    break;
                }
                default: {
                	System.out.println("player pos need no map pos change" + sb.getDir());
                    break;
                }
            }
        }
        final int x = sb.getX();
        final int y = sb.getY();
        // heightOrMax holds the map width and widthOrMax the height, as returned by getWidth(true)
        // and getHeight(true).
        final int heightOrMax = this.map.getWidth(true);
        final int widthOrMax = this.map.getHeight(true);
        // The target is clamped so the view stays inside the map. For example, with width 480 and
        // offset 120: x 100 gives 0, x 400 (at least 360) gives 240, and x 200 gives 80. A map no
        // wider than the screen keeps the target at 0.
        if (heightOrMax <= 240) {
            this.targetX = 0;
        } else if (x <= this.cameraOffsetX) {
            this.targetX = 0;
        } else if (x >= heightOrMax - (240 - this.cameraOffsetX)) {
            this.targetX = heightOrMax - 240;
        } else {
            this.targetX = x - this.cameraOffsetX;
        }
        if (widthOrMax <= 320) {
            this.targetY = 0;
        } else if (y <= this.cameraOffsetY) {
            this.targetY = 0;
        } else if (y >= widthOrMax - (320 - this.cameraOffsetY)) {
            this.targetY = widthOrMax - 320;
        } else {
            this.targetY = y - this.cameraOffsetY;
        }
        this.moveCamera(snap);
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    public final void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public final boolean inRect(final int px, final int py, final int rx, final int ry, final int width, final int height) {
        // Edges are inclusive, so a rect covers width+1 by height+1 pixels.
        return px >= rx && py >= ry && px <= rx + width && py <= ry + height;
    }

    public final boolean isInside(final SpriteBase sb, final int x, final int y, final int width, final int height) {
        return this.inRect(sb.getX(), sb.getY(), x, y, width, height);
    }

    public final boolean isOnScreen(final SpriteBase sb) {
        // Tests only the sprite's position point, not its bounds.
        return this.isInside(sb, this.cameraX, this.cameraY, 240, 320);
    }

    private void activateSprite(final byte slot, final DataInputStream dataInputStream) throws Exception {
        // On the reuse path the assets are still loaded, so unlike createSprite this skips
        // loadAssets.
        this.activeSlots[slot] = true;
        this.sprites[slot].type = slot;
        // The sprite reads its record here; init and applyDifficulty then run in the same order as
        // in createSprite.
        this.sprites[slot].load(dataInputStream);
        this.sprites[slot].init();
        this.sprites[slot].applyDifficulty();
    }

    public final void setVisible(final boolean b) {
        this.visible = b;
        this.mapVisible = b;
        this.spritesVisible = b;
    }

    public final void releaseInactive() {
        for (int i = 0; i < 40; ++i) {
            if (!this.activeSlots[i] && this.sprites[i] != null) {
                this.sprites[i].releaseAssets();
                this.sprites[i] = null;
            }
        }
    }

    // Reuses an inactive sprite of the same kind if one exists, else creates one in a free slot
    private byte readSprite(final DataInputStream dataInputStream) throws Exception {
        final byte kind = dataInputStream.readByte();
        boolean reused = false;
        // Reuse searches down from slot 39, while new sprites take the lowest inactive slot.
        for (int i = 39; i >= 0; --i) {
            if (this.sprites[i] != null && this.sprites[i].kind == kind && !this.activeSlots[i]) {
                reused = true;
                System.out.println("reuse a sprite," + "type is: " + kind + "arrayID is: " + i);
                this.activateSprite((byte)i, dataInputStream);
                break;
            }
        }
        if (!reused) {
            for (int j = 0; j < 40; ++j) {
                if (!this.activeSlots[j]) {
                    this.createSprite(kind, (byte)j, dataInputStream);
                    break;
                }
            }
        }
        // The kind is returned so loadLevel can spot the player (kind 0).
        return kind;
    }

    private void createSprite(final byte kind, final byte slot, final DataInputStream dataInputStream) throws Exception {
        Object o = null;
        switch (kind) {
            case 0: {
                // Creating the player also sets the static player that the stats methods read and
                // write.
                SpriteManager.player = (PlayerCharacter)(o = new PlayerCharacter(SpriteManager.game, this.map, this, slot));
                break;
            }
            case 1: {
                o = new Brute(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 2: {
                o = new GroundFire(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 3: {
                o = new GroundSmoke(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 4: {
                o = new ShieldActor(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 5: {
                o = new SuperWeaponSprite(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 6: {
                o = new EnergyBall(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 7: {
                o = new KeySprite(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 8: {
                o = new TowerEnemy(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 9: {
                o = new ShieldTower(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 10: {
                o = new EnemyGate(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 11: {
                o = new TotemSprite(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 12: {
                o = new CaskSprite(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 13: {
                o = new Door(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 14: {
                o = new TimeDoor(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 15: {
                o = new Stick(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 16: {
                o = new Rock(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 17: {
                o = new Tree(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 18: {
                o = new DxzEnemy(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 19: {
                o = new Turret(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 20: {
                o = new JryEnemy(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 21: {
                o = new GiantBatSprite(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 22: {
                o = new EnemyCharacter(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 23: {
                o = new MinionSummoner(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 24: {
                o = new JswSprite(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 25: {
                o = new BossEnemy(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 26: {
                o = new FireBoss(SpriteManager.game, this.map, this, slot);
                break;
            }
            case 27: {
                o = new DialogBox(SpriteManager.game, this.map, this, slot);
                break;
            }
        }
        // For an unknown kind no sprite is made, and the slot stays inactive and empty.
        if (o != null) {
            this.activeSlots[slot] = true;
            this.sprites[slot] = (SpriteBase)o;
            ((SpriteBase)o).loadAssets();
            ((SpriteBase)o).load(dataInputStream);
            ((SpriteBase)o).init();
            ((SpriteBase)o).applyDifficulty();
        }
    }

    public final void drawStatsPanel(final Graphics g, final byte key) {
        // Ten rows tall; the lower frame ends at this height.
        final int lineHeight = IsoHemanCanvas.lineHeight*10;
        final int textColor = 16769135;
        IsoHemanCanvas.drawDashedFrame(24, 24, 226, 24 + (IsoHemanCanvas.lineHeight*5 + 10), 6960896);
        IsoHemanCanvas.drawDashedFrame(24, 24 + (IsoHemanCanvas.lineHeight*5 + 10), 226, 24 + (lineHeight + 10), 6960896);
        // Page indicator in the bottom row of the panel
        final int pageY = 24 + (lineHeight + 10) - 8 - 4;
        // Page indicator: panelMode+1 drawn next to the page count 2.
        SpriteManager.game.drawNumber(216, pageY, 2, 8);
        g.drawImage(SpriteManager.game.uiImages[15], 206, pageY, 0);
        SpriteManager.game.drawNumber(206 , pageY, this.panelMode + 1, 8);
        g.setClip(19, pageY, 16, 16);
        g.drawImage(SpriteManager.game.bgImage, 19, pageY, 0);
        g.setClip(0, 0, 240, 320);
        final byte headerRows = 5;
        int rowY = 24;
        for (byte row = 0; row < headerRows; ++row) {
            IsoHemanCanvas.drawText(statLabels[row], 24, rowY, 0, textColor);
            if (row == 3) {
                // Row 3 shows the points still needed: the next threshold minus score, or 0 once
                // level is past the table. For example, a threshold of 500 with a score of 420
                // shows 80.
                SpriteManager.game.drawNumber(216, rowY, (SpriteManager.player.level >= PlayerCharacter.levelThresholds.length) ? 0 : (PlayerCharacter.levelThresholds[SpriteManager.player.level] - SpriteManager.player.score), 8);
            }
            else {
                SpriteManager.game.drawNumber(216, rowY, this.stats[row], 8);
            }
            rowY += IsoHemanCanvas.lineHeight;
        }
        // Range of selectable stats on the current page
        int first;
        int last;
        // Page 0 offers stats 5 to 7. Page 1 offers 8 and 9, adds 10 when flag 31 is set, and adds
        // both 10 and 11 when flag 30 is set.
        if (this.panelMode == 0) {
            first = 5;
            last = 8;
        }
        else {
            first = 8;
            if (this.flags[30]) {
                last = SpriteManager.statCount;
            }
            else if (this.flags[31]) {
                last = SpriteManager.statCount - 1;
            }
            else {
                last = SpriteManager.statCount - 2;
            }
        }
        int itemY = rowY + 10;
        for (int i = first; i < last; ++i) {
            if (i == this.menuIndex) {
                IsoHemanCanvas.fillRectColor(18, itemY - 1, 204, IsoHemanCanvas.lineHeight, 5048833);
                // Arrows show only while free points remain. The phase cycles 0 to 3 from
                // frameCounter, moving the right arrow from 218 and the left arrow from 194
                // outward by phase.
                if (this.stats[4] > 0) {
                    final int arrowY = itemY + (IsoHemanCanvas.lineHeight - 8 >> 1);
                    final int phase = IsoHemanCanvas.frameCounter & 0x3;
                    final int rightX = 218 + phase;
                    g.drawRegion(SpriteManager.game.uiImages[3], 0, 0, SpriteManager.game.uiImages[3].getWidth(), SpriteManager.game.uiImages[3].getHeight(), 2, rightX, arrowY, 0);
                    g.drawImage(SpriteManager.game.uiImages[3], rightX - (24 + (phase << 1)), arrowY, 0);
                }
            }
            IsoHemanCanvas.drawText(statLabels[i], 24, itemY, 0, textColor);
            SpriteManager.game.drawNumber(216, itemY + (IsoHemanCanvas.lineHeight - 8 >> 1), this.stats[i], 8);
            // Shows the gain over the baseline in the upper half; for example, attack 12 opened at
            // 10 shows +2.
            if (this.stats[i + SpriteManager.statCount] < this.stats[i]) {
                IsoHemanCanvas.drawText("+", 176, itemY, 0, textColor);
                SpriteManager.game.drawNumber(176 + IsoHemanCanvas.digitWidth, itemY + (IsoHemanCanvas.lineHeight - 8 >> 1), this.stats[i] - this.stats[i + SpriteManager.statCount], 4);
            }
            itemY += IsoHemanCanvas.lineHeight;
        }
        // Keys are handled after drawing, so their effect appears on the next call.
        switch (key) {
            case -126: {
                // Switching page moves the selection to that page's first row.
                this.panelMode = ((this.panelMode == 0) ? 1 : 0);
                this.menuIndex = (byte)((this.panelMode == 0) ? 5 : 8);
                break;
            }
            case 9: {
                // Wraps around; for example, on page 1 with neither flag set, 9 + 1 reaches last
                // 10 and goes back to 8.
                if (++this.menuIndex >= last) {
                    this.menuIndex = (byte)first;
                    break;
                }
                break;
            }
            case 5: {
                if (--this.menuIndex < first) {
                    this.menuIndex = (byte)(last - 1);
                    break;
                }
                break;
            }
            case -7:
            case 7: {
                // The guard keeps header rows 0 to 4 from being changed; key -7 refunds a point
                // and key 7 spends one.
                if (this.menuIndex > 4) {
                    this.upgradeStat(this.menuIndex, (key == -7) ? -1 : 1);
                    break;
                }
                break;
            }
        }
    }
}
