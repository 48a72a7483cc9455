/*
 * Runs one party member in battle: its stats, buffs, job ranks, guard energy, experience and the
 * animation state machine that plays its turns. Each tick the battle calls updatePlayer, which
 * shifts the afterimage trail, steps the frame index through updateFrame and then runs the
 * per-state work. When waitFor has filled the role's timer while it is idle, the tactic picks a
 * target and updateAi starts a dash, skill or item use. Negative entries in frameTable mark key
 * frames, which land hits on GameState.enemies, move the role or start effects. The role shares
 * GameState.enemies, GameState.roles, GameState.fighterKinds and GameState.inputLocked with the
 * rest of the battle. The static spriteTable, frameTable and hitDataTable must be loaded before
 * any role is drawn or updated.
 */
package rpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A party member, built on Attacker, whose field "state" selects both the animation group
 * (getFrameGroup) and the per-tick behaviour in updatePlayer; "direction" holds the state to enter
 * once the current animation ends.
 */
public final class Role extends Attacker {
    /**
     * Five rank bytes. Slot 4 is the current job, which setJob, getJob and every job switch read.
     * setup fills slots 0 to 3, and addExp raises any slot that has reached rankCap.
     */
    byte[] rankLevels = new byte[5];
    /**
     * Copy of rankLevels[4], refreshed by setJob and by updateAi when a skill job is chosen.
     */
    int currentJob;
    /**
     * Goods slot of the item that updateAi uses and then discards when pendingTarget is set.
     */
    private int itemSlot;
    /**
     * Index into GameState.roles of the role that receives the pending item.
     */
    private int itemTarget;
    /**
     * Counts idle ticks from 0 to 2. On the third tick it restores one MP and wraps back to 0.
     */
    private int regenTicker;
    /**
     * Extra defense that applyDamage adds. It is set to 60% of defense by the type-0 job-7 support
     * skill and zeroed by tickTimers once defenseBuffTurns is 0.
     */
    private int defenseBuff;
    /**
     * Accuracy bonus, set to 40% of accuracy by the type-2 job-6 support skill and zeroed by
     * tickTimers after accuracyBuffTurns runs out.
     */
    int accuracyBuff;
    private int accuracyBuffTurns;
    /**
     * Nine progress thresholds, one for each expLevel from 0 to 8. addExperience and addSkillExp
     * never let expLevel index past entry 8.
     */
    short[] expThresholds = {100, 200, 300, 400, 500, 600, 700, 800, 900};
    /**
     * Damage stored by takeHit, or set to a fixed 150 by skill 19. applyDamage reads it on frame 2
     * of the hit animation.
     */
    private int incomingDamage;
    /**
     * Highest job index the role may use. It starts at 3 in setup and addExp raises it by one on
     * each odd level from 3 to 15 while it is below 10, so it ends at 10.
     */
    int rankCap;
    /**
     * Set by addExp when rankCap grows and cleared by restart, so it holds for the battle in which
     * the level was gained.
     */
    boolean rankUp;
    /**
     * While set, the role returns to state 16 after its actions, drains one energy every two idle
     * ticks and gains no energy from hits. It is cleared once energy reaches 0.
     */
    private boolean guarding;
    /**
     * Update ticks spent in skill 7 or 8. The support effect fires on tick 17 or 18, and the count
     * is reset to 0 when the skill ends.
     */
    private int skillFrames;
    /**
     * This list is shared by all roles and is rebuilt on every pickRandomLiveEnemy call.
     */
    private static Vector liveEnemies = new Vector();
    /**
     * Snapshot of level and stats taken by restart, before addExp can change them. setup fills
     * savedLevel only.
     */
    int savedLevel;
    int savedMaxHp;
    int savedMaxMp;
    int savedAttack;
    int savedDefense;
    /**
     * Action policy used when the idle timer fills. 1 keeps hitting chosenTarget, 2 heals the
     * weakest role with a goods item, 3 holds in state 11 while hp is under a third of maxHp, and
     * any other value picks a target through chooseTarget.
     */
    private int tactic;
    /**
     * Enemy index kept by tactic 1 while that enemy stays active. -1 means none, and then a random
     * live enemy is picked and kept.
     */
    private int chosenTarget;
    /**
     * Four hitbox edges kept for other code. In this class only hitboxRight is used, and
     * applyDamage adds it to total defense.
     */
    private byte hitboxLeft;
    private byte hitboxRight;
    private byte hitboxTop;
    private byte hitboxBottom;
    /**
     * Subtracted from 25 in the dodge roll of takeHit, so a higher value shrinks the range. With
     * dodgeBonus 5 the roll is randomInt(0, 20). clearActionCounter sets it back to 0.
     */
    private int dodgeBonus;
    /**
     * Turns left for critBuff. tickTimers counts it down and then zeroes critBuff.
     */
    private int critBuffTurns;
    int critBuff;
    /**
     * Amount of the last heal or MP restore. useItem and tactic 2 first set it to -1, and state 14
     * shows it as the number above the receiving role.
     */
    private int lastDelta;
    /**
     * Counts idle ticks while guarding. Every second tick it wraps to 0 and one energy is spent.
     */
    private int guardTicks;
    /**
     * Experience collected during the current battle, kept apart from exp until other code uses
     * it.
     */
    private int battleExp;
    private int attackRange;
    /**
     * Raised by one in each setup call. State 13 compares it with GameState.countFallen() to
     * decide that the whole party is down.
     */
    static byte roleCount;
    /**
     * Index into expThresholds, from 0 to 8, moved on by addExperience and addSkillExp.
     */
    int expLevel;
    /**
     * Progress toward expThresholds[expLevel]. It is reset to 0 on each step and pinned at the
     * last threshold once expLevel is at the top.
     */
    int expProgress;
    static byte roleTotal;
    private static boolean isCharging;
    private static boolean isRetreating;
    /**
     * When not -1, the next updateAi uses the item in itemSlot on itemTarget instead of acting. It
     * is put back to -1 after the use and in setup and resetBuffs.
     */
    int pendingTarget;
    /**
     * The state held before the current one. changeState uses it to turn a request for state 3
     * into state 2 when the role was in state 2 one change earlier. -1 means no earlier state.
     */
    private byte previousState;
    /** Guard energy, 0 to maxEnergy: gained when hit, drained while guarding. */
    int energy;
    /**
     * Cap for energy, set to 100 by setup. gainEnergy never goes above it.
     */
    int maxEnergy;
    /** Timed buffs: each value is cleared once its turns have counted down in tickTimers. */
    int attackBuff;
    int attackBuffTurns;
    int defenseBuffTurns;
    int bonusBuff;
    int bonusBuffTurns;
    /** Equipment bonuses that applyDamage adds to defense. */
    int defenseBonus;
    int armorBonus;
    /** The last two positions, where draw shows the afterimages while the role runs. */
    int ghostX1, ghostY1, ghostX2, ghostY2;
    /**
     * Per-type flat list of source rectangles, four shorts each (x, y, width, height), read by
     * getPartFrame using a 1-based part id.
     */
    static short[][] spriteTable = null;
    /**
     * Per type and per animation group, one short per frame. A negative value marks a key frame,
     * and its absolute value selects the part list in hitDataTable.
     */
    static byte[][][] frameTable = null;
    /**
     * Per type and per part id, a list of four-short records: image index, frame id, x offset and
     * y offset. drawParts walks these records.
     */
    static short[][][] hitDataTable = null;

    /**
     * A new role stays inactive until setup fills its stats and activates it.
     */
    public Role() {
        this.setActive(false);
    }

    /**
     * Activates the role with fresh battle values. Level always starts at 1 whatever is passed,
     * maxExp is taken from delay, energy starts at 0 of 100 and rankCap at 3. The static counters
     * go up on every call, so calling setup twice for one role counts it twice.
     */
    final void setup(final int type, final int level, final int x, final int y, final int hp, final int maxHp, final int attack, final int defense, final int speed, final int accuracy, final int maxCooldown, final int mp, final int maxMp, final int phase, final int range, final int spawnDelay, final int delay, final int extra, final int power) {
        this.setDead(false);
        this.setActive(true);
        this.type = type;
        this.level = 1;
        this.hp = hp;
        this.maxHp = maxHp;
        this.mp = mp;
        this.maxMp = maxMp;
        this.energy = 0;
        this.maxEnergy = 100;
        this.rankCap = 3;
        this.attack = attack;
        this.defense = defense;
        this.speed = speed;
        this.accuracy = accuracy;
        this.phase = phase;
        this.exp = 0;
        this.power = power;
        this.x = x;
        this.homeX = x;
        this.y = y;
        this.homeY = y;
        this.savedLevel = this.level;
        this.facing = 0;
        this.frame = 0;
        this.state = 0;
        this.direction = 0;
        this.width = 30;
        this.height = 20;
        // Sprite.frameDelay is static, so this resets idle pacing for every sprite, not only this
        // role.
        Sprite.frameDelay = 0;
        this.index = 0;
        this.timer = 0;
        this.stun = 0;
        this.lastDelta = 0;
        this.maxExp = delay;
        ++Role.roleCount;
        ++Role.roleTotal;
        this.guarding = false;
        this.guardTicks = 0;
        this.expLevel = 0;
        this.battleExp = 0;
        Role.isCharging = false;
        Role.isRetreating = false;
        // The loop covers slots 0 to 3 only. Slots 0, 1 and 2 get ranks 0, 1 and 2, slot 3 gets
        // rankCap (3), and slot 4, the job, is set to 0 just below.
        for (int j = 0; j < this.rankLevels.length - 1; ++j) {
            if (j < 3) {
                this.setRank(j, j);
            }
            else {
                this.setRank(j, this.rankCap);
            }
        }
        this.setRank(4, 0);
        this.chosenTarget = -1;
        this.tactic = 0;
        this.previousState = -1;
        this.pendingTarget = -1;
    }

    /**
     * Clears timed buffs, stun and the pending item. defenseBuff itself is left as it is, but with
     * defenseBuffTurns at 0 the next tickTimers call zeroes it.
     */
    final void resetBuffs() {
        this.attackBuff = 0;
        this.defenseBuffTurns = 0;
        this.attackBuffTurns = 0;
        this.bonusBuff = 0;
        this.bonusBuffTurns = 0;
        this.stun = 0;
        this.accuracyBuffTurns = 0;
        this.accuracyBuff = 0;
        this.critBuffTurns = 0;
        this.critBuff = 0;
        this.previousState = -1;
        this.pendingTarget = -1;
    }

    /**
     * Places the role at a new home for the next battle and snapshots level and stats into the
     * saved fields. It stops all four effect players so no animation from the last fight carries
     * over. HP, MP and buffs are kept.
     */
    final void restart(final int x, final int y) {
        this.state = 0;
        this.direction = 0;
        this.x = x;
        this.homeX = x;
        this.y = y;
        this.homeY = y;
        this.savedLevel = this.level;
        this.savedMaxHp = this.maxHp;
        this.savedDefense = this.defense;
        this.savedMaxMp = this.maxMp;
        this.savedAttack = this.attack;
        this.rankUp = false;
        Sprite.frameDelay = 0;
        this.index = 0;
        this.timer = 0;
        this.stun = 0;
        this.lastDelta = 0;
        this.chosenTarget = -1;
        this.tactic = 0;
        this.guarding = false;
        this.effects.stop();
        this.skillEffects.stop();
        this.damageNumbers.stop();
        this.effect.stop();
    }

    final void setItemTarget(final int itemTarget) {
        this.itemTarget = itemTarget;
    }

    final void setItemSlot(final int itemSlot) {
        this.itemSlot = itemSlot;
    }

    /**
     * The job goes into rankLevels[4] first, and currentJob is then read back from that byte, so
     * both hold the same byte-truncated value.
     */
    final void setJob(final int job) {
        this.rankLevels[4] = (byte)job;
        this.currentJob = this.rankLevels[4];
    }

    final void setRank(final int rankSlot, final int rank) {
        this.rankLevels[rankSlot] = (byte)rank;
    }

    final void setChosenTarget(final int enemyIndex) {
        this.chosenTarget = enemyIndex;
    }

    final void setGuarding(final boolean guarding) {
        this.guarding = guarding;
    }

    /**
     * Always sets the total to 0, whatever amount is passed.
     */
    final void resetBattleExp(final int amount) {
        this.battleExp = 0;
    }

    final void addBattleExp(final int amount) {
        this.battleExp += amount;
    }

    final int getBattleExp() {
        return this.battleExp;
    }

    final int getAttackRange() {
        return this.attackRange;
    }

    final void setAttackRange(final int attackRange) {
        this.attackRange = attackRange;
    }

    /**
     * Negative job bytes are reported as -1. Callers treat -1 as no job.
     */
    final int getJob() {
        if (this.rankLevels[4] >= 0) {
            return this.rankLevels[4];
        }
        return -1;
    }

    /**
     * Only dodgeBonus is reset; mode is not read.
     */
    final void clearActionCounter(final int mode) {
        this.dodgeBonus = 0;
    }

    final void setHitboxLeft(final byte hitboxLeft) {
        this.hitboxLeft = hitboxLeft;
    }

    final void setHitboxRight(final byte hitboxRight) {
        this.hitboxRight = hitboxRight;
    }

    final void setHitboxTop(final byte hitboxTop) {
        this.hitboxTop = hitboxTop;
    }

    final void setHitboxBottom(final byte hitboxBottom) {
        this.hitboxBottom = hitboxBottom;
    }

    final byte getHitboxLeft() {
        return this.hitboxLeft;
    }

    final byte getHitboxRight() {
        return this.hitboxRight;
    }

    final byte getHitboxTop() {
        return this.hitboxTop;
    }

    final byte getHitboxBottom() {
        return this.hitboxBottom;
    }

    final void setTactic(final int tactic) {
        this.tactic = tactic;
    }

    final int getTactic() {
        return this.tactic;
    }

    /**
     * Gold is one static total shared by the whole party in GameResources.
     */
    static void addMoney(final int amount) {
        GameResources.gold += amount;
    }

    static void spendMoney(final int amount) {
        GameResources.gold -= amount;
    }

    /**
     * Each call moves expProgress on by a fixed 10. At expLevel 0 the threshold is 100, so the
     * tenth call resets progress to 0 and moves to expLevel 1. At the top, expLevel 9 is clamped
     * back to 8 with progress pinned at 900, so each later call refills and re-pins it.
     */
    final void addExperience(final int amount) {
        this.expProgress += 10;
        if (this.expProgress >= this.expThresholds[this.expLevel]) {
            this.expProgress = 0;
            ++this.expLevel;
            if (this.expLevel == 9) {
                this.expLevel = 8;
                this.expProgress = this.expThresholds[this.expLevel];
            }
        }
    }

    /**
     * Same steps as addExperience, on the same expProgress and expLevel, so both kinds of gain
     * move one shared track.
     */
    final void addSkillExp(final int amount) {
        this.expProgress += 10;
        if (this.expProgress >= this.expThresholds[this.expLevel]) {
            this.expProgress = 0;
            ++this.expLevel;
            if (this.expLevel == 9) {
                this.expLevel = 8;
                this.expProgress = this.expThresholds[this.expLevel];
            }
        }
    }

    /**
     * Paints the body first and then its extras. In states 1, 3, 6 and 7 two afterimages trail
     * behind, the older one fainter (alpha 80 against 120). Any exception is printed and the rest
     * of that frame is skipped, so one bad table entry does not stop the game loop.
     */
    protected final void draw(final Graphics g) {
        try {
            this.renderSprite(g);
            if (this.state == 1 || this.state == 6 || this.state == 3 || this.state == 7) {
                this.drawAfterimage(g, this.ghostX1, this.ghostY1, 120);
                this.drawAfterimage(g, this.ghostX2, this.ghostY2, 80);
            }
            // Outside idle, the knocked-out state, state 11 and skill 7, a translucent copy of the
            // idle pose (group 0) is drawn at the home position.
            if (this.state != 0 && this.state != 13 && this.state != 11 && this.skill != 7) {
                this.drawParts(g, this.homeX, this.homeY, 150);
            }
            // Numbers and effects are painted last so they sit above the body and the afterimages.
            this.damageNumbers.paintBurst(g);
            this.effects.paintFrames(g, true);
            this.skillEffects.paintFrames(g, true);
            this.effect.paintFrames(g, true);
        }
        catch (Exception ex) {
            System.out.println(" draw actor er : " + ex);
        }
    }

    /**
     * Draws the idle pose chosen by tmp as separate image parts at drawX, drawY, each mirrored to
     * suit getFacing(). tmp moves on one frame per call, so each call also advances this overlay's
     * animation.
     */
    final void drawParts(final Graphics g, final int drawX, final int drawY, final int alpha) {
        // tmp wraps around the length of group 0. This happens before the type check, so it
        // needs a valid type.
        if (this.tmp < Role.frameTable[this.type][this.getFrameGroup(0)].length - 1) {
            ++this.tmp;
        }
        else {
            this.tmp = 0;
        }
        if (this.type < 0) {
            return;
        }
        int pixelX = 0;
        int pixelY = 0;
        int flip = 0;
        final short[] parts = this.getPartData(Math.abs(this.getDrawPart(this.getFrameGroup(0))));
        // Each part takes four shorts; a list of 12 shorts gives three parts.
        final int length = parts.length >> 2;
        for (int i = 0; i < length; ++i) {
            // The second short of each record is the frame id. Its sign is ignored for the
            // rectangle lookup but passed on to rotateFlags.
            final short[] partFrame = this.getPartFrame(parts[(i << 2) + 1]);
            final short imageIndex = parts[i << 2];
            final Image image = GameResources.playerImages[imageIndex];
            // Facings 1 and 3 mirror horizontally and 2 and 3 vertically. A mirrored axis negates
            // the offset and also subtracts the part's size, so for an x offset of 10 and width 16
            // the part starts 26 pixels left of drawX.
            switch (this.getFacing()) {
                case 0: {
                    flip = Sprite.rotateFlags(parts[i << 2], parts[(i << 2) + 1]);
                    pixelX = drawX + parts[(i << 2) + 2];
                    pixelY = drawY + parts[(i << 2) + 3];
                    break;
                }
                case 1: {
                    flip = Sprite.rotateFlags(parts[i << 2], -parts[(i << 2) + 1]);
                    pixelX = drawX - parts[(i << 2) + 2] - partFrame[2];
                    pixelY = drawY + parts[(i << 2) + 3];
                    break;
                }
                case 2: {
                    flip = Sprite.rotateFlags(-parts[i << 2], parts[(i << 2) + 1]);
                    pixelX = drawX + parts[(i << 2) + 2];
                    pixelY = drawY - parts[(i << 2) + 3] - partFrame[3];
                    break;
                }
                case 3: {
                    flip = Sprite.rotateFlags(-parts[i << 2], -parts[(i << 2) + 1]);
                    pixelX = drawX - parts[(i << 2) + 2] - partFrame[2];
                    pixelY = drawY - parts[(i << 2) + 3] - partFrame[3];
                    break;
                }
            }
            // A part whose image is not loaded is skipped, but the loop still goes on with the
            // others.
            if (image != null) {
                Sprite.drawFramePart(g, partFrame[0], partFrame[1], partFrame[2], partFrame[3], pixelX, pixelY, alpha, image, flip);
            }
        }
    }

    /**
     * Enters state 8 with the given skill. direction is set to the state that follows the
     * animation: 7 after skills 0, 1 and 6, 3 after skill 2 (updateFrame then starts skill 3 from
     * it), and otherwise 16 when guarding or 0.
     */
    final void startSkill(final byte skillType) {
        this.state = 8;
        this.facing = this.frame;
        this.skill = skillType;
        if (this.skill == 0 || this.skill == 1 || this.skill == 6) {
            this.direction = 7;
        }
        else if (this.skill != 2) {
            if (this.guarding) {
                this.direction = 16;
            }
            else if (this.state == 11) {
                this.direction = 11;
            }
            else {
                this.direction = 0;
            }
        }
        else {
            this.direction = 3;
        }
        // The animation restarts from its first frame, and any previous drift is cleared before
        // the per-skill step is set.
        this.index = 0;
        this.moveX = 0;
        this.moveY = 0;
        // moveX is the x step moveStep applies each tick. Skill 1 lunges 30 pixels a tick, skill 6
        // moves 20, and skill 3 walks back 3 pixels a tick.
        switch (this.skill) {
            case 1: {
                this.moveX = 30;
                break;
            }
            case 6: {
                this.moveX = 20;
                break;
            }
            case 3: {
                this.moveX = -3;
                break;
            }
        }
        switch (this.state) {
            case 1: {
                this.moveX = 5;
                break;
            }
            case 7: {
                this.moveX = -5;
                break;
            }
            case 9: {
                this.moveX = 3;
                break;
            }
            case 13: {
                this.direction = 13;
                break;
            }
        }
    }

    /**
     * Switches animation state and works out the follow-up state in direction. After the attack
     * state 2 the role returns through 7. A guarding role goes to 16, state 11 repeats itself and
     * everything else falls back to idle 0. index and movement are reset so the new animation
     * plays from its first frame.
     */
    final void changeState(byte state) {
        // A hit request (3) made while the role was in state 2 one change earlier re-enters state
        // 2 instead, so an attack in progress is resumed rather than replaced by the hit
        // animation.
        if (state == 3 && this.previousState == 2) {
            state = this.previousState;
        }
        this.previousState = -1;
        this.previousState = this.state;
        this.state = state;
        this.facing = this.frame;
        if (this.state == 2) {
            this.direction = 7;
        }
        else if (this.guarding) {
            this.direction = 16;
        }
        else if (this.state == 11) {
            this.direction = 11;
        }
        else {
            this.direction = 0;
        }
        this.index = 0;
        this.moveX = 0;
        this.moveY = 0;
        // States 1, 7 and 9 drift 5 pixels forward, 5 back and 3 forward per tick. State 13 names
        // itself as its follow-up so a knocked-out role stays down.
        switch (this.state) {
            case 1: {
                this.moveX = 5;
                break;
            }
            case 7: {
                this.moveX = -5;
                break;
            }
            case 9: {
                this.moveX = 3;
                break;
            }
            case 13: {
                this.direction = 13;
                break;
            }
        }
    }

    /**
     * Advances index by one frame per tick. On the last frame of the current group it moves to the
     * next state. Most states end with changeState(direction), while dash, return, item and skill
     * states end in the specific transitions below.
     */
    public final void updateFrame() {
        try {
            switch (this.state) {
                case 0: {
                    // Only idle is slowed by frameTimer. It waits Sprite.frameDelay ticks between
                    // frames, while every other state steps each tick.
                    if (this.index < this.getLastFrame()) {
                        if (this.frameTimer-- <= 0) {
                            this.frameTimer = Sprite.frameDelay;
                            ++this.index;
                        }
                        break;
                    }
                    this.changeState(this.direction);
                    break;
                }
                case 1: {
                    // State 1 is the dash toward targetIndex.
                    if (this.index < this.getLastFrame()) {
                        // A negative frame entry marks a key frame. On that frame the role is placed
                        // 75 pixels before the target.
                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                            this.setPosition(GameState.enemies[this.targetIndex].homeX - 75, GameState.enemies[this.targetIndex].homeY);
                        }
                        ++this.index;
                        break;
                    }
                    this.index = 0;
                    // mode 0 (set for plain attacks by updateAi) goes into the attack animation 2.
                    // mode 1 hands over to chooseSkill for the job's skill.
                    if (this.mode == 0) {
                        this.changeState((byte)2);
                        break;
                    }
                    this.chooseSkill();
                    break;
                }
                case 4: {
                    if (this.index < this.getLastFrame()) {
                        ++this.index;
                        break;
                    }
                    // The end of the state 4 hit animation leads into state 11 rather than idle.
                    this.changeState((byte)11);
                    break;
                }
                case 5: {
                    if (this.index < this.getLastFrame()) {
                        ++this.index;
                        break;
                    }
                    final int targetWidth = GameState.enemies[this.targetIndex].width;
                    // Lands the role just behind the target, at its home x plus its width.
                    this.setPosition(GameState.enemies[this.targetIndex].homeX + targetWidth, GameState.enemies[this.targetIndex].homeY);
                    this.changeState(this.direction);
                    break;
                }
                // State 7 is the return leg. On its key frame the role stands 50 pixels ahead of
                // home.
                case 7: {
                    if (this.index < this.getLastFrame()) {
                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                            this.setPosition(this.homeX + 50, this.homeY);
                        }
                        ++this.index;
                        break;
                    }
                    // The end of the return closes the turn: back home, timer cleared for the next
                    // wait, input unlocked for the player and buff turns counted down once.
                    this.index = 0;
                    this.setPosition(this.homeX, this.homeY);
                    this.changeState((byte)0);
                    this.timer = 0;
                    GameState.inputLocked = false;
                    this.tickTimers();
                    break;
                }
                case 8: {
                    switch (this.skill) {
                        case 2: {
                            if (this.index < this.getLastFrame()) {
                                ++this.index;
                                break;
                            }
                            // direction was set to 3 by startSkill for skill 2, so this chains
                            // straight into skill 3.
                            this.startSkill(this.direction);
                            break;
                        }
                        // Skill 3 is the walk back after a skill. Its key frame puts the role 12
                        // pixels ahead of home, and its end closes the turn in the same way as
                        // state 7.
                        case 3: {
                            if (this.index < this.getLastFrame()) {
                                if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                    this.setPosition(this.homeX + 12, this.homeY);
                                }
                                ++this.index;
                                break;
                            }
                            this.index = 0;
                            this.setPosition(this.homeX, this.homeY);
                            this.changeState((byte)0);
                            this.timer = 0;
                            GameState.inputLocked = false;
                            this.tickTimers();
                            break;
                        }
                        case 7:
                        case 8:
                        case 26:
                        case 29: {
                            if (this.index < this.getLastFrame()) {
                                ++this.index;
                                break;
                            }
                            // wait until every living role's effects have finished
                            for (int i = 0; i < GameState.roles.length; ++i) {
                                if (GameState.roles[i].state != 13) {
                                    if (!GameState.roles[i].damageNumbers.isStopped()) {
                                        return;
                                    }
                                    if (!GameState.roles[i].effects.isStopped()) {
                                        return;
                                    }
                                }
                            }
                            // The counter goes back to 0 so the next support skill again fires its
                            // effect on the 17th or 18th tick.
                            this.skillFrames = 0;
                            this.timer = 0;
                            this.tickTimers();
                            GameState.inputLocked = false;
                            this.changeState(this.direction);
                            break;
                        }
                        // Skill 21 leads into a dash. Because updateAi left mode at 1, the dash
                        // ends in chooseSkill. For type 1 with job 4 that is skill 22, which
                        // finishes in the return state 7.
                        case 21: {
                            if (this.index < this.getLastFrame()) {
                                ++this.index;
                                break;
                            }
                            this.changeState((byte)1);
                            break;
                        }
                        case 22: {
                            if (this.index < this.getLastFrame()) {
                                ++this.index;
                                break;
                            }
                            this.changeState((byte)7);
                            break;
                        }
                        // These attack skills end by starting skill 3, which walks the role home
                        // and closes the turn.
                        case 23:
                        case 24:
                        case 25:
                        case 27:
                        case 28:
                        case 30: {
                            if (this.index < this.getLastFrame()) {
                                ++this.index;
                                break;
                            }
                            this.startSkill((byte)3);
                            break;
                        }
                        default: {
                            if (this.index < this.getLastFrame()) {
                                ++this.index;
                                break;
                            }
                            this.changeState(this.direction);
                            break;
                        }
                    }
                    break;
                }
                // State 9 moves to 160 pixels before the target on its key frame, or before enemy
                // 0 when revived marks a hit on every enemy, and then hands over to chooseSkill.
                case 9: {
                    if (this.index < this.getLastFrame()) {
                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                            if (this.revived) {
                                this.setPosition(GameState.enemies[0].homeX - 160, GameState.enemies[0].homeY + 1);
                            }
                            else {
                                this.setPosition(GameState.enemies[this.targetIndex].homeX - 160, GameState.enemies[this.targetIndex].homeY + 1);
                            }
                        }
                        ++this.index;
                        break;
                    }
                    this.chooseSkill();
                    break;
                }
                // State 14 is an item use. Its end closes the turn in place, with no walk back.
                case 14: {
                    if (this.index < this.getLastFrame()) {
                        ++this.index;
                        break;
                    }
                    this.timer = 0;
                    this.tickTimers();
                    GameState.inputLocked = false;
                    this.changeState(this.direction);
                    break;
                }
                // State 16 plays its loop again from frame 0 by re-entering itself.
                case 16: {
                    if (this.index < this.getLastFrame()) {
                        ++this.index;
                        break;
                    }
                    this.index = 0;
                    this.changeState((byte)16);
                    break;
                }
                default: {
                    if (this.index < this.getLastFrame()) {
                        ++this.index;
                        break;
                    }
                    this.changeState(this.direction);
                    break;
                }
            }
        }
        catch (Exception ex) {
            System.out.println(" role frameUpdate er : " + ex);
        }
    }

    /**
     * Runs once per tick for an active role. The afterimage trail moves first and the animation
     * frame steps next, so the state work below sees the state and frame left by updateFrame.
     * Guarding ends at the bottom once energy is used up. An exception is printed and the rest of
     * the tick is skipped.
     */
    public final void updatePlayer() {
        try {
            if (!this.isActive()) {
                return;
            }
            this.updateGhosts();
            this.updateFrame();
            switch (this.state) {
                case 0:
                case 11:
                case 16: {
                    // Only while some enemy is still standing. waitFor adds speed to timer each
                    // tick until it reaches the delay for the current job, and then the tactic
                    // picks the action.
                    if (Attacker.fallenCount != GameState.enemyCount && this.waitFor(GameState.skillDelays[this.rankLevels[4]])) {
                        // If no branch below changes state, the idle animation is at its end, so
                        // the next updateFrame restarts it through changeState.
                        this.index = this.getLastFrame();
                        switch (this.tactic) {
                            case 1: {
                                int target;
                                // Tactic 1 keeps its target across turns. Only when that enemy is
                                // gone is a new random live enemy chosen and remembered.
                                if (this.chosenTarget != -1 && GameState.enemies[this.chosenTarget].isActive()) {
                                    target = this.chosenTarget;
                                }
                                else {
                                    this.chosenTarget = pickRandomLiveEnemy();
                                    target = this.chosenTarget;
                                }
                                this.targetIndex = target;
                                if (GameState.enemies[this.targetIndex].isActive()) {
                                    this.updateAi();
                                }
                                break;
                            }
                            case 2: {
                                // Tactic 2 looks for a role under half hp. If one exists and a
                                // healing item is owned, it is healed by the item's power and the
                                // role plays the item state 14. Otherwise it attacks as usual.
                                final int weakest = findWeakest();
                                if (weakest != -1) {
                                    final int slot = findHealItemSlot(0);
                                    if (slot == -1) {
                                        this.chooseTarget();
                                        break;
                                    }
                                    final Item item = GameState.craftItems[Inventory.goodsSlots[slot]];
                                    // lastDelta is set to -1 before heal replaces it with the
                                    // amount, so state 14 shows a value for this use only.
                                    GameState.roles[weakest].lastDelta = -1;
                                    GameState.roles[weakest].heal(item.getPower());
                                    // Calls Inventory.discardItem after the heal, so item.getPower() is
                                    // read before the slot changes.
                                    Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, slot, 1, 2);
                                    this.timer = 0;
                                    this.changeState((byte)14);
                                    break;
                                }
                                this.chooseTarget();
                                break;
                            }
                            case 3: {
                                // With maxHp 200 the limit is 66, so hp 65 or less makes the role
                                // skip its attack. It ends the turn and holds state 11, where
                                // applyDamage adds twice its defense.
                                if (this.hp < this.maxHp / 3) {
                                    this.timer = 0;
                                    this.tickTimers();
                                    this.changeState((byte)11);
                                    break;
                                }
                                this.chooseTarget();
                                break;
                            }
                            default: {
                                this.chooseTarget();
                                break;
                            }
                        }
                    }
                    // Restores 1 MP every 3 idle ticks, up to maxMp. That is 20
                    // points per 60 ticks.
                    ++this.regenTicker;
                    // With regenTicker starting at 0, MP rises on every third idle tick only while
                    // it is below maxMp. At maxMp the counter still wraps.
                    if (this.regenTicker == 3) {
                        if (this.mp < this.maxMp) {
                            ++this.mp;
                        }
                        this.regenTicker = 0;
                    }
                    // Guarding spends one energy every two idle ticks, so a full 100 lasts 200
                    // idle ticks before the check at the end of this method ends the guard.
                    if (this.guarding && ++this.guardTicks >= 2) {
                        this.guardTicks = 0;
                        --this.energy;
                    }
                    break;
                }
                case 1:
                case 7:
                case 9: {
                    // States 1, 7 and 9 only move. Their frames and key-frame positions are
                    // handled in updateFrame.
                    this.moveStep();
                    break;
                }
                case 2: {
                    switch (this.state) {
                        case 2: {
                            // The background flags are cleared every attack tick and raised again
                            // only on the hit frame, so the effect lasts one tick.
                            BattleScreen.setBackgroundFlags(false, false);
                            switch (this.type) {
                                case 0:
                                case 1: {
                                    // A type-1 role with job 3 starts its swing effect on frame 1.
                                    if (this.index == 1 && this.rankLevels[4] == 3 && this.type == 1) {
                                        this.effects.reset(2, this.x, this.y, 0, -5);
                                    }
                                    if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                        // On the key frame a roll of 0 sends the target into state
                                        // 12 instead of landing the hit. Any other roll flashes
                                        // the background and sends reaction 3 to the target.
                                        final int roll = GameResources.randomInt(0, 10);
                                        if (roll == 0) {
                                            GameState.enemies[this.targetIndex].setState((byte)12);
                                        }
                                        else {
                                            BattleScreen.setBackgroundFlags(true, true);
                                            this.castSkill((byte)3, false);
                                        }
                                    }
                                    break;
                                }
                                // Type 2 attacks with bullets from BattleScreen.bullets. With job
                                // 1 or 3 a charge effect starts on frame 1, and job 3 also flashes
                                // the background.
                                case 2: {
                                    switch (this.rankLevels[4]) {
                                        case 1: {
                                            if (this.index == 1) {
                                                this.effects.reset(2, this.x, this.y, 0, -5);
                                            }
                                            break;
                                        }
                                        case 3: {
                                            if (this.index == 1) {
                                                this.effects.reset(2, this.x, this.y, 0, -5);
                                                BattleScreen.setBackgroundFlags(true, true);
                                            }
                                            break;
                                        }
                                    }
                                    if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                        if (this.rankLevels[4] == 3) {
                                            // Job 3 fires up to three bullets, one per free bullet
                                            // slot, at the fixed rows 173, 138 and 200, and passes
                                            // the row number i as the last argument. Other jobs
                                            // fire a single bullet at targetIndex from 20 pixels
                                            // above the role.
                                            for (int i = 0; i < 3; ++i) {
                                                final int slot;
                                                if ((slot = BattleScreen.findFreeBullet()) >= 0) {
                                                    final int[] rows = {173, 138, 200};
                                                    BattleScreen.bullets[slot].spawn(2, this.x + 16, rows[i], 0, 0, 0, i);
                                                }
                                            }
                                        }
                                        else {
                                            final int slot;
                                            if ((slot = BattleScreen.findFreeBullet()) >= 0) {
                                                BattleScreen.bullets[slot].spawn(2, this.x + 16, this.y - 20, 0, 0, 0, this.targetIndex);
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 3:
                case 4: {
                    // The hit animation (states 3 and 4) shows the impact effect on frame 1 and
                    // applies the stored damage on frame 2. It then switches to the knocked-out
                    // state 13 once hp is 0.
                    if (this.index == 1) {
                        this.effects.reset(0, this.x, this.y, 0, -5);
                    }
                    if (this.index == 2) {
                        this.applyDamage();
                    }
                    if (this.hp <= 0) {
                        this.changeState((byte)13);
                    }
                    break;
                }
                case 8: {
                    switch (this.skill) {
                        case 0:
                        case 1:
                        case 2:
                        case 6:
                        case 7:
                        case 8:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30: {
                            try {
                                switch (this.skill) {
                                    case 0: {
                                        BattleScreen.setBackgroundFlags(false, false);
                                        // In skill 0, key frames whose absolute value is above 20
                                        // flash the background and start reaction skill 4 on the
                                        // target. Smaller key frames only play the swing effect.
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            if (Math.abs(Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index]) > 20) {
                                                BattleScreen.setBackgroundFlags(true, true);
                                                this.castSkill((byte)4, true);
                                                break;
                                            }
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        break;
                                    }
                                    case 1: {
                                        BattleScreen.setBackgroundFlags(false, false);
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            if (Math.abs(Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index]) > 30) {
                                                BattleScreen.setBackgroundFlags(true, true);
                                                this.castSkill((byte)3, false);
                                            }
                                            else {
                                                this.effects.reset(2, this.x, this.y, 0, -5);
                                            }
                                        }
                                        // Skill 1 drifts forward by its moveX of 30 only after
                                        // frame 11. On its last frame it snaps to 75 pixels before
                                        // the target, ready for the return.
                                        if (this.index > 11) {
                                            this.moveStep();
                                        }
                                        if (this.index == this.getLastFrame()) {
                                            this.setPosition(GameState.enemies[this.targetIndex].x - 75, GameState.enemies[this.targetIndex].y);
                                        }
                                        break;
                                    }
                                    case 2: {
                                        BattleScreen.setBackgroundFlags(false, false);
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            // Key-frame values 39 and 41 only start effects. Any
                                            // other key frame lands reaction 3 with a background
                                            // flash.
                                            if (Math.abs(Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index]) == 39) {
                                                this.effects.reset(2, this.x, this.y, 0, -5);
                                                break;
                                            }
                                            if (Math.abs(Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index]) == 41) {
                                                this.skillEffects.setAnim(1, this.x + 60, this.y);
                                                break;
                                            }
                                            BattleScreen.setBackgroundFlags(true, true);
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                    case 6: {
                                        BattleScreen.setBackgroundFlags(false, false);
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            if (Math.abs(Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index]) == 39) {
                                                this.effects.reset(2, this.x, this.y, 0, -5);
                                            }
                                            else if (Math.abs(Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index]) == 41) {
                                                this.skillEffects.setAnim(1, this.x + 60, this.y);
                                            }
                                            else if (Math.abs(Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index]) == 76) {
                                                this.castSkill((byte)5, true);
                                                BattleScreen.setBackgroundFlags(true, true);
                                            }
                                            else {
                                                BattleScreen.setBackgroundFlags(true, true);
                                                this.castSkill((byte)3, false);
                                            }
                                        }
                                        // Skill 6 changes its step at frames 56, 60, 63 and 71 and
                                        // moves only on the frames listed below, so the role
                                        // advances in separate bursts.
                                        switch (this.index) {
                                            case 56: {
                                                this.moveX = -15;
                                                break;
                                            }
                                            case 60: {
                                                this.moveX = 25;
                                                break;
                                            }
                                            case 63: {
                                                this.moveX = 15;
                                                break;
                                            }
                                            case 71: {
                                                this.moveX = 60;
                                                break;
                                            }
                                        }
                                        if ((this.index > 22 && this.index < 28) || this.index == 61 || this.index == 64 || this.index == 67 || this.index == 70 || this.index >= 71 || this.index == 57 || this.index == 58) {
                                            this.moveStep();
                                        }
                                        // On the last frame movement stops, the role is set 75
                                        // pixels before the target and the flash is turned off,
                                        // ready for the return state 7.
                                        if (this.index == this.getLastFrame()) {
                                            this.moveX = 0;
                                            this.setPosition(GameState.enemies[this.targetIndex].x - 75, GameState.enemies[this.targetIndex].y);
                                            BattleScreen.setBackgroundFlags(false, false);
                                        }
                                        break;
                                    }
                                    case 7: {
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            // Skill 7 always plays its effect on role 0 and
                                            // applies the support effect to role 0 on the 17th
                                            // tick of the skill.
                                            GameState.roles[0].effects.setAnimOrigin(5, GameState.roles[0].x, GameState.roles[0].y, 0);
                                        }
                                        ++this.skillFrames;
                                        if (this.skillFrames == 17) {
                                            this.applySupportSkill(this.type, 0);
                                        }
                                        break;
                                    }
                                    case 8: {
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            // Skill 8 looks for the most injured role again on the
                                            // key frame and on tick 18. If nobody is injured it
                                            // uses this role's type number as the role index.
                                            final int mostInjured = findMostInjured(this.type);
                                            GameState.roles[mostInjured].effects.setAnimOrigin(6, GameState.roles[mostInjured].x, GameState.roles[mostInjured].y, 0);
                                        }
                                        ++this.skillFrames;
                                        if (this.skillFrames == 18) {
                                            final int mostInjured = findMostInjured(this.type);
                                            this.applySupportSkill(this.type, mostInjured);
                                        }
                                        break;
                                    }
                                    case 21: {
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        break;
                                    }
                                    case 22: {
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                    case 23: {
                                        if (this.index == 4) {
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        else if (this.index == 12) {
                                            this.effects.reset(20, this.x, this.y - 10, 0, -5);
                                        }
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                    case 24: {
                                        if (this.index == 4) {
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        else if (this.index == 12) {
                                            this.effects.reset(21, this.x + 40, this.y, 0, -5);
                                        }
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                    case 25: {
                                        if (this.index == 4) {
                                            BattleScreen.setBackgroundFlags(true, false);
                                            // Skill 25 turns the second background flag on and off
                                            // on set frames for a flicker, and places impact
                                            // effects at fixed offsets ahead of the role.
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        else if (this.index == 6) {
                                            BattleScreen.setBackgroundFlags(true, true);
                                        }
                                        else if (this.index == 7) {
                                            BattleScreen.setBackgroundFlags(true, false);
                                        }
                                        else if (this.index == 9) {
                                            BattleScreen.setBackgroundFlags(true, true);
                                        }
                                        else if (this.index == 10) {
                                            BattleScreen.setBackgroundFlags(true, false);
                                        }
                                        else if (this.index == 12) {
                                            this.effects.reset(12, this.x + 149, this.y - 20, 0, -5);
                                            BattleScreen.setBackgroundFlags(true, true);
                                        }
                                        else if (this.index == 13) {
                                            BattleScreen.setBackgroundFlags(true, false);
                                        }
                                        else if (this.index == 14) {
                                            this.effect.reset(12, this.x + 157, this.y, 0, -5);
                                            this.skillEffects.reset(12, this.x + 110, this.y + 30, 0, -5);
                                        }
                                        else if (this.index == 15) {
                                            BattleScreen.setBackgroundFlags(true, true);
                                        }
                                        else if (this.index == 16) {
                                            BattleScreen.setBackgroundFlags(true, false);
                                        }
                                        else if (this.index == 17) {
                                            this.effects.reset(12, this.x + 159, this.y - 10, 0, -5);
                                        }
                                        else if (this.index == 18) {
                                            BattleScreen.setBackgroundFlags(true, true);
                                        }
                                        else if (this.index == 19) {
                                            this.effect.reset(12, this.x + 160, this.y + 29, 0, -5);
                                            this.skillEffects.reset(12, this.x + 130, this.y - 26, 0, -5);
                                            BattleScreen.setBackgroundFlags(true, false);
                                        }
                                        else if (this.index == 21) {
                                            BattleScreen.setBackgroundFlags(true, true);
                                        }
                                        else if (this.index == 22) {
                                            BattleScreen.setBackgroundFlags(true, false);
                                        }
                                        else if (this.index == 23) {
                                            this.effects.reset(12, this.x + 135, this.y + 10, 0, -5);
                                        }
                                        else if (this.index == 24) {
                                            BattleScreen.setBackgroundFlags(true, true);
                                        }
                                        else if (this.index == 25) {
                                            this.effect.reset(12, this.x + 148, this.y - 20, 0, -5);
                                            this.skillEffects.reset(12, this.x + 135, this.y + 20, 0, -5);
                                            BattleScreen.setBackgroundFlags(true, false);
                                        }
                                        else if (this.index == 28) {
                                            BattleScreen.setBackgroundFlags(false, false);
                                        }
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                    case 26: {
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            // Skill 26 plays the healing effect on roles 0 to 2.
                                            // The heal itself is applied on tick 18 through
                                            // applySupportSkill.
                                            for (int j = 0; j < 3; ++j) {
                                                GameState.roles[j].effects.setAnimOrigin(6, GameState.roles[j].x, GameState.roles[j].y, 0);
                                            }
                                        }
                                        break;
                                    }
                                    case 27: {
                                        if (this.index == 1) {
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        else if (this.index < 9) {
                                            // Between frames 2 and 8, and again from 45 to 94,
                                            // even frames clear the second flag and odd frames set
                                            // it, flashing every tick.
                                            if (this.index % 2 == 0) {
                                                BattleScreen.setBackgroundFlags(true, false);
                                            }
                                            else {
                                                BattleScreen.setBackgroundFlags(true, true);
                                            }
                                        }
                                        else if (this.index == 13) {
                                            this.effects.setAnimOrigin(18, this.x + 20, this.y, 0);
                                        }
                                        else if (this.index > 44 && this.index < 95) {
                                            if (this.index % 2 == 0) {
                                                BattleScreen.setBackgroundFlags(true, false);
                                            }
                                            else {
                                                BattleScreen.setBackgroundFlags(true, true);
                                            }
                                        }
                                        else if (this.index > 115) {
                                            BattleScreen.setBackgroundFlags(false, false);
                                        }
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                    case 28: {
                                        if (this.index == 1) {
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        else if (this.index == 13) {
                                            this.effects.setAnimOrigin(22, this.x + 20, this.y, 0);
                                        }
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                    case 30: {
                                        if (this.index == 1) {
                                            this.effects.reset(2, this.x, this.y, 0, -5);
                                        }
                                        else if (this.index == 13) {
                                            this.effects.setAnimOrigin(23, this.x + 140, this.y, 0);
                                        }
                                        if (Role.frameTable[this.type][this.getFrameGroup(this.state)][this.index] < 0) {
                                            this.castSkill((byte)3, false);
                                        }
                                        break;
                                    }
                                }
                                // On the last frame of an attack skill each struck enemy is
                                // checked for death: every active enemy when revived is set,
                                // otherwise only the target.
                                if (this.index == this.getLastFrame()) {
                                    if (this.revived) {
                                        for (int k = 0; k < GameState.enemies.length; ++k) {
                                            if (GameState.enemies[k].isActive()) {
                                                GameState.enemies[k].checkDeath();
                                            }
                                        }
                                    }
                                    else if (GameState.enemies[this.targetIndex].isActive()) {
                                        GameState.enemies[this.targetIndex].checkDeath();
                                    }
                                }
                            }
                            catch (Exception ex) {
                                System.out.println(" skillAttackUpdate er:" + ex);
                            }
                            break;
                        }
                        // Skill 3 walks home by its moveX of -3 each tick until updateFrame ends
                        // it.
                        case 3: {
                            this.moveStep();
                            break;
                        }
                        case 16: {
                            if (this.hp <= 0) {
                                this.changeState((byte)13);
                            }
                            break;
                        }
                        case 19: {
                            // Skill 19 strikes the role itself three times, on frames 2, 8 and 24,
                            // with a fixed 150 damage before defense. On its last frame the role
                            // is sent home to idle and input is unlocked.
                            if (this.index == 1 || this.index == 7 || this.index == 21) {
                                this.effects.reset(0, this.x, this.y, 0, -5);
                            }
                            if (this.index == 2 || this.index == 8 || this.index == 24) {
                                this.incomingDamage = 150;
                                this.applyDamage();
                            }
                            if (this.index == this.getLastFrame()) {
                                this.index = 0;
                                this.setPosition(this.homeX, this.homeY);
                                this.changeState((byte)0);
                                this.timer = 0;
                                GameState.inputLocked = false;
                            }
                            if (this.hp <= 0) {
                                this.changeState((byte)13);
                            }
                            break;
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.index == 1) {
                        // State 12 shows a damage-number style popup above the role on frame 1,
                        // mode 2.
                        this.damageNumbers.setPosition(this.x - 10, this.y - 45, 0, 2);
                    }
                    break;
                }
                case 13: {
                    // On the last frame the role's kind in fighterKinds is set to -1. The -1 check
                    // makes this run once. When the number of fallen roles equals roleCount the
                    // battle screen moves to state 7.
                    if (this.index == this.getLastFrame() && GameState.fighterKinds[this.phase] != -1) {
                        GameState.fighterKinds[this.phase] = -1;
                        if (GameState.countFallen() == Role.roleCount) {
                            BattleScreen.setState(7);
                        }
                    }
                    break;
                }
                case 14: {
                    // The item receiver is the party member at the selected slot. Its heal effect
                    // starts on frame 1 and the amount it received appears one frame before the
                    // end.
                    final byte member = GameState.partyOrder[GameResources.selectedSlot];
                    if (this.index == 1) {
                        GameState.roles[member].effects.setAnimOrigin(6, GameState.roles[member].x, GameState.roles[member].y, 0);
                    }
                    if (this.index == this.getLastFrame() - 1) {
                        GameState.roles[member].damageNumbers.setPosition(GameState.roles[member].x - 5, GameState.roles[member].y - 60, GameState.roles[member].lastDelta, 0);
                    }
                    break;
                }
            }
            // Running out of energy while in any state ends the guard.
            if (this.guarding && this.energy <= 0) {
                this.guarding = false;
            }
        }
        catch (Exception ex) {
            System.out.println(" role updateplayer er:" + ex);
        }
    }

    /**
     * Moves the afterimage trail on by one tick: the second ghost takes the first one's place and
     * the first takes the current position.
     */
    private void updateGhosts() {
        this.ghostX2 = this.ghostX1;
        this.ghostY2 = this.ghostY1;
        this.ghostX1 = this.x;
        this.ghostY1 = this.y;
    }

    /**
     * True when the current job index has reached rankCap. Such a job is not yet usable, and
     * updateAi sends the role to state 11 instead.
     */
    private boolean isRankCapped() {
        if (this.rankLevels[4] >= this.rankCap) {
            return true;
        }
        return false;
    }

    /**
     * Starts the role's action for this turn. The MP cost is paid first, then a pending item is
     * used, and otherwise the job in rankLevels[4] chooses a dash (state 1), an approach (state 9)
     * or a skill through startSkill. mode 0 leads into the basic attack and mode 1 into
     * chooseSkill when the approach ends. revived marks an action that hits every enemy.
     */
    private void updateAi() {
        try {
            // Only jobs below rankCap pay skillCosts, 12 a hero. If MP is short, the role
            // returns to idle and a message is shown instead.
            if (this.rankLevels[4] < this.rankCap) {
                // The cost table holds 12 entries per type. For type 1 with job 2 the cost is
                // skillCosts[14].
                if (this.mp < GameState.skillCosts[this.rankLevels[4] + this.type * 12]) {
                    this.timer = 0;
                    this.changeState((byte)0);
                    // Short of MP, the turn is spent: timer is cleared, the role idles and a
                    // message is shown.
                    SceneRenderer.startMessage(this.type, 20, 3, 200, 30, 28, 75);
                    return;
                }
                this.mp -= GameState.skillCosts[this.rankLevels[4] + this.type * 12];
            }
            switch (this.type) {
                case 0: {
                    if (this.pendingTarget != -1) {
                        this.changeState((byte)14);
                        // itemSlot is the item's goods slot and itemTarget the role it is used on.
                        this.useItem(this.itemSlot, this.itemTarget);
                        // The item is discarded after useItem has read its power and kind.
                        Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, this.itemSlot, 1, 2);
                        this.pendingTarget = -1;
                        return;
                    }
                    this.revived = false;
                    // For type 0, jobs 0 to 3 dash and attack normally. Jobs 4 and 9 approach and
                    // then use skill 2 or 6, and job 8 approaches to hit all enemies with skill 1.
                    // Job 5 starts skill 8 at once, job 6 dashes into skill 0 and job 7 starts
                    // skill 7.
                    if (this.rankLevels[4] >= 0) {
                        this.mode = 1;
                        this.currentJob = this.rankLevels[4];
                        if (this.isRankCapped()) {
                            this.timer = 0;
                            this.changeState((byte)11);
                            return;
                        }
                        switch (this.rankLevels[4]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                this.mode = 0;
                                this.changeState((byte)1);
                                return;
                            }
                            case 4:
                            case 9: {
                                this.changeState((byte)9);
                                return;
                            }
                            case 5: {
                                this.startSkill((byte)8);
                                return;
                            }
                            case 6: {
                                this.changeState((byte)1);
                                return;
                            }
                            case 7: {
                                this.startSkill((byte)7);
                                return;
                            }
                            case 8: {
                                this.revived = true;
                                this.changeState((byte)9);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    // A negative job falls back to a plain dash and attack.
                    this.mode = 0;
                    this.changeState((byte)1);
                    return;
                }
                case 1: {
                    if (this.pendingTarget != -1) {
                        this.changeState((byte)14);
                        this.useItem(this.itemSlot, this.itemTarget);
                        Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, this.itemSlot, 1, 2);
                        this.pendingTarget = -1;
                        return;
                    }
                    this.revived = false;
                    if (this.rankLevels[4] >= 0) {
                        // For type 1, jobs 8 and 9 hit every enemy. Their approach in state 9 ends
                        // in chooseSkill with skill 28 or 27.
                        if (this.rankLevels[4] == 8 || this.rankLevels[4] == 9) {
                            this.revived = true;
                        }
                        if (this.isRankCapped()) {
                            this.changeState((byte)11);
                            return;
                        }
                        this.mode = 1;
                        this.currentJob = this.rankLevels[4];
                        // Job 4 starts skill 21, which leads into a dash and skill 22. Job 6
                        // approaches into skill 30. Jobs 5 and 7 start skill 7.
                        switch (this.rankLevels[4]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                this.mode = 0;
                                this.changeState((byte)1);
                                return;
                            }
                            case 4: {
                                this.startSkill((byte)21);
                                return;
                            }
                            case 5: {
                                this.startSkill((byte)7);
                                return;
                            }
                            case 6: {
                                this.changeState((byte)9);
                                return;
                            }
                            case 7: {
                                this.startSkill((byte)7);
                                return;
                            }
                            case 8: {
                                this.changeState((byte)9);
                                return;
                            }
                            case 9: {
                                this.changeState((byte)9);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    this.mode = 0;
                    this.changeState((byte)1);
                    return;
                }
                case 2: {
                    if (this.pendingTarget != -1) {
                        this.changeState((byte)14);
                        this.useItem(this.itemSlot, this.itemTarget);
                        Inventory.discardItem(GameState.craftItems, Inventory.goodsSlots, this.itemSlot, 1, 2);
                        this.pendingTarget = -1;
                        return;
                    }
                    this.revived = false;
                    if (this.rankLevels[4] >= 0) {
                        if (this.isRankCapped()) {
                            this.changeState((byte)11);
                            return;
                        }
                        this.mode = 1;
                        this.currentJob = this.rankLevels[4];
                        // For type 2 every plain job approaches in state 9, and chooseSkill then
                        // falls through to the bullet attack state 2. Job 3 fires at every enemy.
                        switch (this.rankLevels[4]) {
                            case 0:
                            case 1:
                            case 2:
                            case 3: {
                                if (this.rankLevels[4] == 3) {
                                    this.revived = true;
                                }
                                this.mode = 0;
                                this.changeState((byte)9);
                                return;
                            }
                            // Jobs 4 and 8 start skill 8 and job 6 skill 7. Jobs 5, 7 and 9
                            // approach, and chooseSkill then picks skill 23, 24 or 25; jobs 7 and
                            // 9 hit every enemy.
                            case 4:
                            case 8: {
                                this.startSkill((byte)8);
                                return;
                            }
                            case 5: {
                                this.changeState((byte)9);
                                return;
                            }
                            case 6: {
                                this.startSkill((byte)7);
                                return;
                            }
                            case 7:
                            case 9: {
                                this.revived = true;
                                this.changeState((byte)9);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    // With a negative job type 2 still approaches before the bullet attack.
                    this.mode = 0;
                    this.changeState((byte)9);
                    return;
                }
                default:
                    return;
            }
        }
        catch (Exception ex) {
            System.out.println(" role actorAI :" + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Applies the item in the given goods slot to one role by its kind, before updateAi discards
     * it.
     */
    private void useItem(final int slot, final int roleIndex) {
        final Item item = GameState.craftItems[Inventory.goodsSlots[slot]];
        this.lastDelta = -1;
        switch (item.getKind()) {
            // Kind -1 revives a dead but still active role to state 0 and restores the kind in
            // fighterKinds. It then heals a quarter of maxHp: for example, maxHp 200 heals 50.
            case -1: {
                if (GameState.roles[roleIndex].isActive() && GameState.roles[roleIndex].isKnockedOut()) {
                    GameState.fighterKinds[roleIndex] = (byte)GameState.roles[roleIndex].type;
                    GameState.roles[roleIndex].changeState((byte)0);
                }
                GameState.roles[roleIndex].heal(GameState.roles[roleIndex].maxHp * 25 / 100);
                return;
            }
            case 0: {
                GameState.roles[roleIndex].heal(item.getPower());
                return;
            }
            case 1: {
                GameState.roles[roleIndex].restoreMp(item.getPower());
                return;
            }
            case 2: {
                // Kind 2 adds a full 100 energy, which gainEnergy caps at maxEnergy.
                GameState.roles[roleIndex].gainEnergy(100);
                return;
            }
            case 3: {
                // Kind 3 fully restores HP and MP. lastDelta ends as the MP amount, since
                // restoreMp runs last.
                GameState.roles[roleIndex].heal(GameState.roles[roleIndex].maxHp);
                GameState.roles[roleIndex].restoreMp(GameState.roles[roleIndex].maxMp);
                break;
            }
        }
    }

    /**
     * The result indexes GameState.enemies. Only enemies below GameState.enemyCount that are
     * active can be picked.
     */
    private static int pickRandomLiveEnemy() {
        // The list is rebuilt from scratch because enemies may have fallen since the last call.
        Role.liveEnemies.removeAllElements();
        for (int i = 0; i < GameState.enemyCount; ++i) {
            if (GameState.enemies[i].isActive()) {
                Role.liveEnemies.addElement(new Integer(i));
            }
        }
        final int pick = GameResources.randomInt(0, Role.liveEnemies.size() - 1);
        // The Vector holds Integer objects, so the index is unboxed on return.
        return (Integer)Role.liveEnemies.elementAt(pick);
    }

    /**
     * Returns the first goods slot holding an owned item of kind 0 (a healing item), or -1 if
     * there is none. The kind passed is ignored.
     */
    private static int findHealItemSlot(final int kind) {
        for (int i = 0; i < Inventory.goodsSlots.length; ++i) {
            if (Inventory.goodsSlots[i] != -1 && GameState.craftItems[Inventory.goodsSlots[i]].isOwned() && GameState.craftItems[Inventory.goodsSlots[i]].getKind() == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets targetIndex and starts updateAi if that enemy is active. For jobs of 3 or more whose
     * actions are support skills (type 0 jobs 5 and 7, type 2 jobs 4, 6 and 8) the target is enemy
     * slot 0 instead of a random live enemy, so the action runs only while enemy 0 is active.
     */
    private void chooseTarget() {
        int target;
        if (this.rankLevels[4] >= 3) {
            switch (this.type) {
                case 0: {
                    if (this.rankLevels[4] != 5 && this.rankLevels[4] != 7) {
                        target = pickRandomLiveEnemy();
                        break;
                    }
                    target = 0;
                    break;
                }
                case 1: {
                    if (this.rankLevels[4] != 5 && this.rankLevels[4] != 7) {
                        target = pickRandomLiveEnemy();
                        break;
                    }
                    target = 0;
                    break;
                }
                case 2: {
                    if (this.rankLevels[4] != 4 && this.rankLevels[4] != 6 && this.rankLevels[4] != 8) {
                        target = pickRandomLiveEnemy();
                        break;
                    }
                    target = 0;
                    break;
                }
                default: {
                    target = pickRandomLiveEnemy();
                    break;
                }
            }
        }
        else {
            target = pickRandomLiveEnemy();
        }
        this.targetIndex = target;
        if (GameState.enemies[this.targetIndex].isActive()) {
            this.updateAi();
        }
    }

    final boolean isGuarding() {
        return this.guarding;
    }

    final boolean isKnockedOut() {
        if (this.state == 13) {
            return true;
        }
        return false;
    }

    /**
     * Advances the turn timer only while the role is free. With speed 4 and wait 100 it returns
     * false for 25 calls as timer climbs to 100, then true. A busy role neither waits nor gains
     * time.
     */
    public final boolean waitFor(final int wait) {
        if (this.isBusy()) {
            return false;
        }
        if (this.timer < wait) {
            this.timer += this.speed;
            return false;
        }
        return true;
    }

    /**
     * A knocked-out role is always busy. Otherwise it is busy outside states 0, 11 and 16, while a
     * message box is open, or while its damage numbers or effects are still playing.
     */
    final boolean isBusy() {
        if (!this.isKnockedOut()) {
            if (this.state != 0 && this.state != 16 && this.state != 11) {
                return true;
            }
            if (SceneRenderer.messageActive) {
                return true;
            }
            if (!this.damageNumbers.isStopped()) {
                return true;
            }
            if (!this.effects.isStopped()) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Picks the job skill after a dash or approach. Type 2 jobs that are not listed fall back to
     * the bullet attack state 2.
     */
    private void chooseSkill() {
        switch (this.type) {
            case 0: {
                switch (this.rankLevels[4]) {
                    case 4: {
                        this.startSkill((byte)2);
                        return;
                    }
                    case 5: {
                        this.startSkill((byte)8);
                        return;
                    }
                    case 6: {
                        this.startSkill((byte)0);
                        return;
                    }
                    case 7: {
                        this.startSkill((byte)7);
                        return;
                    }
                    case 8: {
                        this.startSkill((byte)1);
                        return;
                    }
                    case 9: {
                        this.startSkill((byte)6);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 1: {
                switch (this.rankLevels[4]) {
                    case 4: {
                        this.startSkill((byte)22);
                        return;
                    }
                    case 6: {
                        this.startSkill((byte)30);
                        return;
                    }
                    case 8: {
                        this.startSkill((byte)28);
                        return;
                    }
                    case 9: {
                        this.startSkill((byte)27);
                        return;
                    }
                    case 7:
                    default:
                        return;
                }
            }
            case 2: {
                switch (this.rankLevels[4]) {
                    case 4: {
                        this.startSkill((byte)8);
                        return;
                    }
                    case 5: {
                        this.startSkill((byte)23);
                        return;
                    }
                    case 6: {
                        this.startSkill((byte)7);
                        return;
                    }
                    case 7: {
                        this.startSkill((byte)24);
                        return;
                    }
                    case 8: {
                        this.startSkill((byte)26);
                        return;
                    }
                    case 9: {
                        this.startSkill((byte)25);
                        return;
                    }
                    default: {
                        this.changeState((byte)2);
                        return;
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Called once when a turn closes. A buff whose turns are above 0 loses one turn, and one whose
     * turns are already 0 is zeroed. With 5 turns a buff lasts through five closes and is cleared
     * on the sixth.
     */
    private void tickTimers() {
        if (this.defenseBuffTurns > 0) {
            --this.defenseBuffTurns;
        }
        else {
            this.defenseBuff = 0;
        }
        if (this.attackBuffTurns > 0) {
            --this.attackBuffTurns;
        }
        else {
            this.attackBuff = 0;
        }
        if (this.bonusBuffTurns > 0) {
            --this.bonusBuffTurns;
        }
        else {
            this.bonusBuff = 0;
        }
        if (this.accuracyBuffTurns > 0) {
            --this.accuracyBuffTurns;
        }
        else {
            this.accuracyBuff = 0;
        }
        if (this.critBuffTurns > 0) {
            --this.critBuffTurns;
        }
        else {
            this.critBuff = 0;
        }
    }

    /**
     * Nothing is added once energy is at maxEnergy. Otherwise the sum is capped, so energy 95 plus
     * 10 ends at 100.
     */
    private void gainEnergy(final int amount) {
        if (this.energy < this.maxEnergy) {
            this.energy += amount;
            if (this.energy > this.maxEnergy) {
                this.energy = this.maxEnergy;
            }
        }
    }

    /**
     * lastDelta records the requested amount, not the amount actually added. At hp 190 of 200 a
     * heal of 50 ends at 200 but shows 50.
     */
    private void heal(final int amount) {
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        this.lastDelta = amount;
    }

    private void restoreMp(final int amount) {
        this.mp += amount;
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        this.lastDelta = amount;
    }

    /**
     * Adds experience toward the next level and can level up several times in one call. The remainder
     * carries over after each level, and maxExp is rerolled for the next one. For example, exp 0
     * plus 500 with maxExp 242 gives two levels and leaves 16 if the new maxExp is at most 258.
     */
    public final void addExp(final int amount) {
        this.exp += amount;
        while (this.exp >= this.maxExp) {
            ++this.level;
            this.exp -= this.maxExp;
            // On each odd level from 3 to 15 every rank slot at or above rankCap, the job slot
            // included, moves up to rankCap + 1 and the cap rises by one. For example, the first
            // promotion at level 3 lifts slot 3 from 3 to 4 and rankCap to 4.
            switch (this.level) {
                case 3:
                case 5:
                case 7:
                case 9:
                case 11:
                case 13:
                case 15: {
                    if (this.rankCap < 10) {
                        for (int i = 0; i < this.rankLevels.length; ++i) {
                            if (this.rankLevels[i] >= this.rankCap) {
                                this.setRank(i, this.rankCap + 1);
                            }
                        }
                        ++this.rankCap;
                        this.rankUp = true;
                    }
                    break;
                }
            }
            switch (this.type) {
                case 0: {
                    // Stats are rebuilt from the level with a small random spread and HP and MP
                    // are refilled. For example, type 0 reaching level 2 gets maxHp 200 + 22 +
                    // (3..7), which is 225 to 229.
                    this.maxHp = 200 + (this.level * 21 - 20) + GameResources.randomInt(3, 7);
                    this.hp = this.maxHp;
                    this.maxMp = 100 + ((this.level << 3) - 10) + GameResources.randomInt(3, 6);
                    this.mp = this.maxMp;
                    this.attack = 25 + (this.level * 5 - 5) + GameResources.randomInt(2, 4);
                    this.power = 10 + (this.level - 2) + GameResources.randomInt(1, 2);
                    this.defense = 15 + (this.level * 3 - 5) + GameResources.randomInt(2, 4);
                    this.accuracy = 8 + ((this.level << 1) - 2) + GameResources.randomInt(1, 2);
                    // Speed gains one point every 15 levels: level 16 gives 5 for types 0 and 1.
                    this.speed = 4 + (this.level - 1) / 15;
                    break;
                }
                case 1: {
                    this.maxHp = 120 + (this.level * 20 - 20) + GameResources.randomInt(3, 7);
                    this.hp = this.maxHp;
                    this.maxMp = 100 + (this.level * 10 - 10) + GameResources.randomInt(3, 6);
                    this.mp = this.maxMp;
                    this.attack = 17 + ((this.level << 2) - 5) + GameResources.randomInt(2, 4);
                    this.power = 13 + ((this.level << 1) - 2) + GameResources.randomInt(1, 2);
                    this.defense = 21 + ((this.level << 1) - 5) + GameResources.randomInt(2, 4);
                    this.accuracy = 10 + ((this.level << 1) - 2) + GameResources.randomInt(1, 2);
                    this.speed = 4 + (this.level - 1) / 15;
                    break;
                }
                case 2: {
                    this.maxHp = 100 + (this.level * 15 - 20) + GameResources.randomInt(3, 7);
                    this.hp = this.maxHp;
                    this.maxMp = 150 + (this.level * 15 - 10) + GameResources.randomInt(3, 6);
                    this.mp = this.maxMp;
                    this.attack = 12 + (this.level * 3 - 5) + GameResources.randomInt(2, 4);
                    this.power = 25 + (this.level * 3 - 2) + GameResources.randomInt(1, 2);
                    this.defense = 27 + ((this.level << 1) - 5) + GameResources.randomInt(2, 4);
                    this.accuracy = 15 + (this.level * 3 - 2) + GameResources.randomInt(1, 2);
                    this.speed = 5 + (this.level - 1) / 15;
                    break;
                }
            }
            switch (this.type) {
                case 0: {
                    // For example, type 0 reaching level 2 gets maxExp 150 + 90 + (2..9), which is
                    // 242 to 249, before the next level.
                    this.maxExp = 150 + (this.level + 1) * 30 + GameResources.randomInt(2, 9);
                    continue;
                }
                case 1: {
                    this.maxExp = 120 + ((this.level + 1) * 28 - 30) + GameResources.randomInt(2, 9);
                    continue;
                }
                case 2: {
                    this.maxExp = 90 + ((this.level + 1) * 20 - 10) + GameResources.randomInt(2, 9);
                    continue;
                }
            }
        }
    }

    /**
     * Hits that land while the role is in state 8, 9 or 14 are ignored completely, including the
     * stun countdown. Otherwise a dodge into state 12 is rolled unless the hit is unavoidable or
     * the role is in state 11. With dodgeBonus 0 the roll is randomInt(0, 25), so the dodge
     * happens only when that returns 0.
     */
    public final void takeHit(final int incomingDamage, final boolean unavoidable) {
        // Queues a hit rather than applying it. The damage is stored and the hit animation (state
        // 3, or 4 from state 4 or 11) applies it on frame 2. Each hit that is not ignored, dodged
        // or not, lowers stun by one.
        if (this.state != 8 && this.state != 9 && this.state != 14) {
            if (this.state != 11 && !unavoidable && GameResources.randomInt(0, 25 - this.dodgeBonus) == 0) {
                this.changeState((byte)12);
            }
            else {
                if (this.state != 11 && this.state != 4) {
                    this.changeState((byte)3);
                }
                else {
                    this.changeState((byte)4);
                }
                // A dodged hit keeps the previous incomingDamage, but state 12 never applies it.
                this.incomingDamage = incomingDamage;
            }
            if (this.stun != 0) {
                --this.stun;
            }
        }
    }

    /**
     * Subtracts the stored damage from hp after all defense bonuses, with a minimum chip of 3 to 5
     * when defense is at least as large as the damage. For example, defense 20 with no bonuses
     * against 50 takes 30. HP is floored at 0, and a role that is not guarding gains 8 to 15
     * energy.
     */
    private void applyDamage() {
        int guardDefense = 0;
        // States 4 and 11 add twice the base defense. For example, defense 20 gives 40 more, so
        // base defense becomes 60 plus defenseBuff and defenseBonus.
        if (this.state == 4 || this.state == 11) {
            guardDefense = this.defense << 1;
        }
        final int baseDefense = this.defense + guardDefense + this.defenseBuff + this.defenseBonus;
        final int totalDefense = baseDefense + this.hitboxRight + this.armorBonus;
        if (totalDefense >= this.incomingDamage) {
            final int chip = GameResources.randomInt(3, 5);
            this.hp -= chip;
            this.damageNumbers.setPosition(this.x - 5, this.y - 45, chip, 1);
        }
        else {
            this.hp -= this.incomingDamage - totalDefense;
            this.damageNumbers.setPosition(this.x - 5, this.y - 45, this.incomingDamage - totalDefense, 1);
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
        if (!this.guarding) {
            this.gainEnergy(GameResources.randomInt(8, 15));
        }
    }

    /**
     * Returns the index of the active role missing the most HP, or fallback when every active role
     * is at full health. The table holds up to three entries: role index and missing HP.
     */
    private static int findMostInjured(final int fallback) {
        final int[][] injured = new int[3][2];
        int count = 0;
        for (int i = 0; i < GameState.roles.length; ++i) {
            if (GameState.roles[i].isActive() && GameState.roles[i].hp != GameState.roles[i].maxHp) {
                injured[count][0] = i;
                injured[count][1] = GameState.roles[i].maxHp - GameState.roles[i].hp;
                ++count;
            }
        }
        int last = count;
        if (--last >= 0) {
            // one bubble pass moves the largest missing hp to the end
            for (int j = 0; j < last; ++j) {
                if (injured[j][1] > injured[j + 1][1]) {
                    final int[] swap = new int[2];
                    swap[0] = injured[j][0];
                    swap[1] = injured[j][1];
                    injured[j][0] = injured[j + 1][0];
                    injured[j + 1][0] = swap[0];
                    injured[j][1] = injured[j + 1][1];
                    injured[j + 1][1] = swap[1];
                }
            }
            // After the pass the largest missing HP sits in the last filled entry, count - 1.
            return injured[count - 1][0];
        }
        return fallback;
    }

    /**
     * Returns the index of the active role with the lowest HP among those under half their maxHp,
     * or -1 if none. With maxHp 201 the limit is 100, so hp 99 qualifies and hp 100 does not.
     */
    private static int findWeakest() {
        try {
            final int[][] weak = new int[3][2];
            int count = 0;
            for (int i = 0; i < GameState.roles.length; ++i) {
                if (GameState.roles[i].isActive() && GameState.roles[i].hp < GameState.roles[i].maxHp / 2) {
                    weak[count][0] = i;
                    weak[count][1] = GameState.roles[i].hp;
                    ++count;
                }
            }
            int last = count;
            if (--last < 0) {
                return -1;
            }
            // One pass carries the lowest hp to the end.
            for (int j = 0; j < last; ++j) {
                if (weak[j][1] < weak[j + 1][1]) {
                    // The three XOR steps swap the two index values, and the next three swap the
                    // HP values, without a temporary.
                    weak[j][0] = weak[j][0] ^ weak[j + 1][0];
                    weak[j + 1][0] = weak[j + 1][0] ^ weak[j][0];
                    weak[j][0] = weak[j][0] ^ weak[j + 1][0];
                    weak[j][1] = weak[j][1] ^ weak[j + 1][1];
                    weak[j + 1][1] = weak[j + 1][1] ^ weak[j][1];
                    weak[j][1] = weak[j][1] ^ weak[j + 1][1];
                }
            }
            // The lowest HP has been carried to the last entry, so its role index is returned.
            return weak[last][0];
        }
        catch (Exception ex) {
            System.out.println(" puniness er: " + ex);
            return -1;
        }
    }

    /**
     * When revived is set, every active actor reacts and each records its slot (slotIndex) and the
     * role that hit it (setTarget). The loop stops at the first actor that is already in state 13.
     */
    private void castSkill(final byte reaction, final boolean asSkill) {
        // Sends reaction to the enemies this attack hits, as an enemy skill when asSkill is set
        // and as a state otherwise. Single-target hits also turn on BattleScreen.glowActive.
        if (this.revived) {
            for (int i = 0; i < GameState.enemies.length; ++i) {
                if (GameState.enemies[i].isActive()) {
                    GameState.enemies[i].slotIndex = i;
                    GameState.enemies[i].setTarget(this.type);
                    if (GameState.enemies[i].state == 13) {
                        return;
                    }
                    if (asSkill) {
                        GameState.enemies[i].startSkill(reaction);
                    }
                    else {
                        GameState.enemies[i].setState(reaction);
                    }
                }
            }
            return;
        }
        if (GameState.enemies[this.targetIndex].isActive()) {
            BattleScreen.glowActive = true;
            GameState.enemies[this.targetIndex].setTarget(this.type);
            // An enemy already in state 13 is only tagged, and no reaction starts.
            if (GameState.enemies[this.targetIndex].state == 13) {
                return;
            }
            if (asSkill) {
                GameState.enemies[this.targetIndex].startSkill(reaction);
                return;
            }
            GameState.enemies[this.targetIndex].setState(reaction);
        }
    }

    /**
     * Shows a positive number (mode 0) 5 pixels left of and 45 pixels above the given point over
     * the chosen role.
     */
    private static void showDamageText(final int textX, final int textY, final int amount, final int roleIndex) {
        GameState.roles[roleIndex].damageNumbers.setPosition(textX - 5, textY - 45, amount, 0);
    }

    /**
     * Applies the support effect of the caster's job. Type 0 job 5 heals a third of maxHp (200
     * gives 66), and job 7 gives the caster, not the receiver, a 60% defense buff for 5 turns.
     * Type 2 heals 45 plus 5 per level (95 at level 10) to one role with job 4, or to every role
     * not knocked out with job 8. Any other type uses the last switch.
     */
    private void applySupportSkill(final int casterType, final int roleIndex) {
        if (casterType == 0) {
            switch (this.rankLevels[4]) {
                case 5: {
                    GameState.roles[roleIndex].hp += GameState.roles[roleIndex].maxHp / 3;
                    if (GameState.roles[roleIndex].hp > GameState.roles[roleIndex].maxHp) {
                        GameState.roles[roleIndex].hp = GameState.roles[roleIndex].maxHp;
                    }
                    final int healed = GameState.roles[roleIndex].maxHp / 3;
                    showDamageText(GameState.roles[roleIndex].x, GameState.roles[roleIndex].y, healed, roleIndex);
                    return;
                }
                case 7: {
                    this.defenseBuffTurns = 5;
                    this.defenseBuff = this.defense * 60 / 100;
                    showDamageText(GameState.roles[roleIndex].x, GameState.roles[roleIndex].y, this.defenseBuff, roleIndex);
                    break;
                }
            }
            return;
        }
        if (casterType == 2) {
            switch (this.rankLevels[4]) {
                case 4: {
                    GameState.roles[roleIndex].hp += 45 + GameState.roles[roleIndex].level * 5;
                    if (GameState.roles[roleIndex].hp > GameState.roles[roleIndex].maxHp) {
                        GameState.roles[roleIndex].hp = GameState.roles[roleIndex].maxHp;
                    }
                    final int healed = 45 + GameState.roles[roleIndex].level * 5;
                    showDamageText(GameState.roles[roleIndex].x, GameState.roles[roleIndex].y, healed, roleIndex);
                    return;
                }
                case 6: {
                    // Sets accuracyBuff to 40% of accuracy: for example, accuracy 25 gives 10. It
                    // lasts for accuracyBuffTurns 5.
                    GameState.roles[roleIndex].accuracyBuff = (GameState.roles[roleIndex].accuracy << 2) / 10;
                    GameState.roles[roleIndex].accuracyBuffTurns = 5;
                    return;
                }
                case 8: {
                    for (int i = 0; i < GameState.roles.length; ++i) {
                        if (GameState.roles[i].state != 13) {
                            GameState.roles[i].hp += 45 + GameState.roles[i].level * 5;
                            if (GameState.roles[i].hp > GameState.roles[i].maxHp) {
                                GameState.roles[i].hp = GameState.roles[i].maxHp;
                            }
                            final int healed = 45 + GameState.roles[i].level * 5;
                            showDamageText(GameState.roles[i].x, GameState.roles[i].y, healed, i);
                        }
                    }
                    break;
                }
            }
            return;
        }
        // Any other caster type gets 40% of attack as an attack buff with job 5 (attack 30 gives
        // 12), or critBuff -7 with job 7, each for 5 turns.
        switch (this.rankLevels[4]) {
            case 5: {
                GameState.roles[roleIndex].attackBuff = (GameState.roles[roleIndex].attack << 2) / 10;
                GameState.roles[roleIndex].attackBuffTurns = 5;
                return;
            }
            case 7: {
                GameState.roles[roleIndex].critBuff = -7;
                GameState.roles[roleIndex].critBuffTurns = 5;
                break;
            }
        }
    }

    /**
     * Index of the last frame in the group for the current state. updateFrame compares index
     * against it to end each animation.
     */
    public final int getLastFrame() {
        return Role.frameTable[this.type][this.getFrameGroup(this.state)].length - 1;
    }

    /**
     * Reads the frame at tmp, the overlay counter drawParts advances, rather than the main
     * animation index.
     */
    final short getDrawPart(final int group) {
        return Role.frameTable[this.type][group][this.tmp];
    }

    /**
     * Reads the entry for the current animation frame; a negative value marks a key frame.
     */
    final short getCurrentPart(final int group) {
        return Role.frameTable[this.type][group][this.index];
    }

    final short[] getPartData(final int part) {
        return Role.hitDataTable[this.type][part];
    }

    /**
     * Part ids start at 1 and their sign is ignored. Id 3, or -3, copies entries 8 to 11 of
     * spriteTable as x, y, width and height.
     */
    final short[] getPartFrame(final int part) {
        final int offset = Math.abs(part) - 1;
        final short[] rect = new short[4];
        for (int i = 0; i < rect.length; ++i) {
            rect[i] = Role.spriteTable[this.type][(offset << 2) + i];
        }
        return rect;
    }

    final Image getImage(final int imageIndex) {
        return GameResources.playerImages[imageIndex];
    }

    /**
     * Maps an animation state to its frameTable group. The attack state 2 uses groups 18 to 20 for
     * jobs 1 to 3 and group 2 otherwise, and the skill state 8 looks up Attacker.skillMap. An
     * unknown state gives -1.
     */
    final int getFrameGroup(final int state) {
        switch (state) {
            case 0:
            case 14:
            case 15: {
                return 0;
            }
            case 1: {
                return 6;
            }
            case 2: {
                switch (this.rankLevels[4]) {
                    case 1: {
                        return 18;
                    }
                    case 2: {
                        return 19;
                    }
                    case 3: {
                        return 20;
                    }
                    default: {
                        return 2;
                    }
                }
            }
            case 3: {
                return 3;
            }
            case 11:
            case 4: {
                return 1;
            }
            case 8: {
                return Attacker.skillMap[this.skill];
            }
            case 13: {
                return 4;
            }
            case 7: {
                return 5;
            }
            case 5: {
                return 5;
            }
            case 9: {
                return 9;
            }
            case 12: {
                return 7;
            }
            case 16: {
                return 13;
            }
            case 17: {
                return 17;
            }
            case 18: {
                return 18;
            }
            case 19: {
                return 19;
            }
            default: {
                return -1;
            }
        }
    }

    /** Party leader and party formation, saved and loaded with the game (GameResources). */
    static byte leaderIndex;
    static byte formation;

    /** Defence from the equipped category-3 item, set and cleared by the game menu (GameMenuScreen). */
    int guardBonus;

    /**
     * The hot-key slot (0 to 3) whose skill the role uses now; the battle panel highlights it.
     */
    private int skillSlot;

    final void selectSlot(final int skillSlot) {
        this.skillSlot = skillSlot;
    }

    final int currentSlot() {
        return this.skillSlot;
    }

    /**
     * A role at the top level gains no more experience after a battle. The battle panel draws the
     * level in two digits, so the top level is 99.
     */
    final boolean isMaxLevel() {
        return this.level >= 99;
    }

    /**
     * Further stats of the saved party record (GameResources.saveSnapshot / loadSnapshot). They
     * are only saved and loaded; no other code reads them yet.
     */
    int displayHp;
    int magicAttack, magicDefense;
    int hitRate, dodgeRate, critRate;
    int baseAttack, baseDefense, baseAgility;
    int weaponId, armorId, accessoryId;
    private byte status, buff, debuff, element;

    final byte getStatus() {
        return this.status;
    }

    final void setStatus(final byte status) {
        this.status = status;
    }

    final byte getBuff() {
        return this.buff;
    }

    final void setBuff(final byte buff) {
        this.buff = buff;
    }

    final byte getDebuff() {
        return this.debuff;
    }

    final void setDebuff(final byte debuff) {
        this.debuff = debuff;
    }

    final byte getElement() {
        return this.element;
    }

    final void setElement(final byte element) {
        this.element = element;
    }
}
