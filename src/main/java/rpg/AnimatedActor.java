/*
 * Animates a level sprite whose frame lists, part parameters and point rectangles come from
 * LevelData tables indexed by its type. Each update advances the frame within the current state's
 * list, then steps a cycle: state 0 idles, state 1 moves down by a growing step until it reaches
 * targetY, and state 2 holds until the frame list nearly ends, then snaps back to targetY and
 * idles.
 */
package rpg;

import javax.microedition.lcdui.Image;

public final class AnimatedActor extends Sprite {
   private int targetY;
   private int stepCount;

   public final void initFromData(short[] data) {
      this.setActive(true);
      this.setDead(false);
      this.state = 0;
      this.type = data[1];
      this.x = data[2];
      this.y = data[3];
      // targetY keeps the starting y, and state 2 puts y back to it when the cycle ends.
      this.targetY = this.y;
      this.offsetX = 10;
      this.width = 22;
      this.height = 20;
      this.frame = 0;
      this.stepCount = 0;
      GameResources.loadTrapImage(this.type);
   }

   public final void update() {
      // frameCount() is the last valid index, so with 5 entries the frame runs 0 to 4 and then
      // wraps to 0.
      if(this.frame < this.frameCount()) {
         ++this.frame;
      } else {
         this.frame = 0;
      }

      if(this.isActive()) {
         switch(this.state) {
         case 0:
            this.stepCount = 0;
         default:
            break;
         case 1:
            // The step grows by one per update, 20 then 21 then 22, so three updates move 63
            // pixels.
            this.y += 20 + this.stepCount;
            if(this.y >= this.targetY) {
               // The state is still 1 here, so frame is set to the last index of the state 1 list
               // before the state changes to 2.
               this.frame = this.frameCount();
               this.state = 2;
            }

            ++this.stepCount;
            break;
         case 2:
            if(this.frame == this.frameCount() - 1) {
               this.frame = 0;
               this.stepCount = 0;
               this.y = this.targetY;
               this.state = 0;
            }
         }
      }

   }

   private int frameCount() {
      return LevelData.frameValues[this.type][this.state].length - 1;
   }

   final short getCurrentPart(int group) {
      return LevelData.frameValues[this.type][group][this.frame];
   }

   final short[] getPartData(int part) {
      return LevelData.frameParams[this.type][part];
   }

   final short[] getPartFrame(int rectId) {
      // The rect id is 1-based and its sign is ignored. Each entry is 4 shorts, so rect id 2 reads
      // pointTable slots 4 to 7.
      int entry = Math.abs(rectId) - 1;
      short[] points = new short[4];

      for(int i = 0; i < points.length; ++i) {
         points[i] = LevelData.pointTable[this.type][(entry << 2) + i];
      }

      return points;
   }

   final Image getImage(int index) {
      return GameResources.trapImages[index];
   }

   final int getFrameGroup(int value) {
      return value;
   }
}
