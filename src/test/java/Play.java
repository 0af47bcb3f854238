import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Main headless in MicroEmulator (once per JVM) and drives it as a
 * user does, with keys on Main.canvas, reading the game's own state.
 */
class Play
{
    // Device key codes for the game codes 1..21 (index = game code; 0 = none).
    private static final int[] CODES = {
        0, -1, -2, -3, -4, -6, -7, -5, 0, 0, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35
    };

    interface Check
    {
        boolean ok();
    }

    static void start()
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Main" });
        waitFor("canvas", new Check() { public boolean ok() { return Main.canvas != null; } });
    }

    /** First start: English, sound off, up to the main menu. */
    static void startToMainMenu()
    {
        start();
        waitMenu(9);
        key(5);
        waitMenu(3);
        key(2);
        key(7);
        waitMenu(0);
    }

    /** From the main menu without a save: New game, Normal, up to the level list. */
    static void newGame()
    {
        key(7);
        waitMenu(8);
        key(7);
        waitMode(4);
    }

    /** From the level list: starts the row under the cursor and waits for play. */
    static void startRow()
    {
        key(7);
        waitMode(1);
    }

    /** Presses a key in the level list and waits until the list has stopped scrolling. */
    static void listKey(int gameKey)
    {
        key(gameKey);
        waitFor("list at rest", new Check() { public boolean ok()
        {
            return ((byte[]) field("listState"))[GameScreen.activeSide] == 0;
        } });
    }

    /** Waits until the game screen is shown in the given mode (1 play, 3 stage texts, 4 level list). */
    static void waitMode(final int mode)
    {
        waitFor("mode " + mode, new Check() { public boolean ok()
        {
            return Main.getScreen() instanceof GameScreen && GameScreen.mode == mode;
        } });
        sleep(300);
    }

    /** Presses one game key for two frames, as a thumb does, then lets a few frames pass. */
    static void key(int gameKey)
    {
        hold(gameKey, 100);
    }

    static void keys(int[] gameKeys)
    {
        for (int i = 0; i < gameKeys.length; i++)
            key(gameKeys[i]);
    }

    /** Holds a key for ms milliseconds. */
    static void hold(int gameKey, int ms)
    {
        Main.canvas.keyPressed(CODES[gameKey]);
        sleep(ms);
        Main.canvas.keyReleased(CODES[gameKey]);
        sleep(120);
    }

    static void waitFor(String what, Check c)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; screen " + Main.getScreen());
            sleep(50);
        }
    }

    /** Waits until the shown screen paints some pixel that isn't black above the soft-key strip. */
    static void waitDrawn(String what)
    {
        waitFor(what + " drawn", new Check() { public boolean ok()
        {
            int w = Main.canvas.getWidth();
            int h = Main.canvas.getHeight() - 20;
            javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(w, Main.canvas.getHeight());
            Main.canvas.paint(image.getGraphics());
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgb.length; i++)
                if ((rgb[i] & 0xFFFFFF) != 0)
                    return true;
            return false;
        } });
    }

    static void waitMenu(final int id)
    {
        waitFor("menu " + id, new Check() { public boolean ok()
        {
            return menuId() == id;
        } });
    }

    /** Which menu is shown, told by its first item's event: Menu.create's id, 9 the language list, -1 none. */
    static int menuId()
    {
        if (!(Main.getScreen() instanceof Menu))
            return -1;
        int first = item(0).event;
        int[] firstEvents = { 23, 2, 15, 6, -1, 1, 25, -1, 17, 3 };
        for (int id = 0; id < firstEvents.length; id++)
            if (firstEvents[id] == first)
                return id;
        return -1;
    }

    /** Item i of the menu shown. */
    static MenuItem item(int i)
    {
        try
        {
            java.lang.reflect.Field f = Menu.class.getDeclaredField("items");
            f.setAccessible(true);
            return (MenuItem) ((java.util.Vector) f.get(Main.getScreen())).elementAt(i);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A static field of GameScreen, read as the game holds it. */
    static Object field(String name)
    {
        try
        {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void setField(String name, Object value)
    {
        try
        {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
