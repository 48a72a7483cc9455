/*
 * Drives the in-game menu's pages through the running MIDlet with key presses, checking
 * GameState.state page numbers after each step. A @Before step makes sure a game is walking on the
 * map with the menu closed, and starts a new game through MenuSteps when there is none. State
 * carries over between tests: items given, the endingSeen flag, gauge values and the chosen hero.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu's pages, opened from the map, as a player goes through them. The tests share one
 * game, in name order; the last quits to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@Before
	public void onTheMapWithTheMenuClosed()
	{
		// The first test in a JVM has no map yet, and neither does the title after a quit;
		// newGameToTheMap marks every story level played so that nothing starts.
		if (GameState.instance == null || GameState.screenMode != 4)
		{
			MenuSteps.newGameToTheMap();
		}
		// A test can end with the menu still open, so RIGHT_SOFT is pressed until screenState
		// leaves SCREEN_MENU.
		while (GameState.screenState == GameState.SCREEN_MENU)
		{
			MenuSteps.back();
		}
		MenuSteps.waitForWalking();
	}

	@Test
	public void a_everyTabOpensItsPageAndBackReturnsToTheWheelAndResumeToTheMap()
	{
		MenuSteps.openMenu();
		// tab, the page it opens, the page a confirm there opens (0: none)
		int[][] pages = { { 0, 31, 30 }, { 1, 31, 10 }, { 2, 31, 20 }, { 3, 31, 40 }, { 5, 50, 0 } };
		for (int i = 0; i < pages.length; i++)
		{
			MenuSteps.enterTab(pages[i][0]);
			assertEquals("tab " + pages[i][0], pages[i][1], GameState.state);
			// A row with 0 has no confirm step, so one back returns straight to the wheel (state
			// 0).
			if (pages[i][2] != 0)
			{
				MenuSteps.fire();
				assertEquals("tab " + pages[i][0] + ", confirmed", pages[i][2], GameState.state);
				MenuSteps.back();
				assertEquals(pages[i][1], GameState.state);
			}
			MenuSteps.back();
			assertEquals("back on the wheel from tab " + pages[i][0], 0, GameState.state);
		}
		// The system page: its first entry, then music (2) and help (3), each with back.
		MenuSteps.enterTab(6);
		assertEquals(60, GameState.state);
		for (int i = 0; i < 4; i++)
		{
			GameRunner.pressAction(GameRunner.UP);
		}
		MenuSteps.down();
		MenuSteps.down();
		MenuSteps.fire();
		assertEquals(61, GameState.state);
		// The current setting is recorded so the toggle check holds whether music started on or
		// off.
		boolean music = GameResources.musicOn;
		MenuSteps.fire();
		assertEquals("music toggled", !music, GameResources.musicOn);
		MenuSteps.fire();
		MenuSteps.back();
		assertEquals(60, GameState.state);
		MenuSteps.down();
		MenuSteps.fire();
		assertEquals("help", 61, GameState.state);
		MenuSteps.back();
		assertEquals(60, GameState.state);
		// Three UPs from the help entry (3) reach the first entry, and FIRE there resumes walking.
		for (int i = 0; i < 3; i++)
		{
			GameRunner.pressAction(GameRunner.UP);
		}
		MenuSteps.fire();
		assertEquals("resumed, walking again", 0, GameState.screenState);
	}

	@Test
	public void b_aFullTaskGaugeGivesItsRewardOnLeaving()
	{
		// With endingSeen set, tab 4 opens its page (state 70). Test e clears it and gets a
		// message on the wheel instead.
		GameState.endingSeen = true;
		MenuSteps.openMenu();
		MenuSteps.enterTab(4);
		assertEquals(70, GameState.state);
		int slot = GameMenuScreen.activeGauge;
		assertTrue(slot >= 0 && slot < 6);
		// The reward rows 23 to 28: a category 8 item, by number.
		int material = QuestManager.rewardTable[23 + slot][3];
		int before = Inventory.getItemCount(material);
		// The gauge is set full directly, and two frames let the game loop see it before back
		// leaves the page, where the reward is paid.
		GameMenuScreen.gaugeValues[slot] = 10;
		GameRunner.frames(2);
		MenuSteps.back();
		assertEquals(0, GameState.state);
		assertTrue("the reward was given", Inventory.getItemCount(material) > before);
	}

	@Test
	public void ba_theWalkingTasksGaugeGainsOnePointEvery300Steps()
	{
		int slot = GameMenuScreen.activeGauge;
		// Gauge 5 is made active and ticked directly. One point per 300 ticks gives 600 ticks two
		// points. The chosen slot is put back afterwards for later tests.
		GameMenuScreen.activeGauge = 5;
		GameMenuScreen.gaugeValues[5] = 0;
		for (int i = 0; i < 600; i++)
		{
			GameMenuScreen.tickGauges();
		}
		assertEquals(2, GameMenuScreen.gaugeValues[5]);
		GameMenuScreen.activeGauge = slot;
	}

	@Test
	public void c_equippingAWeaponRaisesAttackAndItCanBeTakenOffAndThrownAway()
	{
		QuestManager.giveReward(12);
		assertEquals(1, Inventory.countCat5);
		// getKind is read as the attack the weapon adds; the check after equipping uses it.
		int weaponValue = GameState.weapons[Inventory.slotsCat5[0]].getKind();
		Role hero = GameState.roles[0];
		// Attack is compared as the sum of base, weaponAttack and attackBuff, so the check holds
		// whichever part equipping changes.
		int attack = hero.attack + hero.weaponAttack + hero.attackBuff;
		MenuSteps.openMenu();
		MenuSteps.enterTab(1);
		MenuSteps.fire();
		assertEquals("hero 0's equipment", 10, GameState.state);
		assertEquals(0, BattleScreen.selectedSlot);
		// The presses select the weapon slot and open the list (state 11). The next two pick the
		// weapon and return to 10, taking it out of slotsCat5.
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("the list of hero 0's weapons", 11, GameState.state);
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals(10, GameState.state);
		assertEquals(attack + weaponValue, hero.attack + hero.weaponAttack + hero.attackBuff);
		assertEquals(0, Inventory.countCat5);

		// FIRE on the equipped slot, DOWN to the take-off entry, FIRE: the weapon returns to the
		// list and the attack falls back.
		MenuSteps.fire();
		MenuSteps.down();
		MenuSteps.fire();
		assertEquals("taken off", -1, Inventory.equippedSlots[0][0]);
		assertEquals(attack, hero.attack + hero.weaponAttack + hero.attackBuff);
		assertEquals(1, Inventory.countCat5);

		// Back into the slot's list, onto the weapon, DOWN to discard, then the question at state
		// 22 is confirmed.
		MenuSteps.fire();
		MenuSteps.fire();
		MenuSteps.fire();
		MenuSteps.down();
		MenuSteps.fire();
		assertEquals("the discard question", 22, GameState.state);
		MenuSteps.fire();
		assertEquals(11, GameState.state);
		assertEquals("thrown away", 0, Inventory.countCat5);
	}

	@Test
	public void d_aPotionUsedOnAHurtHeroHealsHimAndOneFewerIsLeft()
	{
		// Reward 0 given twice stacks on one goods entry with count 2, as the asserts show.
		QuestManager.giveReward(0);
		QuestManager.giveReward(0);
		assertEquals(1, Inventory.goodsCount);
		Item potion = GameState.craftItems[Inventory.goodsSlots[0]];
		assertEquals(2, potion.count);
		Role hero = GameState.roles[0];
		// Exactly 80 below the maximum, so the heal shows as the potion's getPower added to that
		// value.
		hero.hp = hero.maxHp - 80;
		MenuSteps.openMenu();
		MenuSteps.enterTab(2);
		MenuSteps.fire();
		assertEquals("the goods page", 20, GameState.state);
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("choosing the hero", 30, GameState.state);
		MenuSteps.fire();
		assertEquals(20, GameState.state);
		assertEquals(hero.maxHp - 80 + potion.getPower(), hero.hp);
		assertEquals(1, potion.count);
	}

	@Test
	public void e_theTasksNotOpenYetMessageShowsAboveTheMenu()
	{
		// With endingSeen cleared, tab 4 does not open: the menu stays on the wheel and shows a
		// message.
		GameState.endingSeen = false;
		MenuSteps.openMenu();
		MenuSteps.enterTab(4);
		assertEquals("still the wheel", 0, GameState.state);
		assertTrue(SceneRenderer.messageActive);
		// The box has opened: its middle is its fill.
		GameRunner.frames(6);
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 240);
		GameState.instance.paint(screen.getGraphics());
		int[] seen = new int[1];
		// The pixel at (120, 95) is compared with smileIcons[0]'s top-left pixel, both masked to
		// RGB so that alpha does not count.
		screen.getRGB(seen, 0, 1, 120, 95, 1, 1);
		int[] fill = new int[1];
		GameResources.smileIcons[0].getRGB(fill, 0, 1, 0, 0, 1, 1);
		assertEquals(fill[0] & 0xFFFFFF, seen[0] & 0xFFFFFF);
	}

	@Test
	public void f_backFromTheItemPageThatKey7OpenedGoesToTheMapAndTheMenuWorksAsBefore()
	{
		// KEY_NUM7 opens the item page straight from the map, so back skips the wheel and goes to
		// the map.
		GameRunner.press(javax.microedition.lcdui.Canvas.KEY_NUM7);
		assertEquals("the item page", 31, GameState.state);
		MenuSteps.back();
		assertEquals("straight back to the map", 0, GameState.screenState);
		MenuSteps.openMenu();
		MenuSteps.enterTab(0);
		assertEquals("the status page's hero list", 31, GameState.state);
		MenuSteps.back();
		assertEquals("back to the wheel", GameState.SCREEN_MENU, GameState.screenState);
		assertEquals(0, GameState.state);
	}

	@Test
	public void z_quitOnTheSystemPageGoesBackToTheTitleWhereANewGamePlaysTheOpeningAgain()
	{
		MenuSteps.openMenu();
		MenuSteps.enterTab(6);
		// Four DOWNs reach the quit entry; the first FIRE asks (state 61), and the second
		// confirms.
		for (int i = 0; i < 4; i++)
		{
			MenuSteps.down();
		}
		MenuSteps.fire();
		assertEquals(61, GameState.state);
		MenuSteps.fire();
		assertEquals(0, GameState.screenMode);
		assertEquals(0, GameState.state);
		GameRunner.frames(3);
		// After the quit the same MIDlet is still the emulator's current one, so newGame can run
		// on it.
		assertTrue(GameRunner.midletRunning());
		// A new game from here plays the opening again, to the first map.
		GameRunner.newGame();
		assertEquals(43, GameMap.mapId);
	}
}
