import javax.microedition.lcdui.Font;

/**
 * Fonts and text metrics.
 */
public final class Text
{
    public static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font bodyFont  = Font.getDefaultFont();
    public static final int  lineHeight = bodyFont.getHeight();
    /** From the middle of a line to its baseline (anchor 65 centres text with it) */
    public static final int  lineOffset = bodyFont.getBaselinePosition() - (lineHeight >> 1);
    /** Frames the task text waits before it scrolls */
    public static int        scrollDelay;
}
