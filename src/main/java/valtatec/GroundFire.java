/*
 * Runs a floor hazard that switches between an idle phase (facing 0) and a burning phase (facing
 * 5), counting its timer down once per update and hitting the player on contact while burning. The
 * three timings come from level data through readExtra, and removeIfDone drops the hazard once its
 * stored flag is set.
 */
package valtatec;

import java.io.DataInputStream;

public class GroundFire extends SpriteBase {

  private static SpriteFrames sprite;
  protected byte resetTime;
  protected byte fireTime;
  protected byte timer;

  /**
   * create ground fire
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   */
  public GroundFire(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId) {
    super(root, tileMap, sprites, spriteId);
    kind = 2;
  }

  /**
   * remove if done
   */
  public final void removeIfDone() {
    boolean flag = sprites.getFlag(this.spriteId);
    if (flag) {
      sprites.removeSprite(this.type);
    }
  }

  /**
   * release sprite
   */
  public void releaseAssets() {
    if (sprite != null) {
      sprite.release();
      sprite = null;
    }
  }

  /**
   * get sprite data
   */
  protected SpriteFrames getData() {
    return sprite;
  }

  /**
   * init ingame
   */
  public void init() {
    maxHp = 100;
    hp = maxHp;
    // Attack is fixed at init from the player's defence at that moment, e.g. defence 50 gives
    // attack 60.
    this.attack = (short) (player.defence + 10);
    effectId = 1;
  }

  /**
   * load sprite
   */
  protected void loadAssets() {
    if (sprite == null) {
      sprite = loadSprite("/sprite-4.png", "/GROUND_FIRE.bin");
    }
  }

  public final void readExtra(DataInputStream dis) throws Exception {
    this.timer = dis.readByte();
    this.fireTime = dis.readByte();
    this.resetTime = dis.readByte();
  }

  protected final void update(byte u, byte c) {
    advanceFrame();

    switch (this.facing) {
      case 0:
        // A phase lasts timer+1 updates: timer 2 goes 2, 1, 0 and then switches on the third call;
        // entering burning reloads the timer from resetTime.
        if (timer <= 0) {
          this.striking = true;
          setDir(normalizeDir((byte) 5));
          timer = (byte) resetTime;
        } else {
          timer--;
        }
        break;
      case 5:
        if (sprites.canHit(this, player)) {
          player.takeHit(this.attack, (byte) -128, effectId);
        }
        if (timer <= 0) {
          this.striking = false;
          setDir(normalizeDir((byte) 0));
          timer = (byte) fireTime;
        } else {
          timer--;
        }
        break;
    }
  }
}
