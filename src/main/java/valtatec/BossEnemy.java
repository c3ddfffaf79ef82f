/*
 * Boss enemy built on the shared enemy state machine. Its stats come from init, and its frames
 * come from one sprite sheet held in a static field that every instance shares. Recovering or
 * resetting its counter saves the current pose and pushes state 12. onTick then turns it toward
 * the player, plays the pose from normalizeDir(30), and on the next ready tick restores the saved
 * pose and shakes the screen.
 */
package valtatec;

public final class BossEnemy extends JswSprite
{
    /**
     * Shared by every instance; loaded once by loadAssets and dropped by releaseAssets.
     */
    private static SpriteFrames bossSprite;

    public final void recover()
    {
        super.recover();
        isJumping();
    }

    protected final void releaseAssets()
    {
        if (bossSprite != null)
        {
            bossSprite.release();
            bossSprite = null;
        }
    }

    protected final SpriteFrames getData()
    {
        return bossSprite;
    }

    public final void init()
    {
        this.maxHp = 225;
        this.hp = this.maxHp;
        this.score = this.hp;
        this.attack = 76;
        this.score = 1000;
        this.defence = 60;
        this.effectId = -1;
    }

    protected final void loadAssets()
    {
        if (bossSprite == null)
        {
            bossSprite = loadSprite("/smr-f.png", "/smr.bin");
        }
    }

    /**
     * Saves facing, frame and tick so that state 13 can put them back with restoreState after the
     * move.
     */
    private final void isJumping()
    {
        saveState(this.facing, this.frameIndex, this.frameTick);
        pushState((byte) 12);
    }

    protected final void resetCounter()
    {
        // Masking with 3 keeps the value in 0..3 whatever nextRandom returns.
        this.dodgeCount = ((byte) (SpriteBase.resources.nextRandom() & 3));
        isJumping();
    }

    protected final void setAttackDelay()
    {
        this.attackDelay = 2;
    }

    protected final void setBackOffTime()
    {
        this.backOffTimer = 8;
    }

    public final void setStun()
    {
        this.cooldown = 12;
    }

    protected final void onTick(boolean ready)
    {
        super.onTick(ready);
        switch (this.state)
        {
            // Swaps 12 for 13 with a pop and a push, so the stack depth is unchanged and 13 later
            // pops back to whatever state was below it.
            case 12:
                faceTarget();
                setDir(normalizeDir((byte) 30));
                popState();
                pushState((byte) 13);
                break;
            case 13:
                if (ready)
                {
                    popState();
                    restoreState();
                    SpriteBase.sprites.startShake();
                }
                break;
        }
    }

    public BossEnemy(IsoHemanCanvas canvas, TileMap map, SpriteManager manager, byte kind)
    {
        super(canvas, map, manager, kind);
        this.kind = 25;
    }
}
