package rpg;

/**
 * One member of the party on the map. Like the NPCs, x is the horizontal centre and y the foot
 * line; speed is the facing (0 up, 1 down, 2 left, 3 right) and frame the saved facing.
 */
final class PartyMember extends GameObject {
   // A hidden member is not drawn.
   boolean hidden;
   // Icon shown over the member, -1 for none (the same codes as NpcActor.alertType).
   int alertType = -1;
   // The action list this member plays in a level script.
   int scriptId;

   final void setState(byte newState) {
      this.state = newState;
      this.index = 0;
   }

   // Turns the member to the given facing.
   final void setAnimation(int facing) {
      this.speed = facing;
   }

   // Called every frame while a scripted move is unfinished, after layer and depth are set.
   // The walking itself comes with the map's update.
   final void stopMoving() {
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
      int left = rect[0] < x - (width >> 1) ? rect[0] : x - (width >> 1);
      int right = rect[0] < x - (width >> 1) ? x + (width >> 1) : rect[0] + rect[2];
      int top = rect[1] < y - height ? rect[1] : y - height;
      int bottom = rect[1] < y - height ? y : rect[1] + rect[3];
      return right - left < rect[2] + width && bottom - top < rect[3] + height;
   }

   // Places the member: its hero type, its position and its facing.
   final void setup(int type, int x, int y, int facing) {
      this.type = type;
      setPosition(x, y);
      setAnimation(facing);
      setActive(true);
   }
}
