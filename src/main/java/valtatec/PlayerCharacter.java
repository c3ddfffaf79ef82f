/*
 * Drives the player sprite: each frame, update checks death and level-up, runs the attached Effect
 * controller and advances the animation. It then either finishes the current action or asks
 * updateState to turn input into a new one, after which updatePosition moves the sprite against
 * the tile map. The action is held in facing as bands of five values (idle 0–4, walking 5–9, up to
 * blocking 80–84), and the code treats facing % 5 as a direction within the band. Sprite frames
 * are static and shared by every instance.
 */
package valtatec;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter
extends SpriteBase {
	/**
	 * Attack values per action kind; setAttackFor copies one of them into currentAttack.
	 */
	protected short jumpAttack, dashAttack, runJumpAttack, chargeAttack, currentAttack;

	private Effect controller;
	protected byte lives, attackCount, level, freePoints;
	/**
	 * climbSteps is how many jump frames still move the sprite; comboCounter counts updates with
	 * attack held while charging.
	 */
	private byte climbSteps, comboCounter;
	/**
	 * chargeHeld marks an attack pressed from idle that has not yet resolved; skipNextMove stops a
	 * blocking sprite from returning to the guard band on the frame after a block.
	 */
	private boolean chargeHeld, skipNextMove;
	/**
	 * landingY is the reference y for fall damage; cooldownMark is the frame counter of the last
	 * walk press, used to spot a quick second press.
	 */
	private int landingY, cooldownMark;
	private static SpriteFrames sharedSprites;

	/**
	 * Player score thresholds for leveling up
	 */
	public static final short[] levelThresholds = {
		0, 20, 120, 320, 720, 1520, 3120, 4500, 6000, 7500, 9000, 10500, 12000};

	public PlayerCharacter(
			final IsoHemanCanvas canvas,
			final TileMap aMap,
			final SpriteManager aSprites,
			final byte aResources) {
		super(canvas, aMap, aSprites, aResources);
		this.kind = 0;
		// The Effect gets this player as owner; draw, takeHit, setAttackFor and update all go
		// through it.
		this.controller = new Effect(canvas, aMap, aSprites, aResources, this);
	}

	public final void addScore(final int points) {
		this.score += points;
	}

	/**
	 * Ends the strike and restores the plain attack value, so a jump or dash bonus does not carry
	 * into the next hit.
	 */
	public final void resetState() {
		this.striking = false;
		this.currentAttack = this.attack;
	}

	/**
	 * Used when the tile ahead cannot be entered: shifts the sprite by the offsets of direction 8,
	 * first one way and then mirrored, and moves only where floor is found. Only ±6 and ±8 are
	 * handled; other directions return false at once.
	 */
	private final boolean trySidestep(final int dir) {
		int width = 0;
		int height = 0;
		final int offsetX = this.getOffsetX(8, false);
		final int offsetY = this.getOffsetY(8, false);
		switch (dir) {
			case -6: {
				width = -offsetX;
				height = offsetY;
				break;
			}
			case -8: {
				width = offsetX;
				height = offsetY;
				break;
			}
			case 6: {
				width = offsetX;
				height = offsetY;
				break;
			}
			case 8: {
				width = -offsetX;
				height = offsetY;
				break;
			}
			default: {
				return false;
			}
		}
		// While moveDir is nonzero the vertical shift is doubled, e.g. an offset of 2 becomes 4.
		if (this.moveDir != 0) {
			height <<= 1;
		}
		// try the sidestep one way, then mirrored
		byte b = 0;
		while (b < 2) {
			final int nextX = this.getX() + width;
			final int nextY = this.getY() + height;
			// The floor test looks one more step along dir from the shifted spot, so the sidestep
			// must leave room to keep going.
			if (SpriteBase.map.isFloorAt(nextX + this.getOffsetX(dir, false), nextY + this.getOffsetY(dir, false))) {
				this.moveTo(nextX, nextY, true);
				return true;
			}
			++b;
			width = -width;
			height = -height;
		}
		return false;
	}

	public final void onLand() {
		this.setDir(this.normalizeDir((byte) 0));
		this.hurt = false;
		this.resetTimer();
	}

	/**
	 * Returns true only when the hit newly hurts the player and switches him to knockback band 50.
	 * A blocked hit sets skipNextMove and returns false with no damage; while already hurt, damage
	 * still applies but no new effect or knockback starts.
	 */
	public final boolean takeHit(int attack, byte dir, byte effect) {
		if (this.tryBlock(dir)) {
			this.skipNextMove = true;
			return false;
		}
		this.addHp(this.damageFrom(attack));
		if (!this.hurt) {
			this.hurt = true;
			this.controller.start(effect);
			// An airborne player is knocked back only when floor is under him.
			if (!this.isAirborne(this.facing) || SpriteBase.map.isFloorAt(this.getX(), this.getY())) {
				this.resetState();
				this.setDir(this.normalizeDir((byte) 50));
				return true;
			}
		}
		return false;
	}

	public final void removeIfDone() {
	}

	public final void releaseAssets() {
		if (sharedSprites != null) {
			sharedSprites.release();
			PlayerCharacter.sharedSprites = null;
		}
		if (this.controller != null) {
			this.controller.releaseAssets();
		}
	}

	/**
	 * On the ground the controller's effect is drawn first, behind the sprite; otherwise it is
	 * drawn on top.
	 */
	protected final void draw(final Graphics g, final int x, final int y) {
		if (this.controller.awake && this.controller.isOnGround()) {
			this.controller.draw(g, x, y);
		}
		super.draw(g, x, y);
		if (this.controller.awake && !this.controller.isOnGround()) {
			this.controller.draw(g, x, y);
		}
	}

	/**
	 * Blocks while guarding (55) or blocking (80) when the mirrored attack direction equals the
	 * current direction or one of its neighbours by prevDir/nextDir. Direction -128, used for the
	 * shake hit in update, is never blocked. On success the sprite turns to the mirrored direction
	 * and enters the blocking band, unless it is already blocking straight on.
	 */
	public final boolean tryBlock(final byte b) {
		if ((this.isGuarding(this.facing) || this.isBlocking(this.facing)) && b != -128) {
			final byte current = (byte) (this.facing % 5);
			final byte mirrorDir = this.mirrorDir(b);
			if (current != mirrorDir && this.prevDir(current) != mirrorDir && this.nextDir(current) != mirrorDir) {
				return false;
			}
			if (!this.isBlocking(this.facing) || current != mirrorDir) {
				this.setDir(mirrorDir);
				this.setDir(this.normalizeDir((byte) 80));
			}
			return true;
		}
		return false;
	}

	/**
	 * Number of animation frames of the given state; tryJump uses it as the most steps a jump may
	 * cover.
	 */
	private final byte frameCount(final byte b) {
		final byte[][] frames = this.getFrames(b, PlayerCharacter.sharedSprites);
		return (byte) frames.length;
	}

	public final SpriteFrames getData() {
		return PlayerCharacter.sharedSprites;
	}

	public final Effect getController() {
		return this.controller;
	}

	public final byte getLives() {
		return this.lives;
	}

	public final void init() {
		this.lives = 3;
		this.hp = this.maxHp = 200;
		this.attack = 50;
		this.score = 0;
		this.defence = 50;
		this.level = 1;
		this.freePoints = 0;
		this.chargeAttack = 66;
		this.jumpAttack = 58;
		this.runJumpAttack = 100;
		this.dashAttack = 60;
		hurt = false;
		effectId = -1;
		attackCount = 0;
	}

	protected final void loadAssets() {
		if (PlayerCharacter.sharedSprites == null) {
			PlayerCharacter.sharedSprites = super.loadSprite("/play0206.png", "/0206.bin");
		}
	}

	protected final void applyDifficulty() {
	}

	public final void readExtra(final DataInputStream dataInputStream) throws Exception {
	}

	/**
	 * Each band test takes the absolute value, so negative states fall in the same bands, and
	 * writes it to the shared SpriteBase.tmpX, overwriting whatever the caller left there.
	 */
	public final boolean isChargeAttacking(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 25 && SpriteBase.tmpX < 30;
	}

	public final boolean isCharging(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 65 && SpriteBase.tmpX < 70;
	}

	public final boolean isAttacking(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 15 && SpriteBase.tmpX < 20;
	}

	public final boolean isBraking(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 45 && SpriteBase.tmpX < 50;
	}

	public final boolean isGuarding(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 55 && SpriteBase.tmpX < 60;
	}

	/**
	 * Same direction test as tryBlock, without changing state and without the -128 exception.
	 */
	public final boolean isGuardingFrom(final byte b) {
		if (this.isGuarding(this.facing) || this.isBlocking(this.facing)) {
			final byte current = (byte) (this.facing % 5);
			final byte mirrorDir = this.mirrorDir(b);
			if (current != mirrorDir && this.prevDir(current) != mirrorDir && this.nextDir(current) != mirrorDir) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public final boolean isDropping() {
		SpriteBase.tmpX = Math.abs(this.facing);
		return SpriteBase.tmpX >= 40 && SpriteBase.tmpX < 45;
	}

	public final boolean isFalling() {
		SpriteBase.tmpX = Math.abs(this.facing);
		return SpriteBase.tmpX >= 70 && SpriteBase.tmpX < 75;
	}

	public final boolean isDying() {
		SpriteBase.tmpX = Math.abs(this.facing);
		return SpriteBase.tmpX >= 60 && SpriteBase.tmpX < 65;
	}

	public final boolean isKnockedBack() {
		SpriteBase.tmpX = Math.abs(this.facing);
		return SpriteBase.tmpX >= 50 && SpriteBase.tmpX < 55;
	}

	public final boolean isAirborne(final int n) {
		return this.isJumping(n) || this.isRunJumping(n);
	}

	public final boolean isJumping(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 30 && SpriteBase.tmpX < 35;
	}

	/**
	 * isKnockedBack reads facing, not n, so a knocked-back player counts as moving whatever n is.
	 */
	public final boolean isMoving(final int n) {
		return this.isWalking(n) || this.isRunning(n) || this.isBraking(n) || this.isDashAttacking(n) || this.isKnockedBack() || this.isBlocking(n);
	}

	public final boolean isBlocking(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 80 && SpriteBase.tmpX < 85;
	}

	public final boolean isRunning(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 10 && SpriteBase.tmpX < 15;
	}

	public final boolean isDashAttacking(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 20 && SpriteBase.tmpX < 25;
	}

	public final boolean isRunJumping(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 35 && SpriteBase.tmpX < 40;
	}

	public final boolean isIdle(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 0 && SpriteBase.tmpX < 5;
	}

	public final boolean isWalking(final int n) {
		SpriteBase.tmpX = Math.abs(n);
		return SpriteBase.tmpX >= 5 && SpriteBase.tmpX < 10;
	}

	/**
	 * Turns input into a new state and returns whether the sprite should move this frame; facing
	 * and lastDir are the two inputs from update, and isLastFrame is the result of advanceFrame.
	 */
	public final boolean updateState(
			final byte facing,
			final byte lastDir,
			final boolean isLastFrame) {
		// From idle or charging, a walk input starts walking, a jump in lastDir jumps, a guard
		// input guards, and attack inputs run the charge logic below.
		if (this.isIdle(this.facing) || this.isCharging(this.facing)) {
			if (this.isWalking(facing)) {
				if (facing == this.normalizeDir((byte) 5)) {
					// A second press of the base walking direction within 4 frames of the first
					// starts running: a mark of 100 at frameCounter 103 gives 104 > 103, so run.
					if (cooldownMark + 4 > IsoHemanCanvas.frameCounter) {
						cooldownMark = 0;
						this.setDir(this.normalizeDir((byte) 10));
						return true;
					}
					cooldownMark = IsoHemanCanvas.frameCounter;
					this.setDir(this.normalizeDir((byte) 5));
					return true;
				}
				this.setDir(facing);
				return false;
			}
			if (this.isAirborne(lastDir)) {
				return this.tryJump(false);
			}
			if (this.isGuarding(facing)) {
				this.setDir(this.normalizeDir((byte) 55));
				return false;
			}
			// Attack in lastDir fires the charge attack (band 25) once comboCounter reaches 12;
			// before that it only records that attack is held.
			if (this.isAttacking(lastDir)) {
				if (this.isComboFull()) {
					this.setDir(this.normalizeDir((byte) 25));
					SpriteBase.resources.playSound((byte) 5);
					this.setAttackFor(this.facing);
					comboCounter = 0;
					this.chargeHeld = false;
				} else {
					this.chargeHeld = true;
				}
			} else if (this.chargeHeld && this.isAttacking(facing)) {
				// While attack stays held, the charging band 65 is shown when comboCounter is 2,
				// and at 12 the charge ends in idle.
				if (comboCounter == 2) {
					this.setDir(this.normalizeDir((byte) 65));
				}
				if (this.isComboFull()) {
					this.setDir(this.normalizeDir((byte) 0));
					this.chargeHeld = false;
				} else {
					++comboCounter;
				}
			} else if (this.chargeHeld) {
				this.chargeHeld = false;
				comboCounter = 0;
				this.setDir(this.normalizeDir((byte) 15));
				SpriteBase.resources.playSound((byte) 5);
				this.setAttackFor(this.facing);
			}
			return false;
		} else {
			// Already moving: a repeated walk input within 4 frames also starts running, and no
			// input (-128) stops walking.
			if (this.isWalking(this.facing)) {
				if (lastDir == this.facing) {
					if (cooldownMark + 4 > IsoHemanCanvas.frameCounter) {
						cooldownMark = 0;
						this.setDir(this.normalizeDir((byte) 10));
						return true;
					}
				} else if (facing == -128) {
					this.setDir(this.normalizeDir((byte) 0));
					return false;
				}
			} else if (this.isRunning(this.facing)) {
				// Releasing input while running enters the braking band 45 instead of stopping at
				// once.
				if (facing == -128) {
					this.setDir(this.normalizeDir((byte) 45));
					return true;
				}
			} else if (this.isBraking(this.facing)) {
				// A brake ends in idle when its animation finishes; until then sprite flags 31 and
				// 30 allow a running jump or a dash attack out of it.
				if (isLastFrame) {
					this.setDir(this.normalizeDir((byte) 0));
					return false;
				}
				if (this.isAirborne(lastDir)) {
					if (SpriteBase.sprites.getFlag(31)) {
						return this.tryJump(true);
					}
				} else if (this.isAttacking(facing) && SpriteBase.sprites.getFlag(30)) {
					return this.tryDashAttack();
				}
				return true;
			} else if (this.isDashAttacking(this.facing)) {
				if (isLastFrame) {
					this.setDir(this.normalizeDir((byte) 0));
					this.resetState();
					return false;
				}
				return true;
			} else {
				if (this.isGuarding(this.facing)) {
					if (facing == -128) {
						this.setDir(this.normalizeDir((byte) 0));
					}
					return false;
				}
				// Blocking falls back to guarding (55) unless a block landed this frame, which
				// takeHit marks with skipNextMove.
				if (this.isBlocking(this.facing)) {
					if (facing == -128) {
						this.setDir(this.normalizeDir((byte) 0));
					} else if (!this.skipNextMove) {
						this.setDir(this.normalizeDir((byte) 55));
					}
					this.skipNextMove = false;
					return true;
				}
			}
			return true;
		}
	}

	/**
	 * Picks the attack value from the band of b, then counts plain attacks in a row: the fourth
	 * resets the count, randomly turns into a dash (20) or charge (25) attack and adds 5. With
	 * attack 50 that hit deals 55, or 110 when controller kind 2 doubles it.
	 */
	public final void setAttackFor(final byte b) {
		this.striking = true;
		short currentAttack = this.attack;
		if (this.isJumping(b)) {
			currentAttack = this.jumpAttack;
		} else if (this.isRunJumping(b)) {
			currentAttack = this.runJumpAttack;
		} else if (this.isChargeAttacking(b)) {
			currentAttack = this.chargeAttack;
		} else if (this.isDashAttacking(b)) {
			currentAttack = this.dashAttack;
		}
		if (this.isAttacking(this.facing)) {
			if (this.attackCount >= 3) {
				attackCount = 0;
				if ((SpriteBase.resources.nextRandom() & 0x1) == 0x0) {
					this.setDir(this.normalizeDir((byte) 20));
				} else {
					this.setDir(this.normalizeDir((byte) 25));
				}
				currentAttack += 5;
			} else {
				++attackCount;
			}
		} else {
			attackCount = 0;
		}
		if (this.controller.getKind() == 2) {
			currentAttack <<= 1;
		}
		this.currentAttack = currentAttack;
	}

	/**
	 * Probes the tile reached after every jump frame and steps back one frame's offset at a time
	 * until canJumpTo accepts it from the current tile; the step count goes to climbSteps so
	 * updatePosition moves only that far. Always returns true.
	 */
	public final boolean tryJump(final boolean running) {
		final int x = this.getX();
		final int y = this.getY();
		final byte cellAt = SpriteBase.map.solidTileAt(x, y);
		final byte normalizeDir = this.normalizeDir(running ? ((byte) 35) : 30);
		this.climbSteps = 0;
		byte frameCount = this.frameCount(normalizeDir);
		int probeX = x + frameCount * this.getOffsetX(normalizeDir, false);
		int probeY = y + frameCount * this.getOffsetY(normalizeDir, false);
		byte cellAt2;
		// walk back from the farthest reachable cell towards the start
		do {
			cellAt2 = SpriteBase.map.solidTileAt(probeX, probeY);
			if (SpriteBase.map.canJumpTo(cellAt, cellAt2)) {
				this.climbSteps = frameCount;
				this.setDir(normalizeDir);
				SpriteBase.resources.playSound((byte) 5);
				this.setAttackFor(this.facing);
				return true;
			}
			probeX -= this.getOffsetX(normalizeDir, false);
			probeY -= this.getOffsetY(normalizeDir, false);
		} while (--frameCount > 0);
		// No landing found, so cellAt2 is the tile one step ahead. An edge or hole turns the jump
		// into a drop (band 40) after saving an idle state to restore on landing; otherwise the
		// jump plays in place with climbSteps 0.
		if (SpriteBase.map.isEdge(cellAt2)) {
			// For direction indices 0 and 1 the fall reference is getHeight(true), otherwise the
			// current y.
			if (Math.abs(this.facing % 5) < 2) {
				this.landingY = SpriteBase.map.getHeight(true);
			} else {
				this.landingY = this.getY();
			}
			this.saveState(this.normalizeDir((byte) 0), (byte) 0, (byte) 0);
			this.setDir(this.normalizeDir((byte) 40));
		} else if (SpriteBase.map.isHole(cellAt2)) {
			this.landingY = this.getY();
			this.saveState(this.normalizeDir((byte) 0), (byte) 0, (byte) 0);
			this.setDir(this.normalizeDir((byte) 40));
		} else {
			this.setDir(normalizeDir);
			SpriteBase.resources.playSound((byte) 5);
			this.setAttackFor(this.facing);
		}
		return true;
	}

	/**
	 * Moves one step by the per-frame offset of the current state. Moving states walk onto tiles
	 * of 11 or more, leave through takeExit when out of bounds, and at an edge either step off
	 * into a drop or sidestep, by direction index; jumps move only while climbSteps lasts.
	 */
	public final void updatePosition() {
		final int nextX = this.getX() + this.getOffsetX(this.facing, true);
		final int nextY = this.getY() + this.getOffsetY(this.facing, true);
		boolean outOfBounds = false;
		if (nextX < 0 || nextY < 0 || nextX >= SpriteBase.map.getWidth(true) || nextY >= SpriteBase.map.getHeight(true)) {
			outOfBounds = true;
		}
		if (this.isMoving(this.facing)) {
			if (outOfBounds) {
				SpriteBase.map.takeExit(this);
			} else {
				final byte cellAt = SpriteBase.map.solidTileAt(nextX, nextY);
				if (cellAt >= 11) {
					this.moveTo(nextX, nextY, true);
				} else if (SpriteBase.map.isEdge(cellAt)) {
					if (Math.abs(this.facing % 5) >= 2) {
						this.moveTo(nextX, nextY, false);
						this.landingY = nextY;
						this.saveState(this.facing, this.frameIndex, this.frameTick);
						this.setDir(this.normalizeDir((byte) 40));
					} else {
						this.trySidestep(this.facing);
					}
				} else {
					this.trySidestep(this.facing);
				}
			}
		} else if (this.isDropping()) {
			if (outOfBounds) {
				// Dropping off the map sets hp to 0, which update turns into dying next frame.
				this.hp = 0;
			} else {
				this.moveTo(nextX, nextY, false);
				if (SpriteBase.map.isFloorOrHoleAt(nextX, nextY)) {
					final int drop = nextY - this.landingY;
					// falls higher than 24 cost hit points
					if (drop > 24) {
						// The loss is maxHp/8 for each full 8 beyond 24: maxHp 200 and a drop of
						// 40 give 25 * 2 = 50, while a drop of 30 costs 0 but still sets
						// knockback.
						this.addHp(-(this.maxHp / 8 * ((drop - 24) / 8)));
						this.setDir(this.normalizeDir((byte) 50));
					} else {
						// A gentle landing restores the state saved when the drop began.
						this.restoreState();
					}
				}
			}
		} else if (this.isAirborne(this.facing) && !outOfBounds && this.climbSteps > 0) {
			this.moveTo(nextX, nextY, true);
			--this.climbSteps;
		}
	}

	/**
	 * Dashes one step only when canDashTo accepts the next tile from the current one; otherwise
	 * nothing changes and false is returned.
	 */
	public final boolean tryDashAttack() {
		final int x = this.getX();
		final int y = this.getY();
		final byte cellAt = SpriteBase.map.solidTileAt(x, y);
		final byte normalizeDir = this.normalizeDir((byte) 20);
		final byte cellAt2 = SpriteBase.map.solidTileAt(x + this.getOffsetX(normalizeDir, false), y + this.getOffsetY(normalizeDir, false));
		if (SpriteBase.map.canDashTo(cellAt, cellAt2)) {
			this.setDir(normalizeDir);
			this.setAttackFor(this.facing);
			return true;
		}
		return false;
	}

	private final boolean isComboFull() {
		return comboCounter == 12;
	}

	public final void setLives(final byte b) {
		this.lives = b;
	}

	public final void resetTimer() {
		// update counts cooldown down each frame while isStunned holds.
		this.cooldown = 8;
	}

	/**
	 * Runs one frame in a fixed order: death and level-up each take the whole frame, then stun
	 * countdown, direction and shake damage (grounded only), the controller, the animation, and
	 * last the state dispatch, whose result decides whether the sprite moves.
	 */
	public final void update(final byte dir, final byte lastDir) {
		if (this.hp <= 0 && !this.isDying()) {
			this.setDir(this.normalizeDir((byte) 60));
			return;
		}
		// level indexes levelThresholds, so starting at 1 the first level-up needs 20 points, and
		// the length check caps level at 13; each level grants 5 free points and opens the
		// level-up screen.
		if (this.level < levelThresholds.length && this.score >= levelThresholds[this.level]) {
			++this.level;
			this.freePoints += 5;
			this.setDir(this.normalizeDir((byte) 75));
			SpriteBase.resources.setBlink(true);
			SpriteBase.resources.pushState(IsoHemanCanvas.STATE_LEVEL_UP);
			return;
		}
		if (this.isStunned()) {
			--this.cooldown;
		}
		if (!this.isAirborne(this.facing)) {
			this.updateDirection();
			if (SpriteBase.sprites.isShaking()) {
				// The shake hit uses direction -128 so tryBlock never blocks it.
				this.takeHit(6 + this.defence, (byte) (-128), (byte) (-1));
			}
		}
		this.controller.update(dir, lastDir);
		final boolean advanceFrame = this.advanceFrame();
		boolean canMove = false;
		if (this.isDying() || this.isFalling()) {
			if (advanceFrame) {
				// The last life hides the player and opens the continue screen; otherwise a life
				// is spent, hp refilled, and the player put back to the saved position when not
				// standing on floor.
				if (this.lives <= 1) {
					this.awake = false;
					SpriteBase.resources.pushState(IsoHemanCanvas.STATE_CONTINUE);
				} else {
					this.setLives((byte) (this.lives - 1));
					this.hp = this.maxHp;
					this.onLand();
					if (!SpriteBase.map.isFloorAt(this.getX(), this.getY())) {
						this.restorePos();
					}
					this.controller.start((byte) (-1));
				}
			}
		} else if (this.isAttacking(this.facing) || this.isChargeAttacking(this.facing)) {
			if (advanceFrame) {
				this.setDir(this.normalizeDir((byte) 0));
				this.resetState();
			}
		} else if (this.isDropping()) {
			canMove = true;
		} else if (this.isAirborne(this.facing)) {
			if (advanceFrame) {
				this.setDir(this.normalizeDir((byte) 0));
				this.resetState();
			} else {
				canMove = true;
			}
		} else if (this.isOverHole()) {
			if (!this.isFalling()) {
				this.setDir(this.normalizeDir((byte) 70));
			}
		} else if (this.isKnockedBack()) {
			if (advanceFrame) {
				this.onLand();
			} else {
				canMove = true;
			}
		} else if (SpriteBase.resources.state == IsoHemanCanvas.STATE_LEVEL_UP) {
			// The level-up animation ends by returning to the game state.
			if (advanceFrame) {
				this.setDir(this.normalizeDir((byte) 0));
				SpriteBase.resources.gotoState(IsoHemanCanvas.STATE_GAME);
			}
		} else {
			canMove = this.updateState(dir, lastDir, advanceFrame);
		}
		if (canMove) {
			SpriteBase.sprites.updateVisibleList();
			this.updatePosition();
			// savePos runs only on floor, giving the respawn path above a floor position to return
			// to.
			if (SpriteBase.map.isFloorAt(this.getX(), this.getY())) {
				this.savePos();
			}
		}
	}

}
