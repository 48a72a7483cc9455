package rpg;

import javax.microedition.lcdui.Graphics;

public class GameObject
{
	static GameState screen;
	int index;
	int id;
	int type;
	int x;
	int y;
	int dirX;
	int width;
	int height;
	int moveX;
	int moveY;
	int heading;
	int frame;
	byte state;
	byte direction;
	private boolean active;
	private boolean dead;

	int bounds[] = new int[4];

	public void init(short[] data)
	{
	}

	public void update()
	{
	}

	final void setActive(boolean flag)
	{
		active = flag;
	}

	final boolean isActive()
	{
		return active;
	}

	public void render(Graphics g)
	{
	}

	/**
	 * Returns the same shared array on every call, so the caller must copy it before the next
	 * call; the flag is ignored.
	 */
	public int[] getBounds(boolean flag)
	{
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = width;
		bounds[3] = height;
		return bounds;
	}

	/**
	 * Only marking dead sets GameResources.changed; reviving leaves it untouched.
	 */
	public final void setDead(boolean flag)
	{
		dead = flag;
		if (dead == true)
		{
			GameResources.changed = true;
		}
	}

	public final boolean isDead()
	{
		return dead;
	}

	/**
	 * Two boxes overlap when their combined span is strictly shorter than the sum of their sizes,
	 * so touching edges do not count.
	 */
	public final boolean collides(int x2, int y2, int w2, int h2)
	{
		int left, top, right, bottom;
		left = x2 < x ? x2 : x;
		right = x2 < x ? x + width : x2 + w2;
		top = y2 < y ? y2 : y;
		bottom = y2 < y ? y + height : y2 + h2;
		if ((right - left) < (w2 + width) && (bottom - top) < (h2 + height))
		{
			return true;
		}
		return false;
	}

	/**
	 * Draws text in the given font with its top-left corner at (x, y). LevelScript calls it into
	 * the screen buffer right after levels 21 and 23 start.
	 */
	static void drawText(Graphics g, javax.microedition.lcdui.Font font, String text, int x, int y)
	{
		g.setFont(font);
		g.drawString(text, x, y, 20);
	}
}
