/*
 * Draws the game's 240 by 240 pixel interface pieces: framed boxes built from corner, border and
 * fill images, a side panel showing where the current map sits in its tier, a message box that
 * grows open, a battle panel, a hint box, a stage-title banner and small rectangle helpers. Most
 * drawing goes through drawFramedBox and drawNineSlice, which tile images with tileStrip and
 * tileFill and leave the inner area in panelRect or dialogRect for text placement. updateTriggers
 * checks triggerTable against quest states and can open a dialog, switch screen or raise a timed
 * bubble that drawBubble draws. The message box and the panel share boxProgress, boxSpeed and
 * boxTargetWidth, and levelRow, slotPosition and imageRectCache are scratch state reused by
 * several methods.
 */
package rpg;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏渲染器类，包含各种游戏界面的绘制逻辑，主要包含各种UI组件和效果
public final class SceneRenderer {

    // 消息标志（随存档保存，GameResources 读写）
    static byte[] messageFlags = new byte[8];

    // 水平和垂直连接路径配置（用于绘制地图之间的连线）
    private static byte[][] horizontalLinks = {
        {1},
        {3, 5, 6},
        {5, 6, 14},
        {1, 13},
        {9, 10},
        {13, 14},
        {1, 2},
        {1, 2}
    };

    /**
     * Rows are indexed by the tier from levelPart, like horizontalLinks. Each entry is a 1-based
     * grid slot whose tile gets a short connector that drawLinkLines draws upward, while
     * horizontalLinks entries get one drawn rightward. A row whose first entry is 0 draws no
     * connectors.
     */
    private static byte[][] verticalLinks = {
        {2},
        {1, 3, 6},
        {2, 7, 11},
        {1, 5, 9},
        {3, 7, 10},
        {2, 6, 10},
        {2, 3, 7},
        {2, 6}
    };

    // 瓦片序列配置（百位为瓦片图中的列，其余为网格槽位）
    private static short[][] tileSequences = {
        {101, 2, 206},
        {103, 7, 6, 5, 201, 10, 4},
        {102, 6, 7, 11, 15, 214, 5},
        {113, 9, 5, 1, 202, 14},
        {109, 10, 11, 7, 203, 14},
        {102, 6, 10, 14, 13, 215},
        {101, 2, 3, 7, 211, 6},
        {101, 2, 3, 6, 210}
    };

    // 当前帧偏移量
    private static int frameOffset = 0;
    // 框宽度（默认25）
    private static int boxWidth = 25;
    // 框高度（默认25）
    private static int boxHeight = 25;

    // 面板宽度（默认96）
    private static int panelWidth = 96;
    // 面板高度（默认96）
    private static int panelHeight = 96;
    // 面板矩形坐标 [x1, y1, x2, y2]
    static int[] panelRect = {0, 0, 0, 0};

    // 外边距（默认6）
    private static int margin = 6;

    // 瓦片宽度（默认15）
    private static int tileWidth = 15;
    // 瓦片高度（默认15）
    private static int tileHeight = 15;
    // 内容区域左边距（默认9）
    private static int innerLeft = 9;
    // 内容区域顶边距（默认72）
    private static int innerTop = 72;
    // 网格列数（默认4）
    private static int gridColumns = 4;
    // 槽位坐标 [x, y]
    private static int[] slotPosition = {0, 0};
    // 当前等级行号
    private static int levelRow = 0;
    // 绘制状态标志
    static int drawState = 0;

    // 标签文本数组（可选）
    private static String[] labelTexts = null;

    // 触发事件表 [地图ID, 起始X, 起始Y, 宽度, 高度, 场景索引, 触发条件, 触发类型]
    private static short[][] triggerTable = {
        {41, 47, 403, 186, 20, 15, 2, 2},
        {42, 0, 171, 53, 90, 13, 1, 2},
        {46, 400, 450, 50, 30, 75, 3, 2}
    };

    // 对话框矩形坐标 [x1, y1, x2, y2]
    static int[] dialogRect = {0, 0, 0, 0};
    // 触发气泡是否可见
    private static boolean bubbleVisible = false;
    // 气泡显示计时器（帧数）
    private static byte bubbleTimer = 0;
    // 气泡文本
    private static String bubbleText = null;

    // 待切换场景索引（-1表示无）
    private static int pendingScene = -1;

    // 触发阻塞标志
    private static boolean triggerBlocked = false;

    // 消息框当前宽度
    private static int boxProgress;
    // 消息框动画速度
    private static int boxSpeed;
    // 消息框显示帧数计时
    private static int boxHoldFrames;

    // 消息框激活标志
    static boolean messageActive;
    // 当前显示的消息文本
    private static String messageText;
    // 消息文本X坐标
    private static int messageX;
    // 消息文本Y坐标
    private static int messageY;
    // 消息框目标宽度（动画结束时的宽度）
    private static int boxTargetWidth;
    // 消息框目标高度
    private static int boxTargetHeight;

    // 面板样式（0-攻击面板，1-通用面板）
    private static int panelStyle;
    // 面板开启标志
    private static boolean panelOpen;

    // 瓦片信息表 [起始X, 起始Y, 宽度, 高度, 类型]
    static final short[][] boxPieceTable = {
        {0, 0, 13, 13, 0},
        {13, 2, 12, 11, 1},
        {25, 0, 13, 13, 2},
        {0, 13, 8, 8, 0},
        {8, 18, 17, 3, 1},
        {25, 13, 13, 8, 2},
        {0, 21, 12, 12, 0},
        {13, 21, 25, 6, 1},
        {13, 27, 25, 6, 2}
    };

    // 缓存的图像矩形坐标 [x, y, width, height]
    private static short[] imageRectCache = {0, 0, 0, 0};

    // 临时图形上下文
    private static Graphics scratchGraphics = null;
    // 临时图像对象
    private static Image scratchImage = null;

    // 闪光效果当前透明度
    private static int flashAlpha;
    // 闪光效果是否完成
    private static boolean flashDone;
    // 闪光效果是否淡出
    private static boolean flashFading;
    // 闪光效果开始时间戳
    private static long flashStartTime;

    // ==================== 方法 ====================

    // 根据地图ID和部分（0-等级，1-子等级）获取等级数据
    private static int levelPart(int mapId, int part) {
        // Maps are numbered in consecutive blocks: 0 to 2 form tier 0, 3 to 9 tier 1, 10 to 16
        // tier 2, 17 to 22 tier 3, 23 to 28 tier 4, 29 to 34 tier 5, 35 to 40 tier 6 and 41 up
        // tier 7. The thresholds are tested in rising order, so the last one passed wins. For
        // mapId 12, tier becomes 2 and offset becomes 12 - 9 - 1 = 2, the position within the
        // tier.
        int tier = 0;
        int offset = mapId;
        if (mapId > 2) {
            tier = 1;
            offset = mapId - 2 - 1;
        }
        if (mapId > 9) {
            tier = 2;
            offset = mapId - 9 - 1;
        }
        if (mapId > 16) {
            tier = 3;
            offset = mapId - 16 - 1;
        }
        if (mapId > 22) {
            tier = 4;
            offset = mapId - 22 - 1;
        }
        if (mapId > 28) {
            tier = 5;
            offset = mapId - 28 - 1;
        }
        if (mapId > 34) {
            tier = 6;
            offset = mapId - 34 - 1;
        }
        if (mapId > 40) {
            tier = 7;
            offset = mapId - 40 - 1;
        }
        // Part 0 returns the tier, which selects a row of tileSequences and the link tables. Any
        // other value returns the offset, which indexes into that row.
        if (part == 0) {
            return tier;
        } else {
            return offset;
        }
    }

    // 布局网格槽位坐标（计算实际屏幕坐标）
    private static void layoutGridSlot(int[] out, int code, int columns, int originX, int originY, int cellWidth, int cellHeight, int spare) {
        int slot;
        // Slots are 1-based and laid out left to right, columns per row, with rows stacking upward
        // from originY; the hundreds part of the code is dropped here. With columns 4, a pitch of
        // 15 + 6 = 21 and code 206: slot 6, row 1, column 1, so the result is originX + 21,
        // originY - 21.
        int row = ((slot = code % 100) - 1) / columns;
        out[0] = originX + (cellWidth + cellHeight) * ((slot - 1) % columns);
        out[1] = originY + -((cellWidth + cellHeight) * row);
    }

    // 绘制侧面面板（显示等级信息）
    static void drawSidePanel(Graphics graphics) {
        // Up to map 45, each tileSequences row has as many entries as its tier has maps, so the
        // offset index used below stays in range.
        if (GameMap.mapId > 45) {
            return;
        }
        // With slideX at 0 the panel would start at x 240, just outside the screen clip, and the
        // check below skips drawing in that case.
        int panelX = 240 + GameState.slideX;
        if (GameState.screenState == 0 || GameState.screenState == 10) {
            graphics.setClip(0, 0, 240, 240);
            if (GameState.slideX != 0) {
                drawFramedBox(graphics, panelX, 0, panelWidth, panelHeight, GameResources.smileIcons[1], GameResources.smileIcons[2], GameResources.smileIcons[0], panelRect);
                Image fillImage = GameResources.smileIcons[3];
                Image borderImage = GameResources.smileIcons[2];
                int offsetY = 0;
                // levelRow is shared with drawLinkLines and is reloaded before each use: first
                // with the tier here, then with the offset further down.
                levelRow = levelPart(GameMap.mapId, 0);
                // The grid origin is the bottom-left tile. It is inset from the panel's left by
                // the border thickness plus margin, and from its bottom by margin, border and fill
                // image height, because layoutGridSlot places higher rows at smaller y.
                innerLeft = borderImage.getHeight() + margin;
                innerTop = panelHeight - margin - borderImage.getHeight() - fillImage.getHeight();
                slotPosition[0] = 0;
                slotPosition[1] = 0;
                // Each code's hundreds digit picks the source column in the fill image, at x =
                // (code / 100) * tileWidth, and its remainder picks the grid slot. For example,
                // code 214 draws the column starting at x 30 into slot 14.
                for (int index = 0; index < tileSequences[levelRow].length; index++) {
                    layoutGridSlot(slotPosition, tileSequences[levelRow][index], gridColumns, panelX + innerLeft, offsetY + innerTop, tileWidth, margin, 0);
                    graphics.setClip(0, 0, 240, 240);
                    GameResources.drawRegion(graphics, fillImage, tileSequences[levelRow][index] / 100 * tileWidth, 0, tileWidth, tileHeight, 0, slotPosition[0], slotPosition[1], 20);
                }
                graphics.setClip(0, 0, 240, 240);
                // The cursor marks the current map: the tier row gives the list and the offset
                // picks the entry. So mapId 12 highlights tileSequences[2][2], which is code 7,
                // slot 7.
                int previousRow = levelRow;
                slotPosition[0] = 0;
                slotPosition[1] = 0;
                levelRow = levelPart(GameMap.mapId, 1);
                layoutGridSlot(slotPosition, tileSequences[previousRow][levelRow], gridColumns, panelX + innerLeft, offsetY + innerTop, tileWidth, margin, 0);
                // Shift binds looser than subtraction, so each side moves back by (25 - 15) >> 1 =
                // 5, centring the 25 by 25 cursor on the 15 by 15 tile.
                slotPosition[0] -= boxWidth - tileWidth >> 1;
                slotPosition[1] -= boxHeight - tileHeight >> 1;
                graphics.setClip(0, 0, 240, 240);
                // drawBlinkRect alternates its two colours over a seven-call cycle, so the cursor
                // flickers across repeated calls.
                drawBlinkRect(graphics, slotPosition[0], slotPosition[1], boxWidth, boxHeight, 1, 1, 1, 65280, 16711935);
                graphics.setClip(0, 0, 240, 240);
                graphics.setColor(0, 0, 0);
                // Horizontal connectors are drawn first, then vertical ones. Both calls reset
                // levelRow to the tier, and the label below reloads it anyway.
                drawLinkLines(graphics, panelX, 0, 0);
                drawLinkLines(graphics, panelX, 0, 1);
                levelRow = levelPart(GameMap.mapId, 0);
                // Tier names sit at index 25 onward in text group 76. The label is centred on the
                // panel (anchor 17) just above the inner bottom edge that drawFramedBox computed
                // into panelRect.
                int textIndex = levelRow + 25;
                GameResources.drawOutlinedText(graphics, GameState.textTable[76][textIndex], (panelWidth >> 1) + panelX, panelRect[3] - 5, 17, 0, 16777215);
            }
        }
    }

    // 绘制连接线（显示地图之间的路径）
    private static void drawLinkLines(Graphics graphics, int baseX, int baseY, int orientation) {
        // levelRow is reset to the tier because drawSidePanel leaves it holding the offset when it
        // calls here.
        graphics.setClip(0, 0, 240, 240);
        levelRow = levelPart(GameMap.mapId, 0);
        slotPosition[0] = 0;
        slotPosition[1] = 0;
        int x = baseX + innerLeft;
        int y = baseY + innerTop;
        byte[][] links;
        int startX;
        // Horizontal connectors start at a tile's right edge and halfway down it (tileWidth / 2 =
        // 7); vertical ones start halfway across it. Either way, layoutGridSlot gets margin plus
        // the tile size as its pitch, the same 21 pixels as the tile grid.
        if (orientation == 0) {
            links = horizontalLinks;
            startX = x + tileWidth;
            y += tileWidth / 2;
        } else {
            links = verticalLinks;
            startX = x + tileHeight / 2;
        }
        if (links[levelRow][0] != 0) {
            graphics.setColor(0, 0, 0);
            for (int index = 0; index < links[levelRow].length; index++) {
                // A horizontal line spans the margin-wide gap to the right neighbour. A vertical
                // one runs margin pixels upward from the tile's top into the gap below the row
                // above.
                if (orientation == 0) {
                    layoutGridSlot(slotPosition, links[levelRow][index], gridColumns, startX, y, margin, tileWidth, 0);
                    graphics.drawLine(slotPosition[0], slotPosition[1], slotPosition[0] + margin, slotPosition[1]);
                } else {
                    layoutGridSlot(slotPosition, links[levelRow][index], gridColumns, startX, y, margin, tileHeight, 0);
                    graphics.drawLine(slotPosition[0], slotPosition[1], slotPosition[0], slotPosition[1] - margin);
                }
            }
        }
    }

    // 初始化触发事件（设置触发条件）
    static void initTriggers() {
        // Restores column 6 of each trigger to its starting value. updateTriggers sets that column
        // to 0 once the condition holds, and a 0 condition disables the trigger.
        triggerTable[0][6] = 2;
        triggerTable[1][6] = 1;
        triggerTable[2][6] = 3;
    }

    // 检查标志条件是否满足
    private static boolean checkFlagCondition(int condition) {
        // Cases fall through when their test fails. Condition 1 holds if quest state 0, 1 or 5
        // equals 2; condition 2 holds if state 1 or 5 does; condition 3 holds only if state 5
        // does. Condition -1, 0 and any other value give false.
        switch (condition) {
            case -1:
                return false;
            case 1:
                if (QuestManager.states[0] == 2) {
                    return true;
                }
            case 2:
                if (QuestManager.states[1] == 2) {
                    return true;
                }
            case 3:
                if (QuestManager.states[5] == 2) {
                    return true;
                }
            default:
                return false;
        }
    }

    // 绘制触发气泡（对话框）
    static void drawBubble(Graphics graphics) {
        // A negative timer clears the bubble and its text.
        if (bubbleTimer < 0) {
            bubbleTimer = 0;
            bubbleVisible = false;
            bubbleText = null;
        }
        // Each call draws the bubble and takes one tick off the timer, so a timer of 60 gives 60
        // drawn calls. The text is laid out from the inner corner that drawFramedBox writes into
        // dialogRect.
        if (bubbleVisible && bubbleTimer > 0) {
            graphics.setColor(0, 0, 0);
            bubbleTimer--;
            drawFramedBox(graphics, 20, 120, 200, 60, GameResources.smileIcons[1], GameResources.smileIcons[2], GameResources.smileIcons[0], dialogRect);
            GameState.drawTextLine(graphics, bubbleText, dialogRect[0], dialogRect[1], 2, 190, 3, 0, 0, 13561798);
        }
    }

    // 更新触发检测
    static boolean updateTriggers() {
        // Cleared each call, so that a zone left behind (another map, or a quest done) blocks
        // nothing.
        triggerBlocked = false;
        for (int index = 0; index < triggerTable.length; index++) {
            // A trigger whose condition already holds is switched off by setting its condition to
            // 0, and stays off until initTriggers restores it.
            if (checkFlagCondition(triggerTable[index][6])) {
                triggerTable[index][6] = 0;
                bubbleVisible = false;
            }
            // Only enabled triggers on the current map are tested. triggerBlocked takes the value
            // of the last such trigger that was checked.
            if (triggerTable[index][6] != 0 && triggerTable[index][0] == GameMap.mapId) {
                triggerBlocked = false;
                // checkArea gets columns 1 to 4 of the row (start x, start y, width, height).
                // Entering the zone sets the first player's state to 1 and clears any bubble
                // countdown before the trigger type acts.
                if (GameState.checkArea(triggerTable[index][1], triggerTable[index][2], triggerTable[index][3],
                    triggerTable[index][4], true)) {
                    GameState.players[0].setState((byte) 1);
                    bubbleTimer = 0;
                    // Type 0 switches to screen 6 with pendingScene holding column 5, and resets
                    // rendering only when that scene changes. Type 1 raises a 60-call bubble. Type
                    // 2 resets rendering and opens dialog column 5. Every row in the table as
                    // written is type 2.
                    switch (triggerTable[index][7]) {
                        case 0:
                            if (pendingScene != triggerTable[index][5]) {
                                GameState.resetRender();
                                pendingScene = triggerTable[index][5];
                            }
                            GameState.pendingScreen = null;
                            GameState.screenChanged = true;
                            GameState.setScreen(6);
                            break;
                        case 1:
                            bubbleVisible = true;
                            bubbleTimer = 60;
                            bubbleText = null;
                            break;
                        case 2:
                            GameState.resetRender();
                            GameState.showDialog(triggerTable[index][5], 6);
                    }
                    // A condition of -1 never becomes true, so such a trigger acts once and is
                    // then switched off here.
                    if (triggerTable[index][6] == -1) {
                        triggerTable[index][6] = 0;
                        bubbleVisible = false;
                    }
                    // When a positive condition is still unmet, triggerBlocked becomes true. The
                    // method then reports true while the player stands inside such a zone.
                    if (triggerTable[index][6] > 0) {
                        if (checkFlagCondition(triggerTable[index][6])) {
                            triggerBlocked = false;
                        } else {
                            triggerBlocked = true;
                        }
                    }
                }
            }
        }
        return triggerBlocked;
    }

    // 启动消息框（显示对话文本）
    static void startMessage(int messageIndex, int holdFrames, int messageType, int reserved, int targetHeight, int textX, int option) {
        // A call made while a message is showing is ignored. The current message must run out, or
        // be ended with stopMessage, before another can start.
        if (!messageActive) {
            messageActive = true;
            boxSpeed = 16;
            boxProgress = 0;
            // messageType picks the text source. Type 0 reads group 33 and may grant a reward; 1
            // reads group 34; 2 builds a prefix from group 76 followed by the group-34 text for
            // the current quest step; 3 reads group 33 from index 10 up; 4 shows a battle skill
            // banner.
            switch (messageType) {
                case 0:
                    messageText = GameState.textTable[33][messageIndex];
                    // Some message indices in group 33 fire an event as soon as the message
                    // starts, once: the talk that says one marks it in messageFlags.
                    if (messageIndex < messageFlags.length && messageFlags[messageIndex] != 0) {
                        break;
                    }
                    switch (messageIndex) {
                        case 0:
                        case 3:
                            QuestManager.giveReward(10);
                            break;
                        case 1:
                        case 6:
                            QuestManager.giveReward(11);
                            break;
                        case 2:
                            QuestManager.giveReward(12);
                            break;
                        case 4:
                            QuestManager.giveReward(19);
                            break;
                        case 5:
                            QuestManager.giveReward(21);
                    }
                    break;
                case 1:
                    messageText = GameState.textTable[34][messageIndex];
                    break;
                case 2:
                    StringBuffer buffer = new StringBuffer().append(GameState.textTable[76][50]);
                    byte step = QuestManager.getStep();
                    messageText = buffer.append(GameState.textTable[34][step]).toString();
                    break;
                case 3:
                    messageText = GameState.textTable[33][messageIndex + 10];
                    break;
                case 4:
                    // The skill banner of the hero who acts in the battle.
                    if (BattleScreen.selectedSlot == 0) {
                        int job;
                        // A job index at or past rankCap has no entry in the role's group, so the
                        // shared text at group 76, index 123 is shown instead.
                        if ((job = GameState.roles[0].getJob()) < GameState.roles[0].rankCap) {
                            messageText = GameState.textTable[15][job];
                        } else {
                            messageText = GameState.textTable[76][123];
                        }
                    } else if (BattleScreen.selectedSlot == 1) {
                        int job;
                        if ((job = GameState.roles[1].getJob()) < GameState.roles[1].rankCap) {
                            messageText = GameState.textTable[17][job];
                        } else {
                            messageText = GameState.textTable[76][123];
                        }
                    } else {
                        int job;
                        if ((job = GameState.roles[2].getJob()) < GameState.roles[2].rankCap) {
                            messageText = GameState.textTable[19][job];
                        } else {
                            messageText = GameState.textTable[76][123];
                        }
                    }
            }
            boxHoldFrames = 0;
            boxHoldFrames = holdFrames;
            // The box always grows to 200 pixels wide, which centres it at x 20. The text starts
            // at textX and y 75, five pixels below the box top at y 70.
            boxTargetWidth = 200;
            boxTargetHeight = targetHeight;
            messageX = textX;
            messageY = 75;
            GameState.resetRender();
        }
    }

    // 停止消息框（隐藏对话）
    static void stopMessage() {
        // Clears everything startMessage set, so the next startMessage call is accepted and the
        // grow animation restarts from width 0.
        messageActive = false;
        boxSpeed = 16;
        boxProgress = 0;
        boxHoldFrames = 0;
        messageText = null;
        GameState.resetRender();
    }

    // 绘制消息框（显示对话内容）
    static void drawMessage(Graphics graphics) {
        // The message box is drawn only while AppConfig is enabled and in mode 0. While it is
        // skipped, its hold countdown does not advance.
        if (!AppConfig.enabled || !messageActive || AppConfig.mode != 0 || messageText == null) {
            return;
        }
        // boxSpeed += ++boxSpeed reads the old value s, increments it, then stores s + (s + 1).
        // From 16, the width goes 33, 100, then 235 clamped to 200 on the third call. After that
        // the speed drops by 20 per call (115, 95, 75, 55, 35, 15) and snaps back to 16 on the
        // tenth call.
        if (boxProgress != boxTargetWidth) {
            boxSpeed += ++boxSpeed;
        } else if (boxSpeed > 16) {
            boxSpeed -= 20;
        } else {
            boxSpeed = 16;
        }
        if (boxProgress != boxTargetWidth) {
            boxProgress += boxSpeed;
        }
        if (boxProgress > boxTargetWidth) {
            boxProgress = boxTargetWidth;
        }
        graphics.setClip(0, 0, 240, 240);
        // Shift binds looser than subtraction, so x is (240 - width) >> 1, which keeps the box
        // centred as it widens; width 100 puts it at x 70.
        drawFramedBox(graphics, 240 - boxProgress >> 1, 70, boxProgress, boxTargetHeight, GameResources.smileIcons[1], GameResources.smileIcons[2], GameResources.smileIcons[0], dialogRect);
        // Text appears only once the box is full and the speed has settled back to 16, so from the
        // tenth call on. Each such call uses one hold frame, and at 0 or below the message closes,
        // so holdFrames of 1 or less shows the text once.
        if (boxProgress == boxTargetWidth && boxSpeed == 16) {
            GameState.drawTextLine(graphics, messageText, messageX, messageY, 3, 190, 3, 0, 0, 13561798);
            boxHoldFrames--;
            if (boxHoldFrames <= 0) {
                messageActive = false;
                stopMessage();
            }
        }
    }

    // 启动面板
    static void startPanel(int reserved, int extra, int option) {
        // Opens the panel at width 0; drawPanel grows it to 200 by 120. panelStyle is always 0
        // here, which draws the frame with fightImages.
        boxTargetWidth = 200;
        boxTargetHeight = 120;
        panelStyle = 0;
        boxProgress = 0;
        boxSpeed = 16;
        panelOpen = true;
    }

    // 检查面板是否完全展开
    static boolean isPanelFull() {
        // Returns true once drawPanel or drawMessage has clamped boxProgress to the target width,
        // which happens on the third call after a start at the speeds set here.
        if (boxProgress == boxTargetWidth) {
            return true;
        } else {
            return false;
        }
    }

    // 绘制面板
    static void drawPanel(Graphics graphics) {
        if (!panelOpen) {
            return;
        }
        // Uses the same doubling growth as drawMessage (33, 100, then 200), but the speed is not
        // wound back once the panel is full.
        if (boxProgress != boxTargetWidth) {
            boxSpeed += ++boxSpeed;
        }
        if (boxProgress != boxTargetWidth) {
            boxProgress += boxSpeed;
        }
        if (boxProgress > boxTargetWidth) {
            boxProgress = boxTargetWidth;
        }
        // Style 0 records its inner area in panelRect and style 1 in dialogRect; any other style
        // draws nothing.
        switch (panelStyle) {
            case 0:
                drawFramedBox(graphics, 240 - boxProgress >> 1, 90, boxProgress, boxTargetHeight, GameResources.fightImages[1], GameResources.fightImages[2], GameResources.fightImages[3], panelRect);
                return;
            case 1:
                drawFramedBox(graphics, 240 - boxProgress >> 1, 90, boxProgress, boxTargetHeight, GameResources.smileIcons[1], GameResources.smileIcons[2], GameResources.smileIcons[0], dialogRect);
                return;
            default:
        }
    }

    // 绘制提示框（显示提示文本）
    static void drawHint(Graphics graphics) {
        // The hint is centred at x 120, the middle of the 240-pixel screen, inside a fixed 150 by
        // 40 box at 45, 110.
        graphics.setClip(0, 0, 240, 240);
        if (GameState.hintVisible) {
            String hint = GameState.textTable[76][51];
            drawFramedBox(graphics, 45, 110, 150, 40, GameResources.smileIcons[1], GameResources.smileIcons[2], GameResources.smileIcons[0], dialogRect);
            graphics.setColor(16711680);
            graphics.drawString(hint, 120, 120, 17);
        }
    }

    // 获取图像矩形坐标
    private static short[] imageRect(Image image) {
        // Returns the same shared array on every call, so a later call overwrites an earlier
        // result. A caller must finish reading one rectangle before asking for another.
        imageRectCache[0] = 0;
        imageRectCache[1] = 0;
        imageRectCache[2] = (short) image.getWidth();
        imageRectCache[3] = (short) image.getHeight();
        return imageRectCache;
    }

    // 绘制带边框的框架（使用9-slice技术）
    static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, Image cornerImage, Image borderImage, Image fillImage, int[] rect) {
        if (rect != null) {
            // rect receives the inner area, inset on every side by the border image's height,
            // which serves as the frame thickness. A box at 20, 70 that is 200 wide, with a border
            // image 6 pixels high, gives x from 26 to 214 and a top of 76. Passing null skips this
            // step.
            rect[0] = x + borderImage.getHeight();
            rect[1] = y + borderImage.getHeight();
            rect[2] = x + width - borderImage.getHeight();
            rect[3] = y + height - borderImage.getHeight();
        }
        drawNineSlice(graphics, x, y, width, height, cornerImage, borderImage, fillImage);
    }

    // 绘制9-slice结构（4个角 + 4条边 + 中心填充）
    static void drawNineSlice(Graphics graphics, int x, int y, int width, int height,
                             Image cornerImage, Image borderImage, Image fillImage) {
        // The box clip applies to the corners. tileFill and tileStrip each set their own clip and
        // then reset it to the full screen.
        graphics.setClip(x, y, width, height);
        int cornerHeight = cornerImage.getHeight();
        int cornerWidth = cornerImage.getWidth();
        int borderHeight = borderImage.getHeight();
        // cornerRect is the shared imageRectCache, so the corner loop must finish before tileImage
        // and the border lookup below overwrite it.
        short[] cornerRect = imageRect(cornerImage);
        // Corners go top-left, top-right, bottom-left, bottom-right. Each draws the same image
        // with a different transform code for drawRegion, so one corner picture serves all four.
        for (int corner = 0; corner < 4; corner++) {
            int flip;
            int destX;
            int destY;
            switch (corner) {
                case 0:
                    flip = 0;
                    destX = x;
                    destY = y;
                    break;
                case 1:
                    flip = 2;
                    destX = x + width - cornerRect[2];
                    destY = y;
                    break;
                case 2:
                    flip = 1;
                    destX = x;
                    destY = y + height - cornerRect[3];
                    break;
                default:
                    flip = 3;
                    destX = x + width - cornerRect[2];
                    destY = y + height - cornerRect[3];
            }
            GameResources.drawRegion(graphics, cornerImage, cornerRect[0], cornerRect[1], cornerRect[2], cornerRect[3], flip, destX, destY, 20);
        }
        // The fill covers the area inside the border thickness and is drawn before the border
        // strips.
        tileImage(graphics, x + borderHeight, y + borderHeight, width - borderHeight - borderHeight, height - borderHeight - borderHeight, fillImage);
        short[] borderRect = imageRect(borderImage);
        int stripX = 0;
        int stripY = 0;
        int stripLength = 0;
        int stripMode = 0;
        // Sides 1 and 3 set only their y or x, and reuse the length and other coordinate left by
        // sides 0 and 2. The order 0, 1, 2, 3 is therefore required: top and bottom run between
        // the corners, then left and right. Modes 0 and 3 lay tiles across; modes 6 and 5 lay them
        // downward.
        for (int side = 0; side < 4; side++) {
            switch (side) {
                case 0:
                    stripLength = width - cornerWidth - cornerWidth;
                    stripY = y;
                    stripMode = 0;
                    stripX = x + cornerWidth;
                    break;
                case 1:
                    stripY = y + height - borderRect[3];
                    stripMode = 3;
                    break;
                case 2:
                    stripLength = height - cornerHeight - cornerHeight;
                    stripY = y + cornerHeight;
                    stripMode = 6;
                    stripX = x;
                    break;
                default:
                    stripMode = 5;
                    stripX = x + width - borderRect[3];
            }
            tileStrip(graphics, stripX, stripY, stripLength, stripMode, borderImage, borderRect);
        }
    }

    // 根据瓦片信息创建图像（按类型裁剪、平铺条带或平铺区域）
    static Image createBoxPiece(short[] rect, Image source, boolean useAlpha) {
        // rect is one row of boxPieceTable: source x, source y, tile width, tile height, and the
        // piece type in column 4. Type 0 copies the region as is, type 1 repeats it into a
        // horizontal strip, and type 2 repeats it into a block; any other type returns null.
        Image result = null;
        switch (rect[4]) {
            case 0:
                scratchImage = null;
                GameResources.drawRegion(scratchGraphics = (scratchImage = createImage(rect[2], rect[3], false)).getGraphics(), source,
                    rect[0], rect[1], rect[2], rect[3], 0, 0, 0, 0);
                result = scratchImage;
                break;
            case 1:
                // Shift binds looser than subtraction. The strip aims for a quarter of 240 minus
                // twice the tile height, then rounds up past that to a whole number of tiles,
                // adding a full tile even when it divides evenly. For row {13, 2, 12, 11, 1}: (240
                // - 22) >> 2 = 54, then 54 - 6 + 12 = 60 wide.
                int quarterLength = 240 - rect[3] - rect[3] >> 2;
                short tileW = rect[2];
                // 向上取整到瓦片宽度的整数倍
                int scaledWidth = quarterLength - quarterLength % tileW + tileW;
                scratchImage = null;
                tileStrip(scratchGraphics = (scratchImage = createImage(scaledWidth, rect[3], false)).getGraphics(), 0, 0, scaledWidth, 0, source, rect);
                result = scratchImage;
                break;
            case 2:
                // Blocks round 60 the same way on each axis: a 13 by 8 tile gives 60 - 8 + 13 = 65
                // wide and 60 - 4 + 8 = 64 high.
                int width = 60 - 60 % rect[2] + rect[2];
                int height = 60 - 60 % rect[3] + rect[3];
                scratchImage = null;
                tileFill(scratchGraphics = (scratchImage = createImage(width, height, false)).getGraphics(),
                    0, 0, width, height, source, rect);
                result = scratchImage;
        }
        // The scratch fields hold the image and its Graphics only during the draw. They are
        // cleared before returning, so this class keeps no reference to them, and garbage
        // collection is then requested.
        scratchGraphics = null;
        scratchImage = null;
        System.gc();
        return result;
    }

    // 创建图像（可选带透明通道）
    private static Image createImage(int width, int height, boolean alpha) {
        Image image;
        // createBoxPiece always passes false, which takes the Image.createImage branch. That
        // branch gives a mutable image, whose Graphics createBoxPiece then draws into.
        if (alpha) {
            image = Image.createRGBImage(new int[width * height], width, height, true);
            System.gc();
        } else {
            image = Image.createImage(width, height);
        }
        return image;
    }

    // 绘制条带（水平或垂直）
    private static void tileStrip(Graphics graphics, int x, int y, int length, int mode,
                                  Image image, short[] rect) {
        // The tile count is rounded up so the last partial tile still reaches the strip end, and
        // the clip trims the overrun. Length 50 with 12-pixel tiles draws 5 tiles, the last cut to
        // 2 pixels.
        short tileH = rect[3];
        short tileW = rect[2];
        short srcX = rect[0];
        short srcY = rect[1];
        int count = length / tileW;
        if (length % tileW != 0) {
            count++;
        }
        // Modes 4 and up run the strip downward, stepping by the tile width and clipping to a
        // width of rect[3]. Lower modes run it rightward with rect[3] as the height. Afterwards
        // the clip is reset to the full 240 by 240 screen.
        if (mode >= 4) {
            graphics.setClip(x, y, rect[3], length);
            for (int index = 0; index < count; index++) {
                GameResources.drawRegion(graphics, image, srcX, srcY, tileW, tileH, mode, x, y + tileW * index, 20);
            }
        } else {
            graphics.setClip(x, y, length, rect[3]);
            for (int index = 0; index < count; index++) {
                GameResources.drawRegion(graphics, image, srcX, srcY, tileW, tileH, mode, x + tileW * index, y, 20);
            }
        }
        graphics.setClip(0, 0, 240, 240);
    }

    // 填充区域（用矩形平铺）
    private static void tileFill(Graphics graphics, int x, int y, int width, int height,
                                 Image image, short[] rect) {
        short tileH = rect[3];
        short tileW = rect[2];
        // Counts round up in both directions as in tileStrip, and the clip trims the overrun. A 50
        // by 30 area with 13 by 13 tiles draws 4 by 3 tiles.
        int countX = width / tileW;
        int countY = height / tileH;
        if (width % tileW != 0) {
            countX++;
        }
        if (height % tileH != 0) {
            countY++;
        }
        graphics.setClip(x, y, width, height);
        for (int col = 0; col < countX; col++) {
            int destX = x + col * tileW;
            for (int row = 0; row < countY; row++) {
                GameResources.drawRegion(graphics, image, rect[0], rect[1], tileW, tileH, 0, destX, y + row * tileH, 20);
            }
        }
        graphics.setClip(0, 0, 240, 240);
    }

    // 绘制图像填充（便捷方法）
    static void tileImage(Graphics graphics, int x, int y, int width, int height, Image image) {
        // Uses the whole image as one tile. The shared cache array from imageRect is read inside
        // tileFill before any other lookup can overwrite it.
        tileFill(graphics, x, y, width, height, image, imageRect(image));
    }

    // 启动闪光效果（淡入淡出）
    static void startFlash() {
        // Resets the banner cycle that drawStageTitle runs; the start time sets when the hold
        // phase may end.
        flashStartTime = System.currentTimeMillis();
        flashFading = false;
        flashDone = false;
        flashAlpha = 0;
    }

    // 绘制场景标题（带渐变效果）
    static void drawStageTitle(Graphics graphics) {
        String title = "";
        // Only screenState 0 shows the banner. The checks run in this order, so each range test
        // sees only ids not caught earlier: 0-2 get index 5, 3-9 index 6, 10-16 index 7, 17-22
        // index 8, 23-28 index 9, 29-34 index 10, 35-40 index 11, 41-45 indices 0 to 4, and 46 and
        // 47 indices 12 and 13. Other ids draw an empty title. These ranges match the tiers in
        // levelPart.
        if (GameState.screenState == 0) {
            if (GameMap.mapId < 3) {
                title = GameState.textTable[31][5];
            } else if (GameMap.mapId > 16 && GameMap.mapId < 23) {
                title = GameState.textTable[31][8];
            } else if (GameMap.mapId < 10) {
                title = GameState.textTable[31][6];
            } else if (GameMap.mapId >= 23 && GameMap.mapId <= 28) {
                title = GameState.textTable[31][9];
            } else if (GameMap.mapId < 17) {
                title = GameState.textTable[31][7];
            } else if (GameMap.mapId >= 29 && GameMap.mapId <= 34) {
                title = GameState.textTable[31][10];
            } else if (GameMap.mapId <= 40) {
                title = GameState.textTable[31][11];
            } else if (GameMap.mapId < 46) {
                title = GameState.textTable[31][GameMap.mapId - 41];
            } else if (GameMap.mapId == 46) {
                title = GameState.textTable[31][12];
            } else if (GameMap.mapId == 47) {
                title = GameState.textTable[31][13];
            }
            graphics.setClip(0, 0, 240, 240);
            // The counter rises by 5 per call to 255 (51 calls) and stays there until 3000 ms have
            // passed since startFlash. It then falls by 5 per call to 0 and sets flashDone. The
            // banner is drawn only until that point.
            if (!flashDone) {
                if (!flashFading) {
                    if ((flashAlpha += 5) >= 255) {
                        flashAlpha = 255;
                        if (System.currentTimeMillis() - flashStartTime > 3000L) {
                            flashFading = !flashFading;
                        }
                    }
                } else if ((flashAlpha -= 5) <= 0) {
                    flashAlpha = 0;
                    flashFading = !flashFading;
                    flashDone = true;
                }
                // A one-pixel frame at 80, 5 (drawRect covers 81 by 24 pixels) with an inner fill.
                // The title is centred at x 120 with anchor 17.
                graphics.setColor(3687472);
                graphics.drawRect(80, 5, 80, 23);
                graphics.setColor(11921356);
                graphics.fillRect(81, 6, 78, 21);
                graphics.setColor(16189722);
                GameResources.drawShadowText(graphics, title, 120, 7, 0, 16283648, 17);
            }
        }
    }

    // 绘制标签框（带边框和填充）
    public static void drawLabelBox(Graphics graphics, String text, Font font, int x, int y) {
        graphics.setFont(font);
        // The label is sized to the text, with 10 pixels of padding on each side and 5 above and
        // below the font height. The clip is left set to the label afterwards.
        int labelWidth = 20 + font.stringWidth(text);
        int labelHeight = font.getHeight() + 10;
        graphics.setClip(x, y, labelWidth, labelHeight);
        graphics.setColor(6434559);
        graphics.fillRect(x, y, labelWidth, labelHeight);
        graphics.setColor(12632256);
        // Draws an outline one pixel inside the edge, plus four 3 by 3 squares in its corners.
        graphics.drawRect(x + 1, y + 1, labelWidth - 3, labelHeight - 3);
        graphics.drawRect(x + 1, y + 1, 3, 3);
        graphics.drawRect(x + labelWidth - 5, y + 1, 3, 3);
        graphics.drawRect(x + 1, y + labelHeight - 5, 3, 3);
        graphics.drawRect(x + labelWidth - 5, y + labelHeight - 5, 3, 3);
        graphics.setColor(61695);
        graphics.drawString(text, x + 10, y + 4, 20);
    }

    // 绘制带边框的矩形（简单版本）
    public static void drawFramedRect(Graphics graphics, int width, int height, int x, int y,
                                      int outerColor, int borderColor, int innerColor) {
        // Three layers: a solid area, a one-pixel outline one pixel in, and an inner fill 3 pixels
        // in. This leaves a 1-pixel gap of the outer colour just inside the outline.
        graphics.setColor(outerColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(borderColor);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(innerColor);
        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    }

    // 绘制文本框（带边框）
    public static void drawTextBox(Graphics graphics, String text, int x, int y, Image image) {
        // Uses the same size rule as drawLabelBox, but with GameState.font. The body is filled one
        // pixel at a time by repeating the single pixel at 20, 17 of image. It covers the inner
        // area and two 3-pixel-wide side bands, one at x + 2 and one 5 pixels in from the right. A
        // null image draws nothing.
        int labelWidth = 20 + GameState.font.stringWidth(text);
        int labelHeight = GameState.font.getHeight() + 10;
        graphics.setClip(x, y, labelWidth, labelHeight);
        for (int row = 0; row < labelHeight - 4; row++) {
            for (int col = 0; col < labelWidth - 10; col++) {
                if (image != null) {
                    GameResources.drawRegion(graphics, image, 20, 17, 1, 1, 0, x + 5 + col, row + y + 2, 20);
                }
            }
        }
        for (int row = 0; row < labelHeight - 10; row++) {
            for (int col = 0; col < 3; col++) {
                if (image != null) {
                    GameResources.drawRegion(graphics, image, 20, 17, 1, 1, 0, x + 2 + col, row + y + 5, 20);
                    GameResources.drawRegion(graphics, image, 20, 17, 1, 1, 0, x + labelWidth - 5 + col, row + y + 5, 20);
                }
            }
        }
    }

    // 绘制阴影框（三层填充）
    static void drawShadowBox(Graphics graphics, int x, int y, int width, int height) {
        // Three nested fills, each 2 pixels inside the last. The innermost is exactly width by
        // height at x + 4, y + 4, so the whole box is 8 pixels larger in each direction. The
        // colour set last stays current for whatever the caller draws next.
        graphics.setColor(15440139);
        graphics.fillRect(x, y, width + 8, height + 8);
        graphics.setColor(8077832);
        graphics.fillRect(x + 2, y + 2, width + 4, height + 4);
        graphics.setColor(5727526);
        graphics.fillRect(x + 4, y + 4, width, height);
        graphics.setColor(16777215);
    }

    // 绘制框架轮廓
    public static void drawFrameOutline(Graphics graphics, int reserved, int option, int x, int y, int color) {
        // drawRect with size 17 covers 18 by 18 pixels starting at x, y.
        graphics.setColor(color);
        graphics.drawRect(x, y, 17, 17);
    }

    // 计算缩放值（等比例缩放）
    public static int scaleValue(int value, int baseValue, int scaleFactor) {
        // Multiplies before dividing to keep the fraction: scaleValue(50, 200, 240) = 12000 / 200
        // = 60. A baseValue of 0 throws ArithmeticException, and large products overflow int.
        return value * scaleFactor / baseValue;
    }

    // 绘制双矩形（外框轮廓 + 内部填充）
    public static void drawDoubleRect(Graphics graphics, int x, int y, int width, int height, int reserved,
                                      int width2, int outerColor, int innerColor) {
        // The outline is drawn one pixel outside the area, covering x - 1 to x + width, so it
        // never overlaps the fill. The fill is width2 wide, so it can cover only part of the
        // outlined width.
        graphics.setColor(outerColor);
        for (int pass = 0; pass <= 0; pass++) {
            graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
        }
        graphics.setColor(innerColor);
        graphics.fillRect(x, y, width2, height);
    }

    // 闪烁计数器（用于绘制闪烁矩形）
    private static int blinkPhase = 0;

    // 绘制闪烁矩形（交替显示两个颜色）
    public static void drawBlinkRect(Graphics graphics, int x, int y, int width, int height,
                                    int reserved, int option, int extra, int color1, int color2) {
        int phase;
        // blinkPhase cycles 1, 2, 3, 4, 5, 6, 0, so seven calls make one cycle. Phases 0 to 2 draw
        // the full-size rectangle in color1; phases 3 to 6 draw a rectangle 2 pixels inside it in
        // color2.
        if (blinkPhase < 6) {
            phase = ++blinkPhase;
        } else {
            phase = 0;
        }
        blinkPhase = phase;
        if (phase < 3) {
            for (int pass = 0; pass <= 0; pass++) {
                graphics.setColor(color1);
                graphics.drawRect(x, y, width, height);
            }
        } else {
            for (int pass = 0; pass <= 0; pass++) {
                graphics.setColor(color2);
                graphics.drawRect(x + 1 + 1, y + 1 + 1, width - 4, height - 4);
            }
        }
    }

    // 绘制矩形网格（批量绘制矩形）
    public static void drawRectGrid(Graphics graphics, int originX, int originY, int width, int height,
                                   int columns, int count, int cell, int outerColor, int borderColor, int innerColor) {
        // Rectangles fill row by row: with 3 columns, index 4 lands at column 1, row 1, offset one
        // cell pitch in each direction. cell is the pitch, so cells overlap if it is smaller than
        // width or height.
        for (int index = 0; index < count; index++) {
            drawFramedRect(graphics, width, height, originX + index % columns * cell,
                          originY + index / columns * cell, outerColor, borderColor, innerColor);
        }
    }

    // 获取文本字符串
    static String getText(int group, int index) {
        // Does no range check, so a group or index outside textTable throws
        // ArrayIndexOutOfBoundsException.
        return GameState.textTable[group][index];
    }

    // 闪烁计数器 for the battle menus: counts 0 to 10 (BattleScreen tactics selector and skill slot highlight).
    static int blink;
}
