import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * This class is a Actor abstract class.
 *
 */
public abstract class Actor
{

    /** Animation database */
    public static AnimationPack[] animPacks;
    /** Actor's Attributes */
    public short[]                attrs;
    /** Actor's Statistics/level */
    public short[]                stats;


    /** Actor's start position */
    public short                  posX, posY;


    /** Default space bounding box of this Actor */
    public static final short[] DEFAULT_BOUNDS =
    {
        -10, -10, 
        4, 4
    };
    /** Current space bounding box of this Actor */
    public short[]                bounds           = new short[4];

    /** Space size of this Actor, in pixels */
    public static final short[]         BLOCK_SIZE       =
    {
        16, 16
    };

    /** Unused counter */
    public int                    unusedCount;


    /** Current actor position in pixel/coordinate */
    public short                  curX, curY;
    /** The action that was active before the last setAction() call */
    public short                  prevAction;
    /** Time counter of the current action, reset by setAction() */
    public short                  actionTime;


    /** Animation frame state */
    public short[]                animOffset       = new short[2];


    /** Current destination target position (x) */
    public short                  targetX;
    /** Current destination target position (y) */
    public short                  targetY;
    /**
     * Direction of actor to face to (which direction this actor stop after
     * walking towards to
     * destination)
     */
    public short                  endDirection;
    /** Counts the steps towards the target that were blocked */
    public int                    stuckCount;


    /** Number of actors currently running towards a target */
    public static byte            activeRuns;
    /** Frame rectangle (not to be confused with bounds) */
    public short[]                frameRect        = new short[4];
    /** Buffer of animation data blocks */
    public byte[][]               blockData;
    /** Buffer of animation data block indices */
    public byte[][]               blockIndexData;


    /** Pending action */
    public short                  pendingAction;
    /** Anim wait phase */
    public short                  phase            = 0;
    /** Data buffer */
    public byte[]                 dataBuffer;
    /** Hit state, set by Game.checkHeroHit() */
    public boolean                hit;
    /** Queue of pending event commands */
    public Vector                 pendingEvents    = new Vector();
    /** Actor has own Particle Effects, not from Scene wide effects */
    public Particle[]             effects          = new Particle[20];


    /** Index of the current path */
    public int                    pathIndex;
    /** Current PATH animation keyframe index */
    public int                    keyframe         = 0;


    /** Ticks left of the alert ring on the mini-map, set while attacking or attacked */
    public int                    alertTime;


    /** Debris particles of this actor */
    public Particle[]             debris;
    /** Per debris particle: size, speed, speed change, x, y, angle */
    public int[][]                debrisParams;

    /* ====================================================================
     * ==== Super methods ====
     * ==================== */

    public void setup(short[] configs)
    {
        // configs itself becomes attrs, so later writes through either reference are shared. Index
        // layout used here: 0 class id, 1 actor id, 2 flag bits, 3 action, 4 timer, 5 hit tests on
        // when above -1, 6 anim pack, 7 anim index, 8–9 x/y, 10–13 frame rect, 14 direction.
        attrs = configs;


        Game.registerActor(this);


        this.posX = this.attrs[8];
        this.posY = this.attrs[9];
        // Bounds are offsets added to the position: at (100, 50), DEFAULT_BOUNDS gives {90, 40,
        // 104, 54}.
        this.computeBounds(DEFAULT_BOUNDS);


        // initState runs last, so subclasses see attrs, position and bounds already set.
        initState();
    }


    /** Clear all pending queue event commands! */
    public final void clearEvents()
    {
        pendingEvents.removeAllElements();
    }


    /* ====================================================================
     * ==== Property methods ====
     * ==================== */

    /**
     * Add flag property
     *
     * @param flag Id flag
     */
    public final void addFlags(int flag)
    {
        // Flags live in the short attrs[2]. The compound assignment narrows to 16 bits, so flag
        // bits above bit 15 are dropped.
        attrs[2] |= flag;
    }


    /**
     * Remove flag property
     *
     * @param flag Id flag
     */
    public final void removeFlags(int flag)
    {
        attrs[2] &= (~flag);
    }


    /**
     * Has flag property or not
     *
     * @param flag Id flag
     */
    public final boolean hasFlags(int flag)
    {
        // Returns true when any bit of flag is set, not only when all of them are.
        if ( (attrs[2] & flag) == 0)
            return false;

        return true;
    }


    /**
     * Has type flag of the actor's class or not
     *
     * @param flag Id flag
     */
    public static final boolean hasTypeFlag(Actor actor, int flag)
    {
        // Type flags come from Game.classFlags indexed by attrs[0], so they are shared by every
        // actor of that class. The table holds bytes, so only the low 8 bits can match.
        if ( (Game.classFlags[actor.attrs[0]] & flag) == 0)
            return false;

        return true;
    }


    /* ====================================================================
     * ==== Getter methods ====
     * ==================== */

    /**
     * Return the frame rectangle<br>
     * Can be accessed by other object that inherit of Actor
     *
     * @return
     */
    public final short[] getFrameRect()
    {
        // The same frameRect array is refreshed and returned on each call, so a caller keeping it
        // sees later refreshes.
        frameRect[0] = attrs[10];
        frameRect[1] = attrs[11];
        frameRect[2] = attrs[12];
        frameRect[3] = attrs[13];
        return frameRect;
    }


    /**
     * Dynamic frame<br>
     * Combine the frame index, direction and world space at the same time<br>
     * and Return it into a array with format:
     * <p>
     * [0]= x1 <br>
     * [1]= y1 <br>
     * [2]= x2 <br>
     * [3]= y2 <br>
     * </p>
     *
     * @param packId Animation pack index
     * @param frame  Frame index
     * @param dir    Which direction?
     * @param x      World x coordinate
     * @param y      World y coordinate
     * @return frame transformation array
     */
    public static final short[] getTransformedFrame(short packId, short frame, short dir, int x, int y)
    {
        short[] r = animPacks[packId].getBox( (byte) 2, frame, dir);
        Draw.translate(r, x, y);
        return r;
    }


    /**
     * Get body box...<br>
     */
    public final short[] getBodyBox()
    {
        short[] r = animPacks[attrs[6]].getBox( (byte) 2, attrs[7], animOffset[0]);
        Draw.translate(r, attrs[8], attrs[9]);
        return r;
    }


    /**
     * Get hit box...<br>
     */
    public final short[] getHitBox()
    {
        short[] r = animPacks[attrs[6]].getBox( (byte) 1, attrs[7], animOffset[0]);
        Draw.translate(r, attrs[8], attrs[9]);
        return r;
    }


    /**
     * Set and compute bounds from frame
     *
     * @param frameIndex New bounds from this frame
     */
    public final void setFrame(int frameIndex)
    {
        // Bounds always use direction 0 of the hit box, whichever way the actor faces.
        computeBounds(animPacks[attrs[6]].getBox( (byte) 1, frameIndex, 0));
    }


    /**
     * Simple bounds computation...
     *
     * @param b
     * @return
     */
    public final short[] computeBounds(short[] b)
    {
        // The shared bounds array is overwritten and returned, not a new array.
        bounds[0] = (short) (attrs[8] + b[0]);
        bounds[1] = (short) (attrs[9] + b[1]);
        bounds[2] = (short) (attrs[8] + b[2]);
        bounds[3] = (short) (attrs[9] + b[3]);
        return bounds;
    }


    /**
     * Recompute current bounds...
     *
     * @param off_x
     * @param off_y
     */
    public final void moveBounds(int off_x, int off_y)
    {
        bounds[0] += off_x;
        bounds[1] += off_y;
        bounds[2] += off_x;
        bounds[3] += off_y;
    }


    /**
     * Check if main hero attack this actor...
     */
    public final boolean checkHit()
    {
        // A hit is reported only on the call where Game.checkHeroHit sets hit. While hit
        // stays true, later calls return false without testing again.
        if (attrs[5] > -1)
        {
            if (!hit)
            {
                // remember: passing the actor!
                Game.checkHeroHit(this);
                if (hit)
                    return true;
            }
        }

        return false;
    }


    /**
     * Set time counter...
     */
    public final void setTimer(short val)
    {
        attrs[4] = val;
    }


    /**
     * Reset/default time counter...
     */
    public final void resetTimer()
    {
        // Timer modes 1 and 2 start at 50; every other mode starts at 0.
        if (stats[6] != 1
                && stats[6] != 2)
        {
            attrs[4] = 0;
        } else
        {
            attrs[4] = 50;
        }
    }


    /**
     * Sequential next process automated !!<br>
     * And only using abstract method!
     */
    public boolean update()
    {
        // Actions 0–6 select the on* callbacks, and any other value runs nothing. The method
        // always returns true.
        switch (attrs[3])
        {
        // idle action
            case 0:
            {
                onIdle();
                break;
            }
            case 1:
            {
                onWalk();
                break;
            }
            case 2:
            {
                onAttack();
                break;
            }
            case 3:
            {
                onHit();
                break;
            }
            case 4:
        {
            onDead();
            break;
        }
            case 5:
            {
                onStop();
                break;
            }
            case 6:
            {
                onChase();
                break;
            }
        }

        return true;
    }


    /* ====================================================================
     * ==== Behavior X methods | on selected called methods ====
     * ==================== */
    /**
     * Idle loop state of behavior
     */
    public void onIdle()
    {
    }


    /**
     * Walking loop state of behavior
     */
    public void onWalk()
    {
    }


    /**
     * Chasing target behavior
     */
    public void onChase()
    {
        moveToTarget();
    }


    /**
     * Attack state of behavior
     */
    public void onAttack()
    {
    }


    /**
     * When this actor hit by other (buffer hit anim and duration)
     */
    public void onHit()
    {
    }


    /**
     * Stop from moving and this is any status stop include for hero
     */
    public void onStop()
    {
        // Clearing flags 8 and 16 makes isActive false.
        removeFlags(8);
        removeFlags(16);
    }


    /**
     * Dead state of behavior
     */
    public void onDead()
    {
    }


    /* ====================================================================
     * ==== PATH | Script control XX ====
     * ==================== */
    public final void markFinished()
    {
        // Flag 1024 also hides the energy bar and makes isActive false.
        addFlags(1024);
    }


    public final boolean isFinished()
    {
        return this.hasFlags(1024);
    }


    /**
     * Moves and animates this actor along its current path.<br>
     * Each keyframe takes 9 bytes: frame (2), anim (1), unused (1), x (2), y (2), flags (1).
     */
    public final void followPath()
    {
        byte[] path = null;

        // While paths are paused, keyframe and position stay as they are.
        if (Game.isPathPaused())
            return;

        path = Game.pathData[Game.sceneIndex][pathIndex];

        final int keyframeMax = path.length / 9;
        int offset;


        // keyframe process
        while (true)
        {
            // Each keyframe record is 9 bytes: frame number at 0–1, anim index at 2, x at 4–5, y
            // at 6–7, flag bits at 8. keyframe is kept between calls, so the search resumes from
            // the last matched record and moves one record back or forward per pass. It stops when
            // pathFrame equals a record's frame, lies between this record and the next, or lies
            // past the last record.
            offset = keyframe * 9;
            byte curFlag = path[offset + 8];

            // exactly on this keyframe
            if (Game.pathFrame == Game.readShort(path[offset + 0], path[offset + 0 + 1]))
            {
                // Three path ticks make one path frame (see walkFrames below), so a matching
                // record is applied only on the first tick of its frame. The other two ticks fall
                // through to interpolation from the same start point.
                if (Game.pathTick % 3 == 0)
                {
                    // Flag 16 is set only when neither bit 2 nor bit 4 of the keyframe flags is
                    // on.
                    if ( (curFlag & 2) != 2 && (curFlag & 4) != 4)
                    {
                        addFlags(16);
                    } else
                    {
                        removeFlags(16);
                    }

                    // Bit 8 ends the path: pathIndex becomes -1, and this record's position and
                    // anim are not applied.
                    if ( (curFlag & 8) == 8)
                    {
                        // will reset in another method...
                        pathIndex = -1;
                        return;
                    }

                    int anim = path[offset + 2] & 0xff;
                    attrs[8] = Game.readShort(path[offset + 4], path[offset + 4 + 1]);
                    attrs[9] = Game.readShort(path[offset + 6], path[offset + 6 + 1]);
                    setAnimIndex((short) anim);
                }

                break;
            }

            // the end of path, or between two keyframes
            if (Game.pathFrame > Game.readShort(path[path.length - 9 + 0], path[path.length - 9 + 0 + 1])
                    || Game.pathFrame > Game.readShort(path[offset + 0], path[offset + 0 + 1])
                    && Game.pathFrame < Game.readShort(path[offset + 9 + 0], path[offset + 9 + 0 + 1]))
            {
                break;
            }

            if (Game.pathFrame < Game.readShort(path[offset + 0], path[offset + 0 + 1]))
            {
                // loading the previous keyframe
                --keyframe;

                // Before the first keyframe the actor has no place on the path, so flag 16 is
                // cleared and keyframe is held at 0.
                if (keyframe < 0)
                {
                    removeFlags(16);
                    keyframe = 0;

                    return;
                }

                continue;
            }

            if (Game.pathFrame >= Game.readShort(path[offset + 9 + 0], path[offset + 9 + 0 + 1]))
            {
                // search!!!
                ++keyframe;
            }
        }


        // Interpolation needs a next record. Example: records at frames 10 and 14 with x 0 and 40
        // give keyframeDuration (14-10)*3 = 12 ticks. At pathTick 36, walkFrames = 36-30 = 6 and x
        // = 0 + 40*6/12 = 20. Consecutive records need increasing frame numbers, because equal
        // frames make keyframeDuration 0.
        if (keyframe < keyframeMax - 1)
        {
            // moving between two of point!
            short x1 = Game.readShort(path[offset + 4], path[offset + 4 + 1]);
            short y1 = Game.readShort(path[offset + 6], path[offset + 6 + 1]);
            short x2 = Game.readShort(path[offset + 4 + 9], path[offset + 4 + 9 + 1]);
            short y2 = Game.readShort(path[offset + 6 + 9], path[offset + 6 + 9 + 1]);

            int keyframeDuration = (Game.readShort(path[offset + 9 + 0], path[offset + 9 + 0 + 1])
                    - Game.readShort(path[offset + 0], path[offset + 0 + 1])) * 3;

            int walkFrames = Game.pathTick - Game.readShort(path[offset + 0], path[offset + 0 + 1]) * 3;

            attrs[8] = (short) (x1 + (x2 - x1) * walkFrames / keyframeDuration);
            attrs[9] = (short) (y1 + (y2 - y1) * walkFrames / keyframeDuration);
        }
    }


    /* ====================================================================
     * ==== Drawing methods ====
     * ==================== */
    /**
     * My drawing actor callback! <br>
     * Draws the current frame at screen position offX, offY
     *
     * @param g
     * @param offX
     * @param offY
     */
    public void paint(Graphics g, int offX, int offY)
    {
        AnimationPack a = null;
        short id = 0;

        try
        {
            // A negative pack or anim index means nothing to draw.
            if ( (id = attrs[6]) < 0)
                return;

            if ( (a = animPacks[id]) == null)
            {
                System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation\n\tactorID=" + attrs[1]
                        + "\n\tclassID=" + attrs[0]);
                return;
            }

            if (attrs[7] < 0)
                return;


            a.drawFrame(g, attrs[7], animOffset[0], offX, offY, false);
        } catch (Exception ex)
        {
            // Any exception from drawing is printed here and does not reach the caller.
            ex.printStackTrace();
        }



    }


    /**
     * My drawing actor callback!
     *
     * @param g
     * @param offX
     * @param offY
     */
    public final void paintMarker(Graphics g, int offX, int offY)
    {
        if (hasFlags(256) || hasFlags(64))
        {
            short[] box = getHitBox();


            // Computation
            box[0] -= attrs[8];
            box[1] -= attrs[9];
            box[2] -= attrs[8];

            box[0] += offX;
            box[1] += offY;

            box[2] += offX;

            final int x = ((box[0] + box[2]) >> 1);
            final short y = box[1];

            // When flags 256 and 64 are both set, marker 78 wins over 76.
            if (hasFlags(256))
            {
                Game.drawMarker(g, 78, x, y);
            } else
            {
                Game.drawMarker(g, 76, x, y);
            }
        }
    }


    /**
     * Paint energy bar of this actor
     *
     * @param g
     * @param offX
     * @param offY
     */
    public final void paintEnergyBar(Graphics g, int offX, int offY)
    {
        if (!GameUi.showEnergyBars)
            return;


        if (!hasFlags(1024) && (hasFlags(256) || hasFlags(64)))
        {
            // A maximum energy of 0 would divide by zero, so no bar is drawn.
            if (stats == null || stats[1] == 0)
                return;

            final int barLift = 40;

            int barWidth = 10, barHeight = 2;

            // The bar sits 5 px left of and 40 px above the given offset.
            offX -= 5;
            offY -= barLift;

            // Fill width is energy*10/max + 1. 30 of 60 gives 6, empty still shows 1, and full
            // gives 11, which matches the 11 pixels covered by drawRect's width-10 outline.
            int fillWidth = (stats[0] * barWidth) / stats[1] + 1;

            g.setColor(0xFF0000);
            g.fillRect(offX, offY, fillWidth, barHeight);

            g.setColor(0x000000);
            g.drawRect(offX, offY, barWidth, barHeight);
        }
    }


    /* ====================================================================
     * ==== Begin basic movement system ====
     * ==================== */
    /**
     * Initialize state for ready to update loop methods
     */
    public abstract void initState();


    /**
     * If an actor can occupy this point/position
     *
     * @param actor
     * @param position
     * @return true its can, false not
     */
    public boolean canOccupy(int actor, int cx, int cy, int position)
    {
        return true;
    }


    /**
     * Stepping the next point of walk direction
     *
     * @param dir
     * @return true if the actor moved on at least one axis
     */
    public final boolean stepDirection(int dir)
    {
        short xC, yC;
        // curX/curY hold the trial position, while attrs[8]/[9] keep the start until the end of
        // the step.
        xC = curX = attrs[8];
        yC = curY = attrs[9];

        // free the own cell while testing
        byte cellMark = Stage.getCell( (byte) 2, xC, yC);
        Stage.setCell( (byte) 2, xC, yC, (byte) 0);


        advance(dir);


        boolean blockedX, blockedY;
        blockedX = false;
        blockedY = false;

        getHitBox();

        // next is a probe point one block ahead in the walking direction; see getNextCell.
        int[] next = getNextCell(dir, BLOCK_SIZE[0], BLOCK_SIZE[1]);

        // Timer value 100 skips every collision test. Otherwise each axis is tested alone, with
        // the other axis at its start value, so a diagonal step into a wall still slides along it.
        // Tiles are probed at the trial point, at the probe point, and 15 px to either side, which
        // spans a 16 px block. Only when all of these are free are other actors tested through
        // slideAxis.
        if (attrs[4] != 100)
        {
            // horizontal collision...
            if (xC != curX && !(blockedX = Stage.isBlocked(curX, yC) || Stage.isBlocked(next[0], yC)
                    || Stage.isBlocked(next[0], yC + 15) || Stage.isBlocked(next[0], yC - 15)))
            {
                blockedX = slideAxis(true, curX - xC);
            }

            // vertical collision...
            if (yC != curY && !(blockedY = Stage.isBlocked(xC, curY) || Stage.isBlocked(xC, next[1])
                    || Stage.isBlocked(xC + 15, next[1]) || Stage.isBlocked(xC - 15, next[1])))
            {
                blockedY = slideAxis(false, curY - yC);
            }
        }


        // Y is applied with the x just written, so two free axes combine into the full diagonal
        // step.
        if (!blockedX)
        {
            setPosition(curX, attrs[9]);
        }

        if (!blockedY)
        {
            setPosition(attrs[8], curY);
        }


        // restore the own cell
        Stage.setCell( (byte) 2, attrs[8], attrs[9], cellMark);


        // This is false only when both axes were blocked. An axis the direction does not move
        // counts as free, so true does not prove the actor moved.
        return !blockedX || !blockedY;
    }


    /**
     * Preparing north, east, south, west... direction!
     *
     * @param grid_x
     * @param grid_y
     * @param dir
     * @return
     */
    private int[] getNextCell(int dir, int grid_x, int grid_y)
    {
        // An axis the direction does not move, or whose probe would leave the stage, stays 0, so
        // the probe then tests coordinate 0 on that axis. Example: curX 100, block 16, direction 2
        // gives (116, 0).
        short x, y;
        x = y = 0;

        // Direction 0 is +y, 2 is +x, 4 is -y and 6 is -x. Odd directions are diagonals offset by
        // block size minus one on each axis. The direction comes first, then the grid sizes.
        switch (dir)
        {
            case 0:
            {
                if (this.curY < (Stage.height - grid_y))
                {
                    y = (short) (this.curY + grid_y);
                }

                break;
            }
            case 1:
            {
                if (this.curX < (Stage.width - (grid_x - 1)))
                {
                    x = (short) (this.curX + (grid_x - 1));
                }

                if (this.curY < (Stage.height - (grid_y - 1)))
                {
                    y = (short) (this.curY + (grid_y - 1));
                }

                break;
            }
            case 2:
            {
                if (this.curX < (Stage.width - grid_x))
                {
                    x = (short) (this.curX + grid_x);
                }

                break;
            }
            case 3:
            {
                if (this.curY > (grid_y - 1))
                {
                    y = (short) (this.curY - (grid_y - 1));
                }

                if (this.curX < (Stage.width - (grid_x - 1)))
                {
                    x = (short) (this.curX + (grid_x - 1));
                }

                break;
            }
            case 4:
            {
                if (this.curY > grid_y)
                {
                    y = (short) (this.curY - grid_y);
                }

                break;
            }
            case 5:
            {
                if (this.curY > (grid_y - 1))
                {
                    y = (short) (this.curY - (grid_y - 1));
                }

                if (this.curX > (grid_x - 1))
                {
                    x = (short) (this.curX - (grid_x - 1));
                }

                break;
            }
            case 6:
            {
                if (this.curX > grid_x)
                {
                    x = (short) (this.curX - grid_x);
                }

                break;
            }
            case 7:
            {
                if (this.curX > (grid_x - 1))
                {
                    x = (short) (this.curX - (grid_x - 1));
                }

                if (this.curY < (Stage.height - (grid_y - 1)))
                {
                    y = (short) (this.curY + (grid_y - 1));
                }

                break;
            }
        }

        int[] r = new int[2];
        r[0] = x;
        r[1] = y;
        return r;
    }


    /**
     * Tests whether moving the bounds along one axis collides with another actor
     *
     * @param isHorizontal Is means the horizontal mode
     * @param deltaSlide   The offset of sliding
     */
    private boolean slideAxis(boolean isHorizontal, int deltaSlide)
    {
        boolean blocked = false;

        // Only actors whose class has type flag 32 can be blocked by other actors. They are
        // blocked only by others that also have class flag 32 and instance flag 16.
        if (hasTypeFlag(this, 32))
        {
            // before collision test!
            moveBounds(isHorizontal ? deltaSlide : 0, isHorizontal ? 0 : deltaSlide);
            // Bounds are shifted on the tested axis before the tests and shifted back only when
            // blocked, so after a free result they already match the new position.
            Actor a;

            // check against the hero first!!!
            a = Game.hero;
            if (a != null && a != this && (a.hasFlags(16) && hasTypeFlag(a, 32)))
            {
                // simple
                blocked = Draw.intersects(this.bounds, a.bounds);
            }
            //
            if (!blocked)
            {
                // Walks indices from length-1 down to 1, so slot 0 is not visited by this loop. It
                // stops at the first overlap.
                for (int i = Game.actors.length; --i > 0;)
                {
                    a = Game.actors[i];
                    if (a != null && a.hasFlags(16) && a != this && hasTypeFlag(a, 32))
                    {
                        // simple
                        blocked = Draw.intersects(this.bounds, a.bounds);

                        if (blocked)
                            break;
                    }
                }

            }

            if (blocked)
            {
                moveBounds(isHorizontal ? -deltaSlide : 0, isHorizontal ? 0 : -deltaSlide);
            }

        } // end block

        return blocked;
    }


    /**
     * Advance or step next actor position by direction
     *
     * @param dir
     */
    private final void advance(int dir)
    {
        short stepX, stepY;
        // Both axes step by stats[2]. Straight steps move the full step; diagonals move step-1 on
        // each axis, so step 4 at (100, 100) in direction 1 gives (103, 103). Each axis moves only
        // when the result stays inside the stage, otherwise it stays put.
        stepX = stepY = this.stats[2];

        switch (dir)
        {
            case 0:
            {
                if (curY < Stage.height - stepY)
                {
                    curY += stepY;
                }

                break;
            }
            case 1:
            {
                if (curX < Stage.width - (stepX - 1))
                {
                    curX += (stepX - 1);
                }

                if (curY < Stage.height - (stepY - 1))
                {
                    curY += (stepY - 1);
                }

                break;
            }
            case 2:
            {
                if (curX < Stage.width - stepX)
                {
                    curX += stepX;
                }

                break;
            }
            case 3:
            {
                if (curY > stepY - 1)
                {
                    curY -= (stepY - 1);
                }

                if (curX < Stage.width - (stepX - 1))
                {
                    curX += (stepX - 1);
                }

                break;
            }
            case 4:
            {
                if (curY > stepY)
                {
                    curY -= stepY;
                }

                break;
            }
            case 5:
            {
                if (curY > stepY - 1)
                {
                    curY -= (stepY - 1);
                }

                if (curX > stepX - 1)
                {
                    curX -= (stepX - 1);
                }

                break;
            }
            case 6:
            {
                if (curX > stepX)
                {
                    curX -= stepX;
                }

                break;
            }
            case 7:
            {
                if (curX > stepX - 1)
                {
                    curX -= (stepX - 1);
                }

                if (curY < Stage.height - (stepY - 1))
                {
                    curY += (stepY - 1);
                }

                break;
            }
        }

    }


    /**
     * Add energy to this actor
     *
     * @param value
     */
    public final void addEnergy(int value)
    {
        // The compound add narrows to short, so a sum past 32767 wraps negative and clampEnergy
        // then sets it to 0.
        stats[0] += value;
        clampEnergy();
    }


    /**
     * Is this actor can live or not!
     *
     * @return
     */
    public boolean isActive()
    {
        // Energy -1 marks the actor inactive whatever its flags. addEnergy cannot produce -1
        // because clampEnergy keeps energy at 0 or above.
        if (stats != null && stats[0] == -1)
        {
            return false;
        }


        // An active actor needs flags 16 and 8, must not be finished, and its action must be
        // neither 4 (dead) nor 5 (stop).
        return ( hasFlags(16)
                && this.hasFlags(8)
                && !isFinished()
                && attrs[3] != 4 && attrs[3] != 5);
    }


    /**
     * Clamp energy range
     */
    public final void clampEnergy()
    {
        // Energy is kept between 0 and the maximum in stats[1].
        if (stats[0] < 0)
        {
            stats[0] = 0;
        } else if (stats[0] > stats[1])
        {
            stats[0] = stats[1];
        }
    }


    /**
     * Changes the current action
     *
     * @param nextAction The new action loop state on next game-loop!
     */
    public void setAction(short nextAction)
    {
        prevAction = attrs[3];
        attrs[3] = nextAction;

        actionTime = 0;
        // onActionChanged runs before the action-4 handling below, so it sees the new action
        // before the finished flag is set.
        onActionChanged();

        if (nextAction == 4)
        {
            // Action 4 marks the actor finished. The timer is zeroed only in timer mode 2.
            markFinished();

            // resetting timer...
            if (stats[6] == 2)
            {
                setTimer( (short) 0);
            }
        }
    }


    /**
     * Set the direction of this actor
     *
     * @param dir The new direction
     */
    public final void setDirection(short dir)
    {
        // A direction change also triggers onActionChanged.
        attrs[14] = dir;
        onActionChanged();
    }


    /**
     * When action is changed, this function take a part of reseting it!
     */
    public abstract void onActionChanged();


    /**
     * Setting current animation index
     *
     * @param index New anim index
     */
    public final void setAnimIndex(short index)
    {
        attrs[7] = index;
        // Both offsets are reset, so isAnimIdle is true right after.
        animOffset[1] = animOffset[0] = 0;
    }


    /**
     * Is means animation has returned back to frame target!
     *
     * @return
     */
    public final boolean isAnimIdle()
    {
        if (this.animOffset[1] == 0 && this.animOffset[0] == 0)
        {
            return true;
        }

        return false;
    }


    /**
     * Set new position to this actor
     *
     * @param x
     * @param y
     */
    public final void setPosition(short x, short y)
    {
        attrs[8] = x;
        attrs[9] = y;
    }


    /**
     * Simple standard updater
     */
    public final void updateAnim()
    {
        short pack = attrs[6];
        short anim = attrs[7];

        // Only pack indices above 0 with a non-negative anim index are advanced. The pack updates
        // animOffset.
        if (pack > 0 && anim >= 0)
        {
            AnimationPack a = null;
            if ( (a = animPacks[pack]) == null)
                return;

            a.animate(anim, this.animOffset);
        }


    }


    /**
     * Directional to other actor
     *
     * @param a
     * @return
     */
    public final short directionTo(Actor a)
    {
        // The offset is a minus this actor, so the result points from this actor toward a.
        return directionOf(a.attrs[8] - attrs[8], a.attrs[9] - attrs[9], 8);
    }


    /**
     * Directional to other position
     *
     * @param x
     * @param y
     * @return
     */
    public final short directionToPoint(int x, int y)
    {
        return directionOf(x - attrs[8], y - attrs[9], 8);
    }


    /**
     * Utility method for request an direction corresponding between source x &
     * y and target x &
     * y and only support for 8 or 16 direction
     *
     * @param dx
     * @param dy
     * @param directionCount
     */
    public static final short directionOf(int dx, int dy, int directionCount)
    {
        short direction = -1;


        // Angles use the 0–255 scale of angleCode. Each of 8 directions owns a 32-wide sector
        // centred on its angleCode: 64 and 70 give 0, 250 gives 2. The final else also takes
        // 241–255, 0–16 and any value outside 0–255.
        final int angleValue = Draw.angle(dx, dy);

        switch (directionCount)
        {
            case 8:
            {
                if (16 < angleValue && angleValue <= 48)
                {
                    direction = 1;
                } else if (48 < angleValue && angleValue <= 80)
                {
                    direction = 0;
                } else if (80 < angleValue && angleValue <= 112)
                {
                    direction = 7;
                } else if (112 < angleValue && angleValue <= 144)
                {
                    direction = 6;
                } else if (144 < angleValue && angleValue <= 176)
                {
                    direction = 5;
                } else if (176 < angleValue && angleValue <= 208)
                {
                    direction = 4;
                } else if (208 < angleValue && angleValue <= 240)
                {
                    direction = 3;
                } else
                {
                    direction = 2;
                }

                break;
            }
            // 16 sectors, each 16 wide: 64 gives 0 and 0 gives 4. Any count other than 8 or 16
            // returns -1.
            case 0x10:
            {
                if (8 < angleValue && angleValue <= 24)
                {
                    direction = 3;
                } else if (24 < angleValue && angleValue <= 40)
                {
                    direction = 2;
                } else if (40 < angleValue && angleValue <= 56)
                {
                    direction = 1;
                } else if (56 < angleValue && angleValue <= 72)
                {
                    direction = 0;
                } else if (72 < angleValue && angleValue <= 88)
                {
                    direction = 15;
                } else if (88 < angleValue && angleValue <= 104)
                {
                    direction = 14;
                } else if (104 < angleValue && angleValue <= 120)
                {
                    direction = 13;
                } else if (120 < angleValue && angleValue <= 136)
                {
                    direction = 12;
                } else if (136 < angleValue && angleValue <= 152)
                {
                    direction = 11;
                } else if (152 < angleValue && angleValue <= 168)
                {
                    direction = 10;
                } else if (168 < angleValue && angleValue <= 184)
                {
                    direction = 9;
                } else if (184 < angleValue && angleValue <= 200)
                {
                    direction = 8;
                } else if (200 < angleValue && angleValue <= 216)
                {
                    direction = 7;
                } else if (216 < angleValue && angleValue <= 232)
                {
                    direction = 6;
                } else if (232 < angleValue && angleValue <= 248)
                {
                    direction = 5;
                } else
                {
                    direction = 4;
                }

                break;
            }
        }

        return direction;
    }


    /**
     * Returns the angle (0-255) of a direction, for 8 or 16 directions
     *
     * @param direction
     * @return
     */
    public static final short angleCode(int direction, int directionCount)
    {
        // This is the inverse of directionOf, counting down from 64 for direction 0 in steps of 32
        // for 8 directions and 16 for 16 directions. An unknown direction or count returns 0, the
        // same as direction 2 (of 8) or 4 (of 16).
        short offset = 0;
        switch (directionCount)
        {
            case 8:
            {
                switch (direction)
                {
                    case 0:
                    {
                        offset = 64;
                        break;
                    }
                    case 1:
                    {
                        offset = 32;
                        break;
                    }
                    case 2:
                    {
                        offset = 0;
                        break;
                    }
                    case 3:
                    {
                        offset = 224;
                        break;
                    }
                    case 4:
                    {
                        offset = 192;
                        break;
                    }
                    case 5:
                    {
                        offset = 160;
                        break;
                    }
                    case 6:
                    {
                        offset = 128;
                        break;
                    }
                    case 7:
                    {
                        offset = 96;
                        break;
                    }
                }

                break;
            }
            case 16:
            {
                switch (direction)
                {
                    case 0:
                    {
                        offset = 64;
                        break;
                    }
                    case 1:
                    {
                        offset = 48;
                        break;
                    }
                    case 2:
                    {
                        offset = 32;
                        break;
                    }
                    case 3:
                    {
                        offset = 16;
                        break;
                    }
                    case 4:
                    {
                        offset = 0;
                        break;
                    }
                    case 5:
                    {
                        offset = 240;
                        break;
                    }
                    case 6:
                    {
                        offset = 224;
                        break;
                    }
                    case 7:
                    {
                        offset = 208;
                        break;
                    }
                    case 8:
                    {
                        offset = 192;
                        break;
                    }
                    case 9:
                    {
                        offset = 176;
                        break;
                    }
                    case 10:
                    {
                        offset = 160;
                        break;
                    }
                    case 11:
                    {
                        offset = 144;
                        break;
                    }
                    case 12:
                    {
                        offset = 128;
                        break;
                    }
                    case 13:
                    {
                        offset = 112;
                        break;
                    }
                    case 14:
                    {
                        offset = 96;
                        break;
                    }
                    case 15:
                    {
                        offset = 80;
                        break;
                    }
                }

                break;
            }
        }

        return offset;
    }


    /**
     * Returning the opposite direction of value direction
     *
     * @param direction
     * @return
     */
    public static final byte oppositeDirection(int direction)
    {
        // The result is direction plus 4, modulo 8. Only the 8 directions are handled; other
        // values give -1.
        byte tempDirection = -1;

        switch (direction)
        {
            case 0:
            {
                tempDirection = 4;
                break;
            }
            case 1:
            {
                tempDirection = 5;
                break;
            }
            case 2:
            {
                tempDirection = 6;
                break;
            }
            case 3:
            {
                tempDirection = 7;
                break;
            }
            case 4:
            {
                tempDirection = 0;
                break;
            }
            case 5:
            {
                tempDirection = 1;
                break;
            }
            case 6:
            {
                tempDirection = 2;
                break;
            }
            case 7:
            {
                tempDirection = 3;
                break;
            }
        }

        return tempDirection;
    }


    /**
     * Tell about the current anim have frame size!
     *
     * @return Frame available
     */
    public final int getFrameCount()
    {
        return animPacks[attrs[6]].getFrameCount(attrs[7], animOffset[0]);
    }


    /**
     * Set target to walking to...
     *
     * @param targetX       The x coordinate of target position
     * @param targetY       The y coordinate of target position
     * @param endDirection  The direction of this actor to face to soon
     * @param allowBoostRun The actor are allow boost running while walking to
     *                      target points?
     */
    public final void setTarget(short targetX, short targetY, short endDirection, boolean allowBoostRun)
    {
        this.targetX = targetX;
        this.targetY = targetY;
        this.endDirection = endDirection;
        // stuckCount is reset so each new target gets four fresh blocked steps before giving up.
        this.stuckCount = 0;

        addFlags(512);
        // Action 6 makes update call onChase, and so moveToTarget, on each update.
        setAction((short) 6);


        if (allowBoostRun)
        {
            // A boost replaces stats[2] with the run speed: stats[24] for Hero, stats[21] for
            // Enemy. Other subclasses keep their speed but still count as running.
            if (this instanceof Hero)
            {
                this.stats[2] = this.stats[24];
            }else if (this instanceof Enemy)
            {
                this.stats[2] = this.stats[21];
            }
            
            addFlags(2048);
            // Each boosted call adds one to activeRuns. moveToTarget subtracts one only when it
            // clears flag 2048, on arrival or after giving up.
            ++activeRuns;
        }
    }


    /**
     * Makes this actor to walking to specific point!
     */
    public final void moveToTarget()
    {
        byte direction;

        // X is closed first and then Y, giving an L-shaped route. When already on the target,
        // direction 2 is used.
        if (attrs[8] < this.targetX)
        {
            direction = 2;
        } else if (attrs[8] > this.targetX)
        {
            direction = 6;
        } else if (attrs[9] < this.targetY)
        {
            direction = 0;
        } else if (attrs[9] > this.targetY)
        {
            direction = 4;
        } else
        {
            direction = 2;
        }

        // Only a real change calls setDirection, so onActionChanged does not fire on every step.
        if (direction != attrs[14])
        {
            setDirection(direction);
        }

        stepTowardTarget(attrs[14]);

        // The actor stops after exactly four blocked steps or on reaching the target, then goes
        // idle facing endDirection.
        if (this.stuckCount == 4 || (attrs[8] == this.targetX && attrs[9] == this.targetY))
        {
            setAction((short) 0);
            setDirection(endDirection);

            removeFlags(512);

            if (hasFlags(2048))
            {
                if (this instanceof Hero)
                {
                    // After a boosted run the speed goes back to the walking speed.
                    this.stats[2] = this.stats[23];
                }else if(this instanceof Enemy)
                {
                    this.stats[2] = this.stats[20];
                }

                removeFlags(2048);
                --activeRuns;
            }
        }
    }


    /**
     * Makes this actor to walking to specific point!
     *
     * @param direction Direction of actor...
     */
    private final void stepTowardTarget(short direction)
    {
        short xC, yC;

        curX = xC = attrs[8];
        curY = yC = attrs[9];


        // free the own cell while testing
        byte cellMark = Stage.getCell( (byte) 2, xC, yC);
        Stage.setCell( (byte) 2, xC, yC, (byte) 0);



        advance(direction);

        // Overshoot is cut to the target: a step of 4 from x 98 toward 100 would reach 102 and
        // becomes 100. Only the four straight directions are clamped.
        switch (direction)
        {
            case 0:
            {
                if (curY > targetY)
                {
                    curY = this.targetY;
                }

                break;
            }
            case 2:
            {
                if (curX > targetX)
                {
                    curX = this.targetX;
                }

                break;
            }
            case 4:
            {
                if (curY < this.targetY)
                {
                    curY = this.targetY;
                }

                break;
            }
            case 6:
            {
                if (curX < this.targetX)
                {
                    curX = this.targetX;
                }

                break;
            }
        }


        // Only the destination point is tested. If blocked, the actor stays and one more stuck
        // step is counted; otherwise the bounds move together with the position.
        if (Stage.isBlocked(curX, curY))
        {
            ++stuckCount;
        } else
        {
            moveBounds(curX - xC, curY - yC);
            setPosition(curX, curY);
        }

        // Only the actor's own mark (its slot + 1) moves with it; a tank's mark it stood on stays.
        Stage.setCell( (byte) 2, cellMark == attrs[1] + 1 ? attrs[8] : xC, cellMark == attrs[1] + 1 ? attrs[9] : yC, cellMark);
    }


    /**
     * Has flag 128 or 256
     */
    public final boolean isCombatant()
    {
        return (hasFlags(128) || hasFlags(256));
    }


    /**
     * Has flag 32 or 64
     *
     * @return
     */
    public final boolean isSupport()
    {
        return (hasFlags(32) || hasFlags(64));
    }


    /* ====================================================================
     * ==== Particle Effects ====
     * ==================== */

    /**
     * Init and append an particle to certain scene
     *
     * @param x         Position x
     * @param y         Position y
     * @param xMove
     * @param yMove
     * @param xInc
     * @param yInc
     * @param needScale
     * @param color
     * @param timeLeft
     * @return the slot index, or -1 if all slots are used
     */
    public final int addParticle(short x, short y, int xMove, int yMove, int xInc, int yInc, boolean needScale, byte color, int timeLeft)
    {
        // Takes the first free slot of the 20. When all are used it returns -1 and adds nothing.
        for (int i = 0; i < effects.length; i++)
        {
            // use almost array only
            if (effects[i] == null)
            {
                effects[i] = new Particle(x, y, xMove, yMove, xInc, yInc, needScale, color, timeLeft);
                return i;
            }
        }

        return -1;
    }


    /**
     * Removing a particle effect with certain id
     *
     * @param id
     */
    public final void removeParticle(int id)
    {
        if (effects[id] != null)
        {
            effects[id] = null;
        }
    }


    /**
     * Drawing A particle effect on scene!
     *
     * @param g
     */
    public final void paintParticles(Graphics g, int offX, int offY, int timeInc)
    {
        for (int i = 0; i < effects.length; i++)
        {
            if (effects[i] != null)
            {
                // paint returning true means the particle is finished, and its slot is freed for
                // reuse.
                if (effects[i].paint(g, offX, offY, timeInc))
                {
                    removeParticle(i);
                }
            }
        }
    }


    /**
     * Find the nearest active target by distance (|dx| + |dy|)
     */
    public Actor findNearestTarget()
    {
        int nearest, distance;
        // Distance is |dx| + |dy|, so dx 30 and dy -40 give 70. Only distances below 10000
        // qualify, and null is returned when nothing qualifies.
        nearest = 10000;
        Actor target = null;
        Actor a = null;

        // Combatants (flag 128 or 256) search enemies, then monsters. Support actors (flag 32 or
        // 64) search friends. Any other actor gets null.
        if (this.isCombatant())
        {
            // searching enemy first
            for (int i = Game.enemies.length; --i >= 0;)
            {
                a = Game.enemies[i];


                if (a != null && a.isActive())
                {
                    distance = Math.abs(attrs[8] - a.attrs[8]) + Math.abs(attrs[9] - a.attrs[9]);

                    // Strict < keeps the first found on a tie: within a list the higher index
                    // wins, and enemies win over monsters.
                    if (distance < nearest)
                    {
                        nearest = distance;
                        target = a;
                    }

                }
            }

            // searching monster than
            for (int i = Game.monsterCount; --i >= 0;)
            {
                a = Game.actors[Game.monsterIndices[i]];


                if (a != null && a.isActive())
                {
                    distance = Math.abs(attrs[8] - a.attrs[8]) + Math.abs(attrs[9] - a.attrs[9]);

                    if (distance < nearest)
                    {
                        nearest = distance;
                        target = a;
                    }

                }
            }
        } else if (this.isSupport())
        {
            // searching an friend
            for (int i = Game.friendCount; --i >= 0;)
            {
                a = Game.actors[Game.friendIndices[i]];


                if (a != null && a.isActive())
                {
                    distance = Math.abs(attrs[8] - a.attrs[8]) + Math.abs(attrs[9] - a.attrs[9]);

                    if (distance < nearest)
                    {
                        nearest = distance;
                        target = a;
                    }

                }
            }
        } else
        {
            return null;
        }

        return target;
    }


    /* ====================================================================
     * ==== Destruction head effect ====
     * ==================== */
    public final void initDebris()
    {
        // Creates 0 to 14 pieces. With 0, the arrays are empty and updateDebris drops them on its
        // first call.
        int count = Math.abs(Draw.random.nextInt() % 15);
        debrisParams = new int[count][6];
        debris = new Particle[count];


        for (int i = 0; i < debrisParams.length; i++)
        {
            // Per piece: size 0–2, speed 10–19, speed change -2 to 0, start at the actor position,
            // angle 0–255.
            debrisParams[i][0] = Math.abs(Draw.random.nextInt() % 3);
            debrisParams[i][1] = 10 + Math.abs(Draw.random.nextInt() % 10);
            debrisParams[i][2] = -Math.abs(Draw.random.nextInt() % 3);
            debrisParams[i][3] = attrs[8];
            debrisParams[i][4] = attrs[9];
            debrisParams[i][5] = Math.abs(Draw.random.nextInt() % 256);

            byte anim = 0;
            // Size selects the sprite frame: 0 gives 92, 1 gives 90, 2 gives 91. updateDebris uses
            // the same table.
            switch (debrisParams[i][0])
            {
                case 0:
                {
                    anim = 92;
                    break;
                }
                case 1:
                {
                    anim = 90;
                    break;
                }
                case 2:
                {
                    anim = 91;
                    break;
                }
            }

            debris[i] = new Particle(Game.animPackIds[71], anim, debrisParams[i][3], debrisParams[i][4], 0, 0, false,
                    (byte) Math.abs(Draw.random.nextInt() % 100), 100);
        }
    }


    public final void updateDebris()
    {
        int count = 0;
        if (debris == null)
        {
            return;
        } else
        {
            for (int i = 0; i < debrisParams.length; i++)
            {
                if (debris[i] == null)
                {
                    ++count;
                } else
                {
                    // A negative change slows a piece while its speed is positive; a positive
                    // change would speed it up only below 20. A change of 0 keeps speed constant,
                    // so that piece lasts until its Particle reports done.
                    if (debrisParams[i][1] > 0 && debrisParams[i][2] < 0)
                    {
                        debrisParams[i][1] += debrisParams[i][2];
                    }

                    if (debrisParams[i][1] < 20 && debrisParams[i][2] > 0)
                    {
                        debrisParams[i][1] += debrisParams[i][2];
                    }

                    debrisParams[i][3] += Draw.deltaX(debrisParams[i][1], debrisParams[i][5]);
                    debrisParams[i][4] += Draw.deltaY(debrisParams[i][1], debrisParams[i][5]);

                    // Each update has a 10% chance to shrink a piece one size and switch its
                    // frame, keeping its color.
                    if (debrisParams[i][0] > 0 && Draw.chance(10, 100))
                    {
                        --debrisParams[i][0];

                        byte anim = 0;
                        switch (debrisParams[i][0])
                        {
                            case 0:
                            {
                                anim = 92;
                                break;
                            }
                            case 1:
                            {
                                anim = 90;
                                break;
                            }
                            case 2:
                            {
                                anim = 91;
                                break;
                            }
                        }

                        debris[i].reset(Game.animPackIds[71], anim, debrisParams[i][3], debrisParams[i][4], false, debris[i].color);

                    }

                    // A piece is removed once its speed is 0 or less.
                    if (debrisParams[i][1] <= 0)
                    {
                        debris[i] = null;
                    }
                }
            }

            // count holds only slots that were null when visited, so the array is dropped one
            // update after its last piece goes.
            if (count == debris.length)
            {
                debris = null;
            }

        }
    }


    public final void paintDebris(Graphics g)
    {
        // Updating first may set debris to null, which the test below handles.
        updateDebris();

        if (debris == null)
        {
            return;
        } else
        {
            for (int i = 0; i < debris.length; i++)
            {
                if (debris[i] != null)
                {
                    // World position minus camera gives the screen position. A true result from
                    // paint removes the piece.
                    if (debris[i].paint(g, debrisParams[i][3] - Game.cameraX, debrisParams[i][4] - Game.cameraY, 100))
                    {
                        debris[i] = null;
                    }
                }
            }

        }
    }
}
