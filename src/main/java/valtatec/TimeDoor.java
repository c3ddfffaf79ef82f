/*
 * A door with its own countdown, read from level data after the parent door's fields. While
 * isMidRange holds, each update adds one to timer. When timer reaches openDelay, the door closes,
 * each sprite in slots 0 to 39 whose spriteId equals delay is woken with its flag cleared, and the
 * count restarts.
 */
package valtatec;

import java.io.DataInputStream;

public final class TimeDoor extends Door
{
    private static SpriteFrames sprite;
    private short openDelay;
    private short timer;
    
    public TimeDoor(final IsoHemanCanvas isoHemanCanvas, final TileMap tileMap, final SpriteManager spriteManager, final byte b) {
        super(isoHemanCanvas, tileMap, spriteManager, b);
        this.kind = 14;
    }
    
    protected final void releaseAssets() {
        if (TimeDoor.sprite != null) {
            TimeDoor.sprite.release();
            TimeDoor.sprite = null;
        }
    }
    
    protected final SpriteFrames getData() {
        return TimeDoor.sprite;
    }
    
    public final void init() {
        this.maxHp = 2000;
        this.hp = this.maxHp;
        this.timer = 0;
        this.effectId = -1;
    }
    
    protected final void loadAssets() {
        if (TimeDoor.sprite == null) {
            TimeDoor.sprite = this.loadSprite("/sprite-7.png", "/TIME_DOOR.bin");
        }
    }
    
    /**
     * The parent's fields come first in the stream, then the short openDelay.
     */
    protected final void readExtra(final DataInputStream dataInputStream) throws Exception {
        super.readExtra(dataInputStream);
        this.openDelay = dataInputStream.readShort();
    }
    
    /**
     * Example: with openDelay 3, timer counts 0, 1 and 2 up to 3, and the door closes on the
     * fourth qualifying update.
     */
    protected final void update(final byte b, final byte b2) {
        super.update(b, b2);
        if (this.isMidRange()) {
            if (this.timer >= this.openDelay) {
                this.closeDoor();
                for (int i = 0; i < 40; ++i) {
                    final SpriteBase sprite;
                    if ((sprite = SpriteBase.sprites.getSprite(i)) != null && sprite.spriteId == this.delay) {
                        SpriteBase.sprites.setFlag(sprite.spriteId, false);
                        sprite.awake = true;
                    }
                }
                this.timer = 0;
            }
            else {
                ++this.timer;
            }
        }
    }
}
