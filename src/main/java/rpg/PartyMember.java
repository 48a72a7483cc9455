package rpg;

import javax.microedition.lcdui.Graphics;

/**
 * One member of the party on the map. Like the NPCs, x is the horizontal centre and y the foot
 * line; heading is the facing (0 up, 1 down, 2 left, 3 right) and frame the saved facing.
 */
final class PartyMember extends GameObject {
   // A hidden member is not drawn.
   boolean hidden;
   // Icon shown over the member, -1 for none (the same codes as NpcActor.alertType).
   int alertType = -1;
   // The action list this member plays in a level script.
   int scriptId;

   // The feet box that walks into walls and is caught: 16 x 12 under the member's position.
   {
      this.width = 16;
      this.height = 12;
   }

   /**
    * The index returns to 0 so the new state's row starts at its first frame.
    */
   final void setState(byte newState) {
      this.state = newState;
      this.index = 0;
   }

   // Turns the member to the given facing.
   final void setAnimation(int facing) {
      this.heading = facing;
   }

   // Called every frame while a scripted move is unfinished, after moveX and moveY are set: the
   // step is taken once, by the map's update (applyStep), so of two calls in one frame the last
   // one's moveX and moveY apply.
   final void stopMoving() {
      this.stepPending = true;
   }

   // A step asked for by stopMoving this frame.
   boolean stepPending;

   // Takes the step stopMoving asked for, if any.
   final void applyStep() {
      if (this.stepPending) {
         this.stepPending = false;
         this.x += this.moveX;
         this.y += this.moveY;
      }
   }

   final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * rect is x, y, w, h. The member's box is bottom-centred, as for NpcActor: x - width/2 to
    * x + width/2, y - height to y. Touching edges do not count.
    */
   final boolean intersects(int[] rect) {
      // The span runs from the box that starts first to the right edge of the other box. The boxes
      // overlap only while the span is below their two widths together. For example, rect x 0 w 10
      // against a member at x 12 (4 to 20) gives a span of 20, which is below 26.
      int left = rect[0] < x - (width >> 1) ? rect[0] : x - (width >> 1);
      int right = rect[0] < x - (width >> 1) ? x + (width >> 1) : rect[0] + rect[2];
      int top = rect[1] < y - height ? rect[1] : y - height;
      int bottom = rect[1] < y - height ? y : rect[1] + rect[3];
      // Equal edges make the span equal to the sum, so touching boxes fail the test.
      return right - left < rect[2] + width && bottom - top < rect[3] + height;
   }

   // Places the member: its hero type, its position and its facing.
   final void setup(int type, int x, int y, int facing) {
      this.type = type;
      setPosition(x, y);
      setAnimation(facing);
      setActive(true);
   }

   /**
    * The feet box, centred on x with its bottom on y, as for the NPCs; with next set, after the
    * step in moveX and moveY. The same shared array is returned on every call.
    */
   public int[] getBounds(boolean next) {
      this.bounds[0] = (next ? this.x + this.moveX : this.x) - (this.width >> 1);
      this.bounds[1] = (next ? this.y + this.moveY : this.y) - this.height;
      this.bounds[2] = this.width;
      this.bounds[3] = this.height;
      return this.bounds;
   }

   // Advances the animation one frame, looping the row of the current state and facing.
   final void animate() {
      // This wraps on the length of the current row, so the loop follows state or facing changes.
      if (++this.index >= row().length) {
         this.index = 0;
      }
   }

   // The animation row of the state and facing in the NPC tables of the member's hero type (the
   // party's art is NpcActor.images[0..2]): walking (3, 4) uses the walk rows, others stand.
   private byte[] row() {
      // States 3 and 4 walk and use row group 3; every other state uses group 0.
      int group = this.state == 3 || this.state == 4 ? 3 : 0;
      // Up is block 0, down block 10, and left and right share block 20; render mirrors for left.
      return NpcActor.frameTable[this.type][group + (this.heading == 0 ? 0 : this.heading == 1 ? 10 : 20)];
   }

   /**
    * Draws the member at its map position (mirrored when facing left) and its alert icon, like an
    * NPC's; a hidden member is not drawn.
    */
   public final void render(Graphics g) {
      if (this.hidden) {
         return;
      }
      byte[] frames = row();
      // setAnimation keeps the index, so the modulo keeps a cursor from a longer row inside this
      // one. Math.abs drops the key-frame sign.
      short[] part = NpcActor.frameValue[this.type][Math.abs(frames[this.index % frames.length])];
      int drawX = GameMap.toScreenX(this.x);
      int drawY = GameMap.toScreenY(this.y);
      for (int i = 0; i < part.length >> 2; ++i) {
         // Rect ids are 1-based, four shorts each. Their sign is dropped because the mirror comes
         // from the heading.
         int rect = (Math.abs(part[(i << 2) + 1]) - 1) << 2;
         short[] r = NpcActor.rectTable[this.type];
         // When mirrored, the offset runs leftwards from drawX, so the part ends at drawX minus
         // its offset.
         int px = this.heading == 2 ? drawX - part[(i << 2) + 2] - r[rect + 2] : drawX + part[(i << 2) + 2];
         if (NpcActor.images[part[i << 2]] != null) {
            Sprite.drawFramePart(g, r[rect], r[rect + 1], r[rect + 2], r[rect + 3], px, drawY + part[(i << 2) + 3], 255, NpcActor.images[part[i << 2]], this.heading == 2 ? 1 : 0);
         }
      }
      // This resets the clip to the 240 x 240 screen for whatever draws next.
      g.setClip(0, 0, 240, 240);
      if (this.alertType != -1 && GameResources.faceImage != null) {
         // faceImage holds six cells: 0 cycles cells 0 to 2, 3 toggles cells 3 and 4, any other
         // code shows its own cell.
         int cell = this.alertType;
         if (cell == 0) {
            // Each cell holds for two ticks: tick 7 gives 3 % 3, which is cell 0.
            cell = GameState.frameTick / 2 % 3;
         } else if (cell == 3) {
            cell = 3 + GameState.frameTick / 2 % 2;
         }
         int w = GameResources.faceImage.getWidth() / 6;
         // The icon sits 6 left of the feet box's left edge, and its bottom sits 43 above the foot
         // line.
         GameResources.drawClippedImage(g, w * cell, 0, w, GameResources.faceImage.getHeight(), drawX - (this.width >> 1) - 6, drawY - 43 - GameResources.faceImage.getHeight(), GameResources.faceImage);
         g.setClip(0, 0, 240, 240);
      }
   }
}
