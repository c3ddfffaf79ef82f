package valtatec;

import java.io.DataInputStream;

public final class Effect extends SpriteBase {

  //
  // Constants
  //

  private static final byte[] animations;

  private static final short[] durations;

  private static SpriteFrames sprite;

  //
  // Members variables
  //

  private byte lift;

  public short timeLeft;

  private byte effectKind;
  private SpriteBase owner;

  static {
    // The two tables are parallel and indexed by effect kind 0..8. Any other kind except -1 is out
    // of range.
    animations = new byte[] { 0, 1, 2, 3, 3, 2, 4, 3, 3 };
    durations = new short[] { 8, 36, 128, 128, 8, 256, 96, 16, 8 };
  }

  /**
   * create hero effect
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   * @param owner
   */
  public Effect(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId, SpriteBase owner) {
    super(root, tileMap, sprites, spriteId);
    kind = 99;
    this.owner = owner;

    loadAssets();
  }

  /**
   * 
   * @param id
   */
  public final void start(byte id) {
    // undo the boost of the previous effect
    revert();

    // The boost must be reverted before effectKind changes, because revert reads the old kind. A
    // fresh effect has kind 0, so nothing is undone the first time.
    this.effectKind = id;
    // stop effect
    if (this.effectKind == -1) {
      awake = false;
      return;
    }

    // prepare effect
    awake = true;
    // special effect
    if (effectKind == 3) {
      // Kind 3 raises defence by a half and kind 5 by a quarter. Revert divides by 3 or 5 to undo
      // it, e.g. 100 to 150 and back, or 100 to 125 and back.
      this.owner.defence += (this.owner.defence >> 1);
    } else if (effectKind == 5) {
      this.owner.defence += (this.owner.defence >> 2);
    }
    timeLeft = durations[this.effectKind];
    setDir(animations[this.effectKind]);
    // set start position
    lift = 0;
    // update position
    update(id, id);
  }

  /**
   * remove effect
   */
  public final void removeIfDone() {
    // nothing to do
  }

  /**
   * undo the owner's boost of the current effect
   */
  public final void revert() {
    // special effect
    if (effectKind == 3) {
      this.owner.defence -= (this.owner.defence / 3);
    } else if (effectKind == 5) {
      this.owner.defence -= (this.owner.defence / 5);
    }
  }

  /**
   * release effect
   */
  public final void releaseAssets() {
    if (sprite != null) {
      sprite.release();
      sprite = null;
    }

  }

  public final boolean isOnGround() {
    if (this.lift == 0) {
      return true;
    }
    return false;
  }

  /**
   * get the sprite
   */
  protected final SpriteFrames getData() {
    return sprite;
  }

  final byte getKind() {
    return this.effectKind;
  }

  /**
   * init sprite
   */
  public final void init() {
  }

  /**
   * load sprite on game start
   */
  protected final void loadAssets() {
    if (sprite == null) {
      sprite = loadSprite("/ztxg-3.png", "/EFFECT.bin");
    }
  }

  /**
   * get additional data
   * 
   * @param dis
   */
  protected final void readExtra(DataInputStream dis) throws Exception {
    // nothing to read
  }

  /**
   * update effect and follow the owner
   * 
   * @param c
   */
  protected final void update(byte t, byte c) {
    if (!awake || timeLeft <= 0) {
      // undo the boost
      revert();
      // stop effect
      this.effectKind = -1;
      // Kind is set to -1 before sleeping, so later updates revert nothing a second time.
      this.awake = false;
      return;
    }
    advanceFrame();
    timeLeft--;
    // Kind 0 takes one hp and kind 6 gives one hp on every update while the effect lasts.
    if (effectKind == 0) {
      owner.addHp(-1);
    } else if (effectKind == 6) {
      owner.addHp(1);
    }
    // Kinds 0 and 1 keep lift at 0, so they always count as on the ground.
    if (effectKind >= 2) {
      lift = owner.getMinOffsetY();
    }

    int realX = owner.getX();
    int realY = owner.getY() + lift;
    moveTo(realX, realY, false);
  }
}
