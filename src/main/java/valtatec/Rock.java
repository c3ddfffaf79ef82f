/*
 * Defines a destructible rock with fixed stats set in init and one static sprite shared by every
 * instance.
 */
package valtatec;

public final class Rock extends TotemSprite {

  private static SpriteFrames sprite;


  /**
   * create rock
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   */
  public Rock(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId) {
    super(root, tileMap, sprites, spriteId);
    kind = 16;
  }

  /**
   * death event
   */
  protected final void onDeath() {
    // On death the rock goes asleep, stores true under its sprite id flag, removes itself by type
    // and adds its score of 400 to the player.
    this.awake = false;
    sprites.setFlag(this.spriteId, true);
    sprites.removeSprite(this.type);
    player.addScore(this.score);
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
    maxHp = 800;
    hp = maxHp;
    this.score = 400;
    this.defence = 77;
    effectId = -1;
  }

  protected final void loadAssets() {
    if (sprite == null) {
      sprite = loadSprite("/sprite-1.png", "/ROCK.bin");
    }
  }
}
