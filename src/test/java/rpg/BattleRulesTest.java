/*
 * Each test restarts at the title with BattleSteps.party, starts a battle as a story scene does,
 * drives it with key presses through GameRunner, and checks the static GameState, Role, Attacker
 * and menu fields it leaves. Stats are changed only while the fight is paused on the command
 * carousel (BattleSteps.pause, then resume), so no blow lands between the change and the check.
 * Private fields (defenseBuff, chosenTarget, messageText) are read or set by reflection. Most
 * tests end with BattleSteps.leave, which changes the screen from the battle; the lost-battle test
 * leaves through its fail screen instead.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Battles started as the story's scenes start them (GameState.startBattle), from the title: the
 * lost battle, the tutorial battle, and the rules the fights rest on.
 */
public class BattleRulesTest
{
	@Test
	public void weakenedHeroesLoseAndTheFailScreenLeadsToTheTitle()
	{
		BattleSteps.party(false);
		// With 5 hp, the lone hero falls in battle 34, so state 7, the fail screen, follows.
		GameState.roles[0].hp = 5;
		BattleSteps.battle(34);
		BattleSteps.waitForState(7);
		// The fail screen's key is pressed only after failTimer passes 90, the point this wait
		// calls input on the fail screen.
		GameRunner.waitFor("input on the fail screen", new GameRunner.Condition() { public boolean holds() { return GameState.failTimer > 90; } });
		GameRunner.press(BattleSteps.KEY_5);
		assertEquals(0, GameState.screenMode);
		assertEquals(0, GameState.state);
		assertFalse(GameState.inBattle);
	}

	@Test
	public void theTutorialBattlePlaysItsStepsAndHandsOverToTheFight()
	{
		BattleSteps.party(true);
		// As the story's scene 27 starts it.
		GameState.startBattle(1, 35, true);
		GameRunner.waitFor("the tutorial battle", new GameRunner.Condition() { public boolean holds() { return GameState.screenMode == 9 && GameState.state == 20; } });
		// The steps wait for keys 2, 3 and 1 (the heroes), then 9 (the menu); each tip closes on 5.
		int[] keys = { BattleSteps.KEY_2, BattleSteps.KEY_3, BattleSteps.KEY_1, BattleSteps.KEY_9 };
		int tips = 0;
		long end = System.currentTimeMillis() + 60000;
		// The loop is bounded by a 60 second deadline and ends once screenMode leaves 9; state 21
		// is a tip, closed with key 5.
		for (int k = 0; GameState.screenMode == 9 && System.currentTimeMillis() < end; k++)
		{
			if (GameState.state == 21)
			{
				tips++;
				GameRunner.press(BattleSteps.KEY_5);
			}
			else
			{
				// Cycling through all four keys means whichever key the current step waits for
				// comes within four presses.
				GameRunner.press(keys[k % keys.length]);
			}
		}
		// Screen mode 5 is the fight, which battle 35 enters with three monsters.
		assertEquals(5, GameState.screenMode);
		assertEquals("the eight tips", 8, tips);
		BattleSteps.waitForFight();
		assertEquals(3, GameState.enemyCount);
		BattleSteps.leave();
	}

	@Test
	public void aMonsterSkillHitsHarderTheHigherItsLevelAboveTheHero() throws Exception
	{
		BattleSteps.party(false);
		BattleSteps.battle(0);
		BattleSteps.pause();
		final Role hero = GameState.roles[0];
		// The hero stands still (speed 0) with no defence; monster 1 too, monster 0 acts when told.
		hero.speed = 0;
		hero.defense = 0;
		hero.accuracy = 0;
		hero.maxHp = 999;
		GameState.enemies[1].speed = 0;
		Attacker monster = GameState.enemies[0];
		monster.speed = 0;
		monster.power = 100;
		// Power 100 hits for 120 at an equal level, and each level the monster stands above the
		// hero adds 30: gap 1 gives 150, gap 2 gives 180.
		int[] expected = { 120, 150, 180 };
		for (int gap = 0; gap < 3; gap++)
		{
			hero.hp = 999;
			monster.level = hero.level + gap;
			monster.targetIndex = 0;
			monster.startSkill((byte) 9);
			BattleSteps.resume();
			// The hit has landed once hp drops below 999 and the hero is back in state 0.
			GameRunner.waitFor("the hit", new GameRunner.Condition() { public boolean holds() { return hero.hp < 999 && hero.state == 0; } });
			assertEquals("level gap " + gap, 999 - expected[gap], hero.hp);
			GameRunner.waitFor("the monster home", new GameRunner.Condition() { public boolean holds() { return GameState.enemies[0].state == 0; } });
			// Pausing again lets the next round's level and hp be set with nobody moving.
			BattleSteps.pause();
		}
		// A defence buff (the support skill's 60% of defence) takes its part off the hit.
		java.lang.reflect.Field buff = Role.class.getDeclaredField("defenseBuff");
		buff.setAccessible(true);
		// defenseBuff is private, so it is set by reflection.
		buff.setInt(hero, 60);
		hero.hp = 999;
		monster.level = hero.level;
		monster.targetIndex = 0;
		monster.startSkill((byte) 9);
		BattleSteps.resume();
		GameRunner.waitFor("the hit", new GameRunner.Condition() { public boolean holds() { return hero.hp < 999 && hero.state == 0; } });
		// The equal-level hit of 120 less the buff's 60: 999 - 120 + 60 = 939.
		assertEquals("the buff's 60 off", 999 - 120 + 60, hero.hp);
		BattleSteps.leave();
	}

	@Test
	public void escapeOnlyWorksBelowTheBattleLimit()
	{
		BattleSteps.party(true);
		BattleSteps.battle(29);
		BattleSteps.tryEscape();
		// State 8 with fightPhase 1 is the refused escape: the turn is spent and the fight resumes
		// in state 1.
		assertEquals(8, GameState.state);
		assertEquals("battle 29 cannot be left", 1, GameState.fightPhase);
		BattleSteps.waitForState(1);
		assertEquals("the turn is lost, the fight goes on", 5, GameState.screenMode);
		BattleSteps.leave();
		BattleSteps.party(true);
		BattleSteps.battle(28);
		// Hero 1 escapes only below battle 27.
		GameRunner.press(BattleSteps.KEY_2);
		assertEquals(1, BattleScreen.selectedSlot);
		BattleSteps.tryEscape();
		assertEquals(8, GameState.state);
		assertEquals("hero 1 cannot leave battle 28", 1, GameState.fightPhase);
		BattleSteps.waitForState(1);
		BattleSteps.leave();
	}

	@Test
	public void theBattleIsWonOnlyWhenEveryMonsterIsDown()
	{
		BattleSteps.party(false);
		BattleSteps.battle(0);
		BattleSteps.pause();
		GameState.roles[0].speed = 0;
		GameState.enemies[1].speed = 0;
		// State 13 is the fallen state; the fight counts it in Attacker.fallenCount.
		GameState.enemies[0].setState((byte) 13);
		BattleSteps.resume();
		GameRunner.waitFor("monster 0 down", new GameRunner.Condition() { public boolean holds() { return Attacker.fallenCount == 1; } });
		// Ten more frames give the battle time to end, if it wrongly would, before state 1 is
		// checked.
		GameRunner.frames(10);
		assertEquals("one monster still stands", 1, GameState.state);
		BattleSteps.pause();
		GameState.enemies[1].setState((byte) 13);
		BattleSteps.resume();
		BattleSteps.waitForState(6);
		assertEquals(2, Attacker.fallenCount);
		BattleSteps.leave();
	}

	/** Battle 0 won by its two monsters falling, with task activeGauge drawn. */
	private static void winWithTask(int activeGauge)
	{
		// activeGauge picks which of GameMenuScreen.gaugeValues the battle adds to; winWithTask
		// sets it before the battle starts.
		GameMenuScreen.activeGauge = activeGauge;
		BattleSteps.party(false);
		BattleSteps.battle(0);
		BattleSteps.pause();
		GameState.enemies[0].setState((byte) 13);
		GameState.enemies[1].setState((byte) 13);
		BattleSteps.resume();
		BattleSteps.waitForWin();
		BattleSteps.leave();
	}

	@Test
	public void taskGauge3CountsTheBattlesWonAndGauge4TheMonstersThatFall()
	{
		// The gauges are static and outlast earlier tests, so both start from 0 here.
		GameMenuScreen.gaugeValues[3] = 0;
		GameMenuScreen.gaugeValues[4] = 0;
		winWithTask(3);
		assertEquals("one battle won", 1, GameMenuScreen.gaugeValues[3]);
		assertEquals(0, GameMenuScreen.gaugeValues[4]);
		winWithTask(4);
		assertEquals("its two monsters fell", 2, GameMenuScreen.gaugeValues[4]);
		assertEquals(1, GameMenuScreen.gaugeValues[3]);
		// Reset to -1 so battles in later tests add to no gauge.
		GameMenuScreen.activeGauge = -1;
	}

	@Test
	public void aHeroAtNoHpIsDownAndNeverActs()
	{
		BattleSteps.party(true);
		Role hero = GameState.roles[1];
		hero.hp = 0;
		// With mp at 50, any MP regained or spent by an action would show in the check below.
		hero.mp = 50;
		BattleSteps.battle(0);
		// The monsters outlast the wait.
		for (int i = 0; i < GameState.enemyCount; i++)
		{
			// 999 hp keeps the monsters standing through the 60 frames, so the battle stays in
			// state 1.
			GameState.enemies[i].hp = 999;
		}
		GameRunner.frames(60);
		assertEquals("down", 13, hero.state);
		assertEquals("no MP back, no action", 50, hero.mp);
		// A fighterKinds entry of -1 marks hero 1 as taking no part.
		assertEquals(-1, GameState.fighterKinds[1]);
		assertEquals("the others fight on", 1, GameState.state);
		BattleSteps.leave();
	}

	/** The monster the hero will attack, as the target choice set it. */
	private static int target(Role hero) throws Exception
	{
		// chosenTarget is private to Role, so it is read by reflection.
		java.lang.reflect.Field field = Role.class.getDeclaredField("chosenTarget");
		field.setAccessible(true);
		return field.getInt(hero);
	}

	/** From the fight: the tactics' first entry, the target choice (state 4). */
	private static void chooseTarget()
	{
		BattleSteps.pause();
		// Page state 15 is the tactics list; its first row leads to the target choice in state 4.
		BattleSteps.openOnCarousel(15);
		GameRunner.press(BattleSteps.KEY_5);
		BattleSteps.waitForState(4);
	}

	@Test
	public void theTargetChoiceRunsOverTheLivingMonsters() throws Exception
	{
		BattleSteps.party(false);
		BattleSteps.battle(0);
		// Everyone stands still: no blow changes the monsters meanwhile.
		Role hero = GameState.roles[0];
		hero.speed = 0;
		for (int i = 0; i < GameState.enemyCount; i++)
		{
			GameState.enemies[i].speed = 0;
		}
		chooseTarget();
		// From monster 0, DOWN moves the choice to monster 1.
		GameRunner.pressAction(GameRunner.DOWN);
		GameRunner.press(BattleSteps.KEY_5);
		assertEquals("DOWN, then FIRE: monster 1", 1, target(hero));
		assertEquals("the tactics' first row: tactic 1, the chosen monster", 1, hero.getTactic());
		// The second row is tactic 0, the hero's own choice.
		BattleSteps.pause();
		BattleSteps.openOnCarousel(15);
		GameRunner.pressAction(GameRunner.DOWN);
		GameRunner.press(BattleSteps.KEY_5);
		assertEquals(0, hero.getTactic());
		GameRunner.press(GameRunner.RIGHT_SOFT);
		BattleSteps.waitForState(0);
		BattleSteps.resume();
		// Monster 0 falls.
		BattleSteps.pause();
		GameState.enemies[0].hp = 0;
		// hp 0 alone is not enough; checkDeath moves the monster to its fallen state.
		GameState.enemies[0].checkDeath();
		BattleSteps.resume();
		GameRunner.waitFor("monster 0 down", new GameRunner.Condition() { public boolean holds() { return Attacker.fallenCount == 1; } });
		chooseTarget();
		GameRunner.pressAction(GameRunner.DOWN);
		GameRunner.press(BattleSteps.KEY_5);
		// With monster 0 down, the choice skips it, so DOWN from the start still lands on monster
		// 1.
		assertEquals("monster 0 has fallen: monster 1 alone is chosen", 1, target(hero));
		BattleSteps.leave();
	}

	@Test
	public void anItemGoesToTheHeroWhoChoseItAfterBackFromThePartyChoice()
	{
		BattleSteps.party(true);
		GameState.partySize = 3;
		Inventory.addItem(GameResources.itemTable[0]);
		// The goods list is rebuilt so the battle's item grid shows the item just added.
		Inventory.goodsSlots = Inventory.buildList(Inventory.goodsSlots);
		BattleSteps.battle(0);
		// Nobody acts meanwhile, so the item waits with the hero who will use it.
		for (int i = 0; i < 3; i++)
		{
			GameState.roles[i].speed = 0;
		}
		for (int i = 0; i < GameState.enemyCount; i++)
		{
			GameState.enemies[i].speed = 0;
		}
		BattleSteps.pause();
		BattleSteps.openOnCarousel(5);
		GameRunner.press(BattleSteps.KEY_5);
		// State 9 is the party choice, where the item's user is picked.
		BattleSteps.waitForState(9);
		// The party choice moves to hero 1, then back to the item grid and the item again.
		GameRunner.pressAction(GameRunner.DOWN);
		assertEquals(1, BattleScreen.selectedSlot);
		GameRunner.press(GameRunner.RIGHT_SOFT);
		BattleSteps.waitForState(5);
		GameRunner.press(BattleSteps.KEY_5);
		BattleSteps.waitForState(9);
		GameRunner.press(BattleSteps.KEY_5);
		BattleSteps.waitForState(1);
		// pendingTarget stays -1 for a hero who has no item waiting.
		assertTrue("hero 0 uses it", GameState.roles[0].pendingTarget != -1);
		assertEquals(-1, GameState.roles[1].pendingTarget);
		BattleSteps.leave();
	}

	@Test
	public void theSkillBannerNamesTheSkillOfTheHeroWhoActs() throws Exception
	{
		BattleSteps.party(true);
		BattleSteps.battle(0);
		GameRunner.press(BattleSteps.KEY_2);
		assertEquals(1, BattleScreen.selectedSlot);
		// Key 5: hero 1's skill of slot 1, and its banner.
		GameRunner.press(BattleSteps.KEY_5);
		// messageText is a private static field, so it is read by reflection with a null receiver.
		java.lang.reflect.Field text = SceneRenderer.class.getDeclaredField("messageText");
		text.setAccessible(true);
		// Text 17's row for hero 1's job is the banner of the skill key 5 started.
		assertEquals(SceneRenderer.getText(17, GameState.roles[1].getJob()), text.get(null));
		BattleSteps.leave();
	}
}
