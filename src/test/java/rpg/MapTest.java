package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game and the map world, through the running MIDlet: the opening, the first map, walking,
 * the NPCs and the map's objects. The tests share one game, in name order: the first starts it;
 * the others come back to map 43 (warp) with the story levels marked played, so that none starts.
 * The chaser's test is last: the battle that follows a catch is not this class's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
	@BeforeClass
	public static void startGame()
	{
		GameRunner.start();
	}

	/** Map 43 again with the leader at (x, y), with no story level left to start. */
	private static void warp(final int x, final int y, int facing, int members)
	{
		for (int i = 0; i < LevelScript.triggerFlags.length; i++)
		{
			LevelScript.triggerFlags[i] = 1;
		}
		LevelScript.fadingOut = false;
		// Level 0 hides the leader; the level after it would show it again.
		GameState.players[0].hidden = false;
		GameState.setPartyCount(members);
		GameState.changeMap(43, x, y, facing);
		// The map screen alone could still be the map left behind; mapId 43 is waited for too.
		GameRunner.waitFor("map 43", () -> GameState.screenMode == 4 && GameState.screenState == 0 && GameMap.mapId == 43);
		// The reveal.
		GameRunner.frames(12);
	}

	/** The screen as the game paints it now. */
	private static int[] screen()
	{
		// The device's size, 240 x 240.
		Image image = Image.createImage(240, 240);
		GameState.instance.paint(image.getGraphics());
		int[] rgb = new int[240 * 240];
		image.getRGB(rgb, 0, 240, 0, 0, 240, 240);
		return rgb;
	}

	private static int pixel(int[] rgb, int x, int y)
	{
		// Alpha dropped, so colours compare as 0xRRGGBB.
		return rgb[y * 240 + x] & 0xFFFFFF;
	}

	@Test
	public void a_newGamePlaysTheOpeningThenShowsMap43WithTheLeaderAndTheHud()
	{
		// The first test in name order, so the game is still at its title.
		while (GameResources.cursorIndex != 0)
		{
			GameRunner.pressAction(GameRunner.LEFT);
		}
		GameRunner.pressAction(GameRunner.FIRE);
		assertEquals("the opening plays on the map screen", 4, GameState.screenMode);
		assertEquals(1, GameState.screenState);
		assertEquals("a new game starts with 200 money", 200, GameResources.gold);
		// -1 is a level still to play; warp marks all of them 1.
		assertEquals("every story level is still to play", -1, LevelScript.triggerFlags[31]);
		GameRunner.waitFor("the first map", 60000, () -> GameState.screenMode == 4 && GameState.screenState != 1 && GameState.screenState != 3);
		assertEquals(43, GameMap.mapId);
		assertEquals(128, GameState.players[0].x);
		assertEquals(100, GameState.players[0].y);
		assertTrue("the intro fade runs", LevelScript.fadingOut);
		GameRunner.waitFor("the intro fade to end", 30000, () -> !LevelScript.fadingOut);
		assertEquals("level 0 plays on map 43", 10, GameState.screenState);
		int[] rgb = screen();
		assertEquals("the status bar", 7653287, pixel(rgb, 1, 238));
	}

	@Test
	public void b_arrowsWalkTheLeaderAndTheCameraUntilTheWallAndThePartyFollows()
	{
		warp(128, 100, 3, 3);
		assertEquals("the area's banner shows on arrival", 11921356, pixel(screen(), 82, 26));
		// 8 = 128 - 120: the camera centres the leader.
		assertEquals(8, GameMap.cameraX);
		GameRunner.hold(GameRunner.RIGHT, 12);
		PartyMember leader = GameState.players[0];
		assertTrue("the leader walked right", leader.x > 150);
		assertEquals("the camera follows", leader.x - 120, GameMap.cameraX);
		assertEquals("facing right", 3, leader.heading);
		// 24 px behind: six steps of 4 px.
		assertEquals("the second member walks six steps behind", leader.x - 24, GameState.players[1].x);
		assertEquals(leader.x - 48, GameState.players[2].x);
		GameRunner.hold(GameRunner.RIGHT, 70);
		assertEquals("the wall stops it where its feet meet the wall tile (x 368)", 360, leader.x);
		// The 384 px map less the 240 px view.
		assertEquals("the camera stops at the map's right edge", 384 - 240, GameMap.cameraX);
		assertEquals("it stands", 1, leader.state);
	}

	@Test
	public void c_npcsWanderAndWalkTheirRoute()
	{
		warp(40, 160, 1, 1);
		final NpcActor wanderer = GameState.npcs[0];
		final NpcActor walker = GameState.npcs[1];
		final int x = wanderer.x;
		final int y = wanderer.y;
		GameRunner.waitFor("the wanderer to move", 30000, () -> wanderer.x != x || wanderer.y != y);
		GameRunner.waitFor("the walker to reach its route's second point", 30000, () -> walker.x == 300 && walker.y == 140);
		GameRunner.waitFor("the walker to reach its third point", 30000, () -> walker.x == 230 && walker.y == 140);
	}

	/**
	 * g2_ sorts before g_ ('2' comes before '_'), so this runs before the marker test.
	 */
	@Test
	public void g2_poundStepsTheStatusBarsHeroThroughThePartyAndBack()
	{
		warp(128, 100, 1, 2);
		// Hero 1 joins as level 7 has him join; hero 2 is not in the party.
		Role[] roles = GameState.roles.clone();
		GameState.roles[1] = new Role();
		GameState.roles[1].setup(1, 1, 15, 185, 120, 120, 17, 18, 3, 10, 0, 100, 100, 1, 0, 100, 120, 3, 13);
		GameState.roles[1].setActive(true);
		// An empty role stands for the hero not in the party.
		GameState.roles[2] = new Role();
		BattleScreen.selectedSlot = 0;
		GameRunner.press(Canvas.KEY_POUND);
		assertEquals("the second hero", 1, BattleScreen.selectedSlot);
		GameRunner.press(Canvas.KEY_POUND);
		assertEquals("back to the first, past the one not in the party", 0, BattleScreen.selectedSlot);
		System.arraycopy(roles, 0, GameState.roles, 0, roles.length);
	}

	@Test
	public void h_aChasingNpcComesToTheLeaderAndStopsIt()
	{
		// In front of the chaser (200, 285, facing up), inside its sight.
		warp(200, 235, 1, 1);
		final NpcActor chaser = GameState.npcs[2];
		GameRunner.waitFor("the chaser to catch the leader", () -> GameState.catcherIndex != -1);
		assertEquals("the caught NPC is recorded", 2, GameState.catcherIndex);
		assertFalse(chaser.isActive());
		assertTrue("it came to the leader", chaser.y < 285);
		GameRunner.hold(GameRunner.LEFT, 5);
		// The caught leader does not move: x stays at the warp's 200.
		assertEquals("the leader cannot walk", 200, GameState.players[0].x);
	}

	@Test
	public void d_walkingIntoAnExitTakesThePartyToItsMapAndPlace()
	{
		// Left of the exit on the right edge (356, 200, 12, 64) to map 42.
		warp(320, 212, 3, 2);
		// The key stays down until the map changes, however many frames the walk takes.
		int right = GameState.instance.getKeyCode(GameRunner.RIGHT);
		GameState.instance.keyPressed(right);
		GameRunner.waitFor("map 42", () -> GameMap.mapId == 42);
		GameState.instance.keyReleased(right);
		GameRunner.waitFor("the map in", () -> GameState.screenMode == 4 && !GameState.mapLoading);
		assertEquals("the exit's place", 64, GameState.players[0].x);
		assertEquals(92, GameState.players[0].y);
		assertEquals("facing right", 3, GameState.players[0].heading);
		assertEquals("the party with it", 64, GameState.players[1].x);
	}

	@Test
	public void e_fireAtANpcShowsItsLineAndEmoteAndASecondFireClosesIt()
	{
		// Just below the route walker's start (300, 60), facing up.
		warp(300, 84, 0, 1);
		GameRunner.pressAction(GameRunner.FIRE);
		NpcActor walker = GameState.npcs[1];
		assertTrue("its message shows", SceneRenderer.messageActive);
		assertEquals(1, GameState.talkingNpc);
		assertEquals("with its emote icon", 0, walker.alertType);
		int x = walker.x;
		int y = walker.y;
		// Twenty frames in which a walking NPC would have moved.
		GameRunner.frames(20);
		assertEquals("it stops while it talks", x, walker.x);
		assertEquals(y, walker.y);
		GameRunner.pressAction(GameRunner.FIRE);
		assertFalse("a second FIRE closes it", SceneRenderer.messageActive);
		assertEquals(-1, walker.alertType);
	}

	@Test
	public void f_coinsAddMoneyTheSwitchTurnsAndTheWalkingTrapCarriesTheLeader()
	{
		warp(128, 100, 2, 1);
		int money = GameResources.gold;
		GameRunner.hold(GameRunner.LEFT, 30);
		GameRunner.frames(15);
		assertEquals("three coins on the way", money + 3, GameResources.gold);
		GameRunner.hold(GameRunner.RIGHT, 45);
		assertEquals("the floor switch turned", 1, GameState.switches[0].state);
		assertEquals(1, GameState.trapFlags[0]);
		// On the walking trap's path (y 180, from x 240 to 330), just ahead of it.
		warp(270, 176, 1, 1);
		// 5 px past the warp's x of 270, with no key pressed.
		GameRunner.waitFor("the trap to carry the leader", () -> GameState.players[0].x > 275);
	}

	@Test
	public void g_theMarkerBobsWhereItStands()
	{
		warp(128, 100, 1, 1);
		assertTrue(GameState.markers[0].isVisible());
		// Its arrow (16 x 16) is drawn at the area's centre, 3 px lower half of the time.
		boolean up = false;
		boolean down = false;
		// Up to 20 paints, until both positions are seen: up when row 56 matches row 60 but not
		// row 73, down the other way round.
		for (int i = 0; i < 20 && !(up && down); i++)
		{
			int[] rgb = screen();
			int top = pixel(rgb, 50, 56);
			int bottom = pixel(rgb, 50, 73);
			up |= top != bottom && top == pixel(rgb, 50, 60);
			down |= top != bottom && bottom == pixel(rgb, 50, 60);
		}
		assertTrue(up);
		assertTrue(down);
	}
}
