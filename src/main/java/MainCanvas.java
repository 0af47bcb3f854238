import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that hosts Main.currentScreen: a frame loop on its own thread, the two
 * soft-key labels, and key codes mapped to the game's codes.
 */
public class MainCanvas extends Canvas implements Runnable
{
    /** Copied from the current screen. */
    public int selectedIndex;

    private String[] labels = new String[2];
    /** Bit n set while game key n is held down. */
    private int heldKeys = 0;
    /** Keeps frames, keys and painting of a screen apart. */
    private Object lock = new Object();
    private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Sets the soft-key label of slot 0 (left) or 1 (right); null shows none. */
    public void setLabel(String label, int slot)
    {
        labels[slot] = label;
    }

    /**
     * Forgets the keys held down now: their releases are not passed on, so a key held when a
     * message box opens or closes reaches neither the box nor the game.
     */
    public void resetKeys()
    {
        heldKeys = 0;
    }

    /** The frame loop: about 20 frames a second, also while hidden. */
    public void run()
    {
        long last = System.currentTimeMillis();
        while (Main.running)
        {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - last);
            if (elapsed < 1)
                elapsed = 1;
            last = now;
            synchronized (lock)
            {
                // Screen changes are applied here, not in paint, so they happen while hidden too.
                Screen s = Main.applyScreen();
                if (s != null)
                {
                    try
                    {
                        s.onAction(elapsed);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            }
            repaint();
            serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - now);
            try
            {
                Thread.sleep(wait < 1 ? 1 : wait);
            }
            catch (InterruptedException ignored)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        synchronized (lock)
        {
            Screen s = Main.currentScreen;
            if (s == null)
            {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }
            s.paint(g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, getWidth(), getHeight());
            g.setFont(labelFont);
            drawLabel(g, labels[0], 2, Graphics.BOTTOM | Graphics.LEFT);
            drawLabel(g, labels[1], getWidth() - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // White text with a black outline, readable on dark and light backgrounds.
    private void drawLabel(Graphics g, String label, int x, int anchor)
    {
        if (label == null)
            return;
        int y = getHeight() - 1;
        g.setColor(0);
        g.drawString(label, x - 1, y, anchor);
        g.drawString(label, x + 1, y, anchor);
        g.drawString(label, x, y - 1, anchor);
        g.drawString(label, x, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(label, x, y, anchor);
    }

    protected void keyPressed(int keyCode)
    {
        int key = gameKey(keyCode);
        if (key == 0)
            return;
        synchronized (lock)
        {
            heldKeys |= 1 << key;
            if (Main.currentScreen != null)
                Main.currentScreen.onKey(key);
        }
    }

    protected void keyReleased(int keyCode)
    {
        int key = gameKey(keyCode);
        synchronized (lock)
        {
            // A key forgotten by resetKeys (or never seen pressed) is not released.
            if (key == 0 || (heldKeys & (1 << key)) == 0)
                return;
            heldKeys &= ~(1 << key);
            if (Main.currentScreen != null)
                Main.currentScreen.onRelease(key);
        }
    }

    protected void showNotify()
    {
        Main.toForeground();
    }

    protected void hideNotify()
    {
        Main.toBackground();
    }

    // Game codes: 1-4 up, down, left, right; 5, 6 soft keys; 7 fire; 10-19 keys 0-9; 20 *, 21 #.
    private int gameKey(int keyCode)
    {
        // Digits first, so that '2' gives 12 and not up.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 10 + keyCode - KEY_NUM0;
        if (keyCode == KEY_STAR)
            return 20;
        if (keyCode == KEY_POUND)
            return 21;
        // MicroEmulator's soft keys (also Nokia's and Sony Ericsson's).
        if (keyCode == -6)
            return 5;
        if (keyCode == -7)
            return 6;
        switch (getGameAction(keyCode))
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
        }
        return 0;
    }
}
