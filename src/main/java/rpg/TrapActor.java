/*
 * Places a trap on the map from a data record and draws it at its map position converted to screen
 * coordinates. State 1, taken when trapFlags for its type is 1, draws the right 19-pixel half of
 * the shared image; state 0 draws the left half.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrapActor extends GameObject {
   static Image trapImage;

   public final void init(short[] data) {
      this.type = data[1];
      this.x = data[2];
      this.y = data[3];
      this.id = data[4];
      this.width = 19;
      this.height = 25;
      if(GameState.trapFlags[this.type] == 1) {
         this.state = 1;
      } else {
         this.state = 0;
      }

      this.setActive(true);

      try {
         // The image is static, so it is loaded once on the first init and shared by every trap.
         if(trapImage == null) {
            trapImage = GameResources.loadImage(3, "t3");
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("loadTrapImage ==").append(e).toString());
      }

   }

   public final void render(Graphics g) {
      g.setClip(0, 0, 240, 240);
      switch(this.state) {
      case 0:
         GameResources.drawClippedImage(g, 0, 0, 19, 25, GameMap.toScreenX(this.x), GameMap.toScreenY(this.y), trapImage);
      default:
         break;
      case 1:
         GameResources.drawClippedImage(g, 19, 0, 19, 25, GameMap.toScreenX(this.x), GameMap.toScreenY(this.y), trapImage);
      }

   }
}
