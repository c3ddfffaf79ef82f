/*
 * Enemy with kind 22 whose init sets fixed stats, and whose attack delay, back-off and cooldown
 * timers are all set to 6. Its sprite frames sit in a static field shared by every instance:
 * loadAssets loads them only on first use, and releaseAssets on any instance drops them for all.
 */
package valtatec;

public final class EnemyCharacter
extends JryEnemy {
	private static SpriteFrames sharedSprites;

	public EnemyCharacter(
			final IsoHemanCanvas mainCanvas,
			final TileMap aMap,
			final SpriteManager aSprites,
			final byte aResources) {
		super(mainCanvas, aMap, aSprites, aResources);
		this.kind = 22;
	}

	public final void releaseAssets() {
		if (sharedSprites != null) {
			sharedSprites.release();
			sharedSprites = null;
		}
	}

	protected final SpriteFrames getData() {
		return sharedSprites;
	}

	public final void init() {
		this.maxHp = 100;
		this.hp = this.maxHp;
		this.attack = 61;
		this.score = 50;
		this.defence = 63;
		this.effectId = 1;
	}

	protected final void loadAssets() {
		if (sharedSprites == null) {
			sharedSprites = super.loadSprite("/hry-f.png", "/hry.bin");
		}
	}

	public final void setAttackDelay() {
		this.attackDelay = 6;
	}

	public final void setBackOffTime() {
		this.backOffTimer = 6;
	}

	public final void setCooldown() {
		this.cooldown = 6;
	}
}
