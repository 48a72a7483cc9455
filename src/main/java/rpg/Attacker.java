/*
 * Runs one enemy in a battle as a frame-driven state machine. init loads its stats and home spot,
 * then the battle calls update each tick: updateFrame advances the animation index and changes
 * state at animation ends, and update applies that state's per-frame work. In idle (0) a
 * speed-driven timer fills, then a random living party role is picked and the enemy starts a skill
 * (8) or an approach (5) that ends in a strike (2) or another skill. Hits land on animation frames
 * whose table entry is negative; damage taken is worked out from the role given to setTarget, and
 * at hp 0 or below the enemy enters dying state 13, which pays out experience and gold. The static
 * tables (images, partTable, partData, animations, skillMap) are shared by every attacker and must
 * be filled before any attacker is drawn or updated.
 */
package rpg;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a monster or boss in combat positioned against player roles
 */
public class Attacker extends Sprite {
    /**
     * Current skill id, read while state is 8: getFrameGroup maps it through skillMap to an
     * animation group, and both updateFrame and update branch on it.
     */
    byte skill;
    
    /**
     * level and hp come from the stats passed to init; hp drops in takeDamage, and checkDeath
     * moves the enemy to dying once it reaches 0 or below.
     */
    int level, hp, maxHp;   
    int exp, maxExp, mp;
    int maxMp;       
                
    /**
     * speed is added to timer in waitFor, so a higher speed makes the enemy act sooner; defense is
     * subtracted from hits in the non-job damage mode; attack feeds plain strikes.
     */
    int attack, defense, speed;
    /**
     * power is the base of skill damage in update; accuracy is set by init.
     */
    int accuracy, power;

    int extraTimer, extraCounter, phase;

    /**
     * Place of this enemy in the battle's target choice, given to init and removed by checkDeath
     * when the enemy falls.
     */
    private int battleSlot;
    /**
     * Accumulates speed in waitFor until it reaches 84; it is cleared only where the enemy returns
     * home after an attack, which restarts the wait.
     */
    int timer;
    /**
     * While set, decideAction returns at once, so the enemy stays idle without filling its timer.
     */
    boolean paused;

    /**
     * Position given to init. Attacks and skills move the enemy away and put it back here.
     * overlaps uses this spot, and drawParts draws the standing ghost here.
     */
    int homeX, homeY;
    
    int deathSound;

    static int fallenCount;
    
    /** Damage mode used when hit; 1 uses the job-based damage of the hitting role */
    byte mode;

    /**
     * Index into GameState.roles chosen by decideAction; every strike, skill and bullet in this
     * class aims at this role.
     */
    int targetIndex;
    /**
     * Role whose hit is being applied to this enemy, set by setTarget and read by takeDamage and
     * checkDeath.
     */
    private int hitByRole;
    /** Index of this monster in the battle, set when a role's skill hits every monster */
    int slotIndex;
    /** Candidate role indices collected when choosing a target */
    private static Vector candidates = new Vector();
        
    int releaseTimer, extraWidth, extraHeight;
    int extraHp, shield, stun, counter1;
    int cooldown, weaponAttack;
    
    static int monsterGold;
    
    static byte[] scratch = new byte[6];
    
    /**
     * effects plays animations at the enemy or at its target. damageNumbers shows the numbers
     * dealt to the enemy. effect is a second layer used by the skill 4 and 5 hit reactions. isBusy
     * waits only on effects and damageNumbers.
     */
    SpriteEffect effects = new SpriteEffect();
    SpriteEffect damageNumbers = new SpriteEffect();
    SpriteEffect skillEffects = new SpriteEffect(); 
    SpriteEffect effect = new SpriteEffect(); 
     
    /**
     * Shared images, indexed by the first of each four-short group in partData.
     */
    static final Image[] images = new Image[19];        
    
    /**
     * partTable[type] holds four shorts per part frame, read by getPartFrame; they are passed as
     * the first four arguments of drawFramePart, and entries 2 and 3 also act as width and height
     * when a part is mirrored.
     */
    static short[][] partTable = null;
    /**
     * partData[type][part] holds groups of four shorts per drawn part: image index, signed
     * part-frame number, x offset and y offset.
     */
    static short[][][] partData = null;    
    /**
     * animations[type][group][frame] holds a signed part number per frame. A negative value marks
     * a hit frame, and drawing takes its absolute value.
     */
    static byte[][][] animations = null;
       
    /**
     * Maps a skill id (0 to 36) to the animation group it plays; filled by initSkillMap.
     */
    static byte[] skillMap = new byte[37];

    boolean revived;

    /** Frame counter for the parts drawn at the home position */
    int tmp;
    
    /**
     * Initializes attacker with given attributes and resets all fields
     */
    final void init(short[] stats, int slot, int posX, int posY, int monsterId) {
        // Resets every battle field so one attacker object can be reused for a new enemy. The
        // stats array must have at least ten entries: level, hp, attack, power, defense, accuracy,
        // speed, width, height and type, in that order. For example, stats beginning {7, 900, ...}
        // give level 7 and hp and maxHp of 900.
        paused = false;
        type  = stats[9];
        id = monsterId;
        battleSlot = slot;
        x = posX;
        homeX = posX;

        y = posY;
        homeY = posY;
        
        facing = 0;
        frame = 0;
        level = stats[0];
        maxHp = hp = stats[1];

        attack = stats[2];        
        power = stats[3];
        // monsterGold is static, so each init overwrites it with this monster's level times 20. For
        // example, level 7 gives 140, shared by every attacker.
        monsterGold = level * 20;
        defense = stats[4];

        accuracy = stats[5];
        speed = stats[6];
        width = stats[7];
        height = stats[8];
        // Marks the enemy active, which isBusy and the dying handler in update both check.
        setActive(true);
        timer = 0;
        state = 0;
        direction = 0;
        // frameDelay is static, so this sets the idle frame pace for all sprites. In updateFrame
        // the post-decrement test passes when frameTimer is 0 and then reloads it to 2, so idle
        // advances one frame every third call.
        Sprite.frameDelay = 2;
        index = 0;
        // fallenCount is static and counts monsters that have finished dying. Resetting it here in
        // init clears the count for every attacker, not just this one.
        fallenCount = 0;
        phase = 3;
        // Stops leftover animations from a previous battle so isBusy does not keep a fresh enemy
        // waiting.
        effects.stop();
        damageNumbers.stop();
        effect.stop();
    }
    
    static void initSkillMap() {
        // The table's first value is 8, so a nonzero first entry shows the table is already filled
        // and later calls do nothing.
        if (skillMap[0] != 0) {
            return;
        }
        final byte[] skills = {
            8, 10, 11, 12, 1, 4, 14, 15, 
            15, 3, 0, 5, 6, 3, 0, 5, 
            16, 5, 2, 17, 5, 16, 8, 8, 
            10, 11, 14, 15, 14, 10, 11, 
            2, 5, 3, 3, 5, 5
        };
        // The literal holds exactly 37 values, one per skillMap slot, so the copy fills the whole
        // map.
        for (int i = 0; i < skillMap.length; i++) {
            skillMap[i] = skills[i];
        }
    }

    /** Hits the target on the frames of the animation marked as hit frames (negative values) */
    private void strike(boolean chained) {
        // Chained mode serves skill 18. On each hit frame, type 12 hits the target for its plain
        // attack, and any other type sets the target role to state 19 instead of dealing damage.
        if (chained) {
            if (animations[type][getFrameGroup(state)][index] < 0) {
                if (type == 12) {
                    GameState.roles[targetIndex].takeHit(attack, false);
                } else {
                    GameState.roles[targetIndex].setState((byte) 19);
                }
            }
        } else {
            // Unchained mode serves strike state 2 and skill 31. It first places type-specific
            // effects on marked or fixed frames, then deals damage on hit frames.
            if (animations[type][getFrameGroup(state)][index] < 0) {
                switch (type) {
                    case 4:
                        effects.setAnimOrigin(11, x, y, 0);
                        break;
                    default:
                        break;
                }
            }
            if (type == 6 && index == 2) {
                effects.setAnimOrigin(13, x, y + 1, 0);
            }
            if ((type == 16 || type == 17) && index == 4) {
                effects.setAnimOrigin(26, x, y, 0);
            }
            // randomInt has an inclusive upper bound, as its use in decideAction shows. With
            // attack 40, a hit therefore deals 41 to 43 before the role's own handling.
            int bonus = GameResources.randomInt(1, 3);
            // The background flags are cleared on every call and set again only on hit frames, so
            // they stay on for just the frames that land a blow.
            BattleScreen.setBackgroundFlags(false, false);
            if (animations[type][getFrameGroup(state)][index] < 0) {
                BattleScreen.setBackgroundFlags(true, true);
                BattleScreen.glowActive = true;
                GameState.roles[targetIndex].takeHit(attack + bonus, false);
            }
        }
        // update runs after updateFrame, so this sees the last frame on the same tick the index
        // reaches it. It sends the enemy home and clears timer; on the next tick updateFrame finds
        // the animation finished and returns the enemy to idle.
        if (index == getLastFrame()) {
            setPosition(homeX, homeY);
            timer = 0;
        }
    }

    /**
     * Draws the monster to the screen
     */
    void draw(Graphics g) {
        // Type 5 gets a flat black ellipse, 140 px wide and 6 px high, centred on x just above y.
        // The clip is reset to a 240 by 240 area first so the ellipse is not cut by an earlier
        // clip.
        if (type == 5) {          
            final int h = 6;
            final int size = 140;

            g.setClip(0, 0, 240, 240);
            g.setColor(0x00000000);
            g.fillArc(x - (size / 2), y - 4, size, h, 0, 360);
        }
        renderSprite(g);
        // While the enemy is away from its standing pose (any state but 0, 13, 11 or 3), a
        // translucent copy of its standing frames is drawn at home with alpha 0x78.
        if (type != 5) {
            if (state != 0 && state != 13
                    && state != 11 && state != 3) {
                drawParts(g, homeX, homeY, 0x78);
            }
        }        
        
        // Effects are painted after the body so they appear on top of it.
        effects.paintFrames(g, true);
        damageNumbers.paintBurst(g);
        effect.paintFrames(g, true);
    }
    
    /** Draws the standing animation frames of the monster at the given position */
    void drawParts(Graphics g, int drawX, int drawY, int alpha) {
        // tmp cycles through group 0 on its own, one step per draw call and wrapping to 0 after
        // the last frame, so the ghost animates independently of index.
        if (tmp < animations[type][getFrameGroup(0)].length - 1) {
            tmp++;
        } else {
            tmp = 0;
        }
        if (type >= 0) {
            int pixelX = 0;
            int pixelY = 0;
            int flip = 0;
            
            // getDrawPart can be negative on hit frames, so the absolute value selects the part
            // entry.
            final short[] part = getPartData(Math.abs(getDrawPart(0)));
            // Each part takes four shorts, so a 12-short entry draws three parts.
            for (int idx = 0; idx < (part.length >> 2); idx++) {
                final short[] pos = getPartFrame(part[(idx << 2) | 1]);
                final Image img = getImage(part[idx << 2]);
                // getFacing returns only 0 or 1. In the mirrored case the x offset is subtracted
                // along with the part width, so the part's right edge lands where its left edge
                // would be unmirrored, and the frame sign passed to rotateFlags is negated.
                switch (getFacing()) {
                    case 0:
                        flip = Sprite.rotateFlags(part[idx << 2], part[(idx << 2) | 1]);
                        pixelX = drawX + part[(idx << 2) | 2];
                        pixelY = drawY + part[(idx << 2) | 3];
                        break;
                    case 1:
                        flip = Sprite.rotateFlags(part[idx << 2], -part[(idx << 2) | 1]);
                        pixelX = drawX - part[(idx << 2) | 2] - pos[2];
                        pixelY = drawY + part[(idx << 2) | 3];
                        break;
                    case 2:
                        flip = Sprite.rotateFlags(-part[idx << 2], part[(idx << 2) | 1]);
                        pixelX = drawX + part[(idx << 2) | 2];
                        pixelY = drawY - part[(idx << 2) | 3] - pos[3];
                        break;
                    case 3:
                        flip = Sprite.rotateFlags(-part[idx << 2], -part[(idx << 2) | 1]);
                        pixelX = drawX - part[(idx << 2) | 2] - pos[2];
                        pixelY = drawY - part[(idx << 2) | 3] - pos[3];
                        break;        
                    default:
                        break;
                }

                // A part whose image slot is empty is skipped, and the remaining parts are still
                // drawn.
                if (img != null) {
                    Sprite.drawFramePart(g, pos[0], pos[1], pos[2], pos[3], pixelX, pixelY, alpha, img, flip);
                }
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Must be called before the enemy enters state 3 or skills 4 and 5, because takeDamage and
     * checkDeath read the role it records.
     */
    public final void setTarget(int roleIndex) {
        hitByRole = roleIndex;
    }

    /**
     * Depends on state, and in state 8 also on skill through skillMap. Only states that
     * getFrameGroup maps to a group have a frame count here.
     */
    public int getLastFrame() {
        return animations[type][getFrameGroup(state)].length - 1;
    }

    public void updateFrame() {
        // Any exception while stepping frames, such as a table index out of range, is printed and
        // swallowed so the battle loop keeps running.
        try {
            switch (state) {   
                case 0:
                    // Idle asks decideAction every tick. The idle animation then steps at the
                    // frameDelay pace, and at its end setState(direction) starts idle again,
                    // because direction is 0 outside state 1.
                    decideAction();
                    if (index < getLastFrame()) {
                        if ((frameTimer--) <= 0) {
                            frameTimer = Sprite.frameDelay;
                            index++;
                        }
                    } else {
                        setState(direction);
                    } 
                    break;
                // Walking loops its frames while x is at or below a limit. For types 1 and 3 the
                // limit is 20 px plus role 0's width left of role 0's home; for other types it is
                // the target's right edge. For example, a target home of 50 and width 30 give a
                // limit of 80. Past the limit, setState(direction) fires, and direction is 2 in
                // this state, so the walk ends in a strike.
                case 1: { 
                        int posX = x;
                        int limit;
                        switch (type) {
                            case 1:
                            case 3:
                                limit = GameState.roles[0].homeX - GameState.roles[0].width - 20;
                                break;
                            default:
                                limit = GameState.roles[targetIndex].homeX + GameState.roles[targetIndex].width;
                                break;
                        }
                        if (posX <= limit) {
                            if (index < getLastFrame()) {
                                index++;
                            } else {
                                index = 0;
                            }
                        } else {
                            setState(direction);
                        }
                        break;
                    }
                // When the approach animation ends, the enemy jumps beside the target: its home x
                // plus its width, plus 10 more for types 8, 11 and 12, at the target's home y. It
                // then strikes or starts a skill.
                case 5:
                    if (index < getLastFrame()) {
                        index++;               
                    } else {
                        switch (type) {
                            case 8: 
                                setPosition(GameState.roles[targetIndex].homeX 
                                        + GameState.roles[targetIndex].width + 10, 
                                        GameState.roles[targetIndex].homeY);
                                // randomInt(0, 3) gives four outcomes, so type 8 uses the chained
                                // skill 18 one time in four and a plain strike otherwise.
                                if (GameResources.randomInt(0, 3) == 2) {
                                    startSkill((byte) 18);
                                } else {
                                    setState((byte) 2);
                                }
                                break;
                            case 11:
                                setPosition(GameState.roles[targetIndex].homeX 
                                        + GameState.roles[targetIndex].width + 10, 
                                        GameState.roles[targetIndex].homeY);
                                startSkill((byte) 31);
                                break;
                            case 12:
                                setPosition(GameState.roles[targetIndex].homeX 
                                        + GameState.roles[targetIndex].width + 10, 
                                        GameState.roles[targetIndex].homeY);
                                // Type 12 picks the plain strike or the chained skill 18 with even
                                // odds.
                                if (GameResources.randomInt(0, 1) == 0) {
                                    setState((byte) 2);
                                } else {
                                    startSkill((byte) 18);
                                }
                                break;
                            default:
                                setPosition(GameState.roles[targetIndex].homeX 
                                        + GameState.roles[targetIndex].width, 
                                        GameState.roles[targetIndex].homeY);
                                setState((byte) 2);
                                break;
                        } 
                    }
                    break;        
                // Return animation: at its end the enemy snaps home and goes idle, which
                // immediately runs decideAction.
                case 6:
                    if (index < getLastFrame()) {
                        index++;
                    } else {
                        setPosition(homeX, homeY);
                        setState((byte) 0);
                    }
                    break;   
                case 8:      
                    // These skills finish by sending the enemy home, clearing timer so the idle
                    // wait starts over, releasing GameState.inputLocked and returning to idle.
                    switch (skill) {                                     
                        case 9:
                        case 11:
                        case 12:
                        case 13:
                        case 15:
                        case 17:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                            if (index < getLastFrame()) {
                                index++;
                            } else {
                                setPosition(homeX, homeY);
                                timer = 0;
                                GameState.inputLocked = false;
                                setState((byte) 0);
                            }
                            break;
                        // Skill 10 is a lead-in. When it ends, the enemy is placed 142 px right of
                        // the target's home and a follow-up skill is chosen by id, at random
                        // between two for some ids. Ids not listed start no follow-up here.
                        case 10:
                            if (index < getLastFrame()) {
                                index++;
                            } else {
                                setPosition(GameState.roles[targetIndex].homeX + 142, 
                                        GameState.roles[targetIndex].homeY);
                                switch (id) {
                                    case 0:
                                    case 4:
                                        startSkill((byte) 12);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        startSkill((byte) 9);
                                        break;
                                    case 5:
                                    case 6:
                                        startSkill((byte) 11);
                                        break;
                                    case 7:
                                    case 8:
                                        startSkill((byte) 9); 
                                        break;
                                    case 9:
                                    case 10:
                                        startSkill((byte) 35); 
                                        break;
                                    case 11:
                                        startSkill((byte) 36); 
                                        break;
                                    case 12:
                                        startSkill((byte) 15);
                                        break;
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 16:
                                        startSkill((byte) 33); 
                                        break;
                                    case 17:
                                    case 18:
                                    case 19:
                                    case 20:
                                        startSkill((byte) 13); 
                                        break;
                                    case 21:
                                    case 22:
                                    case 23:
                                    case 24:
                                    case 33:
                                        startSkill((byte) 34); 
                                        break;
                                    case 25:
                                    case 26:
                                    case 29:
                                        if (GameResources.randomInt(0, 1) == 0) {
                                            startSkill((byte) 20);
                                        } else {
                                            startSkill((byte) 9);
                                        }
                                        break;
                                    case 27:
                                    case 28:
                                    case 30:
                                        startSkill((byte) 9);
                                        break;
                                    case 31:
                                    case 35:
                                        if (GameResources.randomInt(0, 1) == 0) {
                                            startSkill((byte) 17);
                                        } else {
                                            startSkill((byte) 32);
                                        }
                                        break;
                                    case 32:
                                        if (GameResources.randomInt(0, 1) == 0) {
                                            startSkill((byte) 17);
                                        } else {
                                            startSkill((byte) 15);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Skill 14 ends like skill 10's placement, 142 px right of the target's
                        // home, but follows with a plain strike.
                        case 14:
                            if (index < getLastFrame()) {
                                index++;
                            } else {
                                setPosition(GameState.roles[targetIndex].homeX + 142, 
                                        GameState.roles[targetIndex].homeY);
                                setState((byte) 2);
                            }
                            break;
                        // Other skills, such as 4, 5, 18, 20 and 31, end through
                        // setState(direction), which means idle. Going home for 18, 20 and 31
                        // happens in update or strike on their last frame.
                        default:
                            if (index < getLastFrame()) {
                                index++;               
                            } else {
                                setState(direction);
                            }
                            break;
                        }
                    break;
                // Dying never leaves state 13 here. Once the last frame is reached, index is set
                // back one, so the animation alternates between its last two frames while update
                // handles removal.
                case 13:
                    if (index < getLastFrame()) {
                        index++;               
                    } else {
                        index = getLastFrame() - 1;
                    }
                    break;
                // Strike (2), hit reaction (3), state 12 and any other state play once and then
                // follow direction, which leads back to idle.
                default:
                    if (index < getLastFrame()) {
                        index++;               
                    } else {
                        setState(direction);
                    }
                    break;
            }            
        } catch (Exception ex) {
            System.out.println("attacker frameUpdate er:" + ex);
        }
    }
    
    public final void update() {
        // updateFrame runs first, so the switch below reads the state and index after any change
        // made this tick. A state entered now also runs its frame-0 work in the same tick.
        updateFrame();
        switch (state) {
            case 0:
                break;
            case 1:
                moveStep();
                break;
            case 2:
                strike(false);
                break;
            case 3:
                // Hit reaction: takeDamage applies the damage once on frame 1 and checks for death
                // on the last frame.
                takeDamage();
                break;
            case 8:
                switch (skill) {
                    // Skills 4 and 5 are hit reactions with their own effect animations, handled
                    // by the same damage code as state 3.
                    case 4:
                    case 5:
                        takeDamage();
                        break;
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 20:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                        // Skill damage is computed once per tick from the role at targetIndex.
                        // Skills that hit every role reuse this single value for each of them.
                        Role target = GameState.roles[targetIndex];
                        int slot = 0, damage = 0;
                        
                        // id 37 always deals a flat 150. For everyone else, the target's accuracy,
                        // accuracyBuff and top hitbox are summed and divided by 3, subtracted from
                        // power, then scaled by level gap: 1.2x when not higher, 1.5x when one
                        // level higher, and 1.8x when two or more higher. For example, power 60
                        // and a total of 30 gives (60-10)*12/10 = 60.
                        if (id == 37) {
                            damage = 150;
                        } else {
                            if (level < target.level) {
                                damage = (power - (target.accuracy + target.accuracyBuff + target.getHitboxTop()) / 3) * 12 / 10;
                            } else if (level == target.level) {
                                damage = (power - (target.accuracy + target.accuracyBuff + target.getHitboxTop()) / 3) * 12 / 10;
                            } else if (level > target.level && level - target.level < 2) {
                                damage = (power - (target.accuracy + target.accuracyBuff + target.getHitboxTop()) / 3) * 15 / 10;
                            } else {
                                damage = (power - (target.accuracy + target.accuracyBuff + target.getHitboxTop()) / 3) * 18 / 10;
                            }   
                        }
                        // Damage below 1, including negative results when the defence terms exceed
                        // power, is raised to 1.
                        if (damage <= 0) {
                            damage = 1;
                        }
                        switch (skill) {
                            // For skill 9, types other than 8 and 9 hit the target on hit frames,
                            // while types 8 and 9 hit each active role among the first three.
                            // Type-specific effects follow.
                            case 9: 
                                if (type != 8 && type != 9) {
                                    if (animations[type][getFrameGroup(state)][index] < 0) {
                                        GameState.roles[targetIndex].takeHit(damage, true);
                                    }
                                } else if (animations[type][getFrameGroup(state)][index] < 0) {
                                    for (int idx = 0; idx < 3; idx++) {
                                        if (GameState.roles[idx].isActive()) {
                                            GameState.roles[idx].takeHit(damage, true);
                                        }
                                    }
                                }
                                // Type 6 with ids 1 to 3 places effects on frames 7 to 15. Frames
                                // 9 and 15 also hit the target directly, on top of any hit-frame
                                // damage above.
                                switch (type) {
                                    case 6:
                                        switch (id) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                if (index == 7) {
                                                    effects.setAnimOrigin(1, target.x, target.y - 20, 2);
                                                } else if (index == 9) {
                                                    effects.setAnimOrigin(1, target.x - 20, target.y, 2);
                                                    target.takeHit(damage, true);                         
                                                } else if (index == 11) {
                                                    effects.setAnimOrigin(1, target.x - 20, target.y + 10, 2);
                                                } else if (index == 13) {
                                                    effects.setAnimOrigin(1, target.x, target.y + 10, 2);
                                                } else if (index == 15) {
                                                    effects.setAnimOrigin(1, target.x + 20, target.y, 2);
                                                    target.takeHit(damage, true);                        
                                                }
                                                break;
                                            case 14:                                                    
                                                if (index == 14) {
                                                    effects.setAnimOrigin(5, target.x, target.y, 1);
                                                    // The stun value of 3 is set together with the
                                                    // direct hp loss explained below.
                                                    target.stun = 3;
                                                    // Removes half of the sum of the target's hp, weaponAttack
                                                    // and left hitbox, rounded down by the shift, from
                                                    // its hp directly. takeHit is bypassed, so this does
                                                    // not go through takeHit's own damage handling.
                                                    target.hp -= (target.hp + target.weaponAttack + target.getHitboxLeft()) >> 1;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 7:
                                        break;
                                    // Type 8 plays an effect on each active role whose own effect
                                    // is idle at frame 5, then shakes the screen at frame 6.
                                    case 8:
                                        if (index == 5) {
                                            for (int idx = 0; idx < 3; idx++) {
                                                if (GameState.roles[idx].isActive() 
                                                        && GameState.roles[idx].effect.isStopped()) {
                                                    GameState.roles[idx].effect.setAnimOrigin(1, 
                                                            GameState.roles[idx].x, GameState.roles[idx].y, 1);
                                                }
                                            }
                                        }                   
                                        if (index == 6) {
                                            GameState.startShake(0, 1, 0, 2, 2);
                                        }
                                        break;
                                    // Type 9 shakes the screen at frames 12 and 25 and plays
                                    // effects on idle-effect roles at frame 28.
                                    case 9:
                                        if (index == 28) {
                                            for (int idx = 0; idx < 3; idx++) {
                                                if (GameState.roles[idx].isActive() 
                                                        && GameState.roles[idx].effect.isStopped()) {
                                                    GameState.roles[idx].effect.setAnimOrigin(8, 
                                                            GameState.roles[idx].x, GameState.roles[idx].y, 0);
                                                }
                                            }
                                        }
                                        if (index == 12 || index == 25) {
                                            GameState.startShake(0, 1, 0, 2, 2);
                                        }                                            
                                        break;
                                    case 11:
                                        if (animations[type][getFrameGroup(state)][index] < 0) {
                                            GameState.roles[targetIndex].takeHit(damage, true);
                                        }
                                        if (index == 5) {
                                            effects.setAnimOrigin(7, x - 91, y + 14, 1);
                                        }
                                        break;
                                    // Other types place effect 7 at frame 4, shifted left by
                                    // getOffsetX (87 for ids 5 to 8, 106 for id 32, else 0). Id 28
                                    // uses it 6 px lower with variant 1.
                                    default:
                                        if (index == 4) {
                                            if (id == 28) {
                                                effects.setAnimOrigin(7, x - getOffsetX(), y + 6, 1);
                                            } else {
                                                effects.setAnimOrigin(7, x - getOffsetX(), y, 0);
                                            }
                                        }     
                                        break;
                                }
                                break;                                
                            case 11:
                                // On hit frames, frame 4 only shows an effect on the target; every
                                // other hit frame deals the damage.
                                if (animations[type][getFrameGroup(state)][index] < 0) {
                                    if (index == 4) {
                                        effects.setAnimOrigin(8, target.x, target.y, 0);
                                    } else {
                                        target.takeHit(damage, true);
                                    }
                                }                        
                                break;
                            case 12:
                                // At frame 4 a bullet is spawned 100 px right of and 18 px above
                                // the target, carrying the damage and targetIndex. If
                                // findFreeBullet returns a negative slot, the skill fires nothing.
                                if (index == 4) {
                                    if ((slot = BattleScreen.findFreeBullet()) >= 0) {
                                        BattleScreen.bullets[slot].spawn(1, target.x + 100, target.y - 18, 
                                                1, 0, damage, targetIndex);
                                    }
                                }
                                break;
                            case 13:
                                if (index == 4) {
                                    if ((slot = BattleScreen.findFreeBullet()) >= 0) {
                                        BattleScreen.bullets[slot].spawn(3, target.x + 100, target.y - 18, 
                                                1, 1, damage, targetIndex);
                                    }
                                }
                                break;
                            // Frame 2 marks the target. Each hit frame then plays the effect on
                            // every active role and damages each of them.
                            case 15:
                                if (index == 2) {
                                    effects.setAnimOrigin(12, target.x, target.y, 0);
                                } 
                                if (animations[type][getFrameGroup(state)][index] < 0) {
                                    for (int idx = 0; idx < 3; idx++) {
                                        if (GameState.roles[idx].isActive()) {
                                            GameState.roles[idx].effect.setAnimOrigin(12, 
                                                    GameState.roles[idx].x, GameState.roles[idx].y, 0);
                                            GameState.roles[idx].takeHit(damage, true);
                                        }
                                    }
                                }
                                break;
                            case 17:
                                // Type 2 hits only the target. Types 5 and 7 damage every active
                                // role, but play the effect only on roles whose effect is idle.
                                switch (type) {
                                    case 2:                                                                                                             
                                        if (index == 3) {
                                            effects.setAnimOrigin(16, x - 40, y, 1);
                                        }                           
                                        if (animations[type][getFrameGroup(state)][index] < 0) {
                                            GameState.roles[targetIndex].takeHit(damage, true);
                                        }
                                        break;
                                    case 5:
                                    case 7:
                                        if (animations[type][getFrameGroup(state)][index] < 0) {
                                            for (int idx = 0; idx < 3; idx++) {
                                                if (GameState.roles[idx].isActive()) {
                                                    if (GameState.roles[idx].effect.isStopped()) {
                                                        GameState.roles[idx].effect.setAnimOrigin(16, 
                                                                GameState.roles[idx].x, GameState.roles[idx].y, 0);
                                                    }
                                                    GameState.roles[idx].takeHit(damage, true);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 20:
                                // moveX is reset each frame and set per frame index, giving a
                                // jump arc: up to -37 at frame 5, then back down.
                                moveX = 0;
                                if (index == 3) {
                                    moveX = -21;
                                } else if (index == 4) {
                                    moveX = -29;
                                } else if (index == 5) {
                                    moveX = -37;
                                } else if (index == 6) {
                                    moveX = -21;
                                } else if (index == 7) {
                                    moveX = -5;
                                }
                                if (index == 8) {
                                    moveX = -3;
                                } 
                                if (index == 9) {
                                    moveX = -1;
                                } 
                                moveStep();                  
                                if (animations[type][getFrameGroup(state)][index] < 0) {
                                    GameState.roles[targetIndex].takeHit(damage, true);
                                } 
                                if (index == getLastFrame()) {
                                    setPosition(homeX, homeY);
                                    timer = 0;
                                }
                                break;
                            // Effects land on roles 2, 0 and 1 in turn at frames 4, 5 and 6, and
                            // on all of them at frame 18. Hit frames damage every active role
                            // among the first three.
                            case 32:
                                for (int idx = 0; idx < 3; idx++) {
                                    if (GameState.roles[idx].isActive()) {
                                        if (index == 4 && idx == 2) {
                                            GameState.roles[idx].effect.setAnimOrigin(1, 
                                                    GameState.roles[idx].x, GameState.roles[idx].y, 2);
                                        } else if (index == 5 && idx == 0) {
                                            GameState.roles[idx].effect.setAnimOrigin(1, 
                                                    GameState.roles[idx].x, GameState.roles[idx].y, 1);
                                        } else if (index == 6 && idx == 1) {
                                            GameState.roles[idx].effect.setAnimOrigin(1, 
                                                    GameState.roles[idx].x, GameState.roles[idx].y, 1);
                                        } else if (index == 18) {
                                            GameState.roles[idx].effect.setAnimOrigin(1, 
                                                    GameState.roles[idx].x, GameState.roles[idx].y, 1);
                                        }
                                        if (animations[type][getFrameGroup(state)][index] < 0) {
                                            GameState.roles[idx].takeHit(damage, true);
                                        }
                                    }
                                }
                                break;
                            case 33:
                                // Type 13 fires a bullet from 40 px left of and 15 px above itself
                                // at frame 1. Type 14 hits the target directly on hit frames.
                                switch (type) { 
                                    case 13:
                                        if (index == 1) {
                                            if ((slot = BattleScreen.findFreeBullet()) >= 0) {
                                                BattleScreen.bullets[slot].spawn(0, x - 40, y - 15, 
                                                        1, 0, damage, targetIndex);
                                            }                        
                                        }
                                        break;
                                    case 14:
                                        if (animations[type][getFrameGroup(state)][index] < 0) {
                                            GameState.roles[targetIndex].takeHit(damage, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }                                
                                break;
                            case 34:
                                switch (type) {                            
                                    // Type 16 repeats skill 9's type-6 id-14 finisher at frame 14:
                                    // stun 3 and the same direct halving-style hp loss, without
                                    // takeHit.
                                    case 16: 
                                        if (index == 1) {
                                            effects.setAnimOrigin(25, x, y - 20, 0);
                                        }                
                                        if (index == 14) {
                                            effects.setAnimOrigin(5, target.x, target.y, 1);
                                            target.stun = 3;
                                            target.hp -= (target.hp + target.weaponAttack + target.getHitboxLeft()) >> 1;
                                        }
                                        break;
                                    case 17:
                                        if (index == 1) {
                                            effects.setAnimOrigin(25, x, y - 20, 0);
                                        } else if (index == 6) {
                                            effects.setAnimOrigin(8, target.x, target.y, 0);
                                        }
                                        if (animations[type][getFrameGroup(state)][index] < 0) {
                                            GameState.roles[targetIndex].takeHit(damage, true);
                                        }
                                        break;
                                    default:
                                        break;
                                }                                    
                                break;
                            // Skill 35 only shows an effect on the target at frame 3 and deals no
                            // damage in this handler.
                            case 35:
                                if (index == 3) {
                                    effects.setAnimOrigin(5, target.x, target.y, 1);
                                }
                                break;
                            case 36:
                                // Effect 1 is placed 140 px left of the enemy at frame 3, and hit
                                // frames damage the target.
                                if (index == 3) {
                                    effects.setAnimOrigin(1, x - 140, y, 3);
                                }                                
                                if (animations[type][getFrameGroup(state)][index] < 0) {
                                    GameState.roles[targetIndex].takeHit(damage, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // Skill 18 goes through strike's chained mode and skill 31 through its
                    // unchained mode.
                    case 18:
                        strike(true);
                        break;
                    case 31:
                        strike(false);
                        break;
                    default:
                        break;
                }                
                break;
            case 12: 
                // At frame 1 damageNumbers is placed above the enemy with value 0 and mode 2.
                if (index == 1) {
                    damageNumbers.setPosition(x - 18, y - 45, 0, 2);
                }    
                break;
            case 13:
                // Frame 1 pays experience to every active role that is not knocked out. For a
                // monster of level 5, a level 4 role gets (15-4)*3 + 1*3 = 36 and a level 6 role
                // gets (15-6)*3 + 1*3 = 30, while roles at level 7 or above get a flat 3.
                if (isActive()) {
                    if (index == 1) {
                        for (int idx = 0; idx < GameState.roles.length; idx++) {
                            if (GameState.roles[idx].isActive() && !GameState.roles[idx].isKnockedOut()) {
                                if (GameState.roles[idx].level < level + 2) {
                                    GameState.roles[idx].addBattleExp((level * 3 - GameState.roles[idx].level) * 3 
                                            + (Math.abs(GameState.roles[idx].level - level) * 3));
                                } else {
                                    GameState.roles[idx].addBattleExp(3);
                                }
                            }
                        }
                        // The battle's gold grows by each monster beaten (monsterGold, its level
                        // times 20); the win screen adds it to the money.
                        GameResources.battleGold += monsterGold;
                        // Task gauge 4 counts the monsters defeated.
                        if (GameMenuScreen.activeGauge == 4) GameMenuScreen.tickGauges();
                        // A death effect (27) is started at the enemy's position only if GameState
                        // has a free effect slot; otherwise the enemy dies without it.
                        int effectSlot = -1; 
                        if ((effectSlot = GameState.findFreeEffectSlot()) != -1) {
                            GameState.effectSlots[effectSlot].reset(27, x, y, 0, 0);
                        }                                    
                    }
                    // This runs on the second-to-last frame, the one updateFrame holds on. The
                    // monster is deactivated, its id set to -1, and the shared fallenCount increased,
                    // once only, because an inactive monster skips this block.
                    if (index == getLastFrame() - 1) {
                        fallenCount++;
                        setActive(false);
                        id = -1;
                    }
                }
                break;  
            default:
                break;
        }
    }
    
    /** Picks a random target role and either starts a skill or begins moving towards it */
    private void decideAction() {
        // Idle enemies with paused set neither fill their timer nor choose an action.
        if (paused) {
            return;
        }
        // With speed 12, timer grows 0, 12, ... up to 84 over seven calls that return false, and
        // the eighth call returns true. Timer is not cleared here, so once full the enemy acts on
        // each idle tick until an attack sends it home. With speed 0 or less it never acts.
        if (waitFor(84)) {
            // Setting index to the last frame ends the idle animation, so if no action starts
            // below, updateFrame restarts idle on this same tick.
            index = getLastFrame();

            // Candidates are the roles listed in partyOrder that are not in state 13. The pick is
            // uniform among them, and an inactive pick starts nothing, leaving the full timer to
            // retry on the next idle tick.
            candidates.removeAllElements();            
            for (int idx = 0; idx < GameState.partyOrder.length; idx++) {
                if (GameState.roles[GameState.partyOrder[idx]].state != 13) {
                    candidates.addElement(new Integer(GameState.partyOrder[idx]));
                }
            }
            int pick = GameResources.randomInt(0, candidates.size() - 1);
            targetIndex = ((Integer) candidates.elementAt(pick)).intValue();
            if (GameState.roles[targetIndex].isActive()) {

                // Type 3 uses skill 10 one time in six and skill 14 otherwise. Types 5 and 7
                // always use skill 10. Type 11 uses skill 10 one time in three and approaches
                // otherwise. Type 12 always approaches. Other types use skill 10 one time in seven
                // and approach otherwise.
                switch (type) {
                    case 3:
                        if (GameResources.randomInt(0, 5) == 2) {
                            startSkill((byte) 10);
                        } else {
                            startSkill((byte) 14);
                        }
                        break;
                    case 5:
                        startSkill((byte) 10); 
                        break;
                    case 7:
                        startSkill((byte) 10); 
                        break;
                    case 11:
                        if (GameResources.randomInt(0, 2) == 0) {
                            startSkill((byte) 10);
                        } else {
                            setState((byte) 5);       
                        }                        
                        break;
                    case 8:
                        if (!GameState.bossSpawned) {
                            // The first time a type 8 enemy is found below 25000 hp, the shared
                            // GameState.bossSpawned flag is set and nothing starts on that pick.
                            // Later picks use the one-in-seven rule below.
                            if (hp < 25000) {
                                GameState.bossSpawned = true;
                            } else {                              
                                if (GameResources.randomInt(0, 6) == 3) {
                                    startSkill((byte) 10);
                                } else {
                                    setState((byte) 5);
                                }
                            }
                        } else {
                            if (GameResources.randomInt(0, 6) == 3) {
                                startSkill((byte) 10);
                            } else {
                                setState((byte) 5);
                            }                            
                        }
                        break;
                    case 12:
                        setState((byte) 5);
                        break;
                    
                    default:
                        if (GameResources.randomInt(0, 6) == 3) {
                            startSkill((byte) 10);
                        } else {
                            setState((byte) 5);
                        } 
                        break;
                }
            }
        }
    }
    
    public boolean waitFor(int amount) {
        // A busy enemy returns false without adding speed, so its timer only fills while it is
        // idle with no effects playing.
        if (isBusy()) {
            return false;
        }
        if (timer < amount) {
            timer += speed;
            return false;
        }
        return true;
    }
    
    boolean isBusy() {
        // Inactive enemies are never busy. Active ones are busy outside idle or while effects or
        // damageNumbers are still playing.
        if (isActive()) {
            if (state != 0) {
                return true;
            }
            if (!effects.isStopped()) {
                return true;
            }
            if (!damageNumbers.isStopped()) {
                return true;
            }
        }     
        return false;
    }
    
    private void takeDamage() {
        try {
            // All damage for one reaction is worked out on frame 1 alone, so a hit is applied once
            // no matter how long the animation runs.
            if (index == 1) {
                BattleScreen.setBackgroundFlags(true, true);
                switch (state) {
                    case 3: 
                        effects.reset(0, x, y, 0, -5);
                        break;
                    case 8:
                        switch (skill) {
                            case 4:
                                effect.setAnim(3, x, y - 5);
                                break;
                            case 5:
                                effect.setAnim(4, x, y - 15);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }    

                int dealt = 0;
                Role role = GameState.roles[hitByRole];
                int weapon = 0;
                // Equipment slot 4's rank gives a flat weapon bonus of 3, 5 or 10 for values 1 to
                // 3, and 0 otherwise.
                switch (role.rankLevels[4]) {
                    case 1:
                        weapon = 3;
                        break;
                    case 2:
                        weapon = 5;
                        break;
                    case 3:
                        weapon = 10;
                        break;
                    default:
                        break;
                }
        
                // The base hit is the sum of the role's attack, hp, weaponAttack and left hitbox, plus
                // 0..5 at random, plus a bonus from equipment slot 4: 3, 5 or 10 for values 1 to
                // 3.
                int enemyAtk = role.attack + role.hp + role.weaponAttack + role.getHitboxLeft() + GameResources.randomInt(0, 5) + weapon;
                // In mode 1 the base hit is replaced by a job formula chosen by role index and
                // currentJob; pairs not listed keep the base value. For example, attack 30 gives
                // 85 + 60/3 = 105 for role 0 as job 8, but only 4 + 60/5 = 16 for role 1 as job 8.
                if (mode == 1) {
                
                    switch (hitByRole) {
                        case 0:
                            switch (role.currentJob) {
                                case 4:
                                    enemyAtk = 25 + (role.attack << 1) / 3;
                                    break;
                                case 6:
                                    enemyAtk = 25 + (role.attack << 1) / 3;
                                    break;
                                case 8:
                                    enemyAtk = 85 + (role.attack << 1) / 3;
                                    break;
                                case 9:
                                    enemyAtk = 10 + (role.attack << 1) / 3;
                                    break;
                                default:
                                    break;
                            } 
                            break;
                        
                        case 1:
                            switch (role.currentJob) {
                                case 4:
                                    enemyAtk = 30 + (role.attack << 1) / 3;
                                    break;
                                case 6:
                                    enemyAtk = 120 + (role.attack << 1) / 3;
                                    break;
                                case 8:
                                    enemyAtk = 4 + (role.attack << 1) / 5;
                                    break;
                                case 9:
                                    enemyAtk = 5 + (role.attack << 1) / 5;
                                    break;
                                default:
                                    break;
                            } 
                            break;  
                            
                        case 2:
                            switch (role.currentJob) {
                                case 5:
                                    enemyAtk = 35 + (role.attack << 1) / 3;
                                    break;
                                case 7:
                                    enemyAtk = 18 + (role.attack << 1) / 3;
                                    break;
                                case 9:
                                    enemyAtk = 58 + (role.attack << 1) / 3;
                                    break;
                                default:
                                    break;
                            } 
                            break;                          
                        default:
                            break;
                    }

                    // Guarding doubles the hit. A separate 1 in (21 + critBuff) roll can
                    // double it again.
                    if (role.isGuarding()) {
                        enemyAtk = enemyAtk + enemyAtk;
                    }
                    if (GameResources.randomInt(0, 20 + role.critBuff) == 5) {
                        enemyAtk = enemyAtk + enemyAtk;
                    } 
 
                    // Mode 1 ignores defense. A hit of 0 or less still takes 1 hp and shows 1.
                    if (enemyAtk > 0) {
                        dealt = enemyAtk;
                        hp -= enemyAtk;
                    } else {
                        dealt = 1;
                        hp--;
                    }
                    
                    damageNumbers.setPosition(x - 10, y - 45, dealt, 1);
                    
                } else {                          
                
                    if (role.isGuarding()) {
                        enemyAtk = enemyAtk + enemyAtk;
                    }                    
                    if (GameResources.randomInt(0, 20 + role.critBuff) == 5) {
                        enemyAtk = enemyAtk + enemyAtk;
                    } 

                    // Defense is subtracted here. A defense above the hit gives 1, and an equal
                    // defense gives 0. For example, a hit of 50 against defense 20 deals 30.
                    if (defense > enemyAtk) {
                        hp--;
                        dealt = 1;
                    } else {
                        dealt = enemyAtk - defense;
                        hp = hp - dealt;
                    }  
                
                    damageNumbers.setPosition(x - 10, y - 45, dealt, 1);                                            
                }
            }
            // Death is checked only when the reaction animation reaches its last frame, so hp can
            // sit at or below 0 until then.
            if (index == getLastFrame()) {                    
                checkDeath();
            }
        } catch (Exception ex) {
            System.out.println("lostBlood attacker :" + ex);
        }
    }

    /** Checks whether the monster has died and switches it to the disappearing state */
    protected final void checkDeath() {
        if (hp <= 0) {
            // The fallen monster leaves the battle's target choice (battleSlot is its place, set by
            // init); the choice drops deathSound's place instead when the role that dealt the
            // damage, identified by hitByRole, was revived.
            if (GameState.roles[hitByRole].revived) {
                GameResources.removeTargetPlace(deathSound);
            } else {
                GameResources.removeTargetPlace(battleSlot);
            }
            // Entering state 13 resets index to 0, so the dying handler in update pays out rewards
            // on frame 1.
            setState((byte) 13);
        }    
    }

    /**
     * Changing state always restarts the animation from frame 0 and clears moveX and moveY. Only
     * moving, state 1, faces direction 2 and steps 8 px a move (moveX).
     */
    final void setState(byte state) {
        this.state = state;
        // facing is copied from frame, and getFacing mirrors the drawing only when it is 2.
        facing = frame;        
        // direction holds the follow-up state that updateFrame uses through setState(direction)
        // when an animation ends: 2 after walking, so the walk ends in a strike, and 0 otherwise,
        // so the enemy returns to idle.
        if (this.state == 1) {
            direction = 2;
        } else {
            direction = 0;
        }        
        index = 0;
        moveX = 0;
        moveY = 0;

        switch (this.state) {
            case 0:
                // Entering idle asks for an action at once. decideAction can start a skill or
                // another state inside this call, which overwrites the state set above.
                decideAction();
                break;
            case 1:
                moveX = 8;
                moveY = 0;
                break;
            default:
                break;
        }
    }
    
    /**
     * Unlike setState, this does not call decideAction and leaves timer untouched. direction is
     * set to 0, so skills ending through setState(direction) return to idle.
     */
    void startSkill(byte newSkill) {
        state = 8;
        skill = newSkill;
        facing = frame;
        direction = 0;
        index = 0;
        moveX = 0;
        moveY = 0;
    }
    
    private int getOffsetX() {
        // Horizontal offset of effect 7 used by skill 9's default branch; ids not listed return 0.
        switch (id) {
            case 5:
                return 87;    
            case 6:
                return 87;    
            case 7:
                return 87;     
            case 8:
                return 87;      
            case 32:
                return 106;           
            default:
                return 0;           
        }
    }
    
    final int getFacing() {
        if (facing == 2) {
            return 1;
        } else {
            return 0;
        }  
    }
    
    /**
     * getDrawPart reads the frame at tmp (the ghost's own counter), while getCurrentPart reads the
     * frame at index.
     */
    short getDrawPart(int group) {
        return animations[type][group][tmp];
    }

    short getCurrentPart(int group) {
        return animations[type][group][index];
    }

    short[] getPartData(int part) {
        return partData[type][part];
    }

    short[] getPartFrame(int part) {
        // Part-frame numbers are 1-based and signed, so -3 and 3 both select row 2, entries 8 to
        // 11. Types 11 and 12 take their rows from Role.spriteTable rows 0 and 1 instead of
        // partTable. Each call returns a new four-element array.
        part = Math.abs(part) - 1;
        
        final short[] data = new short[4];
         
        for (int idx = 0; idx < data.length; idx++) {
            if (type == 11) {
                data[idx] = Role.spriteTable[0][(part << 2) | idx];
            } else if (type == 12) {
                data[idx] = Role.spriteTable[1][(part << 2) | idx];
            } else {
                data[idx] = partTable[type][(part << 2) | idx];
            }
        }
        return data;
    }
    
    Image getImage(int imageIndex) {
        return images[imageIndex];
    }

    int getFrameGroup(int forState) {
        // States 0, 5, 6, 12 and 15 share the standing group 0, while walking, hit reaction and
        // dying share group 1. Skills map through skillMap, and states not listed return -1, which
        // has no animation group.
        switch (forState) {
            case 0:
            case 15:
                return 0; 
            case 1:
                return 1; 
            case 2:
                return 2; 
            case 3:
            case 13:
                return 1; 
            case 5:
            case 6:
                return 0;
            case 8:
                return skillMap[skill]; 
            case 9:
                return 3; 
            case 12:
                return 0; 
            default:
                return -1;
        }            
    }

    /**
     * r holds x, y, width and height. The enemy's box is centred on homeX, width wide, and extends
     * height upward from homeY. The test measures the span covering both boxes on each axis and
     * reports overlap when both spans are shorter than the summed sizes. For example, width 40 at
     * homeX 100 gives 80 to 120, and r at x 110 with width 20 spans 80 to 130, so 50 is less than
     * 60. Boxes that only touch do not overlap.
     */
    final boolean overlaps(int[] r) {
        int x1, x2;
        if (r[0] < this.homeX - (width >> 1)) {
            x1 = r[0];
            x2 = this.homeX + (width >> 1);
        } else {
            x1 = this.homeX - (width >> 1);
            x2 = r[0] + r[2];
        }
        int y1, y2;
        if (r[1] < this.homeY - height) {
            y1 = r[1];
            y2 = this.homeY;
        } else {
            y1 = this.homeY - height;
            y2 = r[1] + r[3];
        }                        
        if (x2 - x1 < r[2] + width && y2 - y1 < r[3] + height) {
            return true;
        }
       
        return false;
    }

    /** One flag per enemy type (as images), saved and loaded with the game (GameResources). */
    static byte[] defeatFlags = new byte[19];
}
