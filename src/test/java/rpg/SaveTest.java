/*
 * Checks that a save keeps the game by comparing one flat array of values read before saving with
 * the same array read after loading. The first test saves and loads directly through
 * GameResources, with the state scrambled in between. The second test saves in slot 1 through the
 * menus with simulated key presses, quits to the title and continues from there. The third opens a
 * slot that was never saved. giveThings builds the state, and a later test reuses the running game
 * only while screen mode is 4, so it still works when run alone.
 */
package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving from the in-game menu and continuing from the title. The tests share one game, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	/** The state a save must keep: money, place, hero, items, equipment, story flags and the said reward lines. */
	private static int[] snapshot()
	{
		// The first goods slot is read without a check, so snapshot needs at least one goods stack
		// owned. With nothing equipped, weapon is -1 and both weapon fields are recorded as -1
		// instead of indexing the array.
		Role hero = GameState.roles[0];
		int weapon = Inventory.equippedSlots[0][0];
		return new int[] { GameMap.mapId, GameState.players[0].x, GameState.players[0].y, GameResources.gold,
				hero.hp, hero.maxHp, hero.level, hero.attack + hero.weaponAttack, Role.roleTotal,
				Inventory.goodsCount, GameState.craftItems[Inventory.goodsSlots[0]].getNumber(), GameState.craftItems[Inventory.goodsSlots[0]].count,
				GameState.craftItems[Inventory.goodsSlots[0]].getPower(), Inventory.countCat5, Inventory.countCat8,
				weapon == -1 ? -1 : GameState.weapons[weapon].getNumber(), weapon == -1 ? -1 : GameState.weapons[weapon].getTextId(),
				Inventory.getItemCount(6), LevelScript.triggerFlags[5], QuestManager.getStep(),
				SceneRenderer.messageFlags[1], GameState.endingSeen ? 1 : 0 };
	}

	/** A potion stack, a weapon worn by hero 0, a spare weapon and some materials. */
	private static void giveThings()
	{
		QuestManager.giveReward(0);
		QuestManager.giveReward(0);
		QuestManager.giveReward(12);
		QuestManager.giveReward(13);
		QuestManager.giveReward(23);
		// The first weapon in the category-5 list goes into hero 0's first equipment slot. Its
		// kind becomes the hero's weapon attack and it is locked as worn. Its list entry is then
		// cleared and taken out by Inventory.removeAt.
		Inventory.equippedSlots[0][0] = Inventory.slotsCat5[0];
		GameState.roles[0].weaponAttack = GameState.weapons[Inventory.slotsCat5[0]].getKind();
		GameState.weapons[Inventory.slotsCat5[0]].setLocked(true);
		Inventory.slotsCat5[0] = -1;
		Inventory.removeAt(GameState.weapons, Inventory.slotsCat5, 0);
		GameResources.gold = 345;
		GameState.roles[0].hp = 99;
		LevelScript.triggerFlags[5] = 1;
		// A reward line said, and the story's end seen (the tasks open).
		SceneRenderer.messageFlags[1] = 1;
		GameState.endingSeen = true;
	}

	@Test
	public void a_aSavedGameReadBackEqualsWhatWasSaved()
	{
		MenuSteps.newGameToTheMap();
		giveThings();
		MenuSteps.openMenu();
		int[] saved = snapshot();
		// Slot 0 is written and read through GameResources directly, with no menu involved; both
		// calls report success as a boolean.
		assertTrue(GameResources.saveSnapshot(0));
		// Another state in between: spent money, used items, a hurt hero.
		GameResources.gold = 1;
		GameState.roles[0].hp = 1;
		// Resetting the bag and its tables means the arrays can match only if loadSnapshot
		// rebuilds the item lists itself.
		Inventory.init();
		Inventory.initTables();
		GameState.roles[0].weaponAttack = 0;
		LevelScript.triggerFlags[5] = 0;
		SceneRenderer.messageFlags[1] = 0;
		GameState.endingSeen = false;
		assertTrue(GameResources.loadSnapshot(0));
		assertArrayEquals(saved, snapshot());
		MenuSteps.back();
	}

	@Test
	public void b_saveInSlot1QuitAndContinueFromSlot1ResumesTheSameGame()
	{
		// The game left by the first test is reused only while it is still on the map (screen mode
		// 4); otherwise a new one is started and given the same things.
		if (GameState.instance == null || GameState.screenMode != 4)
		{
			MenuSteps.newGameToTheMap();
			giveThings();
		}
		// Hero 1 has joined: the party on the map is two.
		GameState.roles[1].setActive(true);
		MenuSteps.openMenu();
		// Menu tab 6, one step down and FIRE reach the save page (state 61). RIGHT then moves to
		// slot 1, and two FIREs choose and confirm it.
		MenuSteps.enterTab(6);
		MenuSteps.down();
		MenuSteps.fire();
		assertEquals("the save page", 61, GameState.state);
		GameRunner.pressAction(GameRunner.RIGHT);
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("saved", 1, GameState.pageMode);
		assertEquals(1, GameResources.timeData[2]);
		int[] saved = snapshot();
		MenuSteps.fire();
		MenuSteps.back();
		// From the menu, three steps down and two FIREs quit to the title (screen mode 0).
		for (int i = 0; i < 3; i++)
		{
			MenuSteps.down();
		}
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("the title", 0, GameState.screenMode);
		// Gold is zeroed after quitting, so a match after continuing can only come from the save
		// and not from what was left in memory.
		GameResources.gold = 0;

		// The continue page opens on slot 0, so one RIGHT puts the cursor on slot 1 before FIRE
		// loads it.
		openContinuePage();
		assertTrue("slot 1 has its thumbnail", GameResources.saveThumbnails[1] != null);
		GameRunner.pressAction(GameRunner.RIGHT);
		MenuSteps.fire();
		MenuSteps.waitForWalking();
		assertArrayEquals(saved, snapshot());
		assertTrue(Inventory.equippedSlots[0][0] != -1 && GameState.weapons[Inventory.equippedSlots[0][0]].isLocked());
		// Hero 1 was made active only before saving, so two actors on the map show that the party
		// itself came back from the save.
		assertEquals("the saved party walks the map", 2, GameState.actorCount);
		assertEquals(1, GameState.players[1].type);
		assertEquals(2, GameState.partySize);
	}

	@Test
	public void c_anEmptySlotShowsItsMessageAndLoadsNothing()
	{
		MenuSteps.toTheTitle();
		openContinuePage();
		// LEFT from slot 0 wraps the cursor round to slot 2.
		GameRunner.pressAction(GameRunner.LEFT);
		assertEquals(2, GameResources.cursorIndex);
		assertEquals("slot 2 was never saved", 0, GameResources.timeData[4]);
		int screen = GameState.screenMode;
		// FIRE on an empty slot sets selection to 1 and shows the message, while both the page
		// state and the screen mode stay as they were.
		MenuSteps.fire();
		assertEquals(1, GameState.selection);
		assertEquals(2, GameState.state);
		assertEquals(screen, GameState.screenMode);
		MenuSteps.fire();
		assertEquals("any key closes the message", 0, GameState.selection);
		// RIGHT_SOFT then backs out of the save slots to the title menu (state 0).
		GameRunner.pressAndSettle(GameRunner.RIGHT_SOFT);
		assertEquals(0, GameState.state);
	}

	private static void openContinuePage()
	{
		// The title cursor is moved right until it reaches item 1. Its left soft key then opens
		// the save slots with the cursor reset to 0.
		while (GameResources.cursorIndex != 1)
		{
			GameRunner.pressAction(GameRunner.RIGHT);
		}
		GameRunner.pressAndSettle(GameRunner.LEFT_SOFT);
		assertEquals("the save slots", 2, GameState.state);
		assertEquals(0, GameResources.cursorIndex);
	}
}
