package valtatec;

import java.io.DataInputStream;

/**
 * Facing runs through four phases: 0 closed at rest, 15 opening, 5 open at rest, 10 closing. The
 * flag at spriteId records whether the door is open.
 */
public class Door extends SpriteBase {

  private static SpriteFrames sprite;
  protected short delay;

  /**
   * create door
   * 
   * @param root
   * @param tileMap
   * @param sprites
   * @param spriteId
   */
  public Door(IsoHemanCanvas root, TileMap tileMap, SpriteManager sprites, byte spriteId) {
    super(root, tileMap, sprites, spriteId);
    kind = 13;
  }

  /**
   * set the door animation from its stored flag
   */
  public final void removeIfDone() {
    // Puts the door back into the resting phase that matches its stored flag, so its open or
    // closed state is restored.
    boolean flag = sprites.getFlag(this.spriteId);
    if (flag) {
      setDir(normalizeDir((byte) 5));
    } else {
      setDir(normalizeDir((byte) 0));
    }
  }

  /**
   * open the door when its trigger flag is set
   * 
   * @return always false
   */
  protected final boolean checkDoorTrigger() {
    // The flag indexed by delay, read from level data, acts as the trigger. The result is false
    // either way.
    boolean hit = sprites.getFlag(this.delay);
    if (hit) {
      tryOpenDoor();
    }

    return false;
  }

  /**
   * close door
   */
  protected final void closeDoor() {
    // Only an open door at rest can start closing. The flag is cleared at once, before the closing
    // animation plays.
    if (isMidRange()) {
      setDir(normalizeDir((byte) 10));
      sprites.setFlag(this.spriteId, false);
    }
  }

  /**
   * release door sprite
   */
  protected void releaseAssets() {
    if (sprite != null) {
      sprite.release();
      sprite = null;
    }
  }

  /**
   * get door sprite
   */
  protected SpriteFrames getData() {
    return sprite;
  }

  /**
   * init door
   */
  public void init() {
    maxHp = 2000;
    hp = maxHp;
    effectId = -1;
  }

  /**
   * load door sprite
   */
  protected void loadAssets() {
    if (sprite == null) {
      sprite = loadSprite("/sprite-7.png", "/DOOR.bin");
    }
  }

  /**
   * get additional door data
   */
  protected void readExtra(DataInputStream dis) throws Exception {
    delay = dis.readShort();
  }

  /**
   * check if the door facing is in the 0..4 phase
   * 
   * @return
   */
  protected final boolean isCloseRange() {
    // The facing is taken as its absolute value, so a negative facing counts as the matching
    // positive phase.
    byte d = (byte) Math.abs(this.facing);
    if ((d >= 0) && (d < 5)) {
      return true;
    }
    return false;
  }

  /**
   * check if the door facing is in the 10..14 phase
   * 
   * @return
   */
  protected final boolean isFarRange() {
    byte d = (byte) Math.abs(this.facing);
    if ((d >= 10) && (d < 15)) {
      return true;
    }
    return false;
  }

  /**
   * check if the door facing is in the 5..9 phase
   * 
   * @return
   */
  protected final boolean isMidRange() {
    byte d = (byte) Math.abs(this.facing);
    if ((d >= 5) && (d < 10)) {
      return true;
    }
    return false;
  }

  /**
   * check if the door facing is in the 15..19 phase
   * 
   * @return
   */
  protected final boolean isVeryFarRange() {
    byte d = (byte) Math.abs(this.facing);
    if ((d >= 15) && (d < 20)) {
      return true;
    }
    return false;
  }

  /**
   * try to open door
   */
  protected final void tryOpenDoor() {
    // Only a closed door at rest can start opening. The flag is set at once, before the opening
    // animation ends.
    if (isCloseRange()) {
      setDir(normalizeDir((byte) 15));
      sprites.setFlag(this.spriteId, true);
    }
  }

  protected void update(byte u, byte c) {
    if (!awake) {
      // While a global sprite exists at spawnId the door stays asleep. Otherwise it wakes by
      // chance.
      SpriteBase e = sprites.getGlobalSprite(this.spawnId);
      if (e != null) {
        return;
      }
      if (resources.nextRandom() <= spawnRange) {
        awake = true;
      }
      return;
    }
    if (!collidable) {
      return;
    }
    boolean changeDir = advanceFrame();

    // Each animation ends in its resting phase: opening goes from 15 to 5, closing from 10 to 0.
    if (changeDir) {
      // animation finished: move on to the resting phase
      if (isVeryFarRange()) {
        setDir(normalizeDir((byte) 5));
        return;
      }
      if (isFarRange()) {
        setDir(normalizeDir((byte) 0));
        return;
      }
    }
  }
}
