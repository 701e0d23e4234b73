/*
 * Runs the menu screens and the in-battle HUD of a 240x320 MIDP game from a binary UI description.
 * At class load, loadUiData reads the sub-image and frame tables, and buildFrameIndex turns the
 * marker parts of each frame into screen rects keyed by a packed group/state/frame number, which
 * the screen drawers fetch through getFrameRects. Screens are ids on a fixed stack changed by
 * pushScreen and popScreen; tick runs the update method of the top screen only, while
 * drawScreenStack draws every stacked screen from bottom to top so later ones overlay earlier
 * ones. Menu cursors are small byte arrays (3-byte menu states and 7-byte pagers) stepped by
 * shared key-polling helpers, and the images array must hold the set from loadImages that the
 * active screens draw from. drawScreen separately draws the battle HUD panels and slides them a
 * few pixels per call.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rects passed around here are int[5] arrays {id, x, y, width, height} in screen pixels, and frame
 * keys pack (group << 16) | (state << 8) | frame, so 524290 is group 8, state 0, frame 2.
 */
public final class GameUi {
    /**
     * Incremented after each image of set 1 loads, so the error message in loadImages shows how
     * far that set got before the exception.
     */
    public static int loadedCount = 0;
    public static String uiDataPath = "/bin/uidata.bin";

    /**
     * One entry per sub-image as read from the data file: index 0 is the images slot (negative
     * marks a layout rect instead of a picture), 1 to 4 the source region, and an optional index 5
     * the transform passed to Game.drawRegion.
     */
    public static short[][] subImageTable;
    /**
     * Indexed [group][state][frame]; each frame is a flat list of (subImageId, dx, dy) triples
     * whose offsets are measured from the centre of the rect the frame is drawn into.
     */
    public static short[][][][] frameTable;
    /**
     * Maps the decimal string of a packed frame key to that frame's int[][] rects; frames without
     * marker parts get no entry, so lookups for them return null.
     */
    private static Hashtable keyedFrames; // populated at startup

    /**
     * Shared counter for drawAnimFrame; pollPagerKeys and resetFrameIndex set it to 0 so a
     * play-once animation restarts when a cursor moves or the main menu is entered.
     */
    public static int frameIndex = 0;
    /**
     * Its centre is (120, 160), the same point buildFrameIndex adds to marker offsets, so frames
     * drawn with this rect line up with their indexed rects.
     */
    private static final int[] fullScreenRect = {0, 0, 0, 240, 320};
    /**
     * Vertical text offset passed to wrapText by the help, about, story and task-brief screens;
     * pushScreen zeroes it.
     */
    public static int scrollOffset = 0;
    /**
     * Slot numbers are fixed per picture: loadImages fills a subset, and sub-image index 0 picks
     * the slot.
     */
    public static Image[] images = new Image[25];

    private static int prevScreen, currentScreen;
    /**
     * Holds 15 entries with -1 marking an empty slot, so no more than 15 screens may be stacked at
     * once.
     */
    private static int[] screenStack = new int[15];
    /**
     * -1 when no screen is active; otherwise the index of the current screen in screenStack.
     */
    private static int stackTop = -1;
    /**
     * Calls to tick since the last pushScreen; drawResults uses it to count the statistics up one
     * per frame.
     */
    public static int tickCount;

    private static final String[] tagNames;
    private static byte[] pagerState;

    private static boolean showRestartDialog, showExitDialog, showInfoDialog;
    public static byte[] mainMenuState;
    private static final String[] mainMenuItems;
    private static final String[] dialogTexts;
    private static final String[] exitTexts;
    private static final String[] buttonLabels;

    /**
     * Best star count per level, laid out like levelIds; -1 means never completed, and the first
     * level starts at 0 so it counts as reached.
     */
    public static byte[][] starScores;
    /**
     * Level ids per row; level select shows only the first three rows, and row 4 is set to zeros
     * in starScores when lastLevel is beaten with a better score.
     */
    public static final byte[][] levelIds;
    /**
     * Id at levelIds[2][3]; finishing it leads to the story screen instead of back to level
     * select.
     */
    public static byte lastLevel;

    private static boolean showLevelDialog;
    private static final String[][] levelNames;
    private static final String[] chapterNames;
    private static final String[] levelMessages;

    /**
     * Horizontal menu state choosing the chapter shown in level select.
     */
    private static byte[] levelSelectState;
    /**
     * One 7-byte pager per chapter holding that chapter's level cursor.
     */
    private static byte[][] levelPagerStates;
    private static int selectedChapter;

    public static int numberTarget;
    public static byte numberDirection;
    /**
     * Six buffers, least significant digit first; setNumber writes element 0 of each.
     */
    public static int[][] digitBuffers;

    private static final String[] settingsTitles, soundOptions, vibrateOptions, difficultyNames;
    private static byte[] settingsMenuState, soundState, vibrateState, difficultyState;

    private static final String[] helpText;
    private static final String[] aboutText;
    private static final String[] pauseItems;
    private static final String[] exitItems;
    private static byte[] pauseMenuState;
    private static boolean showPauseExitMenu;

    private static boolean showBattleResult;
    private static final String[] statLabels;
    private static final String[] unitNames;
    private static final String[] statTitles;

    private static int earnedStars;
    private static Vector resultMessages;
    private static boolean statsFresh;
    public static int resultIndex;

    public static boolean showEnergyBars = true;
    /**
     * Visibility of panels A, B and D, in that order; panel C has no flag and its layer is drawn
     * at every offset.
     */
    public static boolean[] panelVisible;
    /**
     * Each panel has an open flag and a slide distance in pixels; drawScreen moves the distance 3
     * pixels per call towards 0 when open and towards the panel's limit (80, 50, 36, 45) when
     * closed.
     */
    public static boolean panelOpenA;
    private static byte slideOffsetA;
    public static boolean panelOpenB;
    private static byte slideOffsetB;
    public static boolean panelOpenC;
    private static byte slideOffsetC;
    public static boolean panelOpenD;
    private static byte slideOffsetD;

    static {
        // Must run before buildFrameIndex, which reads the tables this fills.
        loadUiData();
        currentScreen = -1;
        prevScreen = -1;
        for (int i = screenStack.length - 1; i >= 0; i--) {
            screenStack[i] = -1;
        }
        buildFrameIndex();
        tagNames = new String[]{"xx", "yy"};
        pagerState = new byte[3];
        setPagerState(pagerState, tagNames.length, 0);
        mainMenuItems = new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
        dialogTexts = new String[]{"\u8b66\u544a\uff01", "\u5f00\u59cb\u65b0\u6e38\u620f\u4f1a\u5220\u9664\u5b58\u6863\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "\u5f53\u524d\u6ca1\u6709\u5b58\u50a8\u8bb0\u5f55\uff01"};
        exitTexts = new String[]{"\u9000\u51fa\uff01", "\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f"};
        buttonLabels = new String[]{"\u786e\u5b9a", "\u8fd4\u56de", "\u53d6\u6d88"};
        mainMenuState = new byte[3];
        setPagerState(mainMenuState, mainMenuItems.length, 1);
        starScores = new byte[][]{{0, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1}};
        levelIds = new byte[][]{{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15},
                {16, 17, 18, 19, 20, 21, 22, 23}};
        lastLevel = 11;
        levelNames = new String[][]{new String[]{"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173"}, new String[]{"\u7b2c\u4e94\u5173", "\u7b2c\u516d\u5173", "\u7b2c\u4e03\u5173", "\u7b2c\u516b\u5173"}, new String[]{"\u7b2c\u4e5d\u5173", "\u7b2c\u5341\u5173", "\u7b2c\u5341\u4e00\u5173", "\u7b2c\u5341\u4e8c\u5173"}};
        chapterNames = new String[]{"\u7b2c\u4e00\u7ae0 \u9632\u5b88\u53cd\u51fb", "\u7b2c\u4e8c\u7ae0 \u7edd\u5730\u53cd\u653b", "\u7b2c\u4e09\u7ae0 \u80dc\u5229\u65d7\u5e1c"};
        levelMessages = new String[]{"\u6218\u5f79\u5df2\u6fc0\u6d3b\uff01", "\u4efb\u52a1\u672a\u6fc0\u6d3b\uff01"};
        levelSelectState = new byte[3];
        setPagerState(levelSelectState, chapterNames.length, 0);
        // Each pager starts with zero items; resetLevelPages later sizes it to the chapter's four
        // levels.
        levelPagerStates = new byte[chapterNames.length][];
        for (int chapter = 0; chapter < chapterNames.length; chapter++) {
            levelPagerStates[chapter] = new byte[7];
            initPager(levelPagerStates[chapter], 0, 4, (byte) -1, (byte) 2);
        }
        digitBuffers = new int[6][2];
        settingsTitles = new String[]{"\u97f3\u4e50\u8bbe\u7f6e", "\u9707\u52a8\u8bbe\u7f6e"};
        soundOptions = new String[]{"\u5f00", "\u5173"};
        vibrateOptions = new String[]{"\u5f00", "\u5173"};
        difficultyNames = new String[]{"\u7b80\u5355", "\u4e00\u822c", "\u56f0\u96be"};
        settingsMenuState = new byte[3];
        setPagerState(settingsMenuState, settingsTitles.length, 1);
        soundState = new byte[3];
        setPagerState(soundState, soundOptions.length, 0);
        vibrateState = new byte[3];
        setPagerState(vibrateState, vibrateOptions.length, 0);
        difficultyState = new byte[3];
        setPagerState(difficultyState, difficultyNames.length, 0);
        helpText = new String[]{"\u5e2e\u52a9", "\u3000\u3000\u3000\u4e3b\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u3000\u3000\u3000\u6218\u6597\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u3000\u3000\u3000\u6e38\u620f\u64cd\u4f5c&2,4,6,8,1,3,7,9\u952e\u53ca\u65b9\u5411\u952e\uff1a\u516b\u65b9\u5411\u79fb\u52a8&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u653b\u51fb\u53ca\u5bf9\u8bdd&0\u952e:\u5207\u6362\u9501\u5b9a\u7684\u654c\u4eba&#\u952e:\u5173\u95ed\u6253\u5f00\u5c0f\u5730\u56fe&*\u952e:\u547c\u53eb\u63a7\u5236\u652f\u63f4&\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u6e38\u620f\u83dc\u5355&\u53f3\u8f6f\u952e\uff1a\u67e5\u770b\u4efb\u52a1\u8bf4\u660e&\u5403\u6389\u6e38\u620f\u4e2d\u7684\u9053\u5177\u53ef\u4ee5\u63d0\u9ad8\u4e3b\u89d2\u7684\u751f\u547d\u503c\u548c\u9632\u5fa1\u529b\u3002&\u9009\u62e9\u66f4\u9ad8\u7684\u96be\u5ea6\u53ef\u4ee5\u83b7\u5f97\u66f4\u9ad8\u7684\u6218\u7ee9\u3002"};
        aboutText = new String[]{"\u5173\u4e8e", "\u793a\u4f8b\u516c\u53f8\uff0d\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546&010\uff0d55550100&www.publisher.example&support@publisher.example&"};
        pauseItems = new String[]{"\u7ee7\u7eed\u6218\u6597", "\u7ed3\u675f\u6218\u6597", "\u8bbe\u7f6e", "\u5e2e\u52a9"};
        exitItems = new String[]{"\u9000\u51fa", "\u662f\u5426\u8fdb\u5165\u4efb\u52a1\u5927\u5385\uff1f"};
        pauseMenuState = new byte[3];
        setPagerState(pauseMenuState, pauseItems.length, 1);
        statLabels = new String[]{"\u4efb\u52a1\u7528\u65f6:", "\u751f\u547d\u5956\u52b1:", "\u6b7c\u654c\u58eb\u5175:", "\u6467\u6bc1\u98de\u789f:", "\u6467\u6bc1\u8981\u585e:", "\u53cb\u519b\u635f\u5931:", "\u5e02\u6c11\u6b7b\u4ea1:", "\u7b49\u7ea7:"};
        unitNames = new String[]{"T26\u5766\u514b", "T70\u5766\u514b", "T34/76\u5766\u514b", "231\u88c5\u7532\u8f66", "251\u88c5\u7532\u8f66", "3\u53f7\u7a81\u51fb\u70ae", "\u864e\u5f0f6e", "SU-85\u730e\u5766\u514b", "\u91ce\u8702hummer", "T34/85\u5766\u514b", "\u8c79\u5f0f5g", "JS2\u578b\u5766\u514b", "\u8c61\u5f0felephant", "\u7a81\u51fb\u864eSturmtiger", "\u864e\u738b6b", "\u730e\u864ejagdtiger", "\u9f20\u5f0fmice", "IL2"};
        statTitles = new String[]{"\u8ba1\u5206", "\u6fc0\u6d3b\u65b0\u5185\u5bb9"};
        resultMessages = new Vector();
        statsFresh = true;
        resultIndex = 0;
        panelVisible = new boolean[]{false, false, false};
        // A, B and D start open but fully slid out, so they slide in over the first calls to
        // drawScreen; C starts closed and already at its limit.
        panelOpenA = true;
        slideOffsetA = 80;
        panelOpenB = true;
        slideOffsetB = 50;
        panelOpenC = false;
        slideOffsetC = 36;
        panelOpenD = true;
        slideOffsetD = 45;
    }

    // pager layout: [0] cursor on page, [1] page, [2] page count, [3] page size,
    // [4] items on last page, [5] and [6] extra settings
    private static void initPager(byte[] pager, int count, int pageSize, byte marker, byte gap) {
        // Fills a 7-byte pager for count items in pages of pageSize. Count 10 with page size 4
        // gives 3 pages with 2 items on the last; count 8 gives 2 pages with 4 on the last; count
        // 0 gives 0 pages and 0 items.
        pager[0] = 0;
        pager[1] = 0;
        byte pages = (byte) (count / pageSize);
        if (count % pageSize != 0) {
            pages++;
        }
        pager[2] = pages;
        pager[3] = (byte) pageSize;
        byte lastCount = (byte) (count % pageSize);
        // Without this, an exact multiple would leave 0 items on the last page.
        if (count != 0 && count % pageSize == 0) {
            lastCount = pager[3];
        }
        pager[4] = lastCount;
        pager[5] = marker;
        pager[6] = gap;
    }

    /**
     * Resizes a pager to a new item count while keeping the cursor on an existing item. Worked
     * case with page size 4: count 5 becomes 4 while the cursor is on item 4 (page 1, slot 0); the
     * first check moves the slot back to 3, the page check drops to page 0, the last page then
     * holds 4, and the cursor ends on item 3, the new last item.
     */
    private static void updatePager(byte[] pager, int count) {
        // An empty list keeps page size and settings but zeroes the cursor, the page and both
        // counts.
        if (count == 0) {
            pager[0] = 0;
            pager[1] = 0;
            pager[2] = 0;
            pager[4] = 0;
            return;
        }
        byte oldPages = pager[2];
        // Cursor on the last item of the last page while the list shrank: step back one slot,
        // wrapping to the end of the previous page.
        if (pager[1] == pager[2] - 1 && count < (pager[2] - 1) * pager[3] + pager[4] && pager[0] == pager[4] - 1) {
            pager[0] = --pager[0] < 0 ? (byte) (pager[3] - 1) : pager[0];
        }
        byte pages = (byte) (count / pager[3]);
        if (count % pager[3] != 0) {
            pages++;
        }
        pager[2] = pages;
        // Pages were lost and the old page lies past the end, so move back one page, never below
        // 0.
        if (pages < oldPages && count < (oldPages - 1) * pager[3] + pager[4]) {
            pager[1] = --pager[1] < 0 ? (byte) 0 : pager[1];
        }
        byte lastCount = (byte) (count % pager[3]);
        // Count is above 0 here, so an exact multiple means a full last page.
        if (count % pager[3] == 0) {
            lastCount = pager[3];
        }
        pager[4] = lastCount;
        // If the flat cursor still points beyond the items, start over from the first item.
        if (pagerIndex(pager) > (pager[2] - 1) * pager[3] + pager[4]) {
            initPager(pager, count, pager[3], pager[5], pager[6]);
        }
    }

    /**
     * Steps a pager cursor with key mask 2 (forward) and 1 (back) across page boundaries, wrapping
     * at both ends. It returns -1 or -2 for the two action masks, which level select treats as
     * choose and leave; the action masks are only read in a call where neither step mask was
     * pressed.
     */
    private static int movePagerCursor(byte[] pager) {
        if (Input.isKeyPressed(2)) {
            // With no pages there is nothing to move to, and the action masks are not read either.
            if (pager[2] <= 0) {
                return 0;
            }
            pager[0]++;
            // Past the last slot of this page: go to slot 0 of the next page, and from the last
            // page back to page 0.
            if (pager[0] > pagerLength(pager) - 1) {
                pager[0] = 0;
                pager[1]++;
                if (pager[1] > pager[2] - 1) {
                    pager[1] = 0;
                }
            }
        } else if (Input.isKeyPressed(1)) {
            if (pager[2] <= 0) {
                return 0;
            }
            pager[0]--;
            // Before slot 0: go to the last slot of the previous page, or from page 0 to the last
            // item of the last page, whose size is pager[4].
            if (pager[0] < 0) {
                pager[1]--;
                if (pager[1] < 0) {
                    pager[1] = (byte) (pager[2] - 1);
                    pager[0] = (byte) (pager[4] - 1);
                } else {
                    pager[0] = (byte) (pager[3] - 1);
                }
            }
        } else {
            if (Input.isKeyPressed(327680)) {
                return -1;
            }
            if (Input.isKeyPressed(655360)) {
                return -2;
            }
        }
        return 0;
    }

    /**
     * Slots on the current page, since the last page may hold fewer than the page size.
     */
    private static byte pagerLength(byte[] pager) {
        if (pager[1] == pager[2] - 1) {
            return pager[4];
        }
        return pager[3];
    }

    private static byte pagerIndex(byte[] pager) {
        // Flat item index: page 2, slot 1 with page size 4 gives 9. It is kept in a byte, so it
        // must stay below 128.
        return (byte) (pager[1] * pager[3] + pager[0]);
    }

    // menu state layout: [0] cursor, [1] item count, [2] 0 = horizontal, 1 = vertical
    private static void setPagerState(byte[] state, int count, int orientation) {
        // Every menu state starts with the cursor on its first item.
        state[0] = 0;
        state[1] = (byte) count;
        state[2] = (byte) orientation;
    }

    /**
     * Moves a 3-byte menu cursor with wrap-around and reports the action masks. Horizontal menus
     * step with masks 4 and 8, vertical ones with 1 and 2; both directions are checked in one
     * call, so pressing both leaves the cursor where it was. A move resets frameIndex so the
     * selection animation plays from the start. Returns -1 for mask 327680, -2 for mask 655360,
     * else 0.
     */
    public static final int pollPagerKeys(byte[] state) {
        int result = 0;
        if (state[2] == 0 && Input.isKeyPressed(4) || state[2] == 1 && Input.isKeyPressed(1)) {
            frameIndex = 0;
            // With 3 items and the cursor on 0, decrementing gives -1, which wraps to 2.
            state[0] = --state[0] < 0 ? (byte) (state[1] - 1) : state[0];
        }
        if (state[2] == 0 && Input.isKeyPressed(8) || state[2] == 1 && Input.isKeyPressed(2)) {
            frameIndex = 0;
            state[0] = ++state[0] > state[1] - 1 ? (byte) 0 : state[0];
        }
        if (Input.isKeyPressed(327680)) {
            result = -1;
        } else if (Input.isKeyPressed(655360)) {
            result = -2;
        }
        return result;
    }

    /**
     * Empties every slot first, so only the chosen set stays loaded: 0 is used before menu
     * screens, 1 holds the images the HUD methods read, 2 the picture the story screen draws. Any
     * other value leaves every slot empty. A failed load is only printed, so the slots after the
     * failing file stay null.
     */
    public static final void loadImages(int imageSet) {
        try {
            clearImages();
            if (imageSet == 0) {
                images[21] = Image.createImage("/bin/shizi03.png");
                images[5] = Image.createImage("/bin/hetu.png");
                images[7] = Image.createImage("/bin/fengmmianbeijing.png");
                images[9] = Image.createImage("/bin/aw-2.png");
                images[8] = Image.createImage("/bin/ddd.png");
            } else if (imageSet == 1) {
                images[5] = Image.createImage("/bin/hetu.png");
                loadedCount++;
                loadedCount++;
                images[21] = Image.createImage("/bin/shizi03.png");
                loadedCount++;
                images[3] = Image.createImage("/bin/gameui.png");
                loadedCount++;
                loadedCount++;
                images[15] = Image.createImage("/bin/hp.png");
                loadedCount++;
                images[16] = Image.createImage("/bin/hp1.png");
                loadedCount++;
                images[17] = Image.createImage("/bin/zhuangdang.png");
                loadedCount++;
                images[18] = Image.createImage("/bin/planetime.png");
                loadedCount++;
                images[19] = Image.createImage("/bin/shizi01.png");
                loadedCount++;
                images[20] = Image.createImage("/bin/shizi02.png");
                loadedCount++;
                images[22] = Image.createImage("/bin/black-star.png");
                loadedCount++;
                images[23] = Image.createImage("/bin/red-star.png");
            } else if (imageSet == 2) {
                images[24] = Image.createImage("/bin/over.png");
            }
        } catch (Exception e) {
            System.out.println("GameUI:loadImages():ERROR!" + loadedCount);
        }
    }

    private static final void clearImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Reads big-endian shorts: a sub-image count, each sub-image as a length then its values, then
     * a group count, per group a state count, per state a frame count, and per frame a length then
     * its values. On any exception the message is printed and the tables keep whatever was built
     * so far.
     */
    private static void loadUiData() {
        try {
            // The leading slash in uiDataPath makes the resource path absolute within the
            // application's resources.
            DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(uiDataPath));
            subImageTable = new short[dataInputStream.readShort()][];
            for (int sub = 0; sub < subImageTable.length; sub++) {
                subImageTable[sub] = new short[dataInputStream.readShort()];
                for (int value = 0; value < subImageTable[sub].length; value++) {
                    subImageTable[sub][value] = dataInputStream.readShort();
                }
            }
            frameTable = new short[dataInputStream.readShort()][][][];
            for (int group = 0; group < frameTable.length; group++) {
                frameTable[group] = new short[dataInputStream.readShort()][][];
                for (int state = 0; state < frameTable[group].length; state++) {
                    frameTable[group][state] = new short[dataInputStream.readShort()][];
                    for (int frame = 0; frame < frameTable[group][state].length; frame++) {
                        frameTable[group][state][frame] = new short[dataInputStream.readShort()];
                        for (int value = 0; value < frameTable[group][state][frame].length; value++) {
                            frameTable[group][state][frame][value] = dataInputStream.readShort();
                        }
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println("loadUiData() Error");
        }
    }

    // looks up the layout rects of a packed group/state/frame key
    private static int[][] getFrameRects(int frameKey) {
        // Callers index the result directly, so every key they pass must name a frame that holds
        // marker parts.
        return (int[][]) keyedFrames.get(String.valueOf(frameKey));
    }

    /**
     * Turns layout markers into ready rects once at class load, so draw methods can place text and
     * sub-frames without walking the frame data each time.
     */
    private static void buildFrameIndex() {
        keyedFrames = new Hashtable();

        // pass 1: collect sub-images marked as layout rects (negative image index)
        Hashtable markers = new Hashtable();
        for (int sub = 0; sub < subImageTable.length; sub++) {
            if (subImageTable[sub][0] < 0) {
                markers.put(String.valueOf(sub), subImageTable[sub]);
            }
        }
        // With no markers no frame can have rects, so the index stays empty.
        if (markers.size() == 0) {
            return;
        }

        // pass 2: for each animation frame, collect the rects placed by marked sub-images
        for (int group = 0; group < frameTable.length; group++) {
            for (int state = 0; state < frameTable[group].length; state++) {
                for (int frame = 0; frame < frameTable[group][state].length; frame++) {
                    Vector vector = new Vector();
                    // Parts are (id, dx, dy) triples; values past the last whole triple are not
                    // read.
                    int partCount = frameTable[group][state][frame].length / 3;
                    if (partCount == 0) {
                        partCount = 1;
                    }
                    for (int part = 0; part < partCount; part++) {
                        String key = String.valueOf(frameTable[group][state][frame][part * 3]);
                        if (markers.containsKey(key)) {
                            short[] marker = (short[]) markers.get(key);
                            short id = marker[0];
                            short width = marker[4];
                            short height = marker[5];
                            short dx = frameTable[group][state][frame][(part * 3) + 1];
                            short dy = frameTable[group][state][frame][(part * 3) + 2];
                            // Turns the centre offset into a top-left corner on a screen centred
                            // at (120, 160): a 40x20 marker at offset (-50, 30) gives x 50 and y
                            // 180. Width comes from marker index 4 and height from index 5.
                            vector.addElement(new int[]{id, dx - (width >> 1) + 120, dy - (height >> 1) + 160, width, height});
                        }
                    }
                    if (vector.size() != 0) {
                        int[][] rects = new int[vector.size()][5];
                        for (int target = 0; target < rects.length; target++) {
                            rects[target] = (int[]) vector.elementAt(target);
                        }
                        // Rects keep the order of the markers within the frame, which is the order
                        // callers index them by.
                        keyedFrames.put(String.valueOf((group << 16) | (state << 8) | frame), rects);
                    }
                }
            }
        }
    }

    /**
     * Draws every picture part of a frame around the centre of rect, skipping marker parts, which
     * only supply layout. Each part's centre lands at centre + (dx, dy): a 20x10 part at offset
     * (5, 0) in the full-screen rect gets its top-left at (115, 155).
     */
    private static void drawFrame(Graphics graphics, int frameKey, int[] rect) {
        int group = (frameKey >> 16) & 255;
        int state = (frameKey >> 8) & 255;
        int frame = frameKey & 255;
        int centerX = rect[1] + (rect[3] >> 1);
        int centerY = rect[2] + (rect[4] >> 1);
        // Key 15 is the frame drawn first by every dialog in this class; it gets a translucent
        // fill over the whole rect behind it.
        if (frameKey == 15) {
            Draw.fillTranslucentRect(graphics, rect[1], rect[2], rect[3], rect[4], -1153324861);
        }
        short[] parts = frameTable[group][state][frame];
        int length = parts.length;
        int pos = 0;
        while (pos < length) {
            short subImgID = parts[pos++];
            short[] subImage = subImageTable[subImgID];
            // A negative image index is a layout marker; skip its dx and dy as well so the next
            // triple lines up.
            if (subImage[0] < 0) {
                pos++;
                pos++;
                continue;
            }
            short transform = subImage.length > 5 ? subImage[5] : 0;
            short dx = parts[pos++];
            short dy = parts[pos++];
            // A missing image is only reported; the draw call still runs with it.
            if (images[subImage[0]] == null) {
                System.out.println("UI image=null! subImgID=" + subImgID);
                System.out.println("\tid=" + group + "  state=" + state + "  frameID=" + frame);
            }
            Game.drawRegion(graphics, images[subImage[0]], subImage[1], subImage[2], subImage[3], subImage[4],
                    centerX + dx - (subImage[3] >> 1), centerY + dy - (subImage[4] >> 1), 20, transform);
        }
    }

    /**
     * Draws one frame of the animation named by the group and state bits of animId (its frame bits
     * are not used) and advances the shared frameIndex. With advance true it loops: 4 frames show
     * 0, 1, 2, 3, 0 and so on. With advance false it plays once and holds; because the counter is
     * incremented before use, after a reset the frames shown are 1, 2, 3, 3, 3.
     */
    public static final void drawAnimFrame(Graphics graphics, int animId, int[] frameRect, boolean advance) {
        int group = (animId >> 16) & 255;
        int state = (animId >> 8) & 255;
        int firstFrame = 0;
        int frameNum;
        if (advance) {
            frameNum = frameIndex++ % frameTable[group][state].length;
        } else {
            frameNum = ++frameIndex < frameTable[group][state].length ? frameIndex : frameTable[group][state].length - 1;
        }
        int x = frameRect[1] + (frameRect[3] >> 1);
        int y = frameRect[2] + (frameRect[4] >> 1);
        int length = frameTable[group][state][frameNum].length;
        int pos = 0;
        while (pos < length) {
            short subImgID = frameTable[group][state][frameNum][pos++];
            short transform;
            if (subImageTable[subImgID].length > 5) {
                transform = subImageTable[subImgID][5];
            } else {
                transform = 0;
            }
            short dx = frameTable[group][state][frameNum][pos++];
            short dy = frameTable[group][state][frameNum][pos++];

            Game.drawRegion(graphics, images[subImageTable[subImgID][0]], subImageTable[subImgID][1],
                    subImageTable[subImgID][2], subImageTable[subImgID][3], subImageTable[subImgID][4],
                    x + dx - (subImageTable[subImgID][3] >> 1),
                    y + dy - (subImageTable[subImgID][4] >> 1), 20, transform);
        }
    }

    private static void drawFrameFullScreen(Graphics graphics, int frameKey) {
        drawFrame(graphics, frameKey, fullScreenRect);
    }

    /**
     * Picks the point of rect matching a MIDP Graphics anchor: 17 (TOP|HCENTER) gives the middle
     * of the top edge and 40 (BOTTOM|RIGHT) the bottom-right corner. 65 (BASELINE|HCENTER) uses
     * the vertical centre plus Text.lineOffset so a baseline sits near the middle. Any other
     * anchor leaves (0, 0).
     */
    private static int[] anchorPoint(int[] rect, int anchor) {
        int[] point = new int[2];
        switch (anchor) {
            case 3:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 6:
                point[0] = rect[1];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 10:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + (rect[4] >> 1);
                break;
            case 17:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2];
                break;
            case 20:
                point[0] = rect[1];
                point[1] = rect[2];
                break;
            case 24:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2];
                break;
            case 33:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + rect[4];
                break;
            case 36:
                point[0] = rect[1];
                point[1] = rect[2] + rect[4];
                break;
            case 40:
                point[0] = rect[1] + rect[3];
                point[1] = rect[2] + rect[4];
                break;
            case 65:
                point[0] = rect[1] + (rect[3] >> 1);
                point[1] = rect[2] + (rect[4] >> 1) + Text.lineOffset;
                break;
        }
        return point;
    }

    /**
     * Draws one unwrapped line at the rect's anchor point in the current colour; a null string
     * draws nothing.
     */
    public static final
    void drawLabel(Graphics graphics, String str, int[] rect, int anchor) {
        if (str != null) {
            int[] anchorPoint = anchorPoint(rect, anchor);
            graphics.drawString(str, anchorPoint[0], anchorPoint[1], anchor);
        }
    }

    /**
     * Same steps as drawLabel; the pause menu uses this one for its item labels.
     */
    public static final
    void drawLabelAlt(Graphics graphics, String str, int[] rect, int anchor) {
        if (str != null) {
            int[] anchorPoint = anchorPoint(rect, anchor);
            graphics.drawString(str, anchorPoint[0], anchorPoint[1], anchor);
        }
    }

    /**
     * Draws the text four times shifted one pixel left, right, up and down in outlineColor, then
     * once in place in textColor, which stays set afterwards.
     */
    public static final
    void drawOutlinedText(Graphics graphics, String str, int[] rect, int outlineColor, int textColor, int anchor) {
        int[] anchorPoint = anchorPoint(rect, anchor);
        graphics.setColor(outlineColor);
        graphics.drawString(str, anchorPoint[0] - 1, anchorPoint[1], anchor);
        graphics.drawString(str, anchorPoint[0] + 1, anchorPoint[1], anchor);
        graphics.drawString(str, anchorPoint[0], anchorPoint[1] - 1, anchor);
        graphics.drawString(str, anchorPoint[0], anchorPoint[1] + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(str, anchorPoint[0], anchorPoint[1], anchor);
    }

    /**
     * Same outline drawing as drawOutlinedText with every copy 5 pixels lower; drawTaskBrief uses
     * it for its title.
     */
    public static final
    void drawOutlinedTextLow(Graphics graphics, String str, int[] rect, int outlineColor, int textColor, int anchor) {
        int[] anchorPoint = anchorPoint(rect, anchor);
        byte yOffset = 5;
        graphics.setColor(outlineColor);
        graphics.drawString(str, anchorPoint[0] - 1, anchorPoint[1] + yOffset, anchor);
        graphics.drawString(str, anchorPoint[0] + 1, anchorPoint[1] + yOffset, anchor);
        graphics.drawString(str, anchorPoint[0], (anchorPoint[1] - 1) + yOffset, anchor);
        graphics.drawString(str, anchorPoint[0], (anchorPoint[1] + 1) + yOffset, anchor);
        graphics.setColor(textColor);
        graphics.drawString(str, anchorPoint[0], anchorPoint[1] + yOffset, anchor);
    }

    // draws text broken at '&' and at the rect width; returns the y below the last line
    public static final
    int wrapText(Graphics graphics, String str, int scrollY, int[] rect, int anchor, int outlined) {
        // Measures character by character with the current font. A line ends at each '&' (which is
        // not drawn), when the running width first exceeds rect[3], or at the last character. Each
        // line is clipped to the rect and drawn at y + scrollY, then y moves down by
        // Text.lineHeight + 2. The returned value leaves scrollY out: three lines from y 100 with
        // lineHeight 14 return 148.
        String line = null;
        int lineWidth = 0;
        int x = rect[1];
        int y = rect[2];
        int maxWidth = rect[3];
        int bottom = 0;
        int lineStart = 0;
        for (int index = 0; index < str.length(); index++) {
            lineWidth += graphics.getFont().charWidth(str.charAt(index));
            if (str.charAt(index) == '&') {
                line = str.substring(lineStart, index);
                lineStart = index + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                // Step back so the character that overflowed starts the next line; the loop's
                // increment returns to it with the width reset to 0.
                index--;
                line = str.substring(lineStart, index + 1);
                lineWidth = 0;
                lineStart = index + 1;
            } else if (index == str.length() - 1) {
                line = str.substring(lineStart, index + 1);
                lineWidth = 0;
            }
            if (line != null) {
                graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
                // Only anchors 17 (centred on the rect) and 20 (left edge) draw; with any other
                // anchor lines are still counted for the returned bottom but not drawn.
                switch (anchor) {
                    case 17:
                        x = rect[1] + (rect[3] / 2);
                        if (outlined != 0) {
                            // The outlined form always uses outline 0 and text colour 16777215, so
                            // the caller's current colour has no effect on it.
                            drawOutlinedText(graphics, line, new int[]{0, x, y + scrollY, 0, 0}, 0, 16777215, anchor);
                            break;
                        } else {
                            graphics.drawString(line, x, y + scrollY, anchor);
                            break;
                        }
                    case 20:
                        if (outlined != 0) {
                            drawOutlinedText(graphics, line, new int[]{0, x, y + scrollY, 0, 0}, 0, 16777215, anchor);
                            break;
                        } else {
                            graphics.drawString(line, x, y + scrollY, anchor);
                            break;
                        }
                    default:
                        break;
                }
                y += Text.lineHeight + 2;
                bottom = y;
                line = null;
                // The full 240x320 clip is restored after every line, so a clip set by the caller
                // does not survive this call.
                graphics.setClip(0, 0, 240, 320);
            }
        }
        return bottom;
    }

    /**
     * Same wrapping and drawing as wrapText except the first line starts 160 pixels below the rect
     * top; drawHelp uses it so its text begins below the text area and scrolls up into view. The
     * returned bottom includes those 160 pixels.
     */
    public static final
    int wrapTextAlt(Graphics graphics, String str, int scrollY, int[] rect, int anchor, int outlined) {
        String line = null;
        int lineWidth = 0;
        int x = rect[1];
        int y = rect[2] + 160;
        int maxWidth = rect[3];
        int bottom = 0;
        int lineStart = 0;
        for (int index = 0; index < str.length(); index++) {
            lineWidth += graphics.getFont().charWidth(str.charAt(index));
            if (str.charAt(index) == '&') {
                line = str.substring(lineStart, index);
                lineStart = index + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                index--;
                line = str.substring(lineStart, index + 1);
                lineWidth = 0;
                lineStart = index + 1;
            } else if (index == str.length() - 1) {
                line = str.substring(lineStart, index + 1);
                lineWidth = 0;
            }
            if (line != null) {
                graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
                switch (anchor) {
                    case 17:
                        x = rect[1] + (rect[3] / 2);
                        if (outlined != 0) {
                            drawOutlinedText(graphics, line, new int[]{0, x, y + scrollY, 0, 0}, 0, 16777215, anchor);
                            break;
                        } else {
                            graphics.drawString(line, x, y + scrollY, anchor);
                            break;
                        }
                    case 20:
                        if (outlined != 0) {
                            drawOutlinedText(graphics, line, new int[]{0, x, y + scrollY, 0, 0}, 0, 16777215, anchor);
                            break;
                        } else {
                            graphics.drawString(line, x, y + scrollY, anchor);
                            break;
                        }
                    default:
                        break;
                }
                y += Text.lineHeight + 2;
                bottom = y;
                line = null;
                graphics.setClip(0, 0, 240, 320);
            }
        }
        return bottom;
    }

    /**
     * Reads only the two action masks, for screens without a cursor: -1 for 327680, -2 for 655360,
     * else 0.
     */
    private static int pollBackKey() {
        if (Input.isKeyPressed(327680)) {
            return -1;
        }
        if (Input.isKeyPressed(655360)) {
            return -2;
        }
        return 0;
    }

    /**
     * Converts a tick count to mm:ss. time * Game.TICK is divided by 1000 and rounded up to whole
     * seconds, so 61500 becomes 62 seconds and shows as " 01:02". Minutes are padded to two digits
     * but not capped, so 100 minutes or more shows three digits. The leading space draws nothing
     * in the digit-strip path.
     */
    public static final
    void drawTimer(Graphics graphics, Image image, int time, int[] rect, boolean useDigitImage) {
        int scaled = time * Game.TICK;
        String minutes = "" + (((scaled / 1000) + (scaled % 1000 > 0 ? 1 : 0)) / 60);
        if (((scaled / 1000) + (scaled % 1000 > 0 ? 1 : 0)) / 60 < 10) {
            minutes = "0" + (((scaled / 1000) + (scaled % 1000 > 0 ? 1 : 0)) / 60);
        }
        scaled = (scaled / 1000) + (scaled % 1000 > 0 ? 1 : 0);
        String seconds = "" + (scaled % 60);
        if (scaled % 60 < 10) {
            seconds = "0" + (scaled % 60);
        }
        if (useDigitImage) {
            drawNumberString(graphics, image, " " + minutes + ":" + seconds, rect, 4, 0);
        } else {
            drawOutlinedText(graphics, " " + minutes + ":" + seconds, rect, 0, 4258048, 17);
        }
    }

    // draws digits and ':' from an 11-cell strip image, right-aligned
    public static final
    void drawNumberString(Graphics graphics, Image image, String str, int[] rect, int align, int gap) {
        // Each strip cell is one eleventh of the image width: cells 0 to 9 hold the digits and
        // cell 10 the ':'. Characters are placed from the right: with 10-pixel cells, gap 0 and a
        // right edge of 100, "12" puts '2' at x 90 and '1' at x 80. A space draws nothing but
        // still takes its slot. Align 0 and 4 use the rect top, 1 the rect bottom, 2 five pixels
        // down, 5 five pixels down and right; other values use (0, 0).
        int width = image.getWidth() / 11;
        int height = image.getHeight();
        int right = 0;
        int top = 0;
        switch (align) {
            case 0:
                right = rect[1] + rect[3];
                top = rect[2];
                break;
            case 1:
                right = rect[1] + rect[3];
                top = (rect[2] + rect[4]) - height;
                break;
            case 2:
                right = rect[1] + rect[3];
                top = rect[2] + 5;
                break;
            case 4:
                right = rect[1] + rect[3];
                top = rect[2];
                break;
            case 5:
                right = (rect[1] + rect[3]) + 5;
                top = rect[2] + 5;
                break;
        }
        for (int index = str.length() - 1; index >= 0; index--) {
            int cell = 0;
            switch (str.charAt(index)) {
                case ' ':
                    continue;
                case ':':
                    cell = 10;
                    break;
                default:
                    cell = str.charAt(index) - '0';
                    break;
            }
            int drawX = right - (((str.length() - index) * width) + (gap * (str.length() - index)));
            // Clipping to one cell and shifting the whole strip left by cell * width shows only
            // the wanted glyph.
            graphics.setClip(drawX, top, width, height);
            graphics.drawImage(image, drawX - (cell * width), top, 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Only the top screen takes input; the screens below it are drawn by drawScreenStack but not
     * updated.
     */
    public static final void tick() {
        updateScreen(currentScreen);
        tickCount++;
    }

    /**
     * Drawn bottom to top, so a screen pushed above the main menu, such as settings or help,
     * appears over it.
     */
    public static final void drawScreenStack(Graphics graphics) {
        for (int i = 0; i <= stackTop; i++) {
            dispatchScreenDraw(graphics, screenStack[i]);
        }
    }

    // pushes a new screen, or activates an existing one
    public static final void pushScreen(int screenId) {
        // Both paths reset scroll and tick count before onEnterScreen runs, so enter hooks such as
        // resetStoryScroll can override the scroll.
        scrollOffset = 0;
        tickCount = 0;

        boolean found = false;

        // If screenId is already stacked, every screen above it is dropped and it becomes current:
        // with [0, 4, 5], pushing 4 leaves [0, 4] with prevScreen 0. Otherwise it is pushed and
        // the old current screen becomes prevScreen.
        for (int i = 0; i <= stackTop; i++) {
            if (screenStack[i] == screenId) {
                found = true;
                stackTop = i;
                currentScreen = screenStack[stackTop];
                if (stackTop > 0) {
                    prevScreen = screenStack[stackTop - 1];
                } else {
                    prevScreen = -1;
                }
                break;
            }
        }

        if (!found) {
            prevScreen = currentScreen;
            currentScreen = screenId;
            stackTop++;
            screenStack[stackTop] = currentScreen;
        }

        // The enter hook runs in both cases, so reactivating a screen also repeats its setup.
        onEnterScreen(currentScreen);
    }

    /**
     * Removes the top screen without running any enter hook and without touching scrollOffset or
     * tickCount. Popping the last screen leaves currentScreen -1, and popping an empty stack keeps
     * stackTop at -1.
     */
    public static final void popScreen() {
        stackTop--;
        if (stackTop >= 0) {
            currentScreen = screenStack[stackTop];
            if (stackTop > 0) {
                prevScreen = screenStack[stackTop - 1];
            } else {
                prevScreen = -1;
            }
        } else {
            currentScreen = -1;
            if (stackTop < -1) {
                stackTop = -1;
            }
        }
    }

    private static final void resetFrameIndex() {
        frameIndex = 0;
    }

    /**
     * Handles the main menu one frame at a time. An open dialog takes all input first, checked in
     * the order info, restart, exit, and each returns so the cursor cannot move behind it.
     * Otherwise the -1 result acts on the selected item; -2 does nothing here.
     */
    private static final void updateMainMenu() {
        if (showInfoDialog) {
            // This dialog has one button, so only the -1 mask closes it.
            if (Input.isKeyPressed(327680)) {
                showInfoDialog = false;
                return;
            }
            return;
        }
        if (showRestartDialog) {
            if (Input.isKeyPressed(327680)) {
                // Confirming deletes the RMS_GAME_1 record before progress is reset.
                Game.deleteRecord("RMS_GAME_1");
                Game.resetProgress();
                // resetLevelState builds pagers with zero items and resetLevelPages then sizes
                // them, so reversing the two would leave level select with no pages.
                resetLevelState();
                // Popping before pushing replaces the menu with level select instead of stacking
                // it above.
                popScreen();
                resetLevelPages();
                pushScreen(1);
                showRestartDialog = false;
            } else if (Input.isKeyPressed(655360)) {
                showRestartDialog = false;
            }
            return;
        }

        if (showExitDialog) {
            if (Input.isKeyPressed(327680)) {
                popScreen();
                Game.exitApp();
                return;
            } else if (Input.isKeyPressed(655360)) {
                showExitDialog = false;
            }
            return;
        }

        switch (pollPagerKeys(mainMenuState)) {
            case -2:
                break;
            case -1:
                switch (mainMenuState[0]) {
                    case 0:
                        // When flag 0 of Game.getSaveFlags is set, new game first opens the
                        // restart dialog and continue loads RMS_GAME_1; when it is clear, new game
                        // starts at once and continue opens the info dialog.
                        if (Game.getSaveFlags()[0]) {
                            showRestartDialog = true;
                            return;
                        } else {
                            Game.resetProgress();
                            resetLevelState();
                            popScreen();
                            resetLevelPages();
                            pushScreen(1);
                            return;
                        }
                    case 1:
                        if (Game.getSaveFlags()[0]) {
                            Game.loadRecord("RMS_GAME_1", 1);
                            resetLevelState();
                            popScreen();
                            resetLevelPages();
                            pushScreen(1);
                            return;
                        } else {
                            showInfoDialog = true;
                            return;
                        }
                    case 2:
                        // Settings and help are pushed above the menu, so the menu is still drawn
                        // behind them and prevScreen is 0 there, which their back handling uses to
                        // return here.
                        pushScreen(4);
                        return;
                    case 3:
                        pushScreen(5);
                        return;
                    case 4:
                        // About replaces the menu; updateAbout pushes a new main menu when
                        // leaving.
                        popScreen();
                        pushScreen(6);
                        return;
                    case 5:
                        showExitDialog = true;
                        break;
                }
                break;
        }
    }

    /**
     * Draws two full-screen layers, the cursor animation at the selected item's rect and any open
     * dialog on top. Even items use the animation at group 0 state 2 and odd ones state 3, both
     * played once.
     */
    private static final void drawMainMenu(Graphics graphics) {
        int[][] frameRects = getFrameRects(65536);
        drawFrameFullScreen(graphics, 0);
        drawFrameFullScreen(graphics, 65536);
        Draw.drawBorderedString(graphics, "\u786e\u5b9a", 6, 315, 36, 13369395, 16777011);
        drawAnimFrame(graphics, (mainMenuState[0] % 2 == 0) ? 513 : 768, frameRects[mainMenuState[0]], false);

        // Once frameIndex passes the second-to-last frame of group 0 state 2, the label frame for
        // the selected item appears at rect 6 + item.
        if (frameIndex > frameTable[0][2].length - 2) {
            // 1024 is group 0, state 4
            drawFrame(graphics, 1024 | mainMenuState[0], frameRects[6 + mainMenuState[0]]);
        }

        if (showRestartDialog) {
            // Dialog rects from group 8 frame 2: 0 the panel, 1 the title, 2 the body, 3 and 4 the
            // buttons, 6 and 7 the button labels.
            int[][] dialogRects = getFrameRects(524290);
            drawFrame(graphics, 15, dialogRects[0]);
            drawFrame(graphics, 16, dialogRects[3]);
            drawFrame(graphics, 17, dialogRects[4]);
            drawOutlinedText(graphics, buttonLabels[0], dialogRects[6], 0, 10657143, 17);
            drawOutlinedText(graphics, buttonLabels[2], dialogRects[7], 0, 10657143, 17);
            graphics.setColor(16711680);
            drawLabel(graphics, dialogTexts[0], dialogRects[1], 17);
            graphics.setColor(16777215);
            wrapText(graphics, dialogTexts[1], 0, dialogRects[2], 20, 0);
            // Returning here keeps a second dialog from being drawn over this one.
            return;
        }

        if (showExitDialog) {
            int[][] dialogRects = getFrameRects(524290);
            drawFrame(graphics, 15, dialogRects[0]);
            drawFrame(graphics, 16, dialogRects[3]);
            drawFrame(graphics, 17, dialogRects[4]);
            drawOutlinedText(graphics, buttonLabels[0], dialogRects[6], 0, 10657143, 17);
            drawOutlinedText(graphics, buttonLabels[2], dialogRects[7], 0, 10657143, 17);
            graphics.setColor(16711680);
            drawLabel(graphics, exitTexts[0], dialogRects[1], 17);
            graphics.setColor(16777215);
            drawLabel(graphics, exitTexts[1], dialogRects[2], 17);
            return;
        }

        if (showInfoDialog) {
            int[][] dialogRects = getFrameRects(524290);
            drawFrame(graphics, 15, dialogRects[0]);
            drawFrame(graphics, 16, dialogRects[3]);
            drawOutlinedText(graphics, buttonLabels[0], dialogRects[6], 0, 10657143, 17);
            graphics.setColor(16711680);
            drawLabel(graphics, dialogTexts[0], dialogRects[1], 17);
            graphics.setColor(16777215);
            drawLabel(graphics, dialogTexts[2], dialogRects[2], 17);
        }
    }

    /**
     * Returns -1 for a level never completed.
     */
    public static final int getStars(int chapter, int index) {
        return starScores[chapter][index];
    }

    /**
     * The id must appear in levelIds, since findLevelPos returns null otherwise.
     */
    public static final int getStarsOfLevel(int levelId) {
        int[] pos = findLevelPos(levelId);
        return getStars(pos[0], pos[1]);
    }

    public static final int getLevelId(int chapter, int index) {
        return levelIds[chapter][index];
    }

    // maps a level ID to [chapter, index] coordinates in levelIds
    public static final int[] findLevelPos(int id) {
        // Searches all five rows in order; id 9 gives [2, 1]. Returns null for an id not found.
        for (int chapter = 0; chapter < levelIds.length; chapter++) {
            for (int index = 0; index < levelIds[chapter].length; index++) {
                if (levelIds[chapter][index] == id) {
                    return new int[]{chapter, index};
                }
            }
        }
        return null;
    }

    /**
     * A level is playable if it is the first level, has a recorded score of 0 or more, or the
     * level whose id is one lower has one. With level 4 at 2 stars and level 5 at -1, id 5 is
     * unlocked and id 6 is not.
     */
    public static final boolean isLevelUnlocked(int levelId) {
        if (levelId == levelIds[0][0]) {
            return true;
        }
        int stars;
        if ((stars = getStarsOfLevel(levelId)) > -1) {
            return true;
        }
        if (getStarsOfLevel(levelId - 1) > -1 && stars == -1) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the chapter cursor and every chapter pager with fresh ones holding zero items, so
     * resetLevelPages must follow before level select uses them.
     */
    private static final void resetLevelState() {
        levelSelectState = new byte[3];
        setPagerState(levelSelectState, chapterNames.length, 0);
        levelPagerStates = new byte[chapterNames.length][];
        for (int i = 0; i < chapterNames.length; i++) {
            levelPagerStates[i] = new byte[7];
            initPager(levelPagerStates[i], 0, 4, (byte) -1, (byte) 2);
        }
    }

    /**
     * After a won level, moves the level select cursor to the next level: to slot 0 of the next
     * row when the next id lies in another row, else one slot forward in the chapter currently
     * shown, wrapping like movePagerCursor. It acts on the chapter in levelSelectState, not the
     * chapter of Game.currentLevel. For a level above lastLevel it does nothing.
     */
    private static final void updateLevelProgress() {
        if (Game.currentLevel < lastLevel + 1) {
            int[] currentPos = findLevelPos(Game.currentLevel);
            int[] nextPos = findLevelPos(Game.currentLevel + 1);
            // With four levels per row, finishing id 3 in row 0 makes id 4 in row 1 next, so the
            // chapter changes.
            if (currentPos[0] != nextPos[0]) {
                levelSelectState[0] = (byte) nextPos[0];
                levelPagerStates[levelSelectState[0]][0] = 0;
            } else {
                byte[] levelPager = levelPagerStates[levelSelectState[0]];

                if (levelPager[2] <= 0) {
                    return;
                }
                levelPager[0]++;
                if (levelPager[0] > pagerLength(levelPager) - 1) {
                    levelPager[0] = 0;
                    levelPager[1]++;
                    if (levelPager[1] > levelPager[2] - 1) {
                        levelPager[1] = 0;
                    }
                }

            }
        }
    }

    /**
     * Sizes each chapter pager to its four level names: one page with four items, the cursor kept
     * if it is still inside.
     */
    private static final void resetLevelPages() {
        updatePager(levelPagerStates[0], levelNames[0].length);
        updatePager(levelPagerStates[1], levelNames[1].length);
        updatePager(levelPagerStates[2], levelNames[2].length);
    }

    /**
     * The chapter changes through the horizontal menu state and the level through that chapter's
     * pager; the action result of the chapter poll is dropped and movePagerCursor's is used. -2
     * replaces level select with the main menu; -1 starts the selected level if unlocked,
     * otherwise opens the locked dialog, which only the -1 mask closes.
     */
    private static final void updateLevelSelect() {
        if (showLevelDialog) {
            if (Input.isKeyPressed(327680)) {
                showLevelDialog = false;
                return;
            }
            return;
        }

        pollPagerKeys(levelSelectState);
        selectedChapter = levelSelectState[0];
        byte[] levelPager = levelPagerStates[selectedChapter];

        switch (movePagerCursor(levelPager)) {
            case -2:
                popScreen();
                pushScreen(0);
                break;
            case -1:
                byte index = pagerIndex(levelPager);
                int levelId = getLevelId(selectedChapter, index);
                if (isLevelUnlocked(levelId)) {
                    Game.levelPhase = 0;
                    // Level select is popped before Game.startLevel, so the stack no longer holds
                    // it during the level.
                    popScreen();
                    Game.startLevel(levelId);
                    return;
                } else {
                    showLevelDialog = true;
                    return;
                }
        }
    }

    /**
     * Rects from group 4: 1 to 4 the level slots, 8 to 11 their names, 12 to 15 their star counts,
     * 5 and 6 the buttons with labels at 16 and 17, 18 and 19 the two chapter arrows. Every level
     * is drawn in the unlocked or locked colour, then the selected one is drawn again over it with
     * the looping highlight animation and the highlight colour.
     */
    private static final void drawLevelSelect(Graphics graphics) {
        int[][] frameRects = getFrameRects(262144);

        Draw.fillGradient(graphics, 6719, 1069648, 16, false);
        drawFrameFullScreen(graphics, 1);
        for (int i = 1; i < 5; i++) {
            drawFrame(graphics, 3, frameRects[i]);
            graphics.setColor(16777215);
        }

        byte cursor = pagerIndex(levelPagerStates[selectedChapter]);
        int lockedColor = 10657143;
        for (int level = 0; level < 4; level++) {
            drawOutlinedText(graphics, levelNames[selectedChapter][level], frameRects[8 + level], 0, isLevelUnlocked(getLevelId(
                    selectedChapter, level)) ? 16777215 : lockedColor, 17);
            // A score of -1 is shown as 0 stars.
            drawOutlinedText(graphics, starScores[selectedChapter][level] == -1 ? "0  \u661f" : starScores[selectedChapter][level] +
                    "  \u661f", frameRects[12 + level], 0, isLevelUnlocked(getLevelId(selectedChapter, level)) ? 16777215
                            : lockedColor, 17);
        }

        drawAnimFrame(graphics, 256, frameRects[1 + cursor], true);
        drawOutlinedText(graphics, levelNames[selectedChapter][cursor], frameRects[8 + cursor], 0, 4258048, 17);
        drawOutlinedText(graphics, starScores[selectedChapter][cursor] == -1 ? "0  \u661f" : starScores[selectedChapter][cursor] +
                "  \u661f", frameRects[12 + cursor], 0, 4258048, 17);
        drawFrame(graphics, 20, frameRects[7]);
        drawFrame(graphics, 7, frameRects[18]);
        drawFrame(graphics, 9, frameRects[19]);
        // Arrow frames 8 and 10 replace 7 and 9 while mask 4 or 8 is held, the same masks that
        // change the chapter.
        if (Input.isKeyDown(4)) {
            drawFrame(graphics, 8, frameRects[18]);
        } else if (Input.isKeyDown(8)) {
            drawFrame(graphics, 10, frameRects[19]);
        }
        drawFrame(graphics, 16, frameRects[5]);
        drawFrame(graphics, 17, frameRects[6]);
        drawOutlinedText(graphics, buttonLabels[0], frameRects[16], 0, 10657143, 17);
        drawOutlinedText(graphics, buttonLabels[1], frameRects[17], 0, 10657143, 17);
        if (showLevelDialog) {
            int[][] dialogRects = getFrameRects(524290);
            drawFrame(graphics, 15, dialogRects[0]);
            graphics.setColor(16711680);
            drawLabel(graphics, dialogTexts[0], dialogRects[1], 17);
            graphics.setColor(4258048);
            drawLabel(graphics, levelMessages[1], dialogRects[2], 17);
            drawFrame(graphics, 16, dialogRects[3]);
            drawOutlinedText(graphics, buttonLabels[0], dialogRects[6], 0, 10657143, 17);
        }

    }

    /**
     * Prepares a counter moving from value towards target: numberDirection becomes 1, -1 or 0, and
     * the six buffers get value's digits from least significant upward, zero-filled. For 347,
     * buffers 0 to 2 get 7, 4 and 3 and the rest 0. While a count is running (direction not 0) the
     * start is numberTarget instead of value. Only the lowest six digits are kept.
     */
    public static final void setNumber(int value, int target) {
        if (numberDirection != 0) {
            value = numberTarget;
        }
        numberDirection = (value < target) ? (byte) 1 : (value > target) ? (byte) -1 : (byte) 0;
        if (numberDirection == 0) {
            return;
        }
        String digits = String.valueOf(value);
        for (int i = 0; i < 6; i++) {
            if (i < digits.length()) {
                setDigit(digitBuffers[i], Integer.parseInt(digits.charAt((digits.length() - i) - 1) + ""));
            } else {
                setDigit(digitBuffers[i], 0);
            }
        }
    }

    public static final void setDigit(int[] digitBuffer, int digit) {
        digitBuffer[0] = digit;
    }

    /**
     * Copies the current Game settings into the option cursors, where index 0 means on and 1 off,
     * so leaving with -2 and coming back shows the stored values rather than unsaved choices.
     */
    private static final void initSettings() {
        soundState[0] = Game.soundOn ? (byte) 0 : (byte) 1;
        vibrateState[0] = Game.vibrationOn ? (byte) 0 : (byte) 1;
        difficultyState[0] = (byte) Game.difficulty;
        // On top of screen 7 the list has 2 items, so the cursor cannot reach the difficulty row
        // (index 2). Otherwise it has 3. Screen 7 pops itself first, so prevScreen is not 0 there.
        if (prevScreen != 0) {
            settingsMenuState[0] = 0;
            settingsMenuState[1] = 2;
            return;
        }
        settingsMenuState[1] = 3;
    }

    /**
     * The row cursor is vertical, and the selected row's option state is then polled horizontally
     * in the same call. Both polls read the same action masks in the same frame, so the option
     * poll's result decides. -2 leaves without saving; -1 applies all three options and saves the
     * RMS_CONFIG_1 record.
     */
    private static final void updateSettings() {
        int result = pollPagerKeys(settingsMenuState);
        switch (settingsMenuState[0]) {
            case 0:
                result = pollPagerKeys(soundState);
                break;
            case 1:
                result = pollPagerKeys(vibrateState);
                break;
            case 2:
                result = pollPagerKeys(difficultyState);
                break;
        }
        switch (result) {
            case -2:
                // The return target depends on the screen below: the main menu when prevScreen is
                // 0, otherwise the pause menu.
                if (prevScreen == 0) {
                    popScreen();
                    pushScreen(0);
                    return;
                } else {
                    popScreen();
                    pushScreen(7);
                    return;
                }
            case -1:
                switch (soundState[0]) {
                    case 0:
                        Game.soundOn = true;
                        break;
                    case 1:
                        Sound.stop();
                        break;
                }
                switch (vibrateState[0]) {
                    case 0:
                        // Having vibration on triggers one vibration each time settings are
                        // applied.
                        vibrate(1000);
                        break;
                }
                // These assignments set the stored values; the switches above only start or stop
                // effects.
                Game.soundOn = soundState[0] == 0;
                Game.vibrationOn = vibrateState[0] == 0;
                Game.difficulty = difficultyState[0];
                Game.saveRecord("RMS_CONFIG_1", 1);
                if (prevScreen == 0) {
                    popScreen();
                    pushScreen(0);
                    return;
                } else {
                    popScreen();
                    pushScreen(7);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Rects from group 3. Each row is drawn normally first, then the selected row again with
     * highlight frame 6 at rect 4, 5 or 16, its value in the highlight colour, and a pressed arrow
     * while mask 4 or 8 is held. The difficulty row is drawn even when initSettings limits the
     * cursor to two rows.
     */
    private static final void drawSettings(Graphics graphics) {
        int[][] frameRects = getFrameRects(196608);
        Draw.fillGradient(graphics, 6719, 1069648, 16, false);
        graphics.setColor(0);
        Draw.fillTranslucentRect(graphics, 16, 108, 207, 160, 1714259603);
        drawFrameFullScreen(graphics, 2);
        drawFrame(graphics, 12, frameRects[6]);
        drawFrame(graphics, 7, frameRects[8]);
        drawFrame(graphics, 9, frameRects[10]);
        drawOutlinedText(graphics, soundOptions[soundState[0]], frameRects[12], 0, 16777215, 65);
        drawFrame(graphics, 11, frameRects[7]);
        drawFrame(graphics, 7, frameRects[9]);
        drawFrame(graphics, 9, frameRects[11]);
        drawOutlinedText(graphics, vibrateOptions[vibrateState[0]], frameRects[13], 0, 16777215, 65);
        drawFrame(graphics, 7, frameRects[18]);
        drawFrame(graphics, 9, frameRects[20]);
        drawOutlinedText(graphics, "\u96be\u5ea6", frameRects[17], 0, 16777215, 65);
        drawOutlinedText(graphics, difficultyNames[difficultyState[0]], frameRects[19], 0, 16777215, 65);
        switch (settingsMenuState[0]) {
            case 0:
                drawFrame(graphics, 6, frameRects[4]);
                drawFrame(graphics, 12, frameRects[6]);
                drawFrame(graphics, 7, frameRects[8]);
                drawFrame(graphics, 9, frameRects[10]);
                drawOutlinedText(graphics, soundOptions[soundState[0]], frameRects[12], 0, 16776960, 65);
                if (Input.isKeyDown(4)) {
                    drawFrame(graphics, 8, frameRects[8]);
                } else if (Input.isKeyDown(8)) {
                    drawFrame(graphics, 10, frameRects[10]);
                }
                break;
            case 1:
                drawFrame(graphics, 6, frameRects[5]);
                drawFrame(graphics, 11, frameRects[7]);
                drawFrame(graphics, 7, frameRects[9]);
                drawFrame(graphics, 9, frameRects[11]);
                drawOutlinedText(graphics, vibrateOptions[vibrateState[0]], frameRects[13], 0, 16776960, 65);
                if (Input.isKeyDown(4)) {
                    drawFrame(graphics, 8, frameRects[9]);
                } else if (Input.isKeyDown(8)) {
                    drawFrame(graphics, 10, frameRects[11]);
                }
                break;
            case 2:
                drawFrame(graphics, 6, frameRects[16]);
                drawFrame(graphics, 7, frameRects[18]);
                drawFrame(graphics, 9, frameRects[20]);
                drawOutlinedText(graphics, "\u96be\u5ea6", frameRects[17], 0, 4258048, 65);
                drawOutlinedText(graphics, difficultyNames[difficultyState[0]], frameRects[19], 0, 16776960, 65);
                if (Input.isKeyDown(4)) {
                    drawFrame(graphics, 8, frameRects[18]);
                } else if (Input.isKeyDown(8)) {
                    drawFrame(graphics, 10, frameRects[20]);
                }
                break;
        }
        drawFrame(graphics, 16, frameRects[1]);
        drawFrame(graphics, 17, frameRects[2]);
        drawOutlinedText(graphics, buttonLabels[0], frameRects[14], 0, 10657143, 17);
        drawOutlinedText(graphics, buttonLabels[1], frameRects[15], 0, 10657143, 17);
    }

    /**
     * Only -2 is handled, returning to the main menu or the pause menu by the same prevScreen test
     * as settings.
     */
    private static final void updateHelp() {
        switch (pollBackKey()) {
            case -2:
                if (prevScreen == 0) {
                    popScreen();
                    pushScreen(0);
                    return;
                } else {
                    popScreen();
                    pushScreen(7);
                    return;
                }
            default:
        }
    }

    /**
     * Uses group 2's rects like drawAbout: 2 is the text area, 10 the back button and 5 its label.
     * The help text scrolls up by itself 2 pixels per frame until it is 358 pixels past the point
     * where its last line reaches the text area's bottom.
     */
    private static final void drawHelp(Graphics graphics) {
        int[][] frameRects = getFrameRects(131072);
        Draw.fillGradient(graphics, 6719, 1069648, 16, false);
        graphics.setColor(0);
        Draw.fillTranslucentRect(graphics, 16, 108, 207, 160, 1714259603);
        drawFrameFullScreen(graphics, 2);
        drawFrame(graphics, 17, frameRects[10]);
        drawOutlinedText(graphics, buttonLabels[1], frameRects[5], 0, 10657143, 17);
        graphics.setColor(4258048);
        int bottom = wrapTextAlt(graphics, helpText[1], scrollOffset, frameRects[2], 20, 0);
        if (scrollOffset > -(bottom - (frameRects[2][2] + frameRects[2][4])) - 358) {
            scrollOffset -= 2;
        }
        // Since the offset falls from 0 in steps of 2, it lands exactly on -580 whenever the limit
        // above lets it get that far, and the text then starts over.
        if (scrollOffset == -580) {
            scrollOffset = 0;
        }
    }

    /**
     * About is entered after the main menu was popped, so -2 pushes a new main menu, whose enter
     * hook restarts its animation.
     */
    private static final void updateAbout() {
        switch (pollBackKey()) {
            case -2:
                popScreen();
                pushScreen(0);
                return;
            default:
        }
    }

    /**
     * Scrolls 5 pixels per frame while mask 2 or 1 is held, between 0 and the offset that brings
     * the last line to the text area's bottom: with the area ending at y 268 and the text at 400
     * the limit is -132. Because the test comes before the step, the offset can pass the limit by
     * up to 4 pixels.
     */
    private static final void drawAbout(Graphics graphics) {
        int[][] frameRects = getFrameRects(131072);
        Draw.fillGradient(graphics, 6719, 1069648, 16, false);
        graphics.setColor(0);
        Draw.fillTranslucentRect(graphics, 16, 108, 207, 160, 1714259603);
        drawFrameFullScreen(graphics, 2);
        drawFrame(graphics, 17, frameRects[10]);
        drawOutlinedText(graphics, buttonLabels[1], frameRects[5], 0, 10657143, 17);
        graphics.setColor(4258048);
        int bottom = wrapText(graphics, aboutText[1], scrollOffset, frameRects[2], 20, 0);
        if (Input.isKeyDown(2)) {
            if (scrollOffset > -(bottom - (frameRects[2][2] + frameRects[2][4]))) {
                scrollOffset -= 5;
            }
        } else if (Input.isKeyDown(1)) {
            if (scrollOffset < 0) {
                scrollOffset += 5;
            }
        }
    }

    /**
     * While the end-battle dialog is open its two masks either confirm or close it and nothing
     * else runs. In the menu, -2 or item 0 pop the pause menu and set Game.STATE_BATTLE; item 1
     * opens the dialog; items 2 and 3 replace the pause menu with settings or help, which come
     * back here through pushScreen(7).
     */
    private static final void updatePauseMenu() {
        if (showPauseExitMenu) {
            if (Input.isKeyPressed(327680)) {
                showPauseExitMenu = false;
                // The menu image set must be loaded before level select draws, and loading it
                // empties the battle images.
                loadImages(0);
                popScreen();
                resetLevelPages();
                Game.quitBattle();
                pushScreen(1);
                return;
            } else if (Input.isKeyPressed(655360)) {
                showPauseExitMenu = false;
                return;
            }
            return;
        }
        switch (pollPagerKeys(pauseMenuState)) {
            case -2:
                popScreen();
                Game.setState(Game.STATE_BATTLE);
                return;
            case -1:
                switch (pauseMenuState[0]) {
                    case 0:
                        popScreen();
                        Game.setState(Game.STATE_BATTLE);
                        return;
                    case 1:
                        showPauseExitMenu = true;
                        return;
                    case 2:
                        popScreen();
                        pushScreen(4);
                        return;
                    case 3:
                        popScreen();
                        pushScreen(5);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Rects from group 10: 0 to 3 the item buttons, 4 to 7 their labels, 8 and 9 the two buttons
     * with labels at 10 and 11. Every item is drawn with frame 13, then the selected one again
     * with frame 14 and the highlight colour.
     */
    private static final void drawPauseMenu(Graphics graphics) {
        int[][] frameRects = getFrameRects(655360);
        Draw.fillGradient(graphics, 6719, 1069648, 16, false);
        graphics.setColor(0);
        Draw.fillTranslucentRect(graphics, 17, 106, 207, 158, 1714259603);
        drawFrameFullScreen(graphics, 21);
        for (int i = 0; i < 4; i++) {
            drawFrame(graphics, 13, new int[]{0, frameRects[i][1], frameRects[i][2], frameRects[i][3], frameRects[i][4]});
            graphics.setColor(16777215);
            drawLabelAlt(graphics, pauseItems[i], frameRects[4 + i], 17);
        }
        drawFrame(graphics, 14, frameRects[pauseMenuState[0]]);
        graphics.setColor(4258048);
        drawLabelAlt(graphics, pauseItems[pauseMenuState[0]], frameRects[4 + pauseMenuState[0]], 17);
        drawFrame(graphics, 16, frameRects[8]);
        drawFrame(graphics, 17, frameRects[9]);
        drawOutlinedText(graphics, buttonLabels[0], frameRects[10], 0, 10657143, 17);
        drawOutlinedText(graphics, buttonLabels[1], frameRects[11], 0, 10657143, 17);
        if (showPauseExitMenu) {
            int[][] dialogRects = getFrameRects(524290);
            drawFrame(graphics, 15, dialogRects[0]);
            drawFrame(graphics, 16, dialogRects[3]);
            drawFrame(graphics, 17, dialogRects[4]);
            drawOutlinedText(graphics, buttonLabels[0], dialogRects[6], 0, 10657143, 17);
            drawOutlinedText(graphics, buttonLabels[1], dialogRects[7], 0, 10657143, 17);
            graphics.setColor(16711680);
            drawLabel(graphics, exitItems[0], dialogRects[1], 17);
            graphics.setColor(16777215);
            drawLabel(graphics, exitItems[1], dialogRects[2], 17);
        }
    }

    /**
     * Entry hook of the results screen: computes the stars for the battle's score once and sets
     * statsFresh so the values count up until a key is pressed.
     */
    private static final void resetResults() {
        resultIndex = 0;
        earnedStars = Game.calcStars(Game.getResultScore());
        statsFresh = true;
    }

    /**
     * Works in two phases. The first key press while the values count records the result: it stops
     * the sound, keeps the new star count only if it beats the stored one, builds the message
     * list, saves RMS_GAME_1 and opens the message dialog. Each later key press shows the next
     * message; after the last one it goes to the story screen if lastLevel was played, otherwise
     * to level select with the cursor moved to the next level.
     */
    private static final void updateResults() {
        if (showBattleResult) {
            if (Input.isAnyKeyPressed()) {
                resultIndex++;
                if (resultIndex == resultMessages.size()) {
                    showBattleResult = false;
                    if (Game.currentLevel == lastLevel) {
                        popScreen();
                        // The story picture set must be loaded before screen 15 draws it.
                        loadImages(2);
                        pushScreen(15);
                        return;
                    }
                    popScreen();
                    resetLevelPages();
                    // The pagers are sized first so the cursor step works on pages of four items.
                    updateLevelProgress();
                    pushScreen(1);
                }
            }
            return;
        }
        if (Input.isAnyKeyPressed()) {
            if (statsFresh) {
                statsFresh = false;
                Sound.stop();
            }
            // statsFresh was just cleared above, so this runs on the same key press.
            if (!statsFresh) {
                int[] levelPos = findLevelPos(Game.currentLevel);
                if (starScores[levelPos[0]][levelPos[1]] < earnedStars) {
                    if (Game.currentLevel == lastLevel) {
                        // A better score on the final level sets every entry of row 4 from -1 to
                        // 0, so those levels count as reached.
                        for (int i = 0; i < starScores[4].length; i++) {
                            starScores[4][i] = 0;
                        }
                    }
                    starScores[levelPos[0]][levelPos[1]] = (byte) earnedStars;
                }
                resultMessages.removeAllElements();
                byte[][] newUnits = Game.getNewUnits();
                if (Game.currentLevel < lastLevel) {
                    int[] nextPos = findLevelPos(Game.currentLevel + 1);
                    // The level number shown is row * 4 + slot + 1, so id 5 at [1][1] is shown as
                    // 6.
                    resultMessages.addElement("\u7b2c" + ((nextPos[0] * 4) + nextPos[1] + 1) + "\u5173\u5df2\u7ecf\u53ef\u4ee5\u8fdb\u884c");
                } else {
                    resultMessages.addElement("\u613f\u4e16\u754c\u518d\u4e5f\u6ca1\u6709\u6218\u4e89\u2026\u2026");
                }
                int length = newUnits[0].length;
                // Units are listed from the last entry of newUnits[0] to the first.
                while (--length >= 0) {
                    resultMessages.addElement("\u540e\u65b9\u9001\u6765\u4e86\u65b0\u578b" + unitNames[newUnits[0][length]]);
                }
                resultMessages.addElement("\u6e38\u620f\u5df2\u4fdd\u5b58");
                Game.saveRecord("RMS_GAME_1", 1);
                statsFresh = false;
                showBattleResult = true;
            }
        }
    }

    /**
     * Integer percentage of stats[0] over stats[1], rounded down: 37 of 120 gives 30.
     */
    private static final int energyPercent() {
        return (Game.player.stats[0] * 100) / Game.player.stats[1];
    }

    /**
     * Rects from group 7: 0 the title, 1 to 8 the labels, 9 the time, 10 to 15 the values, 16 the
     * star row. While statsFresh, each value shows the smaller of tickCount and its real value, so
     * 25 kills show 10 on frame 10 and stay at 25 from frame 25. The time and the stars appear at
     * once.
     */
    private static final void drawResults(Graphics graphics) {
        int shown = tickCount;
        int[][] frameRects = getFrameRects(458752);
        drawFrameFullScreen(graphics, 0);
        drawFrameFullScreen(graphics, 458752);
        drawOutlinedText(graphics, statTitles[0], frameRects[0], 0, 4258048, 17);
        for (int i = 0; i < statLabels.length; i++) {
            drawOutlinedText(graphics, statLabels[i], frameRects[1 + i], 0, 4258048, 17);
        }
        drawTimer(graphics, images[20], Game.gameTime, frameRects[9], false);
        if (statsFresh) {
            drawOutlinedText(graphics, "" + (shown > energyPercent() ? energyPercent() : shown) + "%", frameRects[10], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + (shown > Game.soldiersKilled ? Game.soldiersKilled : shown), frameRects[11], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + (shown > Game.ufosDestroyed ? Game.ufosDestroyed : shown), frameRects[12], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + (shown > Game.fortressesDestroyed ? Game.fortressesDestroyed : shown), frameRects[13], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + (shown > Game.alliesLost ? Game.alliesLost : shown), frameRects[14], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + (shown > Game.civiliansDead ? Game.civiliansDead : shown), frameRects[15], 0, 4258048, 17);
        } else {
            drawOutlinedText(graphics, "" + energyPercent() + "%", frameRects[10], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + Game.soldiersKilled, frameRects[11], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + Game.ufosDestroyed, frameRects[12], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + Game.fortressesDestroyed, frameRects[13], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + Game.alliesLost, frameRects[14], 0, 4258048, 17);
            drawOutlinedText(graphics, "" + Game.civiliansDead, frameRects[15], 0, 4258048, 17);
        }
        for (int star = 0; star < earnedStars; star++) {
            // Stars start half the rect width left of its x and are 20 pixels apart.
            drawOutlinedText(graphics, "\u2605", new int[]{frameRects[16][0], frameRects[16][1] - (frameRects[16][3] / 2) + (star * 20), frameRects[16][2], frameRects[16][3], frameRects[16][4]}, 0, 4258048, 17);
        }
        graphics.setColor(255);
        Draw.drawBorderedString(graphics, "\u4efb\u610f\u952e\u7ee7\u7eed", 120, 290, 17, 255, 16777215);
        if (showBattleResult) {
            int[][] dialogRects = getFrameRects(524290);
            drawFrame(graphics, 15, dialogRects[0]);
            graphics.setColor(16711680);
            drawLabel(graphics, statTitles[1], dialogRects[1], 17);
            graphics.setColor(16777215);
            wrapText(graphics, (String) resultMessages.elementAt(resultIndex), 0, dialogRects[2], 17, 0);
            drawOutlinedText(graphics, "\u6309\u4efb\u610f\u952e\u786e\u8ba4", dialogRects[5], 0, 10657143, 17);
        }
    }

    /**
     * Starts the text 280 pixels down, the height of the story rect, so it enters from below the
     * visible area.
     */
    private static final void resetStoryScroll() {
        scrollOffset = 280;
    }

    /**
     * Draws the closing picture, scrolls the outlined, centred text up 3 pixels per frame, and
     * once it has moved 10 pixels past its returned bottom reloads the menu images and replaces
     * itself with the main menu. If wrapText returns 200, the offset must fall below -210, which
     * from 280 takes 164 frames.
     */
    private static final void drawStory(Graphics graphics) {
        graphics.drawImage(images[24], 0, 0, 0);
        int bottom = wrapText(graphics, "\u7ecf\u5386\u4e86\u8a79\u59c6\u65af\u548c\u5730\u7403\u53cd\u6297\u519b\u7684\u575a\u6301\u6597\u4e89\uff0c\u7ec8\u4e8e\u5c06\u5360\u9886\u4eba\u7c7b\u5bb6\u56ed\u7684\u84dd\u661f\u4eba\u4fb5\u7565\u8005\u8d76\u51fa\u4e86\u5730\u7403\u3002\u4eba\u7c7b\u7684\u65b0\u65f6\u4ee3\u5c06\u8981\u6765\u4e34\u4e86...", scrollOffset, new int[]{0, 20, 20, 200, 280}, 17, 1);
        scrollOffset -= 3;
        if (scrollOffset >= (-bottom) - 10) {
            return;
        }
        loadImages(0);
        popScreen();
        pushScreen(0);
    }

    public static final void drawScreen(Graphics graphics, int screenId) {
        // toggle panel visibility and drive slide animations
        // slides panels in/out with 3px/frame speed, resets visible flag once fully off-screen

        if (panelOpenA) {
            panelVisible[0] = true;
            if (slideOffsetA > 0) {
                slideOffsetA -= 3;
                if (slideOffsetA < 0) {
                    slideOffsetA = 0;
                }
            }
        } else if (slideOffsetA < 80) {
            slideOffsetA += 3;
            // The panel is hidden only when a closing slide reaches the limit, and the offset can
            // stop past it, as in 78 + 3 = 81.
            if (slideOffsetA >= 80) {
                panelVisible[0] = false;
            }
        }

        if (panelOpenB) {
            panelVisible[1] = true;
            if (slideOffsetB > 0) {
                slideOffsetB -= 3;
                if (slideOffsetB < 0) {
                    slideOffsetB = 0;
                }
            }
        } else if (slideOffsetB < 50) {
            slideOffsetB += 3;
            if (slideOffsetB >= 50) {
                panelVisible[1] = false;
            }
        }

        // Panel C has no visibility flag; drawTopBar opens and closes it from the plane charge.
        if (panelOpenC) {
            if (slideOffsetC > 0) {
                slideOffsetC -= 3;
                if (slideOffsetC < 0) {
                    slideOffsetC = 0;
                }
            }
        } else if (slideOffsetC < 36) {
            slideOffsetC += 3;
        }

        if (panelOpenD) {
            panelVisible[2] = true;
            if (slideOffsetD > 0) {
                slideOffsetD -= 3;
                if (slideOffsetD < 0) {
                    slideOffsetD = 0;
                }
            }
        } else if (slideOffsetD < 45) {
            slideOffsetD += 3;
            if (slideOffsetD >= 45) {
                panelVisible[2] = false;
            }
        }

        // Layers are drawn map, top bar, middle, then counter and timer, each later one on top.
        // Panel B slides right and up by the same distance, A and D slide left and C right.
        if (panelVisible[1]) {
            graphics.translate(slideOffsetB, -slideOffsetB);
            drawMapSprites(graphics);
            // Each translate is undone right after its layer so the next layer starts from the
            // untranslated origin.
            graphics.translate(-slideOffsetB, slideOffsetB);
        }
        if (panelVisible[0]) {
            graphics.translate(-slideOffsetA, 0);
            drawTopBar(graphics);
            graphics.translate(slideOffsetA, 0);
        }
        graphics.translate(slideOffsetC, 0);
        drawMiddleLayer(graphics);
        graphics.translate(-slideOffsetC, 0);
        if (panelVisible[2]) {
            graphics.translate(-slideOffsetD, 0);
            drawCounter(graphics);
            drawTimerLayer(graphics);
            graphics.translate(slideOffsetD, 0);
        }
    }

    /**
     * Rects from group 9 frame 0: 0 the health bar, 1 the reload bar, 2 the plane charge bar. Each
     * bar is its full image clipped to a width proportional to a value: with a 100-pixel image and
     * health 30 of 120 the clip is 25 pixels wide. At 15 pixels or less the health bar alternates
     * between images 16 and 15 on even and odd gameTime.
     */
    public static final void drawTopBar(Graphics graphics) {
        int[][] frameRects = getFrameRects(589824);
        drawFrameFullScreen(graphics, 589824);
        int width = (Game.player.stats[0] * images[16].getWidth()) / Game.player.stats[1];
        graphics.setClip(frameRects[0][1], frameRects[0][2], width, frameRects[0][4]);
        if (width <= 15) {
            if (Game.gameTime % 2 == 0) {
                graphics.drawImage(images[16], frameRects[0][1], frameRects[0][2], 20);
            } else {
                graphics.drawImage(images[15], frameRects[0][1], frameRects[0][2], 20);
            }
        } else {
            graphics.drawImage(images[15], frameRects[0][1], frameRects[0][2], 20);
        }
        graphics.setClip(0, 0, 240, 320);
        int reloadWidth = (Game.player.reloadTime * images[17].getWidth()) / Game.player.stats[8];
        graphics.setClip(frameRects[1][1], frameRects[1][2], reloadWidth, frameRects[1][4]);
        graphics.drawImage(images[17], frameRects[1][1], frameRects[1][2], 0);
        graphics.setClip(0, 0, 240, 320);
        int planeWidth = (Hero.planeCharge * images[18].getWidth()) / Hero.planeChargeMax;
        graphics.setClip(frameRects[2][1], frameRects[2][2], planeWidth, frameRects[2][4]);
        graphics.drawImage(images[18], frameRects[2][1], frameRects[2][2], 0);
        // The change takes effect on the next drawScreen call, which reads panelOpenC before
        // drawing this bar.
        if (Hero.planeCharge == Hero.planeChargeMax) {
            panelOpenC = true;
        } else if (Hero.planeCharge < Hero.planeChargeMax) {
            panelOpenC = false;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws group 9 frame 1 and blinks frame 18 at its first rect by drawing it only on even
     * gameTime.
     */
    private static void drawMiddleLayer(Graphics graphics) {
        int[][] frameRects = getFrameRects(589825);
        drawFrameFullScreen(graphics, 589825);
        if (Game.gameTime % 2 == 0) {
            drawFrame(graphics, 18, frameRects[0]);
        }
    }

    /**
     * Draws a minimap in the first rect of group 9 frame 2. An actor is shown when it has flag 16,
     * lacks 1024, has one of 32, 64, 128 or 256 and is not a Building; its position scales
     * attrs[8] and attrs[9] by the rect size over the stage size, so x 600 on a 1200-wide stage in
     * a 60-wide rect lands 30 pixels in. Flags are tested in the order 64, 256, 32, 128 and the
     * first match picks the marker. Squad members with flag 16 get 3x3 squares, and the frame's
     * overlay is drawn last.
     */
    private static void drawMapSprites(Graphics graphics) {
        int pulse = Game.gameTime % 3;
        int[] mapRect = getFrameRects(589826)[0];
        graphics.setColor(0);
        Draw.fillTranslucentRect(graphics, mapRect[1], mapRect[2], mapRect[3], mapRect[4], 1431534086);
        for (int i = 0; i < Game.actors.length; i++) {
            Actor npc = Game.actors[i];
            if (npc != null && !npc.hasFlags(1024) && npc.hasFlags(16) && (npc.hasFlags(32) || npc.hasFlags(64) || npc.hasFlags(128) || npc.hasFlags(256)) && !(npc instanceof Building)) {
                int px = mapRect[1] + ((npc.attrs[8] * mapRect[3]) / Stage.mapWidth);
                int py = mapRect[2] + ((npc.attrs[9] * mapRect[4]) / Stage.mapHeight);
                if (npc.hasFlags(64)) {
                    graphics.drawImage(images[23], px, py, 20);
                    if (npc.alertTime > 0) {
                        graphics.setColor(16711680);
                        graphics.drawArc(px - pulse, py - pulse, 4 + (2 * pulse), 4 + (2 * pulse), 0, 360);
                        // The ring size starts from gameTime % 3 and grows by one for each
                        // alerting actor drawn in this frame, going back to 1 after 8, so several
                        // alerts ring at different sizes.
                        if (++pulse > 8) {
                            pulse = 1;
                        }
                    }
                } else if (npc.hasFlags(256)) {
                    graphics.drawImage(images[22], px, py, 20);
                    if (npc.alertTime > 0) {
                        graphics.setColor(16711680);
                        graphics.drawArc(px - pulse, py - pulse, 4 + (2 * pulse), 4 + (2 * pulse), 0, 360);
                        if (++pulse > 8) {
                            pulse = 1;
                        }
                    }
                } else if (npc.hasFlags(32)) {
                    graphics.setColor(65280);
                    graphics.fillRect(px, py, 2, 2);
                } else if (npc.hasFlags(128)) {
                    graphics.setColor(16711680);
                    graphics.fillRect(px, py, 2, 2);
                }
            }
        }
        for (int i = 0; i < Game.squad.length; i++) {
            if (Game.squad[i].hasFlags(16)) {
                int px = mapRect[1] + ((Game.squad[i].attrs[8] * mapRect[3]) / Stage.mapWidth);
                int py = mapRect[2] + ((Game.squad[i].attrs[9] * mapRect[4]) / Stage.mapHeight);
                graphics.setColor(2490623);
                graphics.fillRect(px, py, 3, 3);
            }
        }
        drawFrameFullScreen(graphics, 589826);
    }

    /**
     * Shows Game.supportCount right-aligned in the first rect of group 9 frame 4 with the digit
     * strip in slot 19.
     */
    private static void drawCounter(Graphics graphics) {
        int[][] frameRects = getFrameRects(589828);
        drawFrameFullScreen(graphics, 589828);
        drawNumberString(graphics, images[19], "" + Game.supportCount, frameRects[0], 4, 0);
    }

    /**
     * Shows Game.gameTime as mm:ss with the strip in slot 20, whose eleventh cell supplies the
     * ':'.
     */
    private static void drawTimerLayer(Graphics graphics) {
        int[][] frameRects = getFrameRects(589827);
        drawFrameFullScreen(graphics, 589827);
        drawTimer(graphics, images[20], Game.gameTime, frameRects[0], true);
    }

    /**
     * Darkens the frame's rect 3 with a translucent fill clipped to that rect, then draws the
     * frame full screen over it; frameKey must name a frame with at least four marker rects.
     */
    public static final void drawDialogBox(Graphics graphics, int frameKey) {
        int[][] frameRects = getFrameRectsOf(frameKey);
        graphics.setClip(frameRects[3][1], frameRects[3][2], frameRects[3][3], frameRects[3][4]);
        graphics.setColor(0);
        Draw.fillTranslucentRect(graphics, frameRects[3][1], frameRects[3][2], frameRects[3][3], frameRects[3][4], 1714259603);
        graphics.setClip(0, 0, 240, 320);
        drawFrameFullScreen(graphics, frameKey);
    }

    /**
     * Stores content in Game.taskText and draws it with group 8 frame 3: rect 0 gets the
     * translucent background, rect 1 the title in Text.titleFont, rect 2 the wrapped, outlined,
     * centred text in Text.bodyFont. With a returned bottom of 300, once the offset passes -300 it
     * jumps to 150 and waits another 20 frames.
     */
    public static final void drawTaskBrief(Graphics graphics, String content) {
        int[][] briefRects = getFrameRectsOf(524291);
        Game.taskText = content;
        drawFrameFullScreen(graphics, 524291);
        graphics.setColor(6719);
        // This clip stays in force for the title; wrapText later resets it to the full screen.
        graphics.setClip(briefRects[0][1], briefRects[0][2], briefRects[0][3], briefRects[0][4]);
        graphics.setColor(0);
        Draw.fillTranslucentRect(graphics, briefRects[0][1], briefRects[0][2], briefRects[0][3], briefRects[0][4], 1714259603);
        graphics.setColor(4258048);
        graphics.setFont(Text.titleFont);
        drawOutlinedTextLow(graphics, "\u4efb\u52a1\u8bf4\u660e", briefRects[1], 0, 4258048, 65);
        graphics.setColor(16777215);
        graphics.setFont(Text.bodyFont);

        int bottom = wrapText(graphics, content, scrollOffset, briefRects[2], 17, 1);
        // start scrolling after a short delay, then restart from mid-way once the text has left
        if (++Text.scrollDelay >= 20) {
            scrollOffset -= 2;
        }
        if (scrollOffset < (-bottom)) {
            Text.scrollDelay = 0;
            scrollOffset = bottom >> 1;
        }
    }

    /**
     * Public access to getFrameRects, with the same null result for a key that has no rects.
     */
    public static final int[][] getFrameRectsOf(int frameKey) {
        return getFrameRects(frameKey);
    }

    /**
     * Runs a screen's one-time setup after pushScreen has made it current: 0 restarts the menu
     * animation, 4 loads the settings, 13 computes the result, 15 starts the story scroll; other
     * ids need none.
     */
    private static void onEnterScreen(int screenId) {
        switch (screenId) {
            case 0:
                resetFrameIndex();
                return;
            case 1:
                return;
            case 4:
                initSettings();
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 13:
                resetResults();
                return;
            case 15:
                resetStoryScroll();
                break;
            default:
                break;
        }
    }

    /**
     * Screen 15 has no update step; drawStory advances and ends the story itself.
     */
    private static void updateScreen(int screenId) {
        switch (screenId) {
            case 0:
                updateMainMenu();
                return;
            case 1:
                updateLevelSelect();
                return;
            case 4:
                updateSettings();
                return;
            case 5:
                updateHelp();
                return;
            case 6:
                updateAbout();
                return;
            case 7:
                updatePauseMenu();
                return;
            case 13:
                updateResults();
                break;
            default:
                break;
        }
    }

    /**
     * Ids not listed draw nothing, so such ids on the stack are passed over.
     */
    private static void dispatchScreenDraw(Graphics graphics, int screenId) {
        switch (screenId) {
            case 0:
                drawMainMenu(graphics);
                return;
            case 1:
                drawLevelSelect(graphics);
                return;
            case 4:
                drawSettings(graphics);
                return;
            case 5:
                drawHelp(graphics);
                return;
            case 6:
                drawAbout(graphics);
                return;
            case 7:
                drawPauseMenu(graphics);
                return;
            case 13:
                drawResults(graphics);
                return;
            case 15:
                drawStory(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the MIDP Display of CMIDlet.instance to vibrate for 1000 milliseconds.
     */
    public static final void vibrate(int duration) {
        Display.getDisplay(CMIDlet.instance).vibrate(1000);
    }
}
