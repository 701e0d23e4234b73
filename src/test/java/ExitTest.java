/*
 * Main menu: one up reaches Exit, fire opens the dialog, left soft confirms, and the MIDlet must
 * no longer be the current one.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Confirming the exit dialog ends the MIDlet */
@RunWith(MidletRunner.class)
public class ExitTest
{
    @Test
    public void confirmEndsTheMidlet()
    {
        Play.reset();
        Play.key(Play.UP);
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_L);
        assertNotSame(CMIDlet.instance, MidletRunner.midlet());
    }
}
