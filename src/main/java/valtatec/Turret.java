package valtatec;

public final class Turret extends DxzEnemy {

  private static SpriteFrames sprite;

  /**
   * create turret
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   */
  public Turret(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId) {
    super(root, tileMap, sprites, spriteId);
    kind = 19;
  }

  /**
   * release sprite
   */
  public final void releaseAssets() {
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
    // 60 hp, attack 56 and defence 52, worth a score of 13.
    maxHp = 60;
    hp = maxHp;
    this.attack = 56;
    this.score = 13;
    this.defence = 52;
    effectId = 0;
  }

  /**
   * load sprite on game start
   */
  protected final void loadAssets() {
    if (sprite == null) {
      sprite = loadSprite("/xxz-f.png", "/xxz.bin");
    }
  }

  /**
   * These setters give the DxzEnemy timing fields their fixed values for a turret: state 1,
   * back-off 3, cooldown 6.
   */
  public final void setAttackDelay() {
    state = 1;
  }

  public final void setBackOffTime() {
    backOffTimer = 3;
  }

  public final void setCooldown() {
    cooldown = 6;
  }
}
