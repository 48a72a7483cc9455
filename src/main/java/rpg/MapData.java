package rpg;

/**
 * What a map holds besides its ground (/res/map/0): the scenery list (GameMap.objectList), the
 * collision boxes (GameMap.collisionBoxes), the routes its walkers follow (WeaponScreen.routes) and
 * its records (GameMap.eventData). GameState.initMap sets the first three before GameMap.loadMap
 * and spawns the records after it. Maps without an entry hold none of them.
 *
 * A record's first value is its kind, which none of the classes reads; the rest is the record as
 * that class reads it:
 *   0 NPC                 {0, id, type, x, y, facing, route, line}  NpcActor.initFromData
 *                         (route -1 stands, -2 wanders, 1.. walks that row of the routes; type 10
 *                         chases the leader it sees, type 23 has markers orbiting it; line is the
 *                         text 33 row it says to FIRE, 0 for none)
 *   1 coin                {1, type, x, y, id}                        CoinPickup.init
 *   2 floor switch        {2, flag, x, y, id}                        TrapActor.init
 *   3 dropping trap       {3, type, x, y}                            AnimatedActor.initFromData
 *   4 walking trap        {4, type, x, y, route}                     WalkingTrap.loadLevel
 *   5 exit                {5, x, y, w, h, destX, destY, destMap, kind, destFacing}  Marker.load
 *                         (the box the leader's feet walk into, and where it leads: destX, destY
 *                         the place on map destMap, destFacing the facing there, 0 up, 1 down,
 *                         2 left, 3 right; kind the arrow's way, the way the leader walks in.
 *                         loadCompact reads no further than destMap, so the target is those
 *                         three, facing up)
 *
 * The exits are placeholders: they join the maps so that the story's maps can be walked to in the
 * order its levels need. A closed exit of SceneRenderer's trigger table stands before the exit that
 * leads on once its quest is done.
 */
final class MapData
{
	/**
	 * These are the record kinds in the order of the table above. Each one is the first value of
	 * its record.
	 */
	static final int NPC = 0, COIN = 1, SWITCH = 2, DROP_TRAP = 3, WALK_TRAP = 4, MARKER = 5;

	/**
	 * An exit 96 wide along the top (y 16, walked into going up) or the bottom edge (y 736, going
	 * down) of a 36 x 48 map, to map at (toX, toY) with that facing.
	 */
	private static short[] edge(int x, int y, int map, int toX, int toY, int facing)
	{
		// Width 96 and height 16; the kind is 0 (up) for the top edge and 1 (down) otherwise. For
		// example, edge(240, 16, 45, 288, 716, 0) gives {5, 240, 16, 96, 16, 288, 716, 45, 0, 0}.
		return new short[] { MARKER, (short) x, (short) y, 96, 16, (short) toX, (short) toY, (short) map, (short) (y == 16 ? 0 : 1), (short) facing };
	}

	/** Triples {building image (negative mirrors), x, y}, the image's top-left corner. */
	static short[] objects(int mapId)
	{
		switch (mapId)
		{
		case 43:
			return new short[] { 3, 40, 200 };
		case 42:
			// Image 5 appears twice, the second copy mirrored (-5) and 40 further right.
			return new short[] { 5, 260, 40, -5, 300, 40 };
		default:
			return null;
		}
	}

	/** Quads {x, y, w, h}: the foot of each building. */
	static short[] boxes(int mapId)
	{
		switch (mapId)
		{
		case 43:
			// The box's top, y 224, lies 24 below the image's top at y 200, and the box is 24
			// high.
			return new short[] { 40, 224, 32, 24 };
		case 42:
			return new short[] { 260, 64, 72, 24 };
		default:
			return null;
		}
	}

	/** Rows of x,y pairs that loop; row 0 is reachable only by chasers (NpcActor.setState). */
	static short[][] routes(int mapId)
	{
		switch (mapId)
		{
		case 43:
			// Row 1 starts at NPC 2's place (300, 60) and row 2 at the walking trap's place (240,
			// 180), so each walker begins on its route's first point. Every row must hold whole
			// pairs, because WalkingTrap reads the y after each x.
			return new short[][] { { 300, 60, 300, 140 }, { 300, 60, 300, 140, 230, 140, 230, 60 }, { 240, 180, 330, 180 } };
		default:
			return null;
		}
	}

	/**
	 * Map 43, the first map, holds exactly three NPCs, so the NPC that the opening's level 0 brings
	 * takes slot 3, which the intro fade shows (LevelScript.paintFade).
	 */
	static short[][] records(int mapId)
	{
		switch (mapId)
		{
		case 43:
			// The number of NPC records here fixes the slot the opening's NPC takes. Adding or
			// removing one moves that slot.
			return new short[][] {
				{ NPC, 1, 1, 120, 260, 1, -2, 13 },
				{ NPC, 2, 3, 300, 60, 1, 1, 14 },
				{ NPC, 3, 10, 200, 285, 0, -1, 0 },
				{ COIN, 0, 96, 100, 0 },
				{ COIN, 0, 72, 100, 1 },
				{ COIN, 0, 48, 100, 2 },
				{ SWITCH, 0, 190, 90, 0 },
				{ DROP_TRAP, 0, 160, 200 },
				{ WALK_TRAP, 1, 240, 180, 2 },
				// Up to map 44, where its levels 3, 4, 30 and 31 play; the right edge to map 42.
				{ MARKER, 40, 40, 32, 32, 288, 716, 44, 0, 0 },
				{ MARKER, 356, 200, 12, 64, 64, 92, 42, 3, 3 },
			};
		case 42:
			return new short[][] {
				{ NPC, 4, 4, 300, 200, 1, -2, 15 },
				{ NPC, 5, 23, 150, 150, 1, -1, 0 },
				// Villagers whose lines (text 33 rows 2 to 6, one a map) give their rewards once.
				{ NPC, 13, 1, 200, 230, 1, -1, 6 },
				{ COIN, 0, 200, 150, 3 },
				// The smith (id 8, GameState.SMITH_ID: FIRE opens the upgrade screen) and the
				// crafter (id 17, CRAFTER_ID: the craft screen); type 19 brings the game menu art.
				{ NPC, 8, 19, 380, 100, 1, -1, 20 },
				{ NPC, 17, 19, 440, 100, 1, -1, 21 },
				// The left edge: above, back to map 43; below, behind the exit closed until quest
				// 0 is done (0, 171, 53, 90), to map 41.
				{ MARKER, 16, 60, 20, 64, 336, 212, 43, 2, 2 },
				{ MARKER, 16, 184, 20, 64, 56, 200, 41, 2, 3 },
			};
		case 41:
			// North of where the world map brings the party in (144, 480): the goods shop's keeper
			// (id 15, GameState.GOODS_KEEPER_ID: FIRE opens the goods shop) and the equipment shop's
			// (id 16, EQUIPMENT_KEEPER_ID); type 19 brings the game menu art the shop draws with.
			return new short[][] {
				{ NPC, 15, 19, 112, 420, 1, -1, 22 },
				{ NPC, 16, 19, 176, 420, 1, -1, 23 },
				{ NPC, 9, 1, 300, 200, 1, -1, 3 },
				// The left edge to map 42, the right edge to map 45; the bottom edge, past the exit
				// closed until quest 1 is done (the gap in the wall at y 416), to map 46.
				{ MARKER, 16, 120, 20, 48, 64, 150, 42, 2, 3 },
				{ MARKER, 540, 120, 20, 64, 64, 152, 45, 3, 3 },
				{ MARKER, 47, 736, 186, 16, 288, 60, 46, 1, 1 },
			};
		case 44:
			// Up leads to map 45, landing at (288, 716) near its bottom edge; down leads to map 43
			// at (56, 96).
			return new short[][] { { NPC, 7, 1, 200, 620, 1, -1, 2 }, edge(240, 16, 45, 288, 716, 0), edge(240, 736, 43, 56, 96, 1) };
		case 45:
			// Where level 5 leaves the leader (118, 220), facing up: a villager whose line
			// (text 33 row 1) gives its reward (QuestManager event 11). The left edge to map 41,
			// the bottom edge back to map 44.
			return new short[][] {
				{ NPC, 6, 1, 118, 190, 1, -1, 1 },
				{ MARKER, 16, 120, 20, 64, 512, 152, 41, 2, 2 },
				edge(240, 736, 44, 288, 60, 1),
			};
		// The down exit here is 48 wide, not edge's 96, and it lands facing up (0) although it is
		// walked into going down.
		case 46:
			// Up to map 41; down, past the exit closed until quest 5 is done (the gap in the wall
			// at y 464), to the first place of the world map's next region, map 3.
			return new short[][] { { NPC, 11, 1, 260, 300, 1, -1, 4 }, edge(240, 16, 41, 144, 716, 0), { MARKER, 400, 736, 48, 16, 320, 432, 3, 1, 0 } };
		case 47:
			// Map 47 holds only this NPC and no exit record.
			return new short[][] { { NPC, 12, 1, 300, 300, 1, -1, 5 } };
		// Each place the world map lands on (LevelSelect) leads on to the story's map of its
		// region, where its level starts.
		case 0:
			return new short[][] { edge(240, 736, 2, 130, 85, 1) };
		case 3:
			return new short[][] { edge(272, 16, 7, 116, 60, 1) };
		case 10:
			return new short[][] { edge(192, 16, 15, 163, 300, 0) };
		case 17:
			return new short[][] { edge(208, 736, 21, 240, 380, 1) };
		case 23:
			return new short[][] { edge(312, 16, 27, 138, 60, 1) };
		case 29:
			return new short[][] { edge(80, 16, 34, 126, 160, 0) };
		case 35:
			return new short[][] { edge(64, 16, 39, 128, 300, 0) };
		default:
			return null;
		}
	}
}
