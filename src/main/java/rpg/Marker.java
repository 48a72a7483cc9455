/*
 * Holds one rectangular map area read from a row of shorts, along with a destination (map, x, y,
 * facing) that callers read through the getters. paint draws one arrow image near the rectangle's
 * centre, placed and turned by kind, and moves it 3 pixels back and forth on a 16-frame cycle kept
 * in timer. overlaps tests the rectangle against another one given as {x, y, width, height}.
 */
package rpg;

import javax.microedition.lcdui.Graphics;

public final class Marker {

  private int x;
  private int y;
  private int width;
  private int height;
  private int kind;
  private int destX;
  private int destY;
  private int destMap;
  private int destFacing;
  private int timer;
  /**
   * Stays false until load or loadCompact runs, so paint draws nothing before then.
   */
  private boolean visible = false;
  static byte[] flags = new byte[35];

  /**
   * data[0] is not read. Entries 1 to 9 fill position, size, destination, kind and facing, and the
   * bob cycle restarts at 16.
   */
  public final void load(short[] data) {
    visible = true;
    x = data[1];
    y = data[2];
    width = data[3];
    height = data[4];
    destX = data[5];
    destY = data[6];
    destMap = data[7];
    kind = data[8];
    destFacing = data[9];
    timer = 16;
  }

  /**
   * kind and destFacing keep their previous values, which are 0 on a fresh instance.
   */
  public final void loadCompact(short[] data) {
    visible = true;
    x = data[1];
    y = data[2];
    width = data[3];
    height = data[4];
    destX = data[5];
    destY = data[6];
    destMap = data[7];
    timer = 16;
  }

  final int getKind() {
    return kind;
  }

  final int getDestX() {
    return destX;
  }

  final int getDestY() {
    return destY;
  }

  final int getDestFacing() {
    return destFacing;
  }

  final int getDestMap() {
    return destMap;
  }

  final boolean isVisible() {
    return visible;
  }

  final void paint(Graphics g) {
    if (visible) {
      // Every branch starts 8 pixels left of the rectangle's horizontal centre. Kind 2 shifts
      // right by 18 and kind 3 left by 18, each with its own transform, and kinds other than 0, 2
      // and 3 use transform 1. In the second half of the cycle the arrow sits 3 pixels further
      // along its axis.
      switch (kind) {
        case 0:
          if (timer < 8) {
            MenuScreen.drawImageAt(g, width / 2 + x - GameMap.cameraX - 8,
                height / 2 - 20 + y - GameMap.cameraY + 20, 0,
                GameResources.arrowImages[2]);
          } else {
            MenuScreen.drawImageAt(g, width / 2 + x - GameMap.cameraX - 8,
                height / 2 - 20 + y - GameMap.cameraY + 23, 0,
                GameResources.arrowImages[2]);
          }
          break;
        case 2:
          if (timer < 8) {
            MenuScreen.drawImageAt(g,
                width / 2 + x - GameMap.cameraX - 8 + 18,
                height / 2 - 20 + y - GameMap.cameraY, 2,
                GameResources.arrowImages[2]);
          } else {
            MenuScreen.drawImageAt(g,
                width / 2 + x - GameMap.cameraX - 8 + 18 + 3,
                height / 2 - 20 + y - GameMap.cameraY, 2,
                GameResources.arrowImages[2]);
          }
          break;
        case 3:
          if (timer < 8) {
            MenuScreen.drawImageAt(g,
                width / 2 + x - GameMap.cameraX - 8 - 18,
                height / 2 - 20 + y - GameMap.cameraY, 3,
                GameResources.arrowImages[2]);
          } else {
            MenuScreen.drawImageAt(g,
                width / 2 + x - GameMap.cameraX - 8 - 18 + 3,
                height / 2 - 20 + y - GameMap.cameraY, 3,
                GameResources.arrowImages[2]);
          }
          break;
        default:
          if (timer < 8) {
            MenuScreen.drawImageAt(g, width / 2 + x - GameMap.cameraX - 8,
                height / 2 - 20 + y - GameMap.cameraY, 1,
                GameResources.arrowImages[2]);
          } else {
            MenuScreen.drawImageAt(g, width / 2 + x - GameMap.cameraX - 8,
                height / 2 - 20 + y - GameMap.cameraY + 3, 1,
                GameResources.arrowImages[2]);
          }
          break;
      }
      // timer runs from 16 down to 1 and is set back to 16 on reaching 0. Values 16 to 8 (nine
      // frames) draw the shifted arrow, and 7 to 1 (seven frames) draw the base one.
      timer--;
      if (timer == 0) {
        timer = 16;
      }
    }
  }

  /**
   * Takes the span from the chosen left edge to the other box's right edge and compares it with
   * the sum of both widths, then does the same vertically; both spans must be strictly smaller.
   * Example: a marker at x 10 with width 20 and a rect at x 0 with width 15 give a span of 0..30,
   * and 30 < 35 counts as overlap. With a rect width of 10 the span 30 equals 30, so boxes that
   * only touch do not overlap.
   */
  final boolean overlaps(int[] rect) {
    int left;
    int right;
    if (rect[0] < this.x) {
      left = rect[0];
      right = this.x + this.width;
    } else {
      left = this.x;
      right = rect[0] + rect[2];
    }

    int top;
    int bottom;
    if (rect[1] < this.y) {
      top = rect[1];
      bottom = this.y + this.height;
    } else {
      top = this.y;
      bottom = rect[1] + rect[3];
    }

    if (right - left < rect[2] + this.width && bottom - top < rect[3] + this.height) {
      return true;
    } else {
      return false;
    }
  }
}
