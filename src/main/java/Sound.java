import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: a looping placeholder track (bin/music.wav) while Game.soundOn.
 */
public final class Sound
{
    private static Player player;


    /** Starts the music if sound is on and it is not playing */
    public static final void play()
    {
        if (!Game.soundOn || player != null)
            return;

        try
        {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/bin/music.wav"), "audio/x-wav");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e)
        {
            // no sound device: the game goes on silent
            player = null;
            System.out.println("Sound.play(): " + e);
        }
    }


    /** Ends the music at once */
    public static final void stop()
    {
        if (player != null)
        {
            player.close();
            player = null;
        }
    }
}
