/*
 * Plays level 0 frame by frame through the Game helpers and checks what each object does when the
 * hero meets it. Each sprite is fetched by its global id from the world, and the checks read its
 * awake state and its world flag. Pick-ups, breakables, the tower, the ground fire, the key and
 * door, and the enemy gate each get one test. The tests change hero stats, effects and positions
 * directly and do not restore all of them.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The objects of level 0 as the hero meets them. */
public class ObjectTest
{
	/**
	 * Read again before every test from Game.canvas, so it is whatever world the canvas holds at
	 * that point.
	 */
	SpriteManager world;
	PlayerCharacter hero;

	@Before
	public void inLevelZero() throws Exception
	{
		// A game that already exists is reused, so state left by earlier tests carries over;
		// Game.newGame runs only when there is no canvas yet.
		if (Game.canvas == null)
			Game.newGame();
		world = Game.canvas.world;
		hero = Game.hero();
	}

	/**
	 * Places the hero 14 units left of the target, presses key 53, then steps at most 20 frames,
	 * stopping early once the target sleeps. A target that survives all 20 frames fails the awake
	 * assertion in the caller.
	 */
	static void strike(SpriteBase target) throws Exception
	{
		Game.place(target.getX() - 14, target.getY(), 2);
		Game.press(53);
		for (int f = 0; f < 20 && target.awake; f++)
			Game.frame();
	}

	@Test
	public void pickUpsStartTheirEffectAndAreGone() throws Exception
	{
		int[] ids = {42, 43, 44};
		for (int i = 0; i < ids.length; i++)
		{
			SpriteBase item = world.getGlobalSprite(ids[i]);
			synchronized (Game.canvas)
			{
				// start(-1) ends any running effect, so the defence read next is the unboosted
				// value and getKind afterwards can only come from this pick-up.
				hero.getController().start((byte) -1);
			}
			int defence = hero.defence;
			Game.place(item.getX(), item.getY(), 4);
			Game.frame();
			assertFalse(item.awake);
			assertTrue(world.getFlag(ids[i]));
			assertEquals(item.effectId, hero.getController().getKind());
			// Effect 3 must add half the defence, rounded down by the shift: 60 becomes 60 + 30 =
			// 90, and 61 becomes 61 + 30 = 91.
			if (item.effectId == 3)
				assertEquals(defence + (defence >> 1), hero.defence);
		}
	}

	@Test
	public void breakablesPayTheirScoreAndTheTotemALife() throws Exception
	{
		int[] ids = {37, 38, 39, 40, 41};
		for (int i = 0; i < ids.length; i++)
		{
			SpriteBase thing = world.getGlobalSprite(ids[i]);
			int score = hero.score, lives = hero.getLives();
			// At zero hp a single strike is expected to break it.
			thing.hp = 0;
			strike(thing);
			assertFalse("id " + ids[i], thing.awake);
			assertTrue(world.getFlag(ids[i]));
			assertEquals(score + thing.score, hero.score);
			// Only kind 11 is expected to add a life; every other breakable leaves the count
			// unchanged.
			assertEquals(lives + (thing.kind == 11 ? 1 : 0), hero.getLives());
			// the score may raise the hero's level, one level a pose
			while (hero.level < PlayerCharacter.levelThresholds.length && hero.score >= PlayerCharacter.levelThresholds[hero.level])
				Game.frame();
			// Waiting for the play state keeps the next strike from landing while the level-up
			// state is still showing.
			Game.waitState(IsoHemanCanvas.STATE_GAME);
		}
	}

	@Test
	public void towersRefillAndBoostThenRecover() throws Exception
	{
		TowerEnemy tower = (TowerEnemy) world.getGlobalSprite(46);
		// Hp is set below the maximum so that the refill to maxHp can be seen.
		hero.hp = 20;
		synchronized (Game.canvas)
		{
			hero.getController().start((byte) -1);
		}
		int defence = hero.defence;
		tower.hp = 0;
		strike(tower);
		Game.frames(6);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(5, hero.getController().getKind());
		assertTrue(hero.defence > defence);
		assertEquals(0, tower.hp);
		Game.place(200, 300, 4);
		// Sets the tower's private counter through reflection so that it is expected back at maxHp
		// within 10 frames, with the hero moved away first.
		Game.field(TowerEnemy.class, "counter").setByte(tower, (byte) 120);
		Game.frames(10);
		assertEquals(tower.maxHp, tower.hp);
	}

	@Test
	public void groundFireHurtsOnlyWhileBurning() throws Exception
	{
		GroundFire fire = (GroundFire) world.getGlobalSprite(47);
		Game.place(fire.getX(), fire.getY(), 4);
		int hurt = 0, burning = 0;
		for (int f = 0; f < 90; f++)
		{
			int hp = hero.hp;
			// The test treats direction 5 as burning. A hit counts as allowed if the fire burned
			// before or after that frame, which covers a change in the same frame.
			boolean wasBurning = fire.getDir() == 5;
			Game.frame();
			if (hero.hp < hp)
			{
				hurt++;
				assertTrue(wasBurning || fire.getDir() == 5);
			}
			burning += wasBurning ? 1 : 0;
			// Refilling hp and putting the hero back every frame measures each drop from full hp
			// and keeps the hero on the fire for all 90 frames.
			hero.hp = hero.maxHp;
			Game.place(fire.getX(), fire.getY(), 4);
		}
		assertTrue(burning > 0 && hurt > 0);
	}

	@Test
	public void theKeyOpensTheTimeDoorWhichShutsAgainAndTheKeyComesBack() throws Exception
	{
		Door door = (Door) world.getGlobalSprite(35);
		SpriteBase key = world.getGlobalSprite(36);
		Game.place(key.getX(), key.getY(), 4);
		Game.frame();
		assertFalse(key.awake);
		Game.place(door.getX() - 40, door.getY(), 2);
		Game.frames(8);
		// After picking up the key and standing 40 units left of the door, isMidRange must turn
		// true within 8 frames. The test then waits up to 120 frames for it to turn false again.
		assertTrue(door.isMidRange());
		for (int f = 0; f < 120 && door.isMidRange(); f++)
			Game.frame();
		assertFalse(door.isMidRange());
		assertTrue(key.awake);
		assertFalse(world.getFlag(36));
	}

	@Test
	public void theGateSendsItsEnemyOutAgainUntilItBreaks() throws Exception
	{
		// a gate that no enemy went into yet wakes no other sprite
		synchronized (Game.canvas)
		{
			Game.canvas.loadLevel(0, false, false);
			// The hero is put to sleep under the same lock as the reload, so no frame runs with
			// the reloaded level and an awake hero.
			hero.awake = false;
		}
		Game.frames(30);
		assertFalse(hero.awake);
		hero.awake = true;
		EnemyActor dxz = (EnemyActor) world.getGlobalSprite(50);
		EnemyGate gate = (EnemyGate) world.getGlobalSprite(49);
		Game.place(dxz.getX() - 100, dxz.getY() + 40, 2);
		dxz.hp = 0;
		for (int f = 0; f < 30 && dxz.awake; f++)
			Game.frame();
		assertFalse(dxz.awake);
		for (int f = 0; f < 60 && !dxz.awake; f++)
			Game.frame();
		assertTrue(dxz.awake);
		assertEquals(dxz.maxHp, dxz.hp);
		synchronized (Game.canvas)
		{
			// The first argument is gate.hp + gate.defence + 1 (15 for hp 10 and defence 4), which
			// is expected to break the gate in one call and set flag 49.
			gate.tryTrigger(gate.hp + gate.defence + 1, (byte) 2, (byte) -1);
		}
		assertTrue(world.getFlag(49));
		for (int f = 0; f < 30 && dxz.awake; f++)
			Game.frame();
		assertFalse(dxz.awake);
		// Once the gate is broken, the enemy stays down and its own flag 50 is set.
		assertTrue(world.getFlag(50));
	}
}
