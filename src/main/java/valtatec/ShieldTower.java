package valtatec;

public final class ShieldTower extends TowerEnemy {

  /**
   * Separate from the other classes' frames, so releasing it leaves them loaded.
   */
  private static SpriteFrames sprite;

  /**
   * create shield tower
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   */
  public ShieldTower(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId) {
    super(root, tileMap, sprites, spriteId);
    kind = 9;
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
    maxHp = 120;
    hp = maxHp;
    // Defence is set four below the player's attack at init.
    defence = (short) (player.attack - 4);
    effectId = 5;
    maxCount = 127;
  }

  /**
   * load sprite on game start
   */
  protected final void loadAssets() {
    if (sprite == null) {
      sprite = loadSprite("/sprite-1.png", "/SHIELD_TOWER.bin");
    }
  }
}
