package rpg;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher, the way the emulator runs it, with
 * the system class loader so that a test sees the game's statics, and presses keys on its canvas.
 * Each test class runs in a JVM of its own (surefire reuseForks=false), so it starts the game once.
 */
final class GameRunner
{
	private static boolean started;

	static synchronized void start()
	{
		// Launches once per JVM; later calls only wait, and need the game back at its title.
		if (!started)
		{
			started = true;
			// Record stores in memory: each test JVM starts with no saved games.
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "240", "rpg.GameMIDlet" });
		}
		waitFor("the title", new Condition() { public boolean holds() { return GameState.instance != null && GameState.screenMode == 0; } });
	}

	interface Condition
	{
		boolean holds();
	}

	/**
	 * From the title: starts a new game (item 0) and waits through its opening until its first
	 * map is in (screenMode 4, past the opening's screenStates 1 and 3).
	 */
	static void newGame()
	{
		start();
		while (GameResources.cursorIndex != 0)
		{
			pressAction(LEFT);
		}
		pressAction(FIRE);
		// A longer limit than the 20 s default, for the opening.
		waitFor("the first map", 60000, new Condition() { public boolean holds() { return GameState.screenMode == 4 && GameState.screenState != 1 && GameState.screenState != 3; } });
	}

	static void waitFor(String what, Condition condition)
	{
		waitFor(what, 20000, condition);
	}

	static void waitFor(String what, long millis, Condition condition)
	{
		// The condition is tried before the clock, so one that already holds returns at once
		// whatever millis is; it is polled every 10 ms.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Waits for a number of frames of the game loop. */
	static void frames(int count)
	{
		// 20 ms of slack over the frames' time: 3 frames wait 3 * FRAME_TIME + 20 ms.
		sleep((long) count * GameState.FRAME_TIME + 20);
	}

	/** Presses and releases a device key, then lets the game handle it. */
	static void press(int keyCode)
	{
		// Press and release come from the test's thread in one go; the three frames after let the
		// game loop act on them.
		GameState.instance.keyPressed(keyCode);
		GameState.instance.keyReleased(keyCode);
		frames(3);
	}

	static void pressAction(int gameAction)
	{
		press(GameState.instance.getKeyCode(gameAction));
	}

	/** Presses a key, then waits until any screen wipe it started has run to its end. */
	static void pressAndSettle(int keyCode)
	{
		press(keyCode);
		waitFor("the wipe to end", new Condition() { public boolean holds() { return ScreenTransition.mode == 0; } });
	}

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static final int FIRE = Canvas.FIRE, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN;

	static boolean midletRunning()
	{
		// True while the emulator's current MIDlet is this game's instance.
		return MIDletBridge.getCurrentMIDlet() == GameMIDlet.instance;
	}

	/** Holds a direction key for a number of frames. */
	static void hold(int gameAction, int frames)
	{
		// The key stays down for the frames, then two more frames follow the release.
		int key = GameState.instance.getKeyCode(gameAction);
		GameState.instance.keyPressed(key);
		frames(frames);
		GameState.instance.keyReleased(key);
		frames(2);
	}
}
