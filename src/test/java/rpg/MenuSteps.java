package rpg;

import static org.junit.Assert.assertEquals;

/** Steps shared by the in-game menu tests: a new game down to walking, and moving in the menu. */
final class MenuSteps
{
	/**
	 * From wherever the game is, a new game down to its first map, then map 43 again with every
	 * story level marked played (as MapTest does), so that the leader walks and nothing starts.
	 */
	static void newGameToTheMap()
	{
		toTheTitle();
		GameRunner.newGame();
		// Every story level is marked played, so arriving on map 43 starts none of them and the
		// leader can walk.
		for (int i = 0; i < LevelScript.triggerFlags.length; i++)
		{
			LevelScript.triggerFlags[i] = 1;
		}
		// This is cleared together with the flags, as StoryTest.warp does before changing the map.
		LevelScript.fadingOut = false;
		GameState.changeMap(43, 128, 100, 1);
		waitForWalking();
	}

	/** Back to the title page (state 0): from the map through the menu's quit, or within the front end. */
	static void toTheTitle()
	{
		if (GameState.instance == null)
		{
			GameRunner.start();
		}
		if (GameState.screenMode == 4)
		{
			// Back out of any open menu page first, so the menu is opened fresh from the map at
			// the wheel.
			while (GameState.screenState == GameState.SCREEN_MENU)
			{
				back();
			}
			waitForWalking();
			openMenu();
			enterTab(6);
			// On the system page, four DOWNs reach quit (entry 4). The first FIRE opens its page
			// (state 61) and the second confirms.
			for (int i = 0; i < 4; i++)
			{
				down();
			}
			fire();
			fire();
		}
		// The right soft key steps back through the front end until the title page (state 0).
		while (GameState.state != 0)
		{
			GameRunner.pressAndSettle(GameRunner.RIGHT_SOFT);
		}
	}

	/** Waits until the map is up and the leader can walk (the map's reveal over). */
	static void waitForWalking()
	{
		GameRunner.waitFor("walking on the map", new GameRunner.Condition()
		{
			public boolean holds()
			{
				return GameState.screenMode == 4 && GameState.screenState == 0 && GameState.instance.isReady();
			}
		});
		// Twelve more frames for the map's reveal, the same wait StoryTest.warp makes.
		GameRunner.frames(12);
	}

	/** Opens the in-game menu from the map. */
	static void openMenu()
	{
		GameRunner.press(GameRunner.LEFT_SOFT);
		assertEquals("the menu is open", GameState.SCREEN_MENU, GameState.screenState);
		assertEquals(0, GameState.state);
	}

	/** On the menu's wheel, turns to a tab and enters it. */
	static void enterTab(int tab)
	{
		while (GameMenuScreen.tabIndex != tab)
		{
			GameRunner.pressAction(GameRunner.LEFT);
		}
		GameRunner.pressAction(GameRunner.FIRE);
	}

	static void back()
	{
		GameRunner.press(GameRunner.RIGHT_SOFT);
	}

	static void fire()
	{
		GameRunner.pressAction(GameRunner.FIRE);
	}

	static void down()
	{
		GameRunner.pressAction(GameRunner.DOWN);
	}
}
