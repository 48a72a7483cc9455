/*
 * Moves, animates, draws and resolves hits for one projectile in battle. spawn arms the object
 * with a type, position, direction kind, hit mode, power and target slot, and lazily loads the
 * shared sprite image for that type. update advances the animation, retires the bullet once it is
 * off screen, moves it by its velocity and tests the box from getBounds against enemies or roles
 * in GameState. render builds the current frame from one or more sprite regions. Every bullet
 * shares the static sprite cache, and releaseSprites empties it.
 */
package rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends GameObject
{
    /**
     * Image cache shared by all bullets and indexed by sprite number. spawn fills an entry on
     * first use, and render reads it through the first value of each frame part. If an entry is
     * null, render prints a message and skips that part.
     */
    private static Image[] sprites = new Image[4];
    /**
     * Direction and target side. Kind 0 moves right and tests enemies[targetIndex]. Kind 1 moves
     * left at a speed set by type, tests roles[targetIndex] and then every enemy. Any other value
     * neither moves nor hits.
     */
    private byte kind;
    /**
     * Read only for kind 1. Mode 0 retires the bullet when it hits the role. Mode 1 deals the hit,
     * then turns the bullet to move right at 7 per tick, and it stays active.
     */
    private byte mode;
    /**
     * Width and height pairs per type, read in spawn. Type 1 gets
     * width 15 and height 15.
     */
    private byte[] typeSizes = {25, 25, 15, 15, 20, 10, 20, 20};
    /**
     * Damage passed to takeHit when a kind 1 bullet reaches its role.
     */
    private int power;
    /**
     * Slot in GameState.enemies for kind 0, or in GameState.roles for kind 1. It is used as an
     * array index with no range check here.
     */
    private int targetIndex;
    /**
     * Source rectangles inside the sprite image as x, y, width and height, one table per type. A
     * part code c selects entry abs(c) - 1, so code 1 of type 2 is {0, 0, 24, 4}.
     */
    private static short[][][] frameRects = {
        { {0, 0, 19, 20}, {19, 0, 19, 19}, {38, 0, 19, 19}, {32, 19, 17, 15},
        {49, 19, 4, 20}, {53, 19, 4, 21}, {0, 20, 15, 18}, {15, 20, 17, 15},
        {29, 35, 20, 4}, {18, 37, 6, 10}, {0, 38, 9, 10}, {10, 39, 5, 9},
        {26, 39, 6, 9}, {44, 39, 9, 9}, {35, 40, 7, 8}
    },
        { {0, 0, 26, 10}, {26, 0, 21, 9}, {0, 10, 27, 11}, {27, 12, 20, 9}
        },
        { {0, 0, 24, 4}
        },
        { {0, 0, 33, 22}, {33, 0, 30, 21}, {63, 0, 33, 21}, {96, 0, 30, 20}
        }
    };
    /**
     * For each type, each frame is a run of four-value parts: sprite index, part code, x offset
     * and y offset from the bullet position. A frame of twelve values draws three parts in order,
     * so a later part paints over an earlier one.
     */
    private static short[][][] frameOffsets = {
        { {0, 7, -18, -18, 0, 9, -3, -7}, {0, 8, -12, 2, 0, 5, -1, -18},
        {0, 2, -2, 2, 0, 11, -1, -6, 0, 13, -7, -11},
        {0, 3, 0, -15, 0, 15, -4, -4, 0, 14, -13, 1},
        {0, 4, -3, -22, 0, 6, -1, -8}, {0, 1, -18, -21, 0, 12, -6, -4, 0, 10, -1, 1}
        },
        { {1, 4, -8, -10}, {1, 2, -9, -10}, {1, 1, -9, -11}, {1, 3, -10, -11}
        },
        { {2, 1, -11, -4}
        },
        { {3, 1, -15, -22}, {3, 2, -14, -22}, {3, 3, -16, -22}, {3, 4, -15, -21}
        }
    };
    /**
     * For each type and state, the frame ids played in order; update steps one per tick and wraps.
     * Only state 0 exists, and spawn always selects it, so type 0 cycles through six frames and
     * type 2 shows a single one.
     */
    private static byte[][][] animFrames = {
        { {0, 1, 2, 3, 4, 5}
        },
        { {0, 1, 2, 3}
        },
        { {0}
        },
        { {0, 1, 2, 3}
        },
    };

    /**
     * moveX and moveY serve as the per-tick x and y velocity. Kind 0 sets 14, and kind 1 sets a
     * negative value by type. Any other kind, or kind 1 with type 2, stays at 0. heading is the
     * facing, and 0 draws unflipped.
     */
    public final void spawn(int type, int x, int y, int kind, int mode, int power, int targetIndex)//初始化子弹
    {
        this.setActive(true);
        this.type = type;
        this.x = x;
        this.y = y;
        this.targetIndex = targetIndex;
        // Velocity from an earlier spawn never carries over. moveY is not set anywhere else in
        // this class, so bullets only travel horizontally.
        this.moveX = (this.moveY = 0);
        this.kind = (byte)kind;
        this.mode = (byte)mode;
        switch(this.kind)
        {
            case 0:
                this.moveX = 14;
                break;
            case 1:
            {
                switch(this.type)
                {
                    case 1:
                        this.moveX = -14;
                        break;
                    case 0:
                        this.moveX = -12;
                        break;
                    case 3:
                        this.moveX = -14;
                        break;
                }
                break;
            }
        }
        // Restarts the animation at the first frame of state 0 and sets heading 0. This class
        // never sets heading to any other value.
        this.index = this.state = (byte) (this.heading = 0);
        // type must be 0..3 to match sprites, animFrames and typeSizes.
        this.width = typeSizes[this.type << 1];
        this.height = typeSizes[(this.type << 1) + 1];
        this.power = power;
        // The first spawn of a type loads its image from resource group 12, named by the type
        // number, for example "3" for type 3. Later spawns reuse that image until releaseSprites
        // clears it.
        if(Bullet.sprites[this.type] == null){
            Bullet.sprites[this.type] = GameResources.loadImage(12, "" + this.type);//加载子弹图片
        }
    }

    /**
     * Drops every cached bullet image, so the next spawn of each type loads its image again.
     * System.gc asks the VM to reclaim the memory now.
     */
    static void releaseSprites()//释放子弹Image对象
    {
        for(int i = 0; i < Bullet.sprites.length; ++i){
            Bullet.sprites[i] = null;
        }
        System.gc();
    }

    /**
     * Draws every part of the current frame. The frame id comes from animFrames by type, state and
     * index, and each four-value group in frameOffsets gives the image, the source region and the
     * offset. Example for type 2 at x 100 with heading 0: part {2, 1, -11, -4} takes region {0, 0,
     * 24, 4} from sprites[2] and draws it at (89, y - 4).
     */
    public final void render(final Graphics g)//绘制子弹Bullet对象
    {
        if(this.isActive())
        {
            final byte frameId = Bullet.animFrames[this.type][this.state][this.index];
            final short[] parts = Bullet.frameOffsets[this.type][frameId];
            // parts.length >> 2 is the number of parts, so a twelve-value frame draws three.
            for(int idx = 0; idx < parts.length >> 2; ++idx)
            {
                final short partCode = parts[(idx << 2) + 1];
                final short[] region = Bullet.frameRects[this.type][Math.abs(partCode) - 1];
                final Image pic = Bullet.sprites[parts[idx << 2]];
                if(pic != null)
                {
                    switch(this.heading)
                    {
                        case 0:
                        {
                            // No sprite index in these tables is negative, so the result is 0 or
                            // 1, set by the sign of the part code. Heading 1 negates the code, so
                            // a part drawn with 0 when facing right gets 1 when facing left.
                            final int transform = quadrant(parts[idx << 2], parts[(idx << 2) + 1]);
                            final int drawX = this.x + parts[(idx << 2) + 2];
                            final int drawY = this.y + parts[(idx << 2) + 3];
                            GameResources.drawTile(g, region[0], region[1], region[2], region[3], drawX, drawY, transform, pic, false);
                            break;
                        }
                        case 1:
                        {
                            final int transform = quadrant(parts[idx << 2], -parts[(idx << 2) + 1]);
                            // Mirroring reflects the offset around x and subtracts the region
                            // width, so the part lands on the other side of the bullet. Offset -11
                            // with width 24 gives x + 11 - 24 = x - 13.
                            final int drawX = this.x - parts[(idx << 2) + 2] - region[2];
                            final int drawY = this.y + parts[(idx << 2) + 3];
                            GameResources.drawTile(g, region[0], region[1], region[2], region[3], drawX, drawY, transform, pic, false);
                            break;
                        }
                    }
                }
                else
                {
                    System.out.println("pic not exit er : " + parts[idx << 2] + "");//图片不存在，请检测！
                }
            }
        }
    }
    /**
     * Maps the signs of two values to 0..3: both non-negative gives 0, only y negative gives 1,
     * only x negative gives 2, and both negative gives 3. Zero counts as non-negative, so
     * quadrant(0, 0) is 0.
     */
    private static final int quadrant(final int x, final int y)
    {
        if(x >= 0 && y >= 0){
            return 0;
        }
        if(x >= 0 && y < 0){
            return 1;
        }
        if(x < 0 && y >= 0){
            return 2;
        }
        return 3;
    }

    /**
     * Fills the bounds array as left, top, width and height, treating x as the horizontal center
     * and y as the bottom edge. With usePos it first adds one tick of velocity. Example: x 100, y
     * 50, moveX 14, width 20 and height 10 give {104, 40, 20, 10} with usePos and {90, 40, 20, 10}
     * without. Every call returns the same array, so each call overwrites the previous result.
     */
    public final int[] getBounds(final boolean usePos)
    {
        final int centerX = (usePos ? (this.x + this.moveX) : this.x);
        final int bottom = (usePos ? (this.y + this.moveY) : this.y);
        this.bounds[0] = centerX - (this.width >> 1);
        this.bounds[1] = bottom - this.height;
        this.bounds[2] = this.width;
        this.bounds[3] = this.height;
        return this.bounds;
    }

    public final void update()
    {
        if(this.isActive())
        {
            ++this.index;
            if(this.index >= Bullet.animFrames[this.type][this.state].length){
                this.index = 0;
            }
            // The visibility test uses the position from before this tick's move, against the 240
            // by 213 area of GameMap.isOnScreen. A bullet found off screen is retired without
            // moving or testing hits.
            if(!GameMap.isOnScreen(this.x, this.y, this.width, this.height))
            {
                this.setActive(false);
                return;
            }
            this.x += this.moveX;
            this.y += this.moveY;
            switch(this.kind)
            {
                case 0:
                {
                    // Only the targeted enemy is tested. Because the bullet has already moved,
                    // getBounds(true) looks one further tick ahead. A hit sets the enemy's state
                    // to 3, calls setTarget(2), raises both background flags of BattleScreen and
                    // retires the bullet.
                    if(GameState.enemies[this.targetIndex].overlaps(this.getBounds(true)))
                    {
                        BattleScreen.setBackgroundFlags(true, true);
                        GameState.enemies[this.targetIndex].setState((byte)3);
                        GameState.enemies[this.targetIndex].setTarget(2);
                        this.setActive(false);
                        return;
                    }
                    break;
                }
                case 1:
                {
                    if(GameState.roles[this.targetIndex].overlaps(this.getBounds(true)))
                    {
                        // In mode 1 the bullet stays active after the hit and reverses to move
                        // right at 7 per tick. The enemy loop below then retires it when it
                        // reaches any active enemy.
                        switch(this.mode)
                        {
                            case 0:
                                GameState.roles[this.targetIndex].takeHit(this.power, true);
                                this.setActive(false);
                                break;
                            case 1:
                                GameState.roles[this.targetIndex].takeHit(this.power, true);
                                this.moveX = 7;
                                break;
                        }
                    }
                    // Every enemy slot is visited, even after a mode 0 hit. The isActive test on
                    // this bullet means only the first overlap with an active enemy retires it.
                    for(int n = 0; n < GameState.enemies.length; ++n)
                    {
                        if(GameState.enemies[n].isActive() && this.isActive() && GameState.enemies[n].overlaps(this.getBounds(true))){
                            this.setActive(false);
                        }
                    }
                    break;
                }
            }
        }
    }
}
