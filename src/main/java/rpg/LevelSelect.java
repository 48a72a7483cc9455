package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level-select screen state held in statics; open loads images once and reset drops them, so open
 * must run before draw after any reset.
 */
public final class LevelSelect {
   private static Image[] backgrounds = new Image[2];
   private static Image lineImg;
   private static Image warningIcon;
   private static Image edgeMarker;
   private static Image levelNames;
   private static Image selectIcon;
   private static int partyEntry;
   private static int xIndex = -1;
   private static int startIndex;
   private static int xOffset;
   private static int cursorOffset;
   private static int keyCode;
   /**
    * Indexed by QuestManager.getStep() to place the warning icon in the row of entries; the first
    * two entries and the last (step 15: every quest done) are -1, which sits one slot left of entry 0.
    */
   static final byte[] warningEntry = new byte[]{-1, -1, 1, 2, 2, 2, 4, 5, 6, 2, 7, 2, 8, 2, 9, -1};
   private static int frameCounter;
   private static int lineScroll = 480;
   private static int cloudScroll = 320;
   static int bobOffset;
   static int unlockedPlaces;
   private static boolean up = false;
   private static int settleDelay;
   private static int slideStep;
   private static int slideDirection;
   private static int settledIndex;
   /**
    * Each row is four values handed out whole through getCurrentLevel; selectLevel indexes it with
    * xIndex or xIndex + 1, so that index must stay below 10.
    */
   private static short[][] levels = new short[][]{{41, 144, 480, 0}, {47, 430, 260, 2}, {46, 430, 450, 0}, {0, 105, 87, 1}, {3, 320, 432, 0}, {10, 240, 304, 0}, {17, 256, 45, 1}, {23, 360, 720, 0}, {29, 127, 420, 0}, {35, 110, 310, 0}};
   private static short[] selectedLevel = null;

   static void open(int place, int selected) {
      startIndex = selected;
      xIndex = selected;
      partyEntry = place;
		// Offset of the cursor from the party's entry; left and right moves keep it between
		// -(unlockedPlaces - 1 - partyEntry) and partyEntry, and draw uses it to show the edge markers.
		cursorOffset = place - xIndex;
      
      for(int i = 0; i < backgrounds.length; ++i) {
         if(backgrounds[i] == null) {
            backgrounds[i] = GameResources.loadImage(14, new StringBuffer().append("back").append(i).toString());
         }
      }

      if(lineImg == null) {
         lineImg = GameResources.loadImage(14, "line");
      }

      if(warningIcon == null) {
         warningIcon = GameResources.loadImage(14, "!");
      }

      if(edgeMarker == null) {
         edgeMarker = GameResources.loadImage(14, "point");
      }

      if(levelNames == null) {
         levelNames = GameResources.loadImage(14, "name");
      }

      // Reloaded on every open because reset never clears it.
      selectIcon = GameResources.loadImage(14, "f");
   }

   public static void handleKey(int keycode) {
      keyCode = keycode;
      switch(keycode) {
		case GameState.KEY_LEFT:
			if(xOffset == 0) {
				// Clamps at 0; the slide still starts even when the index did not change.
				xIndex = xIndex == 0? 0 : --xIndex;
				if(cursorOffset < partyEntry) {
					++cursorOffset;
				}
				slideDirection = 1;
				// A move is only taken while xOffset is 0, so a second key press during the
				// four-frame slide is ignored.
				xOffset = -76;
			}
			break;
		case GameState.KEY_RIGHT:
			if(xOffset == 0) {
				// Clamps at unlockedPlaces - 1, the last entry in the row.
				xIndex = xIndex == unlockedPlaces - 1? unlockedPlaces - 1 : ++xIndex;
				if(cursorOffset > -(unlockedPlaces - 1 - partyEntry)) {
					--cursorOffset;
				}
				slideDirection = 2;
				xOffset = 76;
			}
			break;
		case GameState.KEY_FIRE:
		case GameState.KEY_LEFT_SOFT:
			if(ScreenTransition.kind == 0) {
				if(QuestManager.getStep() == 2) {
					// At quest step 2 the names are drawn shifted by one, so the chosen row is one
					// further along in levels.
					selectLevel(xIndex + 1);
				} else {
					selectLevel(xIndex);
				}
				partyEntry = xIndex;
				ScreenTransition.start(1);
			}
		}

		// keyCode is set only for the length of this call.
		keyCode = 0;
   }

   public static void update() {
      ++frameCounter;
      if(frameCounter % 2 == 0) {
         --cloudScroll;
         if(cloudScroll <= 160) {
            cloudScroll = 320;
         }
      }
	if(frameCounter % 3 == 0) {
	     --lineScroll;
         if(lineScroll <= 0) {
			lineScroll = 480;
         }
	}
	if(frameCounter % 3 == 0) {
	if(bobOffset <= 0) {
	up = false;
	}

	if(bobOffset >= 2) {
	up = true;
	}

	if(up) {
	--bobOffset;
	} else {
	++bobOffset;
	}
	}
	 
      // Wraps the frame counter; 2000 is not a multiple of 6, so the every-2 and every-3 steps
      // skip a beat at the wrap.
      if(frameCounter > 2000) {
         frameCounter = 0;
      }

      // Four steps of 19 cover the 76 pixel start offset, after which the slide ends at 0.
      if(slideStep > 3) {
         slideStep = 0;
         slideDirection = 0;
         xOffset = 0;
      } else if(slideDirection == 1) {
         xOffset += 19;
         ++slideStep;
	} else if(slideDirection == 2) {
         xOffset -= 19;
         ++slideStep;
      }
	

      // settledIndex follows xIndex four frames late; once they match, any leftover offset is
      // cleared.
      if(settledIndex != xIndex) {
         ++settleDelay;
         if(settleDelay >= 4) {
            settleDelay = 0;
            settledIndex = xIndex;
         }
      } else {
		  xOffset = 0;
      }

      // The modulo keeps the counter in 0 to 5, so the check below never fires.
      GameState.tickCounter = ++GameState.tickCounter % 6;
      if(GameState.tickCounter > 6) {
         GameState.tickCounter = 0;
      }

   }

   public static void draw(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setClip(0, 0, 240, 320);
      // Draws each strip twice, 480 apart, with a right-bottom anchor so the scroll wraps without
      // a gap; clouds repeat every 160.
      g.drawImage(backgrounds[0], lineScroll, 160, 36);
      g.drawImage(backgrounds[0], lineScroll - 480, 160, 36);
	  g.drawImage(backgrounds[1], cloudScroll, 200, 36);
      g.drawImage(backgrounds[1], cloudScroll - 160, 200, 36);
	  g.drawImage(backgrounds[1], cloudScroll - 320, 200, 36);
      g.setClip(0, 0, 240, 320);
int entry;
//背景线标
for(entry = 0; entry < unlockedPlaces - 1; ++entry) {
         // Entries are spaced by the line image width minus 8, centred on xIndex at x 116 plus the
         // slide offset.
         g.drawImage(lineImg, 116 + (entry - xIndex) * (lineImg.getWidth() - 8) + xOffset, 200, 20);
}
		 
      // Shows a marker on the right, or a mirrored one on the left, when the cursor is more than
      // one entry from partyEntry.
      if(cursorOffset > 1) {
         g.drawImage(edgeMarker, 204 + bobOffset, 194, 20);
      } else if(cursorOffset < -1) {
         GameResources.drawRegion(g, edgeMarker, 0, 0, edgeMarker.getWidth(), edgeMarker.getHeight(), 2, 3 + bobOffset, 194, 20);
      }

      if(unlockedPlaces >= 2) {
         g.drawImage(warningIcon, 116 + (warningEntry[QuestManager.getStep()] - xIndex) * (lineImg.getWidth() - 8) + xOffset, 177 + bobOffset, 20);
      }

	 if(QuestManager.getStep() == 2) {//第2步时关卡名字偏移一位
         for(entry = 1; entry <= unlockedPlaces; ++entry) {
            GameResources.drawRegion(g, levelNames, 0, entry * 12, 36, 12, 0, 101 + (entry - xIndex - 1) * (lineImg.getWidth() - 8) + xOffset, 217, 20);
         }
      } else {
         for(entry = 0; entry < unlockedPlaces; ++entry) {
            GameResources.drawRegion(g, levelNames, 0, entry * 12, 36, 12, 0, 101 + (entry - xIndex) * (lineImg.getWidth() - 8) + xOffset, 217,20);
         }
      }

      // bobOffset, from 0 to 2, picks the 22 pixel frame and makes the icon bob.
      GameResources.drawRegion(g, selectIcon, 22 * bobOffset, 0, 22, 22, 0, 109, 193, 20);
      MenuScreen.drawBothPanels(g, 78 + bobOffset, 183, 145 - bobOffset, 183);
      GameState.drawSlotActor(g, 160, 170, 0);
      GameState.drawSlotActor(g, 120, 170, 1);
      GameState.drawSlotActor(g, 80, 170, 2);
      g.setClip(0, 0, 240, 240);
      g.setColor(16777215);
      g.drawString("进入", 2, 238, 36);
   }

   public static void reset() {
      for(int i = 0; i < backgrounds.length; ++i) {
         backgrounds[i] = null;
      }
      lineImg = null;
      warningIcon = null;
      edgeMarker = null;
      levelNames = null;
      frameCounter = 0;
      // The scroll values become 0 here rather than their starting 480 and 320; update wraps them
      // back on its next step.
      lineScroll = 0;
      cloudScroll = 0;
      xOffset = 0;
      bobOffset = 0;
      xIndex = -1;
      partyEntry = 0;
      cursorOffset = 0;
      startIndex = -1;
      selectedLevel = null;
      System.gc();
   }

   public static short[] getCurrentLevel() {
      return selectedLevel;
   }

   private static void selectLevel(int idx) {
      selectedLevel = levels[idx];
   }


   /**
    * The entry (row of levels) of the region that map mapId is in: each row holds its region's
    * first map, and the regions split as the area titles do (41-45, 47, 46, 0-2, 3-9, 10-16,
    * 17-22, 23-28, 29-34, 35-40).
    */
   static int entryOf(int mapId) {
      if(mapId == 47) {
         return 1;
      }
      if(mapId == 46) {
         return 2;
      }
      if(mapId > 40) {
         return 0;
      }
      int i = levels.length - 1;
      while(mapId < levels[i][0]) {
         --i;
      }
      return i;
   }
}
