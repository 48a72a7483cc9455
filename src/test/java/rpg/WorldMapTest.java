package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * World map travel through the running MIDlet: the right soft key opens it from the map, LEFT and
 * RIGHT move along the places the story has unlocked (LevelSelect.unlockedPlaces), FIRE fades to black and
 * the party arrives on the chosen place's map. The tests share one new game, in name order, with
 * the story levels marked played so that none starts; the quest is set as the story would set it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest
{
	@BeforeClass
	public static void startGame()
	{
		GameRunner.newGame();
		// Flag 1 marks every story level as played, so none starts on arrival.
		for (int i = 0; i < LevelScript.triggerFlags.length; i++)
		{
			LevelScript.triggerFlags[i] = 1;
		}
		LevelScript.fadingOut = false;
		GameState.players[0].hidden = false;
	}

	/** Quest step 0..14 active, the steps before it done, and the places it unlocks. */
	private static void questAt(int step, int places)
	{
		for (int i = 0; i < QuestManager.states.length; i++)
		{
			// Steps before step are 2 (done), step itself 1 (active), later ones 0; for step 3: 2,
			// 2, 2, 1, 0...
			QuestManager.states[i] = (byte) (i < step ? 2 : i == step ? 1 : 0);
		}
		QuestManager.setStep((byte) step);
		// places is a count of unlocked places, e.g. 3 at step 3 and 5 at step 6.
		LevelSelect.unlockedPlaces = places;
	}

	private static void warp(final int mapId, int x, int y)
	{
		GameState.changeMap(mapId, x, y, 1);
		waitForMap(mapId);
	}

	private static void waitForMap(final int mapId)
	{
		GameRunner.waitFor("map " + mapId, () -> GameState.screenMode == 4 && GameState.screenState == 0 && GameMap.mapId == mapId);
		// The reveal.
		GameRunner.frames(12);
	}

	private static void open()
	{
		GameRunner.press(GameRunner.RIGHT_SOFT);
		assertEquals("the world map is open", GameState.SCREEN_WORLD_MAP, GameState.screenState);
		assertTrue(GameState.worldMapOpen);
	}

	/** RIGHT, then the four frames of the row's slide. */
	private static void right(int times)
	{
		for (int i = 0; i < times; i++)
		{
			GameRunner.pressAction(GameRunner.RIGHT);
			GameRunner.frames(4);
		}
	}

	@Test
	public void a_theWorldMapTakesThePartyToTheChosenPlaceAfterTheFade()
	{
		// Step 3 unlocks three places: 41 (the first map's region), 47 and 46.
		questAt(3, 3);
		warp(43, 128, 100);
		open();
		// The world map is left to finish opening before it is painted.
		GameRunner.frames(12);
		Image screen = Image.createImage(240, 240);
		GameState.instance.paint(screen.getGraphics());
		int[] seen = new int[1];
		// The cursor's icon covers (115, 200); its colour must equal the icon image's first pixel.
		screen.getRGB(seen, 0, 1, 115, 200, 1, 1);
		int[] icon = new int[1];
		GameResources.loadImage(14, "f").getRGB(icon, 0, 1, 0, 0, 1, 1);
		assertEquals("the world map's cursor icon is drawn", icon[0] & 0xFFFFFF, seen[0] & 0xFFFFFF);
		// The cursor starts on the party's place (41 for map 43), so one RIGHT selects 47.
		right(1);
		GameRunner.pressAction(GameRunner.FIRE);
		assertEquals("confirm starts the fade to black", 1, ScreenTransition.kind);
		assertEquals("the world map stays until the fade ends", 43, GameMap.mapId);
		waitForMap(47);
		PartyMember leader = GameState.players[0];
		assertEquals(430, leader.x);
		assertEquals(260, leader.y);
		assertEquals("facing left", 2, leader.heading);
		assertFalse(GameState.worldMapOpen);
		assertNull("the world map was reset", LevelSelect.getCurrentLevel());
	}

	@Test
	public void b_onlyUnlockedPlacesCanBeReachedAndRightSoftClosesTheWorldMap()
	{
		questAt(0, 0);
		warp(47, 430, 260);
		// With no place unlocked the right soft key does not open the world map.
		GameRunner.press(GameRunner.RIGHT_SOFT);
		assertEquals("no place is unlocked: the party walks on", 0, GameState.screenState);
		// Step 6 unlocks five places: 41, 47, 46, 0 and 3.
		questAt(6, 5);
		open();
		right(1);
		GameRunner.press(GameRunner.RIGHT_SOFT);
		// The right soft key closes without travel, even with the cursor moved.
		assertEquals("closed where the party stands", 0, GameState.screenState);
		assertFalse(GameState.worldMapOpen);
		assertEquals(47, GameMap.mapId);
		assertEquals(430, GameState.players[0].x);
		open();
		// Six RIGHT presses from 47 pass the end of five places; the cursor stops on the last one
		// (map 3) and does not wrap.
		right(6);
		GameRunner.pressAction(GameRunner.FIRE);
		waitForMap(3);
		assertEquals("the last unlocked place, map 3", 320, GameState.players[0].x);
		assertEquals(432, GameState.players[0].y);
	}

	@Test
	public void b_aPartyLandedInAClosedExitIsNotHeldUntilItWalksIntoIt()
	{
		// Map 46's landing (430, 450) is in its exit closed until quest 5 (400, 450, 50, 30).
		questAt(3, 3);
		warp(47, 430, 260);
		open();
		right(1);
		GameRunner.pressAction(GameRunner.FIRE);
		waitForMap(46);
		// Five frames with no key: landing inside the closed exit alone shows no dialog.
		GameRunner.frames(5);
		assertNull("no dialog on arrival", GameState.dialogText);
		// Holding DOWN walks into the closed exit: state 6 holds the party at y 450.
		GameRunner.hold(GameRunner.DOWN, 2);
		assertEquals("walking into it is held", 6, GameState.screenState);
		assertEquals(450, GameState.players[0].y);
		// FIRE dismisses the hold so that UP can walk away.
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.hold(GameRunner.UP, 3);
		assertEquals("the party walks away", 0, GameState.screenState);
		assertTrue(GameState.players[0].y < 450);
	}

	@Test
	public void c_theWorldMapStillDrawsOnceTheQuestChainIsOver()
	{
		// Step 15 lies past the last step, 14, with ten places unlocked.
		questAt(15, 10);
		open();
		// Painting without throwing is the check here.
		GameState.instance.paint(Image.createImage(240, 240).getGraphics());
		GameRunner.press(GameRunner.RIGHT_SOFT);
		assertFalse(GameState.worldMapOpen);
	}
}
