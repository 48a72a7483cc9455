/*
 * Drives story levels and quests through real frames and waits, reading LevelScript, QuestManager
 * and GameState to see what each level did. warp forces the trigger flags so that only the named
 * levels can still run, clears any message, changes map, then waits for the load and the reveal;
 * questAt sets the quest states directly. The first three tests lean on each other's leftovers: b
 * closes the dialog that a's level reaches, and c needs dialog 1, which b waited for, still open.
 * Later tests set up their own map and quest state, but all run in the one game.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story levels (LevelScript) and the quest chain (QuestManager) through the running MIDlet. The
 * tests share one new game, in name order: it plays its first levels by itself; the later tests
 * come to a level's map (warp) with the levels before it marked played, as the story would have
 * left them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
	@BeforeClass
	public static void startGame()
	{
		// Started once for the whole class, because level 0 plays by itself at the start of a new
		// game and the first test must see it.
		GameRunner.newGame();
	}

	/** Map mapId with the leader at (x, y): every level played but the ones named, no message showing. */
	private static void warp(final int mapId, int x, int y, int facing, int... toPlay)
	{
		// A flag of 1 marks a level played and -1 unplayed. Setting every flag to 1 and then only
		// the named ones to -1 leaves just those levels able to start.
		for (int i = 0; i < LevelScript.triggerFlags.length; i++)
		{
			LevelScript.triggerFlags[i] = 1;
		}
		for (int level : toPlay)
		{
			LevelScript.triggerFlags[level] = -1;
		}
		// A fade, a hidden leader or a message left by an earlier test is cleared, so the new map
		// starts from plain walking.
		LevelScript.fadingOut = false;
		GameState.players[0].hidden = false;
		SceneRenderer.stopMessage();
		GameState.changeMap(mapId, x, y, facing);
		// Waits until the change has finished on the wanted map, with the load neither pending nor
		// running, before counting the reveal frames.
		GameRunner.waitFor("map " + mapId, () -> GameState.screenMode == 4 && GameMap.mapId == mapId && !GameState.mapLoadPending && !GameState.mapLoading);
		// The reveal.
		GameRunner.frames(12);
	}

	/** Quest step 0..14 active, the steps before it done. */
	private static void questAt(int step)
	{
		for (int i = 0; i < QuestManager.states.length; i++)
		{
			// State 2 is done, 1 active and 0 not started. For step 6, entries 0 to 5 become 2,
			// entry 6 becomes 1 and the rest 0.
			QuestManager.states[i] = (byte) (i < step ? 2 : i == step ? 1 : 0);
		}
		QuestManager.setStep((byte) step);
	}

	private static void waitForDialog(final int textId)
	{
		// Compares the shown dialog with row textId of text table 32, using the 30000 timeout
		// because a level reaches its dialogs only as its scene plays on.
		GameRunner.waitFor("dialog " + textId, 30000, () -> SceneRenderer.getText(32, textId).equals(GameState.dialogText));
	}

	/** How many of goods number id the bag holds. */
	private static int goods(int id)
	{
		// Scans every goods slot, skipping empty (-1) ones, and returns the count of the first
		// stack with that number, or 0 when none matches.
		for (int i = 0; i < Inventory.goodsSlots.length; i++)
		{
			if (Inventory.goodsSlots[i] != -1 && GameState.craftItems[Inventory.goodsSlots[i]].getNumber() == id)
			{
				return GameState.craftItems[Inventory.goodsSlots[i]].count;
			}
		}
		return 0;
	}

	@Test
	public void a_aNewGamePlaysLevel0OnMap43ByItselfAndItsEndTakesThePartyToMap42WhereLevel1Starts()
	{
		assertEquals(43, GameMap.mapId);
		// Screen state 10 is a level running; the later tests show 11 as its dialog, 6 as the
		// exit's dialog and 0 as plain walking.
		GameRunner.waitFor("level 0", 30000, () -> GameState.screenState == 10 && LevelScript.levelId == 0);
		assertEquals("level 0 is marked played", 1, LevelScript.triggerFlags[0]);
		assertEquals("its NPC, in slot 3 for the intro fade", 25, GameState.npcs[3].type);
		GameRunner.waitFor("map 42", 60000, () -> GameMap.mapId == 42 && GameState.screenState == 10);
		assertEquals("level 1 starts there by itself", 1, LevelScript.levelId);
		assertEquals("where level 0's follow-up put the leader", 465, GameState.players[0].x);
		assertEquals(150, GameState.players[0].y);
	}

	@Test
	public void b_aLevelsDialogWaitsForFireAndTheLevelGoesOnAfterIt()
	{
		waitForDialog(0);
		assertEquals("the dialog holds the level", 11, GameState.screenState);
		GameRunner.frames(10);
		assertEquals(11, GameState.screenState);
		// FIRE clears the dialog text at once, and the running level then goes on to its next
		// dialog.
		GameRunner.pressAction(GameRunner.FIRE);
		assertNull(GameState.dialogText);
		assertEquals("the level goes on", 10, GameState.screenState);
		waitForDialog(1);
	}

	@Test
	public void c_noLevelStartsWhileAnotherRunsOrItsDialogIsOpen()
	{
		// Level 27's place on map 42, once level 2 has played: the leader left of x 420.
		LevelScript.triggerFlags[2] = 1;
		// At x 300 with flag 2 set, level 27 could start. Its flag staying -1 shows that level 1
		// and its open dialog hold it back.
		GameState.players[0].x = 300;
		GameRunner.frames(10);
		assertEquals("dialog 1 is still open", 11, GameState.screenState);
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.frames(10);
		assertEquals("level 1 still runs", 1, LevelScript.levelId);
		assertEquals(-1, LevelScript.triggerFlags[27]);
		// The leader and flag 2 are put back, so this test leaves level 1 as it found it.
		GameState.players[0].x = 465;
		LevelScript.triggerFlags[2] = -1;
	}

	@Test
	public void d_theClosedExitOfMap42StopsTheLeaderWithItsDialogAndNoLevelStartsMeanwhile()
	{
		questAt(0);
		warp(42, 80, 200, 2);
		// Quest 0 is still active, so walking left into the map's west exit stops the leader with
		// dialog 13 instead of changing the map.
		GameRunner.hold(GameRunner.LEFT, 12);
		waitForDialog(13);
		assertEquals("the exit's dialog, over walking", 6, GameState.screenState);
		assertTrue("the leader stopped outside the exit", GameState.players[0].x >= 53);
		// Level 27 could start here (flag 2 set, x < 420), but not while the dialog shows.
		LevelScript.triggerFlags[27] = -1;
		GameRunner.frames(10);
		// The flag set to -1 stays -1, so no level started while screen state 6 held the screen.
		assertEquals(-1, LevelScript.triggerFlags[27]);
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.waitFor("level 27", () -> LevelScript.levelId == 27 && GameState.screenState == 10);
	}

	@Test
	public void e_level5CompletesQuest0AndShowsTheNextQuestsBannerAndAVillagersLineGivesItsReward()
	{
		questAt(0);
		// Only level 5 is left unplayed on map 45; once it starts, quest 0 is completed within a
		// few frames.
		warp(45, 118, 300, 0, 5);
		GameRunner.waitFor("level 5", () -> LevelScript.levelId == 5);
		GameRunner.frames(3);
		assertEquals("quest 0 done", 2, QuestManager.states[0]);
		assertEquals("quest 1 comes next", 1, QuestManager.getStep());
		assertEquals(1, QuestManager.states[1]);
		assertTrue("its banner", SceneRenderer.messageActive);
		waitForDialog(14);
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.waitFor("the level's end", () -> GameState.screenState == 0);
		GameRunner.waitFor("the banner's end", () -> !SceneRenderer.messageActive);
		// The villager in front (its line, text 33 row 1, is event 11: 5 of goods 3).
		int before = goods(3);
		GameRunner.pressAction(GameRunner.FIRE);
		assertTrue(SceneRenderer.messageActive);
		// rewardTable[11][1] is the amount event 11 gives; the next two presses check that talking
		// again adds nothing.
		assertEquals(before + QuestManager.rewardTable[11][1], goods(3));
		// Said again, the line gives no more.
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.pressAction(GameRunner.FIRE);
		assertTrue(SceneRenderer.messageActive);
		assertEquals(before + QuestManager.rewardTable[11][1], goods(3));
		GameRunner.pressAction(GameRunner.FIRE);
	}

	@Test
	public void f_aLevelDoesNotStartAgainOnceItsFlagIsSet()
	{
		// Level 5's condition (map 45, level 31 played) still holds.
		GameRunner.frames(10);
		// Flag 5 was set by the previous test, so 10 frames of walking leave screen state at 0.
		assertEquals(0, GameState.screenState);
		assertEquals(1, LevelScript.triggerFlags[5]);
	}

	@Test
	public void g_theExitOfMap42OpensOnceQuest0IsDoneAndLeadsToMap41()
	{
		// Quest 0 was completed by test e and no questAt call resets it, so the same walk that
		// test d blocked now changes the map.
		warp(42, 80, 200, 2);
		GameRunner.hold(GameRunner.LEFT, 12);
		GameRunner.waitFor("map 41", () -> GameMap.mapId == 41 && GameState.screenMode == 4 && !GameState.mapLoading);
		assertNull(GameState.dialogText);
		assertEquals("at the exit's place", 56, GameState.players[0].x);
		assertEquals(200, GameState.players[0].y);
	}

	@Test
	public void h_level16GivesQuestItem9WhichCompletesStep6AndOpensTheNextWorldMapPlace()
	{
		questAt(6);
		// Only level 16 is unplayed on map 7 with step 6 active. The quest item it gives completes
		// step 6 and activates step 7.
		warp(7, 116, 80, 1, 16);
		GameRunner.waitFor("level 16", () -> LevelScript.levelId == 16);
		GameRunner.frames(3);
		assertEquals(1, Inventory.getItemCount(9));
		assertEquals(2, QuestManager.states[6]);
		assertEquals(7, QuestManager.getStep());
		assertEquals(1, QuestManager.states[7]);
		assertEquals("step 7 opens the world map's sixth place", 6, LevelSelect.unlockedPlaces);
	}

	@Test
	public void i_theLastStepsEndLeavesNoStepToFollowAndTheGameGoesOn()
	{
		questAt(14);
		// Level 26, the one that completes step 14, has played.
		LevelScript.levelId = 26;
		GameRunner.frames(3);
		assertEquals(2, QuestManager.states[14]);
		assertEquals(15, QuestManager.getStep());
		final int tick = GameState.frameTick;
		// frameTick rising by more than 5 shows the game loop did not stop once no step followed.
		GameRunner.waitFor("more frames", () -> GameState.frameTick > tick + 5);
	}

	@Test
	public void ia_theLastSceneEndsBackOnTheMapWalkingAndOpensTheTasks()
	{
		// Level 29 is the last scene. Its end sets endingSeen, which lets menu tab 4 open the task
		// page (state 70).
		warp(2, 130, 85, 1, 29);
		GameRunner.waitFor("level 29", () -> LevelScript.levelId == 29 && GameState.screenState == 10);
		waitForDialog(54);
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.waitFor("walking again", () -> GameState.screenState == 0);
		GameRunner.frames(5);
		assertEquals("the scene is over", 0, GameState.screenState);
		assertTrue(GameState.endingSeen);
		MenuSteps.openMenu();
		MenuSteps.enterTab(4);
		assertEquals("the task page", 70, GameState.state);
		// The first back leaves the task page and the second closes the menu.
		MenuSteps.back();
		MenuSteps.back();
	}

	@Test
	public void j_walkingIntoItsPlacePlaysLevel6WhereHero2JoinsAndTheStoryGoesOnToMap47()
	{
		questAt(1);
		// Levels 6 and 7 are left to play: 6 starts when the leader walks into its place, and its
		// end leads to 7 on map 47.
		warp(41, 145, 240, 0, 6, 7);
		// The short hold does not reach level 6's place, so its flag stays -1. UP is then held
		// down until the level starts.
		GameRunner.hold(GameRunner.UP, 4);
		assertEquals("not yet in its place", -1, LevelScript.triggerFlags[6]);
		int up = GameState.instance.getKeyCode(GameRunner.UP);
		GameState.instance.keyPressed(up);
		GameRunner.waitFor("level 6", () -> LevelScript.levelId == 6);
		GameState.instance.keyReleased(up);
		assertTrue("it started in its place", GameState.players[0].y < 206);
		waitForDialog(16);
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.waitFor("the level's end", () -> GameState.screenState == 0);
		// The rest of that frame.
		GameRunner.frames(1);
		assertTrue("hero 2 joined", GameState.roles[2].isActive());
		assertFalse(GameState.roles[0].isActive());
		// With hero 2 the only active hero, the single actor on the map takes type 2.
		assertEquals("the party on the map is hero 2", 2, GameState.players[0].type);
		assertEquals(1, GameState.actorCount);
		assertFalse(GameState.players[0].hidden);
		GameRunner.waitFor("level 7 on map 47", () -> GameMap.mapId == 47 && LevelScript.levelId == 7);
		// At level 7 hero 1 leads again, with hero 2 as the second actor, so the party is back to
		// two.
		assertEquals("hero 1 leads", 1, GameState.players[0].type);
		assertEquals("hero 2 is the second member", 2, GameState.players[1].type);
		assertEquals(2, GameState.actorCount);
	}
}
