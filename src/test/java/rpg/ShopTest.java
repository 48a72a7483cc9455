package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shops of map 41, through the running game: the goods shop's keeper (id 15) and the equipment
 * shop's (id 16) stand side by side; FIRE in front of one opens its shop. The tests share one game,
 * in name order: the first starts it (money 200), buys, and leaves the party at the equipment shop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest
{
	/** Where the keepers stand (MapData, map 41). */
	private static final int GOODS_X = 112, EQUIPMENT_X = 176, KEEPER_Y = 420;

	/**
	 * The tests share one game. At most four backs are pressed here, so a shop page left open
	 * cannot loop forever.
	 */
	@Before
	public void onTheMap()
	{
		if (GameState.instance == null || GameState.screenMode != 4)
		{
			MenuSteps.newGameToTheMap();
		}
		for (int i = 0; i < 4 && GameState.screenState == GameState.SCREEN_SHOP; i++)
		{
			MenuSteps.back();
		}
		MenuSteps.waitForWalking();
	}

	/** Map 41 with the leader just below a keeper, facing up at him. */
	private static void standBefore(int keeperX)
	{
		// The leader is placed 30 below the keeper and faces up (facing 0), so FIRE talks to him.
		GameState.changeMap(41, keeperX, KEEPER_Y + 30, 0);
		GameRunner.waitFor("map 41", () -> GameMap.mapId == 41 && GameState.screenMode == 4);
		MenuSteps.waitForWalking();
	}

	/** FIRE on the keeper in front: his shop opens at its Buy/Sell/Leave menu. */
	private static void talk(int category)
	{
		MenuSteps.fire();
		assertEquals("the shop is open", GameState.SCREEN_SHOP, GameState.screenState);
		assertEquals("at its Buy/Sell/Leave menu", 7, GameState.state);
		assertEquals(category, ShopScreen.category);
	}

	/** Paints a frame as the game does; an exception fails the test. */
	private static void paint()
	{
		GameState.instance.paint(Image.createImage(240, 240).getGraphics());
	}

	@Test
	public void a_buyingAPotionAndAWeaponTakesTheirPricesAndPutsThemInTheMenusLists()
	{
		int money = GameResources.gold;
		// Column 3 of an item's row is its price. Row 0 is the potion and row 48 is the weapon.
		short[] potion = GameResources.itemTable[0];
		short[] weapon = GameResources.itemTable[48];

		standBefore(GOODS_X);
		talk(0);
		paint();
		MenuSteps.fire();
		assertEquals("Buy: the goods grid", 1, GameState.state);
		MenuSteps.fire();
		assertEquals("the confirm dialog", 3, GameState.state);
		MenuSteps.fire();
		assertEquals("bought", 16, GameState.state);
		assertEquals(money - potion[3], GameResources.gold);
		MenuSteps.fire();
		assertEquals(1, GameState.state);
		MenuSteps.back();
		assertEquals("back on the map", 0, GameState.screenState);

		// Along to the next keeper, and up to face him.
		int key = GameState.instance.getKeyCode(GameRunner.RIGHT);
		// RIGHT is held until the leader's x reaches the equipment keeper, then released. After
		// two frames, UP turns him to face the keeper.
		GameState.instance.keyPressed(key);
		GameRunner.waitFor("the leader at the equipment shop", () -> GameState.players[0].x >= EQUIPMENT_X);
		GameState.instance.keyReleased(key);
		GameRunner.frames(2);
		GameRunner.pressAction(GameRunner.UP);
		talk(7);
		MenuSteps.fire();
		assertEquals("Buy: the category wheel", 9, GameState.state);
		paint();
		MenuSteps.fire();
		assertEquals("the wheel's first place is hero 0's weapons", 5, ShopScreen.category);
		assertEquals(11, GameState.state);
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("bought", 16, GameState.state);
		// Money is tracked across both buys: it starts at 200 and both prices come off it.
		money -= potion[3] + weapon[3];
		assertEquals(money, GameResources.gold);

		// Another one costs more than is left: the message, and nothing changes.
		assertTrue(money < weapon[3]);
		// The leftover money must be below the weapon's price, or this branch tests nothing. Two
		// FIREs pick the weapon again and confirm.
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("not enough money", 5, GameState.state);
		paint();
		assertEquals(money, GameResources.gold);
		assertEquals(1, Inventory.countCat5);
		MenuSteps.fire();
		assertEquals(11, GameState.state);
		MenuSteps.back();
		assertEquals(9, GameState.state);
		MenuSteps.back();
		assertEquals("back on the map", 0, GameState.screenState);

		// The menu's lists (rebuilt as it opens) hold both.
		MenuSteps.openMenu();
		// The menu rebuilds its lists as it opens, so the bought items show only after openMenu.
		assertEquals(1, Inventory.goodsCount);
		assertEquals("the potion", 0, GameState.craftItems[Inventory.goodsSlots[0]].getNumber());
		assertEquals(1, Inventory.countCat5);
		assertEquals("the weapon", 0, GameState.weapons[Inventory.slotsCat5[0]].getNumber());
		MenuSteps.back();
	}

	@Test
	public void b_sellingTheWeaponPaysHalfItsPriceAndLeaveReturnsToTheMap()
	{
		// This test runs after a or alone; if no weapon is held, one is given to sell.
		if (Inventory.countCat5 == 0)
		{
			Inventory.addItem(GameResources.itemTable[48]);
		}
		standBefore(EQUIPMENT_X);
		int money = GameResources.gold;
		int count = Inventory.countCat5;
		Item weapon = GameState.weapons[Inventory.slotsCat5[0]];
		talk(7);
		MenuSteps.down();
		MenuSteps.fire();
		assertEquals("Sell: the category wheel", 9, GameState.state);
		MenuSteps.fire();
		assertEquals("hero 0's weapons to sell", 2, GameState.state);
		paint();
		MenuSteps.fire();
		assertEquals("the confirm dialog", 6, GameState.state);
		MenuSteps.fire();
		assertEquals(2, GameState.state);
		// Half the price uses integer division: a price of 75 pays 37.
		assertEquals("sold at half its price", money + weapon.getPrice() / 2, GameResources.gold);
		assertEquals(count - 1, Inventory.countCat5);
		assertFalse(weapon.isOwned());
		MenuSteps.back();
		MenuSteps.back();
		assertEquals(0, GameState.screenState);

		// Leave, on the shop's menu.
		int x = GameState.players[0].x;
		int y = GameState.players[0].y;
		talk(7);
		MenuSteps.down();
		MenuSteps.down();
		MenuSteps.fire();
		assertEquals("back on the map", 0, GameState.screenState);
		// The position was taken before talking. Leave must put the leader back where he stood.
		GameRunner.frames(3);
		assertEquals("where the leader stood", x, GameState.players[0].x);
		assertEquals(y, GameState.players[0].y);
	}

	@Test
	public void c_aSaleClosesUpTheList()
	{
		// Three more weapons are added, so the list has at least three. Selling the first moves
		// the rest up and leaves the last used slot at -1.
		for (int i = 0; i < 3; i++)
		{
			Inventory.addItem(GameResources.itemTable[48 + i]);
		}
		int count = Inventory.countCat5;
		byte second = Inventory.slotsCat5[1];
		byte third = Inventory.slotsCat5[2];
		standBefore(EQUIPMENT_X);
		talk(7);
		MenuSteps.down();
		MenuSteps.fire();
		MenuSteps.fire();
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("sold", count - 1, Inventory.countCat5);
		assertEquals("no gap", second, Inventory.slotsCat5[0]);
		assertEquals(third, Inventory.slotsCat5[1]);
		assertEquals(-1, Inventory.slotsCat5[count - 1]);
	}

	@Test
	public void d_withAFullListOrTooLittleMoneyNothingIsBought()
	{
		// addItem returns false once the list is full, which the next line expects at 30.
		while (Inventory.addItem(GameResources.itemTable[48]))
		{
		}
		assertEquals(30, Inventory.countCat5);
		GameResources.gold = 1000;
		standBefore(EQUIPMENT_X);
		talk(7);
		// Four FIREs go Buy, category, weapon, confirm. With the list full the shop answers with
		// state 4 and takes no money.
		MenuSteps.fire();
		MenuSteps.fire();
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("cannot add", 4, GameState.state);
		paint();
		assertEquals(1000, GameResources.gold);
		assertEquals(30, Inventory.countCat5);
		MenuSteps.fire();
		MenuSteps.back();
		MenuSteps.back();

		// The goods shop refuses too when the money falls short.
		GameResources.gold = 10;
		int goods = Inventory.goodsCount;
		standBefore(GOODS_X);
		talk(0);
		// 10 is below the potion's price, so buying gives the not-enough-money state (5).
		MenuSteps.fire();
		MenuSteps.fire();
		assertEquals("not enough money", 5, GameState.state);
		assertEquals(10, GameResources.gold);
		assertEquals(goods, Inventory.goodsCount);
		MenuSteps.fire();
		assertEquals(1, GameState.state);
		MenuSteps.back();
		assertEquals(0, GameState.screenState);
	}
}
