/*
 * Entry point that stores itself in a static field and shows a single GameState canvas, created on
 * the first startApp and reused on each later start.
 */
package rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
	static GameMIDlet instance;
	
	private static GameState canvas;

	public GameMIDlet()
	{
		instance = this;
	}

	public void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameState();
		}
		Display.getDisplay(instance).setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}
}
