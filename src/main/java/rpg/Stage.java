/*
 * Plays a scripted, timed scene for eight actors, with a shaking background, full-screen colour
 * flashes and sprite effects. initStage() loads the images, creates the eight NpcActor objects in
 * GameState.npcs and zeroes the per-actor script cursors. update() is called once per tick: it
 * advances tick, starts the effects and sets the flash flags for the current tick, and runs one
 * step of each actor's script. draw() paints the result from the state that update() leaves
 * behind. The scene ends when actor 1 reaches its last script step, which calls
 * GameState.setScene(3); unload() then releases the images and arrays, and initStage() must run
 * again before update() or draw() is used.
 */
package rpg;

import javax.microedition.lcdui.Graphics;

public final class Stage
{
    /**
     * One effect shared by opcodes 1 and 6; each reset() replaces whatever it was playing. draw()
     * paints it with paintFrames() while it is not stopped.
     */
    private static SpriteEffect demoEffect = null;
    /**
     * Four effects that update() starts at ticks 100 and 120; drawEffects() paints and advances
     * each one that is still running.
     */
    private static SpriteEffect[] effects = null;
    /**
     * Tick counter, zeroed by initStage() and raised by update() up to 500. The effect starts,
     * flash flags and shake windows all key off its exact value.
     */
    private static int tick;
    /**
     * Per-actor index into script[actor]. It only ever grows, and no opcode moves it back.
     */
    private static int[] stepIndex = new int[8];
    /**
     * Per-actor counter for the wait-style opcodes (0, 10, 6, 11, 12, 13). Opcodes 0, 10, 2, 5, 6,
     * 11, 12 and 13 zero it when they advance, but 1, 3, 4 and 7 do not, so a wait step that
     * follows them starts from whatever count the earlier step left.
     */
    private static int[] repeatCount = new int[8];
    // One script per actor; each step is an opcode followed by its arguments.
    private static short[][][] script = {
        {
            new short[] { 0, 2, 165 },
            new short[] { 7, 2, -5, 0, 220 },
            new short[] { 12, 13, 2 },
            new short[] { 0, 2, 20 },
            new short[] { 13, 40, 2 },
            new short[] { 0, 2, 5000 },
        },
        {
            new short[] { 10, 0, 140 },
            new short[] { 1, 30 },
            new short[] { 2, 20 },
            new short[] { 3, 3, 12, 240 },
            new short[] { 4, 2, -15, 110 },
            new short[] { 5, 3, 6, 210 },
            new short[] { 6, 36 },
            new short[] { 0, 0, 1000 }
        },
        {
            new short[] { 10, 0, 15 },
            new short[] { 0, 0, 50 },
            new short[] { 10, 0, 1000 }
        },
        {
            new short[] { 0, 0, 50 },
            new short[] { 7, 0, -4, 0, -40 },
            new short[] { 0, 0, 500 }
        },
        {
            new short[] { 0, 0, 50 },
            new short[] { 7, 0, -4, 0, -40 },
            new short[] { 0, 0, 500 }
        },
        {
            new short[] { 0, 0, 50 },
            new short[] { 7, 0, -4, 0, -40 },
            new short[] { 0, 0, 500 }
        },
        {
            new short[] { 0, 0, 40 },
            new short[] { 7, 0, -4, 0, 50 },
            new short[] { 0, 0, 50 },
            new short[] { 7, 0, -4, 0, -40 },
            new short[] { 0, 0, 500 }
        },
        {
            new short[] { 0, 0, 40 },
            new short[] { 7, 0, -4, 0, -40 },
            new short[] { 0, 0, 500 }
        },
    };
    /**
     * Set to true only by opcode 1 when the actor's index reaches 17. Only initStage() clears it,
     * and it is package-visible so other classes can read it.
     */
    static boolean cutscene;
    /**
     * Vertical offset of the background image. draw() recomputes it after drawing, so a tick's
     * value takes effect on the next draw() call.
     */
    private static int imageY;
    /**
     * Set by opcode 6 at index 31 and cleared only by initStage(). Its fill is drawn over the
     * actors, but the effects are still drawn on top of it.
     */
    private static boolean blackScreen;
    /**
     * The three fill flags are rewritten on every update() through setFillFlags(). Each one holds
     * only for the ticks listed in update().
     */
    private static boolean fillBlack;
    private static boolean fillWhite;
    private static boolean fillRed;
    /**
     * Once true, the script loop in update() exits at its top, so no actor's step changes after
     * that.
     */
    private static boolean scriptDone;

    /**
     * Linear search for the first actor whose subType matches; returns -1 when there is none.
     * Since initStage() sets subType = i, findActorIndex(i) returns i unless subType is changed
     * elsewhere.
     */
    private static int findActorIndex(final int subType) {
        for (int i = 0; i < GameState.npcs.length; ++i) {
            if (GameState.npcs[i].subType == subType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each running effect is painted through a 240x240 clip. Stopped effects are skipped but stay
     * in the array for reuse.
     */
    private static void drawEffects(final Graphics graphics) {
        if (effects != null) {
            for (int i = 0; i < effects.length; ++i) {
                if (!effects[i].isStopped()) {
                    graphics.setClip(0, 0, 240, 240);
                    effects[i].paintAndAdvance(graphics);
                }
            }
        }
    }

    /**
     * Must run before update() or draw(): they index GameState.npcs, effects and demoEffect with
     * no null checks. It replaces all eight actors and gives each one fixed slot, position and
     * type.
     */
    static void initStage() {
        // These flags and counters can carry over from an earlier run, so each is reset before the
        // actors are rebuilt.
        blackScreen = false;
        cutscene = false;
        scriptDone = false;
        tick = 0;
        // New arrays are needed because unload() sets both to null.
        stepIndex = new int[8];
        repeatCount = new int[8];
        GameState.setScreen(1);
        GameResources.demoImage = GameResources.loadImage(13, "0");
        for (int i = 0; i < 8; ++i) {
            GameState.npcs[i] = new NpcActor();
        }
        // Loads effect images into slots 29 to 33, the range that unload() clears again.
        for (int i = 0; i < 5; ++i) {
            SpriteEffect.images[i + 29] = GameResources.loadImage(10, (i + 29) + "");
        }
        // New effect objects drop any animation left over from an earlier run.
        demoEffect = new SpriteEffect();
        effects = new SpriteEffect[4];
        for (int i = 0; i < 4; ++i) {
            effects[i] = new SpriteEffect();
        }
        // One row per actor: x, y, then the type that is also passed to loadNpcImage(). For
        // example, row 1 puts actor 1 at (88, 160) with type 28.
        final short[] spawnData = {
            350, 233, 33,
            88, 160, 28,
            134, 83, 41,
            279, 168, 40,
            330, 195, 40,
            420, 195, 40,
            402, 209, 39,
            339, 236, 39
        };
        for (int i = 0; i < 8; ++i) {
            GameState.npcs[i].setActive(true);
            GameState.npcs[i].x = spawnData[i * 3];
            GameState.npcs[i].y = spawnData[i * 3 + 1];
            GameState.npcs[i].state = 0;
            GameState.npcs[i].setAnimation(0);
            // subType = i is what lets findActorIndex(actorIndex) locate each script's actor.
            GameState.npcs[i].subType = i;
            GameState.npcs[i].type = spawnData[i * 3 + 2];
            GameResources.loadNpcImage(spawnData[i * 3 + 2]);
        }
    }

    /**
     * Releases what initStage() loaded and clears the NPC list, leaving stepIndex and repeatCount
     * null. update() must not run again until initStage() has rebuilt them.
     */
    static void unload() {
        GameResources.demoImage = null;
        for (int i = 0; i < NpcActor.images.length; ++i) {
            // NpcActor.images[23] is the only entry kept; every other NPC image slot is dropped.
            if (23 != i) {
                NpcActor.images[i] = null;
            }
        }
        for (int i = 0; i < 5; ++i) {
            SpriteEffect.images[i + 29] = null;
        }
        demoEffect = null;
        effects = null;
        stepIndex = null;
        repeatCount = null;
        GameState.clearNpcs();
        // System.gc() only asks the VM to collect the dropped images; it does not force it.
        System.gc();
    }

    static void update() {
        // Capped at 500 so the counter stops there. That also means the single-tick checks below,
        // such as tick == 100, fire only once per initStage().
        if (tick < 500) {
            ++tick;
        }
        if (tick == 100) {
            // Three rows of six motion values each, passed in order to resetWithMotion() with
            // image 29 and the effect's own index.
            final short[] effectData = {
                260, 40, 70, 20, -10, 8,
                290, 140, 120, 220, -10, 7,
                240, 200, 180, 250, -8, 9,
            };
            for (int i = 0; i < 3; ++i) {
                effects[i].resetWithMotion(29, effectData[0 + i * 6], effectData[1 + i * 6], effectData[2 + i * 6], effectData[3 + i * 6], effectData[4 + i * 6], effectData[5 + i * 6], i);
            }
        }
        if (tick == 120) {
            // The fourth effect starts 20 ticks after the first three, with its own motion values.
            effects[3].resetWithMotion(29, 320, 20, 120, 250, -10, 6, 3);
        }
        // All three fills are cleared first, so a fill shows only on the ticks matched below. The
        // else-if chain sets at most one flag per tick; for example, tick 240 falls in 238..241
        // and sets only fillBlack.
        setFillFlags(false, false, false);
        if (tick == 213 || tick == 214) {
            setFillFlags(true, false, false);
        }
        else if (tick == 215) {
            setFillFlags(false, true, false);
        }
        else if (tick == 216) {
            setFillFlags(true, false, false);
        }
        else if (tick >= 217 && tick <= 219) {
            setFillFlags(false, false, true);
        }
        else if (tick >= 231 && tick <= 233) {
            setFillFlags(false, false, true);
        }
        else if (tick == 234) {
            setFillFlags(true, false, false);
        }
        else if (tick == 236) {
            setFillFlags(true, false, false);
        }
        else if (tick == 237) {
            setFillFlags(false, true, false);
        }
        else if (tick >= 238 && tick <= 241) {
            setFillFlags(true, false, false);
        }
        else if (tick >= 242 && tick <= 245) {
            setFillFlags(false, true, false);
        }
        else if (tick >= 246 && tick <= 249) {
            setFillFlags(false, false, true);
        }
        else if (tick >= 250 && tick <= 253) {
            setFillFlags(true, false, false);
        }
        else if (tick >= 254 && tick <= 257) {
            setFillFlags(false, true, false);
        }
        else if (tick >= 258 && tick <= 261) {
            setFillFlags(false, false, true);
        }
        else if (tick >= 262 && tick <= 265) {
            setFillFlags(true, false, false);
        }
        else if (tick >= 266 && tick <= 269) {
            setFillFlags(false, true, false);
        }
        else if (tick >= 270 && tick <= 273) {
            setFillFlags(false, false, true);
        }

        // Actors are stepped in index order, one step each per tick, so actor 0 always acts before
        // actor 1 on the same tick.
        for (int actorIndex = 0; actorIndex < 8; ++actorIndex) {
            if (scriptDone) {
                break;
            }
            // stepNo is read before the switch, so every argument lookup below uses the step that
            // was current when this tick began.
            int stepNo = stepIndex[actorIndex];
            if (script != null) {
                final short opcode = script[actorIndex][stepNo][0];
                // The cutscene ends once the second actor reaches its last step.
                if (actorIndex == 1 && stepIndex[actorIndex] >= script[actorIndex].length - 1) {
                    // This check runs before the opcode is dispatched, so actor 1's final step {0,
                    // 0, 1000} never executes, and actors 2 to 7 do not step on the tick the scene
                    // ends.
                    scriptDone = true;
                    GameState.setScene(3);
                    break;
                }
                // Opcodes with no case here leave the actor untouched and its step where it is.
                switch (opcode) {
                    case 10:
                    // Opcode 10 hides the actor and opcode 0 shows it; both then wait. step[1] is
                    // not read.
                    case 0: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        if (10 == opcode) {
                            GameState.npcs[actorSlot].hidden = true;
                        }
                        else {
                            GameState.npcs[actorSlot].hidden = false;
                        }
                        GameState.npcs[actorSlot].direction = 1;
                        GameState.npcs[actorSlot].frame = 0;
                        GameState.npcs[actorSlot].setAnimation(0);
                        GameState.npcs[actorSlot].alertType = -1;
                        // The step is held until repeatCount reaches step[2]. For {0, 2, 165} the
                        // count climbs from 0 to 165 and the step advances on the 166th tick, so
                        // the step lasts step[2] + 1 ticks.
                        if (script[actorIndex][stepNo][2] > repeatCount[actorIndex]) {
                            ++repeatCount[actorIndex];
                            break;
                        }
                        ++stepIndex[actorIndex];
                        repeatCount[actorIndex] = 0;
                        break;
                    }
                    // Shows the actor, sets state 9 and direction 10, and runs until its animation
                    // index equals getFrameCount(). step[1] is not read by this opcode.
                    case 1: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        // The appear effect at the actor's position is started only when the actor
                        // was hidden on entry. Because hidden is cleared just below, it fires on
                        // the first tick of the step only.
                        if (GameState.npcs[actorSlot].hidden) {
                            demoEffect.resetFrame(0);
                            demoEffect.reset(33, GameState.npcs[actorSlot].x, GameState.npcs[actorSlot].y, 0, 0);
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        if (9 != GameState.npcs[actorSlot].state) {
                            GameState.npcs[actorSlot].state = 9;
                        }
                        GameState.npcs[actorSlot].direction = 10;
                        GameState.npcs[actorSlot].frame = 0;
                        GameState.npcs[actorSlot].setAnimation(0);
                        GameState.npcs[actorSlot].alertType = -1;
                        // index 17 starts the cutscene flag and effect 30 at a fixed spot. Each
                        // tick that index is in 22..28, y grows by 9.
                        switch (GameState.npcs[actorSlot].index) {
                            case 17: {
                                cutscene = true;
                                demoEffect.reset(30, 67, 178, 0, 0);
                                break;
                            }
                            case 22:
                            case 23:
                            case 24:
                            case 25:
                            case 26:
                            case 27:
                            case 28: {
                                GameState.npcs[actorSlot].y += 9;
                                break;
                            }
                        }
                        // The step ends when the animation index reaches the frame count; until
                        // then the same settings are reapplied every tick.
                        if (GameState.npcs[actorSlot].index == GameState.npcs[actorSlot].getFrameCount()) {
                            ++stepIndex[actorIndex];
                        }
                        break;
                    }
                    // Sets direction 11 and waits for the animation index to reach
                    // getFrameCount(); step[1] is not read.
                    case 2: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].direction = 11;
                        GameState.npcs[actorSlot].frame = 0;
                        GameState.npcs[actorSlot].setAnimation(0);
                        GameState.npcs[actorSlot].alertType = -1;
                        if (GameState.npcs[actorSlot].index == GameState.npcs[actorSlot].getFrameCount()) {
                            ++stepIndex[actorIndex];
                            repeatCount[actorIndex] = 0;
                        }
                        break;
                    }
                    // For actor 1's {3, 3, 12, 240}, moveX becomes 12 and mode 3 calls moveStep()
                    // each tick while x < 240. Actor 1 spawned at x = 88.
                    case 3: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        GameState.npcs[actorSlot].frame = 0;
                        GameState.npcs[actorSlot].setAnimation(0);
                        GameState.npcs[actorSlot].moveX = script[actorIndex][stepNo][2];
                        GameState.npcs[actorSlot].moveY = 0;
                        GameState.npcs[actorSlot].alertType = -1;
                        GameState.npcs[actorSlot].direction = 12;
                        // step[1] sets the test direction: for 2 the actor keeps calling moveStep()
                        // while x is above step[3], and for 3 while x is below it. The step moves
                        // on on the first tick the bound is met. Any other value leaves the step
                        // stuck.
                        switch (script[actorIndex][stepNo][1]) {
                            case 2: {
                                if (GameState.npcs[actorSlot].x > script[actorIndex][stepNo][3]) {
                                    GameState.npcs[actorSlot].moveStep();
                                    break;
                                }
                                ++stepIndex[actorIndex];
                                break;
                            }
                            case 3: {
                                if (GameState.npcs[actorSlot].x < script[actorIndex][stepNo][3]) {
                                    GameState.npcs[actorSlot].moveStep();
                                    break;
                                }
                                ++stepIndex[actorIndex];
                                break;
                            }
                        }
                        break;
                    }
                    // Same bound test as opcode 3, with direction 13. For {4, 2, -15, 110}, moveX
                    // is -15 and moveStep() runs while x > 110.
                    case 4: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        GameState.npcs[actorSlot].frame = 0;
                        GameState.npcs[actorSlot].setAnimation(0);
                        GameState.npcs[actorSlot].moveX = script[actorIndex][stepNo][2];
                        GameState.npcs[actorSlot].moveY = 0;
                        GameState.npcs[actorSlot].alertType = -1;
                        GameState.npcs[actorSlot].direction = 13;
                        switch (script[actorIndex][stepNo][1]) {
                            case 2: {
                                if (GameState.npcs[actorSlot].x > script[actorIndex][stepNo][3]) {
                                    GameState.npcs[actorSlot].moveStep();
                                    break;
                                }
                                ++stepIndex[actorIndex];
                                break;
                            }
                            case 3: {
                                if (GameState.npcs[actorSlot].x < script[actorIndex][stepNo][3]) {
                                    GameState.npcs[actorSlot].moveStep();
                                    break;
                                }
                                ++stepIndex[actorIndex];
                                break;
                            }
                        }
                        break;
                    }
                    // Moves inside the bound like opcodes 3 and 4, but the step ends on the
                    // animation's last frame rather than on the bound. For {5, 3, 6, 210} the
                    // actor may stop short of or reach 210, depending on how the animation times
                    // out.
                    case 5: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        GameState.npcs[actorSlot].frame = 0;
                        GameState.npcs[actorSlot].setAnimation(0);
                        GameState.npcs[actorSlot].moveX = script[actorIndex][stepNo][2];
                        GameState.npcs[actorSlot].moveY = 0;
                        GameState.npcs[actorSlot].alertType = -1;
                        GameState.npcs[actorSlot].direction = 14;
                        switch (script[actorIndex][stepNo][1]) {
                            case 2: {
                                if (GameState.npcs[actorSlot].x > script[actorIndex][stepNo][3]) {
                                    GameState.npcs[actorSlot].moveStep();
                                }
                                break;
                            }
                            case 3: {
                                if (GameState.npcs[actorSlot].x < script[actorIndex][stepNo][3]) {
                                    GameState.npcs[actorSlot].moveStep();
                                }
                                break;
                            }
                        }
                        if (GameState.npcs[actorSlot].index == GameState.npcs[actorSlot].getFrameCount()) {
                            ++stepIndex[actorIndex];
                            repeatCount[actorIndex] = 0;
                        }
                        break;
                    }
                    // setState(14) is called only on the first tick, since the state then stays
                    // 14. The remaining fields are set every tick.
                    case 6: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        if (GameState.npcs[actorSlot].state != 14) {
                            GameState.npcs[actorSlot].setState((byte)14);
                        }
                        GameState.npcs[actorSlot].direction = 14;
                        GameState.npcs[actorSlot].frame = 0;
                        GameState.npcs[actorSlot].setAnimation(0);
                        GameState.npcs[actorSlot].alertType = -1;
                        // Effects 31 and 32 start at offsets from the actor when its animation
                        // index is exactly 10 or 30.
                        switch (GameState.npcs[actorSlot].index) {
                            case 10: {
                                demoEffect.resetFrame(0);
                                demoEffect.reset(31, GameState.npcs[actorSlot].x + 10, GameState.npcs[actorSlot].y - 30, 0, 0);
                                break;
                            }
                            case 30: {
                                demoEffect.resetFrame(0);
                                demoEffect.reset(32, GameState.npcs[actorSlot].x - 40, GameState.npcs[actorSlot].y + 20 - 14, 0, 0);
                                break;
                            }
                        }
                        if (GameState.npcs[actorSlot].index == 31) {
                            blackScreen = true;
                        }
                        // While the index is below 8, each tick the actor moves up 12 and left 1.
                        if (GameState.npcs[actorSlot].index < 8) {
                            GameState.npcs[actorSlot].y -= 12;
                            --GameState.npcs[actorSlot].x;
                        }
                        // Counted like opcode 0, but on step[1]. {6, 36} therefore lasts 37 ticks,
                        // unless the animation index never reaches the values above within that
                        // time.
                        if (script[actorIndex][stepNo][1] > repeatCount[actorIndex]) {
                            ++repeatCount[actorIndex];
                            break;
                        }
                        ++stepIndex[actorIndex];
                        repeatCount[actorIndex] = 0;
                        break;
                    }
                    // For actor 0's {7, 2, -5, 0, 220}, frame is 2, moveX is -5 and moveY is 0.
                    // moveStep() runs while x > 220, starting from the spawn x of 350.
                    case 7: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        // step[1] is both the frame and the bound test. Values 0 and 2 test x >
                        // step[4] and 3 tests x < step[4]. In {7, 0, -4, 0, -40}, moveStep() is called
                        // while x > -40.
                        GameState.npcs[actorSlot].frame = script[actorIndex][stepNo][1];
                        GameState.npcs[actorSlot].moveX = script[actorIndex][stepNo][2];
                        GameState.npcs[actorSlot].moveY = script[actorIndex][stepNo][3];
                        GameState.npcs[actorSlot].alertType = -1;
                        GameState.npcs[actorSlot].direction = 3;
                        switch (script[actorIndex][stepNo][1]) {
                            case 0:
                            case 2: {
                                if (GameState.npcs[actorSlot].x > script[actorIndex][stepNo][4]) {
                                    GameState.npcs[actorSlot].moveStep();
                                    break;
                                }
                                ++stepIndex[actorIndex];
                                break;
                            }
                            case 3: {
                                if (GameState.npcs[actorSlot].x < script[actorIndex][stepNo][4]) {
                                    GameState.npcs[actorSlot].moveStep();
                                    break;
                                }
                                ++stepIndex[actorIndex];
                                break;
                            }
                        }
                        break;
                    }
                    // None of the scripts uses this opcode. It sets the frame and the animation
                    // from step[1] and alertType from step[3], and waits step[2] + 1 ticks.
                    case 11: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        GameState.npcs[actorSlot].direction = 1;
                        GameState.npcs[actorSlot].frame = script[actorIndex][stepNo][1];
                        GameState.npcs[actorSlot].setAnimation(script[actorIndex][stepNo][1]);
                        GameState.npcs[actorSlot].alertType = script[actorIndex][stepNo][3];
                        if (script[actorIndex][stepNo][2] > repeatCount[actorIndex]) {
                            ++repeatCount[actorIndex];
                            break;
                        }
                        ++stepIndex[actorIndex];
                        repeatCount[actorIndex] = 0;
                        break;
                    }
                    // Holds direction 15 with frame step[2] for step[1] + 1 ticks. Actor 0's {12,
                    // 13, 2} shows frame 2 for 14 ticks.
                    case 12: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        GameState.npcs[actorSlot].direction = 15;
                        GameState.npcs[actorSlot].frame = script[actorIndex][stepNo][2];
                        GameState.npcs[actorSlot].alertType = -1;
                        if (script[actorIndex][stepNo][1] > repeatCount[actorIndex]) {
                            ++repeatCount[actorIndex];
                            break;
                        }
                        ++stepIndex[actorIndex];
                        repeatCount[actorIndex] = 0;
                        break;
                    }
                    // The same as opcode 12 but with direction 16. Actor 0's {13, 40, 2} holds for
                    // 41 ticks.
                    case 13: {
                        final int actorSlot = findActorIndex(actorIndex);
                        if (-1 == actorSlot) {
                            break;
                        }
                        GameState.npcs[actorSlot].hidden = false;
                        GameState.npcs[actorSlot].direction = 16;
                        GameState.npcs[actorSlot].frame = script[actorIndex][stepNo][2];
                        GameState.npcs[actorSlot].alertType = -1;
                        if (script[actorIndex][stepNo][1] > repeatCount[actorIndex]) {
                            ++repeatCount[actorIndex];
                            break;
                        }
                        ++stepIndex[actorIndex];
                        repeatCount[actorIndex] = 0;
                        break;
                    }
                }
            }
        }
        // Frames advance for all eight actors after every script step has run. This also happens
        // on the tick the scene ends, including for actors hidden by opcode 10.
        for (int i = 0; i < 8; ++i) {
            GameState.npcs[i].updateFrame();
        }
    }

    /**
     * These three fills are not exclusive in draw(); update() is what keeps at most one of them
     * set.
     */
    private static void setFillFlags(boolean black, boolean white, boolean red) {
        fillBlack = black;
        fillWhite = white;
        fillRed = red;
    }

    /**
     * Paint order is background, colour fill, shadows and actors, black cover, shared effect,
     * timed effects, then the bottom text band. Background and effects are clipped to 240x240, and
     * fills to 240x320.
     */
    static void draw(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 240);
        graphics.setColor(0);
        // Anchor 20 is TOP|LEFT in MIDP, so imageY moves the image's top edge.
        graphics.drawImage(GameResources.demoImage, 0, imageY, 20);
        imageY = 0;
        // Each window covers four ticks. If tick is 60 during this call, the next draw() paints
        // the background 3 pixels lower, and from tick 64 onward it returns to 0.
        if ((tick >= 60 && tick <= 63) || (tick >= 80 && tick <= 83) || (tick >= 100 && tick <= 103) || (tick >= 120 && tick <= 123) || (tick >= 170 && tick <= 173) || (tick >= 180 && tick <= 183) || (tick >= 190 && tick <= 193) || (tick >= 200 && tick <= 203) || (tick >= 210 && tick <= 213) || (tick >= 220 && tick <= 223) || (tick >= 230 && tick <= 233)) {
            imageY = 3;
        }
        // The fills cover the background but not the actors, which are painted after them.
        if (fillBlack) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (fillWhite) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (fillRed) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16252928);
            graphics.fillRect(0, 0, 240, 320);
        }
        // Only visible actors are drawn. Types 39, 40 and 33 also get a shadow first, so the
        // sprite lands on top of it.
        for (int i = 0; i < 8; ++i) {
            if (!GameState.npcs[i].hidden) {
                switch (GameState.npcs[i].type) {
                    case 39:
                    case 40: {
                        NpcActor.drawShadow(graphics, 20, GameState.npcs[i].x, GameState.npcs[i].y);
                        break;
                    }
                    case 33: {
                        NpcActor.drawShadow(graphics, 140, GameState.npcs[i].x, GameState.npcs[i].y);
                        break;
                    }
                }
                GameState.npcs[i].render(graphics);
            }
        }
        // Drawn after the actors and before the effects, so the effects remain visible over the
        // black cover.
        if (blackScreen) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        // An exception while painting the shared effect is printed and swallowed, so the timed
        // effects and the text band are still drawn.
        try {
            if (!demoEffect.isStopped()) {
                graphics.setClip(0, 0, 240, 240);
                demoEffect.paintFrames(graphics, false);
            }
        }
        catch (Exception e) {
            System.out.println("drawDemoEffect e : " + e);
            e.printStackTrace();
        }
        drawEffects(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // A 33-pixel band starting 32 pixels below the background image's height is cleared to
        // colour 0 before the centred text is drawn over it.
        graphics.fillRect(0, GameResources.demoImage.getHeight() + 32, 240, 33);
        GameResources.drawShadowTextCentered(graphics, SceneRenderer.getText(76, 46), 203, 220, 16777215, 20);
    }
}
