/*
 * Draws and drives the title menu and its sub-screens, switching on GameState.state: 0 is the main
 * menu with drifting particles, 2 the save slots, 4 and 5 text pages, and 6 and 7 fixed-text pages
 * whose confirm keys call openWapSite. handleKey only acts while ScreenTransition.mode is 0. Most
 * choices don't change the state directly: they set a transition mode, reset its counter and store
 * GameState.nextState, and leave the switch to the transition code. Every paint ends with
 * ScreenTransition.drawWipe, and every handleKey call adds 2 to the transition counter. The static
 * helpers draw digit strips, arrow panels and image regions turned by a direction index.
 */
package rpg;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   /**
    * 0 shows the first page of state 7 and 1 the second. Entering state 7 from the main menu sets
    * it to 0, and the confirm key on page 0 sets it to 1.
    */
   private int exitPage;
   private int animTick;
   /**
    * Particle i reads its x from slot i and its y from slot 2i+1.
    */
   private static short[] particlePos = new short[70];
   /**
    * Counts paints so that the particles move only on every second one.
    */
   private static int particleTick;
   private static Random random = new Random();
   /**
    * Sub-frame counter shared by every drawAnimatedBanner call; each banner frame lasts 3 calls.
    */
   private static int bannerFrame;

   public final void paint(Graphics g) {
      switch(GameState.state){
      case 0:
         // frameCounter climbs from 0 to 61 and then wraps, since at 61 the test above 60 yields
         // 0, which gives a 62-tick cycle.
         GameState.frameCounter = GameState.frameCounter > 60?0:++GameState.frameCounter;
         g.setClip(0, 0, 240, 240);
         g.drawImage(GameResources.menuImages[0], 0, 0, 20);
         GameResources.drawRegion(g, GameResources.menuImages[3], 0, 0, 102, 127, 0, 70, 6, 20);
         GameResources.drawRegion(g, GameResources.menuImages[4], 0, 0, 102, 130, 0, 121, 3, 20);
         GameResources.drawRegion(g, GameResources.menuImages[2], 0, 0, 101, 127, 0, 11, 7, 20);
         // Each window lasts three ticks (55 to 57, 30 to 32, 9 to 11) at a different point of the
         // cycle, so the three extra regions show in turn.
         if(GameState.frameCounter >= 55 && GameState.frameCounter <= 57) {
            GameResources.drawRegion(g, GameResources.menuImages[3], 0, 127, 36, 11, 0, 111, 46, 20);
         }
         if(GameState.frameCounter >= 30 && GameState.frameCounter <= 32) {
            GameResources.drawRegion(g, GameResources.menuImages[4], 0, 132, 37, 15, 0, 168, 37, 20);
         }
         if(GameState.frameCounter >= 9 && GameState.frameCounter <= 11) {
            GameResources.drawRegion(g, GameResources.menuImages[2], 0, 127, 30, 11, 0, 69, 39, 20);
         }
         g.drawImage(GameResources.menuImages[1], -2, 107, 20);
         LevelSelect.update();
         // As bobOffset grows, the left panel moves right and the right panel moves left by the
         // same amount, so the two move as mirror images.
         drawBothPanels(g, 48 + LevelSelect.bobOffset, 215, 179 - LevelSelect.bobOffset, 215);
         // driftMode is fixed at 2, so only case 2 runs: each particle moves 2 pixels left and 2
         // pixels up per step.
         byte driftMode = 2;
         // particleTick goes 0, 1, 2 and resets on 2, so the positions change on every second
         // paint.
         if(++particleTick > 1) {
            particleTick = 0;

            // index runs from 34 down to 0, half the 70 slots.
            for(int index = (particlePos.length >> 1) - 1; index >= 0; --index) {
               switch(driftMode) {
               case 1:
                  particlePos[1 + (index << 1)] -= 2;
                  // A particle that has passed the top gets a new x from 0 to 240 and a new y
                  // below the screen.
                  particlePos[index] = (short)(particlePos[1 + (index << 1)] >= 0?particlePos[index]:randomInRange(0, 240));
                  particlePos[1 + (index << 1)] = (short)(particlePos[1 + (index << 1)] >= 0?particlePos[1 + (index << 1)]:randomInRange(240, 100));
                  break;
               case 2:
                  particlePos[index] -= 2;
                  particlePos[1 + (index << 1)] -= 2;
                  // A particle whose y dropped below 0 respawns at x 240 to 360 and y 240 to 378.
                  // x is reset first because once y holds a positive value the test here would no
                  // longer fire. With min 240 and max 100 the modulus is -139, and Java's % keeps
                  // the sign of the non-negative dividend, so 0 to 138 is added to 240.
                  particlePos[index] = (short)(particlePos[1 + (index << 1)] >= 0?particlePos[index]:randomInRange(240, 360));
                  particlePos[1 + (index << 1)] = (short)(particlePos[1 + (index << 1)] >= 0?particlePos[1 + (index << 1)]:randomInRange(240, 100));
               }
            }
         }

         // frame cycles 1, 2, 0, 1 from one particle to the next, so neighbours show different
         // cells of the 9x9 strip.
         int frame = 0;
         g.setClip(0, 0, 240, 240);

         for(int index = (particlePos.length >> 1) - 1; index >= 0; --index) {
            g.setClip(0, 0, 240, 240);
            int nextFrame;
            if(frame > 1) {
               nextFrame = 0;
            } else {
               nextFrame = frame + 1;
            }

            frame = nextFrame;
            // The stored position is shifted by -84 in x and -10 in y when drawn, so an x of 240
            // appears at 156.
            GameResources.drawFrame(g, particlePos[index] - 84, particlePos[1 + (index << 1)] - 10, 9, 9, frame, GameResources.menuImages[8]);
         }

         g.setClip(0, 0, 240, 240);
         g.setColor(13561798);
         // The bottom label follows the cursor. Entries use text ids 125 plus the cursor index,
         // entry 2 is drawn plain in red, and entry 3 shows one of two texts depending on musicOn.
         if(GameResources.cursorIndex == 3) {
            if(GameResources.musicOn) {
               GameResources.drawOutlinedText(g, SceneRenderer.getText(76, 138), 120, 213, 17, 13561798, 0);
               // These breaks leave the state switch, so drawWipe still runs after the label.
               break;
            }

            GameResources.drawOutlinedText(g, SceneRenderer.getText(76, 137), 120, 213, 17, 13561798, 0);
            break;
         } else if(GameResources.cursorIndex == 2) {
            g.setColor(16711680);
            g.drawString(SceneRenderer.getText(76, 125 + GameResources.cursorIndex), 120, 212, 17);
            break;
         } else {
            GameResources.drawOutlinedText(g, SceneRenderer.getText(76, 125 + GameResources.cursorIndex), 120, 212, 17, 13561798, 0);
            break;
         }
      case 2:
         GameState.frameCounter = GameState.frameCounter > 60?0:++GameState.frameCounter;
         g.setClip(0, 0, 240, 240);
         g.drawImage(GameResources.menuImages[0], 0, 0, 20);
         g.drawImage(GameResources.menuImages[1], 120, 10, 17);
         // The cursor, bounded to 0 to 2 in handleKey, marks the highlighted slot.
         GameState.drawSaveSlots(g, GameResources.cursorIndex);
         // selection 1 lays a message box over the slots; in handleKey any nonzero key sets it
         // back to 0.
         if(GameState.selection == 1) {
            SceneRenderer.drawShadowBox(g, 70, 102, 100, 26);
            g.drawString(SceneRenderer.getText(76, 135), 120, 108, 17);
         }
         break;
      case 3:
      default:
         break;
      case 4:
         String text;
         // cursorIndex, moved between 0 and 1 by left and right, picks which of two texts the page
         // shows.
         if(GameResources.cursorIndex == 0) {
            text = SceneRenderer.getText(76, 211);
         } else {
            text = SceneRenderer.getText(76, 215);
         }

         drawFullImage(g, GameResources.backImage);
         drawBothPanels(g, 50, 5, 190, 5);
         GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 141), 120, 7, 65520, 17);
         g.setClip(0, 0, 240, 240);
         GameResources.drawMultilineText(g, text, 10, 30, 14, 65520, 20, 20);
         GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 140), 202, 218, 65520, 20);
         break;
      case 5:
         drawFullImage(g, GameResources.backImage);
         // Reads textTable directly with the same section 76 that getText is given elsewhere.
         GameResources.drawMultilineText(g, GameState.textTable[76][212], 22, 50, -1, 65520, 20, 20);
         GameResources.drawShadowTextCentered(g, GameState.textTable[76][142], 120, 14, 65520, 17);
         GameResources.drawShadowTextCentered(g, GameState.textTable[76][140], 198, 215, 65520, 20);
         break;
      case 6:
         g.drawImage(GameResources.statusIcons[3], 0, -30, 20);
         g.setColor(16777215);
         g.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f", 120, 97, 17);
         g.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 120, 117, 17);
         g.drawString("\u786e\u5b9a", 2, 220, 20);
         g.drawString("\u8fd4\u56de", 198, 220, 20);
         break;
      case 7:
         // Page 0 clears the screen to black and shows only fixed strings; page 1 draws the status
         // image with other fixed strings.
         if(this.exitPage == 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 240);
            g.setColor(16777215);
            g.drawString("\u786e\u5b9a\u9000\u51fa", 120, 97, 17);
            g.drawString("\u662f", 2, 220, 20);
            g.drawString("\u5426", 218, 220, 20);
            break;
         }

         g.drawImage(GameResources.statusIcons[3], 0, -30, 20);
         g.setColor(16777215);
         g.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 97, 17);
         g.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 117, 17);
         g.drawString("wap.portal.example", 120, 137, 17);
         g.drawString("\u786e\u5b9a", 2, 220, 20);
         g.drawString("\u9000\u51fa", 198, 220, 20);
         break;
      }

      ScreenTransition.drawWipe(g);
   }

   /**
    * Tiles img over the whole 240 by 240 screen.
    */
   private static void drawFullImage(Graphics g, Image img) {
      SceneRenderer.tileImage(g, 0, 0, 240, 240, img);
   }

   public final void handleKey(int key) {
      // Keys are ignored while a transition runs (mode not 0), but the counter below still
      // advances.
      if(ScreenTransition.mode == 0) {
         switch(GameState.state) {
         case 0:
            switch(key) {
            case GameState.KEY_LEFT:
               // The main menu has entries 0 to 6, matched by the switch below. Resetting
               // frameCounter restarts the cycle of extra regions.
               GameResources.cycleCursorUp(0, 6);
               GameState.frameCounter = 0;
               break;
            case GameState.KEY_RIGHT:
               GameResources.cycleCursorDown(6, 0);
               GameState.frameCounter = 0;
               break;
            case GameState.KEY_FIRE:
            case GameState.KEY_LEFT_SOFT:
               switch(GameResources.cursorIndex) {
               // A new game releases the menu images first, then resets player, inventory, level,
               // transition, state and save data, and switches directly through setScreen(6)
               // instead of a transition. Scene 1 is loaded before players[0] and roles[0] are set
               // up and the start point is fixed, and gold starts at 200.
               case 0:
                  GameResources.releaseMenuImages();
                  GameState.resetPlayer();
                  Inventory.init();
                  GameState.initLevel();
                  ScreenTransition.reset();
                  GameState.resetState();
                  GameState.setScreen(6);
                  GameResources.loadGameMenuImages();
                  GameResources.loadRoleStatusImage();
                  GameState.clearSaveData();
                  LevelScript.fadingOut = true;
                  LevelScript.fadeTimer = 0;
                  BattleScreen.selectedSlot = 0;
                  GameResources.gold = 200;
                  GameState.inputLocked = false;
                  GameState.loadScene(1);
                  GameState.players[0].setup(0, 128, 100, 3);
                  // roleTotal is cleared before roles[0].setup, so the count that setup keeps
                  // starts again from zero.
                  Role.roleTotal = 0;
                  GameState.roles[0].setup(0, 1, 25, 216, 150, 150, 25, 15, 3, 5, 0, 100, 100, 0, 0, 100, 150, 3, 10);
                  GameState.setStartPoint(43, 128, 100, 1);
                  SceneRenderer.initTriggers();
                  GameResources.loadSmileIcons();
                  break;
               // Save times and thumbnails are loaded before the move to state 2, whose paint
               // draws the save slots; selection 0 makes sure no message box is shown.
               case 1:
                  if(ScreenTransition.mode == 0) {
                     GameResources.loadTimeRecord();
                     GameResources.loadSaveThumbnails();
                     // Each transition is started the same way: a mode (2 or 4, chosen per entry),
                     // counter 0, and nextState as the target.
                     ScreenTransition.mode = 2;
                     ScreenTransition.counter = 0;
                     GameState.nextState = 2;
                     GameState.selection = 0;
                  }
                  break;
               case 2:
                  if(ScreenTransition.mode == 0) {
                     ScreenTransition.mode = 4;
                     ScreenTransition.counter = 0;
                     GameState.nextState = 6;
                  }
                  break;
               // Music toggles at once here, with no screen change.
               case 3:
                  if(!GameResources.musicOn) {
                     GameResources.musicOn = true;
                     GameResources.startMusicTrack(GameState.musicTrack);
                  } else {
                     GameResources.musicOn = false;
                     GameResources.stopMusic();
                  }
                  break;
               // Scene images are released before the text page opens.
               case 4:
                  if(ScreenTransition.mode == 0) {
                     GameResources.releaseSceneImages();
                     ScreenTransition.mode = 4;
                     ScreenTransition.counter = 0;
                     GameState.nextState = 4;
                  }
                  break;
               case 5:
                  if(ScreenTransition.mode == 0) {
                     GameResources.releaseSceneImages();
                     ScreenTransition.mode = 2;
                     ScreenTransition.counter = 0;
                     GameState.nextState = 5;
                  }
                  break;
               case 6:
                  // exitPage goes back to 0 so that state 7 always opens on its first page.
                  if(ScreenTransition.mode == 0) {
                     // This clears slots 1, 2 and 3, because slot 3 copies slot 2 after slot 2
                     // becomes 0.
                     GameState.menuValues[1] = 0;
                     GameState.menuValues[2] = 0;
                     GameState.menuValues[3] = GameState.menuValues[2];
                     ScreenTransition.mode = 2;
                     ScreenTransition.counter = 0;
                     this.exitPage = 0;
                     GameState.nextState = 7;
                  }
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         case 1:
         default:
            break;
         case 2:
            // While the message box is up (selection 1), any key other than 0 only closes it.
            if(GameState.selection == 0) {
               switch(key) {
               case GameState.KEY_LEFT:
                  GameResources.cycleCursorUp(0, 2);
                  break;
               case GameState.KEY_RIGHT:
                  GameResources.cycleCursorDown(2, 0);
                  break;
               case GameState.KEY_FIRE:
               case GameState.KEY_LEFT_SOFT:
                  // Loads the slot under the cursor, 0 to 2.
                  GameState.loadSaveSlot(GameResources.cursorIndex);
                  break;
               case GameState.KEY_RIGHT_SOFT:
                  if(ScreenTransition.mode == 0) {
                     ScreenTransition.mode = 4;
                     ScreenTransition.counter = 0;
                     GameState.nextState = 0;
                  }
                  break;
               default:
                  break;
               }
            } else {
               if(key != 0) {
                  GameState.selection = 0;
               }
            }

            break;
         case 3:
            switch(key) {
            case GameState.KEY_UP:
               // Up and down pick between 0 (music on) and 1 (music off).
               GameResources.cycleCursorUp(0, 1);
               break;
            case GameState.KEY_DOWN:
               GameResources.cycleCursorDown(1, 0);
               break;
            case GameState.KEY_FIRE:
            case GameState.KEY_LEFT_SOFT:
               // Confirm changes the music only when it differs from the choice, so pressing again
               // does not restart the track.
               if(GameResources.cursorIndex == 0) {
                  if(!GameResources.musicOn) {
                     GameResources.musicOn = true;
                     GameResources.startMusicTrack(GameState.musicTrack);
                  }

                  break;
               }

               if(GameResources.cursorIndex == 1) {
                  if(GameResources.musicOn) {
                     GameResources.musicOn = false;
                     GameResources.stopMusic();
                  }

                  break;
               }

               break;
            case GameState.KEY_RIGHT_SOFT:
               if(ScreenTransition.mode == 0) {
                  ScreenTransition.mode = 2;
                  ScreenTransition.counter = 0;
                  GameState.nextState = 0;
               }

               // cursorIndex is reset even when no transition starts, so the main menu opens on
               // entry 0.
               GameResources.cursorIndex = 0;
               break;
            default:
               break;
            }
            break;
         case 4:
            switch(key) {
            case GameState.KEY_LEFT:
               GameResources.cycleCursorUp(0, 1);
               break;
            case GameState.KEY_RIGHT:
               GameResources.cycleCursorDown(1, 0);
               break;
            case GameState.KEY_RIGHT_SOFT:
               if(ScreenTransition.mode == 0) {
                  ScreenTransition.mode = 2;
                  ScreenTransition.counter = 0;
                  GameState.nextState = 0;
               }

               GameResources.cursorIndex = 0;
               break;
            default:
               break;
            }
            break;
         case 5:
            switch(key) {
            case GameState.KEY_RIGHT_SOFT:
               // The outer check already requires mode 0 here, so the transition starts at once.
               ScreenTransition.mode = 4;
               ScreenTransition.counter = 0;
               GameState.nextState = 0;
               GameResources.cursorIndex = 0;
               break;
            default:
               break;
            }
            break;
         case 6:
            switch(key) {
            case GameState.KEY_FIRE:
            case GameState.KEY_LEFT_SOFT:
               openWapSite();
               break;
            case GameState.KEY_RIGHT_SOFT:
               if(ScreenTransition.mode == 0) {
                  ScreenTransition.mode = 2;
                  ScreenTransition.counter = 0;
                  GameState.nextState = 0;
               }

               GameResources.cursorIndex = 0;
               break;
            default:
               break;
            }
            break;
         case 7:
            // On page 0, confirm moves to page 1 and the right soft key returns to the main menu.
            if(this.exitPage == 0) {
               switch(key) {
               case GameState.KEY_FIRE:
               case GameState.KEY_LEFT_SOFT:
                  this.exitPage = 1;
                  break;
               case GameState.KEY_RIGHT_SOFT:
                  if(ScreenTransition.mode == 0) {
                     ScreenTransition.mode = 2;
                     ScreenTransition.counter = 0;
                     GameState.nextState = 0;
                  }

                  GameResources.cursorIndex = 0;
                  break;
               default:
                  break;
               }
            } else {
               switch(key) {
               case GameState.KEY_FIRE:
               case GameState.KEY_LEFT_SOFT:
                  openWapSite();
                  break;
               // On page 1 the right soft key only stops the music and clears musicTrack; the
               // state stays 7.
               case GameState.KEY_RIGHT_SOFT:
                  GameResources.stopMusic();
                  GameState.musicTrack = -1;
                  break;
               default:
                  break;
               }
            }
            break;
         }
      }

      // Runs on every call, including while a transition is active.
      ScreenTransition.counter += 2;
   }

   /**
    * Two fixed steps in order: first ask the platform to open the portal page, printing any
    * exception, then stop the music and set musicTrack to -1. The exception is caught, so the
    * music stops even if the request fails.
    */
   private static void openWapSite() {
      for(int step = 0; step < 2; ++step) {
         if(step == 0) {
            try {
               GameMIDlet.instance.platformRequest("http://portal.example/wapindex.asp?siteid=1000&classid=1231&path=null/index.asp&sid=");
            } catch (Exception e) {
               System.out.println(new StringBuffer().append("concentwap---error----------").append(e).toString());
            }
         } else {
            GameResources.stopMusic();
            GameState.musicTrack = -1;
         }
      }

   }

   /**
    * Black screen with three images centred at x 120; the second sits 5 pixels above the bottom
    * edge.
    */
   public static void drawBackdrop(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 240);
      g.setClip(0, 0, 240, 240);
      g.drawImage(GameResources.statusIcons[0], 120, 20, 17);
      g.drawImage(GameResources.statusIcons[1], 120, 240 - GameResources.statusIcons[1].getHeight() - 5, 17);
      g.drawImage(GameResources.logoFrames[3], 120, 25 + GameResources.statusIcons[0].getHeight(), 17);
   }

   /**
    * animTick counts up to 10 and wraps to 0, a 10-call cycle.
    */
   final void advanceAnim() {
      ++this.animTick;
      if(this.animTick >= 6) {
         GameResources.arrowImages[4].getWidth();
      }

      if(this.animTick >= 10) {
         this.animTick = 0;
      }

   }

   /**
    * Returns min plus a value from 0 to |max - min|; for (240, 360) this gives 240 to 360.
    */
   private static final int randomInRange(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   /**
    * bannerImage holds 29-pixel frames side by side. For an 87-pixel image (3 frames) bannerFrame
    * runs 0 to 8, the frame drawn is bannerFrame / 3, and the banner and digit rise one pixel each
    * time the frame changes.
    */
   static void drawAnimatedBanner(Graphics g, Image bannerImage, Image digitImage, int digit, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int anchor, int frameWidth, int x, int y, int spacing) {
      bannerFrame = bannerFrame < bannerImage.getWidth() / 29 * 3 - 1?bannerFrame + 1:0;
      GameResources.drawRegion(g, bannerImage, 0 + bannerFrame / 3 * 29, 0, 29, 19, 0, x, y - bannerFrame / 3, 20);
      if(digitImage != null) {
         // The digit is placed 11 pixels right of the banner's x, moving up with it.
         drawFrame(g, digitImage, digit, 0, 2 + (x + 9), y - bannerFrame / 3 + digitImage.getHeight() - 1, 20);
      }

   }

   /**
    * img is a strip of 10 equal cells and frame mod 10 picks one, so frame 12 on a 100-pixel strip
    * draws the cell starting at x 20.
    */
   private static void drawFrame(Graphics g, Image img, int frame, int transform, int x, int y, int anchor) {
      GameResources.drawRegion(g, img, frame % 10 * img.getWidth() / 10, 0, img.getWidth() / 10, img.getHeight(), transform, x, y, anchor);
   }

   /**
    * Draws three 15-pixel boxes stacked from top at x 5. The selected row's box is covered by the
    * box image's second cell, and the digits 1 to 3 are centred in the boxes.
    */
   static void drawOptionRows(Graphics g, int selected, int x, int y, Image boxImage, Image digitImage, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int anchor, int rowHeight, int top, int margin) {
      for(int row = 0; row < 3; ++row) {
         int digit = row + 1;
         GameResources.drawRegion(g, boxImage, 0, 0, 15, 15, 0, 5, top + row * 15, 20);
         if(row == selected) {
            GameResources.drawRegion(g, boxImage, 15, 0, 15, 15, 0, 5, top + row * 15, 20);
         }

         if(digitImage != null) {
            int offsetY = (15 - digitImage.getHeight()) / 2;
            drawFrame(g, digitImage, digit, 0, (15 - digitImage.getWidth() / 10) / 2 + 5, top + row * 15 + offsetY, 20);
         }
      }

   }

   /**
    * The left panel shows digit 4 with direction 2 (transform 3) and the right shows digit 6 with
    * direction 3 (transform 0), both with arrowImages 3 as digits and 4 as the frame.
    */
   static void drawBothPanels(Graphics g, int leftX, int leftY, int rightX, int rightY) {
      drawLabeledIcon(g, 4, leftX, leftY, 2, GameResources.arrowImages[3], GameResources.arrowImages[4], 0, 0, 16, 17, 3, 5, 7);
      drawLabeledIcon(g, 6, rightX, rightY, 3, GameResources.arrowImages[3], GameResources.arrowImages[4], 0, 0, 16, 17, 3, 5, 7);
   }

   /**
    * Draws a 16 by 17 region of frameImage turned by direction, then, if value is positive, digit
    * cell value of digitImage inside it. The offsets for each direction keep the digit within a
    * 7-pixel box after the turn.
    */
   public static void drawLabeledIcon(Graphics g, int value, int x, int y, int direction, Image digitImage, Image frameImage, int frame, int srcY, int srcWidth, int srcHeight, int inset, int margin, int boxSize) {
      int digitWidth = digitImage.getWidth() / 10;
      int digitHeight = digitImage.getHeight();
      // Shift binds looser than minus, so this is (7 - digitWidth) >> 1: a 5-pixel digit gives 1.
      int centerX = 7 - digitWidth >> 1;
      int centerY = 7 - digitHeight >> 1;
      g.setClip(0, 0, 240, 240);
      drawRotated(g, frame, 0, 16, 17, direction, x, y, frameImage, 20);
      if(value > 0) {
         // A direction outside 0 to 7 leaves x and y as they are.
         switch(direction) {
         case 0:
            x = x + 5 + centerX;
            y = y + 16 - digitHeight - centerY - 3;
            break;
         case 1:
            x = x + 5 + centerX;
            y = y + 3 + centerY;
            break;
         case 2:
            x = x + 16 - 3 - centerX - digitWidth;
            y = y + 5 + centerY;
            break;
         case 3:
            x = x + 3 + centerX;
            y = y + 5 + centerY;
            break;
         case 4:
            x = x + 5 + centerX;
            y = y + 3 + centerY;
            break;
         case 5:
            x = x + 5 + centerX;
            y = y + 16 - digitHeight - centerY - 3;
            break;
         case 6:
            x = x + 16 - 3 - centerX - digitWidth;
            y = y + 5 + centerY;
            break;
         case 7:
            x = x + 3 + centerX;
            y = y + 5 + centerY;
         }

         GameResources.drawFrame(g, x, y, digitWidth, digitHeight, value, digitImage);
      }

   }

   /**
    * Draws the whole image with top-left anchor 20, turned by direction.
    */
   public static void drawImageAt(Graphics g, int x, int y, int direction, Image img) {
      drawRotated(g, 0, 0, img.getWidth(), img.getHeight(), direction, x, y, img, 20);
   }

   /**
    * A direction outside 0 to 7 is passed on unchanged as the transform.
    */
   public static void drawRotated(Graphics g, int srcX, int srcY, int width, int height, int direction, int x, int y, Image img, int anchor) {
      g.setClip(0, 0, 240, 240);
      // Maps the direction index to a drawing transform.
      switch(direction) {
      case 0:
         direction = 6;
         break;
      case 1:
         direction = 5;
         break;
      case 2:
         direction = 3;
         break;
      case 3:
         direction = 0;
         break;
      case 4:
         direction = 4;
         break;
      case 5:
         direction = 7;
         break;
      case 6:
         direction = 2;
         break;
      case 7:
         direction = 1;
      }

      GameResources.drawRegion(g, img, srcX, srcY, width, height, direction, x, y, anchor);
   }
}
