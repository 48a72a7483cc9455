/*
 * Checks Inventory's add and discard rules on a bag reset before each test, without the running
 * game. Items come from GameResources.itemTable rows, and slot lists such as slotsCat5 and
 * goodsSlots hold indexes into the GameState.weapons and craftItems tables. A list's unused tail
 * is -1. The tests read both sides: the list order and count, and how many table entries are still
 * owned.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The bag's rules that the menu, the shop, the battle and the quests rest on. */
public class InventoryTest
{
	@Before
	public void emptyBag()
	{
		// Both calls run before each test, so each test sees empty lists and counts at zero.
		Inventory.initTables();
		Inventory.init();
	}

	private static short[] row(int category, int number)
	{
		// A category's first row comes from ShopScreen.categoryOffsets[category][0], plus the
		// number within it; row(5, 1) is the second category-5 row.
		return GameResources.itemTable[ShopScreen.categoryOffsets[category][0] + number];
	}

	private static int owned(Item[] table)
	{
		// Counts table entries whose isOwned holds, apart from any slot list, so a freed entry
		// shows even when no list points at it.
		int count = 0;
		for (int i = 0; i < table.length; i++)
		{
			if (table[i].isOwned())
			{
				count++;
			}
		}
		return count;
	}

	@Test
	public void removingAnEntryClosesTheGapAndKeepsTheOrderAndTheCount()
	{
		for (int n = 0; n < 3; n++)
		{
			assertTrue(Inventory.addItem(row(5, n)));
		}
		assertEquals(3, Inventory.countCat5);
		// Discarding list position 1 of three moves the third entry up one place and leaves -1 at
		// the end.
		assertTrue(Inventory.discardItem(GameState.weapons, Inventory.slotsCat5, 1, 2, 5));
		assertEquals(2, Inventory.countCat5);
		assertEquals(0, GameState.weapons[Inventory.slotsCat5[0]].getNumber());
		assertEquals(2, GameState.weapons[Inventory.slotsCat5[1]].getNumber());
		assertEquals(-1, Inventory.slotsCat5[2]);
		assertEquals("the discarded weapon's entry is free again", 2, owned(GameState.weapons));

		// Goods stack: a second potion is one more on its entry, and using one of two keeps it.
		assertTrue(Inventory.addItem(row(0, 0)));
		assertTrue(Inventory.addItem(row(0, 1)));
		assertTrue(Inventory.addItem(row(0, 0)));
		assertEquals(2, Inventory.goodsCount);
		assertEquals(2, GameState.craftItems[Inventory.goodsSlots[0]].count);
		assertTrue(Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, 0, 1, 2));
		assertEquals(2, Inventory.goodsCount);
		assertTrue(Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, 0, 1, 2));
		assertEquals(1, Inventory.goodsCount);
		assertEquals(1, GameState.craftItems[Inventory.goodsSlots[0]].getNumber());
		assertFalse("an empty slot has nothing to take", Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, 1, 1, 2));
	}

	@Test
	public void addingToAFullListOrAFullTableFailsAndChangesNothing()
	{
		// Fills every slot, cycling through eight category-5 rows with n % 8; each add takes its
		// own table entry, as the owned count after it shows.
		for (int n = 0; n < Inventory.slotsCat5.length; n++)
		{
			assertTrue(Inventory.addItemTo(row(5, n % 8), Inventory.slotsCat5));
		}
		// The snapshot shows that the failing add changes neither the list's contents nor its
		// count.
		byte[] before = (byte[]) Inventory.slotsCat5.clone();
		assertFalse(Inventory.addItemTo(row(5, 0), Inventory.slotsCat5));
		assertEquals(before.length, Inventory.countCat5);
		assertTrue(java.util.Arrays.equals(before, Inventory.slotsCat5));
		assertEquals("no table entry was taken", before.length, owned(GameState.weapons));

		// The equipment table (64 entries) full, with room left in a list.
		while (owned(GameState.weapons) < GameState.weapons.length)
		{
			// Category-6 rows until 60 entries are owned, then category 7, until the weapons table
			// is full.
			assertTrue(Inventory.addItem(row(owned(GameState.weapons) < 60 ? 6 : 7, 0)));
		}
		assertFalse(Inventory.addItem(row(2, 0)));
		assertEquals(0, Inventory.countCat2);
		assertEquals(-1, Inventory.slotsCat2[0]);
	}
}
