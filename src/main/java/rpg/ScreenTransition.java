/*
 * Runs two independent full-screen cover effects through static state. start, update and drawFade
 * drive a grid fade over 10 steps. Odd kinds count progress up to 10 to cover the screen, and even
 * kinds count down to 0 to uncover it. drawWipe draws one frame of a striped or circular wipe
 * chosen by mode, using counter as the starting size; it never advances counter, so the caller
 * must raise it each frame. The covering modes 2, 4, 9, 10 and 12 switch game state or screen on
 * completion and hand over to uncovering mode 1 or 3, which later resets mode to 0.
 */
package rpg;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ScreenTransition
{
	/**
	 * -1 (set by reset) makes drawFade draw nothing; otherwise its parity picks the fade
	 * direction.
	 */
	static int kind;
	private static int progress;
	private static boolean running;
	static boolean finished;
	static int mode = 0;
	static int counter = 0;
	
	static
	{
		new Random();
	}

	static void reset()
	{
		kind = -1;
		progress = 0;
		running = true;
		finished = false;
	}

	static void start(int newKind)
	{
		kind = newKind;
		progress = 10;
		if (newKind % 2 == 1)
		{
			progress = 0;
		}
		running = true;
		finished = false;
	}

	static void update()
	{
		if (running)
		{
			if (kind % 2 == 1)
			{
				progress++;
				if (progress >= 10)
				{
					finished = true;
					running = false;
					progress = 10;
				}
			}
			else
			{
				progress--;
				if (progress < 0)
				{
					finished = true;
					running = false;
					progress = 0;
				}
			}
		}
	}

	static void drawFade(Graphics g)
	{
		if (kind == -1)
		{
			return;
		}
		g.setClip(0, 0, 240, 240);
		g.setColor(0);
		// 16.16 fixed-point scale, 65536 == full cell size
		int scaledProgress = (progress << 16) / 10;
		if (scaledProgress > 65536)
		{
			scaledProgress = 65536;
		}
		// Once finished, odd kinds keep the screen fully black and even kinds draw nothing.
		if (!finished)
		{
			for (int row = 0; row < 15; row++)
			{
				for (int col = 0; col < 20; col++)
				{
					// Integer division spreads 240 over 20 columns of 12 and 320 over 15 rows of
					// 21 or 22, but the clip keeps only the top 240 pixels.
					int x = col * 240 / 20;
					int y = row * 320 / 15;
					int xw = (col + 1) * 240 / 20 - x;
					int yh = (row + 1) * 320 / 15 - y;
					// Cells further right and down grow faster, e.g. at scaledProgress 32768 with row =
					// 2 and col = 8 the factor is 32768 + 65536 * 16 / 64 = 49152.
					int factor = scaledProgress + scaledProgress * 2 * (row * col) / 64;
					if (factor > 65536)
					{
						factor = 65536;
					}
					g.fillRect(x, y, xw * factor / 65536, yh * factor / 65536);
				}
			}
		}
		else
		{
			if (kind % 2 == 1)
			{
				g.fillRect(0, 0, 240, 320);
			}
		}
	}

	final static void drawWipe(Graphics g)
	{
		// Within one frame, each successive stripe alternately changes startValue by 1 and 2,
		// which staggers neighbouring stripes.
		int startValue = counter;
		int loop = 10;
		int y = 0;
		boolean even = true;
		g.setClip(0, 0, 240, 240);
		g.setColor(0);
		switch (mode)
		{
		case 1:
			y = 216;
			for (int l = 0; l < loop; l++)
			{
				int tileTop = y + startValue - 20;
				int tileHeight = 38 - startValue;
				g.fillRect(0, tileTop, 240, tileHeight);
				startValue += even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y -= 24;
			}
			// Ten stripes add 15 in total, so this mode ends once counter reaches 35.
			if (startValue >= 50)
			{
				mode = 0;
			}
			break;
		case 2:
			y = 0;
			for (int l = 0; l < loop; l++)
			{
				int tileTop = y;
				int tileHeight = startValue;
				g.fillRect(0, tileTop, 240, tileHeight);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y += 24;
			}
			// Ten stripes subtract 15, so the screen is covered and the state switches when
			// counter reaches 39.
			if (startValue >= 24)
			{
				GameState.state = GameState.nextState;
				mode = 1;
				counter = 0;
				GameResources.cursorIndex = 0;
			}
			break;
		case 3:
			y = 220;
			loop = 11;
			for (int l = 0; l < loop; l++)
			{
				int tileLeft = y + startValue - 10;
				int tileWidth = 30 - startValue;
				g.fillRect(tileLeft, 0, tileWidth, 240);
				startValue += even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y -= 22;
			}
			// Eleven stripes add 16 (six steps of 1 and five of 2), so this mode ends when counter
			// reaches 34.
			if (startValue >= 50)
			{
				mode = 0;
			}
			break;
		case 4:
			y = 0;
			loop = 11;
			for (int l = 0; l < loop; l++)
			{
				int tileLeft = y;
				int tileWidth = startValue;
				g.fillRect(tileLeft, 0, tileWidth, 240);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y += 22;
			}
			// Eleven stripes subtract 16, so the switch happens when counter reaches 38; modes 6,
			// 9, 12 and 13 use the same threshold.
			if (startValue >= 22)
			{
				GameState.state = GameState.nextState;
				mode = 3;
				counter = 0;
				GameResources.cursorIndex = 0;
			}
			break;
		case 5:
			y = 216;
			for (int l = 0; l < loop; l++)
			{
				int tileTop = y;
				int tileHeight = 24 - startValue;
				g.fillRect(0, tileTop, 240, tileHeight);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y -= 24;
			}
			if (startValue >= 24)
			{
				mode = 0;
			}
			break;
		case 6:
			y = 220;
			loop = 11;
			for (int l = 0; l < loop; l++)
			{
				int tileLeft = y;
				int tileWidth = 22 - startValue;
				g.fillRect(tileLeft, 0, tileWidth, 240);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y -= 22;
			}
			if (startValue >= 22)
			{
				mode = 0;
			}
			break;
		case 8:
			g.setColor(0);
			// The shift binds after the subtraction, so the circle of diameter counter * 10 is
			// centred on (120, 120). At counter 41 the diameter of 410 exceeds the 240-square
			// diagonal and the screen is fully black.
			g.fillArc(240 - counter * 10 >> 1, 240 - counter * 10 >> 1,
					counter * 10, counter * 10, 0, 360);
			if (counter >= 41)
			{
				GameState.inBattle = false;
				GameResources.releaseSceneImages();
				GameState.fightPhase = 0;
				GameState.screenMode = 4;
				mode = 0;
				counter = 0;
				GameState.pauseTimer = 0;
			}
			break;
		case 9:
			y = 0;
			loop = 11;
			for (int l = 0; l < loop; l++)
			{
				int tileLeft = y;
				int tileWidth = startValue;
				g.fillRect(tileLeft, 0, tileWidth, 240);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y += 22;
			}
			if (startValue >= 22)
			{
				// A paused battle (the tutorial battle) opens screen 9 instead of screen 5.
				if (BattleScreen.paused)
				{
					BattleScreen.paused = false;
					GameState.changeScreen(9);
				}
				else
				{
					GameState.changeScreen(5);
				}
				mode = 3;
				counter = 0;
			}
			break;
		case 10:
			y = 0;
			for (int l = 0; l < loop; l++)
			{
				int tileTop = y;
				int tileHeight = startValue;
				g.fillRect(0, tileTop, 240, tileHeight);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y += 24;
			}
			if (startValue >= 24)
			{
				GameState.state = GameState.nextState;
				mode = 1;
				counter = 0;
			}
			break;
		case 12:
			y = 0;
			loop = 11;
			for (int l = 0; l < loop; l++)
			{
				int tileLeft = y;
				int tileWidth = startValue;
				g.fillRect(tileLeft, 0, tileWidth, 240);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y += 22;
			}
			if (startValue >= 22)
			{
				GameState.clearBattle();
				GameResources.releaseSceneImages();
				GameState.inBattle = false;
				// Once the battle is cleared, the npc at catcherIndex is reactivated in state 2
				// before returning to screen mode 4.
				GameState.npcs[GameState.catcherIndex].setActive(true);
				GameState.npcs[GameState.catcherIndex].setState((byte)2);
				GameState.fightPhase = 0;
				GameState.screenMode = 4;
				mode = 3;
				counter = 0;
			}
			break;
		case 13:
			y = 0;
			loop = 11;
			for (int l = 0; l < loop; l++)
			{
				int tileLeft = y;
				int tileWidth = startValue;
				g.fillRect(tileLeft, 0, tileWidth, 240);
				startValue -= even ? 1 : 2;
				even = !even;
				if (startValue < 0)
				{
					startValue = 0;
				}
				y += 22;
			}
			if (startValue >= 22)
			{
				mode = 0;
				counter = 0;
				GameState.changeScreen(4);
			}
			break;
		}
	}
}
