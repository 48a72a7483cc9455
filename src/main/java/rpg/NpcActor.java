/*
 * Runs one non-player character on the map: its setup from level data, its per-tick animation and
 * movement, and its drawing. One of reset, initFromData, initSimple or initSpecial fills position,
 * type, size and route before the NPC is used. Each tick, updateBehavior calls updateFrame, then
 * drives the walking state along a route from WeaponScreen.routes or toward the player while
 * chasing. setState turns a state into a velocity in moveX and moveY and, when the NPC goes idle,
 * picks its next move. paint draws the body, shadow, alert icon and name tag. The static tables
 * built at class load, the images array and iconFrame are indexed by type and shared by all
 * instances.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits position, id, type, state, animation index, heading, frame, direction and the
 * moveX/moveY velocity from Sprite; this class only reads and writes them.
 */
public class NpcActor extends Sprite
{

    int tag;
    boolean stopped;//停止移动
    /**
     * Counts down only while state 2 holds its frame in updateFrame. initSimple sets it to 35, and
     * so does the end of every animation.
     */
    private int waitTimer;//停止移动状态计时
    /**
     * -1 means no route (hasTrack false) and -2 means random wandering. Any other value is a row
     * of WeaponScreen.routes. A chasing NPC that loses sight of the player is switched to -1.
     */
    private int trackId;//选定的移动路线
    /**
     * Even offset of the current x,y pair in the route row. The instance initializer sets it to 2,
     * so a route starts at its second pair; it wraps back to 0 after the last pair.
     */
    int trackPoint;//选定的路线点
    int subType;//特殊动作造型
    /**
     * Runs 0 to 20 in paint and picks the name-tag lift: 55 px for values 0 to 9, 58 px for 10 to
     * 20, so the tag bobs.
     */
    private int blinkFrame;
    private int nameY;
    /**
     * Static, so every NPC showing an animated alert icon steps through the same cell sequence.
     */
    static int iconFrame;
    /**
     * -1 draws no icon. Other values pick a cell of GameResources.faceImage; 0 and 3 animate and
     * the rest are still.
     */
    int alertType;
    /**
     * When true, paint draws nothing for this NPC; only initSpecial sets it.
     */
    boolean hidden;

    static byte frameTable[][][];//每一个造型的每一个状态下的动作
    /**
     * Per type and part: {type, rectId, offsetX, offsetY}. rectId is the 1-based group read by
     * getPartFrame.
     */
    static short frameValue[][][];
    /**
     * Per type: a flat list of x, y, w, h groups of four shorts. getPartFrame reads group
     * abs(rectId) - 1.
     */
    static short rectTable[][];
    static short table[];

    /**
     * Drawn under the body in paint while it has not stopped. initSpecial starts effect 14 on it
     * for type 25.
     */
    SpriteEffect effect = new SpriteEffect();
    private int targetX;//当前的搜索坐标
    private int targetY;
    /**
     * Route point the NPC last arrived at. When the current route target differs from it, travel
     * starts (trackState 1).
     */
    private int lastTargetX;
    private int lastTargetY;
    /**
     * 0 waits at a route point, 1 travels to one, 2 chases the player, and -1 has lost the player
     * after a chase. For type 10 with trackId -1, -1 makes the next idle state start a random
     * walk.
     */
    private int trackState;
    /**
     * Axis arrival flags set by moveToX and moveToY. They are cleared when a route point is
     * reached and when sight is lost.
     */
    private boolean xReached;
    private boolean yReached;
    /**
     * Set to a random 10 to 30 when a route point is reached. It drops by one each time setState
     * enters idle, and the next walk starts only at zero or below.
     */
    private int pauseTime;//停留时间
    /**
     * Stays true until the first sighting sets the chase flags. It becomes true again when sight
     * is lost.
     */
    private boolean firstTrack;//首次追踪
    /**
     * Set whenever an axis arrives. It makes the axis-choosing mode of trackPlayer re-pick its
     * axis once.
     */
    private boolean dirty;
    /**
     * Chase mode from chooseMoveMode: 1 moves by the axis flags, 2 closes on the target along x, 3
     * along y, and -1 does nothing.
     */
    private int moveMode;
    /**
     * Reused x, y, w, h buffer that getSightBox fills and returns, so callers must not keep it
     * across calls.
     */
    private int sightBox[];
    /**
     * x,y pairs of up to three markers circling a type 23 NPC. It is allocated only for type 23 in
     * initFromData, so only that type may use the orbit code and drawRound.
     */
    int orbitPos[];


    /**
     * Degrees. It grows by 9 each tick and wraps to 0 past the limit of the current orbitMode.
     */
    private int orbitAngle;
    /**
     * Horizontal radius. The vertical radius is half of it (10 px), so the markers trace a flat
     * ellipse.
     */
    private int orbitRadius;
    /**
     * 1 to 3, chosen at random by initSimple. trackPlayer copies it to GameState.catcherSpeed when
     * this NPC catches the player.
     */
    int moveSpeed;

    /**
     * Toggles between 0 and 1 on every drawRound call and selects the 15 px marker cell.
     */
    private int roundFrame;
    /**
     * 2 places two markers 180 degrees apart and 3 places three markers 120 degrees apart. Any
     * other value updates only the first marker. It starts at 3.
     */
    private int orbitMode;
    /**
     * Entries 0 and 1 (64 wide, 48 deep) form the forward view box while not chasing; it is turned
     * for side facings. Entries 2 and 3 form the 240 x 240 box centred on the NPC while chasing.
     */
    private static short sightBoxSize[] = {
            /*   0 */  64, 48,
            /*   1 */  240, 240
    };//追踪碰撞区

    /**
     * Shared images by slot, used by getImage for every type that does not draw from
     * GameMap.spriteImages.
     */
    static Image images[] = new Image[42];
    /**
     * Radius used by isNear: 60 for type 23 and 30 for the default types. initFromData leaves it
     * unchanged for types 6 and 7, and so does initSimple; on a new object it is then 0, and
     * isNear is always false because a squared distance can't be below 0.
     */
    private int sightRadius;
    int messageId;
    /**
     * False exactly when trackId was -1 at init. setState only starts route or random walking for
     * the listed types when it is true.
     */
    public boolean hasTrack;//是否有移动

    //移动步长
    static final byte stepSizes[] = {5, 4, 7, 2};

    {
        // Runs before the constructor body on every new NPC. trackPoint 2 skips the first route
        // pair, and orbitMode 3 gives type 23 three markers by default.
        trackPoint = 2;
        targetX = 0;
        targetY = 0;
        firstTrack = true;
        orbitRadius = 20;
        orbitMode = 3;
        sightBox = new int[4];//碰撞区
    }

    /**
     * Pooled NPCs start inactive, and one of the init methods activates them. updateBehavior does
     * nothing while the NPC is inactive.
     */
    public NpcActor()
    {
        setActive(false);
    }

    /**
     * Sets up a sprite that draws from a per-id image. The id maps to a type; for example, id 47
     * gives type 34, which getImage serves from GameMap.spriteImages. An id not listed in the
     * switch keeps whatever type the object had before.
     */
    final void reset(int newX, int newY, int newId)
    {
        setActive(true);
        x = newX;
        y = newY;
        id = newId;
        index = 0;
        state = 0;
        heading = 0;
        switch(id)
        {
            case 0:
                type = 26;
                break;

            case 9:
                type = 27;
                break;

            case 10:
                type = 42;
                break;

            case 32:
                type = 29;
                break;

            case 33:
                type = 30;
                break;

            case 34:
                type = 31;
                break;

            case 35:
                type = 32;
                break;

            case 36:
                type = 33;
                break;

            case 47:
                type = 34;
                break;

            case 48:
                type = 35;
                break;

            case 49:
                type = 37;
                break;

            case 50:
                type = 38;
                break;

            case 51:
                type = 36;
                break;

            case 52:
                type = 39;
                break;
        }
        // Loads the image once per id from resource group 6, named by the decimal id (id 9 loads
        // "9"), and caches it in the shared GameMap table for every NPC with that id.
        if(GameMap.spriteImages[Math.abs(id)] == null)
            GameMap.spriteImages[Math.abs(id)] = GameResources.loadImage(6, (new StringBuffer()).append("").append(Math.abs(id)).toString());
        // Height comes from the image except for three ids: 32 is fixed at 55, and 34 and 36 get
        // 0.
        if(id == 32)
            height = 55;
        else
        if(id == 34 || id == 36)
            height = 0;
        else
            height = GameMap.spriteImages[Math.abs(id)].getHeight();
    }

    /**
     * Layout of data: [1] id, [2] type, [3] x, [4] y, [5] facing, [6] trackId, [7] messageId; [0]
     * is not read. Any exception, such as a short array, is printed and leaves the fields set up
     * to that point.
     */
    final void initFromData(short data[])
    {
        try
        {
            alertType = -1;
            id = data[1];
            type = data[2];
            if(type == 23)
                orbitPos = new int[6];
            // Type 7 clears flag slot id - 69, so a type 7 NPC needs an id of at least 69 to stay
            // within the table.
            if(type == 7)
                GameState.flagTable[id - 69] = -1;
            x = data[3];
            y = data[4];
            // data[5] is both the initial facing (heading) and the saved facing (frame) that
            // setState restores.
            frame = heading = data[5];
            trackId = data[6];
            messageId = data[7];
            if(trackId == -1)
                hasTrack = false;
            else
                hasTrack = true;
            // Sizes match the boxes the static initializer builds for the same types, so drawing
            // and collision use the same extent.
            switch(type)
            {
                case 6:
                    width = 27;
                    height = 16;
                    break;

                case 7:
                    width = 40;
                    height = 46;
                    break;

                case 23:
                    width = 70;
                    height = 45;
                    sightRadius = 60;
                    break;

                default:
                    width = 20;
                    height = 30;
                    sightRadius = 30;
                    break;
            }
            // State 1 is idle, and direction 1 makes each finished animation return to idle.
            setActive(true);
            state = 1;
            direction = 1;
            // Starting with the last target at the NPC's own position means the first route point
            // that differs from it starts travel at once.
            lastTargetX = x;
            lastTargetY = y;
            trackState = 0;
            index = 0;
            hidden = false;
            GameResources.loadNpcImage(type);
            // Only these four ids draw a name tag in paint, so only they need the shared tag
            // sheet; it is loaded once.
            if(id == 15 || id == 8 || id == 16 || id == 17)
                if(GameResources.personTipImage == null)
                    GameResources.personTipImage = GameResources.loadImage(3, "persontip");
        }catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append(" init npc er : ").append(exception).toString());
        }
    }
    /**
     * Same data layout as initFromData, minus messageId and the per-type sizes: every NPC set up
     * here uses a small 8 x 11 box and a random speed.
     */
    final void initSimple(short data[])
    {
        alertType = -1;
        id = data[1];
        type = data[2];
        x = data[3];
        y = data[4];
        frame = heading = data[5];
        trackId = data[6];
        if(trackId == -1)
            hasTrack = false;
        else
            hasTrack = true;
        width = 8;
        height = 11;
        setActive(true);
        state = 1;
        direction = 1;
        lastTargetX = x;
        lastTargetY = y;
        trackState = 0;
        index = 0;
        hidden = false;
        waitTimer = 35;
        // The repeated values make the higher speeds more likely than speed 1.
        byte speeds[] = {
                1, 2, 2, 3, 3, 3
        };
        moveSpeed = speeds[GameResources.randomInt(0, 5)];
        GameResources.loadNpcImage(type);
    }

    /**
     * data[1] is the type and data[2] the special pose; pos holds facing, x and y. The id is not
     * touched.
     */
    final void initSpecial(short data[], short pos[])
    {
        alertType = -1;
        type = data[1];
        frame = heading = pos[0];
        x = pos[1];
        y = pos[2];
        state = 1;
        direction = 1;
        index = 0;
        width = 12;
        height = 12;
        setActive(true);
        // && binds tighter than ||, so levels 3 and 27 hide every NPC set up here, while level 25
        // hides only type 16.
        if(LevelScript.levelId == 3 || LevelScript.levelId == 27 || LevelScript.levelId == 25 && type == 16)
            hidden = true;
        else
            hidden = false;
        subType = data[2];
        // Type 25 starts effect 14 20 px below its feet and loads that effect's image.
        if(type == 25)
        {
            effect.reset(14, x, y + 20, 0, 0);
            SpriteEffect.images[14] = GameResources.loadImage(10, "14");
        }
    }

    /**
     * Returns 1 only for heading 2 and 0 for every other heading.
     */
    final int getFacing()
    {
        return heading != 2 ? 0 : 1;
    }

    /**
     * Looks up the frame entry for row group at the current animation index; row group must exist
     * in frameTable for this type.
     */
    short getCurrentPart(int group)
    {
        return frameTable[type][group][index];
    }

    short[] getPartData(int part)
    {
        return frameValue[type][part];
    }

    /**
     * The sign of rectId is ignored and the index is 1-based. For example, rectId -2 reads entries
     * 4 to 7, which in the built tables give {0, 0, w, h - 2}. A new array is returned on each
     * call.
     */
    short[] getPartFrame(int rectId)
    {
        rectId = Math.abs(rectId) - 1;
        short rect[] = new short[4];
        for(int j = 0; j < rect.length; j++)
            rect[j] = rectTable[type][(rectId << 2) + j];

        return rect;
    }

    Image getImage(int slot)
    {
        // These types draw from the per-id sprite sheet loaded in reset(); every other type draws
        // from the shared images array at the given slot.
        return type != 33 && type > 28 && type < 39 || type == 42 ? GameMap.spriteImages[id] : images[slot];
    }

    /**
     * Maps a state to one of the ten row groups of a facing; for example, states 3, 4 and 11 share
     * group 3, the walking rows. States 5 and unknown states give -1.
     */
    int getFrameGroup(int stateId)
    {
        switch(stateId)
        {
            case 0:
            case 1:
            case 2:
            case 6:
                return 0;

            case 9:
                return 1;

            case 10:
                return 2;

            case 3:
            case 4:
            case 11:
                return 3;

            case 12:
                return 4;

            case 13:
                return 5;

            case 7:
                return 6;

            case 14:
            case 15:
                return 6;

            case 8:
            case 16:
                return 9;

            case 5:
            default:
                return -1;
        }
    }

    /**
     * Returns the last valid frame index, not the count: a 4-frame row gives 3 and a 32-frame row
     * gives 31.
     */
    public final int getFrameCount()
    {
        return frameTable[type][getFrameGroup(state) + directionOffset()].length - 1;
    }

    final void updateFrame()
    {
        try
        {
            // Type 0 never waits and goes on to the state held in direction (the state that
            // follows this animation) as soon as its frames run out.
            if(type == 0) {
                if(index < getFrameCount())
                    index++;
                else
                    setState(direction);
                return;
            }
            // In state 2 the frame is held until waitTimer has counted down past zero. After the
            // last frame the timer is set back to 35 for the next hold, and the NPC enters the
            // state held in direction (1 idle after most states; Stage and LevelScript chain their
            // animations through it).
            if(index < getFrameCount())
            {
                if(state != 2)
                {
                    index++;
                } else
                if(waitTimer-- < 0)
                    index++;
            } else
            {
                waitTimer = 35;
                setState(direction);
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append(" frame update er : ").append(exception).append(" type : ").append(type).append(" frame:").append(index).append("  status :").append(state).toString());
        }
    }

    /**
     * Loops the current row back to frame 0 without changing state, unlike updateFrame, which
     * leaves the animation when it ends.
     */
    final void advanceFrame()
    {
        if(index < getFrameCount())
            index++;
        else
            index = 0;
    }

    /**
     * Per-tick update: animation first, then movement, then the orbit markers. Any exception is
     * printed and the tick is skipped.
     */
    final void updateBehavior()
    {
        try
        {
            if(!isActive())
                return;
            updateFrame();
            // Movement and spotting happen only outside screen states 10 and 11, outside sub-state
            // 7, and while no event runs; animation and orbit still advance.
            if(GameState.screenState != 10 && GameState.screenState != 11 && GameState.subState != 7 && !GameState.eventRunning)
            {
                switch(state)
                {
                    // Only the walking state 3 moves the NPC here; every other state only
                    // animates.
                    case 3:
                        switch(trackId)
                        {
                            case -2:
                            case -1:
                                // Without a route, the NPC chases when trackState is 2. Otherwise
                                // it takes a step only while canChase holds and its bounds do not
                                // collide with the map, and it goes idle as soon as either fails.
                                if(trackState == 2)
                                    trackPlayer(GameState.players[0].x, GameState.players[0].y);
                                else
                                if(canChase() && !GameMap.checkCollision(getBounds(true)))//是否能在此处开始追踪
                                    moveStep();
                                else
                                    setState((byte)1);
                                break;

                            default:
                                // Records how far the route code got, so the error message shows
                                // the failing stage.
                                int step = 0;
                                try
                                {
                                    // WeaponScreen.routes rows hold x,y pairs, so trackPoint is always
                                    // even and the y value is the next entry.
                                    targetX = WeaponScreen.routes[trackId][trackPoint];
                                    targetY = WeaponScreen.routes[trackId][trackPoint + 1];
                                    step = 1;
                                    // A new target starts travel, but a running chase (trackState
                                    // 2) is not interrupted by route changes.
                                    if((lastTargetX != targetX || lastTargetY != targetY) && trackState != 2)
                                        trackState = 1;
                                    step = 2;
                                    if(trackState == 1)
                                    {
                                        moveToX(targetX);
                                        moveToY(targetY);
                                        if(xReached && yReached)
                                        {
                                            trackState = 0;
                                            xReached = false;
                                            yReached = false;
                                            // On arrival both axis flags reset and a pause of 10
                                            // to 30 idle entries begins.
                                            pauseTime = (byte)GameResources.randomInt(10, 30);
                                        }
                                    }
                                    step = 3;
                                    // While waiting at a point, the next pair is chosen once the
                                    // pause has run out. For a route row of length 6, trackPoint
                                    // goes 2, 4, 0, 2, and so on, because 4 is not below 6 - 2.
                                    if(trackState == 0)
                                    {
                                        lastTargetX = targetX;
                                        lastTargetY = targetY;
                                        if(pauseTime <= 0)
                                        {
                                            if(trackPoint < WeaponScreen.routes[trackId].length - 2)
                                                trackPoint+=2;
                                            else
                                                trackPoint = 0;
                                        }
                                    }
                                    step = 4;
                                    if(trackState == 2)
                                    {
                                        trackPlayer(GameState.players[0].x, GameState.players[0].y);
                                        step = 5;
                                        // Losing sight ends the route for good: trackId becomes -1
                                        // and trackState -1, so the next idle entry random-walks
                                        // (type 10) instead of returning to the route.
                                        if(!isInArea(getSightBox()))
                                        {
                                            trackId = -1;
                                            trackState = -1;
                                            xReached = false;
                                            yReached = false;
                                            firstTrack = true;
                                        }
                                    }
                                }
                                catch(Exception exception1)
                                {
                                    System.out.println((new StringBuffer()).append(" trackUpdate  er : ").append(exception1).append("  bug :").append(step).toString());
                                }
                        }
                }
                // Only type 10 spots the player. The first sighting marks both axes reached and
                // dirty, so the axis-choosing chase mode picks an axis on its first step.
                if(GameState.screenState != 10 && (isActive() && type == 10) && isInArea(getSightBox()))
                {
                    trackState = 2;
                    if(firstTrack)
                    {
                        firstTrack = false;
                        xReached = true;
                        yReached = true;
                        dirty = true;
                        moveMode = 1;
                    }
                }
            }
            // Orbit markers exist only for type 23; every other type ends its tick here.
            if(type != 23) {
                return;
            }
            try
            {
                // Example for mode 3 with orbitAngle 30: the markers sit at 30, 150 and 270
                // degrees. The first marker sweeps 0 to 117 degrees in 9-degree steps (14 ticks)
                // before wrapping, and the others follow 120 and 240 degrees behind it.
                switch(orbitMode)
                {
                    default:
                        if(orbitAngle > 360)
                            orbitAngle = 0;
                        break;

                    case 2:
                        if(orbitAngle > 180)
                            orbitAngle = 0;
                        int secondAngle;
                        // An offset angle past 360 is set to 0 rather than reduced by 360. For
                        // example, mode 2 at 189 would give 369, which becomes 0.
                        if((secondAngle = orbitAngle + 180) > 360)
                            secondAngle = 0;
                        orbitPos[2] = MathUtil.orbitX(x, orbitRadius, secondAngle);
                        orbitPos[3] = MathUtil.orbitY(y, orbitRadius >> 1, secondAngle);
                        break;

                    case 3:
                        if(orbitAngle > 120)
                            orbitAngle = 0;
                        if((secondAngle = orbitAngle + 120) > 360)
                            secondAngle = 0;
                        orbitPos[2] = MathUtil.orbitX(x, orbitRadius, secondAngle);
                        orbitPos[3] = MathUtil.orbitY(y, orbitRadius >> 1, secondAngle);
                        int thirdAngle;
                        if((thirdAngle = orbitAngle + 240) > 360)
                            thirdAngle = 0;
                        orbitPos[2] = MathUtil.orbitX(x, orbitRadius, secondAngle);
                        orbitPos[3] = MathUtil.orbitY(y, orbitRadius >> 1, secondAngle);
                        orbitPos[4] = MathUtil.orbitX(x, orbitRadius, thirdAngle);
                        orbitPos[5] = MathUtil.orbitY(y, orbitRadius >> 1, thirdAngle);
                        break;
                }
                // The first marker is placed after the mode switch, so it always uses the angle
                // already wrapped by that switch.
                orbitPos[0] = MathUtil.orbitX(x, orbitRadius, orbitAngle);
                orbitPos[1] = MathUtil.orbitY(y, orbitRadius >> 1, orbitAngle);
                orbitAngle += 9;
            }
            catch(RuntimeException runtimeexception)
            {
                System.out.println((new StringBuffer()).append("updateRound er : ").append(runtimeexception).toString());
                runtimeexception.printStackTrace();
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append(" updateWalker  er : ").append(exception).toString());
        }
    }

    //绘制逻辑
    final void paint(Graphics g) {
        // NPC id 100 of type 9 is not drawn in screen states 10 and 11.
        if((GameState.screenState == 10 || GameState.screenState == 11) && type == 9 && id == 100)
            return;
        if(!hidden) {
            // Type 0 is drawn only on even frame ticks, so it flickers.
            if(type == 0)
            {
                if(GameState.frameTick % 2 == 0)
                    render(g);
            }else
            {
                // These types get a 20 px wide shadow ellipse under their feet, drawn before the
                // body so the body covers it.
                if(type == 9 || type == 39 || type == 40 || type == 26)
                    drawShadow(g, 20, x, y);
                // Types 1 and 2 draw only the body; all other types draw their running effect
                // first, under the body.
                if(type == 1 || type == 2)
                    render(g);
                else
                {
                    if(!effect.isStopped())
                        effect.paintFrames(g, false);
                    render(g);
                }
                if(type == 6)
                {
                    // The counter is global and steps once per type 6 NPC painted, so several type
                    // 6 NPCs on screen make the mark bob faster. The mark moves between 20 and 23
                    // px above the head.
                    GameState.blinkCounter = GameState.blinkCounter < 20 ? ++GameState.blinkCounter : 0;
                    g.setClip(0, 0, 240, 240);
                    if(GameState.blinkCounter < 10)
                        g.drawImage(GameResources.exclaimImage, GameMap.toScreenX(x), GameMap.toScreenY(y) - height - 20, 20);
                    else
                        g.drawImage(GameResources.exclaimImage, GameMap.toScreenX(x), GameMap.toScreenY(y) - height - 23, 20);
                }
            }

            if(alertType != -1)
            {
                // Places the icon 6 px left of the body's left edge and 43 px plus one icon height
                // above the feet, in map coordinates; the camera is subtracted when drawing.
                int iconX = x - width / 2 - 6;
                int iconY = y - 43 - GameResources.faceImage.getHeight();
                GameResources.tickCounter++;
                if(GameResources.nextTickValue(10) >= 5)
                    iconY += 2;
                switch(alertType)
                {
                    // Alert 0 cycles cells 0, 1, 2 of the six-cell face strip. The cell advances
                    // only on even tickCounter values, so each cell shows for at least one tick.
                    case 0:
                        if(iconFrame == 0)
                        {
                            int cellWidth = GameResources.faceImage.getWidth() / 6;
                            GameResources.drawClippedImage(g, 0, 0, GameResources.faceImage.getWidth() / 6, GameResources.faceImage.getHeight(), iconX - GameMap.cameraX, iconY - GameMap.cameraY, GameResources.faceImage);
                            if(GameResources.tickCounter % 2 == 0)
                                iconFrame = 1;
                        } else
                        if(iconFrame == 1)
                        {
                            GameResources.drawClippedImage(g, GameResources.faceImage.getWidth() / 6, 0, GameResources.faceImage.getWidth() / 6, GameResources.faceImage.getHeight(), iconX - GameMap.cameraX, iconY - GameMap.cameraY, GameResources.faceImage);
                            if(GameResources.tickCounter % 2 == 0)
                                iconFrame = 2;
                        } else
                        if(iconFrame == 2)
                        {
                            GameResources.drawClippedImage(g, GameResources.faceImage.getWidth() / 6 << 1, 0, GameResources.faceImage.getWidth() / 6, GameResources.faceImage.getHeight(), iconX - GameMap.cameraX, iconY - GameMap.cameraY, GameResources.faceImage);
                            if(GameResources.tickCounter % 2 == 0)
                                iconFrame = 0;
                        }
                        break;

                    // Alert 3 alternates cells 3 and 4 on the same even-tick rule.
                    case 3:
                        if(iconFrame == 0)
                        {
                            GameResources.drawClippedImage(g, GameResources.faceImage.getWidth() / 6 * 3, 0, GameResources.faceImage.getWidth() / 6, GameResources.faceImage.getHeight(), iconX - GameMap.cameraX, iconY - GameMap.cameraY, GameResources.faceImage);
                            if(GameResources.tickCounter % 2 == 0)
                                iconFrame = 1;
                        } else
                        if(iconFrame == 1)
                        {
                            if(GameResources.tickCounter % 2 == 0)
                                iconFrame = 0;
                            GameResources.drawClippedImage(g, GameResources.faceImage.getWidth() / 6 << 2, 0, GameResources.faceImage.getWidth() / 6, GameResources.faceImage.getHeight(), iconX - GameMap.cameraX, iconY - GameMap.cameraY, GameResources.faceImage);
                        }
                        break;

                    // Any other alert shows one still cell: alertType 2, for example, starts at
                    // twice the cell width.
                    default:
                        GameResources.drawClippedImage(g, GameResources.faceImage.getWidth() / 6 * alertType, 0, GameResources.faceImage.getWidth() / 6, GameResources.faceImage.getHeight(), iconX - GameMap.cameraX, iconY - GameMap.cameraY, GameResources.faceImage);
                        break;
                }
            }

            // Clears any clip left by earlier drawing, so the tag uses the whole 240 x 240 screen.
            g.setClip(0, 0, 240, 240);
            blinkFrame = blinkFrame >= 20 ? 0 : ++blinkFrame;
            nameY = blinkFrame < 10 ? 55 : 58;
            // The tag sheet stacks 49 x 13 name rows: id 16 uses row 0, 15 row 13, 8 row 26 and 17
            // row 39. Id 10 gets the exclamation mark instead. Anchor 20 is TOP | LEFT in MIDP
            // Graphics.
            if(id == 15)//该判断为绘制NPC是名字 以图片绘制名字
                GameResources.drawRegion(g, GameResources.personTipImage, 0, 13, 49, 13, 0, GameMap.toScreenX(x) - (GameResources.personTipImage.getWidth() >> 1), GameMap.toScreenY(y) - nameY, 20);
            else
            if(id == 8)
                GameResources.drawRegion(g, GameResources.personTipImage, 0, 26, 49, 13, 0, GameMap.toScreenX(x) - (GameResources.personTipImage.getWidth() >> 1), GameMap.toScreenY(y) - nameY, 20);
            else
            if(id == 16)
                GameResources.drawRegion(g, GameResources.personTipImage, 0, 0, 49, 13, 0, GameMap.toScreenX(x) - (GameResources.personTipImage.getWidth() >> 1), GameMap.toScreenY(y) - nameY, 20);
            else
            if(id == 17)
                GameResources.drawRegion(g, GameResources.personTipImage, 0, 39, 49, 13, 0, GameMap.toScreenX(x) - (GameResources.personTipImage.getWidth() >> 1), GameMap.toScreenY(y) - nameY, 20);
            else
            if(id == 10)
                g.drawImage(GameResources.exclaimImage, GameMap.toScreenX(x), GameMap.toScreenY(y) - nameY - 5, 20);

        }

     }

    protected static void drawShadow(Graphics g, int shadowWidth, int centreX, int footY)
    {
        // Resets the clip first, so a clip left by earlier drawing can't cut the shadow.
        g.setClip(0, 0, 240, 240);
        g.setColor(0);
        // Draws a 6 px tall black ellipse of width shadowWidth, centred on centreX, just above the
        // foot line footY and offset by the camera.
        g.fillArc(centreX - shadowWidth / 2 - GameMap.cameraX, (footY - 4) - GameMap.cameraY, shadowWidth, 6, 0, 360);
    }


    /**
     * Changes state, resets the animation and velocity, and either sets a walk velocity or, for
     * idle, decides the next move. Because updateFrame calls it with direction at the end of each
     * animation, idle decisions happen once per finished idle animation.
     */
    public void setState(byte newState)
    {
        // Facing is restored from the saved frame in screen state 10, for NPCs not on route 0, and
        // for type 0; other NPCs keep their current heading.
        if(GameState.screenState == 10 || trackId != 0 || type == 0)
            heading = frame;
        // In screen state 10 a running state 7 is not replaced: direction becomes 7, so the
        // animation restarts when it ends and newState is dropped. Outside it, direction 1 sends
        // every animation back to idle.
        if(GameState.screenState == 10)
        {
            if(state == 7)
                direction = 7;
            else
                state = newState;
        } else
        {
            state = newState;
            direction = 1;
        }
        // Walking starts at frame 2 when GameResources.flag is set, and at frame 0 otherwise.
        if(state == 3 && GameResources.flag != 0)
            index = 2;
        else
            index = 0;
        // Velocity is cleared on every state change, so a state that sets none stands still.
        moveX = 0;
        moveY = 0;
        switch(state)
        {
            // Idle picks the next move only when the NPC is not stopped and the screen is not in
            // state 10.
            case 1:
                if(!stopped)
                {
                    if(GameState.screenState != 10)
                        switch(type)
                        {
                            // These types walk their route (trackId above 0) only after the pause
                            // has reached zero. Each idle entry before that takes one off the
                            // pause, so the pause counts finished idle animations.
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 7:
                            case 8:
                            case 9:
                            case 12:
                                if(hasTrack)
                                    if(trackId == -2)
                                        randomWalk();
                                    else
                                    if(trackId > 0)
                                    {
                                        if(pauseTime <= 0)
                                            setState((byte)3);
                                        else
                                            pauseTime--;
                                    }
                                break;

                            // Type 10 resumes its route after the pause, chases while trackState
                            // is 2, and otherwise random-walks with trackId -2, or with trackId -1
                            // once sight is lost.
                            case 10:
                                switch(trackId)
                                {
                                    default:
                                        if(pauseTime <= 0)
                                            setState((byte)3);
                                        else
                                            pauseTime--;
                                        break;

                                    case -2:
                                        switch(trackState)
                                        {
                                            case 2:
                                                setState((byte)3);
                                                break;

                                            default:
                                                randomWalk();
                                                break;
                                        }
                                        break;

                                    case -1:
                                        if(trackState == 2)
                                            setState((byte)3);
                                        else
                                        if(trackState == -1)
                                            randomWalk();
                                        break;
                                }
                                break;
                        }
                }
                return;

            // State 2 holds still; updateFrame keeps its frame until waitTimer runs out.
            case 2:
                return;

            // Entering a walk state sets the step for the current facing. The step is 4 to 7 px,
            // chosen at random, for most types and a fixed 5 for type 0. heading 0 and 1 move on y
            // (up, down) and 2 and 3 move on x (left, right).
            case 3:
            case 4:
                // In screen state 10 walking sets no velocity and only queues state 3 to follow
                // the animation.
                if(GameState.screenState == 10)
                {
                    direction = 3;
                    return;
                }
                int extra = GameResources.randomInt(0, 3);
                // stepX and stepY are always equal.
                int stepX = type != 0 ? stepSizes[1] + extra : stepSizes[0];
                int stepY = type != 0 ? stepSizes[1] + extra : stepSizes[0];
                // A heading outside 0 to 3 leaves both velocities at zero.
                switch(heading)
                {
                    case 0:
                        moveY = -stepY;
                        return;

                    case 1:
                        moveY = stepY;
                        return;

                    case 2:
                        moveX = -stepX;
                        return;

                    case 3:
                        moveX = stepX;
                        break;
                }
                break;
        }
    }

    /**
     * Chase step toward (destX, destY). Touching the player, outside state 2, ends the chase: if
     * GameState.findNpcAt finds an NPC at these bounds, its index, id and speed are stored as the
     * catcher, this NPC goes idle and inactive, the player goes idle, and effect 17 starts at the
     * player. The method returns on touch whether or not an NPC was found.
     */
    private void trackPlayer(int destX, int destY)
    {
        if(GameState.players[0].intersects(getBounds(true)) && state != 2)
        {
            int npcIdx;
            if((npcIdx = GameState.findNpcAt(getBounds(true), 1)) != -1)
            {
                GameState.catcherSpeed = GameState.npcs[npcIdx].moveSpeed;
                GameState.catcherIndex = npcIdx;
                GameState.catcherId = GameState.npcs[npcIdx].id;
                setState((byte)1);
                setActive(false);
                GameState.players[0].setState((byte)1);
                GameState.effects.reset(17, GameState.players[0].x, GameState.players[0].y, 0, 0);
            }
            return;
        }
        // On a solid area, mode 1 is used when set; off it, a mode is picked again from the
        // current facing.
        int bounds[] = getBounds(true);
        // Mode 1 moves along one axis, as chosen by the dirty/xReached/yReached flags. The flags
        // are re-evaluated only once after each axis arrival.
        if(GameMap.isSolidArea(bounds))
        {
            if(moveMode == 1)
            {
                if(dirty)
                {
                    dirty = false;
                    // When the x gap is smaller than the y gap, or y has not yet arrived, y is
                    // reopened only if x has already arrived. Otherwise x is reopened, so the next
                    // steps close on x.
                    if(Math.abs(x - destX) < Math.abs(y - destY) || !yReached)
                    {
                        if(xReached)
                            yReached = false;
                    } else
                    {
                        xReached = false;
                    }
                }
                if(!xReached)
                    moveToX(destX);
                if(!yReached)
                    moveToY(destY);
            }
        } else
        {
            moveMode = chooseMoveMode();
        }
        if(moveMode == 2)
        {
            // Mode 2 closes on destX using last tick's moveX. For example, with x 100, destX 90
            // and moveX -4, 96 is at least 92, so the NPC steps left again. Once the test fails, x
            // snaps to destX and a new mode is chosen.
            if(x >= destX)
            {
                if(x + moveX >= destX + 2 && x + moveX >= destX - 2)
                    startMove(2);
                else
                {
                    x = destX;
                    moveMode = chooseMoveMode();
                }
            } else
            if(x + moveX > destX + 2 || x + moveX > destX - 2)
            {
                x = destX;
                moveMode = chooseMoveMode();
            } else
            {
                startMove(3);
            }
        } else
        if(moveMode == 3)
            if(y >= destY)
            {
                if(y + moveY >= destY + 2 && y + moveY >= destY - 2)
                    startMove(0);
                else
                {
                    y = destY;
                    moveMode = chooseMoveMode();
                }
            } else
            if(y + moveY > destY + 2 || y + moveY > destY - 2)
            {
                y = destY;
                moveMode = chooseMoveMode();
            } else
            {
                startMove(1);
            }
    }

    /**
     * Solid area gives mode 1. Off it, an NPC facing up or down switches to closing along x, and
     * one facing sideways to closing along y.
     */
    private int chooseMoveMode()
    {
        int bounds[] = getBounds(true);
        if(GameMap.isSolidArea(bounds))
            return 1;
        // Returns 2 when facing on the y axis and 3 when facing on the x axis, and -1 when heading
        // is not 0 to 3.
        if(heading == 0 || heading == 1)
            return 2;
        return heading != 2 && heading != 3 ? -1 : 3;
    }

    /**
     * Sets one 4 px step (stepSizes[1]) in the given direction: 0 up, 1 down, 2 left, 3 right. heading
     * and frame both record the facing. If the step cannot go ahead the NPC drops to idle.
     */
    private void startMove(int newDirection)
    {
        // Clears both velocities, so only the chosen axis moves.
        moveY = 0;
        moveX = 0;
        heading = newDirection;
        frame = newDirection;
        switch(newDirection)
        {
            case 0:
                moveY = -stepSizes[1];
                break;

            case 1:
                moveY = stepSizes[1];
                break;

            case 2:
                moveX = -stepSizes[1];
                break;

            case 3:
                moveX = stepSizes[1];
                break;
        }
        // The step is taken only while canChase holds. Otherwise the NPC drops to idle, which also
        // clears the velocity just set.
        if(canChase())
        {
            moveStep();
            return;
        } else
        {
            setState((byte)1);
            return;
        }
    }

    /**
     * Takes one step toward destX. If the step reaches or passes the target, x snaps to it and the
     * xReached and dirty flags mark that x has arrived.
     */
    private void moveToX(int destX)
    {
        // The comparison is made again after startMove: if x is still on the same side of destX,
        // the target is not reached. If it is equal or has passed, x snaps to destX and the
        // arrival flags are set. An x already equal to destX arrives at once without moving.
        if(x < destX)
        {
            startMove(3);
            if(x < destX)
                return;
        } else
        if(x > destX)
        {
            startMove(2);
            if(x > destX)
                return;
        }
        x = destX;
        xReached = true;
        dirty = true;
    }

    /**
     * Same as moveToX, but on the y axis. Reaching the target sets yReached.
     */
    private void moveToY(int destY)
    {
        if(y < destY)
        {
            startMove(1);
            if(y < destY)
                return;
        } else
        if(y > destY)
        {
            startMove(0);
            if(y > destY)
                return;
        }
        y = destY;
        yReached = true;
        dirty = true;
    }

    /**
     * Builds the view box in front of the facing. Up spans y - 72 to y - 24, 64 wide and centred;
     * down spans y - 24 to y + 24. Left runs from x - 240 to x and right from x to x + 240, both
     * covering y - 36 to y + 28. While chasing, the box is 240 x 240 centred on the NPC. Any other
     * heading returns null.
     */
    private int[] getSightBox()
    {
        if(trackState != 2)
        {
            switch(heading)
            {
                case 0:
                    sightBox[0] = x - (sightBoxSize[0] >> 1);
                    sightBox[1] = (y - sightBoxSize[1]) - (sightBoxSize[1] >> 1);
                    sightBox[2] = sightBoxSize[0];
                    sightBox[3] = sightBoxSize[1];
                    return sightBox;

                case 1:
                    sightBox[0] = x - (sightBoxSize[0] >> 1);
                    sightBox[1] = y - (sightBoxSize[1] >> 1);
                    sightBox[2] = sightBoxSize[0];
                    sightBox[3] = sightBoxSize[1];
                    return sightBox;

                case 2:
                    sightBox[0] = x - sightBoxSize[1];
                    sightBox[1] = (y - sightBoxSize[0]) + (sightBoxSize[0] >> 2);
                    sightBox[2] = sightBoxSize[1];
                    sightBox[3] = sightBoxSize[0];
                    return sightBox;

                case 3:
                    sightBox[0] = x;
                    sightBox[1] = (y - sightBoxSize[0]) + (sightBoxSize[0] >> 2);
                    sightBox[2] = sightBoxSize[1];
                    sightBox[3] = sightBoxSize[0];
                    return sightBox;
            }
            return null;
        }
        sightBox[0] = x - (sightBoxSize[2] >> 1);
        sightBox[1] = y - (sightBoxSize[3] >> 1);
        sightBox[2] = sightBoxSize[2];
        sightBox[3] = sightBoxSize[3];
        return sightBox;
    }

    /**
     * Converts x, y, w, h into the centre-x and bottom-y form passed to GameState.checkArea. For
     * example, the chase box (-20, -20, 240, 240) becomes (100, 220, 240, 240). A null box or any
     * other exception is printed and gives false.
     */
    private static boolean isInArea(int area[])
    {
        try
        {
            if(!GameState.checkArea(area[0] + (area[2] >> 1), area[1] + area[3], area[2], area[3], false))
                return false;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("enterEyesArea er : ").append(exception).toString());
            return false;
        }
        return true;
    }

    private void randomWalk()
    {


        //判断是否停留
        byte newDir = -1;
        // A move is tried only when randomInt(0, 40) gives 35 or more; otherwise the NPC stays
        // put.
        if(GameResources.randomInt(0, 40) >= 35)
        {
            switch(heading)
            {
                case 0:
                    moveY = -stepSizes[3];
                    break;

                case 1:
                    moveY = stepSizes[3];
                    break;

                case 2:
                    moveX = -stepSizes[3];
                    break;

                case 3:
                    moveX = stepSizes[3];
                    break;
            }
            // A 2 px trial step along the heading checks that a 24 x 32 box stays inside x 0 to
            // 240 and y 0 to 213. setState later clears this trial velocity and sets the real one.
            boolean insideArea = x + moveX >= 0 && y + moveY >= 0 && x + moveX + 24 <= 240 && y + moveY + 32 <= 213;
            //判断是否新的移动方向
            if(!insideArea)
                do
                {
                    // Blocked: keeps drawing random headings until one differs from the current
                    // heading, so the NPC turns away from the edge. When not blocked, any heading,
                    // including the current one, may be picked.
                    if(newDir == heading || newDir == -1)
                        newDir = (byte)GameResources.randomInt(0, 3);
                    else
                    {
                        frame = newDir;
                        break;
                    }
                } while(true);
            else
                frame = (byte)GameResources.randomInt(0, 3);
            heading = frame;
            setState((byte)3);
        }
    }

    /**
     * Requires a solid area under the NPC's bounds and no contact with the player, so a chasing
     * NPC stops stepping once it reaches the player.
     */
    private boolean canChase()
    {
        int bounds[] = getBounds(true);
        return GameMap.isSolidArea(bounds) && !GameState.players[0].intersects(getBounds(true));
    }

    /**
     * Tests overlap with rect (x, y, w, h) against the NPC box, which is centred on x and spans y
     * - height to y. The span from the leftmost start to the chosen right edge must be shorter
     * than the two widths added together, and the same holds vertically. For example, NPC x 50 and
     * width 20 give 40 to 60; rect x 55, width 10 gives span 40 to 65 = 25, which is below 30, so
     * the boxes overlap on x.
     */
    final boolean intersects(int rect[])
    {
        int left;
        int right;
        if(rect[0] < x - (width >> 1))
            left = rect[0];
        else
            left = x - (width >> 1);
        if(rect[0] < x - (width >> 1))
            right = x + (width >> 1);
        else
            right = rect[0] + rect[2];
        int top;
        int bottom;
        if(rect[1] < y - height)
            top = rect[1];
        else
            top = y - height;
        if(rect[1] < y - height)
            bottom = y;
        else
            bottom = rect[1] + rect[3];
        return right - left < rect[2] + width && bottom - top < rect[3] + height;
    }

    /**
     * Measures from the body's middle, half its height above the feet. For example, NPC (100, 100)
     * with height 30 and sightRadius 30 has its centre at (100, 85); point (120, 100) gives 400 +
     * 225 = 625, which is below 900, so it is near.
     */
    final boolean isNear(int px, int py)
    {
        int dx = px - x;
        int dy = py - (y - (height >> 1));
        return dx * dx + dy * dy < sightRadius * sightRadius;
    }

    /**
     * Draws the marker at orbitPos pair marker, so marker can be 0 to 2. The 15x15 cell alternates
     * between two frames on each call.
     */
    final void drawRound(Graphics g, int marker, boolean flag)
    {
        try
        {
            g.setClip(0, 0, 240, 240);
            if(++roundFrame > 1)
                roundFrame = 0;
            // The marker is drawn relative to its orbit point: shifted right by 26 px less half
            // the width, raised by the height plus 7 px, and moved into screen space by the
            // camera.
            GameResources.drawClippedImage(g, roundFrame * 15, 0, 15, 15, orbitPos[marker << 1] - GameMap.cameraX - (width >> 1) + 26, orbitPos[(marker << 1) + 1] - GameMap.cameraY - height - 7, GameResources.roundImage);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("drawRound er:").append(exception).toString());
            exception.printStackTrace();
        }
    }



    // Animation tables built at load time, one set per NPC type 0 to 42 (the party draws with those of
    // types 0 to 2). Row = getFrameGroup(state) + directionOffset(): ten rows a facing (up, down,
    // side). Part 0 is the whole body box from the type's image, part 1 the same box with its top
    // 2 px lower, which walking rows alternate with (a bob). The state 9 and the 7/14/15 rows are 32 frames long, as
    // the opening (Stage) counts up to frame 31 in them; the others 4 frames.
    static
    {
        frameTable = new byte[43][30][];
        frameValue = new short[43][2][];
        rectTable = new short[43][];
        // Every type 0 to 42 gets tables, so any type index used by an NPC or the party has rows.
        for(int t = 0; t < 43; t++)
        {
            // The default 20 x 30 and the sizes for types 6, 7 and 23 match initFromData, so the
            // drawn box agrees with the collision box.
            int w = 20;
            int h = 30;
            if(t == 6)
            {
                w = 27;
                h = 16;
            } else
            if(t == 7)
            {
                w = 40;
                h = 46;
            } else
            if(t == 23)
            {
                w = 70;
                h = 45;
            } else
            if(t == 33)
            {
                w = 100;
                h = 90;
            } else
            if(t > 28 && t < 39 || t == 42)
            {
                // Buildings draw their /res/building sheet (getImage).
                w = 32;
                h = 48;
            }
            // Rect 1 is the full w x h box. Rect 2 is 2 px shorter, and its offset of 2 - h keeps
            // its bottom on the feet.
            rectTable[t] = new short[] {0, 0, (short)w, (short)h, 0, 0, (short)w, (short)(h - 2)};
            // The offset centres the box on x and stands it on the foot line; for 20 x 30 the
            // offset is (-10, -30).
            frameValue[t][0] = new short[] {(short)t, 1, (short)(-w / 2), (short)(-h)};
            frameValue[t][1] = new short[] {(short)t, 2, (short)(-w / 2), (short)(2 - h)};
            for(int row = 0; row < 30; row++)
            {
                // All three facings share one pattern because the group is row % 10. For example,
                // row 13 is group 3, walking in the second facing, and alternates parts 0, 0, 1,
                // 1. Every other row uses part 0 only.
                int group = row % 10;
                if(group == 3)
                    frameTable[t][row] = new byte[] {0, 0, 1, 1};
                else
                if(group == 1 || group == 6)
                    frameTable[t][row] = new byte[32];
                else
                    frameTable[t][row] = new byte[4];
            }
        }
    }
}
