package valtatec;

/**
 * Behaviour comes from ShieldActor. This class only sets kind 6, effect id 6 and its own sprite.
 */
public final class EnergyBall extends ShieldActor {
  
  /**
   * Shared by all energy balls. Releasing it frees the frames for every instance, and the next
   * loadAssets loads them again.
   */
  private static SpriteFrames sprite;
  
  /**
   * create energy ball
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   */
  public EnergyBall(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId) {
    super(root, tileMap, sprites, spriteId);
    kind = 6;
  }

  /**
   * release sprite
   */
  protected final void releaseAssets() {
    if (sprite != null) {
      sprite.release();
      sprite = null;
    }
  }

  /**
   * get sprite
   */
  protected final SpriteFrames getData() {
    return sprite;
  }

  /**
   * init sprite
   */
  public final void init() {
    effectId = 6;
  }

  /**
   * load sprite on game start
   */
  protected final void loadAssets() {
    if (sprite == null) {
      sprite = loadSprite("/sprite-1.png", "/ENERGY_BALL.bin");
    }
  }
}
