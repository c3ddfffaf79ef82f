/*
 * Pickup that stays asleep until its spawner is gone and a random roll at or below spawnRange
 * succeeds, unless its flag is already set. Once awake and collidable it animates. When the player
 * overlaps it, it starts effect 3 on the player's controller and expires: it goes to sleep, sets
 * its flag, removes itself and adds its score.
 */
package valtatec;

import java.io.DataInputStream;

public class ShieldActor extends SpriteBase
{
    private static SpriteFrames shieldSprite;

    /**
     * The set flag keeps it from waking again, and removeIfDone removes flagged instances.
     */
    protected void onExpire()
    {
        this.awake = false;
        SpriteBase.sprites.setFlag(this.spriteId, true);
        SpriteBase.sprites.removeSprite(this.type);
        SpriteBase.player.addScore(this.score);
    }

    public final void removeIfDone()
    {
        if (SpriteBase.sprites.getFlag(this.spriteId))
        {
            SpriteBase.sprites.removeSprite(this.type);
        }
    }

    protected void releaseAssets()
    {
        if (shieldSprite != null)
        {
            shieldSprite.release();
            shieldSprite = null;
        }
    }

    protected SpriteFrames getData()
    {
        return shieldSprite;
    }

    public void init()
    {
        this.effectId = 3;
    }

    protected void loadAssets()
    {
        if (shieldSprite == null)
        {
            shieldSprite = loadSprite("/sprite-1.png", "/SHIELD.bin");
        }
    }

    /**
     * Reads no extra data.
     */
    protected final void readExtra(DataInputStream in) throws Exception
    {
    }

    protected final void update(byte dirX, byte dirY)
    {
        if (!this.awake)
        {
            SpriteBase other = SpriteBase.sprites.getGlobalSprite(this.spawnId);
            if (!SpriteBase.sprites.getFlag(this.spriteId))
            {
                if (other == null)
                {
                    if (SpriteBase.resources.nextRandom() <= this.spawnRange)
                    {
                        this.awake = true;
                    }
                }
            }
            return;
        }
        else if (!this.collidable)
        {
            return;
        }

        advanceFrame();
        if (SpriteBase.player.overlapsOther(this))
        {
            SpriteBase.player.getController().start(this.effectId);
            onExpire();
        }
    }

    public ShieldActor(IsoHemanCanvas canvas, TileMap map, SpriteManager manager, byte kind)
    {
        super(canvas, map, manager, kind);
        this.kind = 4;
    }
}
