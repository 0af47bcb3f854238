import javax.microedition.lcdui.Graphics;

/**
 * A screen of one colour with an optional sprite frame in the middle, or a loading screen; it can
 * post an event once its time is up.
 */
public class SplashScreen extends Screen
{
    /** Posted once duration ms after the screen starts; -1 = none. */
    public int nextEvent = -1;
    public int duration;

    private int color;
    // Sprite frame drawn centred; -1 = none.
    private int frame = -1;
    private boolean loading;
    private int elapsed;

    /** Fills bgColor and draws frame imageId centred. */
    public static SplashScreen createImage(int imageId, int bgColor)
    {
        return createPlain(imageId, bgColor);
    }

    /** Fills color and draws frame id centred; id -1 leaves the screen blank. */
    public static SplashScreen createPlain(int id, int color)
    {
        SplashScreen s = new SplashScreen();
        s.frame = id;
        s.color = color;
        return s;
    }

    /** A dark screen with running dots; no text, as the text may not be loaded yet. */
    public static SplashScreen createLoading(int textId)
    {
        SplashScreen s = new SplashScreen();
        s.loading = true;
        return s;
    }

    public void onAction(int elapsedMs)
    {
        elapsed += elapsedMs;
        if (nextEvent >= 0 && elapsed >= duration)
        {
            int event = nextEvent;
            nextEvent = -1;
            Main.post(event, this);
        }
    }

    public void paint(Graphics g)
    {
        int w = defaultWidth;
        int h = defaultHeight;
        g.setClip(0, 0, w, h);
        g.setColor(color);
        g.fillRect(0, 0, w, h);

        if (frame >= 0)
        {
            int x = (w - Resources.getFrameValue(frame, 2)) >> 1;
            int y = (h - Resources.getFrameValue(frame, 3)) >> 1;
            Resources.drawSprite(x + Resources.getFrameValue(frame, 4),
                y + Resources.getFrameValue(frame, 5), frame, g);
        }

        if (loading)
        {
            // Three dots under the middle; the bright one moves on every 300 ms.
            int lit = (elapsed / 300) % 3;
            for (int i = 0; i < 3; i++)
            {
                g.setColor(i == lit ? 0xffffff : 0x404040);
                g.fillRect((w >> 1) - 14 + i * 10, h >> 1, 6, 6);
            }
        }
    }
}
