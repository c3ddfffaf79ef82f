/*
 * Tree is a TotemSprite with its own shared sprite and high hp, defence and score. When it dies,
 * it records its flag, removes itself and pays out its score.
 */
package valtatec;

public final class Tree extends TotemSprite {
    private static SpriteFrames sprite;

    public Tree(IsoHemanCanvas view, TileMap map, SpriteManager context, byte startFacing) {
        super(view, map, context, startFacing);
        this.kind = 17;
    }

    protected final void onDeath() {
        // The flag set next lets the sprite manager record that this sprite slot is finished; the
        // player then receives the 350 points set in init.
        this.awake = false;
        SpriteBase.sprites.setFlag(this.spriteId, true);
        SpriteBase.sprites.removeSprite(this.type);
        SpriteBase.player.addScore(this.score);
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
        this.maxHp = 500;
        this.hp = this.maxHp;
        this.score = 350;
        this.defence = 75;
        this.effectId = -1;
    }

    protected final void loadAssets() {
        if (sprite == null) {
            sprite = loadSprite("/sprite-9.png", "/TREE.bin");
        }
    }
}
