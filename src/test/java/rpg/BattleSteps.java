package rpg;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/** Steps shared by the battle tests: battles met on the map or started as a scene starts them, and the battle's keys. */
final class BattleSteps
{
	static final int KEY_1 = Canvas.KEY_NUM1, KEY_2 = Canvas.KEY_NUM2, KEY_3 = Canvas.KEY_NUM3, KEY_5 = Canvas.KEY_NUM5, KEY_9 = Canvas.KEY_NUM9;

	/** Walking on the map of a new game (started unless the game already walks on a map). */
	static void onTheMap()
	{
		// screenMode 4 is the map screen; a class whose earlier test left the game walking keeps
		// that game instead of starting another.
		if (GameState.instance != null && GameState.screenMode == 4)
		{
			MenuSteps.waitForWalking();
		}
		else
		{
			MenuSteps.newGameToTheMap();
		}
	}

	/**
	 * On the first map, the leader steps in front of its chasing monster (NPC 2, id 3, at 200,285
	 * facing up), with the story's triggers done, and waits for the battle its catch starts.
	 */
	static void meetTheChaser()
	{
		// Every story level marked played (-1 is still to play), so none starts on map 43 before
		// the catch.
		for (int i = 0; i < LevelScript.triggerFlags.length; i++)
		{
			LevelScript.triggerFlags[i] = 1;
		}
		LevelScript.fadingOut = false;
		// Level 0 hides the leader, and it is marked played, so nothing would show the leader
		// again.
		GameState.players[0].hidden = false;
		GameState.setPartyCount(1);
		// 50 px above the chaser at 200,285, which faces up, so the leader stands in its sight.
		GameState.changeMap(43, 200, 235, 1);
		waitForFight();
	}

	/**
	 * On the map: NPC npc, a chasing monster, catches the leader as NpcActor does it (the NPC leaves
	 * the map and records its slot, its id and its speed); the map's frames start the battle the id
	 * names, with count monsters. Returns when the fight runs.
	 */
	static void caught(int npc, int id, int count)
	{
		// The NPC leaves the map as a catch makes it; an escape puts it back, a win leaves it
		// gone.
		GameState.npcs[npc].setActive(false);
		// The speed slot carries the monster count: caught(2, 3, 2) starts battle 3 with two
		// monsters.
		GameState.catcherSpeed = count;
		GameState.catcherIndex = npc;
		GameState.catcherId = id;
		waitForFight();
	}

	/**
	 * From the title: the new game's hero (and the other two when all is set) and the map's NPC
	 * slots, for a battle started as a story scene starts it (GameState.startBattle); the front end
	 * stays in charge until then.
	 */
	static void party(boolean all)
	{
		GameRunner.start();
		// start() waits only for screenMode 0; this also waits out the title's wipe before the
		// statics below are reset.
		GameRunner.waitFor("the title", new GameRunner.Condition() { public boolean holds() { return GameState.screenMode == 0 && ScreenTransition.mode == 0; } });
		GameState.resetPlayer();
		Inventory.init();
		for (int i = 0; i < GameState.npcs.length; i++)
		{
			GameState.npcs[i] = new NpcActor();
		}
		GameResources.loadGameMenuImages();
		GameResources.loadSmileIcons();
		Role.roleTotal = 0;
		GameState.roles[0].setup(0, 1, 25, 216, 150, 150, 25, 15, 3, 5, 0, 100, 100, 0, 0, 100, 150, 3, 10);
		if (all)
		{
			GameState.roles[1].setup(1, 1, 15, 185, 120, 120, 17, 18, 3, 10, 0, 100, 100, 1, 0, 100, 120, 3, 13);
			GameState.roles[2].setup(2, 1, 15, 247, 100, 100, 12, 25, 4, 15, 0, 150, 150, 2, 0, 100, 90, 3, 25);
		}
		// tryEscape counts the skill grid's cells from this slot's rankCap.
		BattleScreen.selectedSlot = 0;
	}

	/** Starts battle id from the title party as a scene does, and waits for the fight. */
	static void battle(int id)
	{
		GameState.startBattle(4, id, false);
		waitForFight();
	}

	/** Leaves a battle for the title the way a lost one does (changeScreen 3), with the fight paused. */
	static void leave()
	{
		// Paused first, so no hero or monster acts while the screen changes.
		if (GameState.state == 1)
		{
			pause();
		}
		GameState.changeScreen(3);
	}

	/** Waits until the fight runs (state 1) with no wipe. */
	static void waitForFight()
	{
		// Screen mode 5 alone is too early: the battle's resources may still load and its wipe
		// still run.
		GameRunner.waitFor("the fight", new GameRunner.Condition() { public boolean holds() { return GameState.screenMode == 5 && !GameResources.busy && GameState.state == 1 && ScreenTransition.mode == 0; } });
	}

	static void waitForState(final int state)
	{
		// Checks the state only, not the screen mode, so it serves the carousel (0), its pages and
		// the win (6) alike.
		GameRunner.waitFor("battle state " + state, new GameRunner.Condition() { public boolean holds() { return GameState.state == state; } });
	}

	/** Waits for the win screen's set-up to end: it pays the battle after it sets state 6, and ends with battleId -1. */
	static void waitForWin()
	{
		waitForState(6);
		// State 6 alone is too early: the pay comes after it, so experience and gold are read only
		// once battleId is -1.
		GameRunner.waitFor("the win's pay", new GameRunner.Condition() { public boolean holds() { return GameState.battleId == -1; } });
	}

	/** Pauses the fight on the command carousel (key 9): heroes and monsters stand still. */
	static void pause()
	{
		GameRunner.press(KEY_9);
		waitForState(0);
	}

	/** From the carousel back to the fight (right soft key). */
	static void resume()
	{
		GameRunner.press(GameRunner.RIGHT_SOFT);
		waitForState(1);
	}

	/** On the carousel, turns it (left) until confirming opens page state (2 skills, 5 items, 15 tactics). */
	static void openOnCarousel(int state)
	{
		GameRunner.press(KEY_5);
		// A wrong page goes back to the carousel (right soft key, state 0), turns one place left
		// and confirms again, until the wanted state opens.
		while (GameState.state != state)
		{
			GameRunner.press(GameRunner.RIGHT_SOFT);
			waitForState(0);
			GameRunner.pressAction(GameRunner.LEFT);
			// Six frames for the turn to end before the next confirm.
			GameRunner.frames(6);
			GameRunner.press(KEY_5);
		}
	}

	/** With fixed set, every GameResources.randomInt(0, 6) rolls 3 (the escape's lucky roll); else random again. */
	static void fixRoll(boolean fixed)
	{
		try
		{
			// The field is private and static: setAccessible reaches it, and set takes null for
			// the object.
			Field field = GameResources.class.getDeclaredField("random");
			field.setAccessible(true);
			// Only nextInt() is fixed; the roll of 3 for randomInt(0, 6) rests on how randomInt
			// uses it.
			field.set(null, fixed ? new Random() { public int nextInt() { return 6; } } : new Random());
		}
		catch (Exception e)
		{
			// Any reflection failure, such as a renamed field, fails the test.
			throw new RuntimeException(e);
		}
	}

	/** From the fight, opens the skill grid and confirms its escape cell (after the learned skills and the extra cell), with the lucky roll. */
	static void tryEscape()
	{
		pause();
		openOnCarousel(2);
		// rankCap + 1 steps right, past the learned skills and the extra cell: a rankCap of 3
		// takes 4 steps.
		for (int i = 0; i <= GameState.roles[BattleScreen.selectedSlot].rankCap; i++)
		{
			GameRunner.pressAction(GameRunner.RIGHT);
		}
		// The roll is fixed only for the confirm and the three frames press waits; later rolls are
		// random again.
		fixRoll(true);
		GameRunner.press(KEY_5);
		fixRoll(false);
	}

	/** Ends the fight with a win (every monster one hit from down, the heroes strong) and goes back to the map. */
	static void winAndLeave()
	{
		// One hit downs each monster, and 500 attack makes any hero's hit enough.
		for (int i = 0; i < GameState.enemyCount; i++)
		{
			GameState.enemies[i].hp = 1;
		}
		for (int i = 0; i < GameState.roles.length; i++)
		{
			GameState.roles[i].attack = 500;
		}
		waitForState(6);
		// Key 5 through the win screen and its popups, until the battle screen (mode 5) is left.
		while (GameState.screenMode == 5)
		{
			GameRunner.press(KEY_5);
		}
		MenuSteps.waitForWalking();
	}
}
