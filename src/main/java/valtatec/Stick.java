/*
 * Defines a destructible stick whose stats are fixed in init, sharing one static sprite across all
 * instances. When killed it sets its id's flag, leaves the sprite manager and pays out its score
 * of 300.
 */
package valtatec;

public final class Stick extends TotemSprite {

  private static SpriteFrames sprite;

  
  /**
   * create stick
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   */
  public Stick(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId) {
    super(root, tileMap, sprites, spriteId);
    kind = 15;
  }

  /**
   * death event
   */
  protected final void onDeath() {
    this.awake = false;
    // set removed
    sprites.setFlag(this.spriteId, true);
    // remove sprite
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
    maxHp = 300;
    hp = maxHp;
    this.score = 300;
    this.defence = 73;
    effectId = -1;
  }

  protected final void loadAssets() {
    if (sprite == null) {
      // Loaded only when the shared field is null, so instances after the first reuse it until
      // releaseAssets clears it.
      sprite = loadSprite("/sprite-3.png", "/STICK.bin");
    }
  }
}
