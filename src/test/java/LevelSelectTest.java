/*
 * Level select reached by fire on New game: three chapters and four levels per chapter, both
 * wrapping, a locked level's notice, back, and starting an open level.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Level select: chapters, levels, locked levels, back, and starting an open level */
@RunWith(MidletRunner.class)
public class LevelSelectTest
{
    @Before
    public void setUp()
    {
        Play.reset();
        Play.key(Play.FIRE);
        assertEquals(1, Play.screen());
    }

    private static byte[] levelPager(int chapter)
    {
        // The pager states are private, so they are read by reflection.
        return ((byte[][]) Play.get(GameUi.class, "levelPagerStates"))[chapter];
    }

    private static int chapter()
    {
        return ((byte[]) Play.get(GameUi.class, "levelSelectState"))[0];
    }

    @Test
    public void chaptersSwitchAndLevelsWrap()
    {
        Play.key(Play.RIGHT);
        assertEquals(1, chapter());
        Play.keys(Play.LEFT, 2);
        // From chapter 1, two lefts give 2, so chapters wrap over 0 to 2.
        assertEquals(2, chapter());
        Play.key(Play.RIGHT);
        assertEquals(0, chapter());
        Play.keys(Play.DOWN, 3);
        assertEquals(3, levelPager(0)[0]);
        Play.key(Play.DOWN);
        // The fourth down wraps level 3 back to 0.
        assertEquals(0, levelPager(0)[0]);
        Play.ticks(2);
    }

    @Test
    public void lockedLevelSaysNotActivated()
    {
        Play.keys(Play.DOWN, 2);
        // Level 2 is still locked, so fire opens a dialog and the game stays in the menu.
        Play.key(Play.FIRE);
        assertTrue(Play.flag("showLevelDialog"));
        assertEquals(1, Play.screen());
        Play.ticks(2);
        Play.key(Play.FIRE);
        assertFalse(Play.flag("showLevelDialog"));
        assertEquals(Game.STATE_MENU, Game.state);
    }

    @Test
    public void backReturnsToMainMenu()
    {
        Play.key(Play.SOFT_R);
        assertEquals(0, Play.screen());
    }

    @Test
    public void confirmOnOpenLevelStartsIt()
    {
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        // Level 1 is open: fire starts its battle, hides the screens and loads images[3].
        assertEquals(Game.STATE_BATTLE, Game.state);
        assertEquals(1, Game.currentLevel);
        assertEquals(-1, Play.screen());
        assertNotNull(GameUi.images[3]);
        Play.ticks(2);
    }
}
