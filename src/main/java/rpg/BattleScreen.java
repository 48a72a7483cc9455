/*
 * Runs the battle screen as a state machine keyed on GameState.state. handleKey turns key codes
 * into cursor moves and state changes, update advances the per-frame logic, and paint draws the
 * view for the current state. update covers hero and enemy updates, win detection, the timed
 * win-screen phases and the scripted tutorial steps. setState switches states and does the
 * per-state setup, including granting the gold, experience and item reward when a fight is won.
 * Input and drawing share the static cursors, the selected hero, the carousel slide flags and the
 * win-screen phase fields. drawBattleField and drawSlots draw the common battlefield and status
 * panel under most views.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static. The fields keep their values from one fight to the next unless setState,
 * resetFight, resetSelection or the update script clears them.
 */
public final class BattleScreen {
    /**
     * drawBattleField reads these two flags outside state 0. While bgNeedsRedraw is false the
     * terrain backdrop is drawn. While it is true the backdrop is skipped, and if bgClear is also
     * true the screen is filled white for one frame and both flags are cleared.
     */
    private static boolean bgNeedsRedraw;
    private static boolean bgClear;
    /**
     * Set when the win screen opens and cleared the moment exit transition mode 8 starts.
     * handleKey and update both test it, so at most one of them starts the exit.
     */
    private static boolean fightWinActive;
    /**
     * Frame counter for the win screen, advanced in update except during fightPhase 1. update acts
     * at 80, 130 and 170. paint reveals the experience, gold and reward rows once it passes 6, 12
     * and 18.
     */
    private static int winTimer;
    /**
     * Shared by drawHeader, which counts it to 5 to step bobOffset, and drawCarousel, which wraps
     * it above 100 and toggles the bob on even values. resetFight zeroes it.
     */
    private static int animTick = 0; 
    /**
     * Tutorial script position. update advances it in state 20. handleKey and paint read it to
     * decide which keys count and which highlight rings to draw.
     */
    private static int sceneStep;
    static boolean paused;
    /**
     * Column of tierTable[tier] chosen at random on a win. It is reused by the win screen paint to
     * show the same reward that was granted.
     */
    static byte randomPick;
    /**
     * Row of tierTable chosen from the stage number on a win: 0, 1 or 2.
     */
    static int tier;
    /**
     * Reward ids per tier: row 0 for stages up to 3, row 1 for stages 4 to 7, row 2 for stages
     * above 7. Each entry is passed to QuestManager.giveReward and used as a row of
     * QuestManager.rewardTable when the win screen is drawn.
     */
    private static byte[][] tierTable = new byte[][] {{ 0, 1, 6, 0, 1, 6, 6, 1, 1, 1, 1, 6 }, 
    	                                      { 2, 3, 6, 2, 6, 2, 2, 2, 3, 6, 6, 6, 0, 0 }, 
    	                                      { 4, 6, 5, 6, 5, 6, 5, 6, 4, 5, 6, 5, 0, 0 }};
    /**
     * Six projectile slots. update calls update on each of them in state 1, and paint calls render
     * on each in states 1 and 7, with no null test, so every element must be filled before those
     * states run.
     */
    static Bullet[] bullets = new Bullet[6];
    /**
     * Win-screen background offsets, reset to 0 when the win screen opens and then driven by
     * drawScrollingBackground.
     */
    private static int scrollX = 0;

    private static int scrollY = 0;
    /**
     * Packed ARGB pixels drawn by drawFrameBuffer when not null. Each row is width ints long.
     */
    static int[] frameBuffer;
    /**
     * Index into GameState.roles of the hero whose status panel, skill grid and tactic menus are
     * shown. Every menu that changes a hero acts on this index.
     */
    static int selectedSlot;
    /**
     * Restored into selectedSlot when item targeting in state 9 is cancelled.
     */
    private static int itemUserSlot;
    /**
     * Hero shown on the level-up panel, stored as hero index plus one. 0 means no hero has been
     * shown yet.
     */
    private static int levelUpHero;
    /**
     * Tutorial sub-step 0 to 3 inside sceneStep 6. armSubStage arms only when its step matches
     * this value, and reaching 3 moves the script on to sceneStep 2.
     */
    private static int subStageTrigger;
    /**
     * True once the current sub-step's key was pressed. update then waits 20 frames before raising
     * subStageTrigger.
     */
    private static boolean subStageDone;
    /**
     * Shared cursor whose range depends on the state. It is a cell 0 to 11 in the two-row grids of
     * states 2 and 5, a row 0 to 3 in the tactic menus, and the item cell read again in states 9
     * and 16. Because it is shared, it carries over between views unless a back key resets it to
     * 0.
     */
    private static int cursor; 
    /**
     * Row cursor for the four-row submenu of state 14 and the three-row menu of state 16.
     */
    private static int subCursor; 
    /**
     * Two-entry cursor of state 18.
     */
    private static int tabCursor;
    /**
     * Set by key 512 during tutorial step 3. Once set, paint draws the carousel with a pulsing
     * ring in states 20 and 21, and update may advance past step 3.
     */
    private static boolean introShown;
    /**
     * Ring pulse counter cycling 0 to 21. Values 0 to 10 draw the smaller ring and 11 to 21 the
     * larger, so each size shows for 11 frames.
     */
    private static int arcFrame;
    /**
     * Edge-glow strip built on first use in drawGlow and reused after that.
     */
    private static Image glowImage;
    /**
     * Counts down by one each glow frame from glowWidth to 0. Each step moves the four edge strips
     * one pixel outward.
     */
    private static int glowOffset;
    private static int glowWidth;
    static boolean glowActive = false;
    /**
     * Horizontal shift of the carousel images, moved 20 px per frame while a slide runs and reset
     * to 0 when it reaches a multiple of 100.
     */
    private static int slideOffset;    
    /**
     * At most one of the two slide flags is true. The key handlers start a slide only when neither
     * is set.
     */
    private static boolean slideLeft; 
    private static boolean slideRight;
    /**
     * Carousel choice 0 to 2. On confirm, 0 opens the skill grid (state 2), 1 the item grid (state
     * 5) and 2 the tactics menu (state 15).
     */
    private static int carouselIndex;
    /**
     * Four rows of three strings. drawOptions draws only column 2 of each row, and tacticOfRow
     * maps the row index to a tactic number.
     */
    private static String[][] menuLabels = {{"\u6307", "\u6307\u5b9a\u76ee\u6807", "\u653b\u51fb\u6307\u5b9a\u654c\u4eba"},
            {"\u6740", "\u4e13\u5fc3\u6740\u654c", "\u653b\u51fb\u8d2b\u8840\u654c\u4eba"},
            {"\u56de", "\u81ea\u52a8\u56de\u590d", "\u653b\u51fb\u5f3a\u58ee\u654c\u4eba"},
            {"\u8c28", "\u8c28\u614e\u884c\u52a8", "\u968f\u673a\u653b\u51fb\u654c\u4eba"}};
    /**
     * Vertical bob in pixels, toggled between 0 and 2 by drawCarousel and stepped 0, 1, 2 by
     * drawHeader.
     */
    private static int bobOffset;
    /**
     * Current frame 0 to 2 of the wave strip. drawBackdrop counts it down and wraps it from -1
     * back to 2.
     */
    private static int waveFrame;
    private static int waveDelay;
    /**
     * Frame counter for tutorial script steps, zeroed each time a step advances.
     */
    private static int stateTimer; 
    private static int glyphWidth;
    private static int glyphHeight;
    /**
     * Bottom-panel rows are placed at 240 - panelHeight + offset. For example, 240 - 78 + 34 = 196
     * is the top of the skill slot box.
     */
    private static int panelHeight;
    /**
     * Several enemy types share a name. Types 4 and 6 both map to 4, types 11 to 15 all map to 10,
     * and type 16 maps to 9.
     */
    private static final byte[] enemyNameIndex = new byte[] { 0, 1, 2, 3, 4, 11, 4, 5, 6, 7, 8, 10, 10, 10, 10, 10, 9 };


    /**
     * Clears the menu cursors and the animation tick, but not selectedSlot or the carousel
     * position. Key 512 in state 1 calls it, and so does the tutorial when its intro key is
     * pressed.
     */
    private static void resetFight() {
		GameResources.cursorIndex = 0;
		animTick = 0;
		cursor = 0;
		subCursor = 0;
		tabCursor = 0;
	}   
    
    static {
        // Starting values for the fight screen. glowOffset begins equal to glowWidth so the first
        // glow starts fully inset, and waveFrame begins on the last of the three wave frames.
        bgNeedsRedraw = false;
        bgClear = false;
        winTimer = 0;
        sceneStep = 0;
        selectedSlot = 0;
        itemUserSlot = 0;
        levelUpHero = 0;
        subStageDone = false;
        cursor = 0;
        subCursor = 0;
        tabCursor = 0;
        introShown = false;
        arcFrame = 0;
        glowImage = null;
        glowOffset = 0x14;
        glowWidth = 0x14;
        slideOffset = 0;
        slideLeft = false;
        slideRight = false;
        carouselIndex = 0;
        bobOffset = 0;
        waveFrame = 2;
        waveDelay = 0;
        stateTimer = 0;
        glyphWidth = 9;
        glyphHeight = 9;
        panelHeight = 78;
    }

    /**
     * drawBattleField honours the flags on the following frame. Calling this with (true, true)
     * gives one white frame, after which drawing the backdrop resumes.
     */
    static void setBackgroundFlags(boolean bgNeed, boolean bgClr) {
        BattleScreen.bgNeedsRedraw = bgNeed;
        BattleScreen.bgClear = bgClr;
    }
    
    /**
     * Switches the fight screen to the given state and prepares it.
     */
    public static void setState(int state) {
        // state and stateFrame are set before the switch, so states without a case here, such as
        // 1, 2 and 8, are entered with no further setup.
        GameState.state = state;
        GameState.stateFrame = 0; 
        switch (state) {
            case 3:
            	// The intro animation restarts from its first frame.
            	GameState.introFrame = 0;
                return;

            case 4:
                // The target cursor is reset to 0 before selectFirstActive runs, so the search
                // starts from the first enemy.
                GameResources.cursorIndex = 0;
                GameResources.selectFirstActive();
                return;

            case 5:
                // compact returns the number of filled slots, which goodsCount keeps. State 5
                // treats grid cells below goodsCount as items and the rest as empty.
                Inventory.goodsCount = Inventory.compact(Inventory.goodsSlots);
                GameState.listTop = 0;
                GameState.listRow = 0;
                return;

            case 6: // win screen
            	if (ScreenTransition.mode == 3) ScreenTransition.reset();
                // The win image is loaded only once and kept for later wins.
                if (GameResources.winImage == null) GameResources.winImage = GameResources.loadImage(3, "win");
                // Both background flags are cleared so the win screen starts on the normal
                // backdrop.
                BattleScreen.setBackgroundFlags(false, false);
                SceneRenderer.stopMessage();
                
                // If any step throws, the exception is printed and the remaining steps of the
                // reward setup are skipped.
                try {
                    GameResources.cursorIndex = 0;
                    BattleScreen.scrollX = 0;
                    BattleScreen.scrollY = 0;
                    GameState.tick = 0;
                    BattleScreen.winTimer = 0;
                    BattleScreen.fightWinActive = true;
                    GameState.fightPhase = 0;
                    // The gold reward is stored in GameResources.goldReward and also added to the
                    // player, so the win screen can show it later.
                    Role.addMoney(GameResources.goldReward = GameResources.battleGold);
                    // Each active hero stops guarding and loses buffs. Battle experience is added
                    // only while the hero is below max level.
                    for (int i = 0; i < GameState.roles.length; ++i) {
                        if (GameState.roles[i].isActive()) {
                            GameState.roles[i].setGuarding(false);
                            GameState.roles[i].resetBuffs();
                            if (!GameState.roles[i].isMaxLevel()) {
                                GameState.roles[i].addExp(GameState.roles[i].getBattleExp());
                            }
                        }
                    }
                    // Stage to tier: stages up to 3 give tier 0, stages 4 to 7 give tier 1 and
                    // stages above 7 give tier 2. For example, stage 5 gives tier 1 and stage 9
                    // gives tier 2.
                    BattleScreen.tier = 0;
                    if (GameState.stageNo > 3 && GameState.stageNo <= 7) {
                    	BattleScreen.tier = 1;
                    } else if (GameState.stageNo > 7) {
                    	BattleScreen.tier = 2;
                    }
                    // The pick is bounded by the length of the chosen row: 12 entries for row 0
                    // and 14 for rows 1 and 2. Stage 11 takes its bound from row tier - 1, which
                    // also holds 14 entries, so the bound matches the row giveReward reads.
                    if (GameState.stageNo == 3) {
                        BattleScreen.randomPick = (byte)GameResources.randomInt(0, tierTable[BattleScreen.tier].length - 1);
                    } else if (GameState.stageNo == 10) {
                        BattleScreen.randomPick = (byte)GameResources.randomInt(0, tierTable[BattleScreen.tier].length - 1);
                    } else if (GameState.stageNo == 11) {
                        BattleScreen.randomPick = (byte)GameResources.randomInt(0, tierTable[BattleScreen.tier - 1].length - 1);
                    } else {
                    	BattleScreen.randomPick = (byte)GameResources.randomInt(0, tierTable[BattleScreen.tier].length - 1);
                    }
                    // Grants the reward before finishWin is called and before battleId is reset
                    // to -1. The win screen paint reads the same tier and randomPick to show the
                    // reward line.
                    QuestManager.giveReward(tierTable[BattleScreen.tier][BattleScreen.randomPick]);
                    // Task gauge 3 counts the battles won.
                    if (GameMenuScreen.activeGauge == 3) GameMenuScreen.tickGauges();
                    // The reward and counters are settled first, and battleId is cleared only
                    // after finishWin has run.
                    GameState.finishWin();
                    GameState.battleId = -1;
			    } catch (Exception ex) {
			    	System.out.println(" load fight win : " + ex);
			    }                    
                return;
            
            case 7: // fail screen
                // The fail image is loaded once. Control then leaves the switch, since no other
                // setup is needed.
                if (GameResources.failImage == null) GameResources.failImage = GameResources.loadImage(3, "fail");
                break;

            case 14: 
                // The submenu opens on its first row.
                subCursor = 0;
                return;
                
            case 20:
                // The tutorial restarts at step 0 with the intro flag cleared. update's step 0
                // then waits for this message to end and for 15 more frames before moving on.
                BattleScreen.sceneStep = 0;
                BattleScreen.introShown = false;
                SceneRenderer.startMessage(8, 25, 0, 200, 35, 63, 75);
                return;
        }
    }
    
    /**
     * Arms the tutorial sub-step only if step matches the current subStageTrigger and it has not
     * already fired. It then selects hero slot and restarts stateTimer. For example, at trigger 0
     * only the up key counts and selects hero 1, then key 128 selects hero 2, then key 64 selects
     * hero 0.
     */
    private static void armSubStage(int step, int slot) {
        if (subStageTrigger == step && !subStageDone) {
        	selectedSlot = slot;
        	stateTimer = 0;
        	subStageDone = true;
        }
    }

    /**
     * Handles user input and updates the game state based on key presses.
     * @param key key bit code: 1 up, 2 down, 4 left, 8 right, 16 and 4096 confirm, 8192 back
     */
    static void handleKey(final int key) {
        // Input is routed by GameState.state. Key values are bit codes: 1 up, 2 down, 4 left, 8 right,
        // 16 and 4096 confirm, 8192 back. Other codes such as 64, 128, 256 and 512 act as direct
        // slot keys.
        switch (GameState.state) {
            case 0:
                // Input is ignored entirely while screenMode is 9.
                if (GameState.screenMode == 9) return;
                
                switch (key) {
                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // The action depends on the centred carousel image, which matches
                        // carouselIndex.
                        switch (carouselIndex) {
	                        case 0:
	                            setState(2);
	                            break;
	                        case 1:
	                            setState(5);
	                            break;
	                        case 2:
	                            setState(15);
	                            break;
						default:
							break;
                        }
                        break;
                    case GameState.KEY_RIGHT_SOFT:
                        setState(1);
                        break;
                    case GameState.KEY_LEFT:
                        // Left starts a slide that raises carouselIndex when it ends, and right
                        // starts one that lowers it. A new slide cannot start while one is still
                        // running.
                        if (!slideLeft && !slideRight) slideLeft = true; 
                        break;
                    case GameState.KEY_RIGHT:
                        if (!slideRight && !slideLeft) slideRight = true; 
                        break;
                }
                break;

            case 1:
                switch (key) {
                    // Keys 64, up and 128 select heroes 0, 1 and 2, and only heroes that are
                    // active can be selected.
                    case 64:
                        if (GameState.roles[0].isActive()) selectedSlot = 0;
                        break;
                    case GameState.KEY_UP:
                        if (GameState.roles[1].isActive()) selectedSlot = 1;
                        break;
                    case 128:
                        if (GameState.roles[2].isActive()) selectedSlot = 2;
                        break;
                    case GameState.KEY_FIRE:
                        // Left, fire, right and key 256 pick skill slots 0, 1, 2 and 3 of the
                        // selected hero. Each one sets the job from that slot's rankLevels entry,
                        // selects the slot and starts a message.
                        GameState.roles[selectedSlot].setJob(GameState.roles[selectedSlot].rankLevels[1]);
                        GameState.roles[selectedSlot].selectSlot(1);
                        SceneRenderer.startMessage(-1, 20, 4, 200, 30, 98, 75);
                        break;
                    case GameState.KEY_RIGHT:
                        GameState.roles[selectedSlot].setJob(GameState.roles[selectedSlot].rankLevels[2]);
                        GameState.roles[selectedSlot].selectSlot(2);
                        SceneRenderer.startMessage(-1, 20, 4, 200, 30, 98, 75);
                        break;
                    case GameState.KEY_LEFT:
                        GameState.roles[selectedSlot].setJob(GameState.roles[selectedSlot].rankLevels[0]);
                        GameState.roles[selectedSlot].selectSlot(0);
                        SceneRenderer.startMessage(-1, 20, 4, 200, 30, 98, 75);
                        break;
                    case 256:
                        GameState.roles[selectedSlot].setJob(GameState.roles[selectedSlot].rankLevels[3]);
                        GameState.roles[selectedSlot].selectSlot(3);
                        SceneRenderer.startMessage(-1, 20, 4, 200, 30, 98, 75);
                        break;
                    case 512:
                        // Key 512 clears the cursors and returns to the carousel.
                        resetFight();
                        setState(0);
                        break;
                }
                break;

            case 2:
                switch (key) {
                    case GameState.KEY_LEFT:
                        // The 12 cells form two rows of six. Left and right step through all 12
                        // and wrap at the ends, for example 0 to 11 on left and 11 to 0 on right.
                        cursor = (cursor != 0) ? --cursor : 11;
                        return;
                    case GameState.KEY_UP:
                        // Up and down both switch rows in the same column. Cell 8 goes to 2 and
                        // cell 3 goes to 9.
                        if (cursor > 5) cursor -= 6; 
                        else if (cursor < 6) cursor += 6;
                        return;
                    case GameState.KEY_DOWN:
                        if (cursor < 6) cursor += 6;
                        else if (cursor > 5) cursor -= 6;
                        return;
                    case GameState.KEY_RIGHT:
                        cursor = (cursor != 11) ? ++cursor : 0;
                        return;
                    case GameState.KEY_RIGHT_SOFT:
                        setState(0);
                        cursor = 0;
                        return;
                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // Cells 0 to rankCap - 1 are skills, and cells rankCap and rankCap + 1 are
                        // two extra entries. Any cell past these does nothing.
                        if (cursor > GameState.roles[selectedSlot].rankCap + 1) return;
                        switch (selectedSlot) {
                            case 0:
                                // Cell rankCap + 1 rolls randomInt(0, 6). A roll of 3 with
                                // battleId below 29 sets fightPhase 0 and marks the catcher NPC
                                // dead. Any other outcome sets fightPhase 1. State 8 reads the
                                // phase after 30 ticks.
                                if (cursor == GameState.roles[selectedSlot].rankCap + 1) {
                                    int escapeRoll = GameResources.randomInt(0, 6);
                                    if (escapeRoll == 3 && GameState.battleId < 29) {
                                        GameState.fightPhase = 0;
                                        GameState.npcs[GameState.catcherIndex].setDead(true);
                                    } else {
                                        GameState.fightPhase = 1;
                                    }
                                    GameState.tick = 0;
                                    setState(8);
                                } else {
                                    // Any other valid cell, including rankCap, opens the four-row
                                    // submenu of state 14.
                                    setState(14);
                                }
                                break;
                            case 1:
                                if (cursor == GameState.roles[selectedSlot].rankCap + 1) {
                                    int escapeRoll = GameResources.randomInt(0, 6);
                                    // Hero 1 uses a battleId limit of 27, while heroes 0 and 2 use
                                    // 29.
                                    if (escapeRoll == 3 && GameState.battleId < 27) {
                                        GameState.fightPhase = 0;
                                        GameState.npcs[GameState.catcherIndex].setDead(true);
                                    } else {
                                        GameState.fightPhase = 1;
                                    }
                                    GameState.tick = 0;
                                    setState(8);
                                } else { 
                                    setState(14);
                                    return;
                                }
                                break;
                            case 2:
                                if (cursor == GameState.roles[selectedSlot].rankCap + 1) {
                                    int escapeRoll = GameResources.randomInt(0, 6);
                                    if (escapeRoll == 3 && GameState.battleId < 29) {
                                        GameState.fightPhase = 0;
                                        GameState.npcs[GameState.catcherIndex].setDead(true);
                                    } else {
                                        GameState.fightPhase = 1;
                                    }
                                    GameState.tick = 0;
                                    setState(8);
                                } else {
                                    setState(14);
                                    return;
                                }
                                break;
                        }
                        break;
                }
                break;

            case 3:
                return;

            case 4:
                switch (key) {
                    case GameState.KEY_UP:
                        // The upper bound passed is the number of enemies still standing minus
                        // one, enemyCount - fallenCount - 1. With 3 enemies and 1 fallen, the
                        // bound is 1.
                        GameResources.retreatSelection(GameState.enemyCount - Attacker.fallenCount - 1, 0);
                        break;
                    case GameState.KEY_DOWN:
                        GameResources.advanceSelection(GameState.enemyCount - Attacker.fallenCount - 1, 0);
                        break;
                    case GameState.KEY_RIGHT_SOFT:
                        setState(15);
                        return;
                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // Confirming a target sets tactic 1 with the chosen place and returns
                        // straight to the fight. Back goes to the tactics menu instead.
                        GameState.roles[selectedSlot].setTactic(1);
                        GameState.roles[selectedSlot].setChosenTarget(GameResources.targetPlace);
                        setState(1);
                        tabCursor = 0;
                        break;
                }
                break;

            case 5:
                switch (key) {
                    case GameState.KEY_LEFT:
                        // Same two-row, 12-cell navigation as the skill grid of state 2.
                        cursor = (cursor != 0) ? --cursor : 11;
                        return;
                    case GameState.KEY_UP:
                        if (cursor > 5) cursor -= 6; 
                        else if (cursor < 6) cursor += 6;
                        return;
                    case GameState.KEY_RIGHT:
                        cursor = (cursor != 11) ? ++cursor : 0;
                        return;
                    case GameState.KEY_DOWN:
                        if (cursor < 6) cursor += 6;
                        else if (cursor > 5) cursor -= 6;
                        return;
                    case GameState.KEY_RIGHT_SOFT:
                        setState(0);
                        cursor = 0;
                        return;
                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // Only cells that hold an item can be confirmed. The chosen hero is kept
                        // in itemUserSlot, because state 9 overwrites selectedSlot while a party
                        // member is being picked.
                        if (cursor < Inventory.goodsCount) {
                        	itemUserSlot = selectedSlot;
                        	setState(9);
                        }
                        return;
                }
                break;

            case 6: // win screen
                switch (key) { 
                	case GameState.KEY_FIRE:
                	case GameState.KEY_LEFT_SOFT:
                        GameState.winAnimating = false;
                        // Confirm is ignored once the exit transition has started, because
                        // fightWinActive is cleared when ScreenTransition.mode is set to 8.
                        if (!BattleScreen.fightWinActive) return;
                        switch (GameState.fightPhase) {
                            case 0:
                                // Heroes who levelled up are shown one at a time in the order 0,
                                // 1, 2 as levelUpHero 1 to 3. After that come new skills in phase 2,
                                // then the exit.
                                if (hasLeveledUp(0) || hasLeveledUp(1) || hasLeveledUp(2)) {
                                    // The first active hero with a level gain, in order 0, 1, 2,
                                    // is shown. startPanel opens the panel that paint fills with
                                    // that hero's stats.
                                    GameState.fightPhase = 1;
                                    if (hasLeveledUp(0)) {
                                    	levelUpHero = 1;
                                    } else if (hasLeveledUp(1)) {
                                    	levelUpHero = 2;
                                    } else if (hasLeveledUp(2)) {
                                    	levelUpHero = 3;
                                    }
                                    SceneRenderer.startPanel(200, 120, 0);
                                } else if (GameState.hasNewSkill()) {
                                    GameState.fightPhase = 2;
                                } else if (ScreenTransition.mode == 0) {
                                	BattleScreen.fightWinActive = false;
                                	ScreenTransition.counter = 0;
                                	GameState.tick = 0;
                                	ScreenTransition.mode = 8;
                                }
                                break;
                            // levelUpHero names the hero already shown, so only later heroes are
                            // checked for the next panel.
                            case 1:
                                switch (levelUpHero) {
                                    case 1:
                                        if (hasLeveledUp(1)) {
                                        	levelUpHero = 2;
                                            SceneRenderer.startPanel(200, 120, 0);
                                        } else if (hasLeveledUp(2)) {
                                        	levelUpHero = 3;
                                            SceneRenderer.startPanel(200, 120, 0); 
                                        } else if (GameState.hasNewSkill()) {
                                            GameState.fightPhase = 2; 
                                        } else if (ScreenTransition.mode == 0) {
                                        	BattleScreen.fightWinActive = false;
                                        	ScreenTransition.counter = 0;
                                        	GameState.tick = 0;
                                        	ScreenTransition.mode = 8;
                                        }
                                        break;
                                    case 2:
                                        if (hasLeveledUp(2)) {
                                        	levelUpHero = 3;
                                            SceneRenderer.startPanel(200, 120, 0);
                                        } else if (GameState.hasNewSkill()) {
                                            GameState.fightPhase = 2;
                                        } else if (ScreenTransition.mode == 0) {
                                        	BattleScreen.fightWinActive = false;
                                        	ScreenTransition.counter = 0;
                                        	GameState.tick = 0;
                                        	ScreenTransition.mode = 8;
                                        }
                                        break;
                                    case 3:
                                        // Only key code 16 moves on from the third hero's panel.
                                        // The other confirm code leaves the panel as it is.
                                        if (key == 16) {
                                            if (GameState.hasNewSkill()) {
                                                GameState.fightPhase = 2;
                                            } else if (ScreenTransition.mode == 0) {
                                            	BattleScreen.fightWinActive = false;
                                            	ScreenTransition.counter = 0;
                                            	GameState.tick = 0;
                                            	ScreenTransition.mode = 8;
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                // New skills were on screen, so any confirm starts the exit,
                                // provided no transition is running.
                                if (ScreenTransition.mode == 0) {
                                	BattleScreen.fightWinActive = false;
                                	ScreenTransition.counter = 0;
                                	GameState.tick = 0;
                                	ScreenTransition.mode = 8;
                                }
                                break;
                        }
                		break;
                }
                break;

            case 7: // fail screen
                // Keys are ignored until the fail screen has run for more than 90 frames. Any
                // non-zero key then clears the fight counters and leaves to screen 3.
                if (key != 0 && GameState.failTimer > 90) {
                    GameState.turnCount = 0; 
                    GameResources.cursorIndex = 0;
                    GameState.roundCount = 0;
                    GameState.actionCount = 0;
                    GameState.comboCount = 0;
                    GameMap.tick = 0;
                    GameState.changeScreen(3);
                    return;
                }
                break;

            case 8:
                // Same 30-tick check as update's case 8. Phase 0 starts transition mode 12, and
                // phase 1 returns to the fight. The tick also advances on every call here.
                if (GameState.tick == 30) {
                    if (GameState.fightPhase == 0) {
                        ScreenTransition.counter = 0;
                        ScreenTransition.mode = 12;
                    } else {
                        GameState.attacking = false;
                        setState(1);
                    }
                }
                GameState.tick++;
                break;

            case 9:
                switch (key) {
                    case GameState.KEY_UP:
                        GameResources.cycleCursorUp(0, GameState.partySize - 1);
                        // cursorIndex doubles as the highlighted party member and, on confirm, as
                        // the item target.
                        selectedSlot = GameResources.cursorIndex; 
                        break;
                    case GameState.KEY_DOWN:
                        GameResources.cycleCursorDown(GameState.partySize - 1, 0);
                        selectedSlot = GameResources.cursorIndex;
                        break;
                    case GameState.KEY_RIGHT_SOFT:
                        // Cancel restores the hero chosen in state 5 before going back to the item
                        // grid.
                        selectedSlot = itemUserSlot;
                        setState(5);
                        return;
                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // Uses itemUserSlot, the hero chosen in state 5, not selectedSlot, which now
                        // follows the highlighted party member.
                        GameState.roles[itemUserSlot].pendingTarget = GameState.craftItems[Inventory.goodsSlots[cursor]].getIconId();
                        GameState.roles[itemUserSlot].setItemSlot(cursor);
                        GameState.roles[itemUserSlot].setItemTarget(GameResources.cursorIndex);
                        setState(1);
                        break;
                }
                break;

            case 10:
                if (key != 0) {
                    // These two states assign GameState.state directly, so setState's setup,
                    // including the stateFrame reset, is skipped.
                    GameState.state = 0;
                    return;
                }
                break;

            case 11:
               if (key != 0) {
            	   GameState.state = 3;
            	   return;
               } 
               break;

            case 12:
                return;

            case 14:
               switch (key) {
                   case GameState.KEY_UP:
                       // Four rows that wrap: up from 0 goes to 3 and down from 3 goes to 0.
                       if (subCursor != 0) subCursor -= 1; else subCursor = 3;
                       return;
                   case GameState.KEY_DOWN:
                       if (subCursor != 3) subCursor += 1; else subCursor = 0;
                       return;
                       
                   case GameState.KEY_RIGHT_SOFT:
                       subCursor = 0;
                       setState(2);
                       return;
                       
                   case GameState.KEY_FIRE:
                   case GameState.KEY_LEFT_SOFT:
                       // Confirm passes the submenu row and the grid cell chosen in state 2 to
                       // setRank. Confirm and back both return to the grid.
                       GameState.roles[selectedSlot].setRank(subCursor, cursor);
                       setState(2);
                       return;
               }
               break;
               
            case 15: // tactics menu
                switch (key) {
                   case GameState.KEY_UP:
                       if (cursor != 0) --cursor; else cursor = 3;
                       return;
                   case GameState.KEY_DOWN:
                       if (cursor != 3) ++cursor; else cursor = 0;
                       return;
                   case GameState.KEY_FIRE:
                   case GameState.KEY_LEFT_SOFT:
                       // Entry 0 opens target selection, and tactic 1 is set there when confirmed.
                       // Entries 1 to 3 set tactics 0, 2 and 3 right away.
                       if (cursor == 0) {
                           setState(4);
                           return;
                       }
                       GameState.roles[selectedSlot].setTactic(tacticOfRow(cursor));
                       return;
                   case GameState.KEY_RIGHT_SOFT:
                       cursor = 0;
                       setState(0);
                       return;
                }
                break;        

            case 16:
            	switch (key) {
                   case GameState.KEY_UP:
                		// Three rows that wrap, 0 to 2.
                		subCursor = (subCursor == 0) ? 2 : --subCursor;
                		return;
                   case GameState.KEY_DOWN:
                		subCursor = (subCursor == 2) ? 0 : ++subCursor;
                		return;
                		
                	case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        // After recording the item and target, confirm runs on into the back case,
                        // so both keys return to the item grid.
                        GameState.roles[selectedSlot].pendingTarget = GameState.craftItems[Inventory.goodsSlots[cursor]].getIconId();
                        GameState.roles[selectedSlot].setItemSlot(cursor);
                        GameState.roles[selectedSlot].setItemTarget(subCursor);
                    case GameState.KEY_RIGHT_SOFT:
                        setState(5);
                        return;
            	}
            	break;

            case 17:
            	break;
            	
            case 18:
            	switch (key) {
                    case GameState.KEY_UP:
                         // Two entries that wrap. Entry 0 applies the tactic of the current row
                         // and resumes the fight, and entry 1 goes back to the tactics menu.
                         tabCursor = (tabCursor != 0) ? --tabCursor : 1;
                         return;
                    case GameState.KEY_DOWN:
                         tabCursor = (tabCursor != 1) ? ++tabCursor : 0;
                         return;
                    case GameState.KEY_RIGHT_SOFT:
                        setState(15);
                        tabCursor = 0;
                        return;
                       
                    case GameState.KEY_FIRE:
                    case GameState.KEY_LEFT_SOFT:
                        switch (tabCursor) {
                        	case 0:
                        	// Rows 1, 2 and 3 set tactics 0, 2 and 3. Row 0 sets nothing, and the
                        	// fight resumes either way.
                        	switch(cursor) {
                          	case 1:
                          		GameState.roles[selectedSlot].setTactic(0);
                        		break;
                          	case 2:
                                   GameState.roles[selectedSlot].setTactic(2);
                           		break;
                          	case 3:
                          		GameState.roles[selectedSlot].setTactic(3);
                        		break;
                          	default:
                          		break;
                    		}
                            setState(1);
                            tabCursor = 0;
                        	break;
                        	
                        	case 1:
                        		setState(15);
                                tabCursor = 0;
                                return;
                        }
                        break;
            	}
            	break;

            case 20: // tutorial fight
                switch (sceneStep) {
                    case 3:
                        // Only key 512 is accepted at step 3, and only once. It clears the cursors
                        // and sets introShown, which update needs before it can advance.
                        if (!introShown && key == 512) {
                        	resetFight();
                        	introShown = true;
                        }
                        return;
                    case 6:
                        switch (key) {
                            case GameState.KEY_UP:
                                // Each key arms one sub-step. armSubStage ignores it unless the
                                // sub-step is the current one.
                                armSubStage(0, 1);
                                return;
                            case 64:
                                armSubStage(2, 0);
                                return;
                            case 128:
                                armSubStage(1, 2);
                                return;
                        }
                        return;
                }
                break;

            case 21:
            	// The tip dialog gets both the general key handling and its own dialog handling.
            	GameState.processKey(key, true);
            	GameState.processDialogKey(key);
                return;

            default:
                return;
        }
    }
    
    public static int[] createBlankPixels(int width, int height, int alpha) {
        // Builds a 240 by 240 black image and reads its 57600 (240 × 240) pixels. It then masks
        // each pixel with 0x88ffffff, which caps alpha at 0x88. An opaque black pixel 0xFF000000
        // becomes 0x88000000, a half-transparent black.
        int[] rgb = new int[57600];
        Image img = Image.createImage(240, 240);
        Graphics g = img.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 240);
        img.getRGB(rgb, 0, 240, 0, 0, 240, 240);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0x88ffffff;
        }
        return rgb;
    }
    
    public static void drawFrameBuffer(Graphics g, int width, int height, int x, int y) {
        // drawRGB is called with processAlpha true, so the buffer's alpha channel blends with what
        // is already drawn. A null buffer draws nothing.
        if (frameBuffer != null) g.drawRGB(frameBuffer, 0, width, x, y, width, height, true);
    }
    
    public static void resetSelection() {
        // Returns to hero 0, clears the level-up marker and clears both background flags.
        selectedSlot = 0;
        levelUpHero = 0;  
        BattleScreen.setBackgroundFlags(false, false);
    }
        
    static void paint(final Graphics g) {
        try {
            // Each state draws its own view. The overlay and wipe drawn after the switch then run
            // in every state.
            switch (GameState.state) { 
                case 0:
                case 10:
    		    	drawCarousel(g);
                    break;
                case 7:
                case 1:
                	// The battlefield, glow and bullets are skipped while GameResources.busy is
                	// set. The fail panel and message are still drawn.
                	if (!GameResources.busy) {
                        drawHeader(g);
                        drawGlow(g);
                        for (int i = 0; i < BattleScreen.bullets.length; ++i) {
                            // The clip is reset to the full 240 by 320 area before each bullet is
                            // drawn.
                            g.setClip(0, 0, 240, 320);
                            BattleScreen.bullets[i].render(g);
                        }
                    }
                    if (GameState.state == 7) GameState.drawFail(g);
                    SceneRenderer.drawMessage(g);
                    break;
                case 2:
                	drawSkillGrid(g);
                    break;
                case 4:
                    drawBattleField(g);
                    drawSlots(g);
                    // The pointer sits 15 px left of the target's left edge and 5 px above its
                    // top. This assumes y is the target's vertical centre.
                    GameResources.drawArrow(g, GameState.enemies[GameResources.targetPlace].x - (GameState.enemies[GameResources.targetPlace].width >> 1) - 15, GameState.enemies[GameResources.targetPlace].y - (GameState.enemies[GameResources.targetPlace].height>>1) - 5, 3);
                    break;
                case 5:
                    drawBattleField(g);
                    drawSlots(g);
                    SceneRenderer.drawFramedBox(g, 11, 83, 217, 140, GameResources.fightImages[1], GameResources.fightImages[2], GameResources.fightImages[3], SceneRenderer.panelRect);
                    for (int i = 0; i < 12; ++i) {
                        // Item cells are 20 px squares at x = 35 + column × 30 and y = 132 + row ×
                        // 30. For example, cell 7 is column 1, row 1, at (65, 162). The blinking
                        // cursor is 8 px larger on every side.
                        SceneRenderer.drawFramedRect(g, 20, 20, 35 + i % 6 * 30, 132 + i / 6 * 30, 0, 16777215, 10240);
                    }
                    // selection cursor
                    SceneRenderer.drawBlinkRect(g, 27 + cursor % 6 * 30, 124 + cursor / 6 * 30, 36, 36, 1, 1, 1, 65280, 16711935);
                    g.setClip(11, 83, 217, 140);
                    GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 78), 156, 100, 16776960, 20);
                    // The name, count and scrolling description are drawn only when the cursor is
                    // on a filled cell.
                    if (Inventory.goodsCount > 0) {
                        if (cursor < Inventory.goodsCount) {
                            GameResources.drawShadowTextCentered(g, SceneRenderer.getText(0, GameState.craftItems[Inventory.goodsSlots[cursor]].getTextId()), 26, 100, 65278, 20);
                        }
                        if (cursor < Inventory.goodsCount) {
                            GameResources.drawShadowTextCentered(g,
                                    new StringBuffer().append("").append(GameState.craftItems[Inventory.goodsSlots[cursor]].count)
                                            .toString(), 196, 100, 0, 20);
                        }
                        if (cursor < Inventory.goodsCount) {
                            GameResources.drawScrollingText(g, SceneRenderer.getText(1, GameState.craftItems[Inventory.goodsSlots[cursor]].getTextId()), 25, 188, 187, 65278);
                        }
                        g.setClip(25, 185, 187, 40);
                        for (int k = 0; k < Inventory.goodsCount; ++k) {
                            g.setClip(11, 83, 217, 140);
                            // Icons are 16 px tiles in combatImages[4], three per row. Icon 5
                            // comes from source (32, 16), and each icon sits 3 px inside its cell.
                            final int iconId = GameState.craftItems[Inventory.goodsSlots[k]].getIconId();
                            GameResources.drawRegion(g, GameResources.combatImages[4], iconId % 3 << 4, iconId / 3 << 4, 16,
                                    16, 0, 38 + k % 6 * 30, 135 + k / 6 * 30, 20);
                        }
                    }
                    break;
                case 6: // win screen
                    drawHeader(g);
                    try {
                        // The top 28 px are blacked out before the sliding background and the win
                        // banner are drawn.
                        g.setClip(0, 0, 240, 240);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 28);
                        drawScrollingBackground(g, 10);
                        // The setColor below overwrites the colour set by this branch anyway.
                        if (GameState.tick > 2) {
                            g.setColor(65526); 
                        } else {
                            g.setColor(16771328);
                        }
                        g.setClip(0, 0, 240, 240);
                        if (GameResources.winImage != null) {
                            g.drawImage(GameResources.winImage, 120, 1, 17);
                        }
                        g.setColor(16771328);
                        if (GameState.fightPhase == 0) {
                            // Rows appear one by one as winTimer passes 6, 12 and 18. When
                            // winAnimating is cleared by a confirm key, all of them show at once.
                            if (BattleScreen.winTimer > 6 || !GameState.winAnimating) {
                                g.drawString(GameState.textTable[76][180], 10, 29, 20);
                                g.drawString(
                                                  new StringBuffer().append("")
                                                                .append(GameState.roles[0].getBattleExp()).toString(),
                                                  150, 30, 20);
                            }
                            if (BattleScreen.winTimer > 12 || !GameState.winAnimating) {
                                g.drawString(GameState.textTable[76][181], 10, 50, 20);
                                g.drawString(
                                                  new StringBuffer().append("")
                                                                .append(GameResources.goldReward).toString(),
                                                  150, 51, 20);
                            }
                            if (BattleScreen.winTimer > 18 || !GameState.winAnimating) {
                                if (BattleScreen.tier != -1) {
                                    g.drawString(GameState.textTable[76][183], 10, 71, 20);
                                    if (BattleScreen.randomPick == 27) {
                                        g.drawString(GameState.textTable[76][184], 140, 71, 17);
                                    } else if (QuestManager.rewardTable[BattleScreen.tierTable[BattleScreen.tier][BattleScreen.randomPick]][0] > 0) {
                                        g.drawString(
                                                          new StringBuffer().append(
                                                                                GameState.textTable[QuestManager.rewardTable[BattleScreen.tierTable[BattleScreen.tier][BattleScreen.randomPick]][2]][QuestManager.rewardTable[BattleScreen.tierTable[BattleScreen.tier][BattleScreen.randomPick]][3]])
                                                                        .append("+")
                                                                        .append(QuestManager.rewardTable[BattleScreen.tierTable[BattleScreen.tier][BattleScreen.randomPick]][1])
                                                                        .toString(), 170, 71, 17);
                                    }
                                }
                            }
                        } else if (GameState.fightPhase == 1) {
                        	// The level-up text and stats are drawn only after the panel has fully
                        	// opened. Each hero's line uses the row height of that hero, 29, 50 or
                        	// 71.
                        	SceneRenderer.drawPanel(g);
                            if (SceneRenderer.isPanelFull()) {
                                switch (BattleScreen.levelUpHero) {
                                    case 1:
                                        g.drawString(
                                                          new StringBuffer().append(SceneRenderer.getText(76, 16))
                                                                        .append(
                                                                                        SceneRenderer.getText(
                                                                                                76,
                                                                                                185))
                                                                        .toString(), 155, 29, 17);
                                        drawStats(g, 0);
                                        break;
                                    case 2:
                                        g.drawString(
                                                          new StringBuffer().append(SceneRenderer.getText(76, 17))
                                                                        .append(
                                                                                        SceneRenderer.getText(
                                                                                                76,
                                                                                                185))
                                                                        .toString(), 155, 50, 17);
                                        drawStats(g, 1);
                                        break;
                                    case 3:
                                        g.drawString(
                                                          new StringBuffer().append(SceneRenderer.getText(76, 18))
                                                                        .append(
                                                                                        SceneRenderer.getText(
                                                                                                76,
                                                                                                185))
                                                                        .toString(), 155, 71, 17);
                                        drawStats(g, 2);
                                        break;
                                }
                            }
                        } else if (GameState.fightPhase == 2) {
                            // Text tables 15, 17 and 19 are the skill name tables of heroes 0, 1
                            // and 2. Index rankCap - 1 is the last skill cell shown in that hero's
                            // grid.
                            if (GameState.roles[0].rankUp && GameState.roles[0].isActive()) {
                                g.drawString(SceneRenderer.getText(76, 16), 20, 29, 20);
                                g.drawString(new StringBuffer()
                                .append(SceneRenderer.getText(76, 186))
                                .append(SceneRenderer.getText(15, GameState.roles[0].rankCap - 1)).toString(), 155, 29, 17);
                            }
                            if (GameState.roles[1].rankUp && GameState.roles[1].isActive()) {
                                g.drawString(SceneRenderer.getText(76, 17), 20, 50, 20);
                                g.drawString(new StringBuffer()
                                .append(SceneRenderer.getText(76, 186))
                                .append(SceneRenderer.getText(17, GameState.roles[1].rankCap - 1)).toString(), 155, 50, 17);
                            }
                            if (GameState.roles[2].rankUp && GameState.roles[2].isActive()) {
                                g.drawString(SceneRenderer.getText(76, 18), 20, 71, 20);
                                g.drawString(new StringBuffer()
                                .append(SceneRenderer.getText(76, 186))
                                .append(SceneRenderer.getText(19, GameState.roles[2].rankCap - 1)).toString(), 155, 71, 17);
                            }
                        }

                    } catch (Exception ex2) {
                        System.out.println(
                                new StringBuffer()
                                        .append("drawFightWin : ")
                                        .append(ex2).toString());
                    }
                    break;
                case 8:
                    g.setClip(0, 0, 240, 240);
                    // The box text depends on fightPhase, the same value state 8 uses to decide
                    // between transition mode 12 and returning to the fight.
                    SceneRenderer.drawShadowBox(g, 77, 96, 76, 26);
                    if (GameState.fightPhase == 0) {
                        g.drawString(SceneRenderer.getText(76, 187), 120, 103, 17);
                    } else {
                        g.drawString(SceneRenderer.getText(76, 188), 120, 103, 17);
                    }
                    break;
                case 9:
                	drawSelectionMarker(g);
                    break;
                case 12:
                	drawSelectionMarker(g);
                    break;
                case 14:
                	drawSubMenu(g);
                    break;
                case 15:
                	drawOptions(g);
                    break;
                case 18:
                    drawOptions(g);
                    break;    
                case 19:
                    drawHeader(g);
                    // The countdown is hidden while a screen transition is running. update
                    // likewise does not advance it during a transition.
                    if (ScreenTransition.mode == 0) {
                        GameState.drawCountdown(g);
                    }
                    break;
                case 20:
                case 21:
                	if (!GameResources.busy) {
                        drawHeader(g);
                        SceneRenderer.drawMessage(g);
                        // After the intro key, the carousel is drawn with a pulsing ring around
                        // its middle.
                        if (BattleScreen.introShown) {
                        	drawCarousel(g);
                            BattleScreen.arcFrame = ((BattleScreen.arcFrame > 20) ? 0 : ++BattleScreen.arcFrame);
                            g.setClip(0, 0, 240, 240);
                            g.setColor(16711764);
                            if (BattleScreen.arcFrame <= 10) {
                                g.drawArc(100, 99, 36, 36, 0, 360);
                            } else {
                                g.drawArc(92, 91, 52, 52, 0, 360);
                            }
                        }
                        // The tip box sits at y 180 for steps 4, 5, 7 and 8, and at y 100 for
                        // steps up to 3 and for step 6.
                        if (sceneStep > 3 && sceneStep != 6) {
                            GameState.drawTipBox(g, 0, 180);
                        } else {
                            GameState.drawTipBox(g, 0, 100);
                        }
                        switch (sceneStep) {
                            case 6:
                                // During sub-steps 0 to 2, a banner is drawn at x 50, 90 or 20 to
                                // point at the hero the next key selects.
                                if (GameState.state == 20 && BattleScreen.subStageTrigger < 3) {
                                    BattleScreen.arcFrame = ((BattleScreen.arcFrame > 20) ? 0 : ++BattleScreen.arcFrame);
                                    g.setClip(0, 0, 240, 240);
                                    g.setColor(16711764); 
                                    switch (BattleScreen.subStageTrigger) {
                                        case 0:
                                            MenuScreen.drawAnimatedBanner(g, GameResources.hudImages[3], GameResources.hudImages[4], 2, 1, 3, 0, 0, 29, 19, 0, 50, 160, 20);
                                            break;
                                        case 1:
                                            MenuScreen.drawAnimatedBanner(g, GameResources.hudImages[3], GameResources.hudImages[4], 3, 1, 3, 0, 0, 29, 19, 0, 90, 160, 20);
                                            break;
                                        case 2:
                                            MenuScreen.drawAnimatedBanner(g, GameResources.hudImages[3], GameResources.hudImages[4], 1, 1, 3, 0, 0, 29, 19, 0, 20, 160, 20);
                                            break;
                                    }
                                }
                                break;
                            case 2:
                                // Step 2 pulses two rings near the bottom panel, each switching
                                // between a smaller and a larger size.
                                BattleScreen.arcFrame = ((BattleScreen.arcFrame > 20) ? 0 : ++BattleScreen.arcFrame);
                                g.setClip(0, 0, 240, 240);
                                g.setColor(16711764);
                                if (BattleScreen.arcFrame <= 10) {
                                    g.drawArc(113, 190, 85, 34, 0, 360);
                                    g.drawArc(200, 190, 38, 38, 0, 360);
                                } else {
                                    g.drawArc(109, 186, 89, 38, 0, 360);
                                    g.drawArc(198, 188, 42, 42, 0, 360);
                                }
                                break;
                            case 3:
                                // Step 3 rings the area near the top right until the intro key is
                                // pressed.
                                if (!BattleScreen.introShown) {
                                    BattleScreen.arcFrame = ((BattleScreen.arcFrame > 20) ? 0 : ++BattleScreen.arcFrame);
                                    g.setClip(0, 0, 240, 240);
                                    g.setColor(16711764);
                                    if (BattleScreen.arcFrame <= 10) {
                                        g.drawArc(175, 32, 65, 32, 0, 360);
                                    } else {
                                        g.drawArc(173, 30, 69, 36, 0, 360);
                                    }
                                }
                                break;
                        }
                    }
                    break;
            }
		    GameState.drawOverlay(g);
		    ScreenTransition.drawWipe(g);

        } catch (Exception ex) { 
            System.out.println(" drawGameFight er : " + ex);
        }
    }
    
    public static void drawGlow(final Graphics g) {
    	if (BattleScreen.glowActive) {
	        if (glowOffset > 0) {
	            if (glowImage == null) {
		            int h = 240;
	                // Row 0 is filled with a fade. Alpha runs from 0xFF at column 0 down to 0xFF -
	                // 0xFF × 19 / 20 = 13 at column 19, red is 0xC5, and green and blue are 0.
	                // Later rows copy row 0.
	                final int[] rgb = new int[6400];
	                for (int k = 0; k < h; ++k) {
	                    if (k == 0) {
	                        for (int i = 0; i < glowWidth; ++i) {
	                            rgb[i + k * 20] = (0xFF - 0xFF * i / glowWidth & 0xFF) << 24 |
	                                                           (0xC5 - 0 * i / glowWidth & 0xFF) << 16 |
	                                                               (0 - 0 * i / glowWidth & 0xFF) << 8 |
	                                                               (0 - 0 * i / glowWidth & 0xFF);
	                        }
	                    } else {
	                        System.arraycopy(rgb, 0, rgb, k * glowWidth, 20);
	                    }
	                }
	                glowImage = Image.createRGBImage(rgb, glowWidth, h, true);
	            }
	            g.setClip(0, 0, 240, 240);
	            // The same strip is drawn on all four edges using different transforms. It slides
	            // outward as glowOffset counts down, and this method decrements it once per frame.
	            GameResources.drawRegion(g, glowImage, 0, 0, glowWidth, 240, 0, glowOffset - glowWidth, 0, 0);
	            GameResources.drawRegion(g, glowImage, 0, 0, glowWidth, 240, 2, 240 - glowOffset, 0, 0);
	            GameResources.drawRegion(g, glowImage, 0, 0, glowWidth, 240, 5, 0, glowOffset - glowWidth, 0);
	            GameResources.drawRegion(g, glowImage, 0, 0, glowWidth, 240, 7, 0, 240 - glowOffset, 0);
	            --glowOffset;
	        } else {
	        	BattleScreen.glowActive = false;
	        	// When the countdown ends the glow turns off and glowOffset is reset to glowWidth,
	        	// ready for the next activation.
	        	glowOffset = glowWidth;
	        }
    	}
    }
    
    private static void drawSelectionMarker(Graphics g) {
        drawBattleField(g);
        drawSlots(g);
        // The arrow is drawn 8 px right of the unit's horizontal centre plus half its width, and
        // one full height above its y.
        final Role unit = GameState.roles[GameState.partyOrder[GameResources.cursorIndex]];
        // cursorIndex is mapped through partyOrder, so the pointer follows party order rather than
        // the hero array index.
        GameResources.drawArrow(g, unit.x + (unit.width >> 1) + 8, unit.y - unit.height, 6);
    }
    
    private static void drawCarousel(Graphics g) {
        drawBattleField(g);
        drawSlots(g);
        g.setClip(0, 0, 240, 240);
        // Three images, fightImages[4] to [6], are laid out at x 24, 120 and 216, centred by
        // anchor 17.
        int itemCount = 3;
        GameResources.tickCounter++;
        
        // A slide moves 20 px per frame and ends at the first multiple of 100. From 0 that is -20,
        // -40, -60, -80, -100: five frames. carouselIndex then steps and the offset returns to 0.
        if (slideLeft) {
            BattleScreen.slideOffset -= 20;
            if (slideOffset % 100 == 0) {
            	slideLeft = false;
            	slideOffset = 0;
            	carouselIndex = (carouselIndex != 2) ? ++carouselIndex : 0;
            }
        } else if (slideRight) {
            BattleScreen.slideOffset += 20;
            if (slideOffset % 100 == 0) {
            	slideRight = false;
            	slideOffset = 0;
            	carouselIndex = (carouselIndex != 0) ? --carouselIndex : 2;
            }
        }
        for (int i = 0; i < itemCount; ++i) {
            // Slot i shows image (carouselIndex + 2 + i) % 3, so the middle slot always shows
            // fightImages[4 + carouselIndex]. With index 1, the slots show 4 + 0, 4 + 1 and 4 + 2.
            g.drawImage(GameResources.fightImages[4 + (carouselIndex + 2 + i) % itemCount],
                    i * 96 + 24 + slideOffset, 80, 17);
        }
        // While sliding, one extra image is drawn at the edge the slide moves towards. It enters
        // from x 264 on a left slide and from x -120 on a right slide, so the row has no gap.
        if (slideOffset < 0) {
            g.setClip(0, 0, 240, 240);
          g.drawImage(GameResources.fightImages[4 + (carouselIndex + 2) % itemCount],
                  264 + slideOffset, 80, 20);
        }
        if (slideOffset > 0) {
            g.setClip(0, 0, 240, 240);
          g.drawImage(GameResources.fightImages[4 + (carouselIndex + 1) % itemCount],
                  - 120 + slideOffset, 80, 20);
        }

    	// The bobbing side panels are drawn only in state 0, not in state 10 or the tutorial
    	// states.
    	if (GameState.state == 0) {
            animTick = (animTick > 100) ? 0 : ++animTick;
            if (animTick % 2 == 0) {
                bobOffset = (bobOffset == 2) ? 0 : 2;
            }
            g.setClip(0, 0, 240, 240);
            MenuScreen.drawBothPanels(g, 75 - bobOffset, 110, 150 + bobOffset, 110);
    	}
    }
    /** The tactic a row of the tactics menu stands for: rows 0 and 1 are tactics 1 and 0. */
    private static int tacticOfRow(int row) {
        // Rows 2 and 3 map to tactics 2 and 3 unchanged.
        return row < 2 ? 1 - row : row;
    }

    private static void drawOptions(Graphics g) {
        g.setClip(0, 0, 240, 240);
        drawBattleField(g);
        drawSlots(g);
        SceneRenderer.drawFramedBox(g, 11, 83, 217, 140, GameResources.fightImages[1], GameResources.fightImages[2], GameResources.fightImages[3], SceneRenderer.panelRect);
        // blink cycles 0 to 10. The arrow x is 49 + ((blink / 6) << 2), so it sits at 49 for blink
        // 0 to 5 and at 53 for 6 to 10, giving a 4 px nudge.
        SceneRenderer.blink = (SceneRenderer.blink > 9) ? 0 : ++SceneRenderer.blink;
        for (int i = 0; i < menuLabels.length; ++i) {
            g.setColor(410962);
            g.drawString(menuLabels[i][2], 73, 110 + i * 25, 20);
            // The row matching the hero's current tactic gets a filled band with outlined text
            // drawn over its plain text. Rows are 25 px apart from y 110.
            if (tacticOfRow(i) == GameState.roles[selectedSlot].getTactic()) {
                g.setColor(11580058);
                g.fillRect(24, 106 + i * 25, 190, 26);
                g.setColor(410962);
                GameResources.drawOutlinedText(g, menuLabels[i][2], 73, 110 + i * 25, 0, 16777215, 20); 
            }
        }
        MenuScreen.drawLabeledIcon(g, 5, 49 + (SceneRenderer.blink / 6 << 2), 109 + cursor * 25, 3, GameResources.arrowImages[3],
                 GameResources.arrowImages[4], 16, 0, 16, 17, 3, 5, 7);
    }

    private static void drawSkillGrid(Graphics g) {
        g.setClip(0, 0, 240, 240);
        drawBattleField(g);
        drawSlots(g);
        SceneRenderer.drawFramedBox(g, 11, 83, 217, 140, GameResources.fightImages[1], GameResources.fightImages[2], GameResources.fightImages[3], SceneRenderer.panelRect);
        // skill cells
        for (int i = 0; i < 12; ++i) {
            SceneRenderer.drawFramedRect(g, 20, 20, 35 + i % 6 * 30, 132 + i / 6 * 30, 0, 16777215, 10240);
        }
        // selection cursor
        SceneRenderer.drawBlinkRect(g, 27 + cursor % 6 * 30, 124 + cursor / 6 * 30, 36, 36, 1, 1, 1, 65280, 16711935);
        g.setClip(11, 83, 217, 140);
        GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 85), 156, 100, 16776960, 20);
        // Skill costs sit 12 per hero in skillCosts. Hero 1, cell 3 reads index 3 + 12 = 15. The
        // two extra cells show a cost of 0.
        if (cursor < GameState.roles[selectedSlot].rankCap) {
            GameResources.drawShadowTextCentered(g,
                    new StringBuffer().append("")
                                  .append(GameState.skillCosts[cursor + selectedSlot * 12])
                                  .toString(), 196, 100, 0, 20);
        } else if (cursor == GameState.roles[selectedSlot].rankCap) {
            GameResources.drawShadowTextCentered(g, "0", 196, 100, 0, 20);
        } else if (cursor == GameState.roles[selectedSlot].rankCap + 1) {
            GameResources.drawShadowTextCentered(g, "0", 196, 100, 0, 20);
        }
        g.setClip(0, 0, 240, 240);
        if (cursor < GameState.roles[selectedSlot].rankCap) {
        	// Hero n's skill names come from text table 15 + 2n and its descriptions from table 16
        	// + 2n, both indexed by cell.
        	GameResources.drawShadowTextCentered(g, SceneRenderer.getText(15 + 2 * selectedSlot, cursor), 26, 100, 65278, 20);
        	GameResources.drawScrollingText(g, SceneRenderer.getText(16 + 2 * selectedSlot, cursor), 25, 188, 187, 65278);
        } else if (cursor == GameState.roles[selectedSlot].rankCap) {
        	GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 123), 26, 100, 65278, 20);
        	GameResources.drawScrollingText(g, SceneRenderer.getText(76, 83), 25, 188, 187, 65278);
        } else if (cursor == GameState.roles[selectedSlot].rankCap + 1) {
        	GameResources.drawShadowTextCentered(g, SceneRenderer.getText(76, 124), 26, 100, 65278, 20);        	
        	GameResources.drawScrollingText(g, SceneRenderer.getText(76, 84), 25, 188, 187, 65278);
        }
        g.setClip(11, 83, 217, 140);
        for (int l = 0; l < GameState.roles[selectedSlot].rankCap + 2; ++l) {
            if (l < GameState.roles[selectedSlot].rankCap) {
                // Skill icons are 14 px tiles of gameMenuImages[1], with row selectedSlot × 14 and
                // column cell × 14. The two extra entries use tiles at (0, 42) and (14, 42).
                GameResources.drawRegion(g, GameResources.gameMenuImages[1], l * 14, selectedSlot * 14, 14, 14, 0, 38 + l % 6 * 30, 135 + l / 6 * 30, 20);
            }
            GameResources.drawRegion(g, GameResources.gameMenuImages[1], 0, 42, 14, 14, 0, 38 + GameState.roles[selectedSlot].rankCap % 6 * 30,
                     135 + GameState.roles[selectedSlot].rankCap / 6 * 30, 20);
            GameResources.drawRegion(g, GameResources.gameMenuImages[1], 14, 42, 14, 14, 0, 38 + (GameState.roles[selectedSlot].rankCap + 1) % 6 * 30,
                     135 + (GameState.roles[selectedSlot].rankCap + 1) / 6 * 30, 20);
        }
    }
    
    private static void drawHeader(Graphics g) {
        drawBattleField(g);
        drawSlots(g);
        // In tutorial step 6, paint draws its own banners, so the header banner and its bob are
        // left out there.
        if (!(GameState.state == 20 && sceneStep == 6)) {
            // bobOffset steps 0, 1, 2 and back every 5 frames.
            if (++animTick >= 5) {
                bobOffset = (bobOffset < 2) ? ++bobOffset : 0;
                animTick = 0;
            }
            MenuScreen.drawAnimatedBanner(g, GameResources.hudImages[3], GameResources.hudImages[4], 9, 1, 3, 0, 0, 29, 19, 0, 180, 38, 20);
            g.setClip(0, 0, 240, 240);
            g.drawImage(GameResources.hudImages[1], 210, 40, 20);
        }
    }

    private static void drawWave(Graphics g, int xpos, int ypos) {
        // The wave image holds three equal frames side by side. waveFrame picks one of them, and
        // it is drawn mirrored with transform 2.
        int w = GameResources.groundImages[1].getWidth() / 3; 
        int h = GameResources.groundImages[1].getHeight();  
        GameResources.drawRegion(g, GameResources.groundImages[1], w * waveFrame, 0, w, h, 2, xpos, 0, 17);
    }

    private static void drawBackdrop(Graphics g, int stage) {
        switch (stage) {
            case 1:
                // Terrains 1 and 3 draw the image and then a mirrored copy directly to its right.
                // Terrain values without a case add nothing over the black fill.
                g.drawImage(GameResources.groundImages[0], 0, 0, 20);
                GameResources.drawRegion(g, GameResources.groundImages[0], 0, 0, GameResources.groundImages[0].getWidth(), GameResources.groundImages[0].getHeight(), 2, 
                                     0 + GameResources.groundImages[0].getWidth(), 0, 20);
                // wave animation
                if (waveDelay-- == 0) {
                    waveFrame--;
                    waveDelay = 2;
                }
               if (waveFrame < 0) waveFrame = 2;
                // Waves are drawn centred on half an image width and on one and a half image
                // widths.
                int waveX = GameResources.groundImages[0].getWidth() >> 1;
                drawWave(g, waveX, 0);
                drawWave(g, waveX + GameResources.groundImages[0].getWidth(), 0);
                break;
    		case 2:
    			g.drawImage(GameResources.skyImages[0], 0, 0, 20);
    			break;
    		case 3:
    			g.drawImage(GameResources.frameImages[0], 0, 0, 20);
	            GameResources.drawRegion(g, GameResources.frameImages[0], 0, 0, GameResources.frameImages[0].getWidth(), GameResources.frameImages[0].getHeight(), 2, GameResources.frameImages[0].getWidth(), 0, 20);
    			break;
    		case 4:
    			g.drawImage(GameResources.gameMapImage, 0, 0, 20);
    			break;
    		case 5:
    			g.drawImage(GameResources.skyImages[0], 0, 0, 20);
    			break;
        }
    }

    private static void drawBattleField(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 240);
        // State 0 always draws the backdrop. The other states honour the two background flags.
        if (GameState.state == 0) {
            g.setClip(0, 0, 240, 240);
        	drawBackdrop(g, GameMap.battleTerrain);
        } else if (!BattleScreen.bgNeedsRedraw) {
        	g.setClip(0, 0, 240, 240);
        	drawBackdrop(g, GameMap.battleTerrain);
        } else if (BattleScreen.bgClear) {
        	g.setColor(0xffffff);
        	g.fillRect(0, 0, 240, 240);
        	BattleScreen.setBackgroundFlags(false, false);
        }
        int drawn = 0;
        // Active heroes are listed as kind 1 and active enemies as kind 2, each keyed by y. Battle
        // 35 keys every enemy at 0 instead.
        for (int j = 0; j < GameState.roles.length; ++j) {
            if (GameState.roles[j].isActive()) {
                GameState.addDrawEntry(drawn, 1, j, GameState.roles[j].y);
                ++drawn;
            }
        }
        for (int i = 0; i < GameState.enemyCount; ++i) {
            if (GameState.enemies[i].isActive()) {
                if (GameState.battleId == 35) {
                    GameState.addDrawEntry(drawn, 2, i, 0);
                } else {
                    GameState.addDrawEntry(drawn, 2, i, GameState.enemies[i].y);
                }
                ++drawn;
            }
        }
        GameState.sortDrawOrder(drawn);
        // Draw order comes from sortDrawOrder on y, so lower units cover the ones above them.
        for (int k = 0; k < GameState.drawCount; ++k) {
            switch (GameState.drawOrder[k][0]) {
                case 1:
                    GameState.roles[GameState.drawOrder[k][1]].draw(g);
                    break;
                case 2:
                    GameState.enemies[GameState.drawOrder[k][1]].draw(g);
                    break;
            }
        }
        g.setClip(0, 0, 240, 240);

        // Terrain 3 adds a foreground frame at x 80, and terrains 2 and 5 add an image centred at
        // x 120, y 192, over the units.
        if (GameMap.battleTerrain == 3) {
            g.drawImage(GameResources.frameImages[1], 80, 0, 20);
        } else if (GameMap.battleTerrain == 2 || GameMap.battleTerrain == 5) {
            g.drawImage(GameResources.skyImages[1], 120, 192, 17);
        }
        g.setClip(0, 0, 240, 240);

        // bottom panel
        g.setColor(0xFF);
        SceneRenderer.drawNineSlice(g, 0, 187, 240, 64, GameResources.panelImages[0],
                GameResources.panelImages[1], GameResources.panelImages[2]);
        // The panel top is 240 - 78 = 162. The hero selector row is at y 194 and the level number
        // at y 202.
        MenuScreen.drawOptionRows(g, selectedSlot, 0, 3,
                GameResources.hudImages[2], GameResources.hudImages[5], 1, 0, 0, 15, 15, 0, 5, 240 - BattleScreen.panelHeight + 22 + 10, 20);
        GameResources.drawRegion(g, GameResources.fightImages[0], 0, selectedSlot * 18, 37, 13, 0, 30, 240 - BattleScreen.panelHeight + 18 + 20, 20);
        GameResources.drawNumberRight(g, GameState.roles[selectedSlot].level, 81, 240 - BattleScreen.panelHeight + 20 + 20, glyphWidth, BattleScreen.glyphHeight, GameResources.combatImages[1]);
        g.setClip(0, 0, 240, 240);
        GameResources.drawOutlinedText(g, SceneRenderer.getText(76, 89), 100, 240 - BattleScreen.panelHeight + 15 + 20, 0, 0, 16147719);
        if (GameState.roles[selectedSlot].isActive()) {
            g.setClip(0, 0, 240, 240);
    		// The MP bar is 80 px at y 227 and the HP bar 162 px at y 233. Both are scaled by
    		// SceneRenderer.scaleValue, with the current/max numbers drawn beside them.
    		SceneRenderer.drawDoubleRect(g, 45, 240 - BattleScreen.panelHeight + 70 - 5, 80, 3, 1, SceneRenderer.scaleValue(GameState.roles[selectedSlot].mp, GameState.roles[selectedSlot].maxMp, 80),  0, 63727);
            GameResources.drawNumberRight(g, GameState.roles[selectedSlot].mp, 67, 240 - BattleScreen.panelHeight + 60 - 5, glyphWidth, glyphHeight, GameResources.combatImages[1]);
            g.setClip(0, 0, 240, 240);
            drawLineSegment(g, 56 + glyphWidth + 5, 240 - BattleScreen.panelHeight + 60 - 5, glyphWidth, glyphHeight, 1, 0, 0);
            GameResources.drawNumber(g, GameState.roles[selectedSlot].maxMp, 79, 240 - BattleScreen.panelHeight + 60 - 5, glyphWidth, glyphHeight, GameResources.combatImages[1]);
        	g.setClip(0, 0, 240, 240);
            SceneRenderer.drawDoubleRect(g, 31, 240 - BattleScreen.panelHeight + 76 - 5, 162, 3, 1, SceneRenderer.scaleValue(GameState.roles[selectedSlot].hp, GameState.roles[selectedSlot].maxHp, 162),  0, 16329988);
            GameResources.drawNumberRight(g, GameState.roles[selectedSlot].hp, 150, 240 - BattleScreen.panelHeight + 65 - 5, glyphWidth, glyphHeight, GameResources.combatImages[1]);
            g.setClip(0, 0, 240, 240);
            drawLineSegment(g, 135 + glyphWidth + 15, 240 - BattleScreen.panelHeight + 65 - 5, glyphWidth, glyphHeight, 1, 0, 0);
            GameResources.drawNumber(g, GameState.roles[selectedSlot].maxHp, 167, 240 - BattleScreen.panelHeight + 65 - 5, glyphWidth, glyphHeight, GameResources.combatImages[1]);
            g.setClip(0, 0, 240, 240);
        	// The energy limit is looked up through the hero's rankLevels[4]. The fill is scaled
        	// to 35 px and grows upward from y 230, taken from source y 70 - h. A full 35 px fill
        	// starts at source y 35 and screen y 195, level with the meter frame.
        	short energyCost = GameState.energyCosts[GameState.roles[selectedSlot].rankLevels[4]];
            int energyHeight = SceneRenderer.scaleValue(GameState.roles[selectedSlot].energy, energyCost, 35);
            // energy meter frame
            GameResources.drawRegion(g, GameResources.hudImages[0], 0, 0, 34, 35, 0, 201, 195, 20);
            // energy meter fill
            GameResources.drawRegion(g, GameResources.hudImages[0], 0, 70 - energyHeight, 34, energyHeight, 0, 201, 230 - energyHeight, 20);

            int blinkColor = 0;
        	g.setClip(0, 0, 240, 240);
        	g.setColor(0);
        	g.drawRect(122, 240 - BattleScreen.panelHeight + 34, 74, 23);
        	g.setColor(6342720);
        	g.fillRect(122, 240 - BattleScreen.panelHeight + 34, 74, 23);
    		g.setColor(0x000000);
    		g.fillRect(122 + 2, 240 - BattleScreen.panelHeight + 2 + 34, 70, 19);
        	// Four 17 px slot frames start at x 124, y 198.
        	for (int j = 0; j < 4; j++) {
        		SceneRenderer.drawFrameOutline(g, 17, 17, 122 + 2 + j * 17, 240 - BattleScreen.panelHeight + 34 + 2, 0xffffff);
        	}
            // blinking highlight on the current skill slot
        	if (SceneRenderer.blink > 9) SceneRenderer.blink = 0; else SceneRenderer.blink++;
        	if (SceneRenderer.blink < 3) blinkColor = 56063;
        	else if (SceneRenderer.blink > 2 && SceneRenderer.blink < 5) blinkColor = 39935;
        	else blinkColor = 23807;
            
            SceneRenderer.drawFrameOutline(g, 17, 17, 122 + 2 + GameState.roles[selectedSlot].currentSlot() * 17, 240 - BattleScreen.panelHeight + 34 + 2, blinkColor);

            // A pending item shows as a 16 px icon in a small framed cell at (4, 150). A value of
            // -1 means no pending item.
            if (GameState.roles[selectedSlot].pendingTarget != -1) {
                SceneRenderer.drawFramedRect(g, 20, 20, 2, 147, 0, 16777215, 10240);
               GameResources.drawRegion(g, GameResources.combatImages[4], GameState.roles[selectedSlot].pendingTarget % 3 << 4, GameState.roles[selectedSlot].pendingTarget / 3 << 4, 16, 16, 0, 4, 150, 20);
            }
            int sx  = 0;
            int sy  = 0;
            int x  = 0;
            int y  = 0;
            for (int h = 0; h < 4; ++h) {
                    // A rankLevels entry of -1 leaves the slot empty. Entries below rankCap draw
                    // the hero's skill icon, and entries equal to rankCap or rankCap + 1 draw the
                    // two extra icons.
                    if (GameState.roles[selectedSlot].rankLevels[h] != -1) {
                        if (GameState.roles[selectedSlot].rankLevels[h] < GameState.roles[selectedSlot].rankCap) {
                            sx = GameState.roles[selectedSlot].rankLevels[h] * 14;
                            sy = selectedSlot * 14;
                            x = 126 + h * 17;
                            y = 240 - BattleScreen.panelHeight + 34 + 4;
                        } else if (GameState.roles[selectedSlot].rankLevels[h] == GameState.roles[selectedSlot].rankCap) {
                            	sx = 0;
                            	sy = 42;                    
                            	x = 126 + h * 17;
                            	y = 240 - BattleScreen.panelHeight + 34 + 4;
                        } else if (GameState.roles[selectedSlot].rankLevels[h] == GameState.roles[selectedSlot].rankCap + 1) {
                            	sx = 14;
                            	sy = 42;
                            	x = 126 + h * 17;
                            	y = 240 - BattleScreen.panelHeight + 34 + 4;                
                        }
                    GameResources.drawRegion(g, GameResources.gameMenuImages[1], sx, sy, 14, 14, 0, x, y, 20);
                    }
            	}
            // slot key numbers
            for (int h = 0; h < 4; ++h) {
                    // The numbers 4 to 7 drawn over the slots match the labels 4 to 7 in the state
                    // 14 submenu.
                    GameResources.drawNumber(g, h + 4, 125 + h * 17, 240 - BattleScreen.panelHeight + 34 + 2, glyphWidth, glyphHeight, GameResources.combatImages[1]);
            }
        }
    }

    private static void drawScrollingBackground(final Graphics g, final int speed) {
        // Both values fall by speed each frame until scrollX reaches -24 and scrollY minus the
        // image height, so the three strips slide apart from the top into place.
        BattleScreen.scrollX -= speed;
        BattleScreen.scrollY -= speed;
        // With speed 10, scrollX goes -10, -20, then -30 clamped to -24. Once both offsets are
        // clamped, the strips rest at y 24, 24 + H and 24 + 2H, where H is the image height.
        if (BattleScreen.scrollX < -24) BattleScreen.scrollX = -24;
        if (BattleScreen.scrollY < 0 - GameResources.winBackground[1].getHeight())
            BattleScreen.scrollY = 0 - GameResources.winBackground[1].getHeight();
        for (int i = 0; i < 3; i++) {
            g.drawImage(GameResources.winBackground[1], 0, 0 - BattleScreen.scrollX + i * (0 - BattleScreen.scrollY), 20);
        }
    }

    private static void drawStats(Graphics g, int index) {
        // Entries 0 to 3 are current values and 4 to 7 the saved ones. The first column prints
        // saved values and the red column prints current ones, so textTable[30] must hold at most
        // four names.
        final int[] val = new int[] {
        		GameState.roles[index].hp, 
        		GameState.roles[index].mp, 
        		GameState.roles[index].attack, 
        		GameState.roles[index].defense, 
        		GameState.roles[index].savedMaxHp, 
        		GameState.roles[index].savedMaxMp, 
        		GameState.roles[index].savedAttack, 
        		GameState.roles[index].savedDefense };
        final String[] names = GameState.textTable[30];
        g.setClip(0, 0, 240, 240);
        g.setColor(410962);
        for (int k = 0; k < names.length; ++k) {
            g.drawString(
                              new StringBuffer().append(names[k]).append("   ").append(val[k + 4])
                                            .toString(), 45, 100 + k * 20, 20);
        }
        g.setColor(16711680);
        for (int k = 0; k < names.length; ++k) {
            g.drawString(
                              new StringBuffer().append("\u2192   ").append(val[k]).toString(),
                              140, 100 + k * 20, 20);
        }
        g.drawString(SceneRenderer.getText(76, 43), 120, 180, 17);
    }
    
    static void update() {
        switch (GameState.state) {
            case 1:
                // Nothing in the fight moves while a screen transition is running.
                if (ScreenTransition.mode == 0) {
                    for (int i = 0; i < BattleScreen.bullets.length; ++i) {
                    	BattleScreen.bullets[i].update();
                    }
                    // Heroes update in partyOrder. The win test runs before the enemies update in
                    // the same frame.
                    for (int i = 0; i < GameState.partyOrder.length; ++i) {
                        if (GameState.roles[GameState.partyOrder[i]].isActive()) {
                            GameState.roles[GameState.partyOrder[i]].updatePlayer();
                        }
                    }
                    // all enemies down: win once every living hero is idle
                    if (Attacker.fallenCount == GameState.enemyCount) {
                        boolean allIdle = true;
                        for (int i = 0; i < GameState.roles.length; ++i) {
                            // A fight is won once every enemy has fallen and every active hero is
                            // in state 0, 11 or 13.
                            if (GameState.roles[i].isActive() && GameState.roles[i].state != 0 && GameState.roles[i].state != 13
                                    && GameState.roles[i].state != 11) {
                                allIdle = false;
                                break;
                            }
                        }
                        if (allIdle) {
                            GameState.winAnimating = true;
                            setState(6);
                        }
                    }
                    for (int i = 0; i < GameState.enemyCount; ++i) {
                        if (GameState.enemies[i].isActive()) {
                            GameState.enemies[i].update();
                        }
                    }
                    GameState.updateEffects();
                }
                break;
            case 6:
                for (int i = 0; i < GameState.roles.length; ++i) {
                    if (GameState.roles[i].isActive()) {
                        GameState.roles[i].updatePlayer();
                    }
                }
                switch (GameState.fightPhase) {
                    // During fightPhase 1, winTimer is frozen, so the level-up panels stay until a
                    // key is pressed.
                    case 1:
                        break;
                    default:
                        // At frame 80, the first level-up panel opens if any hero levelled up in
                        // phase 0. Otherwise the exit starts if no transition is running. With no
                        // level-ups and no transition, the win screen closes at frame 80.
                        if (++winTimer == 80) {
                            if ((winTimer == 80) && GameState.fightPhase == 0 && (hasLeveledUp(0) || hasLeveledUp(1) || hasLeveledUp(2))) {
                                GameState.fightPhase = 1;
                                if (hasLeveledUp(0)) {
                                	levelUpHero = 1;
                                } else if (hasLeveledUp(1)) {
                                	levelUpHero = 2;
                                } else if (hasLeveledUp(2)) {
                                	levelUpHero = 3;
                                }
                                SceneRenderer.startPanel(200, 120, 0);
                            } else if (ScreenTransition.mode == 0) {
                            	fightWinActive = false;
                            	ScreenTransition.mode = 8;
                            	ScreenTransition.counter = 0;
                            	GameState.tick = 0;
                            }
                        }
                        // In phase 2, the new-skill screen exits on its own at frame 170 if
                        // nothing has closed it first.
                        if (GameState.fightPhase == 2) {
                            if (BattleScreen.fightWinActive && winTimer == 170 && ScreenTransition.mode == 0) {
                            	fightWinActive = false;
                            	ScreenTransition.mode = 8;
                            	ScreenTransition.counter = 0;
                            	GameState.tick = 0;
                            	break;
                            }
                            break;
                        }
                        // At frame 130, new skills switch the view to phase 2. Without them, the
                        // exit starts if no transition is running.
                        if (BattleScreen.fightWinActive && winTimer == 130) {
                            if (GameState.hasNewSkill()) {
                                if (GameState.fightPhase != 2) {
                                    GameState.fightPhase = 2;
                                    break;
                                }
                            } else if (ScreenTransition.mode == 0) {
                            	fightWinActive = false;
                            	ScreenTransition.mode = 8;
                            	ScreenTransition.counter = 0;
                            	GameState.tick = 0;
                            	break;
                            }
                            break;
                        }
                        break;
                }
                break;
            case 8:
                // After 30 ticks, phase 0 starts transition mode 12 and phase 1 resumes the fight.
                if (GameState.tick == 30) {
                    if (GameState.fightPhase == 0) {
                        ScreenTransition.counter = 0;
                        ScreenTransition.mode = 12;
                    } else {
                        GameState.attacking = false;
                        setState(1);
                    }
                }
                GameState.tick++;
                break;
            case 19: 
                // The countdown counts only while no transition runs. When it passes 43, the fight
                // starts in state 1 and the counter is cleared.
                if (ScreenTransition.mode == 0) {
                	GameState.countdownTimer++;
                }
                if (GameState.countdownTimer > 43) {
                	setState(1);
            		GameState.countdownTimer = 0;
            	}
                break;
            case 20: // tutorial fight script
                // Step order: 0, 1, 6 (three sub-steps), 2, 3, 4, 5, 7, 8. Each advance zeroes
                // stateTimer, shows a tip and enters state 21. Step 8 ends the script by setting
                // screenMode 5 and entering the countdown state 19.
                switch (sceneStep) {
                    case 0:
                        BattleScreen.stateTimer++;
                        if (!SceneRenderer.messageActive && BattleScreen.stateTimer > 15) {
                        	BattleScreen.stateTimer = 0;
                            BattleScreen.sceneStep++;
                            GameState.showTip(7);
                            setState(21);
                        }
                        break;
                    case 1:
                        BattleScreen.stateTimer++;
                        if (BattleScreen.stateTimer == 15) {
                        	// Step 1 starts the sub-step sequence at trigger 0 and jumps to step
                        	// 6.
                        	BattleScreen.subStageTrigger = 0;
                        	BattleScreen.subStageDone = false;
                        	BattleScreen.stateTimer = 0;
                            BattleScreen.sceneStep = 6;
                            GameState.showTip(14);
                            setState(21);
                        }
                        break;
                    case 2:
                        BattleScreen.stateTimer++;
                        if (BattleScreen.stateTimer == 15) {
                        	BattleScreen.stateTimer = 0;
                            BattleScreen.sceneStep++;
                            GameState.showTip(9);
                            setState(21);
                        }
                        break;
                    case 3:
                        // Step 3 does not count until the intro key has set introShown. It then
                        // moves on after 18 frames.
                        if (BattleScreen.introShown && ++BattleScreen.stateTimer == 18) {
                        	BattleScreen.stateTimer = 0;
                            BattleScreen.sceneStep++;
                            GameState.showTip(10);
                            setState(21);
                        }
                        break;
                    case 4:
                        BattleScreen.stateTimer++;
                        if (BattleScreen.stateTimer == 3) {
                            // Steps 4 and 5 start a carousel slide at frame 3 and advance at frame
                            // 18.
                            slideLeft = true;
                            break;
                        } else if (BattleScreen.stateTimer == 18) {
                        	BattleScreen.stateTimer = 0;
                            BattleScreen.sceneStep++;
                            GameState.showTip(11);
                            setState(21);
                        }
                        break;
                    case 5:
                    	BattleScreen.stateTimer++;
                        if (BattleScreen.stateTimer == 3) {
                            slideLeft = true;
                            break;
                        } else if (BattleScreen.stateTimer == 18) {
                        	BattleScreen.stateTimer = 0;
                            BattleScreen.sceneStep = 7;
                            GameState.showTip(12);
                            setState(21);
                        }
                        break;
                    case 6:
                        // After all three sub-steps, the script waits 15 frames and returns to
                        // step 2.
                        if (BattleScreen.subStageTrigger == 3) {
                            if (++BattleScreen.stateTimer == 15) {
                            	BattleScreen.stateTimer = 0;
                                BattleScreen.sceneStep = 2;
                                GameState.showTip(8);
                                setState(21);
                            }
                            break;
                        }
                        // An armed sub-step waits 20 frames before the next trigger value becomes
                        // current.
                        if (BattleScreen.subStageDone && ++BattleScreen.stateTimer == 20) {
                        	BattleScreen.subStageTrigger++;
                        	BattleScreen.subStageDone = false;
                        	BattleScreen.stateTimer = 0;
                            switch (BattleScreen.subStageTrigger) {
                                case 1:
                                    break;
                                case 2:
                                    break;
                            }
                        }
                        break;
                    case 7:
                        if (++BattleScreen.stateTimer == 15) {
                        	BattleScreen.stateTimer = 0;
                            BattleScreen.sceneStep++;
                            GameState.showTip(13);
                            setState(21);
                        }
                        break;
                    case 8:
                        GameState.screenMode = 5;
                        GameState.state = 19;
                        break;
                }
                break;
        }
    	// The transition counter advances by 2 on every update call, whatever the state.
    	ScreenTransition.counter += 2;
    }
    
  private static boolean hasLeveledUp(final int index) {
        // A hero counts as levelled up only while active and only if level is above savedLevel.
        if (GameState.roles[index].level > GameState.roles[index].savedLevel && GameState.roles[index].isActive()) {
                return true;
        }
	return false;
  }

  static int findFreeBullet() {
        // Returns the first inactive slot, or -1 when all six are in use, so callers must test for
        // -1 before indexing.
        for (int i = 0; i < BattleScreen.bullets.length; ++i) {
        	if (!BattleScreen.bullets[i].isActive()) {
        		return i;
        	}
        }
        return -1;
    }
    
  // draws the slash between two numbers
  private static void drawLineSegment(Graphics g, int x, int y, int width, int height, int weight, int style, int mode) {
        // Draws one black line from bottom-left to top-right of the box. The MP separator uses x =
        // 56 + 9 + 5 = 70 and y = 217 with 9 px glyphs, which gives a line from (70, 226) to (79,
        // 217).
        g.setColor(0);
        int bottom = y + height;
        int right = x + width;
        for (int pass = 0; pass <= 0; ++pass) {
            g.drawLine(x, bottom, right, y);
        }
    }

  private static void drawSlots(final Graphics g) {
        try {
            g.setColor(0);
            g.setClip(0, 0, 240, 240);
            for (int h = 0; h < GameState.enemyCount; ++h) {
                if (GameState.enemies[h].isActive()) {
                    // Each enemy slot is 80 px wide. Enemy 2 has its 75 px HP bar at x 163, y 3,
                    // with its name at x 160.
                    SceneRenderer.drawDoubleRect(g, 3 + h * 80, 3, 75, 3, 1, SceneRenderer.scaleValue(GameState.enemies[h].hp, GameState.enemies[h].maxHp, 75), 0, 16711680);
                    // enemyNameIndex turns an enemy kind into a name index in texts[22], so kind must be
                    // in 0..16.
                    byte nameIndex = enemyNameIndex[GameState.enemies[h].type];
                    GameResources.drawOutlinedText(g, GameState.textTable[22][nameIndex], h * 80, 8, 20, 0, 16776960);
                }
            }
        } catch (final RuntimeException ex) {
            // A runtime error in one slot is printed, and the remaining slots are not drawn for
            // that frame.
            ex.printStackTrace();
        }
    }

  private static void drawSubMenu(Graphics g) {
      // The submenu is drawn over the skill grid, so the chosen cell stays visible behind it.
      drawSkillGrid(g);
      g.setClip(11, 83, 217, 140);
      SceneRenderer.drawFramedRect(g, 80, 120, 88, 98, 0, 16777215, 0);
        g.setColor(16777215);
        // The highlight box sits at y 100 + 25 × subCursor, 8 px above the row text.
        g.drawRect(93, 108 + subCursor * 25 - 8, 70, 25);
        for (int h = 0; h < 4; ++h) {
        	// Rows read text 76/90 followed by the numbers 4 to 7.
        	GameResources.drawOutlinedText(g,
        			SceneRenderer.getText(76, 90) + (h + 4),
        			  99, 108 + h * 25, 0, 0, 16776960);
        }
  }

}
