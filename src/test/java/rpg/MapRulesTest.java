package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the map rests on, on maps read from /res/map/0 while the game waits at its title (which
 * does not touch the map): a section read back, where ground ends at a tile edge and at a
 * collision box, and the camera's clamp at the map's edges.
 */
public class MapRulesTest
{
	@BeforeClass
	public static void startGame()
	{
		GameRunner.start();
		// followCamera reads the leader, which may not exist at the title.
		if (GameState.players[0] == null)
		{
			GameState.players[0] = new PartyMember();
		}
	}

	private static void load(int mapId)
	{
		GameMap.mapId = mapId;
		// The boxes are set before loadMap, for the map that loads.
		GameMap.collisionBoxes = MapData.boxes(mapId);
		new GameMap().loadMap();
	}

	@Test
	public void aMapSectionReadsBackAsWritten()
	{
		load(43);
		assertEquals(20, GameMap.groundTiles.length);
		assertEquals(24, GameMap.groundTiles[0].length);
		// 24 columns of 16 px: 384 px wide.
		assertEquals(24 * 16, GameMap.mapWidthPx);
		assertEquals("the wall round it", 2, GameMap.groundTiles[0][5]);
		assertEquals(2, GameMap.groundTiles[19][23]);
		assertEquals("ground inside", 0, GameMap.groundTiles[1][1]);
		assertEquals("the pond, an animated object", 100, GameMap.groundTiles[14][18]);
		assertEquals("an arch, a linked cell", -127, GameMap.groundTiles[4][10]);
		assertArrayEquals(new byte[] { 3, 4 }, GameMap.tileLinks[0]);
		assertArrayEquals(new byte[] { 5, 6, 7, 6 }, GameMap.objectFrames[0]);
		assertArrayEquals(new byte[] { 0, 1, 3, 127, 126 }, GameMap.solidTiles);
		assertEquals("maps 41 to 45 fight before backdrop 1", 1, GameMap.battleTerrain);
		load(0);
		assertEquals("another section, another map", 36, GameMap.groundTiles[0].length);
		assertEquals(48, GameMap.groundTiles.length);
		assertEquals(2, GameMap.battleTerrain);
	}

	@Test
	public void groundEndsAtTheWallTilesEdgeAndAtACollisionBox()
	{
		load(43);
		// The east wall starts at x 368 (column 23); a 16 px box is inset 1 px at each corner.
		assertTrue(GameMap.isSolidArea(new int[] { 352, 100, 16, 12 }));
		assertFalse(GameMap.isSolidArea(new int[] { 353, 100, 16, 12 }));
		assertFalse("the pond is not ground", GameMap.isSolidArea(new int[] { 290, 230, 16, 12 }));
		assertTrue("under an arch is ground", GameMap.isSolidArea(new int[] { 162, 66, 16, 12 }));
		assertFalse("outside the map", GameMap.isSolidArea(new int[] { -4, 100, 16, 12 }));
		// The building's foot box: {40, 224, 32, 24}; touching it does not count.
		assertFalse(GameMap.checkCollision(new int[] { 24, 212, 16, 12 }));
		assertTrue(GameMap.checkCollision(new int[] { 24, 213, 17, 12 }));
		// x 72 is the box's right end (40 + 32); from 71 the two share a pixel column.
		assertFalse(GameMap.checkCollision(new int[] { 72, 230, 16, 12 }));
		assertTrue(GameMap.checkCollision(new int[] { 71, 230, 16, 12 }));
	}

	@Test
	public void theCameraCentresTheLeaderAndStopsAtTheMapsEdges()
	{
		load(0);
		PartyMember leader = GameState.players[0];
		leader.setPosition(300, 400);
		GameState.followCamera();
		// Centred: 300 - 120 = 180 and 400 - 106 = 294, the view being 240 by 213.
		assertEquals(180, GameMap.cameraX);
		assertEquals(294, GameMap.cameraY);
		leader.setPosition(30, 20);
		GameState.followCamera();
		// Clamped to 0 near the top left.
		assertEquals(0, GameMap.cameraX);
		assertEquals(0, GameMap.cameraY);
		leader.setPosition(570, 760);
		GameState.followCamera();
		// Clamped at the map's end: map 0 is 36 x 16 = 576 by 48 x 16 = 768 px.
		assertEquals(576 - 240, GameMap.cameraX);
		assertEquals(768 - 213, GameMap.cameraY);
	}
}
