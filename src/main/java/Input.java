/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16 key 0, 32 key *, 64 key #, 65536
 * left soft, 131072 right soft, 262144 fire (5 and the centre key), 524288 clear. Menus confirm
 * with 327680 (left soft or fire) and go back with 655360 (right soft or clear).
 */
public final class Input
{
    private static int held, pending, pressed;


    /** The mask of a MIDP key code; 0 for keys the game does not use */
    public static final int maskOf(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case '2':
                return 1;
            case -2:
            case '8':
                return 2;
            case -3:
            case '4':
                return 4;
            case -4:
            case '6':
                return 8;
            case '1':
                return 1 | 4;
            case '3':
                return 1 | 8;
            case '7':
                return 2 | 4;
            case '9':
                return 2 | 8;
            case '0':
                return 16;
            case '*':
                return 32;
            case '#':
                return 64;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case -5:
            case '5':
                return 262144;
            case -8:
                return 524288;
        }
        return 0;
    }


    public static final synchronized void press(int mask)
    {
        held |= mask;
        pending |= mask;
    }


    public static final synchronized void release(int mask)
    {
        held &= ~mask;
    }


    /** Once a tick: the keys that went down since the last tick become the pressed ones */
    public static final synchronized void update()
    {
        pressed = pending;
        pending = 0;
    }


    /** Went down since the last tick */
    public static final boolean isKeyPressed(int mask)
    {
        return (pressed & mask) != 0;
    }


    /** Held now */
    public static final boolean isKeyDown(int mask)
    {
        return (held & mask) != 0;
    }


    public static final boolean isAnyKeyPressed()
    {
        return pressed != 0;
    }
}
