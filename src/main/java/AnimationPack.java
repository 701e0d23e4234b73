import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet and its animations. Each anim is one row {x, y, w, h, frames, ticks}: its frames
 * stand side by side from x, y, each w x h, and each shows for ticks updates. Frames are drawn
 * centred on the actor's position.
 */
public final class AnimationPack
{
    private Image     image;
    private short[][] anims;


    public AnimationPack(String path, short[][] anims)
    {
        this.anims = anims;
        try
        {
            image = Image.createImage(path);
        } catch (Exception e)
        {
            System.out.println("AnimationPack: cannot load " + path);
        }
    }


    /**
     * A new box {x1, y1, x2, y2} around the position: type 2 the body, type 1 the hit box, two
     * pixels larger on each side.
     */
    public short[] getBox(byte type, int anim, int frame)
    {
        short[] a = anims[anim];
        int grow = type == 1 ? 2 : 0;
        return new short[]
        {
            (short) (-(a[2] >> 1) - grow), (short) (-(a[3] >> 1) - grow),
            (short) ((a[2] >> 1) + grow), (short) ((a[3] >> 1) + grow)
        };
    }


    public void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean flip)
    {
        short[] a = anims[anim];
        Game.drawRegion(g, image, a[0] + frame * a[2], a[1], a[2], a[3], x - (a[2] >> 1), y - (a[3] >> 1), 20,
                flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    }


    /** Advances offset: [0] the frame, [1] its tick; both go back to 0 when the anim wraps */
    public void animate(int anim, short[] offset)
    {
        short[] a = anims[anim];
        if (++offset[1] >= a[5])
        {
            offset[1] = 0;
            if (++offset[0] >= a[4])
            {
                offset[0] = 0;
            }
        }
    }


    public int getFrameCount(int anim, int frame)
    {
        return anims[anim][4];
    }
}
