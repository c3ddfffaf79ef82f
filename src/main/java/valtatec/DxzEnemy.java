/*
 * Defines one enemy type's stats, timers and reactions to being hit and to the player's attack.
 * The sprite frames sit in a static field, so all instances share one copy: loadAssets loads it
 * once and releaseAssets frees it. takeHit and recover work as a pair, and onAttack picks a
 * response from a single random roll.
 */
package valtatec;

public class DxzEnemy extends EnemyActor
{
    private static SpriteFrames sprite;
    
    public DxzEnemy(final IsoHemanCanvas isoHemanCanvas, final TileMap tileMap, final SpriteManager spriteManager, final byte b) {
        super(isoHemanCanvas, tileMap, spriteManager, b);
        this.kind = 18;
    }
    
    /**
     * Clears the strike flag and pops the attack state. It then always backs off, while recover
     * backs off only on a roll below 64.
     */
    public final void endAttack() {
        this.striking = false;
        this.setDir(this.normalizeDir((byte)0));
        this.popState();
        this.backOff();
    }
    
    public final void recover() {
        this.hurt = false;
        this.restoreState();
        this.setCooldown();
        this.popState();
        if (SpriteBase.resources.nextRandom() < 64) {
            this.backOff();
        }
    }
    
    /**
     * Damage is applied on every call. Only a hit that lands while not already hurt saves facing,
     * frame and tick for recover to restore, pushes state 7 and returns true. Further hits before
     * recover only cost HP and return false.
     */
    public final boolean takeHit(final int attack, final byte dir, final byte effect) {
        this.addHp(this.damageFrom(attack));
        if (!this.hurt) {
            this.hurt = true;
            this.saveState(this.facing, this.frameIndex, this.frameTick);
            this.faceTarget();
            this.setDir(this.normalizeDir((byte)10));
            this.pushState((byte)7);
            return true;
        }
        return false;
    }
    
    public void releaseAssets() {
        if (DxzEnemy.sprite != null) {
            DxzEnemy.sprite.release();
            DxzEnemy.sprite = null;
        }
    }
    
    protected SpriteFrames getData() {
        return DxzEnemy.sprite;
    }
    
    public void init() {
        this.maxHp = 80;
        this.hp = this.maxHp;
        this.attack = 57;
        this.score = 16;
        this.defence = 55;
        this.effectId = 0;
    }
    
    protected void loadAssets() {
        if (DxzEnemy.sprite == null) {
            DxzEnemy.sprite = this.loadSprite("/dxz-f.png", "/dxz.bin");
        }
    }
    
    /**
     * Ignored while hurt. The roll goes into the shared static EnemyActor.offsetX2. Example: when
     * guarding, a roll of 70 falls in the 64–95 band and pushes state 5 with direction 0. When not
     * guarding, only rolls under 16 back off and the rest attack after the delay.
     */
    public final void onAttack(final byte b) {
        if (this.hurt) {
            return;
        }
        EnemyActor.offsetX2 = SpriteBase.resources.nextRandom();
        if (SpriteBase.player.isGuardingFrom(b)) {
            if (EnemyActor.offsetX2 < 32) {
                this.startAttack(b);
            }
            else if (EnemyActor.offsetX2 < 64) {
                this.backOff();
            }
            else if (EnemyActor.offsetX2 < 96) {
                this.setDir(this.normalizeDir((byte)0));
                this.pushState((byte)5);
            }
            else {
                this.attackAfterDelay(b);
            }
        }
        else if (EnemyActor.offsetX2 < 16) {
            this.backOff();
        }
        else {
            this.attackAfterDelay(b);
        }
    }
    
    protected final void onTick(final boolean b) {
    }
    
    public void setAttackDelay() {
        this.attackDelay = 3;
    }
    
    public void setBackOffTime() {
        this.backOffTimer = 6;
    }
    
    public void setCooldown() {
        this.cooldown = 4;
    }
}
