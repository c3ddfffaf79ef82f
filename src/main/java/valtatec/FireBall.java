/*
 * FireBall is a pooled projectile that its owner constructs, loads, and initializes, and which
 * sleeps until launch places and aims it. While awake, each update advances the frame and damages
 * the player on contact, then sleeps again. Otherwise it moves one step along its facing, and it
 * deactivates once it is off-screen after more than 3 steps. isFree tells the owner the ball can
 * be launched again.
 */
package valtatec;

import java.io.DataInputStream;

public final class FireBall extends SpriteBase {
    private static SpriteFrames sprite;
    /**
     * Reset by launch; the off-screen check is skipped for the first four updates, so a ball that
     * starts outside the view still flies.
     */
    private byte steps;

    public FireBall(IsoHemanCanvas view, TileMap map, SpriteManager context, byte startFacing) {
        super(view, map, context, startFacing);
        this.kind = 98;
        this.loadAssets();
        this.init();
        this.applyDifficulty();
    }

    public final boolean isFree() {
        if (!this.awake) {
            return true;
        }
        return false;
    }

    public final void removeIfDone() {
    }

    protected final void releaseAssets() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }

    public final void deactivate() {
        this.awake = false;
    }

    public final void launch(int startX, int startY, byte dir) {
        this.awake = true;
        this.steps = 0;
        this.moveTo(startX, startY, false);
        this.setDir(dir);
        this.setDir(normalizeDir((byte) 0));
    }

    protected final SpriteFrames getData() {
        return sprite;
    }

    public final void init() {
        this.maxHp = 20;
        this.hp = this.maxHp;
        // Damage follows the player's defence; with defence 30 the attack is 46.
        this.attack = (short) (SpriteBase.player.defence + 16);
        this.awake = false;
        this.effectId = 1;
    }

    protected final void loadAssets() {
        if (sprite == null) {
            sprite = loadSprite("/fire-ball-f.png", "/fire-ball.bin");
        }
    }

    protected final void readExtra(DataInputStream stream) throws Exception {
    }

    protected final void update(byte canvasW, byte canvasH) {
        if (!this.awake) {
            return;
        }
        if (this.steps > 3 && !SpriteBase.sprites.isOnScreen(this)) {
            this.deactivate();
            return;
        }
        this.advanceFrame();
        if (this.hitTest(SpriteBase.player)) {
            // A single hit deactivates the ball, so it damages the player at most once per launch.
            SpriteBase.player.takeHit(this.attack, this.facing, this.effectId);
            this.deactivate();
            return;
        }
        // The step size comes from getOffsetX/getOffsetY for the current facing.
        this.moveTo(this.getX() + this.getOffsetX(this.facing, true), this.getY() + this.getOffsetY(this.facing, true), false);
        ++this.steps;
    }
}
