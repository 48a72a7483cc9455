package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The weapon screens, opened by the smith and the crafter on map 42 (GameState.talkWeapon): the
 * upgrade screen (state 7) and the craft screen (state 16), their jobs and their refusals. The
 * tests share one game, in name order; each opens its screen from walking and leaves it with back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest
{
	/**
	 * The NPCs stand at these x at y 100; talkTo puts the party below them at y 130.
	 */
	private static final int SMITH_X = 380, CRAFTER_X = 440;

	private static Item weapon;

	@BeforeClass
	public static void newGame()
	{
		MenuSteps.newGameToTheMap();
		// A weapon of hero 0 (attack 5) in the bag.
		assertTrue(Inventory.addItem(row(5, 0)));
		// This takes the new weapon to be in the first category-5 slot of the bag.
		weapon = GameState.weapons[Inventory.slotsCat5[0]];
	}

	/** The item table's row of item number id of a category. */
	private static short[] row(int category, int id)
	{
		// categoryOffsets[category][0] is the category's first row of itemTable, so row(8, 3) is
		// the fourth row of category 8.
		return GameResources.itemTable[ShopScreen.categoryOffsets[category][0] + id];
	}

	/** Map 42 below the NPC standing at (x, 100), facing it, then FIRE: its screen opens. */
	private static void talkTo(int x, int screen)
	{
		LevelScript.fadingOut = false;
		// The last argument is the heading that faces the NPC above.
		GameState.changeMap(42, x, 130, 0);
		GameRunner.waitFor("map 42", () -> GameMap.mapId == 42 && GameState.screenMode == 4 && GameState.screenState == 0 && GameState.instance.isReady());
		// Any message on arrival is cleared so that FIRE talks to the NPC.
		GameRunner.frames(3);
		SceneRenderer.stopMessage();
		GameRunner.pressAction(GameRunner.FIRE);
		assertEquals("the weapon screen is open", GameState.SCREEN_WEAPON, GameState.screenState);
		assertEquals(screen, GameState.state);
	}

	/** Back: the screen closes to walking. */
	private static void leave()
	{
		MenuSteps.back();
		assertEquals(0, GameState.state);
		assertEquals("walking again", 0, GameState.screenState);
	}

	/** The colour of a pixel of the screen as the game paints it now. */
	private static int pixel(int x, int y)
	{
		// Painted into an off-screen 240x240 image; the mask drops the alpha byte.
		Image image = Image.createImage(240, 240);
		GameState.instance.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** WeaponScreen's dialog: 0 none, 1 max level, 3 done, 4 not enough materials. */
	private static int dialog() throws Exception
	{
		// mode is a private static field, so it is read by reflection with no instance.
		java.lang.reflect.Field mode = WeaponScreen.class.getDeclaredField("mode");
		mode.setAccessible(true);
		return mode.getInt(null);
	}

	/** How many of goods number id are owned. */
	private static int goods(int id)
	{
		// Only the first goodsCount entries of goodsSlots count; goods not owned give 0.
		for (int i = 0; i < Inventory.goodsCount; i++)
		{
			if (GameState.craftItems[Inventory.goodsSlots[i]].getNumber() == id)
			{
				return GameState.craftItems[Inventory.goodsSlots[i]].count;
			}
		}
		return 0;
	}

	@Test
	public void a_aMaterialWonByAFullTaskGaugeLetsTheSmithUpgradeAWeapon() throws Exception
	{
		// The tasks are open and the shop's (gauge 1) is full: leaving its page gives its reward,
		// ten of the upgrade material (number 8, the one for every level at crafting level 0).
		GameState.endingSeen = true;
		GameMenuScreen.activeGauge = GameMenuScreen.pendingGauge = 1;
		GameMenuScreen.gaugeValues[1] = 10;
		MenuSteps.openMenu();
		// Tab 4 is the tasks page (state 70); its reward is paid on leaving it.
		MenuSteps.enterTab(4);
		assertEquals(70, GameState.state);
		MenuSteps.back();
		MenuSteps.back();
		assertEquals(10, Inventory.getItemCount(8));
		// The upgrade task's gauge (2) is made active so the upgrade below raises it.
		GameMenuScreen.activeGauge = 2;
		int gauge = GameMenuScreen.gaugeValues[2];
		talkTo(SMITH_X, 7);
		// Its frame is drawn over the map.
		int frame = pixel(50, 150);
		MenuSteps.fire();
		assertEquals("success", 3, dialog());
		assertEquals("the weapon's level rises", 1, weapon.getLevel());
		assertEquals("its attack: base 5 + crafting level 0 + 3", 8, weapon.getKind());
		assertEquals("one material is spent", 9, Inventory.getItemCount(8));
		assertEquals("hero 0's crafting experience", 10, GameState.roles[0].expProgress);
		assertEquals("the upgrade task's gauge", gauge + 1, GameMenuScreen.gaugeValues[2]);
		MenuSteps.fire();
		assertEquals(0, dialog());
		leave();
		// Once the screen is closed, the frame's pixel shows the map again.
		assertTrue("the map again", pixel(50, 150) != frame);
	}

	@Test
	public void b_theUpgradeIsRefusedWithoutTheMaterialAtTheTopLevelAndForAnEquippedWeapon() throws Exception
	{
		// The upgrade material used up.
		GameState.materials[8].count = 0;
		talkTo(SMITH_X, 7);
		MenuSteps.fire();
		assertEquals("not enough materials", 4, dialog());
		assertEquals(1, weapon.getLevel());
		assertEquals(8, weapon.getKind());
		assertEquals(10, GameState.roles[0].expProgress);
		// FIRE dismisses each dialog before the next try.
		MenuSteps.fire();
		// With the material: at level 3 no more; equipped (locked) it is not upgraded.
		assertTrue(Inventory.addItem(row(8, 8)));
		// Level 3 is the top; the level is set back to 1 before the locked case.
		weapon.setLevel(3);
		MenuSteps.fire();
		assertEquals("max level", 1, dialog());
		assertEquals(3, weapon.getLevel());
		MenuSteps.fire();
		weapon.setLevel(1);
		weapon.setLocked(true);
		MenuSteps.fire();
		// FIRE on an equipped weapon opens state 21 instead of upgrading it.
		assertEquals("the equipped weapon's state", 21, GameState.state);
		assertEquals(1, weapon.getLevel());
		// The material added above: neither refusal spends it.
		assertEquals("the material is kept", 1, Inventory.getItemCount(8));
		MenuSteps.fire();
		assertEquals("a key goes back to the list", 7, GameState.state);
		// The later tests share this weapon, so it is unlocked again.
		weapon.setLocked(false);
		leave();
	}

	@Test
	public void bb_withNoWeaponToUpgradeRightKeepsTheCursorOnTheEmptyList() throws Exception
	{
		// No weapon (category 5 to 7) in the bag, the one held included.
		java.util.Vector<Item> weapons = new java.util.Vector<Item>();
		// Weapons are hidden by clearing owned and given back at the end for the later tests.
		for (int i = 0; i < GameState.weapons.length; i++)
		{
			if (GameState.weapons[i].isOwned() && GameState.weapons[i].getCategory() > 4)
			{
				weapons.addElement(GameState.weapons[i]);
				GameState.weapons[i].setOwned(false);
			}
		}
		talkTo(SMITH_X, 7);
		// Five RIGHT presses on an empty list must leave the cursor at 0.
		for (int i = 0; i < 5; i++)
		{
			GameRunner.pressAction(GameRunner.RIGHT);
		}
		java.lang.reflect.Field cursor = WeaponScreen.class.getDeclaredField("cursor");
		cursor.setAccessible(true);
		assertEquals(0, cursor.getInt(null));
		leave();
		for (int i = 0; i < weapons.size(); i++)
		{
			weapons.elementAt(i).setOwned(true);
		}
	}

	@Test
	public void c_theCrafterMakesGoodsFromTwoMaterials() throws Exception
	{
		// Recipe 0: goods 0 from materials 0 and 3.
		assertTrue(Inventory.addItem(row(8, 0)));
		assertTrue(Inventory.addItem(row(8, 3)));
		// Gauge 0 is the craft task, set to 0 so the craft must bring it to 1.
		GameMenuScreen.activeGauge = 0;
		GameMenuScreen.gaugeValues[0] = 0;
		int gauge = GameMenuScreen.gaugeValues[0];
		int before = goods(0);
		talkTo(CRAFTER_X, 16);
		MenuSteps.fire();
		assertEquals("success", 3, dialog());
		assertFalse("the materials are spent", GameState.materials[0].isOwned());
		assertFalse(GameState.materials[3].isOwned());
		assertEquals("the goods", before + 1, goods(0));
		assertEquals("hero 2's crafting experience", 10, GameState.roles[2].expProgress);
		assertEquals("the craft task's gauge", gauge + 1, GameMenuScreen.gaugeValues[0]);
		MenuSteps.fire();
		leave();
	}

	@Test
	public void d_theCraftIsRefusedWithoutTheMaterialsAndForALockedRecipe() throws Exception
	{
		// Material 3 was spent by the craft before, so recipe 0 now lacks it.
		assertTrue(Inventory.addItem(row(8, 0)));
		talkTo(CRAFTER_X, 16);
		MenuSteps.fire();
		assertEquals("not enough materials", 4, dialog());
		// The goods made by the craft before are still owned and no more are made.
		assertEquals(1, goods(0));
		assertEquals("the owned material stays", 1, Inventory.getItemCount(0));
		assertEquals(10, GameState.roles[2].expProgress);
		MenuSteps.fire();
		// Recipe 1 (goods 1 from materials 0 and 4) needs crafting level 1: nothing happens.
		assertTrue(Inventory.addItem(row(8, 4)));
		// RIGHT selects recipe 1.
		GameRunner.pressAction(GameRunner.RIGHT);
		MenuSteps.fire();
		// A locked recipe opens no dialog at all.
		assertEquals(0, dialog());
		assertEquals(0, goods(1));
		assertEquals(1, Inventory.getItemCount(0));
		assertEquals(1, Inventory.getItemCount(4));
		leave();
	}
}
