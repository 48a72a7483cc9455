package rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Yes on the exit prompt ends the MIDlet (each case ends it, so each runs in a JVM of its own). */
public class TitleExitTest
{
	@Test
	public void yesOnTheExitPromptEndsTheGame()
	{
		GameRunner.start();
		// Item 6 opens the exit prompt (state 7); LEFT wraps, so the loop ends from any item.
		while (GameResources.cursorIndex != 6)
		{
			GameRunner.pressAction(GameRunner.LEFT);
		}
		GameRunner.pressAndSettle(GameRunner.LEFT_SOFT);
		assertEquals(7, GameState.state);
		GameRunner.press(GameRunner.LEFT_SOFT);
		GameRunner.press(GameRunner.LEFT_SOFT);
		GameRunner.waitFor("the MIDlet to end", () -> !GameRunner.midletRunning());
	}
}
