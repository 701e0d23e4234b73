/*
 * Wins level 1 for three stars, restarts the MIDlet with the records kept, and checks that the
 * fresh game shows no stars until Continue loads them. The restarted game lives in a new class
 * loader with its own statics, so it is reached only by reflection.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Stars won are there after the game is started again and continued */
@RunWith(MidletRunner.class)
public class ContinueTest
{
    @Test
    public void continueAfterRestartBringsTheStarsBack() throws Exception
    {
        Play.startLevel(0);
        OutcomeTest.winBattle();
        Play.keys(Play.FIRE, 5);
        assertEquals(3, GameUi.starScores[0][0]);

        ClassLoader restarted = MidletRunner.restart();
        Class play = Class.forName("Play", true, restarted);
        byte[][] stars = (byte[][]) Class.forName("GameUi", true, restarted).getField("starScores").get(null);
        assertEquals(0, stars[0][0]);
        // Down then fire on the new main menu picks Continue, which opens level select, screen 1.
        play.getMethod("key", new Class[] { int.class }).invoke(null, new Object[] { Integer.valueOf(Play.DOWN) });
        play.getMethod("key", new Class[] { int.class }).invoke(null, new Object[] { Integer.valueOf(Play.FIRE) });
        assertEquals(Integer.valueOf(1), play.getMethod("screen", new Class[0]).invoke(null, new Object[0]));
        assertEquals(3, stars[0][0]);
    }
}
