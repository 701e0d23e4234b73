/*
 * Changes settings through key presses and checks that backing out discards them while confirming
 * saves them. It then checks that a restarted game reads the saved values back from its record
 * store.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings change with left/right, save on confirm, and are read again after a restart */
@RunWith(MidletRunner.class)
public class SettingsTest
{
    private static void openSettings()
    {
        // reset leaves the menu cursor on the first entry, so two DOWN presses land on settings.
        Play.keys(Play.DOWN, 2);
        Play.key(Play.FIRE);
        assertEquals(4, Play.screen());
    }

    @Test
    public void backLeavesUnsavedConfirmSavesAndRestartReadsThem()
    {
        Play.reset();
        openSettings();
        Play.key(Play.RIGHT);
        Play.key(Play.SOFT_R);
        assertEquals(0, Play.screen());
        assertTrue(Game.soundOn);

        // FIRE from the menu reopens settings; RIGHT turns sound off, LEFT turns vibration off and
        // two RIGHT presses raise difficulty to 2.
        Play.key(Play.FIRE);
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        Play.key(Play.LEFT);
        Play.key(Play.DOWN);
        Play.keys(Play.RIGHT, 2);
        Play.ticks(2);
        Play.key(Play.FIRE);
        assertEquals(0, Play.screen());
        assertFalse(Game.soundOn);
        assertFalse(Game.vibrationOn);
        assertEquals(2, Game.difficulty);

        ClassLoader restarted = MidletRunner.restart();
        try
        {
            // Loading Game through the restarted class loader runs its static setup again, so
            // these values come only from the saved records.
            Class game = Class.forName("Game", true, restarted);
            assertEquals(Boolean.FALSE, game.getField("soundOn").get(null));
            assertEquals(Boolean.FALSE, game.getField("vibrationOn").get(null));
            assertEquals(Integer.valueOf(2), game.getField("difficulty").get(null));
        } catch (Exception e)
        {
            // A reflection failure fails the test rather than being ignored.
            throw new AssertionError(e);
        }
    }
}
