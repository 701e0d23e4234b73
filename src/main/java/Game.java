/*
 * Game is the canvas that runs a fixed 60 ms loop on its own thread. Each tick reads input, then
 * advances either the battle or GameUi's menu screens, and asks for a repaint; tick and paint
 * share LOCK, so they never run at the same time. The settings and the star scores are kept in two
 * record stores. startLevel builds the stage and every unit from one LEVELS row. updateBattle then
 * moves the player, the shell, the units and the camera each tick, and ends the battle when the
 * player is finished or no hostile is left unfinished. The battle state lives in static fields
 * that GameUi, Actor and Hero read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: its loop, its states, the saved records and the battle.
 */
public final class Game extends Canvas implements Runnable
{
    /** States: the menus run (GameUi's screens), the battle runs, the battle menu is open */
    public static final byte  STATE_MENU = 1, STATE_BATTLE = 4, STATE_PAUSE = 5;
    /** One tick in ms */
    public static final int   TICK       = 60;

    /** Unit classes (attrs[0]) */
    public static final int   PLAYER = 0, SQUAD = 1, ALLY = 2, CIVILIAN = 3, SOLDIER = 4, UFO = 5, FORTRESS = 6;
    /** Type flags by class: 32 for the ones whose bounds block each other (the player's tank, fortresses) */
    public static final byte[] classFlags = { 32, 0, 0, 0, 0, 0, 32 };
    /** Animation pack by class; [71] is the effects pack */
    public static final short[] animPackIds = new short[72];
    /** Per class: energy, speed, attack power, attack range, attack delay, reload, run speed */
    private static final short[][] UNIT_STATS =
    {
        { 200, 3, 25, 160, 0, 12, 3 },
        { 80, 2, 0, 0, 0, 0, 4 },
        { 30, 2, 0, 0, 0, 0, 3 },
        { 20, 2, 0, 0, 0, 0, 3 },
        { 40, 1, 2, 24, 12, 0, 2 },
        { 60, 2, 3, 40, 15, 0, 3 },
        { 150, 0, 0, 0, 0, 0, 0 },
    };

    /**
     * One row a level: stage columns and rows, walls, squad tanks, hostile soldiers, UFOs,
     * fortresses, allied soldiers, civilians, air supports.
     */
    private static final byte[][] LEVELS =
    {
        { 30, 24, 2, 1, 3, 0, 1, 1, 2, 1 },
        { 32, 24, 3, 1, 4, 1, 1, 1, 2, 1 },
        { 34, 26, 3, 2, 5, 1, 1, 2, 2, 2 },
        { 36, 26, 4, 2, 5, 2, 1, 2, 3, 2 },
        { 36, 28, 4, 2, 6, 2, 2, 2, 3, 2 },
        { 38, 28, 5, 2, 6, 3, 2, 2, 3, 2 },
        { 40, 30, 5, 3, 7, 3, 2, 3, 3, 3 },
        { 40, 30, 6, 3, 7, 4, 2, 3, 4, 3 },
        { 42, 30, 6, 3, 8, 4, 3, 3, 4, 3 },
        { 44, 32, 7, 3, 8, 5, 3, 3, 4, 3 },
        { 46, 32, 7, 4, 9, 5, 3, 4, 4, 4 },
        { 48, 32, 8, 4, 10, 6, 3, 4, 5, 4 },
    };
    /** Per level, the units (indices into GameUi's unit names) that clearing it brings */
    private static final byte[][] NEW_UNITS =
    {
        { 0, 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6, 7 }, { 8 }, { 9 }, { 10, 11 }, { 12, 13 }, { 14, 15 }, { 16, 17 }
    };

    private static final String CONFIG = "RMS_CONFIG_1", PROGRESS = "RMS_GAME_1";
    /**
     * Filled in the static block with a copy of GameUi.starScores. resetProgress copies these back
     * after loadRecord has overwritten the live arrays.
     */
    private static final byte[][] INITIAL_STARS = new byte[GameUi.starScores.length][];

    /**
     * The shell moves SHOT_SPEED pixels a tick. An air support takes SUPPORT_POWER energy from
     * each hostile in view.
     */
    private static final int  SHOT_SPEED = 12, SUPPORT_POWER = 60;

    /**
     * Held by tick on the loop thread and by paint on the UI thread, so a frame never draws a
     * half-updated battle.
     */
    private static final Object LOCK = new Object();
    /**
     * run keeps looping only while this field holds its own thread, so clearing or replacing it
     * ends the old loop.
     */
    private static Thread     loop;
    public static byte        state;

    /**
     * These three values are what the config record stores.
     */
    public static boolean     soundOn = true, vibrationOn = true;
    public static int         difficulty;

    /**
     * The battle counters below are reset by startLevel and read by getResultScore.
     */
    public static int         currentLevel, sceneIndex;
    public static byte        levelPhase;
    public static int         gameTime;
    public static String      taskText;
    public static int         supportCount;
    public static int         soldiersKilled, ufosDestroyed, fortressesDestroyed, alliesLost, civiliansDead;

    /**
     * startLevel sets player and hero to the same object; hero is the Actor view of it.
     */
    public static Hero        player;
    public static Actor       hero;
    /**
     * actors holds every unit in spawn order, and an actor's index here is its attrs[1]. enemies
     * and squad are one array that registerActor fills with the player and the squad tanks.
     */
    public static Actor[]     actors = new Actor[0], enemies, squad;
    private static int        actorCount, enemyCount;
    public static int[]       monsterIndices, friendIndices;
    public static int         monsterCount, friendCount;
    /** The hostile the shots aim at */
    public static Actor       locked;
    /**
     * The top-left of the view in stage pixels, as set by moveCamera.
     */
    public static int         cameraX, cameraY;

    /** The player's shell: position, angle and ticks left to fly */
    private static int        shotX, shotY, shotAngle, shotLife;

    /**
     * For each level, one keyframe path per civilian, as built by fleePath. pathFrame is pathTick
     * / 3.
     */
    public static byte[][][]  pathData = new byte[LEVELS.length][][];
    public static int         pathFrame, pathTick;

    static
    {
        for (int i = 0; i < INITIAL_STARS.length; i++)
        {
            INITIAL_STARS[i] = new byte[GameUi.starScores[i].length];
            System.arraycopy(GameUi.starScores[i], 0, INITIAL_STARS[i], 0, INITIAL_STARS[i].length);
        }

        // Only rows 90, 91 and 92 are set: squares 4, 6 and 2 pixels wide, each one frame of one
        // tick.
        short[][] effects = new short[93][];
        effects[90] = new short[] { 0, 0, 4, 4, 1, 1 };
        effects[91] = new short[] { 0, 0, 6, 6, 1, 1 };
        effects[92] = new short[] { 0, 0, 2, 2, 1, 1 };
        String[] sheets = { "hero", "tank", "ally", "civilian", "soldier", "ufo", "fortress" };
        // Width and height pairs, one per sheet: 16x16 for hero and tank, 10x10 for ally, civilian
        // and soldier, 20x12 for ufo and 32x32 for fortress.
        int[] sizes = { 16, 16, 16, 16, 10, 10, 10, 10, 10, 10, 20, 12, 32, 32 };
        // Slot 0 holds the effects pack and slot i + 1 holds sheet i, so animPackIds[cls] is cls +
        // 1 for the seven classes.
        Actor.animPacks = new AnimationPack[sheets.length + 1];
        Actor.animPacks[0] = new AnimationPack("/bin/effects.png", effects);
        for (int i = 0; i < sheets.length; i++)
        {
            // five anims, one for each action 0-4, of two frames
            short[][] anims = new short[5][];
            for (int a = 0; a < anims.length; a++)
                anims[a] = new short[] { 0, 0, (short) sizes[i * 2], (short) sizes[i * 2 + 1], 2, 4 };
            Actor.animPacks[i + 1] = new AnimationPack("/bin/" + sheets[i] + ".png", anims);
            animPackIds[i] = (short) (i + 1);
        }
    }


    public Game()
    {
        setFullScreenMode(true);
        // loadRecord opens the store without creating it, so it is only called when the store
        // exists.
        if (hasRecord(CONFIG))
            loadRecord(CONFIG, 1);
        GameUi.loadImages(0);
        GameUi.pushScreen(0);
        state = STATE_MENU;
        Sound.play();
    }


    /* ====================================================================
     * ==== Loop ====
     * ==================== */

    public void start()
    {
        // A new thread is made on each start, since startApp calls this again after every pause.
        loop = new Thread(this);
        loop.start();
    }


    /** Ends the loop after its current tick */
    public void stop()
    {
        // Clearing loop first makes run leave its while test after the current tick. Calling join
        // from the loop thread itself would wait forever, so that case is skipped.
        Thread t = loop;
        loop = null;
        if (t != null && t != Thread.currentThread())
        {
            try
            {
                t.join();
            } catch (InterruptedException e)
            {
            }
        }
    }


    public void run()
    {
        while (loop == Thread.currentThread())
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // This keeps a steady 60 ms tick: for example, 45 ms of work leaves a 15 ms sleep. If
            // the work took longer than a tick, there is no sleep at all. repaint only queues a
            // paint for the UI thread.
            long wait = TICK - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                } catch (InterruptedException e)
                {
                }
            }
        }
    }


    public static void tick()
    {
        synchronized (LOCK)
        {
            // The input state is refreshed once a tick, before either branch reads it.
            Input.update();
            if (state == STATE_BATTLE)
                updateBattle();
            else
                GameUi.tick();
        }
    }


    public void paint(Graphics g)
    {
        synchronized (LOCK)
        {
            // The whole 240x320 screen is cleared on each paint, so nothing from the last frame
            // shows through.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setFont(Text.bodyFont);
            if (state == STATE_BATTLE)
                drawBattle(g);
            else
                GameUi.drawScreenStack(g);
        }
    }


    protected void keyPressed(int keyCode)
    {
        // Key codes are turned into the bit masks that Input tests.
        Input.press(Input.maskOf(keyCode));
    }


    protected void keyReleased(int keyCode)
    {
        Input.release(Input.maskOf(keyCode));
    }


    public static void setState(byte s)
    {
        state = s;
    }


    public static void exitApp()
    {
        // loop is cleared before destroyApp, so the stop inside destroyApp finds no thread to join
        // and the loop ends after this tick.
        loop = null;
        CMIDlet.instance.destroyApp(true);
        CMIDlet.instance.notifyDestroyed();
    }


    /* ====================================================================
     * ==== Records ====
     * ==================== */

    /** RMS_CONFIG_1 holds the settings, RMS_GAME_1 the stars of every level */
    public static void saveRecord(String name, int id)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The config record is 3 bytes: sound, vibration and difficulty. The progress record
            // is every star array written one after another.
            if (name.equals(CONFIG))
            {
                out.writeBoolean(soundOn);
                out.writeBoolean(vibrationOn);
                out.writeByte(difficulty);
            } else
            {
                for (int i = 0; i < GameUi.starScores.length; i++)
                    out.write(GameUi.starScores[i]);
            }
            byte[] data = bytes.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Record ids start at 1. On the first save the store has 0 records, which is fewer
            // than 1, so the data is added and becomes record 1; later saves replace that record.
            if (rs.getNumRecords() < id)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e)
        {
            System.out.println("saveRecord() Error " + name + " " + e);
        }
    }


    public static void loadRecord(String name, int id)
    {
        try
        {
            // With create set to false, a missing store throws. The error is printed and the
            // current values stay as they are.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            rs.closeRecordStore();
            if (name.equals(CONFIG))
            {
                soundOn = in.readBoolean();
                vibrationOn = in.readBoolean();
                difficulty = in.readByte();
            } else
            {
                // readFully needs each array's full length, so a shorter record throws part way,
                // leaving the arrays read so far already replaced.
                for (int i = 0; i < GameUi.starScores.length; i++)
                    in.readFully(GameUi.starScores[i]);
            }
        } catch (Exception e)
        {
            System.out.println("loadRecord() Error " + name + " " + e);
        }
    }


    public static void deleteRecord(String name)
    {
        try
        {
            // A missing store throws here, and that exception is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e)
        {
        }
    }


    private static boolean hasRecord(String name)
    {
        // listRecordStores returns null when the MIDlet has no stores, hence the null test in the
        // loop.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
        {
            if (names[i].equals(name))
                return true;
        }
        return false;
    }


    /** [0]: a game record exists */
    public static boolean[] getSaveFlags()
    {
        return new boolean[] { hasRecord(PROGRESS) };
    }


    /** The stars as they are before any level is played */
    public static void resetProgress()
    {
        for (int i = 0; i < INITIAL_STARS.length; i++)
            System.arraycopy(INITIAL_STARS[i], 0, GameUi.starScores[i], 0, INITIAL_STARS[i].length);
    }


    /* ====================================================================
     * ==== Battle ====
     * ==================== */

    public static void startLevel(int id)
    {
        byte[] row = LEVELS[id];
        // Take level 0 as an example: 30 columns, 24 rows, mid 12.
        int cols = row[0], rows = row[1], mid = rows / 2;
        currentLevel = sceneIndex = id;
        GameUi.loadImages(1);

        Stage.init(cols, rows);
        // For level 0 the step is (30 - 18) / 2 = 6, so the walls stand at columns 8 and 14.
        int step = (cols - 18) / row[2];
        for (int i = 0; i < row[2]; i++)
        {
            // wall 0 stands right before the player's tank, the others across the field
            int top = i % 2 == 0 ? mid - 2 : 2 + (i * 3) % (rows - 8);
            for (int r = top; r < top + 5; r++)
                Stage.setCell( (byte) 1, (8 + i * step) * 16, r * 16, (byte) 1);
        }

        // One for the player, plus row[3] to row[8]; the air supports are not units. For level 0
        // that is 1 + 1 + 3 + 0 + 1 + 1 + 2 = 9.
        int total = 1;
        for (int i = 3; i < 9; i++)
            total += row[i];
        actors = new Actor[total];
        squad = enemies = new Actor[1 + row[3]];
        monsterIndices = new int[total];
        friendIndices = new int[total];
        // The counts start from 0, so this level's indices begin at 0.
        actorCount = enemyCount = monsterCount = friendCount = 0;
        pathData[id] = new byte[row[8]][];

        hero = player = (Hero) spawn(new Hero(), PLAYER, 4, mid, 0);
        for (int k = 0; k < row[3]; k++)
            spawn(new Hero(), SQUAD, 2, 2 + 3 * k, 0);
        for (int k = 0; k < row[7]; k++)
            spawn(new Hero(), ALLY, 5, 2 + 3 * k, 32);
        for (int k = 0; k < row[8]; k++)
        {
            // civilians flee from the middle toward the player's side along a path
            Actor a = spawn(new Hero(), CIVILIAN, 9 + step, 3 + 4 * k, 64);
            pathData[id][k] = fleePath(a.attrs[8], a.attrs[9], 6 * 16 + 8);
            // pathIndex ties the civilian to its path in pathData[id][k], and updateBattle keeps
            // updating a unit that has one.
            a.pathIndex = k;
        }
        for (int k = 0; k < row[4]; k++)
            spawn(new Enemy(), SOLDIER, cols - 6 - (k % 3) * 2, 2 + (k * 5) % (rows - 4), 128);
        for (int k = 0; k < row[5]; k++)
            spawn(new Enemy(), UFO, cols - 4, 3 + (k * 7) % (rows - 6), 256);
        for (int k = 0; k < row[6]; k++)
            spawn(new Building(), FORTRESS, cols - 3, (k + 1) * rows / (row[6] + 1), 256);

        soldiersKilled = ufosDestroyed = fortressesDestroyed = alliesLost = civiliansDead = 0;
        gameTime = pathTick = pathFrame = shotLife = 0;
        Hero.planeCharge = 0;
        supportCount = row[9];
        locked = null;
        // The brief includes the soldier, UFO and fortress counts from the level row.
        taskText = "\u6d88\u706d\u6240\u6709\u654c\u4eba\uff1a\u58eb\u5175" + row[4] + "\u540d\uff0c\u98de\u789f" + row[5]
                + "\u67b6\uff0c\u8981\u585e" + row[6] + "\u5ea7\u3002\u4fdd\u62a4\u53cb\u519b\u548c\u5e02\u6c11\uff01";
        // levelPhase 0 holds the fight until a key is pressed.
        showTask();
        // The camera is placed before the first battle frame is painted.
        moveCamera();
        state = STATE_BATTLE;
        Sound.play();
    }


    /** Back to the menus; the caller opens level select */
    public static void quitBattle()
    {
        state = STATE_MENU;
    }


    /** Creates a unit of class cls in cell col, row with the side flags given */
    private static Actor spawn(Actor a, int cls, int col, int row, int flags)
    {
        short[] attrs = new short[15];
        attrs[0] = (short) cls;
        // Flag 16 marks a unit that is on the field: updateBattle updates it and drawBattle paints
        // it while the flag is set.
        attrs[2] = (short) (flags | 8 | 16);
        attrs[5] = (short) (cls >= SOLDIER ? 0 : -1);
        attrs[6] = animPackIds[cls];
        // Units sit at the centre of their 16-pixel cell. For example, column 4, row 12 gives 72,
        // 200.
        attrs[8] = (short) (col * 16 + 8);
        attrs[9] = (short) (row * 16 + 8);

        short[] s = UNIT_STATS[cls];
        // hostiles get tougher with the difficulty
        int scale = cls >= SOLDIER ? 2 + difficulty : 2;
        a.stats = new short[25];
        // stats[0] is the energy left and stats[1] the full energy, which getResultScore uses as
        // the base of the percentage.
        a.stats[0] = a.stats[1] = (short) (s[0] * scale / 2);
        a.stats[2] = a.stats[20] = a.stats[23] = s[1];
        a.stats[3] = (short) (s[2] * scale / 2);
        a.stats[4] = s[3];
        a.stats[5] = s[4];
        // fire compares reloadTime against stats[8], so the player fires once every 12 ticks at
        // most.
        a.stats[8] = s[5];
        a.stats[21] = a.stats[24] = s[6];
        a.pathIndex = -1;
        a.setup(attrs);
        if (holdsCell(cls))
            Stage.setCell( (byte) 2, attrs[8], attrs[9], (byte) (attrs[1] + 1));
        return a;
    }


    /** Tanks and fortresses hold their cell on the occupancy layer */
    private static boolean holdsCell(int cls)
    {
        // These are classes 0, 1 and 6.
        return cls <= SQUAD || cls == FORTRESS;
    }


    /** Keyframes: from x, y at frame 0 to toX at frame 24, where the path ends at frame 25 */
    private static byte[] fleePath(int x, int y, int toX)
    {
        int[][] keys = { { 0, x, 0 }, { 24, toX, 0 }, { 25, toX, 8 } };
        // Each keyframe takes 9 bytes: byte 1 is the frame, byte 2 is set to 1, bytes 4 and 5 hold
        // x and bytes 6 and 7 hold y, both big-endian as readShort decodes them, and byte 8 is the
        // key's third value. Bytes 0 and 3 stay 0. Since y never changes, civilians move only
        // sideways.
        byte[] path = new byte[keys.length * 9];
        for (int i = 0; i < keys.length; i++)
        {
            int o = i * 9;
            path[o + 1] = (byte) keys[i][0];
            path[o + 2] = 1;
            path[o + 4] = (byte) (keys[i][1] >> 8);
            path[o + 5] = (byte) keys[i][1];
            path[o + 6] = (byte) (y >> 8);
            path[o + 7] = (byte) y;
            path[o + 8] = (byte) keys[i][2];
        }
        return path;
    }


    public static void registerActor(Actor a)
    {
        // The index goes into attrs[1], which switchLock uses to resume after the locked unit.
        // Hostiles land only in actors.
        a.attrs[1] = (short) actorCount;
        actors[actorCount] = a;
        switch (a.attrs[0])
        {
            case PLAYER:
            case SQUAD:
                enemies[enemyCount++] = a;
                friendIndices[friendCount++] = actorCount;
                break;
            case ALLY:
            case CIVILIAN:
                monsterIndices[monsterCount++] = actorCount;
                break;
        }
        ++actorCount;
    }


    /** Shows an action's anim: 0 idle, 1 walk (also chase), 2 attack, 3 hit, 4 dead */
    public static void showAction(Actor a)
    {
        short action = a.attrs[3];
        // Actions 0 to 4 show their own anim, action 6 shows anim 1, and any other action above 4
        // shows anim 0. For example, action 5 shows 0.
        a.setAnimIndex(action == 6 ? 1 : action > 4 ? 0 : action);
    }


    /** |dx| + |dy|, as findNearestTarget measures */
    public static int distance(Actor a, Actor b)
    {
        // For example, dx 30 and dy 40 give 70.
        return Math.abs(a.attrs[8] - b.attrs[8]) + Math.abs(a.attrs[9] - b.attrs[9]);
    }


    private static void showTask()
    {
        levelPhase = 0;
        // The brief's text starts scrolling from the top again.
        GameUi.scrollOffset = 0;
        Text.scrollDelay = 0;
    }


    public static boolean isPathPaused()
    {
        // Paths stand still outside the battle and while the brief is shown.
        return state != STATE_BATTLE || levelPhase == 0;
    }


    private static void updateBattle()
    {
        if (levelPhase == 0)
        {
            // the task shows: a key starts the fight
            if (Input.isAnyKeyPressed())
                levelPhase = 1;
            return;
        }
        // Pausing returns before any unit moves, so the battle resumes exactly where it stopped.
        if (Input.isKeyPressed(65536))
        {
            state = STATE_PAUSE;
            GameUi.pushScreen(7);
            return;
        }
        if (Input.isKeyPressed(131072))
        {
            showTask();
            return;
        }
        if (Input.isKeyPressed(64))
            GameUi.panelOpenB = !GameUi.panelOpenB;
        if (Input.isKeyPressed(16))
            switchLock();
        if (Input.isKeyPressed(32))
            callSupport();

        // gameTime counts only ticks of actual fighting, and the score loses a point for every 10
        // seconds of it.
        ++gameTime;
        if (Hero.planeCharge < Hero.planeChargeMax)
            ++Hero.planeCharge;
        // The player moves before firing, so the shell starts from the new position.
        movePlayer();
        if (Input.isKeyPressed(262144))
            fire();

        boolean hostilesLeft = false;
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // a unit hidden by its path still follows it
            if (!a.hasFlags(16) && a.pathIndex < 0)
                continue;
            if (a.isFinished())
            {
                // a destroyed unit leaves the field a little later
                if (++a.actionTime > 10)
                    a.removeFlags(16);
            } else
            {
                a.update();
            }
            hostilesLeft |= a.attrs[0] >= SOLDIER && !a.isFinished();
        }
        if (shotLife > 0)
        {
            // deltaX and deltaY truncate, so a 12-pixel step at an angle can come out a pixel
            // short.
            shotX += Draw.deltaX(SHOT_SPEED, shotAngle);
            shotY += Draw.deltaY(SHOT_SPEED, shotAngle);
            --shotLife;
        }
        ++pathTick;
        // The flee paths end at frame 25, which is about 75 ticks, or 4.5 seconds.
        pathFrame = pathTick / 3;
        moveCamera();

        // A loss is checked before a win, so if the player falls on the same tick as the last
        // hostile, the level is lost.
        if (player.isFinished())
        {
            // lost: back to level select
            GameUi.loadImages(0);
            quitBattle();
            GameUi.pushScreen(1);
        } else if (!hostilesLeft)
        {
            state = STATE_MENU;
            GameUi.pushScreen(13);
        }
    }


    private static void movePlayer()
    {
        // up, down, left, right held -> direction (0 +y, 2 +x, 4 -y, 6 -x, odd ones between)
        final byte[] dirs = { -1, 4, 0, -1, 6, 5, 7, -1, 2, 3, 1, -1, -1, -1, -1, -1 };
        // The held keys form a 4-bit index. For example, up and right give 1 | 8 = 9, which is
        // direction 3. Opposite keys, as in index 3 or 12, give -1, and the tank does not move.
        int dir = dirs[(Input.isKeyDown(1) ? 1 : 0) | (Input.isKeyDown(2) ? 2 : 0) | (Input.isKeyDown(4) ? 4 : 0)
                | (Input.isKeyDown(8) ? 8 : 0)];
        if (dir < 0 || player.isFinished())
            return;

        // setDirection runs only when the direction changes; the tank steps every tick that a
        // direction is held.
        if (dir != hero.attrs[14])
            hero.setDirection( (short) dir);
        hero.stepDirection(dir);
    }


    private static void fire()
    {
        if (player.reloadTime < player.stats[8])
            return;

        player.reloadTime = 0;
        shotX = hero.attrs[8];
        shotY = hero.attrs[9];
        // The lock is chosen again when none is set, when the locked unit is no longer active, or
        // when it is out of range.
        if (locked == null || !locked.isActive() || distance(hero, locked) > player.stats[4])
            lockNearest();
        // With no hostile left, the shell flies the way the tank faces.
        shotAngle = locked != null ? Draw.angle(locked.attrs[8] - shotX, locked.attrs[9] - shotY) : Actor.angleCode(
                hero.attrs[14], 8);
        // With the player's range of 160, the shell lives 160 / 12 = 13 ticks and flies 156
        // pixels.
        shotLife = player.stats[4] / SHOT_SPEED;
        burst(shotX, shotY, 4);
    }


    /** Dot particles thrown from x, y */
    private static void burst(int x, int y, int count)
    {
        for (int i = 0; i < count; i++)
        {
            // nextInt() % 3 ranges over -2 to 2, so the dots scatter in every direction.
            hero.addParticle( (short) x, (short) y, Draw.random.nextInt() % 3, Draw.random.nextInt() % 3, 0, 0, true,
                    (byte) i, 6 + i);
        }
    }


    /** Sets a.hit when the player's shell reaches a; the shell is spent */
    public static void checkHeroHit(Actor a)
    {
        // The shell's box spans 2 pixels each way from its centre. The first unit it meets takes
        // the hit, and the shell stops there.
        if (shotLife > 0
                && Draw.intersects(new short[] { (short) (shotX - 2), (short) (shotY - 2), (short) (shotX + 2),
                        (short) (shotY + 2) }, a.getHitBox()))
        {
            a.hit = true;
            shotLife = 0;
            burst(shotX, shotY, 8);
        }
    }


    /** Takes energy from a; at 0 it is destroyed and counted */
    public static void damage(Actor a, int amount)
    {
        a.addEnergy(-amount);
        a.alertTime = 30;
        // Only the player's tank shakes the phone, and only while vibration is on.
        if (a == hero && vibrationOn)
            GameUi.vibrate(200);
        // A unit that is already finished returns here, so it is never counted or cleared twice.
        if (a.stats[0] > 0 || a.isFinished())
            return;

        a.setAction( (short) 4);
        a.actionTime = 0;
        a.initDebris();
        if (holdsCell(a.attrs[0]))
            Stage.setCell( (byte) 2, a.attrs[8], a.attrs[9], (byte) 0);
        switch (a.attrs[0])
        {
            case SOLDIER:
                ++soldiersKilled;
                break;
            case UFO:
                ++ufosDestroyed;
                break;
            case FORTRESS:
                ++fortressesDestroyed;
                break;
            case SQUAD:
            case ALLY:
                ++alliesLost;
                break;
            case CIVILIAN:
                ++civiliansDead;
                break;
        }
    }


    /** Locks the next hostile still fighting, after the one locked now */
    private static void switchLock()
    {
        // The search starts after the locked unit's index and wraps around. For example, with 9
        // actors and index 8 locked, it checks 0 first. If only the locked hostile is active, it
        // is found again last.
        int from = locked == null ? 0 : locked.attrs[1] + 1;
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[(from + i) % actors.length];
            if (a.attrs[0] >= SOLDIER && a.isActive())
            {
                locked = a;
                return;
            }
        }
        locked = null;
    }


    /** Locks the nearest hostile still fighting, or none */
    private static void lockNearest()
    {
        locked = null;
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            // The strict < keeps the earlier unit on a tie.
            if (a.attrs[0] >= SOLDIER && a.isActive() && (locked == null || distance(hero, a) < distance(hero, locked)))
                locked = a;
        }
    }


    /** With a full charge and a support left, the plane hits every hostile in view */
    private static void callSupport()
    {
        if (Hero.planeCharge < Hero.planeChargeMax || supportCount <= 0)
            return;

        Hero.planeCharge = 0;
        --supportCount;
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            int x = a.attrs[8] - cameraX, y = a.attrs[9] - cameraY;
            // Only hostiles whose centre lies on the 240x320 view are hit. At difficulty 0, a
            // soldier's 40 energy falls to one strike, but at difficulty 2 its 80 does not.
            if (a.attrs[0] >= SOLDIER && a.isActive() && x >= 0 && x < 240 && y >= 0 && y < 320)
            {
                damage(a, SUPPORT_POWER);
                burst(a.attrs[8], a.attrs[9], 6);
            }
        }
    }


    private static void moveCamera()
    {
        // The camera keeps the hero at the screen centre, held between 0 and the stage's far edge.
        // For example, hero x 72 gives -48, which is raised to 0.
        cameraX = Math.max(0, Math.min(hero.attrs[8] - 120, Stage.width - 240));
        cameraY = Math.max(0, Math.min(hero.attrs[9] - 160, Stage.height - 320));
    }


    private static void drawBattle(Graphics g)
    {
        g.setColor(0x4A6030);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x707070);
        // The loops start on the cell grid. For example, cameraX 37 starts at x 32, which is drawn
        // at -5.
        for (int y = cameraY & ~15; y < cameraY + 320; y += 16)
        {
            for (int x = cameraX & ~15; x < cameraX + 240; x += 16)
            {
                if (Stage.getCell( (byte) 1, x, y) != 0)
                    g.fillRect(x - cameraX, y - cameraY, 16, 16);
            }
        }

        // Bodies and debris are drawn in a first pass, and markers and bars in a second, so the
        // markers sit above every body. Debris is drawn even for units that have left the field.
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            if (a.hasFlags(16))
                a.paint(g, a.attrs[8] - cameraX, a.attrs[9] - cameraY);
            a.paintDebris(g);
        }
        for (int i = 0; i < actors.length; i++)
        {
            Actor a = actors[i];
            if (a.hasFlags(16))
            {
                a.paintMarker(g, a.attrs[8] - cameraX, a.attrs[9] - cameraY);
                a.paintEnergyBar(g, a.attrs[8] - cameraX, a.attrs[9] - cameraY);
            }
        }
        if (locked != null && locked.isActive())
        {
            g.setColor(0x00FF00);
            g.drawRect(locked.attrs[8] - cameraX - 12, locked.attrs[9] - cameraY - 12, 24, 24);
        }
        if (shotLife > 0)
        {
            g.setColor(0xFFFF80);
            g.fillRect(shotX - cameraX - 2, shotY - cameraY - 2, 4, 4);
        }
        hero.paintParticles(g, -cameraX, -cameraY, 100);

        // The HUD comes next, and the brief is drawn on top of it while levelPhase is 0.
        GameUi.drawScreen(g, 0);
        if (levelPhase == 0)
            GameUi.drawTaskBrief(g, taskText);
    }


    /** A marker over a unit: 78 a hostile, 76 a civilian; its tip at x, y */
    public static void drawMarker(Graphics g, int id, int x, int y)
    {
        g.setColor(id == 78 ? 0xFF3030 : 0xFFE040);
        // The triangle is 8 pixels wide and stands above the point.
        g.fillTriangle(x - 4, y - 9, x + 4, y - 9, x, y - 2);
    }


    /** A region of img; a null image draws nothing */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform)
    {
        if (img != null)
            g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }


    /** Big-endian short */
    public static short readShort(byte hi, byte lo)
    {
        // Masking stops sign extension. For example, hi 1 and lo (byte) 200 give 256 + 200 = 456;
        // without the mask, lo would read as -56 and spoil the high bits.
        return (short) ( ( (hi & 0xFF) << 8) | (lo & 0xFF));
    }


    /* ====================================================================
     * ==== Results ====
     * ==================== */

    /** Energy left, kills, losses, time and difficulty */
    public static int getResultScore()
    {
        // For example, full energy gives 100, 3 soldiers add 30 and 1 fortress adds 30, while 1000
        // ticks cost 1000 * 60 / 10000 = 6. At difficulty 0 the score is 154.
        return player.stats[0] * 100 / player.stats[1] + 10 * soldiersKilled + 20 * ufosDestroyed + 30
                * fortressesDestroyed - 20 * alliesLost - 30 * civiliansDead - gameTime * TICK / 10000 + 25 * difficulty;
    }


    /** 0-3 stars */
    public static int calcStars(int score)
    {
        // A score of 154 earns 3 stars, and 99 earns 1.
        return score >= 150 ? 3 : score >= 100 ? 2 : score >= 50 ? 1 : 0;
    }


    /** [0]: the units that clearing the current level brings */
    public static byte[][] getNewUnits()
    {
        // currentLevel picks the row of NEW_UNITS, wrapped as the single entry [0].
        return new byte[][] { NEW_UNITS[currentLevel] };
    }
}
