/*
 * EnemyGate is a stationary, destructible sprite. It stays dormant until no parent sprite exists
 * and a random roll falls within spawnRange; after that it animates and takes the player's attack
 * whenever canHit allows. Once addHp reports true, it marks its flag, removes itself, awards
 * score, and zeroes hp on every EnemyActor in slots 0–39 that it spawned. setState holds one
 * sprite slot id and wakes that sprite after maxCount awake updates.
 */
package valtatec;

import java.io.DataInputStream;

public final class EnemyGate extends SpriteBase {
    private byte maxCount;
    private static SpriteFrames sprite;
    private byte count;
    /**
     * Slot id of the held sprite, or -1 when none; count measures how long it has been held.
     */
    private byte state;

    public EnemyGate(IsoHemanCanvas view, TileMap map, SpriteManager context, byte startFacing) {
        super(view, map, context, startFacing);
        this.kind = 10;
    }

    protected final void startOpening() {
        this.setDir(normalizeDir((byte) 5));
    }

    public final void resetAttackFlag() {
        this.hurt = false;
        this.restoreState();
    }

    public final boolean tryTrigger(int attack, byte dir, byte effect) {
        // Destruction branch, taken when addHp reports true.
        if (this.addHp(this.damageFrom(attack))) {
            this.awake = false;
            SpriteBase.sprites.setFlag(this.spriteId, true);
            SpriteBase.sprites.removeSprite(this.type);
            SpriteBase.player.addScore(this.score);
            byte index = 0;
            while (index < 40) {
                SpriteBase enemy;
                if ((enemy = SpriteBase.sprites.getSprite(index)) != null
                        && enemy.spawnId == this.spriteId
                        && enemy instanceof EnemyActor) {
                    // Detaches each spawned enemy and sets its hp to 0.
                    enemy.spawnId = -1;
                    enemy.hp = 0;
                }
                ++index;
            }
            return true;
        }
        // Starts the hurt animation if not already hurt, or if the current facing value falls in
        // the 10–14 band tested by isInRange.
        if (!this.hurt || !this.isInRange()) {
            this.hurt = true;
            this.saveState(this.facing, (byte) 0, (byte) 0);
            this.setDir(normalizeDir((byte) 10));
        }
        return true;
    }

    protected final void release() {
        // Needs state to be a filled slot; callers only reach here while state is not -1.
        SpriteBase target = SpriteBase.sprites.getSprite(this.state);
        target.awake = true;
        this.count = 0;
        this.state = -1;
        this.startIdle();
    }

    public final void removeIfDone() {
        if (SpriteBase.sprites.getFlag(this.spriteId)) {
            SpriteBase.sprites.removeSprite(this.type);
        }
    }

    protected final void releaseAssets() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }

    protected final SpriteFrames getData() {
        return sprite;
    }

    public final void init() {
        this.maxHp = 480;
        this.hp = this.maxHp;
        this.score = 30;
        // Defence follows the player's attack, so the player must exist before init; with attack
        // 50 the defence is 44.
        this.defence = (short) (SpriteBase.player.attack - 6);
        this.effectId = -1;
        this.maxCount = 16;
        this.count = 0;
        this.state = -1;
    }

    protected final void loadAssets() {
        if (sprite == null) {
            sprite = loadSprite("/sprite-6.png", "/ENEMY_GATE.bin");
        }
    }

    protected final void readExtra(DataInputStream stream) throws Exception {
        // The stream is ignored; the gate only shifts 16 pixels sideways, away from facing 1, and
        // 8 pixels up.
        int delta = this.facing == 1 ? -16 : 16;
        this.moveTo(this.getX() + delta, this.getY() - 8, false);
    }

    protected final boolean isInRange() {
        byte distance;
        if ((distance = (byte) Math.abs(this.facing)) >= 10 && distance < 15) {
            return true;
        }
        return false;
    }

    public final void setState(byte id) {
        // A sprite still held is woken first, so setting a new id never leaves the old one
        // dormant.
        if (this.state != -1) {
            this.release();
        }
        this.state = id;
        this.startOpening();
    }

    protected final void startIdle() {
        this.setDir(normalizeDir((byte) 0));
    }

    protected final void update(byte canvasW, byte canvasH) {
        if (!this.awake) {
            SpriteBase parent;
            if ((parent = SpriteBase.sprites.getGlobalSprite(this.spawnId)) == null
                    && SpriteBase.resources.nextRandom() <= this.spawnRange) {
                this.awake = true;
            }
            return;
        }
        boolean ticked = this.advanceFrame();
        if (this.state != -1) {
            // With maxCount 16, count climbs from 0 to 16 over 16 updates, and release fires on
            // the 17th.
            if (this.count >= this.maxCount) {
                this.release();
            } else {
                ++this.count;
            }
        }
        // A gate that is not collidable still animates and counts, but cannot be hit.
        if (!this.collidable) {
            return;
        }
        if (SpriteBase.sprites.canHit(SpriteBase.player, this)) {
            this.tryTrigger(SpriteBase.player.currentAttack, SpriteBase.player.facing, (byte) -1);
            return;
        }
        if (ticked && this.isInRange()) {
            this.resetAttackFlag();
        }
    }
}
