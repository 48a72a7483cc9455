package rpg;

import javax.microedition.lcdui.Image;

/**
 * Nearest-neighbour image scaling (GameResources scales the fight panel and the battle digits).
 */
final class ImageScaler
{
	/**
	 * Returns src scaled to width x height: each target pixel takes the source pixel at the same
	 * relative position. Alpha is kept.
	 */
	static Image scale(Image src, int width, int height)
	{
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int[] srcPixels = new int[srcWidth * srcHeight];
		src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			// Integer division picks the source row at the same relative height. Example: 10
			// source rows scaled to 20 gives y = 5 row 2.
			int row = (y * srcHeight / height) * srcWidth;
			for (int x = 0; x < width; x++)
			{
				// Same rule across. Shrinking 40 columns to 20 samples every second source column
				// (x = 3 reads column 6).
				pixels[y * width + x] = srcPixels[row + x * srcWidth / width];
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
}
