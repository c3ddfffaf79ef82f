/*
 * Brute is an enemy with fixed stats that answers hits and attack chances with random choices, all
 * driven through a state stack. takeHit either skips damage and starts the 11 → 12 → 13 sequence,
 * or applies damage and pushes hurt state 7. Both paths save the current facing and frame so that
 * recover or state 13 can restore it later. onTick moves through that sequence: it leaves state 12
 * once the player is no longer near or the spawner sprite is hurt.
 */
package valtatec;

public final class Brute extends EnemyActor {
    /**
     * Static, so every Brute shares one frame set; loadAssets fills it once and releaseAssets
     * clears it for all of them.
     */
    private static SpriteFrames sprite;

    public Brute(IsoHemanCanvas view, TileMap map, SpriteManager context, byte startFacing) {
        super(view, map, context, startFacing);
        this.kind = 1;
    }

    public final void endAttack() {
        this.striking = false;
        this.setDir(normalizeDir((byte) 0));
        this.popState();
    }

    public final void recover() {
        this.hurt = false;
        // Restores the facing and frame that takeHit saved before the hurt animation replaced
        // them.
        this.restoreState();
        this.setCooldown();
        this.popState();
        if (SpriteBase.resources.nextRandom() < 32) {
            this.backOff();
        }
    }

    public final boolean takeHit(int attack, byte dir, byte effect) {
        // When the roll is below 32 the hit does no damage at all: addHp is skipped and state 11
        // is pushed instead, for example on a roll of 10.
        if (SpriteBase.resources.nextRandom() < 32) {
            this.hurt = false;
            this.saveState(this.facing, this.frameIndex, this.frameTick);
            this.setDir(normalizeDir((byte) 25));
            this.pushState((byte) 11);
            return true;
        }
        this.addHp(this.damageFrom(attack));
        // Only the first hit while not hurt saves state and pushes state 7; later hits during the
        // hurt animation still take damage but return false.
        if (!this.hurt) {
            this.hurt = true;
            this.saveState(this.facing, this.frameIndex, this.frameTick);
            this.faceTarget();
            this.setDir(normalizeDir((byte) 10));
            this.pushState((byte) 7);
            return true;
        }
        return false;
    }

    public final void releaseAssets() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }

    protected final SpriteFrames getData() {
        return sprite;
    }

    public final void init() {
        this.maxHp = 60;
        this.hp = this.maxHp;
        this.attack = 60;
        this.score = 7;
        this.defence = 45;
        this.effectId = -1;
    }

    protected final void loadAssets() {
        if (sprite == null) {
            sprite = loadSprite("/kl-f.png", "/kl.bin");
        }
    }

    public final void onAttack(byte dir) {
        if (this.hurt) {
            return;
        }
        // The roll is kept in offsetX2 so the branches below can compare it. For example, a
        // guarded direction with 20 backs off, 50 pushes state 5, and 100 attacks after the delay.
        offsetX2 = SpriteBase.resources.nextRandom();
        if (SpriteBase.player.isGuardingFrom(dir)) {
            if (offsetX2 < 16) {
                this.startAttack(dir);
            } else if (offsetX2 < 32) {
                this.backOff();
            } else {
                if (offsetX2 < 96) {
                    this.setDir(normalizeDir((byte) 0));
                    this.pushState((byte) 5);
                    return;
                }
                this.attackAfterDelay(dir);
            }
            return;
        }
        // If the player is not guarding from this direction, the Brute always attacks after the
        // delay.
        this.attackAfterDelay(dir);
    }

    public final void setAttackDelay() {
        this.attackDelay = 8;
    }

    public final void setBackOffTime() {
        this.backOffTimer = 8;
    }

    public final void setCooldown() {
        this.cooldown = 8;
    }

    protected final void onTick(boolean isDone) {
        switch (this.state) {
            case 11: {
                // States 11 and 13 only advance once the animation reports it is done.
                if (!isDone) {
                    return;
                }
                this.popState();
                this.setDir(normalizeDir((byte) 30));
                this.pushState((byte) 12);
                return;
            }
            case 12: {
                int resume = 0;
                if (!SpriteBase.sprites.isNear(SpriteBase.player, this)) {
                    resume = 1;
                } else {
                    SpriteBase spawner;
                    // A missing spawner (null lookup) does not end the wait; only a spawner that
                    // exists and is hurt does.
                    if ((spawner = SpriteBase.sprites.getGlobalSprite(this.spawnId)) != null && spawner.hurt) {
                        resume = 1;
                    }
                }
                if (resume != 0) {
                    this.popState();
                    this.setDir(normalizeDir((byte) 35));
                    this.pushState((byte) 13);
                    return;
                }
                // Neither condition held, so the Brute stays in state 12 and checks again on the
                // next tick.
                break;
            }
            case 13: {
                if (!isDone) {
                    return;
                }
                this.popState();
                // Ends the sequence by returning to the animation state saved when the hit was
                // taken.
                this.restoreState();
            }
        }
    }
}
