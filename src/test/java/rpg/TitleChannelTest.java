package rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Confirming the game-channel prompt opens the channel and ends the MIDlet. */
public class TitleChannelTest
{
	@Test
	public void confirmingTheChannelPromptEndsTheGame()
	{
		GameRunner.start();
		// Title entry 2 opens the channel prompt (state 6). FIRE confirms it, and the MIDlet must
		// end.
		while (GameResources.cursorIndex != 2)
		{
			GameRunner.pressAction(GameRunner.RIGHT);
		}
		GameRunner.pressAndSettle(GameRunner.LEFT_SOFT);
		assertEquals(6, GameState.state);
		GameRunner.pressAction(GameRunner.FIRE);
		GameRunner.waitFor("the MIDlet to end", () -> !GameRunner.midletRunning());
	}
}
