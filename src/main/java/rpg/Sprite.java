package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated object drawn from part tables. Each frame entry names a part list of groups of four
 * shorts: image index, 1-based rect id, x offset and y offset. The rect id gives x, y, width and
 * height in the image; a negative rect id mirrors the part horizontally, a negative image index
 * vertically. Map sprites (NPCs, traps) stand in map coordinates, battle sprites (Attacker, Role)
 * in screen coordinates.
 */
public abstract class Sprite extends GameObject
{
	/** Shared idle frame delay: idle animations advance one frame every frameDelay + 1 updates. */
	static int frameDelay;

	/** Counts down the idle frame delay. */
	int frameTimer;

	/** Facing taken from frame on each state change; 2 draws the sprite mirrored. */
	int facing;

	/** Shift of the bounds box when getBounds is asked for the offset box. */
	int offsetX;
	int offsetY;

	/** Frame entry of animation row group at the current animation cursor; negative marks a key frame. */
	abstract short getCurrentPart(int group);

	/** Part list of frame entry part, four shorts per part. */
	abstract short[] getPartData(int part);

	/** x, y, width and height in the image of the 1-based rect id; the sign is ignored. */
	abstract short[] getPartFrame(int rectId);

	abstract Image getImage(int index);

	/** Animation row of a state. */
	abstract int getFrameGroup(int state);

	/** 1 draws the sprite mirrored horizontally. */
	int getFacing()
	{
		return 0;
	}

	/**
	 * Row offset of the facing (heading: 0 up, 1 down, 2 left, 3 right): the state rows of each
	 * facing come in blocks of ten, up, down, then the side rows, which getFacing mirrors.
	 */
	int directionOffset()
	{
		// Facings 2 and 3 share block 20; only getFacing tells left from right.
		switch (heading)
		{
			case 0:
				return 0;
			case 1:
				return 10;
			default:
				return 20;
		}
	}

	/** Turns the sprite to a facing: 0 up, 1 down, 2 left, 3 right. */
	void setAnimation(int facing)
	{
		heading = facing;
	}

	/** One step of motion: moveX is the x step and moveY the y step. */
	void moveStep()
	{
		x += moveX;
		y += moveY;
	}

	/**
	 * The box is centred on x with its bottom edge on y. With next set it is the box after the
	 * next moveStep. The same shared array is returned on every call.
	 */
	public int[] getBounds(boolean next)
	{
		int left = next ? x + moveX : x;
		int bottom = next ? y + moveY : y;
		bounds[0] = left - (width >> 1);
		bounds[1] = bottom - height;
		bounds[2] = width;
		bounds[3] = height;
		return bounds;
	}

	/** Draws the current frame of a map sprite, offset by the camera. */
	public void render(Graphics g)
	{
		drawAfterimage(g, GameMap.toScreenX(x), GameMap.toScreenY(y), 255);
	}

	/** Draws the current frame of a battle sprite at its screen position. */
	void renderSprite(Graphics g)
	{
		drawAfterimage(g, x, y, 255);
	}

	/** Draws the current frame at screen point (drawX, drawY) with alpha 0 to 255. */
	void drawAfterimage(Graphics g, int drawX, int drawY, int alpha)
	{
		// Math.abs drops the key-frame sign. The row is the state's group plus the facing's block
		// of ten.
		short[] part = getPartData(Math.abs(getCurrentPart(getFrameGroup(state) + directionOffset())));
		for (int i = 0; i < (part.length >> 2); i++)
		{
			// The signed rect id is passed on. getPartFrame ignores the sign, which only feeds the
			// mirror flags.
			short[] rect = getPartFrame(part[(i << 2) + 1]);
			Image img = getImage(part[i << 2]);
			int flip;
			int px;
			if (getFacing() == 1)
			{
				// Mirroring the whole sprite toggles bit 0, so a part already mirrored by its rect
				// id draws unmirrored.
				flip = rotateFlags(part[i << 2], -part[(i << 2) + 1]);
				// Offsets run leftwards: drawX 100, offset 5 and width 20 put the part at 75 to 95
				// instead of 105 to 125.
				px = drawX - part[(i << 2) + 2] - rect[2];
			}
			else
			{
				flip = rotateFlags(part[i << 2], part[(i << 2) + 1]);
				px = drawX + part[(i << 2) + 2];
			}
			if (img != null)
			{
				drawFramePart(g, rect[0], rect[1], rect[2], rect[3], px, drawY + part[(i << 2) + 3], alpha, img, flip);
			}
		}
	}

	/** 0 to 3 from the signs: bit 0 when rectId is negative, bit 1 when imageIndex is. */
	static int rotateFlags(int imageIndex, int rectId)
	{
		// For example, image -1 with rect 3 gives 2, a vertical mirror only.
		return (rectId < 0 ? 1 : 0) | (imageIndex < 0 ? 2 : 0);
	}

	/**
	 * Draws region (srcX, srcY, w, h) of img at (x, y) with mirror mode 0 to 3 as in
	 * GameResources.drawTile. An alpha below 255 scales the alpha of every pixel.
	 */
	static void drawFramePart(Graphics g, int srcX, int srcY, int w, int h, int x, int y, int alpha, Image img, int mirror)
	{
		if (alpha < 255)
		{
			// Below full alpha, a w x h pixel copy and a new image are made on every draw.
			int[] rgb = new int[w * h];
			img.getRGB(rgb, 0, w, srcX, srcY, w, h);
			for (int i = 0; i < rgb.length; i++)
			{
				// The >>> 24 reads the alpha unsigned. Alpha 128 turns 255 into 128, and a
				// transparent pixel stays 0.
				rgb[i] = (((rgb[i] >>> 24) * alpha / 255) << 24) | (rgb[i] & 0xFFFFFF);
			}
			img = Image.createRGBImage(rgb, w, h, true);
			// The new image holds only the region, so it is read from its own origin.
			srcX = 0;
			srcY = 0;
		}
		GameResources.drawTile(g, srcX, srcY, w, h, x, y, mirror, img, false);
	}
}
