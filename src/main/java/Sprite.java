import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A word-wrapped block of text with an optional icon at its left; not lcdui's game Sprite.
 */
public class Sprite
{
    // The font GameScreen measures its boxes with.
    private static final Font font =
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public int width;
    public int height;
    /** Flag 2 centres each line. */
    public int flags;
    /** null without an icon; frames[0] is the icon's sprite frame. */
    public short[] frames;
    /** Where the icon's anchor sits inside the block. */
    public int offsetX;
    public int offsetY;

    private String[] lines;
    private int textX;
    private int textY;
    private int textWidth;

    public Sprite(String text, int maxWidth, int flags)
    {
        this(text, maxWidth, flags, -1);
    }

    public Sprite(String text, int maxWidth, int flags, int iconId)
    {
        this.flags = flags;
        int iconHeight = 0;
        if (iconId >= 0)
        {
            frames = new short[]{ (short) iconId };
            // The icon's top-left is 2 pixels in, leaving room for the frame GameScreen draws
            // around it; the text starts 6 pixels right of the icon.
            offsetX = Resources.getFrameValue(iconId, 4) + 2;
            offsetY = Resources.getFrameValue(iconId, 5) + 2;
            textX = Resources.getFrameValue(iconId, 2) + 8;
            iconHeight = Resources.getFrameValue(iconId, 3) + 5;
        }
        textWidth = maxWidth - textX;
        lines = wrap(text, font, textWidth);

        int textHeight = lines.length * font.getHeight();
        height = textHeight > iconHeight ? textHeight : iconHeight;
        // Text shorter than the icon is centred beside it.
        textY = (height - textHeight) >> 1;

        // Centred blocks keep the full width, so lines centre on the same middle wherever drawn.
        if ((flags & 2) != 0)
            width = maxWidth;
        else
        {
            int widest = 0;
            for (int i = 0; i < lines.length; i++)
                if (font.stringWidth(lines[i]) > widest)
                    widest = font.stringWidth(lines[i]);
            width = textX + widest;
        }
    }

    /** Draws the block with its top-left at (x, y), in the current colour. */
    public void draw(Graphics g, int x, int y)
    {
        if (frames != null)
            Resources.drawSprite(x + offsetX, y + offsetY, frames[0], g);
        g.setFont(font);
        int lineY = y + textY;
        for (int i = 0; i < lines.length; i++)
        {
            int lineX = x + textX;
            if ((flags & 2) != 0)
                lineX += (textWidth - font.stringWidth(lines[i])) >> 1;
            g.drawString(lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += font.getHeight();
        }
    }

    /**
     * Splits text into lines no wider than width: at '\n', else at the last space that fits, else
     * inside a word too long for a line. MenuItem uses it too.
     */
    static String[] wrap(String text, Font font, int width)
    {
        Vector out = new Vector();
        int length = text.length();
        int lineStart = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < length)
        {
            char c = text.charAt(i);
            if (c == '\n')
            {
                out.addElement(text.substring(lineStart, i));
                lineStart = i + 1;
                lastSpace = -1;
                i = lineStart;
                continue;
            }
            if (c == ' ')
                lastSpace = i;
            if (i > lineStart && font.substringWidth(text, lineStart, i - lineStart + 1) > width)
            {
                if (lastSpace > lineStart)
                {
                    out.addElement(text.substring(lineStart, lastSpace));
                    lineStart = lastSpace + 1;
                }
                else
                {
                    out.addElement(text.substring(lineStart, i));
                    lineStart = i;
                }
                lastSpace = -1;
                i = lineStart;
                continue;
            }
            i++;
        }
        out.addElement(text.substring(lineStart));

        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }
}
