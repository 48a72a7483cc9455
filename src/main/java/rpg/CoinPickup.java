/*
 * A map pickup that shows a looping four-frame coin animation until triggered. After trigger() it
 * floats a flashing text label upward, deactivates itself and adds one to GameResources.gold. init
 * reads type, position and id from a short record and loads the shared money image once. trigger()
 * switches render() from the animation branch to the float branch, and isIdle() reports which
 * branch is running.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoinPickup extends GameObject
{
	/**
	 * Each sprite index appears three times in a row, so the coin changes frame every three
	 * renders and one full cycle takes 12 renders.
	 */
	private static byte[][] frameTable = { { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, } };

	private static Image moneyImage;

	private int spriteStep = 0;
	private int spriteIndex = 0;
	private int animFrame = 0;
	private int tick;
	private int floatOffset;

	/**
	 * One row per sprite index, read in groups of four shorts: a value whose sign picks the
	 * transform, a 1-based rectangle number into partRects, then x and y offsets from the object's
	 * screen position.
	 */
	private static short[][] partTable =
	{ { 1, 1, -3, -12 }, { 1, 2, -5, -12 }, { 1, 3, -6, -12 }, { 1, 4, -6, -12 } };

	/**
	 * Four source rectangles in the money image as x, y, width, height, so rectangle n starts at
	 * offset (n - 1) * 4.
	 */
	private static short[] partRects =
	{ 0, 0, 7, 12, 7, 0, 11, 12, 18, 0, 13, 12, 31, 0, 11, 12, };

	public final void init(short[] data)
	{
		type = data[1];
		x = data[2];
		y = data[3];
		id = data[4];
		width = 15;
		height = 15;
		tick = 0;
		floatOffset = 0;
		state = 0;
		setActive(true);
		// The image is static, so only the first coin to init loads it and later coins reuse it.
		if (moneyImage == null)
		{
			moneyImage = GameResources.loadImage(3, "money");
		}
	}

	final void trigger()
	{
		state = 1;
	}

	final boolean isIdle()
	{
		if (state == 1)
		{
			return false;
		}
		return true;
	}

	public final void render(Graphics g)
	{
		g.setClip(0, 0, 240, 240);
		switch (state)
		{
		case 0:
			animFrame++;
			if (animFrame > frameTable[0].length - 1)
			{
				animFrame = 0;
			}
			spriteIndex = frameTable[0][animFrame];
			for (int i = 0; i < partTable[spriteIndex].length / 4; i++)
			{
				short transformSign = partTable[spriteIndex][i << 2];
				short rectIndex = partTable[spriteIndex][(i << 2) + 1];

				short flipMode = partTable[spriteIndex][(i << 2) + 1];

				// sign bits of the two part values select the draw transform
				int transform = 0;
				if (transformSign < 0 && flipMode < 0)
				{
					transform = 3;
				}
				else if (transformSign < 0 && flipMode >= 0)
				{
					transform = 2;
				}
				else if (transformSign >= 0 && flipMode < 0)
				{
					transform = 1;
				}
				else if (transformSign >= 0 && flipMode >= 0)
				{
					transform = 0;
				}
				int drawX = GameMap.toScreenX(x) + partTable[spriteIndex][(i << 2) + 2];
				int drawY = GameMap.toScreenY(y) + partTable[spriteIndex][(i << 2) + 3];

				short spriteRect[] = new short[4];
				// For example, rectIndex 3 gives address 8, which selects the rectangle 18, 0, 13,
				// 12.
				int address = (Math.abs(rectIndex) - 1) * 4;
				for (int j = 0; j < spriteRect.length; j++)
				{
					spriteRect[j] = partRects[address + j];
				}
				GameResources.drawTile(g, spriteRect[0], spriteRect[1], spriteRect[2], spriteRect[3],
						drawX, drawY, transform, moneyImage, false);
			}
			break;
		case 1:
			g.setClip(0, 0, 240, 240);
			tick++;
			floatOffset += 2;
			// floatOffset grows by 2 per render, so on the tenth render in this state it reaches
			// 20 and the coin deactivates and pays out.
			if (floatOffset >= 20)
			{
				setActive(false);
				GameResources.gold++;
			}
			if (tick % 2 == 0)
			{
				g.setColor(0xFF0000);
			}
			else
			{
				g.setColor(0xFFFFFF);
			}
			g.setFont(GameState.font);
			g.drawString("\u91d1\u94b1+1",
					GameMap.toScreenX(x - (width >> 1)),
					GameMap.toScreenY(y) - 60 - floatOffset, 17);
			break;
		}
	}
}
