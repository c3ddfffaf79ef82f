/*
 * Tests level machinery under the canvas in level 0: tile lookup on a hand-built 4 by 4 TileMap,
 * region exits called by reflection, loading a sprite list written with DataOutputStream, stats
 * and flags written to bytes and read back, and the mapping of levels to areas. Most steps run
 * under the canvas lock, and each test puts back the level, the flags or the area it changed, so
 * later tests see normal play.
 */
package valtatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under the levels: tiles, region exits, sprite lists, saved data and areas. */
public class LevelRulesTest
{
	static IsoHemanCanvas canvas;

	@BeforeClass
	public static void inLevelZero() throws Exception
	{
		Game.newGame();
		canvas = Game.canvas;
	}

	/**
	 * Builds a map with no level loaded by writing its fields: 4 columns, 16 cells and 64 by 32
	 * pixels, so each cell is 16 wide and 8 high.
	 */
	static TileMap grid(byte[] attrs) throws Exception
	{
		TileMap map = new TileMap(canvas);
		Game.field(TileMap.class, "tileAttrs").set(map, attrs);
		Game.field(TileMap.class, "mapWidth").setInt(map, 4);
		Game.field(TileMap.class, "cellCount").setInt(map, 16);
		Game.field(TileMap.class, "pixelWidth").setInt(map, 64);
		Game.field(TileMap.class, "pixelHeight").setInt(map, 32);
		return map;
	}

	@Test
	public void solidTileAtResolvesSlopesEdgesAndBounds() throws Exception
	{
		byte[] attrs = new byte[16];
		// Cell attributes are indexed row * 4 + column.
		attrs[1 * 4 + 1] = 9;
		attrs[1 * 4 + 2] = 12;
		attrs[2 * 4 + 2] = 14;
		attrs[2 * 4 + 1] = 3;
		attrs[1 * 4 + 0] = 13;
		attrs[0] = 13;
		attrs[3 * 4 + 3] = (byte) -116;
		TileMap map = grid(attrs);
		// Point 31, 15 lies in column 1, row 1 (x / 16, y / 8), whose attribute is 9, yet the
		// answers, 14 and after the change to 11 then 12, are values of neighbouring cells, so the
		// lookup takes the answer from a neighbouring cell.
		assertEquals(14, map.solidTileAt(16 + 15, 8 + 7));
		assertEquals(0, map.solidTileAt(16 + 1, 8));
		attrs[2 * 4 + 2] = 11;
		assertEquals(12, map.solidTileAt(16 + 15, 8 + 7));
		assertEquals(1, map.solidTileAt(16 + 15, 16 + 7));
		assertEquals(13, map.solidTileAt(16 + 1, 16));
		assertEquals(12, map.solidTileAt(32 + 4, 8 + 4));
		assertEquals(12, map.solidTileAt(48 + 4, 24 + 4));
		// Points left of 0, at x 64 or at y 32 fall outside the grid and give 0.
		assertEquals(0, map.solidTileAt(-1, 4));
		assertEquals(0, map.solidTileAt(64, 4));
		assertEquals(0, map.solidTileAt(4, 32));
	}

	@Test
	public void regionExitsSpawnInTheRegionThatHoldsTheWorldPlace() throws Exception
	{
		Method enter = TileMap.class.getDeclaredMethod("enterRegionAt", int.class, int.class, PlayerCharacter.class, int.class, int.class);
		enter.setAccessible(true);
		synchronized (canvas)
		{
			byte state = canvas.state;
			// x 100 is no exit and must leave the state alone; x 35 must push STATE_SPAWN for
			// level 1 at 5 * 16 + 3, 20 * 8 + 4, carrying the trailing 3 and 4 as offsets within
			// the cell.
			enter.invoke(canvas.map, 100, 20, Game.hero(), 3, 4);
			assertEquals(state, canvas.state);
			enter.invoke(canvas.map, 35, 20, Game.hero(), 3, 4);
			assertEquals(IsoHemanCanvas.STATE_SPAWN, canvas.state);
			assertEquals((byte) 1, Game.get(canvas, "spawnLevel"));
			assertEquals(5 * 16 + 3, Game.get(canvas, "spawnX"));
			assertEquals(20 * 8 + 4, Game.get(canvas, "spawnY"));
			canvas.popState();
			// Place 2, 101 must lead to level 4; each spawn is popped so the test leaves the state
			// as it found it.
			enter.invoke(canvas.map, 2, 101, Game.hero(), 0, 0);
			assertEquals((byte) 4, Game.get(canvas, "spawnLevel"));
			canvas.popState();
		}
	}

	static void sprite(DataOutputStream out, int kind, int id, int x, int y) throws Exception
	{
		// Writes one sprite entry field by field: kind, id, a true flag, 4, x and y as bytes, a
		// short -1 and a 0 byte.
		out.writeByte(kind);
		out.writeShort(id);
		out.writeBoolean(true);
		out.writeByte(4);
		out.writeByte(x);
		out.writeByte(y);
		out.writeShort(-1);
		out.writeByte(0);
	}

	@Test
	public void aSpriteListKeepsTheListedKindsAndReusesTheirSlots() throws Exception
	{
		synchronized (canvas)
		{
			SpriteManager world = canvas.world;
			PlayerCharacter hero = Game.hero();
			SpriteBase rock = world.getGlobalSprite(40);
			SpriteBase brute = world.getGlobalSprite(33);
			hero.addScore(9);
			int score = hero.score;
			world.syncStats();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(2);
			out.writeByte(0);
			out.writeByte(16);
			out.writeByte(2);
			sprite(out, 0, 32, 2, 2);
			sprite(out, 16, 90, 5, 5);
			// Loading with true must keep the same hero object as sprite 0 with its score, reuse
			// the rock object under id 90, and drop brute 33, leaving its kind at 1; no other
			// sprite may remain.
			world.loadLevel(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
			assertSame(hero, world.getSprite(0));
			assertSame(rock, world.getGlobalSprite(90));
			assertEquals(score, hero.score);
			for (int i = 0; i < 40; i++)
				if (world.getSprite(i) != null)
					assertEquals(true, world.getSprite(i) == hero || world.getSprite(i) == rock);
			assertNull(world.getGlobalSprite(33));
			assertEquals(1, brute.kind);
			// Level 0 is loaded again, so later tests see it whole.
			canvas.loadLevel(0, false, false);
		}
	}

	@Test
	public void statsAndFlagsRoundTripThroughTheSavedBytes() throws Exception
	{
		synchronized (canvas)
		{
			SpriteManager world = canvas.world;
			PlayerCharacter hero = Game.hero();
			hero.addScore(33);
			int score = hero.score;
			hero.setLives((byte) 2);
			world.setFlag(31, true);
			world.setFlag(400, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Stats are written, then flags; both are cleared, and the cleared stats are applied
			// so that lives show 0.
			world.writeStats(out);
			world.writeFlags(out);
			world.clearStats();
			world.clearFlags();
			world.applyStats();
			assertEquals(0, hero.getLives());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			// Reading in the same order as writing and applying must restore 2 lives, the score
			// and flags 31 and 400, while flag 30 stays off.
			world.readStats(in);
			world.readFlags(in);
			world.applyStats();
			assertEquals(2, hero.getLives());
			assertEquals(score, hero.score);
			assertEquals(true, world.getFlag(31));
			assertEquals(true, world.getFlag(400));
			assertEquals(false, world.getFlag(30));
			world.clearFlags();
		}
	}

	@Test
	public void levelsBelongToTheirAreas() throws Exception
	{
		Method area = IsoHemanCanvas.class.getDeclaredMethod("setArea", int.class);
		area.setAccessible(true);
		// Each pair is a level and its expected area, so level 14 must fall in area 0 and 15 in
		// area 1.
		int[][] cases = {{0, 0}, {3, 0}, {14, 0}, {4, 1}, {8, 1}, {15, 1}, {9, 2}, {13, 2}};
		synchronized (canvas)
		{
			int saved = canvas.getLevel();
			for (int i = 0; i < cases.length; i++)
			{
				area.invoke(canvas, cases[i][0]);
				assertEquals("level " + cases[i][0], cases[i][1], Game.get(canvas, "area"));
			}
			// The area of the current level is set again afterwards.
			area.invoke(canvas, saved);
		}
	}
}
