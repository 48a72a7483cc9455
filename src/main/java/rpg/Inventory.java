package rpg;

import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The player's bag. Each category has a list of indices into its entry table, -1 marking an
 * empty slot, and the number of entries in it. Goods (category 0) index GameState.craftItems,
 * categories 2 to 7 index GameState.weapons, and category 8 (materials and quest items) indexes
 * GameState.materials, where each item sits at its own number. The lists are kept packed: the
 * entries first, then -1.
 */
final class Inventory {
   static byte[] goodsSlots = emptyList();
   static int goodsCount;
   static byte[] slotsCat2 = emptyList();
   static int countCat2;
   static byte[] slotsCat3 = emptyList();
   static int countCat3;
   static byte[] slotsCat4 = emptyList();
   static int countCat4;
   // Categories 5, 6 and 7 are the weapons of roles 0, 1 and 2.
   static byte[] slotsCat5 = emptyList();
   static int countCat5;
   static byte[] slotsCat6 = emptyList();
   static int countCat6;
   static byte[] slotsCat7 = emptyList();
   static int countCat7;
   static byte[] slotsCat8 = emptyList();
   static int countCat8;
   /**
    * Equipped items by role and row (0 weapon, 1 category 4, 2 category 3, 3 category 2), as
    * indices into GameState.weapons, or -1. An equipped item is not in its category's list.
    */
   static byte[][] equippedSlots = new byte[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
   // Saved and loaded with the game; nothing else reads them.
   static boolean sortByType;
   static boolean autoEquip;

   /**
    * 30 slots, two pages of 15 in the shop and menu grids, all empty.
    */
   private static byte[] emptyList() {
      byte[] list = new byte[30];

      for(int i = 0; i < list.length; ++i) {
         list[i] = -1;
      }

      return list;
   }

   private static byte[] listOf(int category) {
      switch(category) {
      case 0:
         return goodsSlots;
      case 2:
         return slotsCat2;
      case 3:
         return slotsCat3;
      case 4:
         return slotsCat4;
      case 5:
         return slotsCat5;
      case 6:
         return slotsCat6;
      case 7:
         return slotsCat7;
      case 8:
         return slotsCat8;
      default:
         return null;
      }
   }

   private static Item[] tableOf(byte[] list) {
      if (list == goodsSlots) {
         return GameState.craftItems;
      } else {
         return list == slotsCat8 ? GameState.materials : GameState.weapons;
      }
   }

   private static void setCount(byte[] list, int count) {
      if (list == goodsSlots) {
         goodsCount = count;
      } else if (list == slotsCat2) {
         countCat2 = count;
      } else if (list == slotsCat3) {
         countCat3 = count;
      } else if (list == slotsCat4) {
         countCat4 = count;
      } else if (list == slotsCat5) {
         countCat5 = count;
      } else if (list == slotsCat6) {
         countCat6 = count;
      } else if (list == slotsCat7) {
         countCat7 = count;
      } else if (list == slotsCat8) {
         countCat8 = count;
      }
   }

   /**
    * Stores in each listed entry its position in the list. The upgrade screen passes a
    * material's index as the slot to discardItem.
    */
   private static void reindex(byte[] list) {
      Item[] table = tableOf(list);

      for(int i = 0; i < list.length; ++i) {
         if (list[i] != -1) {
            // The table position is the entry's slot in the list. Callers that keep slot positions
            // depend on this being rerun after every move.
            table[list[i]].index = i;
         }
      }
   }

   static int countOf(byte[] list) {
      int count = 0;

      for(int i = 0; i < list.length; ++i) {
         if (list[i] != -1) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Moves the entries to the front in their order, fills the rest with -1 and returns the number
    * of entries, which is also stored as the list's count.
    */
   static int compact(byte[] list) {
      int count = 0;

      for(int i = 0; i < list.length; ++i) {
         if (list[i] != -1) {
            // count never passes i, so entries only move forward and none is overwritten before it
            // is copied.
            list[count++] = list[i];
         }
      }

      for(int i = count; i < list.length; ++i) {
         list[i] = -1;
      }

      setCount(list, count);
      // The packing moved entries, so each entry's stored position must be refreshed.
      reindex(list);
      return count;
   }

   /**
    * Closes the empty slot at pos: the entries after it move up one place and the last slot
    * becomes -1. The list's count is updated. The table argument is not needed here.
    */
   static void removeAt(Item[] table, byte[] list, int pos) {
      // The slot at pos must already be -1, as discardItem makes it, or the entry there is dropped
      // without being released.
      for(int i = pos; i < list.length - 1; ++i) {
         list[i] = list[i + 1];
      }

      list[list.length - 1] = -1;
      // The count is recounted rather than decremented, so it is right even if the list was not
      // packed before.
      setCount(list, countOf(list));
      reindex(list);
   }

   /**
    * A packed copy of a list: its entries in their order, then -1.
    */
   static byte[] buildList(byte[] source) {
      byte[] list = new byte[source.length];
      int count = 0;

      for(int i = 0; i < source.length; ++i) {
         if (source[i] != -1) {
            list[count++] = source[i];
         }
      }

      while(count < list.length) {
         list[count++] = -1;
      }

      return list;
   }

   /**
    * Packs every list and sets its count.
    */
   static void refresh() {
      compact(goodsSlots);
      compact(slotsCat2);
      compact(slotsCat3);
      compact(slotsCat4);
      compact(slotsCat5);
      compact(slotsCat6);
      compact(slotsCat7);
      compact(slotsCat8);
   }

   /**
    * Puts index into the first empty slot of list and updates the count. False when the list is
    * full.
    */
   private static boolean append(byte[] list, int index) {
      for(int i = 0; i < list.length; ++i) {
         if (list[i] == -1) {
            // The index is stored as a byte, so it must fit in one. Because lists are packed, the
            // first -1 is just after the last entry.
            list[i] = (byte)index;
            tableOf(list)[index].index = i;
            setCount(list, countOf(list));
            return true;
         }
      }

      return false;
   }

   /**
    * Position of row in GameResources.mapData (callers pass the table's own rows), or -1.
    */
   private static int rowOf(short[] row) {
      for(int i = 0; i < GameResources.itemTable.length; ++i) {
         // Rows are compared by reference, so an equal copy of a row is not found and yields -1.
         if (GameResources.itemTable[i] == row) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The last category whose first row is not after the given row.
    */
   private static int categoryOf(int row) {
      int category = 0;

      for(int c = 0; c < ShopScreen.categoryOffsets.length; ++c) {
         // This assumes the first rows grow with the category. With first rows 0, 10 and 25, row
         // 12 gives category 1.
         if (ShopScreen.categoryOffsets[c][0] <= row) {
            category = c;
         }
      }

      return category;
   }

   /**
    * The owned entry of item number id of a category, or null. Equipped items are not found.
    */
   private static Item ownedEntry(int category, int id) {
      if (category == 8) {
         // Category 8 items sit at their own number in GameState.materials, so no list search is
         // needed.
         return GameState.materials[id].isOwned() ? GameState.materials[id] : null;
      } else {
         byte[] list = listOf(category);
         Item[] table = tableOf(list);

         for(int i = 0; i < list.length; ++i) {
            // Only listed entries are searched, so an equipped copy does not count as owned.
            if (list[i] != -1 && table[list[i]].getNumber() == id) {
               return table[list[i]];
            }
         }

         return null;
      }
   }

   /**
    * Fills an entry from its table row. Columns: 0 text id of the name and description, 2 icon,
    * 3 price, 4 kind, 5 power; weapons (categories 5 to 7) take kind and power from column 6, the
    * weapon value the shop shows, and start at level 0. posX is the item's number within its
    * category, posY and width its category, height the text id.
    */
   private static void fill(Item item, short[] row, int category, int id) {
      if (category >= 5 && category <= 7) {
         item.configureAll(id, category, row[2], category, row[0], 0, row[6], 0, 0, 0);
      } else {
         item.configure(id, category, row[2], category, row[0], 0, row[4], row[5], 0, 0);
      }

      item.setPrice(row[3]);
   }

   /**
    * Adds one of the item in row. Goods and category 8 items stack: one more on the owned entry,
    * else a new entry (goods take a free entry of GameState.craftItems, a category 8 item its own
    * entry of GameState.materials). Items of categories 2 to 7 go through addItemTo. False when
    * there is no room.
    */
   static boolean addItem(short[] row) {
      int r = rowOf(row);
      if (r == -1) {
         return false;
      } else {
         int category = categoryOf(r);
         // The item's number within its category. With a first row of 10, row 13 is item 3.
         int id = r - ShopScreen.categoryOffsets[category][0];
         if (category != 0 && category != 8) {
            return addItemTo(row, listOf(category));
         } else {
            Item item = ownedEntry(category, id);
            if (item != null) {
               // Stacking has no upper limit.
               ++item.count;
               return true;
            } else {
               // A category 8 item always uses the entry at its own number. If that entry is not
               // owned, append puts it in the list.
               int free = category == 0 ? Item.findFreeIndex(2) : id;
               // When no entry or no slot is free, nothing is filled, so the table is left as it
               // was.
               if (free != -1 && append(listOf(category), free)) {
                  fill(tableOf(listOf(category))[free], row, category, id);
                  return true;
               } else {
                  return false;
               }
            }
         }
      }
   }

   /**
    * Adds the item in row unless one is owned already.
    */
   static void addItemOnce(short[] row) {
      int r = rowOf(row);
      if (r != -1) {
         int category = categoryOf(r);
         // Compares the same item number that addItem will use, so an item already owned is not
         // stacked a second time.
         if (ownedEntry(category, r - ShopScreen.categoryOffsets[category][0]) == null) {
            addItem(row);
         }
      }
   }

   /**
    * Takes a free entry of GameState.weapons for the item in row and puts it into list, the list
    * of the row's category (2 to 7). False when the table or the list is full.
    */
   static boolean addItemTo(short[] row, byte[] list) {
      int r = rowOf(row);
      // A weapons entry is claimed only once append succeeds; if r is -1 the entry is never
      // filled.
      int free = Item.findFreeIndex(1);
      if (r != -1 && free != -1 && append(list, free)) {
         int category = categoryOf(r);
         fill(GameState.weapons[free], row, category, r - ShopScreen.categoryOffsets[category][0]);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Takes one of list[cursor] away (sold, used, thrown away or spent). An entry whose count
    * reaches 0 is released and its slot closed up, so the list stays packed and its count right.
    * The last two arguments are not used. False when the slot is empty.
    */
   static boolean discardItem(Item[] table, byte[] list, int cursor, int a, int b) {
      if (list[cursor] == -1) {
         return false;
      } else {
         Item item = table[list[cursor]];
         --item.count;
         // With <= 0, an entry whose count was already 0 is also released and does not go
         // negative.
         if (item.count <= 0) {
            item.setOwned(false);
            // Emptying the slot first is what removeAt needs before it closes the gap.
            list[cursor] = -1;
            removeAt(table, list, cursor);
         }

         return true;
      }
   }

   /**
    * Puts an item taken off a role (an index into GameState.weapons) back at the end of its
    * category's list.
    */
   static void unequip(int category, int itemIndex) {
      // Packing puts the first free slot at the end of the entries. The result of append is not
      // checked.
      append(listOf(category), itemIndex);
   }

   /**
    * How many of category 8 item number id are owned.
    */
   static int getItemCount(int id) {
      Item item = ownedEntry(8, id);
      return item == null ? 0 : item.count;
   }

   /**
    * Empties the bag for a new game: every list back to -1, every count 0, nothing equipped.
    */
   static void init() {
      // Cleared in place. tableOf and setCount tell lists apart by reference, so these arrays must
      // stay the ones held in the fields.
      byte[][] lists = new byte[][]{goodsSlots, slotsCat2, slotsCat3, slotsCat4, slotsCat5, slotsCat6, slotsCat7, slotsCat8};

      for(int i = 0; i < lists.length; ++i) {
         for(int j = 0; j < lists[i].length; ++j) {
            lists[i][j] = -1;
         }
      }

      goodsCount = countCat2 = countCat3 = countCat4 = countCat5 = countCat6 = countCat7 = countCat8 = 0;

      for(int i = 0; i < equippedSlots.length; ++i) {
         for(int j = 0; j < equippedSlots[i].length; ++j) {
            equippedSlots[i][j] = -1;
         }
      }
   }
   /**
    * Reads the item table, GameResources.mapData, from /res/item.txt: a row a line, "row c0 c1 c2
    * c3 c4 c5 c6" (c0 name text row, c2 icon, c3 price, c4 kind, c5 power, c6 weapon value), '#'
    * starts a comment. The table has as many rows as the highest row number needs; rows not listed
    * are all 0.
    */
   static void loadTable() {
      short[][] rows = new short[0][];

      try {
         // If the resource is missing or cannot be read, the exception is caught and the table
         // keeps the rows read so far, possibly none.
         InputStream in = Inventory.class.getResourceAsStream("/res/item.txt");
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;
         do {
            c = reader.read();
            // A '\r' before '\n' stays in the line, and trim removes it. The last line counts even
            // without a newline.
            if (c != '\n' && c != -1) {
               line.append((char)c);
            } else {
               String text = line.toString().trim();
               line.setLength(0);
               if (text.length() > 0 && text.charAt(0) != '#') {
                  // Row number plus seven columns. Missing columns stay 0; a ninth number throws
                  // and ends the load.
                  short[] values = new short[8];
                  int count = 0;
                  int start = 0;
                  while(start < text.length()) {
                     int end = text.indexOf(' ', start);
                     if (end < 0) {
                        end = text.length();
                     }

                     // Consecutive spaces give empty pieces, which are skipped. Only spaces
                     // separate values.
                     if (end > start) {
                        // Numbers are cut to 16 bits by the cast.
                        values[count++] = (short)Integer.parseInt(text.substring(start, end));
                     }

                     start = end + 1;
                  }

                  // Example: "3 12 0 5 100 1 2 0" fills row 3 with 12 0 5 100 1 2 0. If a row
                  // number appears twice, the later line wins.
                  int row = values[0];
                  if (row >= rows.length) {
                     // Grown to just hold this row. Any new rows in between start as seven zeros.
                     short[][] grown = new short[row + 1][];
                     System.arraycopy(rows, 0, grown, 0, rows.length);
                     for(int i = rows.length; i < grown.length; ++i) {
                        grown[i] = new short[7];
                     }

                     rows = grown;
                  }

                  System.arraycopy(values, 1, rows[row], 0, 7);
               }
            }
         } while(c != -1);

         reader.close();
      } catch (Exception e) {
         System.out.println("item table err: " + e);
      }

      // Set even after a failed load, so initTables does not try again.
      GameResources.itemTable = rows;
   }

   /**
    * For a new game (and before a saved one is read): the item table is loaded if it is not yet,
    * and the goods, equipment and material tables get fresh entries, none owned.
    */
   static void initTables() {
      if (GameResources.itemTable == null) {
         loadTable();
      }

      // Every slot gets a new Item, so nothing from a previous game stays owned.
      Item[][] tables = new Item[][]{GameState.craftItems, GameState.weapons, GameState.materials};

      for(int i = 0; i < tables.length; ++i) {
         for(int j = 0; j < tables[i].length; ++j) {
            tables[i][j] = new Item();
         }
      }
   }

   /**
    * After a saved game is read back. The record holds each entry's number, count and (for the
    * equipment) values, but not its category, icon or name: these come back from the table row of
    * the entry's number in the category of the list that holds it (or, for an equipped entry, of
    * its equipment row). Equipped entries are locked again, and every list is packed and counted.
    */
   static void restore() {
      byte[][] lists = new byte[][]{goodsSlots, slotsCat2, slotsCat3, slotsCat4, slotsCat5, slotsCat6, slotsCat7, slotsCat8};
      int[] categories = new int[]{0, 2, 3, 4, 5, 6, 7, 8};

      for(int i = 0; i < lists.length; ++i) {
         for(int j = 0; j < lists[i].length; ++j) {
            if (lists[i][j] != -1) {
               // Each list's entries take the category that list stands for.
               restoreEntry(tableOf(lists[i])[lists[i][j]], categories[i], false);
            }
         }
      }

      for(int role = 0; role < equippedSlots.length; ++role) {
         for(int row = 0; row < equippedSlots[role].length; ++row) {
            if (equippedSlots[role][row] != -1) {
               // Row 0 holds the weapon of the role's own category (5 + role); rows 1, 2 and 3
               // categories 4, 3 and 2.
               restoreEntry(GameState.weapons[equippedSlots[role][row]], row == 0 ? 5 + role : 5 - row, true);
            }
         }
      }

      // Packs every list and rewrites counts and entry positions, which the record does not keep
      // consistent.
      refresh();
   }

   private static void restoreEntry(Item item, int category, boolean equipped) {
      // Row = first row of the category plus the item number. With a first row of 40, item 3 reads
      // row 43.
      short[] row = GameResources.itemTable[ShopScreen.categoryOffsets[category][0] + item.getNumber()];
      item.setCategory(category);
      item.setTextGroup(category);
      item.setIconId(row[2]);
      item.setTextId(row[0]);
      item.setNameRow(item.getNumber());
      // Only equipped entries are locked, and unequipped ones are unlocked, whatever state the
      // record held.
      item.setLocked(equipped);
      // The record keeps the equipment's values (upgrades change them), but not those of goods
      // and materials.
      if (category == 0 || category == 8) {
         item.setKind(row[4]);
         item.setPower(row[5]);
         item.setPrice(row[3]);
      }

   }
}
