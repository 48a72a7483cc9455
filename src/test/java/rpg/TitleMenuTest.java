/*
 * Checks the title menu by pressing keys in the running MIDlet and reading
 * GameResources.cursorIndex for the selected item and GameState.state for the page shown. Each
 * test first calls GameRunner.start and backs out to state 0. moveTo then presses RIGHT until the
 * wanted item is selected. The states checked are 4 help, 5 about, 6 the channel prompt and 7 the
 * exit prompt.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The title menu and the pages it opens, through the running MIDlet. */
public class TitleMenuTest
{
	@Before
	public void startAtTitle()
	{
		GameRunner.start();
		// Back is pressed until the title shows, so a page that is still open cannot carry into
		// the test.
		while (GameState.state != 0)
		{
			GameRunner.pressAndSettle(GameRunner.RIGHT_SOFT);
		}
	}

	private static void moveTo(int item)
	{
		// RIGHT wraps from item 6 to item 0, so this loop reaches any item from any start.
		while (GameResources.cursorIndex != item)
		{
			GameRunner.pressAction(GameRunner.RIGHT);
		}
	}

	@Test
	public void leftAndRightCycleTheSevenItemsAndTheLabelFollows()
	{
		moveTo(0);
		String[] labels = new String[7];
		for (int i = 0; i < 7; i++)
		{
			assertEquals(i, GameResources.cursorIndex);
			// Item 3 shows the sound label (76/137 or 138) instead of its own row.
			labels[i] = GameState.textTable[76][i == 3 ? 137 : 125 + GameResources.cursorIndex];
			assertTrue(labels[i].length() > 0);
			GameRunner.pressAction(GameRunner.RIGHT);
		}
		assertEquals("right wraps from the last item to the first", 0, GameResources.cursorIndex);
		assertNotEquals(labels[0], labels[1]);
		GameRunner.pressAction(GameRunner.LEFT);
		assertEquals("left wraps from the first item to the last", 6, GameResources.cursorIndex);
		assertEquals(0, GameState.state);
	}

	@Test
	public void theSoundItemTogglesTheMusic()
	{
		moveTo(3);
		boolean before = GameResources.musicOn;
		// FIRE on item 3 flips musicOn without leaving the title, and a second press restores it.
		GameRunner.pressAction(GameRunner.FIRE);
		assertEquals(!before, GameResources.musicOn);
		GameRunner.pressAction(GameRunner.FIRE);
		assertEquals(before, GameResources.musicOn);
		assertEquals("the sound item stays on the title", 0, GameState.state);
	}

	@Test
	public void helpTurnsItsPagesAndBackReturnsToTheTitle()
	{
		moveTo(4);
		GameRunner.pressAction(GameRunner.FIRE);
		// Help opens behind a screen wipe, so its state and page cursor are checked only once
		// ScreenTransition.mode is back to 0.
		GameRunner.waitFor("the wipe to end", () -> ScreenTransition.mode == 0);
		assertEquals(4, GameState.state);
		assertEquals(0, GameResources.cursorIndex);
		GameRunner.pressAction(GameRunner.RIGHT);
		assertEquals("right turns to the second page", 1, GameResources.cursorIndex);
		GameRunner.pressAndSettle(GameRunner.RIGHT_SOFT);
		assertEquals(0, GameState.state);
	}

	@Test
	public void aboutOpensItsPageAndBackReturns()
	{
		moveTo(5);
		GameRunner.pressAndSettle(GameRunner.LEFT_SOFT);
		assertEquals(5, GameState.state);
		GameRunner.pressAndSettle(GameRunner.RIGHT_SOFT);
		assertEquals(0, GameState.state);
	}

	@Test
	public void noOnTheExitPromptAndBackOnTheChannelPromptReturnToTheTitle()
	{
		moveTo(6);
		GameRunner.pressAndSettle(GameRunner.LEFT_SOFT);
		assertEquals(7, GameState.state);
		GameRunner.pressAndSettle(GameRunner.RIGHT_SOFT);
		assertEquals(0, GameState.state);
		// Item 2 opens the channel prompt (state 6), and RIGHT_SOFT refuses it just as it refuses
		// the exit prompt.
		moveTo(2);
		GameRunner.pressAndSettle(GameRunner.LEFT_SOFT);
		assertEquals(6, GameState.state);
		GameRunner.pressAndSettle(GameRunner.RIGHT_SOFT);
		assertEquals(0, GameState.state);
		// Refusing both prompts must leave the MIDlet running and a music track still set.
		assertTrue(GameRunner.midletRunning());
		assertFalse(GameState.musicTrack == -1);
	}
}
