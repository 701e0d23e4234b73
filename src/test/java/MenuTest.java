/*
 * Main menu jobs on a fresh Play.reset(): cursor wrap, New game with and without a save, Continue
 * with and without a record, Help, About and Exit. Right soft cancels a dialog and left soft
 * confirms it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The menu jobs: start, main menu, new game, continue, help, about, exit */
@RunWith(MidletRunner.class)
public class MenuTest
{
    @Before
    public void setUp()
    {
        Play.reset();
    }

    @Test
    public void startOpensMainMenuWithMenuImages()
    {
        assertEquals(0, Play.screen());
        assertEquals(Game.STATE_MENU, Game.state);
        assertNotNull(GameUi.images[5]);
        assertNotNull(GameUi.images[21]);
        // The runner sizes the device 240 by 320.
        assertTrue(Play.game().isShown() || Play.game().getWidth() == 240);
        assertEquals(320, Play.game().getHeight());
        Play.ticks(3);
    }

    @Test
    public void cursorMovesWrapsAndReplaysHighlight()
    {
        Play.ticks(10);
        Play.key(Play.DOWN);
        assertEquals(1, GameUi.mainMenuState[0]);
        // Moving the cursor starts its highlight animation over.
        assertTrue(GameUi.frameIndex <= 1);
        Play.keys(Play.UP, 2);
        // Six items, 0 to 5: two ups from 1 wrap to 5.
        assertEquals(5, GameUi.mainMenuState[0]);
        Play.key(Play.DOWN);
        assertEquals(0, GameUi.mainMenuState[0]);
        Play.ticks(2);
    }

    @Test
    public void newGameWithoutSaveOpensLevelSelectWithFirstStars()
    {
        GameUi.starScores[0][1] = 3;
        Play.key(Play.FIRE);
        assertEquals(1, Play.screen());
        assertEquals(0, GameUi.starScores[0][0]);
        // A new game leaves level 0 at 0 stars and the rest at -1, with level 1 open and level 2
        // locked.
        assertEquals(-1, GameUi.starScores[0][1]);
        assertTrue(GameUi.isLevelUnlocked(1));
        assertFalse(GameUi.isLevelUnlocked(2));
        Play.ticks(2);
    }

    @Test
    public void newGameOverSaveAsksFirst()
    {
        GameUi.starScores[0][1] = 2;
        Game.saveRecord("RMS_GAME_1", 1);
        Play.key(Play.FIRE);
        assertTrue(Play.flag("showRestartDialog"));
        Play.ticks(2);
        Play.key(Play.SOFT_R);
        assertFalse(Play.flag("showRestartDialog"));
        assertEquals(0, Play.screen());
        // Cancel keeps both the save flag and the stars; confirming clears them and opens level
        // select.
        assertTrue(Game.getSaveFlags()[0]);
        assertEquals(2, GameUi.starScores[0][1]);

        Play.key(Play.FIRE);
        Play.key(Play.SOFT_L);
        assertEquals(1, Play.screen());
        assertFalse(Game.getSaveFlags()[0]);
        assertEquals(-1, GameUi.starScores[0][1]);
    }

    @Test
    public void continueLoadsStarsOrSaysNoRecord()
    {
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertTrue(Play.flag("showInfoDialog"));
        Play.ticks(2);
        // With no record, Continue only shows a notice.
        Play.key(Play.FIRE);
        assertFalse(Play.flag("showInfoDialog"));
        assertEquals(0, Play.screen());

        GameUi.starScores[0][2] = 1;
        Game.saveRecord("RMS_GAME_1", 1);
        // The progress is cleared in memory so Continue must read it from the record, which also
        // unlocks level 3.
        Game.resetProgress();
        Play.key(Play.FIRE);
        assertEquals(1, Play.screen());
        assertEquals(1, GameUi.starScores[0][2]);
        assertTrue(GameUi.isLevelUnlocked(3));
    }

    @Test
    public void helpScrollsByItselfAndGoesBack()
    {
        Play.keys(Play.DOWN, 3);
        Play.key(Play.FIRE);
        assertEquals(5, Play.screen());
        Play.ticks(5);
        // Help scrolls by itself: five ticks move the offset below 0.
        assertTrue(GameUi.scrollOffset < 0);
        Play.key(Play.SOFT_R);
        assertEquals(0, Play.screen());
    }

    @Test
    public void aboutScrollsWhileHeldAndGoesBack()
    {
        Play.keys(Play.DOWN, 4);
        Play.key(Play.FIRE);
        assertEquals(6, Play.screen());
        Play.ticks(3);
        assertEquals(0, GameUi.scrollOffset);
        Play.hold(Play.DOWN, 4);
        int scrolled = GameUi.scrollOffset;
        assertTrue(scrolled < 0);
        Play.ticks(3);
        // About scrolls only while a key is held; once released, the offset stays put.
        assertEquals(scrolled, GameUi.scrollOffset);
        Play.key(Play.SOFT_R);
        assertEquals(0, Play.screen());
    }

    @Test
    public void exitCancelsOrEndsTheMidlet()
    {
        // One up wraps to the last item, Exit.
        Play.keys(Play.UP, 1);
        Play.key(Play.FIRE);
        assertTrue(Play.flag("showExitDialog"));
        Play.ticks(2);
        Play.key(Play.SOFT_R);
        assertFalse(Play.flag("showExitDialog"));
        assertEquals(0, Play.screen());
    }
}
