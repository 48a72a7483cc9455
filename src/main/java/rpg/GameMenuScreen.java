/*
 * Draws the in-game menu and turns key presses into menu state changes: paint and handleKey both
 * switch on GameState.state, and each state they list has one panel and one key handler. State 0
 * is a seven-tab wheel whose rotation of tabIndex drawWheel animates. Confirming a tab leads to
 * the equipment, item, skill, quest, system or task-gauge states. The right soft key steps back a
 * level, or straight to the map when GameState.pendingMove is set. Cursors and lists are shared
 * through GameState, Inventory and BattleScreen, and ShopScreen.category is set by drawPartyPanel
 * and drawItemPanel and read by the key handlers.
 */
package rpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenuScreen {

    /**
     * Row of the system list in state 60, from 0 to 4. handleSubKey and the state 61 panel read it
     * again to know which row was opened. Only the quit path in handleSubKey sets it back to 0.
     */
    private int cursor = 0;        //选中索引
    /**
     * Pixel offset of the help text, kept at or below 0. handleSubKey adds or subtracts 20 per
     * step, and the state 61 paint clamps the result. Being static, it keeps its place when the
     * help page is left and opened again.
     */
    private static int scroll = 0;  //滚动偏移
    /**
     * Starts at -1 so the first pre-increment gives 0. drawSelectActor and drawRoleState wrap it
     * at 16, and the item-tab chooser in state 31 wraps it at 10, so one counter serves whichever
     * of them is on screen.
     */
    private int blinkTick = -1;     //光标闪烁计数
    /**
     * Page of the item area: 0 for goods, 2 for materials, and 1 after drawEquipPanel has run,
     * since it forces 1. handleFormationKey only ever sets 0 or 2, and the state 31 item-tab panel
     * turns a leftover 1 back into 0. drawItemPanel and the state 20 and 30 key handlers branch on
     * it.
     */
    int subPage = 0;       //子界面索引
    /**
     * Role chosen as the target of a goods item in state 30, clamped to 0 through Role.roleTotal -
     * 1. It indexes GameState.roles and moves together with BattleScreen.selectedSlot. The right
     * soft key in that state resets it to 0.
     */
    private int roleCursor;        //角色光标
    /**
     * True when the equipment row chosen in state 10 holds no item (-1). The state 13 paint then
     * draws a two-button prompt instead of the three-row list.
     */
    private boolean shownConfirm = false;//是否显示确认选项
    /**
     * Full value of each of the six task gauges. Entries line up with gaugeValues, gaugeUsed and
     * textTable[25] and [26].
     */
    private static byte gaugeMax[] = {5, 10, 5, 10, 10, 10};
    /**
     * Current fill of each gauge, in the same order as gaugeMax. tickGauges raises only the active
     * entry and caps it, while pickGauge and resetGauges zero all six. The values stay at most 10,
     * well inside the byte range.
     */
    static byte gaugeValues[] = new byte[6];
    /**
     * Call counter for gauge 5 only, cycling from 0 to 299. gaugeValues[5] rises when it wraps
     * back to 0.
     */
    private static int gauge5Ticks = 0;
    /**
     * 1 means the wheel is at rest. A left or right key in state 0 sets it to 5, and drawWheel
     * lowers it by one per frame before drawing, so a slide lasts four frames with divisors 4, 3,
     * 2 and 1.
     */
    private int slideStep = 1;   //轮盘滑动步数
    /**
     * Direction of the running slide: 1 after the right key lowered tabIndex, 2 after the left key
     * raised it. drawWheel reads it only while slideStep is above 1.
     */
    private int slideDir;       //轮盘滑动方向
    /**
     * Gauge drawn at random by pickGauge, whose loop runs only while this is -1. It stays set
     * while the active gauge is not full, so entering the task tab again keeps the same gauge and
     * its progress.
     */
    static int pendingGauge = -1;
    /**
     * Gauge that tickGauges advances and state 70 draws; -1 means none. State 70 indexes
     * gaugeValues and gaugeMax with it, so it must be 0 to 5 whenever that state is shown. The
     * state 0 handler calls pickGauge just before switching to 70.
     */
    static int activeGauge = -1;
    /**
     * Entry i is -1 until gauge i has been picked in the current round, and then holds i.
     * pickGauge fills it with -1 again once all six are used. resetGauges leaves it alone, so a
     * round carries on across resets.
     */
    private static int[] gaugeUsed = {-1, -1, -1, -1, -1, -1};
    /**
     * Number of gaugeUsed entries that are not -1. pickGauge compares it with its value from
     * before a search to learn whether that search took a gauge.
     */
    private int usedCount = 0;
    /**
     * Screen x, y of the seven wheel slots from left to right, with slot 3 in the middle. At rest
     * only slots 1 to 5 are drawn, and slots 0 and 6 serve as the start or end point of a slide.
     */
    static final short wheelPositions[][] = {{13, 1}, {35, 11}, {69, 20}, //轮盘图标坐标
            {107, 24},
            {143, 20},
            {178, 11},
            {209, 3}
    };
    /**
     * Only entries 0 to 6 are read, through the index (i + 7 - 3) % 7 in drawWheel. Each entry is
     * the x, y of a 27 x 27 icon in gameMenuImages[0].
     */
    private final short wheelIcons[][] = { //轮盘图片坐标
            {0, 0},
            {27, 0},
            {54, 0},
            {81, 0},
            {108, 0},
            {135, 0},
            {162, 0},
            {189, 0},
            {217, 0},
            {243, 0},
    };
    /**
     * Selected wheel tab, wrapping between 0 and 6. In handleKey, tab 0 opens the role properties,
     * 1 the equipment rows, 2 the item page chooser and 3 the skill grid, all four through state
     * 31. Tab 4 opens the task gauge, 5 the quest text and 6 the system list. Being static, the
     * menu reopens on the same tab; system row 0 resets it.
     */
    static int tabIndex = 0;        //tabIndex 0~6

    /**
     * Draws the panel for GameState.state. Most states first draw the wheel frame with drawWheel
     * and then their own panel over it, and prompts are layered over the panel they belong to.
     * Some panels write shared state while drawing: drawEquipPanel sets subPage, drawItemPanel and
     * drawPartyPanel set ShopScreen.category, and state 70 clears pendingGauge.
     */
    public final void paint(Graphics graphics) {
        switch (GameState.state) {
            // States not listed here draw nothing from this class.
            default:
                return;

            // The bare wheel. drawWheel adds the tab title only in this state.
            case 0:
                drawWheel(graphics);
                return;

            // Mode 0 shows the role list for choosing an item's target. Mode 1, which the state 0
            // handler sets for tab 0, shows the property sheet of BattleScreen.selectedSlot.
            case 30:
                drawWheel(graphics);
                if (GameState.mode == 0) {
                    drawRoleState(graphics);
                } else {
                    drawPropertyInfo(graphics);
                }
                return;

            case 60: {
                drawWheel(graphics);
                // Rows of the system list, 23 px apart. Each row is drawn twice, first black at x
                // 120 and then one pixel left and one pixel up in the row colour, giving a drop
                // shadow. The row at cursor also gets the arrow icon and the highlight colour.
                String lines[] = GameState.textTable[27];
                graphics.setClip(0, 100, 240, 240);
                graphics.setClip(32, 10, 176, 223);
                for (int j = 0; j < lines.length; j++) {
                    graphics.setClip(32, 10, 176, 223);
                    graphics.setColor(0);
                    graphics.drawString(lines[j], 120, 71 + j * 23, 17);
                    if (j == cursor) {
                        MenuScreen.drawLabeledIcon(graphics, 5, 48, 71 + cursor * 23 - 2, 3, GameResources.arrowImages[3], GameResources.arrowImages[4], 0, 0, 16, 17, 3, 5, 7);
                        graphics.setColor(65535);
                        graphics.drawString(lines[j], 119, 71 + j * 23 - 1, 17);
                    } else {
                        graphics.setColor(4954111);
                        graphics.drawString(lines[j], 119, 71 + j * 23 - 1, 17);
                    }
                }

                return;
            }

            case 70:
                drawWheel(graphics);
                graphics.setClip(32, 10, 176, 223);
                graphics.setColor(8493242);
                // Bar 134 px long at y 174. Its filled length comes from SceneRenderer.scaleValue
                // of the gauge value, its gaugeMax and 134.
                SceneRenderer.drawDoubleRect(graphics, 53, 174, 134, 4, 1, SceneRenderer.scaleValue(gaugeValues[activeGauge], gaugeMax[activeGauge], 134), 8561101, 72774);
                // A full gauge shows only the finished text. Otherwise the gauge name from
                // textTable[25] and its scrolling description from textTable[26] are shown.
                if (gaugeValues[activeGauge] >= gaugeMax[activeGauge]) {
                    GameResources.drawOutlinedText(graphics, SceneRenderer.getText(76, 87), 120, 190, 17, 0, 3986943);
                } else {
                    GameResources.drawOutlinedText(graphics, GameState.textTable[25][activeGauge], 120, 115, 17, 0, 3986943);
                    GameResources.drawScrollingText(graphics, GameState.textTable[26][activeGauge], 57, 190, 164, 3986943);
                }

                // Once the active gauge is full, pendingGauge is cleared so the next entry to the
                // task tab runs pickGauge again.
                if (pendingGauge != -1 && gaugeValues[activeGauge] >= gaugeMax[activeGauge]) {
                    pendingGauge = -1;
                }
                return;

            // Equipment rows of the role in BattleScreen.selectedSlot, with GameState.equipCursor
            // marking one of the four rows.
            case 10:
                drawWheel(graphics);
                drawPartyPanel(graphics);
                return;

            // Item grid of ShopScreen.category, used to pick what goes into the chosen row.
            case 11:
                drawWheel(graphics);
                drawEquipPanel(graphics);
                return;

            case 20:
                drawWheel(graphics);
                drawItemPanel(graphics);
                return;

            // Item grid with the equip-or-discard prompt over it. GameState.confirmCursor marks
            // the choice.
            case 12:
                drawWheel(graphics);
                drawEquipPanel(graphics);
                drawConfirm(graphics);
                return;

            // Goods grid with a use-or-discard prompt driven by GameState.useCursor.
            case 21:
                drawWheel(graphics);
                drawItemPanel(graphics);
                drawYesNoButtons(graphics, GameState.font, SceneRenderer.getText(76, 76), SceneRenderer.getText(76, 74), 99, 96, 30, GameState.useCursor, GameResources.gameMenuImages[5], 1);
                return;

            // Discard prompt drawn over the equip prompt, without the wheel. The labels are fixed
            // strings and GameState.discardCursor marks the choice.
            case 22:
                drawEquipPanel(graphics);
                drawConfirm(graphics);
                drawYesNoButtons(graphics, GameState.font, "  是  ", "  否  ", 97, 94, 30, GameState.discardCursor, GameResources.gameMenuImages[5], 1);
                return;

            // Explains why a goods item was not used. State 30 comes here at once for kinds -1 and
            // 2, for kind 0 when hp is already full, for kind 1 when mp is full and for kind 3
            // when both are. The text picked below follows the same kinds.
            case 23:
                drawWheel(graphics);
                drawRoleState(graphics);
                switch (GameState.craftItems[Inventory.goodsSlots[GameState.slotCursor]].getKind()) {
                    case -1:
                    case 2:
                        SceneRenderer.drawLabelBox(graphics, SceneRenderer.getText(76, 157), GameState.font, 74, 150);
                        return;

                    case 0:
                        SceneRenderer.drawLabelBox(graphics, SceneRenderer.getText(76, 154), GameState.font, 74, 150);
                        return;

                    case 1:
                        SceneRenderer.drawLabelBox(graphics, SceneRenderer.getText(76, 155), GameState.font, 74, 150);
                        return;

                    case 3:
                        SceneRenderer.drawLabelBox(graphics, SceneRenderer.getText(76, 156), GameState.font, 74, 150);
                        break;
                }
                return;

            // Second step after a tab: tabs 0, 1 and 3 pick a role, and tab 2 picks the item page.
            // Any other tab draws only the wheel.
            case 31:
                drawWheel(graphics);
                graphics.setClip(0, 0, 240, 240);
                switch (tabIndex) {
                    case 0:
                    case 1:
                    case 3:
                        drawSelectActor(graphics);
                        return;

                    case 2: {
                        // drawEquipPanel leaves subPage at 1, which this page does not offer, so
                        // it is turned back into 0 here before anything reads it.
                        if (subPage == 1) {
                            subPage = 0;
                        }
                        graphics.setClip(0, 0, 240, 240);
                        blinkTick = ++blinkTick >= 10 ? 0 : blinkTick;
                        int frame = blinkTick % 10;
                        // The arrow sits over the selected page: x 62 for page 0 and x 158 for
                        // page 2.
                        MenuScreen.drawImageAt(graphics, 62 + subPage * 48, 100, 1, GameResources.arrowImages[1]);
                        String titles[] = GameState.textTable[28];
                        String descriptions[] = GameState.textTable[29];
                        GameResources.drawShadowTextCentered(graphics, titles[0], 52, 120, 15990578, 20);
                        GameResources.drawShadowTextCentered(graphics, titles[2], 147, 120, 15990578, 20);
                        // titles[0] and titles[2] label the two pages, titles[subPage] repeats the
                        // current one as the heading, and descriptions[subPage] explains it at the
                        // bottom.
                        GameResources.drawShadowTextCentered(graphics, titles[subPage], 49, 65, 15990578, 20);

                        GameResources.drawShadowTextCentered(graphics, descriptions[subPage], 120, 190, 3342329, 17);
                        GameResources.drawShadowTextCentered(graphics, "金币", 132, 68, 3342329, 17);
                        GameResources.drawNumber(graphics, GameResources.gold, 155, 73, 7, 7, GameResources.gameMenuImages[2]);
                        return;
                    }
                }
                return;

            // Skill grid for the role in BattleScreen.selectedSlot: 12 cells, 4 per row, 30 px
            // apart. Cells below rankCap hold that role's skills. Cells rankCap and rankCap + 1
            // hold two fixed entries shown with cost 0, and the cells after them stay empty.
            case 40:
                drawWheel(graphics);
                graphics.drawString(SceneRenderer.getText(76, 85), 132, 62, 20);
                if (GameState.cursorY < GameState.roles[BattleScreen.selectedSlot].rankCap) {
                    // skillCosts holds 12 entries per role, so with selectedSlot 1 and cursorY 2
                    // the cost is skillCosts[14].
                    GameResources.drawNumber(graphics, GameState.skillCosts[GameState.cursorY + BattleScreen.selectedSlot * 12], 166, 66, 7, 7, GameResources.gameMenuImages[2]);
                }
                if (GameState.cursorY == GameState.roles[BattleScreen.selectedSlot].rankCap) {
                    GameResources.drawNumber(graphics, 0, 166, 66, 7, 7, GameResources.gameMenuImages[2]);
                }
                if (GameState.cursorY == GameState.roles[BattleScreen.selectedSlot].rankCap + 1) {
                    GameResources.drawNumber(graphics, 0, 166, 66, 7, 7, GameResources.gameMenuImages[2]);
                }
                graphics.setClip(0, 0, 240, 240);
                SceneRenderer.drawRectGrid(graphics, 65, 101, 20, 20, 4, 12, 30, 0, 0xffffff, 2384759);
                ShopScreen.drawFourColumnCursor(graphics, GameState.cursorY, 60, 96, 30, 30, 4);
                // Cell n is drawn at x 68 + (n % 4) * 30, y 104 + (n / 4) * 30, so cell 5 lands at
                // 98, 134. Skill icons come from row selectedSlot * 14 of gameMenuImages[1], and
                // the two fixed icons from y 42 of the same image.
                for (int cell = 0; cell < GameState.roles[BattleScreen.selectedSlot].rankCap + 2; cell++) {
                    if (cell < GameState.roles[BattleScreen.selectedSlot].rankCap) {
                        GameResources.drawRegion(graphics, GameResources.gameMenuImages[1], cell * 14, BattleScreen.selectedSlot * 14, 14, 14, 0, 68 + cell % 4 * 30, 104 + cell / 4 * 30, 20);
                    }
                    GameResources.drawRegion(graphics, GameResources.gameMenuImages[1], 0, 42, 14, 14, 0, 68 + GameState.roles[BattleScreen.selectedSlot].rankCap % 4 * 30, 104 + GameState.roles[BattleScreen.selectedSlot].rankCap / 4 * 30, 20);
                    GameResources.drawRegion(graphics, GameResources.gameMenuImages[1], 14, 42, 14, 14, 0, 68 + (GameState.roles[BattleScreen.selectedSlot].rankCap + 1) % 4 * 30, 104 + (GameState.roles[BattleScreen.selectedSlot].rankCap + 1) / 4 * 30, 20);
                }

                // Names and descriptions come from the text group pair 15 + 2 * selectedSlot and
                // 16 + 2 * selectedSlot, indexed by cursorY. For role 1 and cursorY 2 that is
                // entry 2 of groups 17 and 18.
                if (GameState.cursorY < GameState.roles[BattleScreen.selectedSlot].rankCap) {
                    GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(15 + (BattleScreen.selectedSlot << 1), GameState.cursorY), 45, 62, 65278, 20);
                    GameResources.drawScrollingText(graphics, SceneRenderer.getText(16 + (BattleScreen.selectedSlot << 1), GameState.cursorY), 49, 188, 164, 65278);
                    return;
                }
                if (GameState.cursorY == GameState.roles[BattleScreen.selectedSlot].rankCap) {
                    GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 123), 45, 62, 65278, 20);
                    GameResources.drawScrollingText(graphics, SceneRenderer.getText(76, 83), 49, 188, 164, 65278);
                    return;
                }
                if (GameState.cursorY == GameState.roles[BattleScreen.selectedSlot].rankCap + 1) {
                    GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 124), 45, 62, 65278, 20);
                    GameResources.drawScrollingText(graphics, SceneRenderer.getText(76, 84), 49, 188, 164, 65278);
                }

                return;

            // Quest text for the current step, taken from text group 34 at QuestManager.getStep().
            case 50:
                drawWheel(graphics);
                graphics.setClip(0, 0, 240, 240);
                GameState.drawCenteredText(graphics, SceneRenderer.getText(34, QuestManager.getStep()), 120, 95, 8, 17);
                return;

            // Page opened from a system row. cursor still holds that row and selects what is drawn
            // here.
            case 61:
                drawWheel(graphics);
                graphics.setClip(0, 100, 240, 240);
                graphics.drawImage(GameResources.gameMenuImages[0], 38, 16, 20);
                graphics.setClip(0, 0, 240, 240);
                switch (cursor) {
                    default:
                    case 0:
                        break;

                    case 1:
                        // Save slots with GameState.actorIndex highlighted. pageMode 1 adds one
                        // message box, and pageMode 3 adds the confirm box that handleSubKey
                        // opens.
                        GameState.drawSaveSlots(graphics, GameState.actorIndex);
                        graphics.setClip(0, 0, 240, 240);
                        if (GameState.pageMode == 1) {
                            SceneRenderer.drawShadowBox(graphics, 82, 95, 80, 26);
                            GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 134), 104, 101, 16777215, 20);
                        } else if (GameState.pageMode == 3) {
                            SceneRenderer.drawShadowBox(graphics, 47, 95, 140, 26);
                            GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 163), 120, 101, 16777215, 17);
                        }
                        break;

                    case 2:
                        graphics.setClip(0, 0, 240, 240);
                        // Music setting: the second line shows text 164 while
                        // GameResources.musicOn is true and text 165 otherwise. handleSubKey flips
                        // the flag.
                        GameResources.drawOutlinedText(graphics, SceneRenderer.getText(76, 136), 120, 78, 17, 16160285, 0);
                        if (GameResources.musicOn) {
                            GameResources.drawOutlinedText(graphics, SceneRenderer.getText(76, 164), 120, 122, 17, 16772794, 0);
                        } else {
                            GameResources.drawOutlinedText(graphics, SceneRenderer.getText(76, 165), 120, 122, 17, 16772794, 0);
                        }
                        break;

                    case 3: {
                        //操作说明，可上下滚动
                        String helpLines[] = {"行走界面",
                                "方向键：人物行走",
                                "左软件：弹出菜单",
                                "右软键：关闭菜单",
                                "# 键：切换人物",
                                "0 键：地图开关",
                                "7 键：物品菜单",
                                "9 键：任务菜单",
                                "5 键：对话调查", "战斗界面",
                                "1、2、3三个键位",
                                "分别对应三名主角",
                                "当玩家按下相应按",
                                "键后会切换到该人",
                                "物的控制状态；",
                                "4、5、6、7四个",
                                "键位对应每个人物",
                                "的四个快捷技能，",
                                "当玩家按下相应按",
                                "键后，该人物会施",
                                "展该键位对应的相", "关技能；",
                                "9键弹出战斗菜单"};
                        // The 23 help lines are 20 px apart, 460 px in all, and are shown through
                        // a 140 px window starting at y 60.
                        Font font = GameState.font;
                        graphics.setFont(font);
                        graphics.setClip(0, 60, 240, 140);
                        graphics.setColor(15073359);
                        // Clamps scroll between 0 and its lowest value. The last line only needs
                        // its font height h, not a full 20 px, so the limit is -(460 - 140) + (20
                        // - h). With a 16 px font it is -316, reached once |scroll| + 140 >= 456.
                        if (Math.abs(scroll) + 140 >= helpLines.length * 20 - (20 - font.getHeight())) {
                            scroll = -(helpLines.length * 20 - 140) + (20 - font.getHeight());
                        } else if (scroll >= 0) {
                            scroll = 0;
                        }
                        for (int i = 0; i < helpLines.length; i++) {
                            graphics.drawString(helpLines[i], 44, 60 + scroll + i * 20, 20);
                        }
                        //滚动条
                        graphics.setColor(10526880);
                        graphics.fillRect(196, 60, 4, 140);
                        graphics.setColor(0);
                        // Scrollbar thumb, 5 px tall on a 140 px track, placed by |scroll| over
                        // the same range. With a 16 px font, scroll -316 gives y 60 + 316 * 135 /
                        // 316 = 195, so the thumb ends at the track bottom, 200.
                        graphics.fillRect(195,
                                60 + Math.abs(scroll) * 135 / (helpLines.length * 20 - 140 - (20 - font.getHeight())), 6, 5);
                        break;
                    }

                    case 4:
                        // Quit prompt over a black screen. The label at the bottom left goes with
                        // the left soft key, which quits in handleSubKey, and the one at the
                        // bottom right with the right soft key, which goes back.
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 240);
                        graphics.setColor(16579836);
                        graphics.drawString("请确认", 120, 20, 17);
                        graphics.drawString("您确定要退出游戏", 120, 100, 17);
                        graphics.drawString("返回到主菜单吗 ？", 120, 140, 17);
                        graphics.drawString("是", 5, 220, 20);
                        graphics.drawString("否", 215, 220, 20);
                        break;
                }
                return;

            // Row action prompt over the equipment rows. For an empty row, shownConfirm selects a
            // two-button prompt. Otherwise three rows 30 px apart follow the order handleKey uses
            // for GameState.cursorIndex: 0 choose an item, 1 take the current one off, 2 go back.
            case 13:
                drawWheel(graphics);
                drawWheel(graphics);
                drawPartyPanel(graphics);
                graphics.setClip(0, 0, 240, 240);
                if (shownConfirm) {
                    drawYesNoButtons(graphics, GameState.font, SceneRenderer.getText(76, 66), SceneRenderer.getText(76, 140), 97, 94, 30, GameState.cursorIndex, GameResources.gameMenuImages[5], 1);
                } else {
                    String option0 = SceneRenderer.getText(76, 86);
                    String option1 = SceneRenderer.getText(76, 75);
                    String option2 = SceneRenderer.getText(76, 140);
                    int selected = GameState.cursorIndex;
                    Image image = GameResources.gameMenuImages[5];
                    graphics.setClip(0, 0, 240, 240);
                    SceneRenderer.drawLabelBox(graphics, option0, GameState.font, 97, 94);
                    SceneRenderer.drawLabelBox(graphics, option1, GameState.font, 97, 94 + 30);
                    SceneRenderer.drawLabelBox(graphics, option2, GameState.font, 97, 94 + 60);
                    // drawTextBox is drawn on every row except the selected one, as
                    // drawYesNoButtons does for its two rows, so the selected row is the one left
                    // without it.
                    for (int row = 0; row < 3; row++) {
                        if (selected != row) {
                            SceneRenderer.drawTextBox(graphics, option0, 97, 94 + row * 30, image);
                        }
                    }

                }
                return;
        }
    }


    /**
     * Applies one key press to the state named by GameState.state. Handlers move cursors with
     * clamping or wrap-around, then either assign GameState.state, call GameState.setState, or
     * change the inventory. The right soft key steps back one level, or, where
     * GameState.pendingMove is set, hands control back to GameState.pendingState.
     */
    public final void handleKey(int key) {
        switch (GameState.state) {

            default:
                return;

            case 0:
                // The goods and material counts are refreshed on every key in state 0, so the item
                // panels entered from here see current numbers.
                Inventory.countCat8 = Inventory.countOf(Inventory.slotsCat8);
                Inventory.goodsCount = Inventory.countOf(Inventory.goodsSlots);
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_LEFT:
                        // Starts a slide: slideStep 5 and the direction drawWheel should animate.
                        slideStep = 5;
                        slideDir = 2;
                        if (tabIndex < 6) {
                            tabIndex++;
                        } else {
                            tabIndex = 0;
                        }

                        break;

                    case GameState.KEY_RIGHT:
                        slideStep = 5;
                        slideDir = 1;
                        if (tabIndex == 0) {
                            tabIndex = 6;
                        } else {
                            tabIndex--;
                        }
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // Each tab starts from the first actor and mode 0. Tab 0 then switches to
                        // mode 1, which makes state 30 draw the property sheet instead of the role
                        // list.
                        GameState.actorIndex = 0;
                        GameState.mode = 0;
                        switch (tabIndex) {
                            case 0:
                                GameState.mode = 1;
                                GameState.setState(31);
                                break;

                            case 2:
                                GameState.setState(31);
                                break;

                            case 3:
                                GameState.setState(31);
                                break;

                            case 1:
                                GameState.setState(31);
                                break;

                            case 5:
                                GameState.setState(50);
                                break;

                            case 6:
                                GameResources.loadTimeRecord();
                                GameResources.loadSaveThumbnails();
                                GameState.setState(60);
                                break;

                            // The gauge tab opens only when GameState.endingSeen is set. Otherwise
                            // a message is started and the wheel stays on screen.
                            case 4:
                                if (GameState.endingSeen) {
                                    pickGauge();
                                    GameState.setState(70);
                                } else {
                                    SceneRenderer.startMessage(7, 30, 0, 200, 50, 0x3f, 75);
                                }
                                break;
                        }
                        break;

                    // Closes the menu: GameMap.initBuffer runs, actorIndex and mode are reset, and
                    // screenState returns to 0.
                    case GameState.KEY_RIGHT_SOFT:
                        GameMap.initBuffer();
                        GameState.actorIndex = 0;
                        GameState.mode = 0;
                        GameState.screenState = 0;
                        break;
                }
                return;

            case 31:
                handleFormationKey(key);
                return;

            case 40: {
                int skillCounts[] = {GameState.roles[0].rankCap + 4, GameState.roles[1].rankCap, GameState.roles[2].rankCap};
                switch (key) {
                    case GameState.KEY_UP:
                        GameResources.playSound(39);
                        // Up and down move a whole row of 4 and wrap over the 3 rows: up from
                        // cursorY 1 goes to 9, and down from 9 goes back to 1.
                        GameState.cursorY = (GameState.cursorY - 4 >= 0) ? (GameState.cursorY -= 4) : GameState.cursorY + 8;
                        return;

                    case GameState.KEY_DOWN:
                        GameResources.playSound(39);
                        GameState.cursorY = (GameState.cursorY + 4 <= 11) ? (GameState.cursorY += 4) : GameState.cursorY - 8;
                        break;

                    case GameState.KEY_LEFT:
                        GameResources.playSound(39);
                        // Left and right step through all 12 cells, wrapping between 0 and 11.
                        GameState.cursorY = (GameState.cursorY != 0) ? --GameState.cursorY : 11;
                        break;

                    case GameState.KEY_RIGHT:
                        GameResources.playSound(39);
                        GameState.cursorY = (GameState.cursorY != 11) ? ++GameState.cursorY : 0;
                        break;

                    // Back to role selection. cursorY is reset so the grid reopens at cell 0.
                    case GameState.KEY_RIGHT_SOFT:
                        GameState.mode = 0;
                        GameState.cursorY = 0;
                        GameState.state = 31;
                        break;
                }
                return;
            }

            case 50:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_RIGHT_SOFT:
                        GameState.actorIndex = 0;
                        GameState.slotCursor = 0;
                        GameState.subCursor = 0;
                        // When the quest page was opened straight from the map, pendingMove is
                        // set, and back returns to pendingState instead of the wheel.
                        if (GameState.pendingMove) {
                            GameState.screenState = GameState.pendingState;
                            GameState.pendingState = -1;
                            GameState.pendingMove = false;
                        } else {
                            GameState.state = 0;
                        }
                        break;
                }
                return;

            case 10:
                switch (GameState.mode) {

                    default:
                        return;

                    // Only mode 0 has a handler here. equipCursor picks one of the four rows and
                    // stops at 0 and at 3.
                    case 0:
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                GameState.equipCursor = (GameState.equipCursor != 0) ? --GameState.equipCursor : 0;
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_DOWN:
                                GameState.equipCursor = (GameState.equipCursor != 3) ? ++GameState.equipCursor : 3;
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                GameResources.playSound(49);
                                // setEquipCategory gets the row and the role. A role outside 0 to
                                // 2 skips the call but still reaches state 13.
                                switch (BattleScreen.selectedSlot) {
                                    default:
                                        break;

                                    case 0:
                                        GameState.setEquipCategory(GameState.equipCursor, 0);
                                        break;

                                    case 1:
                                        GameState.setEquipCategory(GameState.equipCursor, 1);
                                        break;

                                    case 2:
                                        GameState.setEquipCategory(GameState.equipCursor, 2);
                                        break;
                                }
                                // shownConfirm is decided before the prompt opens, from whether
                                // the row holds an item.
                                if (Inventory.equippedSlots[BattleScreen.selectedSlot][GameState.equipCursor] == -1) {
                                    shownConfirm = true;
                                } else {
                                    shownConfirm = false;
                                }
                                GameState.state = 13;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                GameResources.playSound(49);
                                GameState.roleIndex = 0;
                                GameState.setState(31);
                                return;

                        }
                        break;
                }
                return;

            case 20:
                // Goods and material grids are 5 columns by 3 rows, so slotCursor runs from 0 to
                // 14. Up moves back 5 only from the second row on (cursor above 4), and down moves
                // on 5 only from the first two rows (below 10). Left and right step by one and
                // stop at 0 and 14.
                switch (subPage) {
                    default:
                        break;

                    case 0:
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                if (GameState.slotCursor > 4) {
                                    GameState.slotCursor = (GameState.slotCursor != 0) ? (GameState.slotCursor -= 5) : 0;
                                }
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_DOWN:
                                if (GameState.slotCursor < 10) {
                                    GameState.slotCursor = (GameState.slotCursor != 14) ? (GameState.slotCursor += 5) : 14;
                                }
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_LEFT:
                                GameState.slotCursor = (GameState.slotCursor != 0) ? --GameState.slotCursor : 0;
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_RIGHT:
                                GameState.slotCursor = (GameState.slotCursor != 14) ? ++GameState.slotCursor : 14;
                                GameResources.playSound(49);
                                break;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                // Only an occupied slot within goodsCount opens the use-or-discard
                                // prompt.
                                if (GameState.slotCursor < Inventory.goodsCount && Inventory.goodsSlots[GameState.slotCursor] != -1) {
                                    GameState.state = 21;
                                }
                                return;

                            // Back from the goods grid clears slotCursor, then follows pendingMove
                            // like the other back keys.
                            case GameState.KEY_RIGHT_SOFT:
                                GameState.slotCursor = 0;
                                if (GameState.pendingMove) {
                                    GameState.screenState = GameState.pendingState;
                                    GameState.pendingState = -1;
                                    GameState.pendingMove = false;
                                    return;
                                } else {
                                    GameState.state = 31;
                                }
                                return;
                        }
                        break;

                    // Page 1 has the same moves without sound. Left also lowers
                    // GameState.subCursor, and the left soft key does nothing.
                    case 1:
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                if (GameState.slotCursor > 4) {
                                    GameState.slotCursor = (GameState.slotCursor != 0) ? (GameState.slotCursor -= 5) : 0;
                                }
                                break;

                            case GameState.KEY_DOWN:
                                if (GameState.slotCursor < 10) {
                                    GameState.slotCursor = (GameState.slotCursor != 14) ? (GameState.slotCursor += 5) : 14;
                                }
                                break;

                            case GameState.KEY_LEFT:
                                GameState.slotCursor = (GameState.slotCursor != 0) ? --GameState.slotCursor : 0;
                                GameState.subCursor = (GameState.subCursor != 0) ? --GameState.subCursor : 0;
                                break;

                            case GameState.KEY_RIGHT:
                                GameState.slotCursor = (GameState.slotCursor != 14) ? ++GameState.slotCursor : 14;
                                break;

                            case GameState.KEY_LEFT_SOFT:
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                GameState.actorIndex = 0;
                                GameState.slotCursor = 0;
                                GameState.subCursor = 0;
                                GameState.state = 31;
                                return;
                        }
                        break;

                    // Material page: the same moves as page 1, and back also clears actorIndex and
                    // subCursor.
                    case 2:
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                if (GameState.slotCursor > 4) {
                                    GameState.slotCursor = (GameState.slotCursor != 0) ? (GameState.slotCursor -= 5) : 0;
                                }
                                break;

                            case GameState.KEY_DOWN:
                                if (GameState.slotCursor < 10) {
                                    GameState.slotCursor = (GameState.slotCursor != 14) ? (GameState.slotCursor += 5) : 14;
                                }
                                break;

                            case GameState.KEY_LEFT:
                                GameState.slotCursor = (GameState.slotCursor != 0) ? --GameState.slotCursor : 0;
                                GameState.subCursor = (GameState.subCursor != 0) ? --GameState.subCursor : 0;
                                break;

                            case GameState.KEY_RIGHT:
                                GameState.slotCursor = (GameState.slotCursor != 14) ? ++GameState.slotCursor : 14;
                                break;

                            case GameState.KEY_RIGHT_SOFT:
                                GameState.actorIndex = 0;
                                GameState.slotCursor = 0;
                                GameState.subCursor = 0;
                                GameState.state = 31;
                                return;
                        }
                        break;
                }
                return;

            // useCursor wraps between 0 and 1. Choice 0 goes on to state 30 to pick a target role.
            // Choice 1 discards through Inventory.discardItem and returns to the grid.
            case 21:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_UP:
                        GameState.useCursor = (GameState.useCursor != 0) ? --GameState.useCursor : 1;
                        return;

                    case GameState.KEY_DOWN:
                        GameState.useCursor = (GameState.useCursor != 1) ? ++GameState.useCursor : 0;
                        return;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        switch (GameState.useCursor) {
                            default:
                                break;

                            case 0:
                                GameState.setState(30);
                                return;

                            case 1:
                                Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, GameState.slotCursor, 1, 2);
                                GameState.state = 20;
                                break;
                        }
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        GameState.state = 20;
                        return;
                }
                return;

            // GameState.cursorIndex wraps over 0 to 2 and is reset to 0 whenever the prompt is
            // left.
            case 13:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_UP:
                        GameState.cursorIndex = (GameState.cursorIndex != 0) ? --GameState.cursorIndex : 2;
                        return;

                    case GameState.KEY_DOWN:
                        GameState.cursorIndex = (GameState.cursorIndex != 2) ? ++GameState.cursorIndex : 0;
                        return;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        switch (GameState.cursorIndex) {
                            default:
                                break;

                            case 0:
                                GameState.state = 11;
                                break;

                            case 2:
                                GameState.state = 10;
                                break;

                            case 1:
                                // ShopScreen.category names the row to empty: 5, 6 or 7 for row 0,
                                // 4 for row 1, 3 for row 2 and 2 for row 3. For row 0,
                                // drawPartyPanel sets the category from the role while that row is
                                // selected and holds an item.
                                switch (ShopScreen.category) {
                                    case 5:
                                    case 6:
                                    case 7:
                                        // An occupied row is unequipped, its item unlocked and the
                                        // row set to -1. The stat tied to the row is cleared even
                                        // when the row was already empty.
                                        if (Inventory.equippedSlots[BattleScreen.selectedSlot][0] != -1) {
                                            Inventory.unequip(ShopScreen.category, Inventory.equippedSlots[BattleScreen.selectedSlot][0]);
                                            GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].setLocked(false);
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][0] = -1;
                                        }
                                        GameState.roles[BattleScreen.selectedSlot].weaponAttack = 0;
                                        break;

                                    case 4:
                                        if (Inventory.equippedSlots[BattleScreen.selectedSlot][1] != -1) {
                                            Inventory.unequip(ShopScreen.category, Inventory.equippedSlots[BattleScreen.selectedSlot][1]);
                                            GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][1]].setLocked(false);
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][1] = -1;
                                        }
                                        GameState.roles[BattleScreen.selectedSlot].armorBonus = 0;
                                        break;

                                    case 3:
                                        if (Inventory.equippedSlots[BattleScreen.selectedSlot][2] != -1) {
                                            Inventory.unequip(ShopScreen.category, Inventory.equippedSlots[BattleScreen.selectedSlot][2]);
                                            GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][2]].setLocked(false);
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][2] = -1;
                                        }
                                        GameState.roles[BattleScreen.selectedSlot].setAttackRange(0);
                                        GameState.roles[BattleScreen.selectedSlot].guardBonus = 0;
                                        break;

                                    case 2:
                                        if (Inventory.equippedSlots[BattleScreen.selectedSlot][3] != -1) {
                                            // Row 3 items change one hitbox edge chosen by getKind
                                            // (0 left, 1 right, 2 top, 3 bottom), so only that
                                            // edge is set back to 0.
                                            switch (GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].getKind()) {
                                                default:
                                                    break;

                                                case 0:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxLeft((byte) 0);
                                                    break;

                                                case 1:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxRight((byte) 0);
                                                    break;

                                                case 2:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxTop((byte) 0);
                                                    break;

                                                case 3:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxBottom((byte) 0);
                                                    break;
                                            }
                                            Inventory.unequip(ShopScreen.category, Inventory.equippedSlots[BattleScreen.selectedSlot][3]);
                                            GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].setLocked(false);
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][3] = -1;
                                        }
                                        break;
                                }
                                GameState.state = 10;
                                break;
                        }
                        GameState.cursorIndex = 0;
                        return;

                    case GameState.KEY_RIGHT_SOFT:
                        // Back maps 13 to 13 / 10 * 10 = 10, the equipment rows.
                        GameState.state = GameState.state / 10 * 10;
                        break;
                }
                GameState.cursorIndex = 0;
                return;

            // discardCursor 0 discards the selected item of ShopScreen.category, and 1 returns to
            // the grid. On 0, the grid is shown again only when Inventory.discardItem returns
            // true; otherwise the state stays 22. Each category passes its own list, cursor and
            // two numbers to discardItem.
            case 22:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_UP:
                        GameState.discardCursor = (GameState.discardCursor != 0) ? --GameState.discardCursor : 1;
                        return;

                    case GameState.KEY_DOWN:
                        GameState.discardCursor = (GameState.discardCursor != 1) ? ++GameState.discardCursor : 0;
                        return;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        switch (GameState.discardCursor) {
                            default:
                                break;

                            case 1:
                                GameState.state = 11;
                                break;

                            case 0:
                                switch (ShopScreen.category) {
                                    default:
                                        break;

                                    case 2:
                                        if (Inventory.discardItem(GameState.weapons, Inventory.slotsCat2, GameState.cursorCat2, 7, 15)) {
                                            GameState.state = 11;
                                        }
                                        break;

                                    case 3:
                                        if (Inventory.discardItem(GameState.weapons, Inventory.slotsCat3, GameState.cursorCat3, 6, 13)) {
                                            GameState.state = 11;
                                        }
                                        break;

                                    case 4:
                                        if (Inventory.discardItem(GameState.weapons, Inventory.slotsCat4, GameState.cursorCat4, 5, 11)) {
                                            GameState.state = 11;
                                        }
                                        break;

                                    case 5:
                                        if (Inventory.discardItem(GameState.weapons, Inventory.slotsCat5, GameState.cursorCat5, 2, 5)) {
                                            GameState.state = 11;
                                        }
                                        break;

                                    case 6:
                                        if (Inventory.discardItem(GameState.weapons, Inventory.slotsCat6, GameState.cursorCat6, 3, 7)) {
                                            GameState.state = 11;
                                        }
                                        break;

                                    case 7:
                                        if (Inventory.discardItem(GameState.weapons, Inventory.slotsCat7, GameState.cursorCat7, 4, 9)) {
                                            GameState.state = 11;
                                        }
                                        break;
                                }
                                break;
                        }
                        GameState.discardCursor = 0;
                        return;

                    case GameState.KEY_RIGHT_SOFT:
                        GameState.state = 11;
                        break;
                }
                GameState.discardCursor = 0;
                return;

            // Grid navigation for the list of ShopScreen.category. last = (count - 1) / 15 * 15 +
            // 14 is the final cell of the last 15-cell page, so count 20 gives 29. With count 0,
            // Java's integer division gives (-1) / 15 = 0, so last is 14 and one empty page can
            // still be browsed.
            case 11:
                switch (ShopScreen.category) {
                    default:
                        return;

                    case 3:
                        // The count is refreshed on each key so the wrap bounds follow the list.
                        Inventory.countCat3 = Inventory.countOf(Inventory.slotsCat3);
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                GameResources.playSound(45);
                                // Up from a lower row moves back 5. From the first row it jumps to
                                // the same column of the last row on the last page: cursor 2 with
                                // last 29 gives 29 - 4 + 2 = 27.
                                if (GameState.cursorCat3 > 4) {
                                    GameState.cursorCat3 = (GameState.cursorCat3 != 0) ? (GameState.cursorCat3 -= 5) : (Inventory.countCat3 - 1) / 15 * 15 + 14;
                                } else {
                                    GameState.cursorCat3 = ((Inventory.countCat3 - 1) / 15 * 15 + 14 - 4) + GameState.cursorCat3;
                                }
                                return;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(45);
                                // Down from the last row wraps to the same column of the first
                                // row: 27 with last 29 gives 4 + 27 - 29 = 2. Otherwise it moves
                                // on 5.
                                if (GameState.cursorCat3 > (Inventory.countCat3 - 1) / 15 * 15 + 14 - 5) {
                                    GameState.cursorCat3 = (4 + GameState.cursorCat3) - ((Inventory.countCat3 - 1) / 15 * 15 + 14);
                                } else {
                                    GameState.cursorCat3 = (GameState.cursorCat3 != (Inventory.countCat3 - 1) / 15 * 15 + 14) ? (GameState.cursorCat3 += 5) : 0;
                                }
                                return;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(45);
                                // Left from 0 wraps to last, and right from last wraps to 0.
                                GameState.cursorCat3 = (GameState.cursorCat3 != 0) ? --GameState.cursorCat3 : (Inventory.countCat3 - 1) / 15 * 15 + 14;
                                return;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(45);
                                GameState.cursorCat3 = (GameState.cursorCat3 != (Inventory.countCat3 - 1) / 15 * 15 + 14) ? ++GameState.cursorCat3 : 0;
                                return;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                // Only a cell that holds an item opens the equip prompt of state
                                // 12.
                                if (Inventory.countCat3 != 0 && GameState.cursorCat3 < Inventory.countCat3) {
                                    GameState.state = 12;
                                    return;
                                }
                                return;

                            // Back clears this category's cursor and returns to the equipment
                            // rows.
                            case GameState.KEY_RIGHT_SOFT:
                                GameState.cursorCat3 = 0;
                                GameState.state = 10;
                                return;
                        }

                    // Categories 2, 4, 5, 6 and 7 repeat the category 3 handling, each on its own
                    // count, cursor and list.
                    case 2:
                        Inventory.countCat2 = Inventory.countOf(Inventory.slotsCat2);
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                GameResources.playSound(45);
                                if (GameState.cursorCat2 > 4) {
                                    GameState.cursorCat2 = (GameState.cursorCat2 != 0) ? (GameState.cursorCat2 -= 5) : (Inventory.countCat2 - 1) / 15 * 15 + 14;
                                } else {
                                    GameState.cursorCat2 = ((Inventory.countCat2 - 1) / 15 * 15 + 14 - 4) + GameState.cursorCat2;
                                }
                                return;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(45);
                                if (GameState.cursorCat2 > (Inventory.countCat2 - 1) / 15 * 15 + 14 - 5) {
                                    GameState.cursorCat2 = (4 + GameState.cursorCat2) - ((Inventory.countCat2 - 1) / 15 * 15 + 14);
                                } else {
                                    GameState.cursorCat2 = (GameState.cursorCat2 != (Inventory.countCat2 - 1) / 15 * 15 + 14) ? (GameState.cursorCat2 += 5) : 0;
                                }
                                return;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(45);
                                GameState.cursorCat2 = (GameState.cursorCat2 != 0) ? --GameState.cursorCat2 : (Inventory.countCat2 - 1) / 15 * 15 + 14;
                                return;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(45);
                                GameState.cursorCat2 = (GameState.cursorCat2 != (Inventory.countCat2 - 1) / 15 * 15 + 14) ? ++GameState.cursorCat2 : 0;
                                return;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if (Inventory.countCat2 != 0 && GameState.cursorCat2 < Inventory.countCat2) {
                                    GameState.state = 12;
                                    return;
                                }
                                return;

                            case GameState.KEY_RIGHT_SOFT:
                                GameState.cursorCat2 = 0;
                                GameState.state = 10;
                                return;
                        }

                    case 4:
                        Inventory.countCat4 = Inventory.countOf(Inventory.slotsCat4);
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                GameResources.playSound(45);
                                if (GameState.cursorCat4 > 4) {
                                    GameState.cursorCat4 = (GameState.cursorCat4 != 0) ? (GameState.cursorCat4 -= 5) : (Inventory.countCat4 - 1) / 15 * 15 + 14;
                                } else {
                                    GameState.cursorCat4 = ((Inventory.countCat4 - 1) / 15 * 15 + 14 - 4) + GameState.cursorCat4;
                                }
                                return;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(45);
                                if (GameState.cursorCat4 > (Inventory.countCat4 - 1) / 15 * 15 + 14 - 5) {
                                    GameState.cursorCat4 = (4 + GameState.cursorCat4) - ((Inventory.countCat4 - 1) / 15 * 15 + 14);
                                } else {
                                    GameState.cursorCat4 = (GameState.cursorCat4 != (Inventory.countCat4 - 1) / 15 * 15 + 14) ? (GameState.cursorCat4 += 5) : 0;
                                }
                                return;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(45);
                                GameState.cursorCat4 = (GameState.cursorCat4 != 0) ? --GameState.cursorCat4 : (Inventory.countCat4 - 1) / 15 * 15 + 14;
                                return;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(45);
                                GameState.cursorCat4 = (GameState.cursorCat4 != (Inventory.countCat4 - 1) / 15 * 15 + 14) ? ++GameState.cursorCat4 : 0;
                                return;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if (Inventory.countCat4 != 0 && GameState.cursorCat4 < Inventory.countCat4) {
                                    GameState.state = 12;
                                    return;
                                }
                                return;

                            case GameState.KEY_RIGHT_SOFT:
                                GameState.cursorCat4 = 0;
                                GameState.state = 10;
                                return;
                        }

                    case 5:
                        Inventory.countCat5 = Inventory.countOf(Inventory.slotsCat5);
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                GameResources.playSound(45);
                                if (GameState.cursorCat5 > 4) {
                                    GameState.cursorCat5 = (GameState.cursorCat5 != 0) ? (GameState.cursorCat5 -= 5) : (Inventory.countCat5 - 1) / 15 * 15 + 14;
                                } else {
                                    GameState.cursorCat5 = ((Inventory.countCat5 - 1) / 15 * 15 + 14 - 4) + GameState.cursorCat5;
                                }
                                return;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(45);
                                if (GameState.cursorCat5 > (Inventory.countCat5 - 1) / 15 * 15 + 14 - 5) {
                                    GameState.cursorCat5 = (4 + GameState.cursorCat5) - ((Inventory.countCat5 - 1) / 15 * 15 + 14);
                                } else {
                                    GameState.cursorCat5 = (GameState.cursorCat5 != (Inventory.countCat5 - 1) / 15 * 15 + 14) ? (GameState.cursorCat5 += 5) : 0;
                                }
                                return;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(45);
                                GameState.cursorCat5 = (GameState.cursorCat5 != 0) ? --GameState.cursorCat5 : (Inventory.countCat5 - 1) / 15 * 15 + 14;
                                return;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(45);
                                GameState.cursorCat5 = (GameState.cursorCat5 != (Inventory.countCat5 - 1) / 15 * 15 + 14) ? ++GameState.cursorCat5 : 0;
                                return;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if (Inventory.countCat5 != 0 && GameState.cursorCat5 < Inventory.countCat5) {
                                    GameState.state = 12;
                                    return;
                                }
                                return;

                            case GameState.KEY_RIGHT_SOFT:
                                GameState.cursorCat5 = 0;
                                GameState.state = 10;
                                return;
                        }

                    case 6:
                        Inventory.countCat6 = Inventory.countOf(Inventory.slotsCat6);
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                GameResources.playSound(45);
                                if (GameState.cursorCat6 > 4) {
                                    GameState.cursorCat6 = (GameState.cursorCat6 != 0) ? (GameState.cursorCat6 -= 5) : (Inventory.countCat6 - 1) / 15 * 15 + 14;
                                } else {
                                    GameState.cursorCat6 = ((Inventory.countCat6 - 1) / 15 * 15 + 14 - 4) + GameState.cursorCat6;
                                }
                                return;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(45);
                                if (GameState.cursorCat6 > (Inventory.countCat6 - 1) / 15 * 15 + 14 - 5) {
                                    GameState.cursorCat6 = (4 + GameState.cursorCat6) - ((Inventory.countCat6 - 1) / 15 * 15 + 14);
                                } else {
                                    GameState.cursorCat6 = (GameState.cursorCat6 != (Inventory.countCat6 - 1) / 15 * 15 + 14) ? (GameState.cursorCat6 += 5) : 0;
                                }
                                return;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(45);
                                GameState.cursorCat6 = (GameState.cursorCat6 != 0) ? --GameState.cursorCat6 : (Inventory.countCat6 - 1) / 15 * 15 + 14;
                                return;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(45);
                                GameState.cursorCat6 = (GameState.cursorCat6 != (Inventory.countCat6 - 1) / 15 * 15 + 14) ? ++GameState.cursorCat6 : 0;
                                return;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if (Inventory.countCat6 != 0 && GameState.cursorCat6 < Inventory.countCat6) {
                                    GameState.state = 12;
                                    return;
                                }
                                return;

                            case GameState.KEY_RIGHT_SOFT:
                                GameState.cursorCat6 = 0;
                                GameState.state = 10;
                                return;
                        }

                    // Every key returns inside its branch, so no category runs on into the next
                    // case.
                    case 7:
                        Inventory.countCat7 = Inventory.countOf(Inventory.slotsCat7);
                        switch (key) {
                            default:
                                return;

                            case GameState.KEY_UP:
                                GameResources.playSound(45);
                                if (GameState.cursorCat7 > 4) {
                                    GameState.cursorCat7 = (GameState.cursorCat7 != 0) ? (GameState.cursorCat7 -= 5) : (Inventory.countCat7 - 1) / 15 * 15 + 14;
                                } else {
                                    GameState.cursorCat7 = ((Inventory.countCat7 - 1) / 15 * 15 + 14 - 4) + GameState.cursorCat7;
                                }
                                return;

                            case GameState.KEY_DOWN:
                                GameResources.playSound(45);
                                if (GameState.cursorCat7 > (Inventory.countCat7 - 1) / 15 * 15 + 14 - 5) {
                                    GameState.cursorCat7 = (4 + GameState.cursorCat7) - ((Inventory.countCat7 - 1) / 15 * 15 + 14);
                                } else {
                                    GameState.cursorCat7 = (GameState.cursorCat7 != (Inventory.countCat7 - 1) / 15 * 15 + 14) ? (GameState.cursorCat7 += 5) : 0;
                                }
                                return;

                            case GameState.KEY_LEFT:
                                GameResources.playSound(45);
                                GameState.cursorCat7 = (GameState.cursorCat7 != 0) ? --GameState.cursorCat7 : (Inventory.countCat7 - 1) / 15 * 15 + 14;
                                return;

                            case GameState.KEY_RIGHT:
                                GameResources.playSound(45);
                                GameState.cursorCat7 = (GameState.cursorCat7 != (Inventory.countCat7 - 1) / 15 * 15 + 14) ? ++GameState.cursorCat7 : 0;
                                return;

                            case GameState.KEY_FIRE:
                            case GameState.KEY_LEFT_SOFT:
                                if (Inventory.countCat7 != 0 && GameState.cursorCat7 < Inventory.countCat7) {
                                    GameState.state = 12;
                                    return;
                                }
                                return;

                            case GameState.KEY_RIGHT_SOFT:
                                GameState.cursorCat7 = 0;
                                GameState.state = 10;
                                return;
                        }
                }

            // confirmCursor wraps over 0 and 1. Choice 0 equips the selected item into the row
            // that ShopScreen.category maps to, and choice 1 opens the discard prompt of state 22.
            // The cursor is reset to 0 whenever the prompt is left.
            case 12:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_UP:
                        GameState.confirmCursor = (GameState.confirmCursor != 0) ? --GameState.confirmCursor : 1;
                        return;

                    case GameState.KEY_DOWN:
                        GameState.confirmCursor = (GameState.confirmCursor != 1) ? ++GameState.confirmCursor : 0;
                        return;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        switch (GameState.confirmCursor) {
                            default:
                                break;

                            case 1:
                                GameState.state = 22;
                                break;

                            case 0:
                                switch (ShopScreen.category) {
                                    default:
                                        break;

                                    case 2:
                                        if (Inventory.countCat2 != 0) {
                                            // Capture the item before its list entry is set to -1
                                            // and the list is compacted. After removeAt the cursor
                                            // index may point to another item.
                                            Item item = GameState.weapons[Inventory.slotsCat2[GameState.cursorCat2]];
                                            // Any item already in this slot is unlocked and
                                            // unequipped first, so at most one item holds the slot
                                            // and the old one goes back to its list. Its bonus goes
                                            // with it: only this row sets the four edges.
                                            if (Inventory.equippedSlots[BattleScreen.selectedSlot][3] != -1) {
                                                GameState.roles[BattleScreen.selectedSlot].setHitboxLeft((byte) 0);
                                                GameState.roles[BattleScreen.selectedSlot].setHitboxRight((byte) 0);
                                                GameState.roles[BattleScreen.selectedSlot].setHitboxTop((byte) 0);
                                                GameState.roles[BattleScreen.selectedSlot].setHitboxBottom((byte) 0);
                                                GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].setLocked(false);
                                                Inventory.unequip(2, Inventory.equippedSlots[BattleScreen.selectedSlot][3]);
                                                Inventory.equippedSlots[BattleScreen.selectedSlot][3] = -1;
                                            }
                                            // The slot stores the item's index into
                                            // GameState.weapons, not its position in slotsCat2.
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][3] = Inventory.slotsCat2[GameState.cursorCat2];
                                            // getKind chooses the edge and getPower its size, the
                                            // same mapping that the unequip handler in state 13
                                            // reverses.
                                            switch (GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].getKind()) {
                                                case 0:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxLeft((byte) GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].getPower());
                                                    break;

                                                case 1:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxRight((byte) GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].getPower());
                                                    break;

                                                case 2:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxTop((byte) GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].getPower());
                                                    break;

                                                case 3:
                                                    GameState.roles[BattleScreen.selectedSlot].setHitboxBottom((byte) GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].getPower());
                                                    break;
                                            }
                                            item.setLocked(true);
                                            Inventory.slotsCat2[GameState.cursorCat2] = -1;
                                            // Compacts slotsCat2 around the freed position, and the
                                            // count is recomputed right after. Both must happen
                                            // before the grid is drawn again.
                                            Inventory.removeAt(GameState.weapons, Inventory.slotsCat2, GameState.cursorCat2);
                                            Inventory.countCat2 = Inventory.countOf(Inventory.slotsCat2);
                                            GameState.state = 10;
                                        }
                                        break;

                                    case 4:
                                        // Row 1 follows the same steps as row 3. armorBonus is
                                        // zeroed only when an old item is replaced, and the new
                                        // item's getKind is then added to it.
                                        if (Inventory.countCat4 != 0) {
                                            Item item = GameState.weapons[Inventory.slotsCat4[GameState.cursorCat4]];
                                            if (Inventory.equippedSlots[BattleScreen.selectedSlot][1] != -1) {
                                                GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][1]].setLocked(false);
                                                GameState.roles[BattleScreen.selectedSlot].armorBonus = 0;
                                                Inventory.unequip(4, Inventory.equippedSlots[BattleScreen.selectedSlot][1]);
                                                Inventory.equippedSlots[BattleScreen.selectedSlot][1] = -1;
                                            }
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][1] = Inventory.slotsCat4[GameState.cursorCat4];
                                            GameState.roles[BattleScreen.selectedSlot].armorBonus += GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][1]].getKind();
                                            item.setLocked(true);
                                            Inventory.slotsCat4[GameState.cursorCat4] = -1;
                                            Inventory.removeAt(GameState.weapons, Inventory.slotsCat4, GameState.cursorCat4);
                                            Inventory.countCat4 = Inventory.countOf(Inventory.slotsCat4);
                                            GameState.state = 10;
                                        }
                                        break;

                                    case 3:
                                        // Row 2 follows the same steps with guardBonus.
                                        if (Inventory.countCat3 != 0) {
                                            Item item = GameState.weapons[Inventory.slotsCat3[GameState.cursorCat3]];
                                            if (Inventory.equippedSlots[BattleScreen.selectedSlot][2] != -1) {
                                                GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][2]].setLocked(false);
                                                Inventory.unequip(3, Inventory.equippedSlots[BattleScreen.selectedSlot][2]);
                                                GameState.roles[BattleScreen.selectedSlot].guardBonus = 0;
                                                Inventory.equippedSlots[BattleScreen.selectedSlot][2] = -1;
                                            }
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][2] = Inventory.slotsCat3[GameState.cursorCat3];
                                            GameState.roles[BattleScreen.selectedSlot].guardBonus += GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][2]].getKind();
                                            item.setLocked(true);
                                            Inventory.slotsCat3[GameState.cursorCat3] = -1;
                                            Inventory.removeAt(GameState.weapons, Inventory.slotsCat3, GameState.cursorCat3);
                                            Inventory.countCat3 = Inventory.countOf(Inventory.slotsCat3);
                                            GameState.state = 10;
                                        }
                                        break;


                                    case 5:
                                        // Weapon row 0: categories 5, 6 and 7 write weaponAttack
                                        // of roles[0], [1] and [2]. When drawPartyPanel sets the
                                        // category, 5 goes with selectedSlot 0, 6 with 1 and 7
                                        // with 2, so on that path the fixed role index and
                                        // selectedSlot name the same role. weaponAttack is set to
                                        // the new item's getKind, not added to.
                                        if (Inventory.countCat5 != 0) {
                                            Item item = GameState.weapons[Inventory.slotsCat5[GameState.cursorCat5]];
                                            if (Inventory.equippedSlots[BattleScreen.selectedSlot][0] != -1) {
                                                GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].setLocked(false);
                                                GameState.roles[0].weaponAttack = 0;
                                                Inventory.unequip(5, Inventory.equippedSlots[BattleScreen.selectedSlot][0]);
                                                Inventory.equippedSlots[BattleScreen.selectedSlot][0] = -1;
                                            }
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][0] = Inventory.slotsCat5[GameState.cursorCat5];
                                            GameState.roles[0].weaponAttack = GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].getKind();
                                            item.setLocked(true);
                                            Inventory.slotsCat5[GameState.cursorCat5] = -1;
                                            Inventory.removeAt(GameState.weapons, Inventory.slotsCat5, GameState.cursorCat5);
                                            Inventory.countCat5 = Inventory.countOf(Inventory.slotsCat5);
                                            GameState.state = 10;
                                        }
                                        break;

                                    case 6:
                                        if (Inventory.countCat6 != 0) {
                                            Item item = GameState.weapons[Inventory.slotsCat6[GameState.cursorCat6]];
                                            if (Inventory.equippedSlots[BattleScreen.selectedSlot][0] != -1) {
                                                GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].setLocked(false);
                                                GameState.roles[1].weaponAttack = 0;
                                                Inventory.unequip(6, Inventory.equippedSlots[BattleScreen.selectedSlot][0]);
                                                Inventory.equippedSlots[BattleScreen.selectedSlot][0] = -1;
                                            }
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][0] = Inventory.slotsCat6[GameState.cursorCat6];
                                            GameState.roles[1].weaponAttack = GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].getKind();
                                            item.setLocked(true);
                                            Inventory.slotsCat6[GameState.cursorCat6] = -1;
                                            Inventory.removeAt(GameState.weapons, Inventory.slotsCat6, GameState.cursorCat6);
                                            Inventory.countCat6 = Inventory.countOf(Inventory.slotsCat6);
                                            GameState.state = 10;
                                        }
                                        break;
                                    case 7:
                                        if (Inventory.countCat7 != 0) {
                                            Item item = GameState.weapons[Inventory.slotsCat7[GameState.cursorCat7]];
                                            if (Inventory.equippedSlots[BattleScreen.selectedSlot][0] != -1) {
                                                GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].setLocked(false);
                                                GameState.roles[2].weaponAttack = 0;
                                                Inventory.unequip(7, Inventory.equippedSlots[BattleScreen.selectedSlot][0]);
                                                Inventory.equippedSlots[BattleScreen.selectedSlot][0] = -1;
                                            }
                                            Inventory.equippedSlots[BattleScreen.selectedSlot][0] = Inventory.slotsCat7[GameState.cursorCat7];
                                            GameState.roles[2].weaponAttack = GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].getKind();
                                            item.setLocked(true);
                                            Inventory.slotsCat7[GameState.cursorCat7] = -1;
                                            Inventory.removeAt(GameState.weapons, Inventory.slotsCat7, GameState.cursorCat7);
                                            Inventory.countCat7 = Inventory.countOf(Inventory.slotsCat7);
                                            GameState.state = 10;
                                        }
                                        break;
                                }
                                break;
                        }
                        GameState.confirmCursor = 0;
                        return;

                    case GameState.KEY_RIGHT_SOFT:
                        GameState.state = 11;
                        break;
                }
                GameState.confirmCursor = 0;
                return;

            // Mode 0 picks the target role for a goods item. Mode 1 shows the property sheet and
            // only steps GameState.actorIndex.
            case 30:
                if (GameState.mode == 0) {
                    switch (key) {
                        default:
                            return;

                        case GameState.KEY_UP:
                            roleCursor = (roleCursor > 0) ? roleCursor - 1 : 0;
                            // BattleScreen.selectedSlot moves in step with roleCursor, both
                            // clamped to the roles present.
                            BattleScreen.selectedSlot = (BattleScreen.selectedSlot > 0) ? --BattleScreen.selectedSlot : 0;
                            break;

                        case GameState.KEY_DOWN:
                            roleCursor = (roleCursor < Role.roleTotal - 1) ? roleCursor + 1 : Role.roleTotal - 1;
                            BattleScreen.selectedSlot = (BattleScreen.selectedSlot < Role.roleTotal - 1) ? ++BattleScreen.selectedSlot : Role.roleTotal - 1;
                            break;

                        case GameState.KEY_FIRE:
                        case GameState.KEY_LEFT_SOFT:
                            // Items are used only from the goods page and only from an occupied
                            // slot. The item's getKind decides the effect.
                            if (subPage == 0) {
                                if (Inventory.goodsSlots[GameState.slotCursor] != -1) {
                                    switch (GameState.craftItems[Inventory.goodsSlots[GameState.slotCursor]].getKind()) {
                                        default:
                                            break;

                                        case -1:
                                        case 2:
                                            GameState.state = 23;
                                            break;

                                        case 0:
                                            // Kind 0 adds getPower to hp, capped at maxHp: hp 80
                                            // of 100 with power 50 gives 130, then 100. One item
                                            // is used up through discardItem. A role already at
                                            // full hp is not healed, and state 23 explains why.
                                            if (GameState.roles[roleCursor].hp < GameState.roles[roleCursor].maxHp) {
                                                GameState.roles[roleCursor].hp += GameState.craftItems[Inventory.goodsSlots[GameState.slotCursor]].getPower();
                                                if (GameState.roles[roleCursor].hp > GameState.roles[roleCursor].maxHp) {
                                                    GameState.roles[roleCursor].hp = GameState.roles[roleCursor].maxHp;
                                                }
                                                Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, GameState.slotCursor, 1, 2);
                                                GameState.state = 20;
                                                break;
                                            }
                                            GameState.state = 23;
                                            break;

                                        case 1:
                                            // Kind 1 does the same for mp against maxMp.
                                            if (GameState.roles[roleCursor].mp < GameState.roles[roleCursor].maxMp) {
                                                GameState.roles[roleCursor].mp += GameState.craftItems[Inventory.goodsSlots[GameState.slotCursor]].getPower();
                                                if (GameState.roles[roleCursor].mp > GameState.roles[roleCursor].maxMp) {
                                                    GameState.roles[roleCursor].mp = GameState.roles[roleCursor].maxMp;
                                                }
                                                Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, GameState.slotCursor, 1, 2);
                                                GameState.state = 20;
                                                break;
                                            }
                                            GameState.state = 23;
                                            break;

                                        case 3:
                                            // Kind 3 refills both hp and mp, and is refused only
                                            // when both are already full.
                                            if (GameState.roles[roleCursor].hp >= GameState.roles[roleCursor].maxHp && GameState.roles[roleCursor].mp >= GameState.roles[roleCursor].maxMp) {
                                                GameState.state = 23;
                                                break;
                                            }
                                            GameState.roles[roleCursor].hp = GameState.roles[roleCursor].maxHp;
                                            GameState.roles[roleCursor].mp = GameState.roles[roleCursor].maxMp;
                                            Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, GameState.slotCursor, 1, 2);
                                            GameState.state = 20;
                                            break;
                                    }
                                }
                            }
                            break;

                        // Back returns to the goods grid with both cursors at 0.
                        case GameState.KEY_RIGHT_SOFT:
                            roleCursor = 0;
                            GameState.slotCursor = 0;
                            GameState.state = 20;
                            return;
                    }
                } else {
                    switch (key) {
                        default:
                            return;

                        case GameState.KEY_UP:
                        case GameState.KEY_DOWN:
                            return;

                        case GameState.KEY_LEFT:
                            GameState.actorIndex = (GameState.actorIndex > 0) ? --GameState.actorIndex : 0;
                            break;

                        case GameState.KEY_RIGHT:
                            // actorIndex stays within the length of GameState.menuItems.
                            GameState.actorIndex = (GameState.actorIndex < GameState.menuItems.length - 1) ? ++GameState.actorIndex : GameState.menuItems.length - 1;
                            break;

                        case GameState.KEY_RIGHT_SOFT:
                            GameState.state = 31;
                            break;
                    }
                }
                return;

            case 23:
                // Any key other than 0 closes the message and returns to the goods grid.
                if (key != 0) {
                    GameState.state = 20;
                }
                return;

            // cursor stops at 0 and at 4. Row 0 closes the whole menu and resets tabIndex, and
            // rows 1 to 4 open state 61, whose content depends on cursor.
            case 60:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_UP:
                        cursor = (cursor != 0) ? cursor - 1 : 0;
                        break;

                    case GameState.KEY_DOWN:
                        cursor = (cursor != 4) ? cursor + 1 : 4;
                        break;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        switch (cursor) {
                            default:
                                break;

                            case 0:
                                tabIndex = 0;
                                GameMap.initBuffer();
                                GameState.actorIndex = 0;
                                GameState.mode = 0;
                                GameState.screenState = 0;
                                break;
                            case 3:
                            case 2:
                            case 1:
                            case 4:
                                GameState.state = 61;
                                break;
                        }
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        GameState.state = 0;
                        return;
                }
                return;

            case 61:
                handleSubKey(key);
                return;

            // Only the right soft key works here. It returns to the wheel before the reward check
            // below.
            case 70:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_RIGHT_SOFT:
                        GameState.state = 0;
                        // Leaving a full gauge fires event 23 + activeGauge (23 to 28). Leaving a
                        // gauge that is not full fires nothing.
                        if (gaugeValues[activeGauge] >= gaugeMax[activeGauge]) {
                            switch (activeGauge) {
                                case 0:
                                    QuestManager.giveReward(23);
                                    break;

                                case 1:
                                    QuestManager.giveReward(24);
                                    break;

                                case 2:
                                    QuestManager.giveReward(25);
                                    break;

                                case 3:
                                    QuestManager.giveReward(26);
                                    break;

                                case 4:
                                    QuestManager.giveReward(27);
                                    break;

                                case 5:
                                    QuestManager.giveReward(28);
                                    break;
                            }
                        }
                        break;
                }
                return;
        }
    }

    /**
     * Draws one name plate per role, 47 px apart from y 79, with a small marker beside each, then
     * the party sprites and a blinking arrow beside BattleScreen.selectedSlot. blinkTick wraps at
     * 16: for 8 frames the arrow is drawn at x 79 from source x 16, for the next 8 at x 83 from
     * source x 0. Exceptions are caught and printed, so a failing draw stops only this panel.
     */
    private void drawSelectActor(Graphics graphics) {
        try {
            for (int i = 0; i < Role.roleTotal; i++) {
                graphics.setClip(0, 0, 240, 240);
                GameResources.drawRegion(graphics, GameResources.fightImages[0], 0, i * 18, 37, 13, 0, 107, 79 + i * 47, 20);
                graphics.setColor(0);
                graphics.fillRect(152, 83 + i * 47, 5, 5);
                graphics.setColor(16240898);
                graphics.fillRect(153, 84 + i * 47, 3, 1);
                graphics.setColor(16312430);
                graphics.fillRect(153, 85 + i * 47, 3, 2);
            }
            // With a single role only the first sprite is drawn; otherwise three sprites at fixed
            // positions about 50 px apart.
            if (Role.roleTotal == 1) {
                GameState.drawPartySprite(graphics, 180, 103, 3);
            } else {
                GameState.drawPartySprite(graphics, 180, 103, 3);
                GameState.drawPartySprite(graphics, 180, 153, 5);
                GameState.drawPartySprite(graphics, 180, 201, 4);
            }
            graphics.setClip(0, 0, 240, 240);
            blinkTick = ++blinkTick >= 16 ? 0 : blinkTick;
            if (blinkTick % 16 < 8) {
                MenuScreen.drawLabeledIcon(graphics, 5, 79, 76 + BattleScreen.selectedSlot * 47, 3, GameResources.arrowImages[3], GameResources.arrowImages[4], 16, 0, 16, 17, 3, 5, 7);
            } else {
                MenuScreen.drawLabeledIcon(graphics, 5, 83, 76 + BattleScreen.selectedSlot * 47, 3, GameResources.arrowImages[3], GameResources.arrowImages[4], 0, 0, 16, 17, 3, 5, 7);
            }
        } catch (Exception ex) {
            System.out.println("drawSelectActor  error " + ex);
        }
    }

    /**
     * Keys for state 31. For tabs other than 2, up and down move BattleScreen.selectedSlot within
     * the roles present (tab 1 also moves GameState.roleIndex), and the confirm key opens the
     * tab's panel: 30 for tab 0, 10 for tab 1 and 40 for tab 3. Tab 2 picks the goods or material
     * page and builds the list the item panel uses.
     */
    private void handleFormationKey(int key) {
        if (tabIndex != 2) {
            switch (key) {
                case GameState.KEY_UP:
                    if (tabIndex == 1) {
                        GameState.roleIndex = (GameState.roleIndex != 0) ? --GameState.roleIndex : 0;
                        BattleScreen.selectedSlot = (BattleScreen.selectedSlot != 0) ? --BattleScreen.selectedSlot : 0;
                        return;
                    }
                    BattleScreen.selectedSlot = (BattleScreen.selectedSlot != 0) ? --BattleScreen.selectedSlot : 0;
                    return;

                case GameState.KEY_DOWN:
                    if (tabIndex == 1) {
                        GameState.roleIndex = (GameState.roleIndex != Role.roleTotal - 1) ? ++GameState.roleIndex : Role.roleTotal - 1;
                        BattleScreen.selectedSlot = (BattleScreen.selectedSlot != Role.roleTotal - 1) ? ++BattleScreen.selectedSlot : Role.roleTotal - 1;
                        return;
                    }
                    BattleScreen.selectedSlot = (BattleScreen.selectedSlot != Role.roleTotal - 1) ? ++BattleScreen.selectedSlot : Role.roleTotal - 1;
                    return;

                case GameState.KEY_FIRE:
                case GameState.KEY_LEFT_SOFT:
                    switch (tabIndex) {
                        case 0:
                            GameState.setState(30);
                            return;
                        case 1:
                            GameState.setState(10);
                            return;
                        case 3:
                            GameResources.playSound(39);
                            GameState.setState(40);
                            return;
                        default:
                            return;
                    }

                // Back goes to pendingState when the menu was opened from the map, and to the
                // wheel otherwise.
                case GameState.KEY_RIGHT_SOFT:
                    if (GameState.pendingMove) {
                        GameState.screenState = GameState.pendingState;
                        GameState.pendingState = -1;
                        GameState.pendingMove = false;
                        return;
                    }
                    GameState.state = 0;
                    break;

                default:
                    break;
            }
            return;
        }
        switch (key) {
            // Left always ends on page 0 and right on page 2. Both clear the grid cursors so the
            // new page starts at cell 0.
            case GameState.KEY_LEFT:
                GameState.slotCursor = 0;
                GameState.subCursor = 0;
                subPage = (subPage > 0) ? subPage - 1 : 2;
                subPage = 0;
                return;

            case GameState.KEY_RIGHT:
                GameState.slotCursor = 0;
                GameState.subCursor = 0;
                subPage = (subPage >= 2) ? 0 : subPage + 1;
                subPage = 2;
                return;

            case GameState.KEY_FIRE:
            case GameState.KEY_LEFT_SOFT:
                GameResources.playSound(49);
                //把各类装备列表合并成一个列表
                GameState.mergedList = new byte[Inventory.countCat3 + Inventory.countCat4 + Inventory.countCat7 + Inventory.countCat5 + Inventory.countCat6 + Inventory.countCat2];
                // The six equipment lists are copied in the order 5, 6, 7, 4, 3, 2, each at the
                // sum of the counts before it. With counts 2, 1, 0, 3, 1, 2 the list has 9
                // entries, and category 4 starts at 3, category 3 at 6 and category 2 at 7. Each
                // countCatN must be current, as it sets both the length copied and the later
                // offsets.
                System.arraycopy(Inventory.slotsCat5, 0, GameState.mergedList, 0, Inventory.countCat5);
                System.arraycopy(Inventory.slotsCat6, 0, GameState.mergedList, Inventory.countCat5, Inventory.countCat6);
                System.arraycopy(Inventory.slotsCat7, 0, GameState.mergedList, Inventory.countCat5 + Inventory.countCat6, Inventory.countCat7);
                System.arraycopy(Inventory.slotsCat4, 0, GameState.mergedList, Inventory.countCat7 + Inventory.countCat5 + Inventory.countCat6, Inventory.countCat4);
                System.arraycopy(Inventory.slotsCat3, 0, GameState.mergedList, Inventory.countCat4 + Inventory.countCat7 + Inventory.countCat5 + Inventory.countCat6, Inventory.countCat3);
                System.arraycopy(Inventory.slotsCat2, 0, GameState.mergedList, Inventory.countCat3 + Inventory.countCat4 + Inventory.countCat7 + Inventory.countCat5 + Inventory.countCat6, Inventory.countCat2);
                Inventory.goodsCount = Inventory.countOf(Inventory.goodsSlots);
                GameState.setupList(0, 6, GameState.mergedList.length);
                GameState.setState(20);
                return;

            case GameState.KEY_RIGHT_SOFT:
                // Opened by key 7 (pendingMove), back goes straight back to the map.
                if (GameState.pendingMove) {
                    GameState.screenState = GameState.pendingState;
                    GameState.pendingState = -1;
                    GameState.pendingMove = false;
                    return;
                }
                GameState.state = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Keys for state 61, dispatched on cursor, the system row opened from state 60. Row 0 ignores
     * keys, and rows 1 to 4 are saving, music, help and quit. Each back path sets mode 0 and
     * actorIndex 0 before returning to state 60.
     */
    private void handleSubKey(int key) {
        switch (cursor) {
            default:
                break;
            case 0:
                return;
            case 1:
                // pageMode 0 browses the three save slots through actorIndex, from 0 to 2.
                // Confirming opens the confirm box, pageMode 3, with choice 0 preselected.
                if (GameState.pageMode == 0) {
                    switch (key) {
                        default:
                            return;
                        case GameState.KEY_LEFT:
                            GameState.actorIndex = (GameState.actorIndex != 0) ? --GameState.actorIndex : 0;
                            break;
                        case GameState.KEY_RIGHT:
                            GameState.actorIndex = (GameState.actorIndex != 2) ? ++GameState.actorIndex : 2;
                            break;
                        case GameState.KEY_FIRE:
                        case GameState.KEY_LEFT_SOFT:
                            GameState.pageMode = 3;
                            GameState.confirmChoice = 0;
                            break;
                        case GameState.KEY_RIGHT_SOFT:
                            GameState.mode = 0;
                            GameState.actorIndex = 0;
                            GameState.setState(60);
                            break;
                    }
                    return;
                }
                if (GameState.pageMode == 3) {
                    switch (key) {
                        default:
                            return;
                        case GameState.KEY_LEFT:
                        case GameState.KEY_RIGHT:
                            // Toggles between choice 0 and choice 1. Choice 0 confirms and saves to
                            // slot actorIndex.
                            GameState.confirmChoice = GameState.confirmChoice != 0 ? 0 : 1;
                            break;
                        case GameState.KEY_FIRE:
                        case GameState.KEY_LEFT_SOFT:
                            // Saving resets actorIndex to 0, and choice 1 only closes the box.
                            if (GameState.confirmChoice == 0) {
                                GameState.saveToSlot(GameState.actorIndex);
                                GameState.actorIndex = 0;
                            } else {
                                GameState.pageMode = 0;
                            }
                            break;
                        case GameState.KEY_RIGHT_SOFT:
                            GameState.pageMode = 0;
                            break;
                    }
                    return;
                }
                // Any other pageMode, such as 1 whose message paint shows, is dismissed by any key
                // other than 0.
                if (key != 0) {
                    GameState.pageMode = 0;
                }
                return;

            case 2:
                switch (key) {
                    default:
                        return;

                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // The flag and the player are switched together. Turning music on starts
                        // GameState.musicTrack again.
                        if (GameResources.musicOn) {
                            GameResources.musicOn = false;
                            GameResources.stopMusic();
                        } else {
                            GameResources.musicOn = true;
                            GameResources.startMusicTrack(GameState.musicTrack);
                        }
                        break;

                    case GameState.KEY_RIGHT_SOFT:
                        GameState.mode = 0;
                        GameState.actorIndex = 0;
                        GameState.setState(60);
                        break;
                }
                return;

            case 3:
                // The scroll amount is read from GameState.keys[3], not from key. paint then
                // clamps it to the valid range.
                switch (GameState.keys[3]) {
                    default:
                        return;

                    case 1:
                        scroll += 20;
                        return;

                    case 2:
                        scroll -= 20;
                        return;

                    case 8192:
                        GameState.mode = 0;
                        GameState.actorIndex = 0;
                        GameState.setState(60);
                        return;
                }

            // Confirming resets the menu cursor, mode, GameResources.tickCounter, cursorY,
            // screenMode, state and GameMap.cameraMode, then runs GameState.handleEvent(3). Back
            // returns to state 60.
            case 4:
                switch (key) {
                    default:
                        break;
                    case GameState.KEY_RIGHT_SOFT:
                        GameState.mode = 0;
                        GameState.actorIndex = 0;
                        GameState.setState(60);
                        return;
                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        cursor = 0;
                        GameState.mode = 0;
                        GameResources.tickCounter = 0;
                        GameState.cursorY = 0;
                        GameState.screenMode = 0;
                        GameState.state = 0;
                        GameMap.cameraMode = 0;
                        GameState.handleEvent(3);
                        return;
                }
                return;
        }
    }

    /**
     * Draws the four equipment rows of the role in BattleScreen.selectedSlot: an icon, the item
     * name or an empty-row text, and, for the row at GameState.equipCursor, a scrolling
     * description. The icon of row 0 depends on the role, and rows 1 to 3 use fixed icons.
     */
    private static void drawPartyPanel(Graphics graphics) {
        graphics.setClip(0, 100, 240, 240);
        graphics.setClip(0, 0, 240, 240);
        // Source x, y in gameMenuImages[4] of 16 px icons. Entries 0, 4 and 5 are the row 0 icons
        // for roles 0, 1 and 2, and entries 1 to 3 are those of rows 1 to 3.
        int icons[][] = {{16, 128}, {32, 128}, {0, 144}, {16, 144}, {32, 144}, {0, 160}};
        SceneRenderer.drawRectGrid(graphics, 38, 64, 164, 27, 1, 4, 33, 0, 0xffffff, 2384759);
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                switch (BattleScreen.selectedSlot) {
                    case 0:
                        GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], icons[0][0], icons[0][1], 16, 16, 0, 66, 68, 20);
                        break;
                    case 1:
                        GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], icons[4][0], icons[4][1], 16, 16, 0, 66, 68, 20);
                        break;
                    case 2:
                        GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], icons[5][0], icons[5][1], 16, 16, 0, 66, 68, 20);
                        break;
                }
            } else {
                // Rows 1 to 3 put their icon at y 66 + 34 * i, that is 100, 134 and 168.
                GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], icons[i][0], icons[i][1], 16, 16, 0, 66, 68 - 5 + i * 35 + 3 - i, 20);
            }
        }

        for (int i = 0; i < 4; i++) {
            int color;
            if (i == GameState.equipCursor) {
                color = 0xffff;
            } else {
                color = 1736828;
            }
            // Row text sits at y 69 + 33 * i: 69, 102, 135 and 168.
            if (Inventory.equippedSlots[BattleScreen.selectedSlot][i] == -1) {
                graphics.setClip(0, 0, 240, 320);
                GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 170), 98, 70 + (i << 5) + (i - 3) + 2, color, 20);
            } else {
                Item item = GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][i]];
                GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(item.getTextGroup(), item.getTextId()), 98, 70 + (i << 5) + (i - 3) + 2, color, 20);
                if (i == GameState.equipCursor) {
                    // The description group follows the row: 9 + selectedSlot for the weapon, and
                    // 12, 13 and 14 for rows 1 to 3, the same groups drawEquipPanel passes for
                    // categories 4, 3 and 2. The weapon line also starts with text 171 and the
                    // item's getKind, the value state 12 stores as weaponAttack.
                    switch (i) {
                        case 0:
                            switch (BattleScreen.selectedSlot) {
                                default:
                                    break;
                                case 0:
                                    // Showing the weapon row also sets ShopScreen.category to the
                                    // weapon category for the role (5, 6 or 7). The unequip
                                    // handler in state 13 reads that value.
                                    ShopScreen.category = 5;
                                    break;
                                case 1:
                                    ShopScreen.category = 6;
                                    break;
                                case 2:
                                    ShopScreen.category = 7;
                                    break;
                            }
                            int textId = GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].getTextId();
                            GameResources.drawScrollingText(graphics, SceneRenderer.getText(76, 171) + GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][0]].getKind() + " " + SceneRenderer.getText(9 + BattleScreen.selectedSlot, textId), 45, 190, 164, 3407864);
                            break;
                        case 1:
                            GameResources.drawScrollingText(graphics, SceneRenderer.getText(12, GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][1]].getTextId()), 45, 190, 164, 3407864);
                            break;
                        case 2:
                            GameResources.drawScrollingText(graphics, SceneRenderer.getText(13, GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][2]].getTextId()), 45, 190, 164, 3407864);
                            break;
                        case 3:
                            GameResources.drawScrollingText(graphics, SceneRenderer.getText(14, GameState.weapons[Inventory.equippedSlots[BattleScreen.selectedSlot][3]].getTextId()), 45, 190, 164, 3407864);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Advances only the active gauge and caps it at its gaugeMax. When activeGauge is -1,
     * nothing changes.
     */
    public static void tickGauges() {
        switch (activeGauge) {
            // Each of gauges 0 to 4 rises by one per call, so gauge 0 with gaugeMax 5 is full
            // after 5 calls.
            case 0:
                gaugeValues[0]++;
                if (gaugeValues[0] > gaugeMax[0]) {
                    gaugeValues[0] = gaugeMax[0];
                }
                break;
            case 1:
                gaugeValues[1]++;
                if (gaugeValues[1] > gaugeMax[1]) {
                    gaugeValues[1] = gaugeMax[1];
                }
                break;
            case 2:
                gaugeValues[2]++;
                if (gaugeValues[2] > gaugeMax[2]) {
                    gaugeValues[2] = gaugeMax[2];
                }
                break;
            case 3:
                gaugeValues[3]++;
                if (gaugeValues[3] > gaugeMax[3]) {
                    gaugeValues[3] = gaugeMax[3];
                }
                break;
            case 4:
                gaugeValues[4]++;
                if (gaugeValues[4] > gaugeMax[4]) {
                    gaugeValues[4] = gaugeMax[4];
                }
                break;
            case 5:
                //每300次调用增加一次
                gauge5Ticks = gauge5Ticks != 299 ? gauge5Ticks + 1 : 0;
                if (gauge5Ticks == 0) {
                    gaugeValues[5]++;
                }
                if (gaugeValues[5] > gaugeMax[5]) {
                    gaugeValues[5] = gaugeMax[5];
                }
                break;
        }
    }

    /**
     * Clears the active and pending gauge and zeroes every value. gaugeUsed and usedCount are
     * kept, so the next pickGauge still avoids gauges already used in this round.
     */
    static void resetGauges() {
        activeGauge = -1;
        pendingGauge = -1;
        for (int i = 0; i < gaugeValues.length; i++) {
            gaugeValues[i] = 0;
        }

    }

    /**
     * Chooses the gauge for the task tab when none is pending. Each pass zeroes all values. While
     * fewer than six gauges are used, it draws one at random, and if that one was used already it
     * takes the first unused gauge from the same half (0 to 2 or 3 to 5), then from the other
     * half. With gauges 0, 1 and 2 used and a draw of 1, nothing is free in 0 to 2, so gauge 3 is
     * taken.
     */
    private void pickGauge() {
        while (pendingGauge == -1) {
            for (int i = 0; i < gaugeValues.length; i++) {
                gaugeValues[i] = 0;
            }

            // before is compared with usedCount after a search to tell whether that search took a
            // gauge.
            int before = usedCount;
            if (usedCount < gaugeUsed.length) {
                // The result indexes gaugeUsed, so it must lie in 0 to 5. pendingGauge keeps this
                // random pick even when a fallback below chooses another activeGauge. Since
                // pendingGauge is then no longer -1, the while loop ends after one pass.
                pendingGauge = GameResources.randomInt(0, 5);
                if (gaugeUsed[pendingGauge] == -1) {
                    usedCount++;
                    gaugeUsed[pendingGauge] = (byte) pendingGauge;
                    activeGauge = pendingGauge;
                } else if (pendingGauge < 3) {
                    for (int ii = 0; ii < 3; ii++) {
                        if (gaugeUsed[ii] == -1) {
                            usedCount++;
                            activeGauge = gaugeUsed[ii] = (byte) ii;
                            break;
                        }
                    }
                    if (before != usedCount) {
                        return;
                    }
                    for (int ii = 3; ii < gaugeUsed.length; ii++) {
                        if (gaugeUsed[ii] == -1) {
                            usedCount++;
                            gaugeUsed[ii] = (byte) ii;
                            activeGauge = ii;
                            return;
                        }
                    }

                } else {
                    for (int ii = 3; ii < gaugeUsed.length; ii++) {
                        if (gaugeUsed[ii] == -1) {
                            usedCount++;
                            gaugeUsed[ii] = (byte) ii;
                            activeGauge = ii;
                            break;
                        }
                    }
                    if (before != usedCount) {
                        return;
                    }
                    for (int ii = 0; ii < 3; ii++) {
                        if (gaugeUsed[ii] == -1) {
                            usedCount++;
                            gaugeUsed[ii] = (byte) ii;
                            activeGauge = ii;
                            return;
                        }
                    }
                }
                return;
            }
            //全部用过后重新开始
            usedCount = 0;
            for (int ii = 0; ii < gaugeUsed.length; ii++) {
                gaugeUsed[ii] = -1;
            }
        }
    }

    /**
     * Draws the 5 by 3 item grid with gold at the top. On page 0 (goods) or page 2 (materials) it
     * adds each item's icon and count, plus the name and description of the item at slotCursor. It
     * sets ShopScreen.category to 0 or 8, which selects the name text group. Page 1 and any other
     * value draw only the empty grid and skip the cursor.
     */
    private void drawItemPanel(Graphics graphics) {
        graphics.setClip(0, 0, 240, 240);
        GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 42), 116, 63, 3407864, 20);
        graphics.setClip(38, 16, 164, 196);
        SceneRenderer.drawRectGrid(graphics, 48, 84, 28, 28, 5, 15, 30, 0, 0xffffff, 2384759);
        GameResources.drawNumber(graphics, GameResources.gold, 155, 65, 7, 7, GameResources.gameMenuImages[2]);

        switch (subPage) {
            default:
                return;
            case 0:
                ShopScreen.category = 0;
                graphics.setClip(0, 0, 240, 240);
                for (int i = 0; i < Inventory.goodsCount; i++) {
                    if (i == GameState.slotCursor) {
                        graphics.setClip(38, 16, 164, 196);
                        GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(ShopScreen.category, GameState.craftItems[Inventory.goodsSlots[i]].getTextId()), 45, 58, 0xffff, 20);
                        GameResources.drawScrollingText(graphics, SceneRenderer.getText(1, GameState.craftItems[Inventory.goodsSlots[GameState.slotCursor]].getTextId()), 49, 190, 164, 0x1ffff);
                    }
                    graphics.setClip(38, 16, 164, 196);
                    // Icons are 16 px tiles in three columns, so icon 7 is read from x 16, y 32.
                    // Cell i sits at x 53 + (i % 5) * 30, y 89 + (i / 5) * 30, so i 6 lands at 83,
                    // 119, with its count drawn at 66 + (i % 5) * 30, 102 + (i / 5) * 30.
                    int icon = GameState.craftItems[Inventory.goodsSlots[i]].getIconId();
                    GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], icon % 3 << 4, icon / 3 << 4, 16, 16, 0, 45 + i % 5 * 30 + 8, 81 + i / 5 * 30 + 8, 20);
                    GameResources.drawNumberRight(graphics, GameState.craftItems[Inventory.goodsSlots[i]].count, 66 + i % 5 * 30, 102 + i / 5 * 30, 7, 7, GameResources.gameMenuImages[2]);
                }
                graphics.setClip(0, 0, 240, 240);
                break;

            case 1:
                return;

            case 2:
                ShopScreen.category = 8;
                graphics.setClip(0, 0, 240, 240);
                for (int i = 0; i < Inventory.countCat8; i++) {
                    if (i == GameState.slotCursor) {
                        GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(ShopScreen.category, GameState.materials[Inventory.slotsCat8[i]].getTextId()), 45, 58, 0xffff, 20);
                        GameResources.drawScrollingText(graphics, SceneRenderer.getText(21, GameState.materials[Inventory.slotsCat8[i]].getTextId()), 49, 190, 164, 0x1ffff);
                    }
                    int icon;
                    // Icon ids above 20 come from gameMenuImages[4], and the rest from gameMenuImages[3].
                    if ((icon = GameState.materials[Inventory.slotsCat8[i]].getIconId()) > 20) {
                        graphics.setClip(0, 0, 240, 240);
                        GameResources.drawRegion(graphics, GameResources.gameMenuImages[4], 16 * (icon % 3), icon / 3 << 4, 16, 16, 0, 45 + i % 5 * 30 + 8, 81 + i / 5 * 30 + 8, 20);
                    } else {
                        GameResources.drawRegion(graphics, GameResources.gameMenuImages[3], 16 * (icon % 3), icon / 3 << 4, 16, 16, 0, 45 + i % 5 * 30 + 8, 81 + i / 5 * 30 + 8, 20);
                    }
                    GameResources.drawNumberRight(graphics, GameState.materials[Inventory.slotsCat8[i]].count, 66 + i % 5 * 30, 102 + i / 5 * 30, 7, 7, GameResources.gameMenuImages[2]);
                    graphics.setClip(0, 0, 240, 240);
                }
                break;
        }
        ShopScreen.drawCursor(graphics, GameState.slotCursor, 30, 30);
    }

    /**
     * Stacked two-row prompt used by states 12 and 22, marked by GameState.confirmCursor.
     */
    private static void drawConfirm(Graphics graphics) {
        drawYesNoButtons(graphics, GameState.font, SceneRenderer.getText(76, 76), SceneRenderer.getText(76, 74), 97, 94, 30, GameState.confirmCursor, GameResources.gameMenuImages[5], 1);
    }

    /**
     * Draws one page of a category list: the name and scrolling description of the item at cursor,
     * then the icons of the 15-cell page that holds cursor. list holds indexes into
     * GameState.weapons and count says how many are valid. Count 0 draws nothing, and a cursor at
     * or past count skips the text but still draws the page. For categories 5 and up the
     * description starts with text 171 and the item's getKind.
     */
    private static void drawItemGrid(Graphics graphics, int cursor, int count, int descSection, byte[] list, Image image) {
        if (count > 0) {
            if (cursor < count) {
                int textId = GameState.weapons[list[cursor]].getTextId();
                if (ShopScreen.category >= 5) {
                    GameResources.drawScrollingText(graphics, SceneRenderer.getText(76, 171) + GameState.weapons[list[cursor]].getKind() + " " + SceneRenderer.getText(descSection, textId), 45, 190, 164, 3407864);
                } else {
                    GameResources.drawScrollingText(graphics, SceneRenderer.getText(descSection, textId), 45, 190, 164, 3407864);
                }
                GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(ShopScreen.category, textId), 52, 63, 3407864, 20);
            }
            graphics.setClip(38, 16, 164, 196);
            //每页显示15个
            for (int i = 0 + cursor / 15 * 15; i < 15 + cursor / 15 * 15 && i < count; i++) {
                int icon = GameState.weapons[list[i]].getIconId();
                // Later pages are shifted up by 90 px (three rows) per page. With cursor 16, item 15
                // lands at 81 + 90 + 8 - 90 = 89.
                GameResources.drawRegion(graphics, image, icon % 3 << 4, icon / 3 << 4, 16, 16, 0, 45 + i % 5 * 30 + 8, 81 + i / 5 * 30 + 8 - cursor / 15 * 90, 20);
            }
        }
    }

    /**
     * Draws the grid and cursor for ShopScreen.category, then its items through drawItemGrid with
     * that category's description group: 14, 13 and 12 for categories 2, 3 and 4, and 9, 10 and 11
     * for 5, 6 and 7. It sets subPage to 1 on every call, which the state 31 item chooser turns
     * back into 0.
     */
    private void drawEquipPanel(Graphics graphics) {
        subPage = 1;
        graphics.setClip(0, 0, 240, 240);
        SceneRenderer.drawRectGrid(graphics, 48, 84, 28, 28, 5, 15, 30, 0, 0xffffff, 2384759);
        switch (ShopScreen.category) {
            default:
                break;
            case 2:
                ShopScreen.drawCursor(graphics, GameState.cursorCat2, 30, 30);
                break;
            case 3:
                ShopScreen.drawCursor(graphics, GameState.cursorCat3, 30, 30);
                break;
            case 4:
                ShopScreen.drawCursor(graphics, GameState.cursorCat4, 30, 30);
                break;
            case 5:
                ShopScreen.drawCursor(graphics, GameState.cursorCat5, 30, 30);
                break;
            case 6:
                ShopScreen.drawCursor(graphics, GameState.cursorCat6, 30, 30);
                break;
            case 7:
                ShopScreen.drawCursor(graphics, GameState.cursorCat7, 30, 30);
                break;
        }
        graphics.setClip(38, 16, 164, 196);
        switch (ShopScreen.category) {
            default:
                break;
            case 2:
                drawItemGrid(graphics, GameState.cursorCat2, Inventory.countCat2, 14, Inventory.slotsCat2, GameResources.gameMenuImages[4]);
                break;

            case 3:
                drawItemGrid(graphics, GameState.cursorCat3, Inventory.countCat3, 13, Inventory.slotsCat3, GameResources.gameMenuImages[4]);
                break;

            case 4:
                drawItemGrid(graphics, GameState.cursorCat4, Inventory.countCat4, 12, Inventory.slotsCat4, GameResources.gameMenuImages[4]);
                break;

            case 5:
                drawItemGrid(graphics, GameState.cursorCat5, Inventory.countCat5, 9, Inventory.slotsCat5, GameResources.gameMenuImages[4]);
                break;

            case 6:
                drawItemGrid(graphics, GameState.cursorCat6, Inventory.countCat6, 10, Inventory.slotsCat6, GameResources.gameMenuImages[4]);
                break;

            case 7:
                drawItemGrid(graphics, GameState.cursorCat7, Inventory.countCat7, 11, Inventory.slotsCat7, GameResources.gameMenuImages[4]);
                break;
        }
        graphics.setClip(0, 0, 240, 240);
    }

    /**
     * Draws the menu frame and five wheel icons, and the tab title while in state 0. Slot s shows
     * icon (tabIndex + s + 4) % 7, so the middle slot 3 shows icon tabIndex: with tabIndex 2,
     * slots 1 to 5 show icons 0 to 4. During a slide each icon starts from the neighbouring slot
     * and is placed at from + (to - from) / slideStep.
     */
    private void drawWheel(Graphics graphics) {
        SceneRenderer.drawNineSlice(graphics, 32, 10, 176, 208, GameResources.optionImages[0], GameResources.optionImages[1], GameResources.optionImages[2]);
        graphics.setClip(38, 16, 164, 196);
        int slot = -1;
        // At rest, slots 0 and 6 are not drawn.
        if (slideStep == 1) {
            for (int i = 0 + tabIndex; i < 7 + tabIndex; i++) {
                if (++slot != 0 && slot != 6) {
                    GameResources.drawRegion(graphics, GameResources.gameMenuImages[0], wheelIcons[(i + 7 - 3) % 7][0], wheelIcons[(i + 7 - 3) % 7][1], 27, 27, 0, wheelPositions[slot][0], wheelPositions[slot][1], 20);
                }
            }

        } else {
            //滑动动画：在相邻位置之间插值
            slideStep--;
            // slideStep is lowered before drawing, so the four frames divide by 4, 3, 2 and 1, and
            // the last one lands exactly on the slot. Moving into slot 3 from slot 2, x goes 78,
            // 81, 88, then 107.
            for (int i = 0 + tabIndex; i < 7 + tabIndex; i++) {
                slot++;
                // slideDir 1 follows key 8 (tabIndex went down), so icons come from the slot on
                // the left. Slot 0 has no left neighbour and is skipped.
                if (slideDir == 1 && slot != 0) {
                    graphics.setClip(38, 16, 164, 196);
                    GameResources.drawRegion(graphics, GameResources.gameMenuImages[0], wheelIcons[(i + 7 - 3) % 7][0], wheelIcons[(i + 7 - 3) % 7][1], 27, 27, 0, wheelPositions[slot - 1][0] + (wheelPositions[slot][0] - wheelPositions[slot - 1][0]) / slideStep, wheelPositions[slot - 1][1] + (wheelPositions[slot][1] - wheelPositions[slot - 1][1]) / slideStep, 20);
                }
                // slideDir 2 follows key 4 (tabIndex went up), so icons come from the slot on the
                // right. Slot 6 has no right neighbour and is skipped.
                if (slideDir == 2 && slot != 6) {
                    graphics.setClip(38, 16, 164, 196);
                    GameResources.drawRegion(graphics, GameResources.gameMenuImages[0], wheelIcons[(i + 7 - 3) % 7][0], wheelIcons[(i + 7 - 3) % 7][1], 27, 27, 0, wheelPositions[slot + 1][0] + (wheelPositions[slot][0] - wheelPositions[slot + 1][0]) / slideStep, wheelPositions[slot + 1][1] + (wheelPositions[slot][1] - wheelPositions[slot + 1][1]) / slideStep, 20);
                }
            }

        }
        String titles[] = GameState.textTable[24];
        // The title box appears only on the wheel itself, not under the sub panels.
        if (GameState.state == 0) {
            MenuScreen.drawBothPanels(graphics, 45, 64, 180, 64);
            GameResources.drawShadowTextCentered(graphics, titles[tabIndex], 120, 65, 3407864, 17);
        }
        graphics.setClip(0, 0, 240, 240);

    }

    /**
     * Same plates and sprites as drawSelectActor, but the blinking arrow follows roleCursor and
     * stays at x 79, only switching its source frame every 8 paints. It is drawn while a goods
     * item waits for a target role in state 30 and behind the state 23 message. Exceptions are
     * caught and printed.
     */
    private void drawRoleState(Graphics graphics) {
        try {
            graphics.setClip(0, 0, 240, 240);
            for (int i = 0; i < Role.roleTotal; i++) {
                GameResources.drawRegion(graphics, GameResources.fightImages[0], 0, i * 18, 37, 13, 0, 107, 79 + i * 47, 20);
                graphics.setColor(0);
                graphics.fillRect(152, 83 + i * 47, 5, 5);
                graphics.setColor(16240898);
                graphics.fillRect(153, 84 + i * 47, 3, 1);
                graphics.setColor(16312430);
                graphics.fillRect(153, 85 + i * 47, 3, 2);

            }
            if (Role.roleTotal == 1) {
                GameState.drawPartySprite(graphics, 180, 103, 3);
            } else {
                GameState.drawPartySprite(graphics, 180, 103, 3);
                GameState.drawPartySprite(graphics, 180, 153, 5);
                GameState.drawPartySprite(graphics, 180, 201, 4);
            }
            graphics.setClip(0, 0, 240, 240);
            blinkTick = ++blinkTick >= 16 ? 0 : blinkTick;
            if (blinkTick % 16 < 8) {
                MenuScreen.drawLabeledIcon(graphics, 5, 79, 76 + roleCursor * 47, 3, GameResources.arrowImages[3], GameResources.arrowImages[4], 16, 0, 16, 17, 3, 5, 7);
            } else {
                MenuScreen.drawLabeledIcon(graphics, 5, 79, 76 + roleCursor * 47, 3, GameResources.arrowImages[3], GameResources.arrowImages[4], 0, 0, 16, 17, 3, 5, 7);
            }

        } catch (Exception ex) {
            System.out.println("drawRoleState error " + ex);
        }
    }

    /**
     * Lists the stats of the role in BattleScreen.selectedSlot, one row per name in textTable[23],
     * 20 px apart from y 63. Attack and defense are totals of the base value and the bonuses the
     * equipment handlers set. Anchor 24 is TOP | RIGHT in MIDP Graphics, so values end at x 157 or
     * x 186, and rows 1 to 3 add a slash and the max after the value.
     */
    private static void drawPropertyInfo(Graphics graphics) {
        try {
            graphics.setClip(0, 100, 240, 240);
            int r = BattleScreen.selectedSlot;
            // The stats order must match textTable[23]. Rows 1 to 3 (exp, hp, mp) also print their
            // max from maxStats[i - 1].
            int stats[] = new int[]{
                    GameState.roles[r].level, GameState.roles[r].exp, GameState.roles[r].hp, GameState.roles[r].mp, GameState.roles[r].attack + GameState.roles[r].weaponAttack + GameState.roles[r].attackBuff, GameState.roles[r].defense + GameState.roles[r].armorBonus + GameState.roles[r].guardBonus + GameState.roles[r].defenseBonus, GameState.roles[r].speed};
            int maxStats[] = new int[]{
                    GameState.roles[r].maxExp, GameState.roles[r].maxHp, GameState.roles[r].maxMp};
            graphics.setClip(0, 0, 240, 240);
            graphics.setColor(14075852);
            String statNames[] = GameState.textTable[23];
            for (int i = 0; i < statNames.length; i++)
                if (i > 0 && i <= 3) {
                    graphics.drawString(statNames[i], 52, 103 + i * 20 - 40, 20);
                    graphics.drawString(stats[i] + "", 157, 103 + i * 20 - 40, 24);
                    graphics.drawString("/", 159, 103 + i * 20 - 40, 20);
                    graphics.drawString(maxStats[i - 1] + "", 166, 103 + i * 20 - 40, 20);
                } else {
                    graphics.drawString(statNames[i], 52, 103 + i * 20 - 40, 20);
                    graphics.drawString(stats[i] + "", 186, 103 + i * 20 - 40, 24);
                }

            graphics.setClip(38, 16, 164, 196);
        } catch (Exception ex) {
            System.out.println("drawPropretyInfo" + ex);
        }
    }

    //用线段绘制数码管样式的数字
    private static void drawDigits(Graphics g, int x, int y, int value, int digits, int anchor) {
        // Digits are drawn right to left, 5 px apart, and x1 starts at the last digit, x + 5 *
        // (length - 1). For value 42 at x 125, the 2 is drawn at x 130 and the 4 at x 125.
        String s = "" + value;
        short segW = 3;
        short segH = 3;
        int x1 = x + 5 * (s.length() - 1);
        // Seven line segments of a 3 by 6 px digit at x1, in this order: top, upper left, upper
        // right, middle, lower left, lower right, bottom.
        int segments[][] = {
                {
                        x1, y, x1 + segW, y
                }, {
                x1, y, x1, y + segH
        }, {
                x1 + segW, y, x1 + segW, y + segH
        }, {
                x1, y + segH, x1 + segW, y + segH
        }, {
                x1, y + segH, x1, y + segH + segH
        }, {
                x1 + segW, y + segH, x1 + segW, y + segH + segH
        }, {
                x1, y + 2 * segH, x1 + segW, y + 2 * segH
        }
        };
        // Row d lists the indexes into segments that are drawn for digit d.
        byte digitSegments[][] = {
                {
                        0, 1, 2, 4, 5, 6
                }, {
                2, 5
        }, {
                0, 2, 3, 4, 6
        }, {
                0, 2, 3, 5, 6
        }, {
                1, 2, 3, 5
        }, {
                0, 1, 3, 5, 6
        }, {
                0, 1, 3, 4, 5, 6
        }, {
                0, 2, 5
        }, {
                0, 1, 2, 3, 4, 5, 6
        }, {
                0, 1, 2, 3, 5, 6
        }
        };

        // Each pass clips to the 4 by 9 cell at x1, draws the lowest digit with every segment
        // shifted left by pos * 5, then drops that digit. value % 10 indexes digitSegments, so
        // value must be zero or more.
        for (int pos = 0; pos < s.length(); pos++) {
            g.setClip(x1, y, 4, 9);
            for (int seg = 0; seg < digitSegments[value % 10].length; seg++)
                g.drawLine(segments[digitSegments[value % 10][seg]][0] - pos * 5, segments[digitSegments[value % 10][seg]][1], segments[digitSegments[value % 10][seg]][2] - pos * 5, segments[digitSegments[value % 10][seg]][3]);

            value /= 10;
            x1 -= 5;
        }

    }

    /**
     * Draws the bottom bar for BattleScreen.selectedSlot: exp line, hp and mp bars with their
     * numbers, portrait and level. Nothing is drawn while screenState is 6 or 11. maxHp and maxMp
     * are divisors here and must not be 0.
     */
    public static void drawStatusBar(Graphics graphics) {
        if (GameState.screenState != 6 && GameState.screenState != 11) {
            graphics.setClip(0, 0, 240, 240);
            graphics.setColor(7653287);
            graphics.fillRect(0, 218, 240, 22);
            graphics.setColor(0);
            graphics.fillRect(0, 213, 240, 5);
            graphics.setColor(14735520);
            graphics.drawLine(0, 214, 240, 214);
            graphics.setColor(15354110);
            graphics.drawLine(0, 216, 240, 216);
            // Anchor 36 is BOTTOM | LEFT in MIDP Graphics, so the status image sits just above y
            // 239 at x 247 minus the image width.
            graphics.drawRegion(GameResources.roleStatusImage, 0, 0, 71, 20, 0, 240 - GameResources.roleStatusImage.getWidth() + 7, 239, 36);
            graphics.setClip(0, 0, 240, 240);
            int slot = BattleScreen.selectedSlot;
            //经验条
            graphics.setColor(6028872);
            // Exp bar width is scaled to 239 px: exp 50 of 100 gives 119. maxExp must not be 0.
            graphics.fillRect(0, 216, GameState.roles[slot].exp * 239 / GameState.roles[slot].maxExp, 1);
            graphics.setColor(0);
            // Dots every 8 px from x 7 split the exp line into 30 marks.
            for (int pix = 0; pix < 30; pix++) {
                graphics.fillRect(7 + (pix << 3), 216, 1, 1);
            }

            graphics.setColor(0);
            graphics.fillRect(67, 223, 52, 5);
            graphics.setColor(4593416);
            graphics.fillRect(68, 224, 50, 3);
            graphics.setColor(16723460);
            // Bars are 50 px long, so hp 30 of 60 fills 25. The lighter one-pixel line is drawn
            // over the same length.
            graphics.fillRect(68, 224, GameState.roles[slot].hp * 50 / GameState.roles[slot].maxHp, 3);
            graphics.setColor(16745579);
            graphics.fillRect(68, 225, GameState.roles[slot].hp * 50 / GameState.roles[slot].maxHp, 1);
            graphics.setColor(0);
            graphics.fillRect(67, 232, 52, 5);
            graphics.setColor(141094);
            graphics.fillRect(68, 233, 50, 3);
            graphics.setColor(39316);
            graphics.fillRect(68, 233, GameState.roles[slot].mp * 50 / GameState.roles[slot].maxMp, 3);
            graphics.setColor(65526);
            graphics.fillRect(68, 234, GameState.roles[slot].mp * 50 / GameState.roles[slot].maxMp, 1);
            graphics.setColor(0);
            // Current and max values are drawn with drawDigits, with a separator image between
            // them at x 140.
            drawDigits(graphics, 125, 223, GameState.roles[slot].hp, 3, 20);
            graphics.setClip(0, 0, 240, 240);
            graphics.drawRegion(GameResources.roleStatusImage, 71, 0, 7, 7, 0, 140, 223, 20);
            drawDigits(graphics, 146, 223, GameState.roles[slot].maxHp, 3, 20);
            drawDigits(graphics, 125, 233, GameState.roles[slot].mp, 3, 20);
            graphics.setClip(0, 0, 240, 240);
            graphics.drawRegion(GameResources.roleStatusImage, 71, 0, 7, 7, 0, 140, 233, 20);
            drawDigits(graphics, 146, 233, GameState.roles[slot].maxMp, 3, 20);
            graphics.setClip(0, 0, 240, 240);
            // The portrait row is slot / 2 * 16 in fightImages[0]: slots 0 and 1 use row 0, and
            // slot 2 uses row 16.
            GameResources.drawRegion(graphics, GameResources.fightImages[0], 0, slot / 2 << 4, 37, 16, 0, 29, 223, 20);
            graphics.setColor(0);
            graphics.drawString(SceneRenderer.getText(76, 82), 11, 222, 17);
            drawDigits(graphics, 19, 226, GameState.roles[slot].level, 3, 20);
            graphics.setClip(0, 0, 240, 240);
        }
    }

    /**
     * Draws two labelled boxes, side by side gap px apart for mode 0 or stacked gap px apart for
     * mode 1, then drawTextBox with label1 on the box that is not selected. Any other mode draws
     * nothing.
     */
    public static void drawYesNoButtons(Graphics graphics, Font font, String label1, String label2, int x, int y, int gap, int selected, Image image, int mode) {
        graphics.setClip(0, 0, 240, 240);
        switch (mode) {
            default:
                break;
            case 0:
                SceneRenderer.drawLabelBox(graphics, label1, font, x, y);
                SceneRenderer.drawLabelBox(graphics, label2, font, x + gap, y);
                if (selected == 0) {
                    SceneRenderer.drawTextBox(graphics, label1, x + gap * 1, y, image);
                } else {
                    SceneRenderer.drawTextBox(graphics, label1, x, y, image);
                }
                return;

            case 1:
                SceneRenderer.drawLabelBox(graphics, label1, font, x, y);
                SceneRenderer.drawLabelBox(graphics, label2, font, x, y + gap);
                if (selected == 0) {
                    SceneRenderer.drawTextBox(graphics, label1, x, y + gap * 1, image);
                } else {
                    SceneRenderer.drawTextBox(graphics, label1, x, y, image);
                }
                break;
        }
    }

}
