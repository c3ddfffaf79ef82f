/*
 * GroundSmoke is a GroundFire variant with its own shared sprite and stats, whose attack is the
 * player's defence plus 8.
 */
package valtatec;

public final class GroundSmoke extends GroundFire {
    /**
     * Static and separate from GroundFire's own frames; it is shared by every GroundSmoke, loaded
     * once and cleared by releaseAssets.
     */
    private static SpriteFrames sprite;

    public GroundSmoke(IsoHemanCanvas view, TileMap map, SpriteManager context, byte startFacing) {
        super(view, map, context, startFacing);
        this.kind = 3;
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
        this.maxHp = 80;
        this.attack = (short) (SpriteBase.player.defence + 8);
        this.hp = this.maxHp;
        this.effectId = 0;
    }

    protected final void loadAssets() {
        if (sprite == null) {
            sprite = loadSprite("/sprite-4.png", "/GROUND_SMOKE.bin");
        }
    }
}
