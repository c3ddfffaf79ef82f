/*
 * FireBoss is a boss that owns a pool of 12 FireBall objects and updates and draws them alongside
 * itself. shotsLeft counts the hits it takes with damage; the hit after it reaches zero does no
 * damage and instead rerolls the count and starts a volley. The volley runs through states 11 and
 * 12: the boss waits 12 ticks, then jumps to a random floor spot inside the camera area. From
 * there it either switches to attack state 2, or goes through 13 and 14 to fire a fan of 8 or 5
 * balls and repeat.
 */
package valtatec;

import javax.microedition.lcdui.Graphics;

public final class FireBoss extends EnemyActor {
    /**
     * Filled completely in the constructor and nulled only in releaseAssets; draw, update and
     * fireVolley assume it is present.
     */
    private FireBall[] fireballs;
    protected byte shotsLeft;
    protected byte waitTimer2;
    private static SpriteFrames sprite;

    public FireBoss(IsoHemanCanvas view, TileMap map, SpriteManager context, byte startFacing) {
        super(view, map, context, startFacing);
        this.kind = 26;
        this.fireballs = new FireBall[12];
        for (int index = 0; index < this.fireballs.length; ++index) {
            this.fireballs[index] = new FireBall(view, map, context, startFacing);
        }
    }

    public final void endAttack() {
        this.striking = false;
        this.setDir(normalizeDir((byte) 0));
        this.popState();
        int nextRandom;
        // A roll below 64 starts a volley, 64–95 backs off, and anything higher does nothing more.
        if ((nextRandom = SpriteBase.resources.nextRandom()) < 64) {
            this.startFireVolley();
            return;
        }
        if (nextRandom < 96) {
            this.backOff();
        }
    }

    public final void recover() {
        this.hurt = false;
        this.setCooldown();
        this.restoreState();
        this.popState();
    }

    public final boolean takeHit(int attack, byte dir, byte effect) {
        boolean handled = false;
        // With shotsLeft 2, two hits do damage (leaving 1, then 0), and the third triggers the
        // volley instead.
        if (this.shotsLeft <= 0) {
            this.resetShots();
            this.recover();
            this.startFireVolley();
            handled = true;
        } else {
            --this.shotsLeft;
            this.addHp(this.damageFrom(attack));
            if (!this.hurt) {
                this.hurt = true;
                this.saveState(this.facing, this.frameIndex, this.frameTick);
                this.faceTarget();
                this.setDir(normalizeDir((byte) 10));
                this.pushState((byte) 7);
                handled = true;
            }
        }
        // Returns false when a damaging hit lands while the boss is already hurt.
        return handled;
    }

    protected final void releaseAssets() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        if (this.fireballs != null) {
            for (int index = 0; index < this.fireballs.length; ++index) {
                this.fireballs[index].releaseAssets();
                this.fireballs[index] = null;
            }
            this.fireballs = null;
        }
    }

    public final void draw(Graphics gfx, int offsetX, int offsetY) {
        int index = 0;
        // The balls are drawn even when the boss itself is off-screen; only the boss's own sprite
        // is culled.
        while (index < this.fireballs.length) {
            if (this.fireballs[index].awake) {
                this.fireballs[index].draw(gfx, offsetX, offsetY);
            }
            ++index;
        }
        if (SpriteBase.sprites.isOnScreen(this)) {
            super.draw(gfx, offsetX, offsetY);
        }
    }

    protected final void afterBackOff() {
        this.popState();
    }

    protected final SpriteFrames getData() {
        return sprite;
    }

    public final void startFireVolley() {
        this.setDir(normalizeDir((byte) 25));
        this.pushState((byte) 11);
    }

    public final void init() {
        this.maxHp = 300;
        this.hp = this.maxHp;
        this.attack = 83;
        this.defence = 65;
        this.effectId = -1;
        this.resetShots();
    }

    protected final void loadAssets() {
        if (sprite == null) {
            sprite = loadSprite("/dklj-f.png", "/dklj.bin");
        }
    }

    public final void onAttack(byte damage) {
        if (this.hurt) {
            return;
        }
        this.attackAfterDelay(damage);
    }

    // Picks random screen positions until one is walkable, then moves there.
    private final void spawnNearPlayer() {
        int spawnX = this.getX();
        int spawnY = this.getY();
        int found = 0;
        while (found == 0) {
            // The roll is shifted left by 2 and wrapped into a 240 by 320 area from the camera
            // corner; a roll of 70 gives 280 % 240 = 40. The loop has no try limit.
            spawnX = SpriteBase.sprites.getCameraX() + (SpriteBase.resources.nextRandom() << 2) % 240;
            spawnY = SpriteBase.sprites.getCameraY() + (SpriteBase.resources.nextRandom() << 2) % 320;
            if (SpriteBase.map.isFloorAt(spawnX, spawnY)) {
                found = 1;
            }
        }
        this.moveTo(spawnX, spawnY, false);
    }

    protected final void setAttackDelay() {
        this.attackDelay = 0;
    }

    protected final void resetShots() {
        // The low two bits plus one give 1 to 4 shots; a roll of 6 gives (6 & 3) + 1 = 3.
        this.shotsLeft = (byte) ((SpriteBase.resources.nextRandom() & 3) + 1);
    }

    protected final void setBackOffTime() {
        this.backOffTimer = 12;
    }

    public final void setCooldown() {
        this.cooldown = 16;
    }

    private final boolean fireVolley(int count) {
        // The fan starts two directions before facing and turns one direction per ball launched.
        // It returns false when fewer than count balls are free, but the balls already launched
        // stay in flight.
        byte dir = prevDir(prevDir(this.facing));
        byte fired = 0;
        int index = 0;
        while (index < this.fireballs.length) {
            if (this.fireballs[index].isFree()) {
                this.fireballs[index].launch(this.getX(), this.getY(), dir);
                dir = nextDir(dir);
                ++fired;
                if (fired >= count) {
                    return true;
                }
            }
            ++index;
        }
        return false;
    }

    public final void update(byte canvasW, byte canvasH) {
        // The balls move after the boss on every update, whatever state the boss is in.
        super.update(canvasW, canvasH);
        int index = 0;
        while (index < this.fireballs.length) {
            this.fireballs[index].update(canvasW, canvasH);
            ++index;
        }
    }

    protected final void onTick(boolean isDone) {
        switch (this.state) {
            case 11: {
                if (!isDone) {
                    return;
                }
                this.setDir(normalizeDir((byte) 40));
                this.popState();
                this.pushState((byte) 12);
                // Counts down once per tick in state 12, so the jump happens on the 13th tick.
                this.waitTimer2 = 12;
                return;
            }
            case 12: {
                if (this.waitTimer2 <= 0) {
                    this.spawnNearPlayer();
                    this.faceTarget();
                    if (this.canHit(SpriteBase.player) && this.chooseMove() != -128) {
                        // Clears the stack down to depth 1 so the attack state 2 replaces the
                        // whole volley sequence.
                        this.popStatesUntil(1);
                        this.pushState((byte) 2);
                        return;
                    }
                    this.setDir(normalizeDir((byte) 30));
                    this.popState();
                    this.pushState((byte) 13);
                    return;
                }
                --this.waitTimer2;
                return;
            }
            case 13: {
                if (!isDone) {
                    return;
                }
                this.setDir(normalizeDir((byte) 35));
                this.popState();
                this.pushState((byte) 14);
                return;
            }
            case 14: {
                if (!isDone) {
                    return;
                }
                this.faceTarget();
                boolean fired;
                // The boss fires 8 balls when it stands inside the central 120 by 160 rectangle of
                // the camera area, and 5 otherwise.
                int burstCount = SpriteBase.sprites.isInside(this, SpriteBase.sprites.getCameraX() + 60, SpriteBase.sprites.getCameraY() + 80, 120, 160) ? 8 : 5;
                if (fired = this.fireVolley(burstCount)) {
                    this.popState();
                    this.startFireVolley();
                    return;
                }
                // There were not enough free balls to complete the volley, so the boss switches to
                // the attack state.
                this.popStatesUntil(1);
                this.pushState((byte) 2);
            }
        }
    }
}
