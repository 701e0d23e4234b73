import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing and math helpers shared by the battle and the menus.
 */
public final class Draw
{
    /** The game's random source */
    public static final Random random = new Random();


    /**
     * Angle of a vector on the 0-255 scale: 0 is +x, 64 is +y, 128 is -x, 192 is -y.
     */
    public static final int angle(int dx, int dy)
    {
        int ax = Math.abs(dx), ay = Math.abs(dy);
        if (ax == 0 && ay == 0)
            return 0;

        // atan on the first octant, 32 units wide: 32t + 11t(1-t) is within one unit of it.
        int min = Math.min(ax, ay), max = Math.max(ax, ay);
        int a = (32 * min) / max + (11 * min * (max - min)) / (max * max);
        if (ay > ax)
            a = 64 - a;
        if (dx < 0)
            a = 128 - a;
        if (dy < 0)
            a = 256 - a;
        return a & 255;
    }


    /** X part of a move of speed along angle (0-255) */
    public static final int deltaX(int speed, int angle)
    {
        return (int) (speed * Math.cos(angle * Math.PI / 128));
    }


    /** Y part of a move of speed along angle (0-255) */
    public static final int deltaY(int speed, int angle)
    {
        return (int) (speed * Math.sin(angle * Math.PI / 128));
    }


    /** True n times in outOf */
    public static final boolean chance(int n, int outOf)
    {
        return Math.abs(random.nextInt() % outOf) < n;
    }


    /** Boxes are x1, y1, x2, y2 */
    public static final boolean intersects(short[] a, short[] b)
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }


    /** Moves a box by x, y in place */
    public static final void translate(short[] box, int x, int y)
    {
        box[0] += x;
        box[1] += y;
        box[2] += x;
        box[3] += y;
    }


    /**
     * Fills the 240x320 screen with steps bands going from color1 to color2, top to bottom, or
     * left to right when horizontal.
     */
    public static final void fillGradient(Graphics g, int color1, int color2, int steps, boolean horizontal)
    {
        int size = horizontal ? 240 : 320;
        for (int i = 0; i < steps; i++)
        {
            int color = 0;
            // each channel moves from color1 to color2
            for (int shift = 0; shift <= 16; shift += 8)
            {
                int c1 = (color1 >> shift) & 255, c2 = (color2 >> shift) & 255;
                color |= (c1 + (c2 - c1) * i / (steps - 1)) << shift;
            }
            g.setColor(color);
            int from = size * i / steps, to = size * (i + 1) / steps;
            if (horizontal)
                g.fillRect(from, 0, to - from, 320);
            else
                g.fillRect(0, from, 240, to - from);
        }
    }


    /** Fills a rect with an ARGB colour, alpha in the top byte */
    public static final void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb)
    {
        if (w <= 0 || h <= 0)
            return;

        int[] row = new int[w];
        for (int i = 0; i < w; i++)
            row[i] = argb;
        // scan length 0 repeats the one row down the rect
        g.drawRGB(row, 0, 0, x, y, w, h, true);
    }


    /** Text with a one pixel border around it, at x, y (anchors 17, 20 and 36) */
    public static final void drawBorderedString(Graphics g, String s, int x, int y, int anchor, int borderColor, int textColor)
    {
        GameUi.drawOutlinedText(g, s, new int[] { 0, x, y, 0, 0 }, borderColor, textColor, anchor);
    }
}
