package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battles met on the map, through the running game: fight and win, escape, a potion. */
public class BattleTest
{
	@Test
	public void theMonsterThatCatchesTheLeaderIsFoughtWithASkillAndBeatenForExperienceGoldAndALevel()
	{
		BattleSteps.onTheMap();
		final Role hero = GameState.roles[0];
		// Attack high enough for the skill to win, and one experience point short of a level, so
		// the win levels him up.
		hero.attack = 400;
		hero.maxExp = hero.exp + 1;
		int money = GameResources.gold;
		// The first map's chasing monster, id 3, catches the leader: battle 3, both its monsters.
		BattleSteps.meetTheChaser();
		assertEquals(3, GameState.battleId);
		assertEquals(2, GameState.enemyCount);
		final Attacker monster = GameState.enemies[0];
		assertEquals("monster 3's stat row", BattleData.monsters[3][1], monster.maxHp);
		assertEquals(monster.maxHp, monster.hp);
		assertEquals(hero.maxMp, hero.mp);
		// Key 5 gives the hero the skill of slot 1 (job 1), which costs 8 MP when he acts.
		GameRunner.press(BattleSteps.KEY_5);
		assertEquals(1, hero.rankLevels[4]);
		// He runs at the monster (state 1) when he acts.
		GameRunner.waitFor("the hero to act", new GameRunner.Condition() { public boolean holds() { return hero.state == 1; } });
		// One MP of slack over the 8 paid.
		assertTrue("MP paid: " + hero.mp, hero.mp <= hero.maxMp - 8 + 1);
		GameRunner.waitFor("the hit", new GameRunner.Condition() { public boolean holds() { return monster.hp < monster.maxHp; } });
		BattleSteps.waitForWin();
		// Each level-2 monster gives (2 * 3 - 1) * 3 + 3 = 18; two give 36.
		assertEquals("experience for two level-2 monsters", 2 * ((2 * 3 - 1) * 3 + 3), hero.getBattleExp());
		// Two monsters at level 2, 20 a level: 80.
		assertEquals("their gold, 20 a level", money + 80, GameResources.gold);
		assertEquals(2, hero.level);
		GameRunner.press(BattleSteps.KEY_5);
		assertEquals("the level-up popup", 1, GameState.fightPhase);
		GameRunner.press(BattleSteps.KEY_5);
		MenuSteps.waitForWalking();
		assertFalse(GameState.inBattle);
		assertEquals("the leader walks again", -1, GameState.catcherIndex);
		assertFalse("the monster is gone", GameState.npcs[2].isActive());
	}

	@Test
	public void escapeReturnsToTheMapAndTheMonsterBackOnIt()
	{
		BattleSteps.onTheMap();
		BattleSteps.caught(2, 3, 2);
		BattleSteps.tryEscape();
		assertEquals(8, GameState.state);
		assertEquals("escaped", 0, GameState.fightPhase);
		MenuSteps.waitForWalking();
		assertFalse(GameState.inBattle);
		assertEquals(0, GameState.enemyCount);
		assertEquals("the leader walks again", -1, GameState.catcherIndex);
		assertTrue("the monster is back", GameState.npcs[2].isActive());
		assertEquals(2, GameState.npcs[2].state);
	}

	@Test
	public void aPotionUsedOnTheHeroHealsHimAndOneIsGone()
	{
		BattleSteps.onTheMap();
		Inventory.addItem(GameResources.itemTable[0]);
		Inventory.addItem(GameResources.itemTable[0]);
		// The list is rebuilt after the adds; the two potions stack on one entry.
		Inventory.goodsSlots = Inventory.buildList(Inventory.goodsSlots);
		final Item potion = GameState.craftItems[Inventory.goodsSlots[0]];
		final int count = potion.count;
		final Role hero = GameState.roles[0];
		hero.hp = 40;
		BattleSteps.caught(2, 0, 1);
		BattleSteps.pause();
		// The carousel's items open the item grid, the first item, then the hero to use it on.
		BattleSteps.openOnCarousel(5);
		GameRunner.press(BattleSteps.KEY_5);
		BattleSteps.waitForState(9);
		GameRunner.press(BattleSteps.KEY_5);
		BattleSteps.waitForState(1);
		// An array, so the condition can write it: it keeps the hp of the frame before state 14,
		// after any monster's hit, so the heal is measured from there.
		final int[] before = { hero.hp };
		GameRunner.waitFor("the potion", new GameRunner.Condition() { public boolean holds() {
			if (hero.state == 14) return true;
			before[0] = hero.hp;
			return false; } });
		// From 40, the potion gives 90 unless maxHp is lower.
		assertEquals("healed by the potion's 50", Math.min(before[0] + 50, hero.maxHp), hero.hp);
		assertEquals(count - 1, potion.count);
		// Ends on the map, so the next test's onTheMap keeps this game.
		BattleSteps.winAndLeave();
	}
}
