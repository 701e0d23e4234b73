import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Test helper: plays the running game as a player would, one tick at a time (the runner has
 * paused the game's own loop), and reads the private state GameUi keeps.
 */
public final class Play
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private static Game game;

    public static Game game()
    {
        if (game == null)
            game = (Game) Display.getDisplay(CMIDlet.instance).getCurrent();
        return game;
    }

    /** Back to a started game on the main menu, with no records and the first stars */
    public static void reset()
    {
        while (screen() != -1)
            GameUi.popScreen();
        Game.deleteRecord("RMS_GAME_1");
        Game.deleteRecord("RMS_CONFIG_1");
        Game.resetProgress();
        GameUi.loadImages(0);
        Game.quitBattle();
        GameUi.mainMenuState[0] = 0;
        GameUi.pushScreen(0);
    }

    /** Presses and releases a key, with a tick while it is down and one after */
    public static void key(int code)
    {
        game().keyPressed(code);
        Game.tick();
        game().keyReleased(code);
        Game.tick();
    }

    public static void keys(int code, int times)
    {
        for (int i = 0; i < times; i++)
            key(code);
    }

    /** Holds a key down for n ticks, painting each */
    public static void hold(int code, int n)
    {
        game().keyPressed(code);
        ticks(n);
        game().keyReleased(code);
    }

    /** n ticks, each painted */
    public static void ticks(int n)
    {
        for (int i = 0; i < n; i++)
        {
            Game.tick();
            paint();
        }
    }

    public static Image paint()
    {
        Image image = Image.createImage(240, 320);
        game().paint(image.getGraphics());
        return image;
    }

    /** Starts level id as level select does and closes its task */
    public static void startLevel(int id)
    {
        reset();
        GameUi.popScreen();
        Game.startLevel(id);
        key(FIRE);
    }

    /** The k-th unit of class cls */
    public static Actor unit(int cls, int k)
    {
        for (int i = 0; i < Game.actors.length; i++)
        {
            if (Game.actors[i].attrs[0] == cls && k-- == 0)
                return Game.actors[i];
        }
        return null;
    }

    public static int screen()
    {
        return ((Integer) get(GameUi.class, "currentScreen")).intValue();
    }

    public static Object get(Class c, String name)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e)
        {
            throw new IllegalStateException(name + ": " + e);
        }
    }

    public static boolean flag(String name)
    {
        return ((Boolean) get(GameUi.class, name)).booleanValue();
    }
}
