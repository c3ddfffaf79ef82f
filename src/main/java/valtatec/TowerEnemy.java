/*
 * Tower whose onDeath refills the player's hp, adds the tower's score, starts effect 4 and makes
 * the tower active. While active it only animates and counts ticks. After maxCount ticks it
 * regains full hp, resets its pose and hands update back to the parent class.
 */
package valtatec;

public class TowerEnemy extends TotemSprite
{
    protected byte maxCount;
    private static SpriteFrames towerSprite;
    private byte counter;
    private boolean active;

    protected final void onDeath()
    {
        SpriteBase.player.hp = SpriteBase.player.maxHp;
        SpriteBase.player.addScore(this.score);
        SpriteBase.player.getController().start(this.effectId);
        this.active = true;
    }

    protected void releaseAssets()
    {
        if (towerSprite != null)
        {
            towerSprite.release();
            towerSprite = null;
        }
    }

    protected SpriteFrames getData()
    {
        return towerSprite;
    }

    public void init()
    {
        this.maxCount = 127;
        this.maxHp = 100;
        this.hp = this.maxHp;
        // Defence is set 6 below the player's attack at the time init runs.
        this.defence = ((short) (SpriteBase.player.attack - 6));
        this.effectId = 4;
    }

    protected void loadAssets()
    {
        if (towerSprite == null)
        {
            towerSprite = loadSprite("/sprite-5.png", "/ENERGY_TOWER.bin");
        }
    }

    protected final void update(byte dirX, byte dirY)
    {
        if (this.active)
        {
            advanceFrame();
            // counter stops at maxCount, which is 127, so the byte never wraps.
            if (this.counter >= this.maxCount)
            {
                this.counter = 0;
                this.hp = this.maxHp;
                setDir(normalizeDir((byte) 0));
                this.active = false;
            }
            else
            {
                this.counter = ((byte) (this.counter + 1));
            }
            return;
        }
        super.update(dirX, dirY);
    }

    public TowerEnemy(IsoHemanCanvas canvas, TileMap map, SpriteManager manager, byte kind)
    {
        super(canvas, map, manager, kind);
        this.kind = 8;
    }
}
