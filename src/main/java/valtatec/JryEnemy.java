/*
 * Defines a tougher enemy type whose stats, timers and reaction bands differ from its sibling
 * types. The sprite frames are shared by all instances through a static field, loaded once by
 * loadAssets and freed by releaseAssets. A hit while not hurt saves the animation state and pushes
 * state 7, and recover restores it. A further hit while already hurt can end the hurt state early.
 * onAttack chooses among an immediate attack, backing off, state 5 or a delayed attack from one
 * roll.
 */
package valtatec;

public class JryEnemy extends EnemyActor
{
    private static SpriteFrames sprite;
    
    public JryEnemy(final IsoHemanCanvas isoHemanCanvas, final TileMap tileMap, final SpriteManager spriteManager, final byte b) {
        super(isoHemanCanvas, tileMap, spriteManager, b);
        this.kind = 20;
    }
    
    /**
     * Unlike recover's threshold of 32, this backs off only when the roll is below 64.
     */
    public final void endAttack() {
        this.striking = false;
        this.setDir(this.normalizeDir((byte)0));
        this.popState();
        if (SpriteBase.resources.nextRandom() < 64) {
            this.backOff();
        }
    }
    
    public final void recover() {
        this.hurt = false;
        this.setCooldown();
        this.restoreState();
        this.popState();
        if (SpriteBase.resources.nextRandom() < 32) {
            this.backOff();
        }
    }
    
    /**
     * The first hit saves facing, frame and tick, faces the target and returns true. While already
     * hurt, a roll under 32 calls recover at once and also returns true. Any other repeat hit only
     * costs HP and returns false.
     */
    public final boolean takeHit(final int attack, final byte dir, final byte effect) {
        boolean handled = false;
        this.addHp(this.damageFrom(attack));
        if (!this.hurt) {
            this.hurt = true;
            this.saveState(this.facing, this.frameIndex, this.frameTick);
            this.faceTarget();
            this.setDir(this.normalizeDir((byte)10));
            this.pushState((byte)7);
            handled = true;
        }
        else if (SpriteBase.resources.nextRandom() < 32) {
            this.recover();
            handled = true;
        }
        return handled;
    }
    
    public void releaseAssets() {
        if (JryEnemy.sprite != null) {
            JryEnemy.sprite.release();
            JryEnemy.sprite = null;
        }
    }
    
    protected SpriteFrames getData() {
        return JryEnemy.sprite;
    }
    
    public void init() {
        this.maxHp = 120;
        this.hp = this.maxHp;
        this.attack = 74;
        this.score = 100;
        this.effectId = -1;
        this.defence = 68;
    }
    
    protected void loadAssets() {
        if (JryEnemy.sprite == null) {
            JryEnemy.sprite = this.loadSprite("/jry-f.png", "/jry.bin");
        }
    }
    
    /**
     * Does nothing while hurt. The roll is stored in the shared EnemyActor.offsetX2. When
     * guarding: under 16 attacks now, 16–47 backs off, 48–79 pushes state 5 with direction 0, and
     * 80 or more attacks after the delay. Example: unguarded, a roll of 5 backs off and a roll of
     * 8 attacks after the delay.
     */
    public final void onAttack(final byte b) {
        if (this.hurt) {
            return;
        }
        EnemyActor.offsetX2 = SpriteBase.resources.nextRandom();
        if (SpriteBase.player.isGuardingFrom(b)) {
            if (EnemyActor.offsetX2 < 16) {
                this.startAttack(b);
            }
            else if (EnemyActor.offsetX2 < 48) {
                this.backOff();
            }
            else if (EnemyActor.offsetX2 < 80) {
                this.setDir(this.normalizeDir((byte)0));
                this.pushState((byte)5);
            }
            else {
                this.attackAfterDelay(b);
            }
        }
        else if (EnemyActor.offsetX2 < 8) {
            this.backOff();
        }
        else {
            this.attackAfterDelay(b);
        }
    }
    
    protected final void onTick(final boolean b) {
    }
    
    public void setAttackDelay() {
        this.attackDelay = 12;
    }
    
    public void setBackOffTime() {
        this.backOffTimer = 12;
    }
    
    public void setCooldown() {
        this.cooldown = 10;
    }
}
