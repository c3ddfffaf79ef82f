/*
 * An enemy that fights in melee and can also fire a fan of fireballs from a pool of six that it
 * owns. onAttack rolls nextRandom() to choose between striking, delaying and backing off.
 * afterBackOff may push state 11, and onTick in that state launches the fan. The pool is updated
 * and drawn along with the enemy, and all instances share one set of sprite frames through a
 * static field.
 */
package valtatec;

import javax.microedition.lcdui.Graphics;

public final class MinionSummoner extends EnemyActor
{
    /**
     * Static, so loadAssets loads it once for all instances and releaseAssets clears it for all of
     * them.
     */
    private static SpriteFrames imageSet;
    private FireBall[] minions;
    
    public MinionSummoner(final IsoHemanCanvas isoHemanCanvas, final TileMap tileMap, final SpriteManager spriteManager, final byte slot) {
        super(isoHemanCanvas, tileMap, spriteManager, slot);
        this.kind = 23;
        // The pool is fixed at six, and every fireball is built with the summoner's own slot;
        // launchMinions only reuses free ones.
        this.minions = new FireBall[6];
        for (int i = 0; i < this.minions.length; ++i) {
            this.minions[i] = new FireBall(isoHemanCanvas, tileMap, spriteManager, slot);
        }
    }
    
    public final void endAttack() {
        this.striking = false;
        this.setDir(this.normalizeDir((byte)0));
        this.popState();
        // The enemy retreats after a strike only when nextRandom() returns below 64.
        if (SpriteBase.resources.nextRandom() < 64) {
            this.backOff();
        }
    }
    
    public final void recover() {
        this.hurt = false;
        this.prepareCharge();
        // Pairs with the saveState call in takeHit, and runs before the hurt state pushed there is
        // popped.
        this.restoreState();
        this.popState();
        if (SpriteBase.resources.nextRandom() < 96) {
            this.backOff();
        }
    }
    
    public final boolean takeHit(final int attack, final byte dir, final byte effect) {
        // Dodge check whose threshold grows with level; level 5 gives nextRandom() < 20. A dodge
        // takes no damage, unwinds to state 1, pushes state 2 and backs off.
        if (!this.hurt && SpriteBase.resources.nextRandom() < (SpriteBase.resources.getLevel() << 2)) {
            this.popStatesUntil(1);
            this.pushState((byte)2);
            this.backOff();
            return true;
        }
        // Damage applies even while already hurt, but only the first hit saves state and pushes
        // hurt state 7; a hit taken while hurt returns false.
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
    
    public final void releaseAssets() {
        // imageSet is static, so this releases the frames for every other instance too.
        if (MinionSummoner.imageSet != null) {
            MinionSummoner.imageSet.release();
            MinionSummoner.imageSet = null;
        }
        if (this.minions != null) {
            for (int i = 0; i < this.minions.length; ++i) {
                this.minions[i].releaseAssets();
                this.minions[i] = null;
            }
            this.minions = null;
        }
    }
    
    public final void draw(final Graphics graphics, final int camX, final int camY) {
        // Fireballs are drawn before the body, so the body covers them where they overlap.
        // SpriteManager keeps kind 23 in its visible list even off screen, so awake fireballs
        // still draw when the body is not on screen.
        for (int i = 0; i < this.minions.length; ++i) {
            if (this.minions[i].awake) {
                this.minions[i].draw(graphics, camX, camY);
            }
        }
        if (SpriteBase.sprites.isOnScreen(this)) {
            super.draw(graphics, camX, camY);
        }
    }
    
    protected final void afterBackOff() {
        // When nextRandom() is below 96, the enemy stays engaged if it is within isNear's 48-pixel
        // box of the player; otherwise it turns to direction 25 and pushes summon state 11. On
        // higher rolls it ends the back-off only if isPlayerOpen().
        if (SpriteBase.resources.nextRandom() < 96) {
            if (SpriteBase.sprites.isNear(SpriteBase.player, this)) {
                this.popState();
            }
            else {
                this.setDir(this.normalizeDir((byte)25));
                this.pushState((byte)11);
            }
        }
        else if (this.isPlayerOpen()) {
            this.popState();
        }
    }
    
    protected final SpriteFrames getData() {
        return MinionSummoner.imageSet;
    }
    
    public final void init() {
        this.maxHp = 100;
        this.hp = this.maxHp;
        this.score = 130;
        this.effectId = -1;
        this.attack = 77;
        this.defence = 73;
    }
    
    protected final void loadAssets() {
        if (MinionSummoner.imageSet == null) {
            MinionSummoner.imageSet = this.loadSprite("/klj-f.png", "/klj.bin");
        }
    }
    
    public final void onAttack(final byte dir) {
        if (this.hurt) {
            return;
        }
        // The roll is stored in a static field of EnemyActor, which is shared by all enemies.
        EnemyActor.offsetX2 = SpriteBase.resources.nextRandom();
        // Against a guard, rolls from 64 to 79 add a retreat band; with no guard, any roll of 64
        // or more only delays the attack.
        if (SpriteBase.player.isGuardingFrom(dir)) {
            if (EnemyActor.offsetX2 < 64) {
                this.startAttack(dir);
            }
            else if (EnemyActor.offsetX2 < 80) {
                System.out.println("deviate player!");
                this.backOff();
            }
            else {
                this.attackAfterDelay(dir);
            }
        }
        else if (EnemyActor.offsetX2 < 64) {
            this.startAttack(dir);
        }
        else {
            this.attackAfterDelay(dir);
        }
    }
    
    public final void setAttackDelay() {
        this.attackDelay = 2;
    }
    
    public final void setBackOffTime() {
        this.backOffTimer = 8;
    }
    
    public final void prepareCharge() {
        this.cooldown = 6;
    }
 
    // Launches free fireballs in a fan, one direction step apart; true once three are out
    private boolean launchMinions() {
        // The fan starts one step before facing, so three launches cover prevDir(facing), facing
        // and nextDir(facing).
        byte nextDir = this.prevDir(this.facing);
        int n = 0;
        for (int i = 0; i < this.minions.length; ++i) {
            if (this.minions[i].isFree()) {
                this.minions[i].launch(this.getX(),this.getY(), nextDir);
                nextDir = nextDir(nextDir);
                // Stops after the third launch. If fewer than three are free, the ones already
                // launched stay out, but the method returns false.
                if (++n > 2) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public final void update(final byte action, final byte param) {
        super.update(action, param);
        for (int i = 0; i < this.minions.length; ++i) {
            this.minions[i].update(action, param);
        }
    }
    
    protected final void onTick(final boolean b) {
        switch (this.state) {
            case 11: {
                if (b) {
                    // With three fireballs out the summon state ends; otherwise the enemy unwinds
                    // to state 1 and pushes state 2.
                    if (this.launchMinions()) {
                        this.popState();
                    }
                    else {
                        this.popStatesUntil(1);
                        this.pushState((byte)2);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
