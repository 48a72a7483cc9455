/*
 * Runs two menu screens from shared static state: weapon upgrading, drawn while GameState.state is
 * 7, and crafting, which update follows while the state is 16. listUpgradable or listAllMaterials
 * prepares list and page. Then, each frame, handleKey or handleCraftKey changes cursor or
 * craftSlot and mode, update eases the slide offset, and drawWeaponScreen or drawCraftScreen
 * renders from the same fields. mode works as a small state machine: 0 browses, and 3 and 4 (plus
 * 1 on the upgrade screen) show a message dialog that a nonzero key closes back to 0. An upgrade
 * spends one of materials 6 to 8 to raise a weapon's level; a craft spends two of materials 0 to 5
 * to add an item.
 */
package rpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WeaponScreen {
   /**
    * Shared by both screens, so a dialog mode left open on one screen carries over into the other.
    */
   private static int mode = 0;
   private static Font font;
   /**
    * Position in list[0] on the upgrade screen. page[cursor % 5] is the selected weapon because
    * setPage loads the five-entry block that contains cursor.
    */
   private static int cursor;
   /**
    * Recipe row 0-8 of slotTable on the craft screen. A row counts as unlocked while it does not
    * exceed the expLevel of role 2.
    */
   private static int craftSlot;
   static short[][] routes;
   /**
    * On the upgrade screen, a copy of up to five entries of list[0]. On the craft screen only its
    * length and non-null state are set (see loadPageWithSize).
    */
   private static byte[] page;
   /**
    * Number of entries written to list[0], kept equal to list[0][40]; it also bounds cursor and
    * the icon row.
    */
   private static byte count;
   // list[0][40] holds the number of entries in list[0]
   private static byte[][] list;
   /**
    * Index of the five-slot block that holds craftSlot. loadPageWithSize sets it, and it is
    * cleared when the craft screen is listed or left.
    */
   private static int offset;
   /**
    * Rows 0-8 are indexed by craftSlot as {icon, material column, material column}. Rows 9-17 are
    * indexed by 9 + expLevel of role 0 and give the material column materialColumn reads for a
    * weapon level.
    */
   private static byte[][] slotTable;
   private static int frame;
   private static int moveTimer;
   /**
    * Trails cursor or craftSlot by three updates. While the two differ the slide keeps animating;
    * once they are equal, update forces scroll to 0.
    */
   private static int lastCursor;
   /**
    * 1 after a left move, 2 after a right move, 0 once update finishes the slide.
    */
   private static int direction;
   /**
    * Pixel offset added to the icon row. A move sets it to -36 or 36, the icon spacing on the
    * upgrade screen, and update brings it back toward 0 by 12 per call.
    */
   private static int scroll;
   /**
    * Tile offsets into gameMenuImages[3]. Entries 6 to 8 are the tiles of materials 8, 7 and 6,
    * the same tiles that the i % 3, i / 3 math in drawCraftScreen gives for material i.
    */
   private static short[][] positions;
   /**
    * Kept between frames; drawCraftScreen rewrites title and subtitle on every draw before it uses
    * them.
    */
   private static String title;
   private static String subtitle;
   private static boolean recipeUnlocked;
   /**
    * Scratch walker over slotTable rows for the five-icon carousel in drawCraftScreen.
    */
   private static int index;
   private static boolean firstVisit;

   static {
      font = Font.getFont(0, 0, 8);
      font.stringWidth("?");
      routes = null;
      list = new byte[3][41];
      // Example: craftSlot 2 is {3, 1, 3}, meaning result icon 3 from materials 1 and 3. With
      // expLevel 6, row 15 {0, 1, 2} maps weapon levels 0, 1 and 2 to columns 0, 1 and 2.
      slotTable = new byte[][]{{0, 0, 3}, {1, 0, 4}, {3, 1, 3}, {2, 0, 5}, {4, 1, 4}, {6, 2, 3}, {5, 1, 5}, {7, 2, 4}, {8, 2, 5}, {0, 0, 0}, {0, 0, 0}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
      positions = new short[][]{{0, 0}, {16, 0}, {32, 0}, {0, 16}, {16, 16}, {32, 16}, {32, 32}, {16, 32}, {0, 32}};
      title = "?";
      subtitle = "?";
      index = 0;
      firstVisit = true;
   }

   /**
    * Collects the indices of owned weapons whose category is above 4 into list[0], storing the
    * running count in list[0][40]. It then puts the cursor on the first entry and loads its page.
    * A thrown exception is only printed, and the cursor and page are still reset from whatever
    * entries were stored.
    */
   static void listUpgradable() {
      try {
         count = 0;
         list = new byte[3][41];

         for(int i = 0; i < GameState.weapons.length; ++i) {
            if (GameState.weapons[i].isOwned() && GameState.weapons[i].getCategory() > 4) {
               list[0][count] = (byte)i;
               ++count;
               list[0][40] = (byte)count;
            }
         }
      } catch (Exception e) {
         System.out.println(" sift weapon er : " + e);
      }

      cursor = 0;
      setPage(0, 5);
   }

   /**
    * Lists every material index whether or not it is owned, then resets the craft selection to
    * slot 0. The page built here from list[0] is replaced by loadPageWithSize on the first craft
    * move.
    */
   static void listAllMaterials() {
      try {
         count = 0;
         list = new byte[3][41];

         for(int i = 0; i < GameState.materials.length; ++i) {
            list[0][count] = (byte)i;
            ++count;
            list[0][40] = (byte)count;
         }
      } catch (Exception e) {
         System.out.println(" sift weapon er : " + e);
      }

      craftSlot = 0;
      offset = 0;
      setPage(0, 5);
   }

   /**
    * Reads entry level of the expLevel row for role 0; the upgrade then spends material 8 -
    * column. Example: expLevel 0 and level 0 give slotTable[9][0] = 0, so material 8. expLevel 6
    * and level 2 give row 15, column 2, so material 6.
    */
   private static int materialColumn(int level) {
      return slotTable[9 + GameState.roles[0].expLevel][level];
   }

   /**
    * Upgrade-screen input. In mode 0, left and right move the cursor with a slide, confirm tries
    * the upgrade, and the right soft key sets GameState.state to 0. A confirm ends in one of four
    * outcomes: state 21 for a locked weapon, mode 1 at level 3, mode 4 when the required material
    * is missing or used up, or mode 3 after a successful upgrade.
    */
   static void handleKey(int key) {
      Item weapon;
      switch(mode) {
      case 0:
         int material;
         switch(key) {
         case GameState.KEY_LEFT:
            if (cursor != 0) {
               --cursor;
            }

            // The page is rebuilt so the page containing the cursor is visible.
            setPage(cursor, 5);
            direction = 1;
            scroll = -36;
            return;
         case GameState.KEY_RIGHT:
            // With an empty list (count 0) the cursor stays at 0. Confirm is still guarded by
            // list[0][40] > 0.
            if (cursor < count - 1) {
               ++cursor;
            }

            setPage(cursor, 5);
            direction = 2;
            scroll = 36;
            return;
         case GameState.KEY_FIRE:
         case GameState.KEY_LEFT_SOFT:
            if (list[0][40] > 0) {
               // Example: cursor 7 reads page[2], which setPage copied from list[0][7].
               weapon = GameState.weapons[page[cursor % 5]];
               if (weapon.isLocked()) {
                  GameState.state = 21;
                  return;
               }

               if (weapon.getLevel() < 3) {
                  material = 8 - materialColumn(weapon.getLevel());
                  if (GameState.materials[material].isOwned() && GameState.materials[material].count > 0) {
                     // Experience is only granted while expLevel is below 9, which keeps
                     // materialColumn's row within slotTable.
                     if (GameState.roles[0].expLevel < 9) {
                        GameState.roles[0].addExperience(10);
                     }

                     weapon.incrementLevel();
                     // kind is rebuilt from the unchanged power each time, so it does not
                     // accumulate, and expLevel is read after addExperience. Example: power 10 at
                     // expLevel 2 gives kind 15.
                     weapon.setKind(weapon.getPower() + GameState.roles[0].expLevel + 3);

                     // The loop body runs once, so consumeMaterial is called a single time.
                     for(int i = 0; i <= 0; ++i) {
                        consumeMaterial(material);
                     }

                     if (GameMenuScreen.activeGauge == 2) {
                        GameMenuScreen.tickGauges();
                     }

                     mode = 3;
                     return;
                  }

                  mode = 4;
                  return;
               }

               mode = 1;
               return;
            }
            break;
         case GameState.KEY_RIGHT_SOFT:
            GameState.state = 0;
            return;
         default:
            break;
         }
         return;
      case 1:
         if (key != 0) {
            mode = 0;
            return;
         }
      case 2:
         return;
      case 3:
      case 4:
         if (key != 0) {
            mode = 0;
            return;
         }
      default:
      }
   }

   /**
    * Hands the material's stored index to Inventory.discardItem, together with the materials table
    * and Inventory.slotsCat8.
    */
   private static void consumeMaterial(int material) {
      Inventory.discardItem(GameState.materials, Inventory.slotsCat8, GameState.materials[material].index, 0, 0);
   }

   /**
    * Reads a column of the current recipe row: 0 is the result id, 1 and 2 are the two materials.
    */
   private static int slotValue(int column) {
      return slotTable[craftSlot][column];
   }

   /**
    * Craft-screen input: left and right move craftSlot with a slide, confirm tries the current
    * recipe, and the right soft key leaves with the selection reset. On confirm, a locked recipe
    * changes nothing, and an unlocked one whose materials are not both owned shows mode 4.
    */
   static void handleCraftKey(int key) {
      switch(mode) {
      case 0:
         int material;
         switch(key) {
         case GameState.KEY_LEFT:
            if (craftSlot != 0) {
               --craftSlot;
            }

            // craftSlot moves between 0 and 8 inclusive, one step per key.
            loadPageWithSize(craftSlot, 5);
            direction = 1;
            scroll = -36;
            return;
         case GameState.KEY_RIGHT:
            if (craftSlot != 8) {
               ++craftSlot;
            }

            loadPageWithSize(craftSlot, 5);
            direction = 2;
            scroll = 36;
            return;
         case GameState.KEY_FIRE:
         case GameState.KEY_LEFT_SOFT:
            material = slotValue(1);
            int otherMaterial = slotValue(2);
            // This test runs before the unlock test, so its dialog can appear even for a locked
            // recipe.
            if (material == otherMaterial && GameState.materials[material].count < 2) {
               mode = 4;
               return;
            }

            // recipeUnlocked is set in drawCraftScreen, so it reflects the last frame drawn. Both
            // materials are consumed before the crafted goods are added, so a failed craft still
            // uses them up.
            if (recipeUnlocked && GameState.materials[material].isOwned() && GameState.materials[otherMaterial].isOwned()) {
               consumeMaterial(material);
               consumeMaterial(otherMaterial);
               // Role 2 earns the crafting experience. Its expLevel also unlocks recipes, and
               // drawCraftScreen shows its bar.
               if (GameState.roles[2].expLevel < 9) {
                  GameState.roles[2].addSkillExp(10);
               }

               // GameResources.itemTable is indexed by the recipe's icon/result id from slotTable column 0.
               if (Inventory.addItem(GameResources.itemTable[slotValue(0)])) {
                  if (GameMenuScreen.activeGauge == 0) {
                     GameMenuScreen.tickGauges();
                  }

                  mode = 3;
               }

               return;
            }

            if (firstVisit) {
               firstVisit = false;
            }

            if (recipeUnlocked) {
               mode = 4;
            }
            break;
         case GameState.KEY_RIGHT_SOFT:
            craftSlot = 0;
            offset = 0;
            GameState.state = 0;
            return;
         }
      case 1:
      case 2:
      default:
         return;
      case 3:
      case 4:
         if (key != 0) {
            mode = 0;
            return;
         }
      }
   }

   /**
    * Advances LevelSelect first, then the slide. Example after a right move: scroll goes 36, 24,
    * 12, 0 over three updates while frame counts 1 to 3, and lastCursor catches up on the third.
    * From then on scroll is held at 0, and once frame passes 3, frame, direction and scroll are
    * all cleared. At a list edge the cursor does not move, so scroll is cleared on the same
    * update.
    */
   static void update() {
      LevelSelect.update();
      if (frame > 3) {
         frame = 0;
         direction = 0;
         scroll = 0;
      } else if (direction == 1) {
         scroll += 12;
         ++frame;
      } else if (direction == 2) {
         scroll -= 12;
         ++frame;
      }

      if (GameState.state == 7) {
         if (lastCursor != cursor) {
            ++moveTimer;
            if (moveTimer >= 3) {
               moveTimer = 0;
               lastCursor = cursor;
            }
         } else {
            scroll = 0;
         }
      }

      if (GameState.state == 16) {
         if (lastCursor != craftSlot) {
            ++moveTimer;
            if (moveTimer >= 3) {
               moveTimer = 0;
               lastCursor = craftSlot;
            }
         } else {
            scroll = 0;
         }
      }

   }

   /**
    * Shows text 199 of group 76 in the centered message dialog.
    */
   static void drawIntro(Graphics graphics) {
      graphics.setColor(65535);
      drawDialog(graphics, SceneRenderer.getText(76, 199));
   }

   /**
    * Paints, in order, the frame, the weapon icon row, the three upgrade materials with their
    * counts, role 0's experience bar, the selected weapon's details and the mode dialog; later
    * parts paint over earlier ones.
    */
   static void drawWeaponScreen(Graphics graphics) {
      drawFrame(graphics);
      graphics.setClip(0, 0, 240, 240);
      graphics.setColor(9891870);
      GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 47), 120, 20, 3407864, 17);
      graphics.setClip(38, 16, 164, 196);

      for(int i = 0; i < count; ++i) {
         int icon = GameState.weapons[list[0][i]].getIconId();
         // Icons sit 36 px apart, with the selected one at x 109. Example: cursor 2 puts entry 0
         // at 37 and entry 3 at 145, and the clip hides icons outside the panel. Sheet tiles are
         // 16 px in three columns, so icon 4 sits at (16, 16).
         GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], icon % 3 << 4, icon / 3 << 4, 16, 16, 0, 109 + (i - cursor) * 36 + scroll, 98, 20);
      }

      graphics.setClip(0, 0, 240, 240);

      // Box i shows material 8 - i, and positions[i + 6] is that material's tile.
      for(int i = 0; i < 3; ++i) {
         drawBox(graphics, 84 + i * 25 + 2, 168, 19, 19);
         GameResources.drawRegion(graphics, GameResources.gameMenuImages[3], positions[i + 6][0], positions[i + 6][1], 16, 16, 0, 84 + i * 25 + 4, 169, 20);
         GameResources.drawNumber(graphics, GameState.materials[8 - i].count, 87 + i * 25, 191, GameResources.gameMenuImages[2].getWidth() / 10, GameResources.gameMenuImages[2].getHeight(), GameResources.gameMenuImages[2]);
         graphics.setClip(0, 0, 240, 240);
      }

      drawExpBar(graphics, 0, 44, 195 + GameResources.gameMenuImages[2].getHeight() + 5);

      try {
         if (page != null && list[0][40] > 0) {
            graphics.setColor(16777215);

            for(int i = 0; i < page.length; ++i) {
               // Only the selected page entry is drawn. Its name uses the weapon's category as the
               // text group, and its description uses 4 plus the category.
               if (i == cursor % 5) {
                  graphics.setColor(16777215);
                  byte weaponIndex = page[i];
                  GameResources.drawShadowText(graphics, SceneRenderer.getText(getWeaponType(weaponIndex), GameState.weapons[weaponIndex].getNameRow()), 120, 50, 0, 16711168, 17);
                  GameState.drawCenteredText(graphics, SceneRenderer.getText(4 + getWeaponType(weaponIndex), GameState.weapons[weaponIndex].getTextId()), 120, 125, 8, 17);
                  int level = GameState.weapons[weaponIndex].getLevel();

                  for(int j = 0; j < 3; ++j) {
                     SceneRenderer.drawRectGrid(graphics, 104, 71, 8, 8, 3, 3, 11, 6052956, 6052956, 6052956);
                     SceneRenderer.drawRectGrid(graphics, 104, 71, 8, 8, level, level, 11, 16711680, 16711680, 16711680);
                  }

                  for(int j = 0; j < 3; ++j) {
                     // Boxes other than the required material are overlaid by drawFrameBuffer, and
                     // the required one gets a bobbing arrow; at level 3 neither is drawn.
                     if (level < 3 && j != materialColumn(level)) {
                        BattleScreen.drawFrameBuffer(graphics, 19, 19, 84 + j * 25 + 2, 168);
                     } else if (level < 3) {
                        MenuScreen.drawImageAt(graphics, 87 + j * 25 + 3, 160 + LevelSelect.bobOffset, 1, GameResources.arrowImages[1]);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         System.out.println(" draw weapon er : " + e);
      }

      // With an empty upgrade list the selection rectangle is hidden, matching the message that
      // drawFrame shows in place of the panels.
      if (GameState.state != 7 || list[0][40] != 0) {
         drawCursorIcon(graphics);
      }

      switch(mode) {
      case 0:
      case 2:
      default:
         break;
      case 1:
         drawDialog(graphics, SceneRenderer.getText(76, 202));
         break;
      case 3:
         drawDialog(graphics, SceneRenderer.getText(76, 200));
         break;
      case 4:
         drawDialog(graphics, SceneRenderer.getText(76, 201));
      }

   }

   /**
    * Sizes the box to the text width plus twice the smileIcons[2] height, at least 80 px wide,
    * centered horizontally at y 120; a 100 px text with 8 px icons gives width 116 at x 62. The
    * text goes down first in black one pixel down-right, then in yellow on top, centered on
    * SceneRenderer.dialogRect after drawFramedBox has received it.
    */
   private static void drawDialog(Graphics graphics, String text) {
      int height = GameState.font.getHeight() + (GameResources.smileIcons[2].getHeight() << 1);
      int width = 80;
      if (80 < GameState.font.stringWidth(text) + (GameResources.smileIcons[2].getHeight() << 1)) {
         width = GameState.font.stringWidth(text) + (GameResources.smileIcons[2].getHeight() << 1);
      }

      SceneRenderer.drawFramedBox(graphics, 240 - width >> 1, 120, width, height, GameResources.smileIcons[1], GameResources.smileIcons[2], GameResources.smileIcons[0], SceneRenderer.dialogRect);
      int halfWidth = SceneRenderer.dialogRect[2] - SceneRenderer.dialogRect[0] >> 1;
      int top = SceneRenderer.dialogRect[1];
      graphics.setColor(16711680);
      int centerX = SceneRenderer.dialogRect[0] + halfWidth;
      graphics.setColor(0);
      graphics.drawString(text, centerX + 1, top + 1, 17);
      graphics.setColor(16776960);
      graphics.drawString(text, centerX, top, 17);
   }

   /**
    * recipeUnlocked is recomputed here first, so handleCraftKey acts on the last drawn frame.
    * Example: with role 2 at expLevel 1, slots 0 and 1 are unlocked, and slot 2 shows the required
    * level 3.
    */
   static void drawCraftScreen(Graphics graphics) {
      drawFrame(graphics);
      if (craftSlot <= GameState.roles[2].expLevel) {
         recipeUnlocked = true;
      } else {
         recipeUnlocked = false;
      }

      graphics.setColor(7856477);
      GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 49), 120, 20, 3407864, 17);
      graphics.setClip(38, 16, 164, 196);
      if (page != null) {
         int i;
         int pos;
         int arrowY;
         int arrowWidth;
         int arrowHeight;
         if (recipeUnlocked) {
            title = SceneRenderer.getText(0, slotValue(0));
            subtitle = SceneRenderer.getText(1, slotValue(0));
            i = 0;

            // Finds the first owned craftItems entry with category 0 whose number is the recipe
            // result; setting pos to the length ends the loop. If none matches, i stays 0 and the
            // count of craftItems[0] is shown.
            for(pos = 0; pos < GameState.craftItems.length; ++pos) {
               if (GameState.craftItems[pos].getNumber() == slotValue(0) && GameState.craftItems[pos].getCategory() == 0 && GameState.craftItems[pos].isOwned()) {
                  i = pos;
                  pos = GameState.craftItems.length;
               }
            }

            GameResources.drawNumber(graphics, GameState.craftItems[i].count, 120 - GameResources.gameMenuImages[2].getWidth() / 10, 73, GameResources.gameMenuImages[2].getWidth() / 10, GameResources.gameMenuImages[2].getHeight(), GameResources.gameMenuImages[2]);
         } else {
            title = "?";
            subtitle = new StringBuffer().append("需要达到").append(craftSlot + 1).append("级").toString();
         }

         graphics.setClip(0, 0, 240, 240);
         GameResources.drawShadowText(graphics, title, 120, 51, 0, 16711168, 17);
         graphics.setColor(16777215);
         // The carousel starts two rows before craftSlot and wraps within 0-8, so craftSlot lands
         // in the middle at x 110. Example: craftSlot 0 shows rows 7, 8, 0, 1, 2.
         index = (craftSlot - 2 + 9) % 9;
         graphics.setClip(38, 16, 164, 196);

         for(i = 0; i < 5; ++i) {
            pos = 52 + i * 29 + scroll;
            GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], slotTable[index][0] % 3 << 4, slotTable[index][0] / 3 << 4, 16, 16, 0, pos, 96, 20);
            index = ++index % 9;
         }

         GameState.drawCenteredText(graphics, subtitle, 120, 121, 8, 17);

         for(i = 0; i < 6; ++i) {
            graphics.setClip(0, 0, 240, 240);
            graphics.setColor(0);
            pos = 50 + i * 24;
            drawBox(graphics, pos, 171, 16, 16);
            GameResources.drawRegion(graphics, GameResources.gameMenuImages[3], i % 3 << 4, i / 3 << 4, 16, 16, 0, pos, 171, 20);
            graphics.setClip(0, 0, 240, 240);
            // Materials not used by the recipe, and both recipe materials while the recipe is
            // locked, are overlaid by drawFrameBuffer.
            if (i != slotValue(2) && i != slotValue(1)) {
               BattleScreen.drawFrameBuffer(graphics, 16, 16, pos, 171);
            } else if (!recipeUnlocked) {
               BattleScreen.drawFrameBuffer(graphics, 16, 16, pos, 171);
            }

            graphics.setClip(0, 0, 240, 240);
            GameResources.drawNumber(graphics, GameState.materials[i].count, pos, 190, GameResources.gameMenuImages[2].getWidth() / 10, GameResources.gameMenuImages[2].getHeight(), GameResources.gameMenuImages[2]);
         }

         graphics.setClip(0, 0, 240, 240);
         if (recipeUnlocked) {
            for(i = 1; i < 3; ++i) {
               // Arrows sit over the two recipe materials, using the same 24 px spacing from x 50
               // as the boxes.
               pos = slotValue(i) * 24 + 50;
               arrowY = 171 + LevelSelect.bobOffset;
               arrowWidth = 8;
               arrowHeight = 10;
               MenuScreen.drawRotated(graphics, 0, 0, arrowWidth, arrowHeight, 1, pos + 8, arrowY - 10, GameResources.arrowImages[1], 17);
            }
         }

         drawExpBar(graphics, 2, 44, 190 + GameResources.gameMenuImages[2].getHeight() + 10);
      }

      drawCursorIcon(graphics);
      switch(mode) {
      case 0:
      case 2:
      default:
         break;
      case 3:
         drawDialog(graphics, SceneRenderer.getText(76, 203));
         break;
      case 4:
         drawDialog(graphics, SceneRenderer.getText(76, 201));
      }

   }

   /**
    * Draws the nine-slice panel, then either the empty-list message (state 7 with no entries) or
    * the two side panels, which bob with LevelSelect.bobOffset.
    */
   private static void drawFrame(Graphics graphics) {
      SceneRenderer.drawNineSlice(graphics, 32, 10, 176, 208, GameResources.optionImages[0], GameResources.optionImages[1], GameResources.optionImages[2]);
      graphics.setClip(38, 16, 164, 196);
      graphics.setClip(0, 0, 240, 240);
      if (GameState.state == 7 && list[0][40] == 0) {
         GameState.drawCenteredText(graphics, SceneRenderer.getText(76, 48), 120, 78, 8, 17);
      } else {
         MenuScreen.drawBothPanels(graphics, 64 - LevelSelect.bobOffset, 50, 160 + LevelSelect.bobOffset, 50);
      }

   }

   private static void drawCursorIcon(Graphics graphics) {
      SceneRenderer.drawBlinkRect(graphics, 104, 91, 28, 28, 1, 1, 1, 65280, 16711935);
   }

   /**
    * Fills the area black and draws a black outline two pixels outside it.
    */
   private static void drawBox(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(0);
      graphics.drawRect(x - 2, y - 2, width + 3, height + 3);
      graphics.fillRect(x, y, width, height);
   }

   private static int getWeaponType(int weaponIndex) {
      return GameState.weapons[weaponIndex].getCategory();
   }

   /**
    * The fill width is expProgress * 120 / the current threshold, so progress 30 of 60 draws 60
    * px. The number shown is expLevel + 1. The upgrade screen passes role 0, and the craft screen
    * passes role 2.
    */
   private static void drawExpBar(Graphics graphics, int role, int x, int y) {
      graphics.setColor(0);
      graphics.drawRect(43, y - 5, 124, 7);
      graphics.drawRect(45, y - 3, 120, 3);
      graphics.setColor(16777215);
      graphics.drawRect(44, y - 4, 122, 5);
      graphics.setColor(7856477);
      graphics.fillRect(46, y - 2, GameState.roles[role].expProgress * 120 / GameState.roles[role].expThresholds[GameState.roles[role].expLevel], 2);
      GameResources.drawNumber(graphics, GameState.roles[role].expLevel + 1, 173, y - 6, GameResources.gameMenuImages[2].getWidth() / 10, GameResources.gameMenuImages[2].getHeight(), GameResources.gameMenuImages[2]);
      graphics.setClip(0, 0, 240, 240);
      GameResources.drawOutlinedText(graphics, SceneRenderer.getText(76, 89), 184, y - 10, 20, 0, 7856477);
   }

   /**
    * Copies into page the five-entry block of list[0] that contains position. Example: with 12
    * entries, position 7 gives block 1 and copies entries 5-9, while position 11 gives block 2 and
    * copies 10 and 11. An empty list yields a zero-length page.
    */
   private static void setPage(int position, int pageSize) {
      page = null;
      int pageIndex;
      if (position < 5) {
         pageIndex = 0;
      } else {
         pageIndex = position / 5;
      }

      if (list[0][40] - pageIndex * 5 > 5) {
         page = new byte[5];
      } else {
         page = new byte[list[0][40] - pageIndex * 5];
      }

      System.arraycopy(list[0], pageIndex * 5, page, 0, page.length);
   }

   /**
    * Applies the same block math to the nine recipe slots: craftSlot 0-4 gives offset 0 and a
    * five-entry page, and 5-8 gives offset 1 and four entries. The page is left zero-filled;
    * drawCraftScreen only checks that it is non-null.
    */
   private static void loadPageWithSize(int position, int pageSize) {
      offset = 0;
      page = null;
      if (position < 5) {
         offset = 0;
      } else {
         offset = position / 5;
      }

      if (9 - 5 * offset > 5) {
         page = new byte[5];
      } else {
         page = new byte[9 - 5 * offset];
      }
   }
}
