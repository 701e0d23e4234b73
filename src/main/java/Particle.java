import javax.microedition.lcdui.Graphics;

/**
 * A short-lived effect: a dot that moves and ages, or a sprite frame from an animation pack.
 */
public final class Particle
{
    private static final int[] COLORS = { 0xFFFFFF, 0xFFD040, 0xFF6020, 0x909090 };

    /** Dot particles have no pack */
    private short   pack = -1;
    private byte    anim;
    private short[] animOffset = new short[2];
    /** A dot's world position; a sprite is drawn where its owner says */
    private int     x, y;
    private int     xMove, yMove, xInc, yInc;
    private boolean needScale;
    public byte     color;
    private int     timeLeft;
    /** Age in hundredths of a tick */
    private int     age;


    /** A dot at x, y moving by xMove, yMove, which change by xInc, yInc each tick */
    public Particle(short x, short y, int xMove, int yMove, int xInc, int yInc, boolean needScale, byte color, int timeLeft)
    {
        this.x = x;
        this.y = y;
        this.xMove = xMove;
        this.yMove = yMove;
        this.xInc = xInc;
        this.yInc = yInc;
        this.needScale = needScale;
        this.color = color;
        this.timeLeft = timeLeft;
    }


    /** A sprite showing anim of pack */
    public Particle(short pack, byte anim, int x, int y, int xMove, int yMove, boolean needScale, byte color, int timeLeft)
    {
        this((short) x, (short) y, xMove, yMove, 0, 0, needScale, color, timeLeft);
        reset(pack, anim, x, y, needScale, color);
    }


    public void reset(short pack, byte anim, int x, int y, boolean needScale, byte color)
    {
        this.pack = pack;
        this.anim = anim;
        this.x = x;
        this.y = y;
        this.needScale = needScale;
        this.color = color;
        animOffset[0] = animOffset[1] = 0;
    }


    /**
     * Draws the particle, a dot at its position plus x, y, a sprite at x, y, and ages it by
     * timeInc hundredths of a tick.
     *
     * @return true when its time is over
     */
    public boolean paint(Graphics g, int x, int y, int timeInc)
    {
        if (pack < 0)
        {
            this.x += xMove;
            this.y += yMove;
            xMove += xInc;
            yMove += yInc;
            // a scaled dot shrinks from 4 px to 1 as it ages
            int size = needScale ? 1 + 3 * (timeLeft * 100 - age) / (timeLeft * 100) : 2;
            g.setColor(COLORS[(color & 0x7F) % COLORS.length]);
            g.fillRect(x + this.x, y + this.y, size, size);
        } else
        {
            Actor.animPacks[pack].drawFrame(g, anim, animOffset[0], x, y, false);
            Actor.animPacks[pack].animate(anim, animOffset);
        }

        age += timeInc;
        return age >= timeLeft * 100;
    }
}
