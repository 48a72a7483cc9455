/*
 * Runs the buy-and-sell shop as a small state machine driven by GameState.state and the static
 * category. handleKey moves one of fourteen static cursors, checks gold against
 * GameResources.itemTable, and passes purchases and sales to Inventory and Role. paint reads the
 * same fields on the next frame to choose the grid, confirm box or message to draw. Buy grids list
 * the first getSlotCount rows of the item table from the category's offset, so levelTier has to be
 * set by updateTier before the shop is used. Sell grids list the owned slot arrays, which are
 * compacted on the way into them from the menu or the wheel.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen for buying and selling. All state is static: a category index, one buy cursor and
 * one sell cursor per category, and the shared GameState.state, which chooses both what paint
 * draws and how handleKey reacts. Category 0 uses shopCursor and goodsCursor with the goods
 * arrays. Categories 2 to 7 each have their own cursor pair, because one screen is in use at a
 * time. GameState.openShop opens it over the map (screenState SCREEN_SHOP) at the Buy/Sell/Leave
 * menu, state 7, with category 0 (the goods shop) or 7 (the equipment shop, through the wheel);
 * setScreen(0) closes it.
 */
public final class ShopScreen
{

    /**
     * Draws the frame, then a view chosen by category and GameState.state. Category 0 has its own
     * layout. Category 8 draws only the frame. Every other category shares the second switch. The
     * clip is reset often because helpers leave it at full screen (0, 0, 240, 240), while grid
     * content must stay inside the inner box at 38, 16, 164, 196.
     */
    public final void paint(Graphics g)
    {
        // The nine-slice frame is drawn first in every state, and every branch below only adds
        // content over it. That includes category 8, which adds nothing.
        SceneRenderer.drawNineSlice(g, 32, 10, 176, 208, GameResources.shopImages[1], GameResources.shopImages[2], GameResources.shopImages[3]);
        g.setClip(38, 16, 164, 196);
        switch(category)
        {
            case 0:
            {
                g.setClip(38, 16, 164, 196);
                GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 45), 120, 20, 0x33fff8, 17);
                try
                {
                    // slotCount is read once per frame from category and levelTier. For category 0
                    // it is 3, 3, 6 or 9 for tiers 0 to 3. Because of the try around this block,
                    // an index error in any drawing below is printed instead of leaving paint, and
                    // the rest of the category 0 frame is skipped.
                    int slotCount = getSlotCount();
                    switch(GameState.state)
                    {
                        // States 2, 6 and 8 all show the grid of owned goods. drawSellConfirm at
                        // the end adds the yes/no box in state 6 and the message in state 8, and
                        // adds nothing in state 2.
                        case 2:
                        case 6:
                        case 8:
                            GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 42), 116, 63, 0x33fff8, 20);
                            GameResources.drawNumber(g, GameResources.gold, 155, 66, 7, 7, GameResources.gameMenuImages[2]);
                            g.setClip(38, 16, 164, 196);
                            SceneRenderer.drawRectGrid(g, 48, 84, 28, 28, 5, 15, 30, 0, 0xffffff, 0x246377);
                            // With no owned goods, only the empty grid, the title and the money
                            // are drawn. The name, price, cursor and icons all need at least one
                            // counted slot.
                            if(Inventory.goodsCount > 0)
                            {
                                // goodsCursor can rest on empty cells up to the last cell of the
                                // page, so the details are drawn only when it falls on a counted
                                // slot. The price shown is half the item's price with a plus sign.
                                // A price of 25 shows 12, the same as the >> 1 that state 6 pays.
                                if(goodsCursor < Inventory.goodsCount)
                                {
                                    GameResources.drawShadowTextCentered(g, SceneRenderer.getText(category, GameState.craftItems[Inventory.goodsSlots[goodsCursor]].getTextId()), 49, 59, 0x1ffff, 20);
                                    GameResources.drawShadowTextCentered(g, "+", 150, 47, 0xff0000, 20);
                                    GameResources.drawNumberRight(g, GameState.craftItems[Inventory.goodsSlots[goodsCursor]].getPrice() / 2, 177, 50, 7, 7, GameResources.gameMenuImages[2]);
                                    GameResources.drawScrollingText(g, SceneRenderer.getText(1, GameState.craftItems[Inventory.goodsSlots[goodsCursor]].getTextId()), 49, 190, 164, 0x1ffff);
                                }
                                // The highlight is drawn before the loop, so the icons and counts
                                // of the page are painted over it.
                                drawCursor(g, goodsCursor, 30, 30);
                                // The loop covers the 15-slot page that holds the cursor and stops
                                // early at goodsCount. goodsCursor 17 gives slots 15 to 29. Each
                                // icon's y is moved up by 99 per page, which is three rows of 33
                                // pixels, so the first row of the page lands where row 0 sits.
                                for(int j = 0 + goodsCursor / 15 * 15; j < 15 + goodsCursor / 15 * 15 && j < Inventory.goodsCount; j++)
                                {
                                    g.setClip(0, 0, 240, 240);
                                    // A slot holding -1 is skipped, which leaves its cell blank,
                                    // but it still takes its grid position, so later slots do not
                                    // move up.
                                    if(Inventory.goodsSlots[j] == -1)
                                        continue;
                                    g.setClip(0, 0, 240, 240);
                                    // The icon index of the goods owned in slot j.
                                    int iconId = GameState.craftItems[Inventory.goodsSlots[j]].getIconId();
                                    // Icons come from a sheet three icons wide with 16-pixel
                                    // cells. Icon 7 is read from x (7 % 3) << 4 = 16 and y (7 / 3)
                                    // << 4 = 32. On the first page, slot 7 is drawn at x 45 + 2 *
                                    // 30 + 8 = 113 and y 81 + 1 * 33 + 8 = 122.
                                    GameResources.drawRegion(g, GameResources.gameMenuImages[4], (iconId % 3) << 4, (iconId / 3) << 4, 16, 16, 0, (45 + (j % 5) * 30) + 8, (81 + (j / 5) * 33) + 8 - (goodsCursor / 15) * 99, 20);
                                    // The owned count is drawn right-aligned at x 32 + column * 30
                                    // + 34, below the icon, with the same page shift of 99 pixels
                                    // as the icon.
                                    GameResources.drawNumberRight(g, GameState.craftItems[Inventory.goodsSlots[j]].count, (32 + (j % 5) * 30) + 34, (87 + (j / 5) * 33 + 15) - (goodsCursor / 15) * 99, 7, 7, GameResources.gameMenuImages[2]);
                                }

                            }
                            // The clip is opened to the full screen before drawSellConfirm, so the
                            // yes/no box and the message are not cut to the inner box.
                            g.setClip(0, 0, 240, 240);
                            drawSellConfirm(g);
                            break;

                        // In state 5 the goods buy grid is drawn under the label box for text 196
                        // at 78, 135. drawNoMoneyMessage uses the same text for categories 2 to 7,
                        // at 80, 116.
                        case 5:
                            drawGoodsShop(g, slotCount);
                            SceneRenderer.drawLabelBox(g, SceneRenderer.getText(76, 196), GameState.font, 78, 135);
                            break;

                        // State 7 shows only the Buy/Sell/Leave menu. For category 0 no grid is
                        // drawn under it, and the title is the text 45 drawn above.
                        case 7:
                            g.setClip(0, 0, 240, 240);
                            drawActionMenu(g);
                            break;

                        // State 16 follows a purchase that went through. The buy grid stays
                        // visible under the label for text 195, and the clip is put back to the
                        // inner box afterwards.
                        case 16:
                            drawGoodsShop(g, slotCount);
                            g.setClip(0, 0, 240, 240);
                            SceneRenderer.drawLabelBox(g, SceneRenderer.getText(76, 195), GameState.font, 78, 135);
                            g.setClip(38, 16, 164, 196);
                            break;

                        // The remaining states are matched again in a nested switch. States 1 and
                        // 3 draw the goods buy grid, and drawBuyConfirm adds the yes/no box only
                        // in state 3. State 4 shows only the label for text 182 over the frame and
                        // the title, without a grid.
                        default:
                            g.setClip(0, 0, 240, 240);
                            switch(GameState.state)
                            {
                                default:
                                    break;

                                case 1:
                                case 3:
                                case 5:
                                    drawGoodsShop(g, slotCount);
                                    g.setClip(0, 0, 240, 240);
                                    drawBuyConfirm(g);
                                    break;

                                case 4:
                                    g.setClip(0, 0, 240, 240);
                                    SceneRenderer.drawLabelBox(g, SceneRenderer.getText(76, 182), GameState.font, 78, 135);
                                    break;
                            }
                            break;
                    }
                }
                catch(Exception e)
                {
                    // Only the exception's text is printed. The frame keeps whatever was drawn
                    // before the throw, and the next frame tries again.
                    System.out.println((new StringBuffer()).append("draw goods shop er : ").append(e).toString());
                }
                break;
            }

            // isGoodsCategory treats category 8 as a goods category, but paint draws nothing for
            // it beyond the frame.
            case 8:
                break;

            default:
                // For categories 2 to 7 the state picks the view. States 11, 13, 14 and 15 are the
                // buy grids reached from the wheel: 11 serves categories 5 to 7, 13 is category 4,
                // 14 is category 3 and 15 is category 2. This matches where handleKey and
                // returnToBuyGrid send each category.
                switch(GameState.state)
                {
                    default:
                        break;

                    // State 2 is the sell list. drawSellList picks the owned-slot array, the count
                    // and the sell cursor for the category.
                    case 2:
                        drawSellList(g);
                        break;

                    // State 3 redraws the buy grid of the category under the confirm box.
                    // drawBuyConfirm checks for state 3 itself, and here that check always passes.
                    case 3:
                        switch(category)
                        {
                            default:
                                break;

                            case 2:
                                drawCategoryItems(g, getSlotCount(), cursorCat2);
                                drawBuyConfirm(g);
                                break;

                            case 3:
                                drawCategoryItems(g, getSlotCount(), cursorCat3);
                                drawBuyConfirm(g);
                                break;

                            case 4:
                                drawCategoryItems(g, getSlotCount(), cursorCat4);
                                drawBuyConfirm(g);
                                break;

                            case 5:
                                drawCategoryItems(g, getSlotCount(), cursorCat5);
                                drawBuyConfirm(g);
                                break;

                            case 6:
                                drawCategoryItems(g, getSlotCount(), cursorCat6);
                                drawBuyConfirm(g);
                                break;

                            case 7:
                                drawCategoryItems(g, getSlotCount(), cursorCat7);
                                drawBuyConfirm(g);
                                break;
                        }
                        break;

                    // State 4 follows an add to the inventory that failed in handleKey. The grid
                    // stays visible under the inner clip, and the label for text 182 is drawn over
                    // it at 92, 110.
                    case 4:
                        g.setClip(38, 16, 164, 196);
                        switch(category)
                        {
                            default:
                                break;

                            case 2:
                                drawCategoryItems(g, getSlotCount(), cursorCat2);
                                break;

                            case 3:
                                drawCategoryItems(g, getSlotCount(), cursorCat3);
                                break;

                            case 4:
                                drawCategoryItems(g, getSlotCount(), cursorCat4);
                                break;

                            case 5:
                                drawCategoryItems(g, getSlotCount(), cursorCat5);
                                break;

                            case 6:
                                drawCategoryItems(g, getSlotCount(), cursorCat6);
                                break;

                            case 7:
                                drawCategoryItems(g, getSlotCount(), cursorCat7);
                                break;
                        }
                        SceneRenderer.drawLabelBox(g, SceneRenderer.getText(76, 182), GameState.font, 92, 110);
                        break;

                    // State 5 follows a fire press without enough gold. The highlight is drawn
                    // first, then the grid, then the red label from drawNoMoneyMessage on top.
                    case 5:
                        switch(category)
                        {
                            default:
                                break;

                            case 2:
                                drawCursor(g, cursorCat2, 30, 30);
                                drawCategoryItems(g, getSlotCount(), cursorCat2);
                                drawNoMoneyMessage(g);
                                break;

                            case 3:
                                drawCursor(g, cursorCat3, 30, 30);
                                drawCategoryItems(g, getSlotCount(), cursorCat3);
                                drawNoMoneyMessage(g);
                                break;

                            case 4:
                                drawCursor(g, cursorCat4, 30, 30);
                                drawCategoryItems(g, getSlotCount(), cursorCat4);
                                drawNoMoneyMessage(g);
                                break;

                            case 5:
                                drawCursor(g, cursorCat5, 30, 30);
                                drawCategoryItems(g, getSlotCount(), cursorCat5);
                                drawNoMoneyMessage(g);
                                break;

                            case 6:
                                drawCursor(g, cursorCat6, 30, 30);
                                drawCategoryItems(g, getSlotCount(), cursorCat6);
                                drawNoMoneyMessage(g);
                                break;

                            case 7:
                                drawCursor(g, cursorCat7, 30, 30);
                                drawCategoryItems(g, getSlotCount(), cursorCat7);
                                drawNoMoneyMessage(g);
                                break;
                        }
                        break;

                    // State 6 draws the sell list with the yes/no box for the sale over it.
                    // drawSellConfirm draws the box because the state is 6.
                    case 6:
                        drawSellList(g);
                        drawSellConfirm(g);
                        break;

                    // For these categories state 7 draws text 44 as its title here, while the
                    // category 0 branch draws text 45 before its own switch.
                    case 7:
                        g.setClip(0, 0, 240, 240);
                        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 44), 120, 20, 0x33fff8, 17);
                        g.setClip(0, 0, 240, 240);
                        drawActionMenu(g);
                        break;

                    // State 9 is the category wheel. No grid or cursor is drawn under it.
                    case 9:
                        drawCategoryWheel(g);
                        break;

                    // In the buy grid of state 11 the highlight is drawn after the grid, so it
                    // sits over the icons. States 13 to 15 draw the highlight first.
                    case 11:
                        switch(category)
                        {
                            default:
                                break;

                            case 5:
                                drawCategoryItems(g, getSlotCount(), cursorCat5);
                                drawCursor(g, cursorCat5, 30, 30);
                                break;

                            case 6:
                                drawCategoryItems(g, getSlotCount(), cursorCat6);
                                drawCursor(g, cursorCat6, 30, 30);
                                break;

                            case 7:
                                drawCategoryItems(g, getSlotCount(), cursorCat7);
                                drawCursor(g, cursorCat7, 30, 30);
                                break;
                        }
                        break;

                    // States 13, 14 and 15 are each tied to one category, so they read cursorCat4,
                    // cursorCat3 and cursorCat2 without a switch on category. handleKey only
                    // enters them with the matching category set.
                    case 13:
                        drawCursor(g, cursorCat4, 30, 30);
                        drawCategoryItems(g, getSlotCount(), cursorCat4);
                        break;

                    case 14:
                        drawCursor(g, cursorCat3, 30, 30);
                        drawCategoryItems(g, getSlotCount(), cursorCat3);
                        break;

                    case 15:
                        drawCursor(g, cursorCat2, 30, 30);
                        drawCategoryItems(g, getSlotCount(), cursorCat2);
                        break;

                    // State 16 follows a successful purchase. The grid of the category stays under
                    // the label for text 195, which is drawn at 80, 116 with the inner clip.
                    case 16:
                        switch(category)
                        {
                            default:
                                break;

                            case 2:
                                drawCategoryItems(g, getSlotCount(), cursorCat2);
                                break;

                            case 3:
                                drawCategoryItems(g, getSlotCount(), cursorCat3);
                                break;

                            case 4:
                                drawCategoryItems(g, getSlotCount(), cursorCat4);
                                break;

                            case 5:
                                drawCategoryItems(g, getSlotCount(), cursorCat5);
                                break;

                            case 6:
                                drawCategoryItems(g, getSlotCount(), cursorCat6);
                                break;

                            case 7:
                                drawCategoryItems(g, getSlotCount(), cursorCat7);
                                break;
                        }
                        g.setClip(38, 16, 164, 196);
                        SceneRenderer.drawLabelBox(g, SceneRenderer.getText(76, 195), GameState.font, 80, 116);
                        break;
                }
                break;
        }
    }

    /**
     * Draws six category icons around the wheel, with the label for tabIndex (text 35 + tabIndex)
     * above them. scrollDirection is set by the left and right keys. It is used only when k is 0
     * and then cleared, so one offset (dx, dy), taken from the first pair of wheel points, shifts
     * all six icons for a single frame.
     */
    private static void drawCategoryWheel(Graphics g)
    {
        g.setColor(0x1ffff);
        // The title follows tabIndex. With tabIndex 3 the text is id 35 + 3 = 38 of group 76, and
        // it changes on the same frame that left or right is pressed.
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 35 + tabIndex), 120, 74, 0x1ffff, 17);
        g.setColor(0xf9bb42);
        g.setClip(38, 16, 164, 196);
        int dx = 0;
        int dy = 0;
        for(int k = 0; k < 6; k++)
        {
            if(scrollDirection == 2)
            {
                // For a value of 2: half the difference of the first two x points across, the
                // other way than for 1, and an eighth of their difference down.
                dx = (GameMenuScreen.wheelPositions[k + 1][0] - GameMenuScreen.wheelPositions[k][0]) / 2;
                dy = (GameMenuScreen.wheelPositions[k][0] - GameMenuScreen.wheelPositions[k + 1][0]) / 8;
                scrollDirection = 0;
            } else
            if(scrollDirection == 1)
            {
                dx = (GameMenuScreen.wheelPositions[k][0] - GameMenuScreen.wheelPositions[k + 1][0]) / 2;
                dy = (GameMenuScreen.wheelPositions[k][0] - GameMenuScreen.wheelPositions[k + 1][0]) / 8;
                scrollDirection = 0;
            }
            // positions needs at least 7 entries, because k + 1 reaches 6. The icon strip is 27
            // pixels per frame, and the frame turns with tabIndex: with tabIndex 1, position 0
            // shows frame (0 + 1 + 4) % 6 = 5.
            GameResources.drawRegion(g, GameResources.shopImages[0], ((k + tabIndex + 4) % 6) * 27, 0, 27, 27, 0, GameMenuScreen.wheelPositions[k + 1][0] + dx, GameMenuScreen.wheelPositions[k + 1][1] + dy, 20);
        }

        // The two panels below the wheel and the pair of text 92 at x 44 and x 162 are drawn in
        // the same place whatever tabIndex is.
        MenuScreen.drawBothPanels(g, 83, 176, 143, 176);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 92), 44, 178, 0x33fff8, 20);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 92), 162, 178, 0x33fff8, 20);
    }

    /**
     * Draws the three-choice menu. The cursor moves down 35 pixels for each step of
     * GameResources.cursorIndex, which is 0 to buy, 1 to sell, and any other value to leave, as
     * handled in handleKey.
     */
    private static void drawActionMenu(Graphics g)
    {
        g.setColor(0x1ffff);
        // The arrow's y is 91 + cursorIndex * 35. cursorIndex 2 gives 91 + 70 = 161, next to the
        // third label at 159.
        MenuScreen.drawLabeledIcon(g, 5, 79, 91 + GameResources.cursorIndex * 35, 3, GameResources.arrowImages[3], GameResources.arrowImages[4], 16, 0, 16, 17, 3, 5, 7);
        // The three labels sit 35 pixels apart at y 89, 124 and 159, the same step the arrow uses.
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 192), 137, 89, 0x1ffff, 20);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 193), 137, 124, 0x1ffff, 20);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 194), 137, 159, 0x1ffff, 20);
        // The image that the grids use as their digit sheet is drawn whole at the frame corner 32,
        // 10, after the labels.
        g.drawImage(GameResources.gameMenuImages[2], 32, 10, 20);
    }

    /**
     * Sell-grid body for one category. count is the owned count, textGroup the text group for
     * descriptions, and slots holds the GameState.weapons index for each slot.
     */
    private static void drawOwnedItems(Graphics g, int cursor, int count, int textGroup, byte slots[], Image iconSheet, Image digitSheet)
    {
        g.setClip(38, 16, 164, 196);
        // The title, the gold label and the gold amount are drawn first. The amount always uses
        // gameMenuImages[2], not digitSheet.
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 44), 120, 20, 0x33fff8, 17);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 42), 116, 62, 0x33fff8, 20);
        GameResources.drawNumber(g, GameResources.gold, 155, 65, 7, 7, GameResources.gameMenuImages[2]);
        // cursor can rest on an empty cell at or past count, and then no name, description or
        // price is shown. The name is read from the text group equal to category and the
        // description from textGroup, both by the weapon's text id.
        if(cursor < count)
        {
            GameResources.drawShadowTextCentered(g, SceneRenderer.getText(category, GameState.weapons[slots[cursor]].getTextId()), 52, 63, 0x33fff8, 20);
            GameResources.drawScrollingText(g, SceneRenderer.getText(textGroup, GameState.weapons[slots[cursor]].getTextId()), 45, 190, 164, 0x33fff8);
            g.setColor(0xff0000);
            g.setClip(0, 0, 240, 240);
            g.drawString("+", 150, 45, 20);
            // The sell price is half the weapon's price, rounded down by integer division. A price
            // of 75 shows 37, which matches the >> 1 that handleKey pays in state 6.
            GameResources.drawNumber(g, GameState.weapons[slots[cursor]].getPrice() / 2, 160, 48, 7, 7, digitSheet);
        }
        g.setClip(38, 16, 164, 196);
        // The grid outline is drawn after the details and before the icons, so the icons are
        // painted over it.
        SceneRenderer.drawRectGrid(g, 48, 84, 28, 28, 5, 15, 30, 0, 0xffffff, 0x246377);
        // Only the cursor's page is drawn: cursor 20 gives slots 15 to 29, bounded by count. The
        // slots.length test also stops the loop at the end of the array when count is larger than
        // the array.
        for(int slot = 0 + cursor / 15 * 15; slot < 15 + cursor / 15 * 15 && slot < count; slot++)
            if(slot < slots.length)
            {
                int iconId = GameState.weapons[slots[slot]].getIconId();
                // The icon sheet has the same layout as in the goods grid, three 16-pixel icons
                // per row. Rows here step 33 pixels, and each page moves the rows up by 99.
                GameResources.drawRegion(g, iconSheet, (iconId % 3) << 4, (iconId / 3) << 4, 16, 16, 0, (45 + (slot % 5) * 30) + 8, (81 + (slot / 5) * 33) + 8 - (cursor / 15) * 99, 20);
            }

    }

    /**
     * Sends the sell grid of the current category to drawOwnedItems, with its owned-slot array,
     * count and sell cursor. The description text groups are 14, 13, 12, 9, 10 and 11 for
     * categories 2 to 7. Category 0 is drawn directly in paint, and any other category draws
     * nothing here. The highlight is drawn after the icons, so it sits over them.
     */
    private void drawSellList(Graphics g)
    {
        g.setClip(38, 16, 164, 196);
        switch(category)
        {
            default:
                break;

            case 2:
                drawOwnedItems(g, cursorCat2Pkg, Inventory.countCat2, 14, Inventory.slotsCat2, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                drawCursor(g, cursorCat2Pkg, 30, 30);
                break;

            case 5:
                drawOwnedItems(g, cursorCat5Pkg, Inventory.countCat5, 9, Inventory.slotsCat5, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                drawCursor(g, cursorCat5Pkg, 30, 30);
                break;

            case 6:
                drawOwnedItems(g, cursorCat6Pkg, Inventory.countCat6, 10, Inventory.slotsCat6, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                drawCursor(g, cursorCat6Pkg, 30, 30);
                break;

            case 7:
                drawOwnedItems(g, cursorCat7Pkg, Inventory.countCat7, 11, Inventory.slotsCat7, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                drawCursor(g, cursorCat7Pkg, 30, 30);
                break;

            case 3:
                drawOwnedItems(g, cursorCat3Pkg, Inventory.countCat3, 13, Inventory.slotsCat3, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                drawCursor(g, cursorCat3Pkg, 30, 30);
                break;

            case 4:
                drawOwnedItems(g, cursorCat4Pkg, Inventory.countCat4, 12, Inventory.slotsCat4, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                drawCursor(g, cursorCat4Pkg, 30, 30);
                break;
        }
    }

    /**
     * Draws the 29 by 29 highlight on a 5-column grid with 30-pixel spacing. j and k are not used.
     * The row is cursor / 5 with no page offset: cursor 7 gives 47 + 2 * 30 = 107, 83 + 1 * 30 = 113.
     */
    static void drawCursor(Graphics g, int cursor, int j, int k)
    {
        g.setClip(0, 0, 240, 240);
        // Only cursor sets the position. The 29-pixel box fits inside the 30-pixel cell step,
        // which leaves a one-pixel gap between neighbouring highlights.
        SceneRenderer.drawBlinkRect(g, 47 + (cursor % 5) * 30, 83 + (cursor / 5) * 30, 29, 29, 1, 1, 1, 65280, 0xff00ff);
    }

    /**
     * The same highlight on a 4-column grid starting at 60, 96. Only cursor is used.
     */
    static void drawFourColumnCursor(Graphics g, int cursor, int j, int k, int i1, int j1, int k1)
    {
        g.setClip(0, 0, 240, 240);
        // cursor 5 gives x 60 + 1 * 30 = 90 and y 96 + 1 * 30 = 126. That is the second row,
        // because there are four columns here instead of five.
        SceneRenderer.drawBlinkRect(g, 60 + (cursor % 4) * 30, 96 + (cursor / 4) * 30, 29, 29, 1, 1, 1, 65280, 0xff00ff);
    }

    /**
     * Used in state 5 for categories 2 to 7, after handleKey found gold below the price. Category
     * 0 shows the same text through paint's own label at 78, 135.
     */
    private static void drawNoMoneyMessage(Graphics g)
    {
        g.setColor(0xff0000);
        SceneRenderer.drawLabelBox(g, SceneRenderer.getText(76, 196), GameState.font, 80, 116);
    }

    /**
     * Buy-grid body for categories 2 to 7. slotCount is the open slot count, textGroup the text
     * group for descriptions. Prices and name ids come straight from the item table: column 0
     * is the name id, column 2 the icon and column 3 the price.
     */
    private static void drawShopItems(Graphics g, int cursor, int slotCount, int textGroup, Image iconSheet, Image digitSheet)
    {
        g.setClip(38, 16, 164, 196);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 44), 120, 20, 0x33fff8, 17);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 42), 116, 62, 0x33fff8, 20);
        // The gold amount uses the shared digit sheet before the grid. digitSheet is used only for
        // the price of the selected item.
        GameResources.drawNumber(g, GameResources.gold, 155, 65, 7, 7, GameResources.gameMenuImages[2]);
        g.setClip(38, 16, 164, 196);
        SceneRenderer.drawRectGrid(g, 48, 84, 28, 28, 5, 15, 30, 0, 0xffffff, 0x246377);
        // getSlotCount gives at most 7 slots for categories 2 to 7, so the key handlers keep the
        // cursor within 0 to 14 and the page is always the first. The loop draws slots 0 up to
        // slotCount - 1.
        for(int slot = 0 + cursor / 15 * 15; slot < 15 + cursor / 15 * 15 && slot < slotCount; slot++)
        {
            g.setClip(38, 16, 164, 196);
            // The details are drawn only when the loop reaches the cursor's slot. A cursor on an
            // empty cell at or past slotCount shows the icons but no name or price.
            if(slot == cursor)
            {
                // Rows are found as categoryOffsets[category][0] + index. Category 5 with cursor 3
                // reads itemTable row 48 + 3 = 51, taking the name id from column 0 and the price
                // from column 3.
                GameResources.drawShadowTextCentered(g, SceneRenderer.getText(category, GameResources.itemTable[categoryOffsets[category][0] + cursor][0]), 49, 60, 0xffc1, 20);
                GameResources.drawNumber(g, GameResources.itemTable[categoryOffsets[category][0] + cursor][3], 160, 48, 7, 7, digitSheet);
                // For categories 5 to 7 the description is followed by two spaces, text 171 and
                // the number in column 6 of the row. Categories 2 to 4 show only the description,
                // which is indexed by the cursor rather than by a row column.
                if(category >= 5 && category <= 7)
                    GameResources.drawScrollingText(g, (new StringBuffer()).append(SceneRenderer.getText(textGroup, cursor)).append("  ").append(SceneRenderer.getText(76, 171)).append("").append(GameResources.itemTable[categoryOffsets[category][0] + cursor][6]).toString(), 45, 190, 164, 0xffc1);
                else
                    GameResources.drawScrollingText(g, SceneRenderer.getText(textGroup, cursor), 45, 190, 164, 0xffc1);
                g.setClip(0, 0, 240, 240);
                g.setColor(0xff0000);
                // A red minus sign is drawn next to the buy price. The sell grids draw a plus sign
                // in the same place.
                g.drawString("-", 150, 45, 20);
            }
            // The icon id is read per slot from column 2 of the category's rows, so every open
            // slot shows its icon whether or not it is selected.
            short iconId = GameResources.itemTable[categoryOffsets[category][0] + slot][2];
            g.setClip(38, 16, 164, 196);
            // On the first page, slot 6 lands at x 45 + 1 * 30 + 8 = 83 and y 81 + 1 * 30 + 8 =
            // 119.
            GameResources.drawRegion(g, iconSheet, (iconId % 3) << 4, (iconId / 3) << 4, 16, 16, 0, (45 + (slot % 5) * 30) + 8, (81 + (slot / 5) * 30) + 8 - (cursor / 15) * 99, 20);
        }

    }

    /**
     * Note the order of arguments: the slot count comes before the cursor. They are passed to
     * drawShopItems in the opposite order.
     */
    private void drawCategoryItems(Graphics g, int slotCount, int cursor)
    {
        // Maps category to its description text group: 2 uses 14, 3 uses 13, 4 uses 12, 5 uses 9,
        // 6 uses 10 and 7 uses 11. These are the same groups drawSellList uses. Any other category
        // draws nothing.
        switch(category)
        {
            default:
                break;

            case 2:
                drawShopItems(g, cursor, slotCount, 14, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                break;

            case 5:
                drawShopItems(g, cursor, slotCount, 9, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                break;

            case 6:
                drawShopItems(g, cursor, slotCount, 10, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                break;

            case 7:
                drawShopItems(g, cursor, slotCount, 11, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                break;

            case 3:
                drawShopItems(g, cursor, slotCount, 13, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                break;

            case 4:
                drawShopItems(g, cursor, slotCount, 12, GameResources.gameMenuImages[4], GameResources.gameMenuImages[2]);
                break;
        }
    }

    /**
     * Draws the yes/no box only in state 3, passing texts 192 and 152, the highlight confirmChoice
     * and gameMenuImages[5]. Text 192 is also the first menu entry in drawActionMenu. Because of
     * the state check, paint can call this from any buy view.
     */
    private static void drawBuyConfirm(Graphics g)
    {
        if(GameState.state == 3)
            GameMenuScreen.drawYesNoButtons(g, GameState.font, SceneRenderer.getText(76, 192), SceneRenderer.getText(76, 152), 75, 120, 56, confirmChoice, GameResources.gameMenuImages[5], 0);
    }

    /**
     * State 6 gets the yes/no box with text 193, which is also the second menu entry. State 8 gets
     * the label for text 198 near the bottom at 120, 220, with the clip opened to the full screen.
     * Any other state draws nothing.
     */
    private static void drawSellConfirm(Graphics g)
    {
        if(GameState.state == 6)
            GameMenuScreen.drawYesNoButtons(g, GameState.font, SceneRenderer.getText(76, 193), SceneRenderer.getText(76, 152), 75, 120, 56, confirmChoice, GameResources.gameMenuImages[5], 0);
        else
        if(GameState.state == 8)
        {
            g.setClip(0, 0, 240, 240);
            SceneRenderer.drawLabelBox(g, SceneRenderer.getText(76, 198), GameState.font, 120, 220);
        }
    }

    /**
     * Returns true only for categories 0 and 8. handleKey uses it to choose the route: goods
     * categories open their grids straight from the menu, state 7, and go back to it, while other
     * categories pass through the wheel, state 9.
     */
    private static boolean isGoodsCategory(int categoryId)
    {
        switch(categoryId)
        {
            case 0:
            case 8:
                return true;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                return false;
        }
    }

    /**
     * Buy grid for category 0. It draws all slotCount open slots with no page limit, shifting by
     * shopCursor's page, and uses text group 1 for the description, indexed by the cursor.
     */
    private static void drawGoodsShop(Graphics g, int slotCount)
    {
        // The title and the gold amount are drawn under the inner clip left by paint. The clip is
        // set again before the grid outline.
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 42), 116, 64, 0x33fff8, 20);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 45), 120, 20, 0x33fff8, 17);
        GameResources.drawNumber(g, GameResources.gold, 155, 66, 7, 7, GameResources.gameMenuImages[2]);
        g.setClip(38, 16, 164, 196);
        SceneRenderer.drawRectGrid(g, 48, 84, 28, 28, 5, 15, 30, 0, 0xffffff, 0x246377);
        // All slotCount slots are drawn, and getSlotCount gives at most 9 for category 0. That
        // fits in one 15-slot page, and the key wrap keeps shopCursor at 14 or below, so
        // shopCursor / 15 is 0.
        for(int slot = 0; slot < slotCount; slot++)
        {
            g.setClip(0, 0, 240, 240);
            // The clip is opened while the row is looked up, then narrowed again for the icon. For
            // category 0, slot 2 reads itemTable[0 + 2], column 2.
            short iconId = GameResources.itemTable[categoryOffsets[category][0] + slot][2];
            g.setClip(38, 16, 164, 196);
            // Goods rows step 33 pixels, as in the goods sell grid. Slot 5 is drawn at x 45 + 0 +
            // 8 = 53 and y 81 + 33 + 8 = 122.
            GameResources.drawRegion(g, GameResources.gameMenuImages[4], (iconId % 3) << 4, (iconId / 3) << 4, 16, 16, 0, 45 + (slot % 5) * 30 + 8, (81 + (slot / 5) * 33) + 8 - (shopCursor / 15) * 99, 20);
            // The details for the selected slot are drawn inside the loop, so they appear only
            // when shopCursor is less than slotCount.
            if(shopCursor == slot)
            {
                g.setClip(0, 0, 240, 240);
                GameResources.drawShadowTextCentered(g, SceneRenderer.getText(category, GameResources.itemTable[categoryOffsets[category][0] + shopCursor][0]), 49, 62, 0x33fff8, 20);
                // The row index works out to categoryOffsets[category][0] + shopCursor, the same
                // row as the name, so the full price in column 3 is shown.
                GameResources.drawNumber(g, GameResources.itemTable[categoryOffsets[category][0] + shopCursor - shopCursor + shopCursor][3], 160, 51, 7, 7, GameResources.gameMenuImages[2]);
                // The description is read from text group 1 by cursor position. The name comes
                // from column 0 of the row, in the text group equal to category, which is 0 here.
                GameResources.drawScrollingText(g, SceneRenderer.getText(1, shopCursor), 49, 190, 164, 0x33fff8);
                g.setClip(0, 0, 240, 240);
                g.setColor(0xff0000);
                g.drawString("-", 152, 46, 20);
            }
        }

        // The highlight is drawn after all icons, at shopCursor's cell, even when that cell is
        // past slotCount.
        drawCursor(g, shopCursor, 30, 30);
    }

    /**
     * Maps wheel positions 0 to 5 to categories 5, 6, 7, 3, 4 and 2 and clears subStep. Any other
     * position leaves both unchanged. The fire branch of state 9 in handleKey repeats the same
     * mapping, so category already matches tabIndex while scrolling and when fire is pressed.
     */
    private static void setCategory(int wheelPosition)
    {
        switch(wheelPosition)
        {
            default:
                break;

            case 0:
                category = 5;
                subStep = 0;
                break;

            case 1:
                category = 6;
                subStep = 0;
                break;

            case 2:
                category = 7;
                subStep = 0;
                break;

            case 3:
                category = 3;
                subStep = 0;
                break;

            case 4:
                category = 4;
                subStep = 0;
                break;

            case 5:
                category = 2;
                subStep = 0;
                break;
        }
    }

    /**
     * Sets levelTier from the quest step (QuestManager.getStep()): up to 6 gives 0, 7 to 8 gives 1,
     * 9 to 11 gives 2, 12 and above gives 3. getSlotCount indexes its arrays with it, so it must
     * stay in 0 to 3.
     */
    static void updateTier()
    {
        // getStep is called again for each test, and the thresholds are checked in rising order,
        // so the first match wins. Step 10 fails <= 6 and <= 8, passes <= 11, and gives tier 2.
        if(QuestManager.getStep() <= 6)
        {
            levelTier = 0;
            return;
        }
        if(QuestManager.getStep() <= 8)
        {
            levelTier = 1;
            return;
        }
        if(QuestManager.getStep() <= 11)
        {
            levelTier = 2;
            return;
        } else
        {
            levelTier = 3;
            return;
        }
    }

    // number of slots unlocked in the current category at the current level tier
    private static int getSlotCount()
    {
        // Each call builds a small byte array and takes entry levelTier. With levelTier 2,
        // category 0 gives 6 and categories 2 to 7 give 6. Categories 1 and 8 and any other value
        // give 0, which the key handlers turn into a wrap limit of ((0 - 1) / 15) * 15 + 14 = 14,
        // because Java integer division truncates toward zero.
        switch(category)
        {
            case 0:
                return (new byte[] {3, 3, 6, 9})[levelTier];

            default:
                return 0;

            case 2:
                return (new byte[] {2, 4, 6, 7})[levelTier];

            case 3:
                return (new byte[] {2, 4, 6, 7})[levelTier];

            case 4:
                return (new byte[] {2, 4, 6, 7})[levelTier];

            case 5:
                return (new byte[] {2, 4, 6, 7})[levelTier];

            case 6:
                return (new byte[] {2, 4, 6, 7})[levelTier];

            case 7:
                return (new byte[] {2, 4, 6, 7})[levelTier];
        }
    }

    // Cursor keys move over a 5-column grid and wrap within pages of 15 slots.
    static void handleKey(int key)
    {
        // GameState.state picks the handler, and each handler moves the screen on by changing
        // state, which paint reads on the next frame. The buy grids (1, 11, 13, 14 and 15) check
        // gold before the buy confirm, state 3. The sell grid, state 2, leads to the sell confirm,
        // state 6. States 4, 5, 8 and 16 show a message and wait for a key.
        switch(GameState.state)
        {
            default:
                break;

            case 1:
                try
                {
                    // slotCount is fixed for this key press. The four direction keys wrap inside
                    // one page whose last cell is L = ((slotCount - 1) / 15) * 15 + 14. With 6
                    // goods slots L is 14, so the cursor ranges over 0 to 14, including cells 6 to
                    // 14 that hold nothing.
                    int slotCount = getSlotCount();
                    switch(key)
                    {
                        default:
                            break;

                        case GameState.KEY_UP:
                            GameResources.playSound(49);
                            // From the top row, cursor 0 to 4, Up jumps to the same column of the
                            // page's bottom row: cursor 2 gives 14 - 4 + 2 = 12. From any other
                            // row it moves up five cells.
                            if(shopCursor > 4)
                                shopCursor = shopCursor != 0 ? shopCursor - 5 : ((slotCount - 1) / 15) * 15 + 14;
                            else
                                shopCursor = ((slotCount - 1) / 15) * 15 + 14 - 4 + shopCursor;
                            break;

                        case GameState.KEY_DOWN:
                            GameResources.playSound(49);
                            // From the bottom row, any cell above L - 5, so 10 to 14 when L is 14,
                            // Down goes to the same column of the top row: cursor 12 gives 4 + 12
                            // - 14 = 2. From any other row it moves down five cells.
                            if(shopCursor > ((slotCount - 1) / 15) * 15 + 14 - 5)
                                shopCursor = 4 + shopCursor - (((slotCount - 1) / 15) * 15 + 14);
                            else
                                shopCursor = shopCursor != ((slotCount - 1) / 15) * 15 + 14 ? shopCursor + 5 : 0;
                            break;

                        case GameState.KEY_LEFT:
                            GameResources.playSound(49);
                            // Left from 0 wraps to L, and Right from L wraps to 0, so the left and
                            // right keys run through the page as one line of 15 cells.
                            shopCursor = shopCursor != 0 ? shopCursor - 1 : ((slotCount - 1) / 15) * 15 + 14;
                            break;

                        case GameState.KEY_RIGHT:
                            GameResources.playSound(49);
                            shopCursor = shopCursor != ((slotCount - 1) / 15) * 15 + 14 ? shopCursor + 1 : 0;
                            break;

                        case GameState.KEY_FIRE:
                        case GameState.KEY_LEFT_SOFT:
                            // The cursor can rest on an unused cell, so a buy starts only when it
                            // is below the slot count. The price compared with gold is column 3 of
                            // the cursor's row. With enough gold, cursorIndex 0 opens the buy
                            // confirm, state 3, and cursorIndex 1 moves to the sell list, state 2.
                            // Without enough gold the state becomes 5.
                            if(shopCursor < getSlotCount())
                            {
                                if(GameResources.gold >= GameResources.itemTable[categoryOffsets[category][0] + shopCursor][3])
                                {
                                    switch(GameResources.cursorIndex)
                                    {
                                        default:
                                            break;

                                        case 0:
                                            confirmChoice = 0;
                                            GameState.state = 3;
                                            break;

                                        case 1:
                                            confirmChoice = 0;
                                            GameState.state = 2;
                                            break;
                                    }
                                } else
                                {
                                    GameState.state = 5;
                                }
                            }
                            break;

                        case GameState.KEY_RIGHT_SOFT:
                            // Leaving resets shopCursor, so the next visit starts on the first
                            // slot. Categories 0 and 8 close the shop screen, and any other
                            // category sets state 0.
                            shopCursor = 0;
                            if(isGoodsCategory(category))
                                GameState.setScreen(0);
                            else
                                GameState.state = 0;
                            break;
                    }
                }
                catch(Exception e)
                {
                    System.out.println((new StringBuffer()).append(" inputGoodShop er: ").append(e).toString());
                }
                break;

            case 2:
                // State 2 is the sell list. Each category branch works the same way on its own
                // cursor and count. It uses the page wrap of the buy grid, but L comes from the
                // owned count, and fire opens the sell confirm, state 6, only on a slot that does
                // not hold -1. Category 8 ignores keys.
                switch(category)
                {
                    default:
                        break;

                    case 0:
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                // With goodsCount 0, L is still 14, because (0 - 1) / 15 truncates
                                // to 0, so the cursor can move over an empty grid. With 20 goods,
                                // L is ((20 - 1) / 15) * 15 + 14 = 29, and the cursor covers both
                                // pages.
                                if(goodsCursor > 4)
                                    goodsCursor = goodsCursor != 0 ? goodsCursor - 5 : ((Inventory.goodsCount - 1) / 15) * 15 + 14;
                                else
                                    goodsCursor = ((Inventory.goodsCount - 1) / 15) * 15 + 14 - 4 + goodsCursor;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(goodsCursor > ((Inventory.goodsCount - 1) / 15) * 15 + 14 - 5)
                                    goodsCursor = 4 + goodsCursor - (((Inventory.goodsCount - 1) / 15) * 15 + 14);
                                else
                                    goodsCursor = goodsCursor != ((Inventory.goodsCount - 1) / 15) * 15 + 14 ? goodsCursor + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                goodsCursor = goodsCursor != 0 ? goodsCursor - 1 : ((Inventory.goodsCount - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                goodsCursor = goodsCursor != ((Inventory.goodsCount - 1) / 15) * 15 + 14 ? goodsCursor + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                // Fire reads goodsSlots at the cursor, so the array needs an entry
                                // for every cell the cursor can reach, up to L. A -1 entry keeps
                                // the state at 2.
                                if(Inventory.goodsSlots[goodsCursor] != -1)
                                    GameState.state = 6;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft resets cursorIndex and goodsCursor and closes the
                                // shop directly, without going back through the Buy/Sell/Leave
                                // menu.
                                GameResources.cursorIndex = 0;
                                goodsCursor = 0;
                                GameState.setScreen(0);
                                break;
                        }
                        break;

                    case 2:
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                // For category 2 the sell cursor is cursorCat2Pkg and the count is
                                // Inventory.countCat2. With 17 owned items L is ((17 - 1) / 15) *
                                // 15 + 14 = 29, so Up from cursor 3 goes to 29 - 4 + 3 = 28, on
                                // the second page.
                                if(cursorCat2Pkg > 4)
                                    cursorCat2Pkg = cursorCat2Pkg != 0 ? cursorCat2Pkg - 5 : ((Inventory.countCat2 - 1) / 15) * 15 + 14;
                                else
                                    cursorCat2Pkg = ((Inventory.countCat2 - 1) / 15) * 15 + 14 - 4 + cursorCat2Pkg;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat2Pkg > ((Inventory.countCat2 - 1) / 15) * 15 + 14 - 5)
                                    cursorCat2Pkg = 4 + cursorCat2Pkg - (((Inventory.countCat2 - 1) / 15) * 15 + 14);
                                else
                                    cursorCat2Pkg = cursorCat2Pkg != ((Inventory.countCat2 - 1) / 15) * 15 + 14 ? cursorCat2Pkg + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat2Pkg = cursorCat2Pkg != 0 ? cursorCat2Pkg - 1 : ((Inventory.countCat2 - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat2Pkg = cursorCat2Pkg != ((Inventory.countCat2 - 1) / 15) * 15 + 14 ? cursorCat2Pkg + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                // The slot is read from slotsCat2 at the sell cursor. A cell past
                                // countCat2 opens the confirm only if its entry is not -1.
                                if(Inventory.slotsCat2[cursorCat2Pkg] != -1)
                                    GameState.state = 6;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Category 2 is not a goods category, so Right soft here always
                                // returns to the wheel, state 9, and the sell cursor goes back to
                                // 0.
                                if(isGoodsCategory(category))
                                    GameState.state = 7;
                                else
                                    GameState.state = 9;
                                cursorCat2Pkg = 0;
                                break;
                        }
                        break;

                    case 3:
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                // Category 3 uses cursorCat3Pkg, countCat3 and slotsCat3 with the
                                // same wrap. With 4 owned items L is 14, and Right from 3 moves to
                                // 4, a cell past the count.
                                if(cursorCat3Pkg > 4)
                                    cursorCat3Pkg = cursorCat3Pkg != 0 ? cursorCat3Pkg - 5 : ((Inventory.countCat3 - 1) / 15) * 15 + 14;
                                else
                                    cursorCat3Pkg = ((Inventory.countCat3 - 1) / 15) * 15 + 14 - 4 + cursorCat3Pkg;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat3Pkg > ((Inventory.countCat3 - 1) / 15) * 15 + 14 - 5)
                                    cursorCat3Pkg = 4 + cursorCat3Pkg - (((Inventory.countCat3 - 1) / 15) * 15 + 14);
                                else
                                    cursorCat3Pkg = cursorCat3Pkg != ((Inventory.countCat3 - 1) / 15) * 15 + 14 ? cursorCat3Pkg + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat3Pkg = cursorCat3Pkg != 0 ? cursorCat3Pkg - 1 : ((Inventory.countCat3 - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat3Pkg = cursorCat3Pkg != ((Inventory.countCat3 - 1) / 15) * 15 + 14 ? cursorCat3Pkg + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if(Inventory.slotsCat3[cursorCat3Pkg] != -1)
                                    GameState.state = 6;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // As for category 2, Right soft returns to the wheel and resets
                                // the sell cursor of category 3.
                                if(isGoodsCategory(category))
                                    GameState.state = 7;
                                else
                                    GameState.state = 9;
                                cursorCat3Pkg = 0;
                                break;
                        }
                        break;

                    case 4:
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                // Category 4 uses cursorCat4Pkg and countCat4. Down from 11 with L
                                // at 14 is in the bottom row (11 > 9) and goes to 4 + 11 - 14 = 1.
                                if(cursorCat4Pkg > 4)
                                    cursorCat4Pkg = cursorCat4Pkg != 0 ? cursorCat4Pkg - 5 : ((Inventory.countCat4 - 1) / 15) * 15 + 14;
                                else
                                    cursorCat4Pkg = ((Inventory.countCat4 - 1) / 15) * 15 + 14 - 4 + cursorCat4Pkg;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat4Pkg > ((Inventory.countCat4 - 1) / 15) * 15 + 14 - 5)
                                    cursorCat4Pkg = 4 + cursorCat4Pkg - (((Inventory.countCat4 - 1) / 15) * 15 + 14);
                                else
                                    cursorCat4Pkg = cursorCat4Pkg != ((Inventory.countCat4 - 1) / 15) * 15 + 14 ? cursorCat4Pkg + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat4Pkg = cursorCat4Pkg != 0 ? cursorCat4Pkg - 1 : ((Inventory.countCat4 - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat4Pkg = cursorCat4Pkg != ((Inventory.countCat4 - 1) / 15) * 15 + 14 ? cursorCat4Pkg + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if(Inventory.slotsCat4[cursorCat4Pkg] != -1)
                                    GameState.state = 6;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft returns to the wheel and resets the sell cursor of
                                // category 4.
                                if(isGoodsCategory(category))
                                    GameState.state = 7;
                                else
                                    GameState.state = 9;
                                cursorCat4Pkg = 0;
                                break;
                        }
                        break;

                    case 5:
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                // Category 5 uses cursorCat5Pkg and countCat5. Left from 0 wraps
                                // to L, which is 14 for up to 15 owned items.
                                if(cursorCat5Pkg > 4)
                                    cursorCat5Pkg = cursorCat5Pkg != 0 ? cursorCat5Pkg - 5 : ((Inventory.countCat5 - 1) / 15) * 15 + 14;
                                else
                                    cursorCat5Pkg = ((Inventory.countCat5 - 1) / 15) * 15 + 14 - 4 + cursorCat5Pkg;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat5Pkg > ((Inventory.countCat5 - 1) / 15) * 15 + 14 - 5)
                                    cursorCat5Pkg = 4 + cursorCat5Pkg - (((Inventory.countCat5 - 1) / 15) * 15 + 14);
                                else
                                    cursorCat5Pkg = cursorCat5Pkg != ((Inventory.countCat5 - 1) / 15) * 15 + 14 ? cursorCat5Pkg + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat5Pkg = cursorCat5Pkg != 0 ? cursorCat5Pkg - 1 : ((Inventory.countCat5 - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat5Pkg = cursorCat5Pkg != ((Inventory.countCat5 - 1) / 15) * 15 + 14 ? cursorCat5Pkg + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if(Inventory.slotsCat5[cursorCat5Pkg] != -1)
                                    GameState.state = 6;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft returns to the wheel and resets the sell cursor of
                                // category 5.
                                if(isGoodsCategory(category))
                                    GameState.state = 7;
                                else
                                    GameState.state = 9;
                                cursorCat5Pkg = 0;
                                break;
                        }
                        break;

                    case 6:
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                // Category 6 uses cursorCat6Pkg and countCat6. Up from 8 is not in
                                // the top row and moves to 3.
                                if(cursorCat6Pkg > 4)
                                    cursorCat6Pkg = cursorCat6Pkg != 0 ? cursorCat6Pkg - 5 : ((Inventory.countCat6 - 1) / 15) * 15 + 14;
                                else
                                    cursorCat6Pkg = ((Inventory.countCat6 - 1) / 15) * 15 + 14 - 4 + cursorCat6Pkg;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat6Pkg > ((Inventory.countCat6 - 1) / 15) * 15 + 14 - 5)
                                    cursorCat6Pkg = 4 + cursorCat6Pkg - (((Inventory.countCat6 - 1) / 15) * 15 + 14);
                                else
                                    cursorCat6Pkg = cursorCat6Pkg != ((Inventory.countCat6 - 1) / 15) * 15 + 14 ? cursorCat6Pkg + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat6Pkg = cursorCat6Pkg != 0 ? cursorCat6Pkg - 1 : ((Inventory.countCat6 - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat6Pkg = cursorCat6Pkg != ((Inventory.countCat6 - 1) / 15) * 15 + 14 ? cursorCat6Pkg + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if(Inventory.slotsCat6[cursorCat6Pkg] != -1)
                                    GameState.state = 6;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft returns to the wheel and resets the sell cursor of
                                // category 6.
                                if(isGoodsCategory(category))
                                    GameState.state = 7;
                                else
                                    GameState.state = 9;
                                cursorCat6Pkg = 0;
                                break;
                        }
                        break;

                    case 7:
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                // Category 7 uses cursorCat7Pkg and countCat7. Right from L wraps
                                // back to 0 on the first page.
                                if(cursorCat7Pkg > 4)
                                    cursorCat7Pkg = cursorCat7Pkg != 0 ? cursorCat7Pkg - 5 : ((Inventory.countCat7 - 1) / 15) * 15 + 14;
                                else
                                    cursorCat7Pkg = ((Inventory.countCat7 - 1) / 15) * 15 + 14 - 4 + cursorCat7Pkg;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat7Pkg > ((Inventory.countCat7 - 1) / 15) * 15 + 14 - 5)
                                    cursorCat7Pkg = 4 + cursorCat7Pkg - (((Inventory.countCat7 - 1) / 15) * 15 + 14);
                                else
                                    cursorCat7Pkg = cursorCat7Pkg != ((Inventory.countCat7 - 1) / 15) * 15 + 14 ? cursorCat7Pkg + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat7Pkg = cursorCat7Pkg != 0 ? cursorCat7Pkg - 1 : ((Inventory.countCat7 - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat7Pkg = cursorCat7Pkg != ((Inventory.countCat7 - 1) / 15) * 15 + 14 ? cursorCat7Pkg + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if(Inventory.slotsCat7[cursorCat7Pkg] != -1)
                                    GameState.state = 6;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft returns to the wheel and resets the sell cursor of
                                // category 7.
                                if(isGoodsCategory(category))
                                    GameState.state = 7;
                                else
                                    GameState.state = 9;
                                cursorCat7Pkg = 0;
                                break;
                        }
                        break;

                    case 8:
                        break;
                }
                break;

            // State 3 is the buy confirm. Left and Right hold confirmChoice between 0 and 1
            // without wrapping: Left at 0 stays 0, and Right at 1 stays 1.
            case 3:
                switch(key)
                {
                    default:
                        break;

                    case GameState.KEY_LEFT:
                        confirmChoice = confirmChoice != 0 ? confirmChoice - 1 : 0;
                        break;

                    case GameState.KEY_RIGHT:
                        confirmChoice = confirmChoice != 1 ? confirmChoice + 1 : 1;
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // With choice 0 the purchase runs for the current category, and the break
                        // after the switch leaves this key case. So the lines that reset
                        // confirmChoice and return to the grid run only when the choice is 1.
                        if(confirmChoice == 0)
                        {
                            switch(category)
                            {
                                default:
                                    break;

                                case 0:
                                    // The cursor is checked again against the slot count. A press
                                    // on a cell past the open slots changes nothing, and the state
                                    // stays 3.
                                    if(shopCursor < getSlotCount() && category != -1)
                                    {
                                        // row is the category 0 row at the cursor. With shopCursor
                                        // 4 it is itemTable[0 + 4], and addItem receives the whole
                                        // row.
                                        short row[] = GameResources.itemTable[categoryOffsets[category][0] + shopCursor];
                                        // If adding fails, the state becomes 4 and no purchase is
                                        // recorded. On success, GameMenuScreen is told when
                                        // activeGauge is 1, then the state becomes 16 and the price
                                        // (column 3) is recorded.
                                        if(!Inventory.addItem(row))
                                        {
                                            GameState.state = 4;
                                            break;
                                        }
                                        if(GameMenuScreen.activeGauge == 1)
                                            GameMenuScreen.tickGauges();
                                        GameState.state = 16;
                                        // spendMoney takes the price from column 3 of the same row
                                        // that was added, which is the amount the gold check
                                        // compared against before the confirm opened.
                                        Role.spendMoney(row[3]);
                                    }
                                    break;

                                case 2:
                                    if(cursorCat2 < getSlotCount() && category != -1)
                                    {
                                        short row[] = GameResources.itemTable[categoryOffsets[category][0] + cursorCat2];
                                        // Weapon categories add into their own slot array through
                                        // addItemTo. Category 2 writes the test with success
                                        // first. Success ticks the gauge when activeGauge is 1,
                                        // sets state 16 and charges row[3]. Failure sets state 4
                                        // and charges nothing.
                                        if(Inventory.addItemTo(row, Inventory.slotsCat2))
                                        {
                                            if(GameMenuScreen.activeGauge == 1)
                                                GameMenuScreen.tickGauges();
                                            GameState.state = 16;
                                            Role.spendMoney(row[3]);
                                        } else
                                        {
                                            GameState.state = 4;
                                        }
                                    }
                                    break;

                                case 3:
                                    // Category 3 buys the row at 32 + cursorCat3. Cursor 1 buys
                                    // row 33, and a failed add stops at state 4 before any money
                                    // is spent.
                                    if(cursorCat3 < getSlotCount() && category != -1)
                                    {
                                        short row[] = GameResources.itemTable[categoryOffsets[category][0] + cursorCat3];
                                        if(!Inventory.addItemTo(row, Inventory.slotsCat3))
                                        {
                                            GameState.state = 4;
                                            break;
                                        }
                                        if(GameMenuScreen.activeGauge == 1)
                                            GameMenuScreen.tickGauges();
                                        GameState.state = 16;
                                        Role.spendMoney(row[3]);
                                    }
                                    break;

                                case 4:
                                    // Category 4 buys the row at 40 + cursorCat4 and adds it into
                                    // slotsCat4.
                                    if(cursorCat4 < getSlotCount() && category != -1)
                                    {
                                        short row[] = GameResources.itemTable[categoryOffsets[category][0] + cursorCat4];
                                        if(!Inventory.addItemTo(row, Inventory.slotsCat4))
                                        {
                                            GameState.state = 4;
                                            break;
                                        }
                                        if(GameMenuScreen.activeGauge == 1)
                                            GameMenuScreen.tickGauges();
                                        GameState.state = 16;
                                        Role.spendMoney(row[3]);
                                    }
                                    break;

                                case 5:
                                    // Category 5 at tier 1, with 4 open slots, and cursorCat5 2
                                    // buys itemTable row 48 + 2 = 50 into slotsCat5.
                                    if(cursorCat5 < getSlotCount() && category != -1)
                                    {
                                        short row[] = GameResources.itemTable[categoryOffsets[category][0] + cursorCat5];
                                        if(!Inventory.addItemTo(row, Inventory.slotsCat5))
                                        {
                                            GameState.state = 4;
                                            break;
                                        }
                                        if(GameMenuScreen.activeGauge == 1)
                                            GameMenuScreen.tickGauges();
                                        GameState.state = 16;
                                        Role.spendMoney(row[3]);
                                    }
                                    break;

                                case 6:
                                    // Category 6 buys the row at 56 + cursorCat6 and adds it into
                                    // slotsCat6.
                                    if(cursorCat6 < getSlotCount() && category != -1)
                                    {
                                        short row[] = GameResources.itemTable[categoryOffsets[category][0] + cursorCat6];
                                        if(!Inventory.addItemTo(row, Inventory.slotsCat6))
                                        {
                                            GameState.state = 4;
                                            break;
                                        }
                                        if(GameMenuScreen.activeGauge == 1)
                                            GameMenuScreen.tickGauges();
                                        GameState.state = 16;
                                        Role.spendMoney(row[3]);
                                    }
                                    break;

                                case 7:
                                    // Category 7 buys the row at 64 + cursorCat7 and adds it into
                                    // slotsCat7. At tier 3 the last slot, 6, is row 70.
                                    if(cursorCat7 < getSlotCount() && category != -1)
                                    {
                                        short row[] = GameResources.itemTable[categoryOffsets[category][0] + cursorCat7];
                                        if(!Inventory.addItemTo(row, Inventory.slotsCat7))
                                        {
                                            GameState.state = 4;
                                            break;
                                        }
                                        if(GameMenuScreen.activeGauge == 1)
                                            GameMenuScreen.tickGauges();
                                        GameState.state = 16;
                                        Role.spendMoney(row[3]);
                                    }
                                    break;

                                case 8:
                                    break;
                            }
                            break;
                        }
                        // Reached only on choice 1. The choice is reset and the state goes back to
                        // the grid the category came from: 15, 14 and 13 for categories 2, 3 and
                        // 4, 11 for categories 5 to 7, and 1 for categories 0 and 8.
                        confirmChoice = 0;
                        switch(category)
                        {
                            default:
                                break;

                            case 2:
                                GameState.state = 15;
                                break;

                            case 3:
                                GameState.state = 14;
                                break;

                            case 4:
                                GameState.state = 13;
                                break;

                            case 5:
                                GameState.state = 11;
                                break;

                            case 6:
                                GameState.state = 11;
                                break;

                            case 7:
                                GameState.state = 11;
                                break;

                            case 0:
                                GameState.state = 1;
                                break;

                            case 8:
                                GameState.state = 1;
                                break;
                        }
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        // For categories 2 to 7, Right soft declines and returns to the same grid
                        // as choice 1, with the choice reset.
                        confirmChoice = 0;
                        switch(category)
                        {
                            default:
                                break;

                            case 2:
                                GameState.state = 15;
                                break;

                            case 3:
                                GameState.state = 14;
                                break;

                            case 4:
                                GameState.state = 13;
                                break;

                            case 5:
                                GameState.state = 11;
                                break;

                            case 6:
                                GameState.state = 11;
                                break;

                            case 7:
                                GameState.state = 11;
                                break;
                        }
                        break;
                }
                break;

            case 4:
                // States 4 and 5 show a message. Any key other than 0 returns to the category's
                // buy grid through returnToBuyGrid, and the cursor stays where it was.
                returnToBuyGrid(key);
                break;

            case 5:
                returnToBuyGrid(key);
                break;

            // State 6 is the sell confirm. Left and Right hold confirmChoice between 0 and 1, as
            // in state 3.
            case 6:
                switch(key)
                {
                    default:
                        break;

                    case GameState.KEY_LEFT:
                        confirmChoice = confirmChoice != 0 ? confirmChoice - 1 : 0;
                        break;

                    case GameState.KEY_RIGHT:
                        confirmChoice = confirmChoice != 1 ? confirmChoice + 1 : 1;
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // On yes, the sale is recorded at half price (price >> 1, the same as / 2
                        // for prices that are not negative) before discardItem runs. On success the
                        // state goes to 2. If discardItem returns false the state is left as it is.
                        if(confirmChoice == 0)
                        {
                            // items sell for half their price
                            switch(category)
                            {
                                default:
                                    break;

                                case 0:
                                    // The last two discardItem arguments differ by category and come
                                    // in pairs, the second always twice the first.
                                    Role.addMoney(GameState.craftItems[Inventory.goodsSlots[goodsCursor]].getPrice() >> 1);
                                    // The money is added before discardItem runs, so the price is
                                    // read while the slot still refers to the item being sold.
                                    if(Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, goodsCursor, 1, 2))
                                    {
                                        GameState.state = 2;
                                        break;
                                    }
                                    break;

                                case 2:
                                    // With a price of 120 the player gets 120 >> 1 = 60 before
                                    // slotsCat2 at the sell cursor is discarded.
                                    Role.addMoney(GameState.weapons[Inventory.slotsCat2[cursorCat2Pkg]].getPrice() >> 1);
                                    // Category 2 passes 7 and 14 and sets state 2 directly in the
                                    // if. The effect is the same as the braced form used by the
                                    // other categories.
                                    if(Inventory.discardItem(GameState.weapons, Inventory.slotsCat2, cursorCat2Pkg, 7, 14))
                                        GameState.state = 2;
                                    break;

                                case 3:
                                    // Category 3 is paid from slotsCat3 at cursorCat3Pkg and
                                    // discards with 6 and 12.
                                    Role.addMoney(GameState.weapons[Inventory.slotsCat3[cursorCat3Pkg]].getPrice() >> 1);
                                    if(Inventory.discardItem(GameState.weapons, Inventory.slotsCat3, cursorCat3Pkg, 6, 12))
                                    {
                                        GameState.state = 2;
                                        break;
                                    }
                                    break;

                                case 4:
                                    // Category 4 is paid from slotsCat4 at cursorCat4Pkg and
                                    // discards with 5 and 10.
                                    Role.addMoney(GameState.weapons[Inventory.slotsCat4[cursorCat4Pkg]].getPrice() >> 1);
                                    if(Inventory.discardItem(GameState.weapons, Inventory.slotsCat4, cursorCat4Pkg, 5, 10))
                                    {
                                        GameState.state = 2;
                                        break;
                                    }
                                    break;

                                case 5:
                                    // Category 5 is paid from slotsCat5 at cursorCat5Pkg and
                                    // discards with 2 and 4.
                                    Role.addMoney(GameState.weapons[Inventory.slotsCat5[cursorCat5Pkg]].getPrice() >> 1);
                                    if(Inventory.discardItem(GameState.weapons, Inventory.slotsCat5, cursorCat5Pkg, 2, 4))
                                    {
                                        GameState.state = 2;
                                        break;
                                    }
                                    break;

                                case 6:
                                    // Category 6 is paid from slotsCat6 at cursorCat6Pkg and
                                    // discards with 3 and 6.
                                    Role.addMoney(GameState.weapons[Inventory.slotsCat6[cursorCat6Pkg]].getPrice() >> 1);
                                    if(Inventory.discardItem(GameState.weapons, Inventory.slotsCat6, cursorCat6Pkg, 3, 6))
                                    {
                                        GameState.state = 2;
                                        break;
                                    }
                                    break;

                                case 7:
                                    // Category 7 is paid from slotsCat7 at cursorCat7Pkg and
                                    // discards with 4 and 8.
                                    Role.addMoney(GameState.weapons[Inventory.slotsCat7[cursorCat7Pkg]].getPrice() >> 1);
                                    if(Inventory.discardItem(GameState.weapons, Inventory.slotsCat7, cursorCat7Pkg, 4, 8))
                                    {
                                        GameState.state = 2;
                                        break;
                                    }
                                    break;

                                case 8:
                                    break;
                            }
                            break;
                        }
                        // Reached only when the choice was 1. The choice is reset and the sell
                        // list returns without a sale.
                        confirmChoice = 0;
                        GameState.state = 2;
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        // Right soft declines the sale in the same way, whatever the category.
                        confirmChoice = 0;
                        GameState.state = 2;
                        break;
                }
                break;

            // State 7 is the action menu. Up and down change menuMode (GameResources.cursorIndex).
            case 7:
                switch(key)
                {
                    default:
                        break;

                    case GameState.KEY_UP:
                        GameResources.moveCursorUp(0);
                        break;

                    case GameState.KEY_DOWN:
                        GameResources.moveCursorDown(2);
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        GameResources.playSound(49);
                        // Before any choice is acted on, the slot array of the current category is
                        // compacted and its count replaced with the result. This way the sell grid
                        // sees owned items packed from slot 0. It runs for Leave as well.
                        switch(category)
                        {
                            default:
                                break;

                            case 0:
                                Inventory.goodsCount = Inventory.compact(Inventory.goodsSlots);
                                break;

                            case 2:
                                Inventory.countCat2 = Inventory.compact(Inventory.slotsCat2);
                                break;

                            case 3:
                                Inventory.countCat3 = Inventory.compact(Inventory.slotsCat3);
                                break;

                            case 4:
                                Inventory.countCat4 = Inventory.compact(Inventory.slotsCat4);
                                break;

                            case 5:
                                Inventory.countCat5 = Inventory.compact(Inventory.slotsCat5);
                                break;

                            case 6:
                                Inventory.countCat6 = Inventory.compact(Inventory.slotsCat6);
                                break;

                            case 7:
                                Inventory.countCat7 = Inventory.compact(Inventory.slotsCat7);
                                break;

                            case 8:
                                Inventory.countCat8 = Inventory.compact(Inventory.slotsCat8);
                                break;
                        }
                        // cursorIndex 0 opens the goods buy grid, state 1, or the wheel, state 9,
                        // for other categories. cursorIndex 1 opens the goods sell list, state 2,
                        // or the wheel. Any other value resets cursorIndex and closes the screen.
                        // The wheel reads cursorIndex again later to choose buy or sell.
                        if(GameResources.cursorIndex == 0)
                        {
                            if(isGoodsCategory(category))
                                GameState.state = 1;
                            else
                                GameState.state = 9;
                        } else
                        if(GameResources.cursorIndex == 1)
                        {
                            if(isGoodsCategory(category))
                                GameState.state = 2;
                            else
                                GameState.state = 9;
                        } else
                        {
                            GameResources.cursorIndex = 0;
                            GameState.setScreen(0);
                        }
                        GameState.flags[3] = 0;
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        // Right soft closes the shop from the menu and resets tabIndex and
                        // cursorIndex. The next opening starts at wheel position 0 with the first
                        // menu entry selected.
                        GameState.setScreen(0);
                        tabIndex = 0;
                        GameResources.cursorIndex = 0;
                        break;
                }
                break;

            case 8:
                if(key == GameState.KEY_FIRE || key == GameState.KEY_RIGHT_SOFT || key == GameState.KEY_LEFT_SOFT)
                {
                    confirmChoice = 0;
                    GameState.state = 2;
                }
                break;

            case 9:
                // State 9 is the wheel. Left steps tabIndex up and Right steps it down, both
                // wrapping within 0 to 5, and setCategory updates category at once.
                // scrollDirection makes the next drawCategoryWheel shift the icons for one frame.
                // Left at 5 goes to 0, and Right at 0 goes to 5.
                switch(key)
                {
                    default:
                        break;

                    case GameState.KEY_LEFT:
                        scrollDirection = 2;
                        tabIndex = tabIndex != 5 ? tabIndex + 1 : 0;
                        setCategory(tabIndex);
                        break;

                    case GameState.KEY_RIGHT:
                        scrollDirection = 1;
                        tabIndex = tabIndex != 0 ? tabIndex - 1 : 5;
                        setCategory(tabIndex);
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // Fire uses cursorIndex, which still holds the menu choice, to pick buy or
                        // sell for the category under the wheel. Buy goes to the category's grid
                        // state. Sell compacts that category's slots first and opens state 2. Any
                        // other cursorIndex sets the category and stays on the wheel.
                        switch(tabIndex)
                        {
                            default:
                                break;

                            case 0:
                                category = 5;
                                switch(GameResources.cursorIndex)
                                {
                                    default:
                                        break;

                                    case 0:
                                        GameState.state = 11;
                                        break;

                                    case 1:
                                        Inventory.countCat5 = Inventory.compact(Inventory.slotsCat5);
                                        GameState.state = 2;
                                        break;
                                }
                                break;

                            case 1:
                                category = 6;
                                switch(GameResources.cursorIndex)
                                {
                                    default:
                                        break;

                                    case 0:
                                        GameState.state = 11;
                                        break;

                                    case 1:
                                        Inventory.countCat6 = Inventory.compact(Inventory.slotsCat6);
                                        GameState.state = 2;
                                        break;
                                }
                                break;

                            case 2:
                                category = 7;
                                switch(GameResources.cursorIndex)
                                {
                                    default:
                                        break;

                                    case 0:
                                        GameState.state = 11;
                                        break;

                                    case 1:
                                        Inventory.countCat7 = Inventory.compact(Inventory.slotsCat7);
                                        GameState.state = 2;
                                        break;
                                }
                                break;

                            case 3:
                                category = 4;
                                switch(GameResources.cursorIndex)
                                {
                                    default:
                                        break;

                                    case 0:
                                        GameState.state = 13;
                                        break;

                                    case 1:
                                        Inventory.countCat4 = Inventory.compact(Inventory.slotsCat4);
                                        GameState.state = 2;
                                        break;
                                }
                                break;

                            case 4:
                                category = 3;
                                switch(GameResources.cursorIndex)
                                {
                                    default:
                                        break;

                                    case 0:
                                        GameState.state = 14;
                                        break;

                                    case 1:
                                        Inventory.countCat3 = Inventory.compact(Inventory.slotsCat3);
                                        GameState.state = 2;
                                        break;
                                }
                                break;

                            case 5:
                                category = 2;
                                switch(GameResources.cursorIndex)
                                {
                                    default:
                                        break;

                                    case 0:
                                        GameState.state = 15;
                                        break;

                                    case 1:
                                        Inventory.countCat2 = Inventory.compact(Inventory.slotsCat2);
                                        GameState.state = 2;
                                        break;
                                }
                                break;
                        }
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        // Right soft closes the shop from the wheel and resets tabIndex.
                        // cursorIndex keeps its value.
                        GameState.setScreen(0);
                        tabIndex = 0;
                        break;
                }
                break;

            case 11:
                // State 11 is the buy grid shared by categories 5 to 7, each with its own buy
                // cursor. Movement uses L from getSlotCount. At tier 0 there are 2 slots, so L is
                // 14, and Right from 1 still moves to 2, an empty cell.
                switch(category)
                {
                    default:
                        break;

                    case 5:
                    {
                        int slotCount = getSlotCount();
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                if(cursorCat5 > 4)
                                    cursorCat5 = cursorCat5 != 0 ? cursorCat5 - 5 : ((slotCount - 1) / 15) * 15 + 14;
                                else
                                    cursorCat5 = ((slotCount - 1) / 15) * 15 + 14 - 4 + cursorCat5;
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_DOWN:
                                if(cursorCat5 > ((slotCount - 1) / 15) * 15 + 14 - 5)
                                    cursorCat5 = 4 + cursorCat5 - (((slotCount - 1) / 15) * 15 + 14);
                                else
                                    cursorCat5 = cursorCat5 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat5 + 5 : 0;
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat5 = cursorCat5 != 0 ? cursorCat5 - 1 : ((slotCount - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat5 = cursorCat5 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat5 + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                // The fire test matches state 1 without the cursorIndex step.
                                // Below the slot count with gold at least the price, it goes to
                                // the buy confirm, state 3. Below the slot count without enough
                                // gold, it goes to state 5. A cell past the slots does nothing.
                                if(cursorCat5 < getSlotCount())
                                    if(GameResources.gold >= GameResources.itemTable[categoryOffsets[category][0] + cursorCat5][3])
                                        GameState.state = 3;
                                    else
                                        GameState.state = 5;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft resets the buy cursor of category 5 and returns to
                                // the wheel.
                                cursorCat5 = 0;
                                GameState.state = 9;
                                break;
                        }
                        break;
                    }

                    case 6:
                    {
                        // Category 6 runs the same grid on cursorCat6. Its rows start at 56, so
                        // cursor 2 is checked against the price in row 58.
                        int slotCount = getSlotCount();
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                if(cursorCat6 > 4)
                                    cursorCat6 = cursorCat6 != 0 ? cursorCat6 - 5 : ((slotCount - 1) / 15) * 15 + 14;
                                else
                                    cursorCat6 = ((slotCount - 1) / 15) * 15 + 14 - 4 + cursorCat6;
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat6 > ((slotCount - 1) / 15) * 15 + 14 - 5)
                                    cursorCat6 = 4 + cursorCat6 - (((slotCount - 1) / 15) * 15 + 14);
                                else
                                    cursorCat6 = cursorCat6 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat6 + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat6 = cursorCat6 != 0 ? cursorCat6 - 1 : ((slotCount - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat6 = cursorCat6 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat6 + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if(cursorCat6 < getSlotCount())
                                    if(GameResources.gold >= GameResources.itemTable[categoryOffsets[category][0] + cursorCat6][3])
                                        GameState.state = 3;
                                    else
                                        GameState.state = 5;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft resets the buy cursor of category 6 and returns to
                                // the wheel.
                                cursorCat6 = 0;
                                GameState.state = 9;
                                break;
                        }
                        break;
                    }

                    case 7:
                    {
                        // Category 7 runs the same grid on cursorCat7. Its rows start at 64, so
                        // cursor 0 is checked against the price in row 64.
                        int slotCount = getSlotCount();
                        switch(key)
                        {
                            default:
                                break;

                            case GameState.KEY_UP:
                                GameResources.playSound(49);
                                if(cursorCat7 > 4)
                                    cursorCat7 = cursorCat7 != 0 ? cursorCat7 - 5 : ((slotCount - 1) / 15) * 15 + 14;
                                else
                                    cursorCat7 = ((slotCount - 1) / 15) * 15 + 14 - 4 + cursorCat7;
                                break;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(49);
                                if(cursorCat7 > ((slotCount - 1) / 15) * 15 + 14 - 5)
                                    cursorCat7 = 4 + cursorCat7 - (((slotCount - 1) / 15) * 15 + 14);
                                else
                                    cursorCat7 = cursorCat7 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat7 + 5 : 0;
                                break;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(49);
                                cursorCat7 = cursorCat7 != 0 ? cursorCat7 - 1 : ((slotCount - 1) / 15) * 15 + 14;
                                break;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(49);
                                cursorCat7 = cursorCat7 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat7 + 1 : 0;
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if(cursorCat7 < getSlotCount())
                                    if(GameResources.gold >= GameResources.itemTable[categoryOffsets[category][0] + cursorCat7][3])
                                        GameState.state = 3;
                                    else
                                        GameState.state = 5;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                // Right soft resets the buy cursor of category 7 and returns to
                                // the wheel.
                                cursorCat7 = 0;
                                GameState.state = 9;
                                break;
                        }
                        break;
                    }
                }
                break;

            // State 13 is the buy grid of category 4. States 14 and 15 below work the same way for
            // categories 3 and 2.
            case 13:
            {
                int slotCount = getSlotCount();
                switch(key)
                {
                    default:
                        break;

                    case GameState.KEY_UP:
                        GameResources.playSound(49);
                        if(cursorCat4 > 4)
                            cursorCat4 = cursorCat4 != 0 ? cursorCat4 - 5 : ((slotCount - 1) / 15) * 15 + 14;
                        else
                            cursorCat4 = ((slotCount - 1) / 15) * 15 + 14 - 4 + cursorCat4;
                        break;

                    case GameState.KEY_DOWN:
                        GameResources.playSound(49);
                        if(cursorCat4 > ((slotCount - 1) / 15) * 15 + 14 - 5)
                            cursorCat4 = 4 + cursorCat4 - (((slotCount - 1) / 15) * 15 + 14);
                        else
                            cursorCat4 = cursorCat4 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat4 + 5 : 0;
                        break;

                    case GameState.KEY_LEFT:
                        GameResources.playSound(49);
                        cursorCat4 = cursorCat4 != 0 ? cursorCat4 - 1 : ((slotCount - 1) / 15) * 15 + 14;
                        break;

                    case GameState.KEY_RIGHT:
                        GameResources.playSound(49);
                        cursorCat4 = cursorCat4 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat4 + 1 : 0;
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // category is 4 here, so the row is itemTable[40 + cursorCat4]. Cursor 3
                        // is checked against the price in row 43.
                        if(cursorCat4 < getSlotCount())
                            if(GameResources.gold >= GameResources.itemTable[categoryOffsets[category][0] + cursorCat4][3])
                                GameState.state = 3;
                            else
                                GameState.state = 5;
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        cursorCat4 = 0;
                        // Category 4 is not a goods category, so Right soft here always returns to
                        // the wheel after resetting the cursor.
                        if(isGoodsCategory(category))
                            GameState.state = 7;
                        else
                            GameState.state = 9;
                        break;
                }
                break;
            }

            case 14:
            {
                int slotCount = getSlotCount();
                switch(key)
                {
                    default:
                        break;

                    case GameState.KEY_UP:
                        GameResources.playSound(49);
                        if(cursorCat3 > 4)
                            cursorCat3 = cursorCat3 != 0 ? cursorCat3 - 5 : ((slotCount - 1) / 15) * 15 + 14;
                        else
                            cursorCat3 = ((slotCount - 1) / 15) * 15 + 14 - 4 + cursorCat3;
                        break;

                    case GameState.KEY_DOWN:
                        GameResources.playSound(49);
                        if(cursorCat3 > ((slotCount - 1) / 15) * 15 + 14 - 5)
                            cursorCat3 = 4 + cursorCat3 - (((slotCount - 1) / 15) * 15 + 14);
                        else
                            cursorCat3 = cursorCat3 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat3 + 5 : 0;
                        break;

                    case GameState.KEY_LEFT:
                        GameResources.playSound(49);
                        cursorCat3 = cursorCat3 != 0 ? cursorCat3 - 1 : ((slotCount - 1) / 15) * 15 + 14;
                        break;

                    case GameState.KEY_RIGHT:
                        GameResources.playSound(49);
                        cursorCat3 = cursorCat3 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat3 + 1 : 0;
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // category is 3 here. Cursor 1 is checked against the price in row 32 + 1
                        // = 33.
                        if(cursorCat3 < getSlotCount())
                            if(GameResources.gold >= GameResources.itemTable[categoryOffsets[category][0] + cursorCat3][3])
                                GameState.state = 3;
                            else
                                GameState.state = 5;
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        cursorCat3 = 0;
                        // Right soft resets cursorCat3 and returns to the wheel.
                        if(isGoodsCategory(category))
                            GameState.state = 7;
                        else
                            GameState.state = 9;
                        break;
                }
                break;
            }

            case 15:
            {
                int slotCount = getSlotCount();
                switch(key)
                {
                    default:
                        break;

                    case GameState.KEY_UP:
                        GameResources.playSound(49);
                        if(cursorCat2 > 4)
                            cursorCat2 = cursorCat2 != 0 ? cursorCat2 - 5 : ((slotCount - 1) / 15) * 15 + 14;
                        else
                            cursorCat2 = ((slotCount - 1) / 15) * 15 + 14 - 4 + cursorCat2;
                        break;

                    case GameState.KEY_DOWN:
                        GameResources.playSound(49);
                        if(cursorCat2 > ((slotCount - 1) / 15) * 15 + 14 - 5)
                            cursorCat2 = 4 + cursorCat2 - (((slotCount - 1) / 15) * 15 + 14);
                        else
                            cursorCat2 = cursorCat2 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat2 + 5 : 0;
                        break;

                    case GameState.KEY_LEFT:
                        GameResources.playSound(49);
                        cursorCat2 = cursorCat2 != 0 ? cursorCat2 - 1 : ((slotCount - 1) / 15) * 15 + 14;
                        break;

                    case GameState.KEY_RIGHT:
                        GameResources.playSound(49);
                        cursorCat2 = cursorCat2 != ((slotCount - 1) / 15) * 15 + 14 ? cursorCat2 + 1 : 0;
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // Category 2 starts at row 24. Cursor 6 is open only at tier 3, where
                        // there are 7 slots, and it reads row 30.
                        if(cursorCat2 < getSlotCount())
                            if(GameResources.gold >= GameResources.itemTable[categoryOffsets[category][0] + cursorCat2][3])
                                GameState.state = 3;
                            else
                                GameState.state = 5;
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        cursorCat2 = 0;
                        // Right soft resets cursorCat2 and returns to the wheel.
                        if(isGoodsCategory(category))
                            GameState.state = 7;
                        else
                            GameState.state = 9;
                        break;
                }
                break;
            }

            case 16:
                // State 16 follows a completed purchase. It leaves on the same keys as states 4
                // and 5 and goes back to the grid the buy came from.
                returnToBuyGrid(key);
                break;
        }
    }

    /**
     * Sends any nonzero key back to the buy grid of the current category: 15, 14 and 13 for
     * categories 2, 3 and 4, 11 for categories 5 to 7, and 1 for categories 0 and 8. Key 0 and any
     * other category leave the state as it is. Cursors are not changed, so the grid reopens on the
     * item just handled.
     */
    private static void returnToBuyGrid(int key)
    {
        if(key != 0)
        {
            switch(category)
            {
                default:
                    break;

                // Category 2 uses break where the other categories return. Both end the method,
                // because nothing follows the switch.
                case 2:
                    GameState.state = 15;
                    break;

                case 3:
                    GameState.state = 14;
                    return;

                case 4:
                    GameState.state = 13;
                    return;

                case 5:
                    GameState.state = 11;
                    return;

                case 6:
                    GameState.state = 11;
                    return;

                case 7:
                    GameState.state = 11;
                    return;

                case 0:
                case 8:
                    GameState.state = 1;
                    return;
            }
        }
    }

    /**
     * Shared by the buy confirm, state 3, and the sell confirm, state 6, and held to 0 or 1. 0
     * carries out the action and 1 declines. A goods buy from state 1 sets it to 0 before the
     * confirm opens.
     */
    private static int confirmChoice;
    /**
     * Wheel position 0 to 5. setCategory maps it to a category, and drawCategoryWheel turns the
     * icon strip by it.
     */
    private static int tabIndex;
    /**
     * Buy cursor of category 0, kept within 0 to 14 by the wrap. Right soft in state 1 resets it.
     */
    static int shopCursor;
    /**
     * Sell cursor of category 0 over Inventory.goodsSlots, reset when Right soft closes the goods
     * sell list.
     */
    static int goodsCursor;
    /**
     * 0 for the goods shop, 2 to 7 for the categories chosen on the wheel, and 8 treated as goods.
     * It also serves as the text group for item names and as the index into categoryOffsets.
     */
    static int category;
    /**
     * cursorCatN is the buy cursor of category N, used by states 3, 11 and 13 to 15. cursorCatNPkg
     * is the sell cursor over Inventory.slotsCatN, used by states 2 and 6. Both reset to 0 when
     * Right soft leaves their grid.
     */
    private static int cursorCat2;
    static int cursorCat2Pkg;
    private static int cursorCat3;
    static int cursorCat3Pkg;
    private static int cursorCat4;
    static int cursorCat4Pkg;
    private static int cursorCat5;
    static int cursorCat5Pkg;
    private static int cursorCat6;
    static int cursorCat6Pkg;
    private static int cursorCat7;
    static int cursorCat7Pkg;
    /**
     * 0 to 3, set by updateTier and used as the index into getSlotCount's arrays. At its starting
     * value 0 there are 3 goods slots and 2 slots per wheel category.
     */
    static int levelTier = 0;
    /**
     * 0 means no shift. Right in the wheel sets 1 and Left sets 2, and drawCategoryWheel clears it
     * after its first use.
     */
    private static int scrollDirection = 0;
    static int subStep;
    // first row in GameResources.itemTable for each category
    static byte categoryOffsets[][];

    static
    {
        // Only the first value of each row is read, as the row in itemTable where the category
        // begins. Category 5 starts at 48, so its slots 0 to 6 use rows 48 to 54. Categories 2 to
        // 7 start 8 rows apart, so the 7 slots open at tier 3 stay inside each category's block.
        categoryOffsets = (new byte[][] {
            {
                0, 19
            }, {
                20
            }, {
                24
            }, {
                32
            }, {
                40
            }, {
                48
            }, {
                56
            }, {
                64
            }, {
                72, 80
            }
        });
    }

    /** Saved and loaded with the game (GameResources); no screen reads it yet. */
    static int portraitId;
}
