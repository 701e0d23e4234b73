/*
 * Runs the game on the phone. The first startApp builds the Game canvas and shows it, and every
 * startApp starts its loop again. pauseApp stops the loop, and destroyApp stops both the loop and
 * the sound.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts.
 */
public final class CMIDlet extends MIDlet
{
    /**
     * Game.exitApp reaches the MIDlet through this to end the app.
     */
    public static CMIDlet instance;
    private Game          game;


    public CMIDlet()
    {
        instance = this;
    }


    protected void startApp()
    {
        if (game == null)
        {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
        }
        game.start();
    }


    protected void pauseApp()
    {
        game.stop();
    }


    protected void destroyApp(boolean unconditional)
    {
        if (game != null)
            game.stop();
        Sound.stop();
    }
}
