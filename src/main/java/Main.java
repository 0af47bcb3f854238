import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: owns the canvas and the shown screen, runs AppController's events in order on one
 * worker thread, keeps one record per record store and drives AppController.changeState.
 */
public class Main extends MIDlet
{
    public static MainCanvas canvas;
    /** The screen shown now; changed only by the canvas loop. */
    public static Screen currentScreen;

    private static Main midlet;
    private static AppController controller;
    private static Screen pendingScreen;
    private static boolean screenPending = false;
    /** Pairs of event and source, oldest first. */
    private static Vector queue = new Vector();
    /** Cleared by destroyApp; ends the canvas loop and the worker. */
    static boolean running = false;

    /** True from a foreground-to-background change until the next return. */
    private static boolean background = false;
    private static Object lifecycleLock = new Object();

    protected void startApp()
    {
        if (midlet == this)
        {
            toForeground();
            return;
        }
        midlet = this;
        canvas = new MainCanvas();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        // GameScreen's static initialisers read these, so they are set before anything loads it.
        Screen.defaultWidth = canvas.getWidth();
        Screen.defaultHeight = canvas.getHeight();
        controller = new AppController();
        running = true;
        new Thread(canvas).start();
        new Thread()
        {
            public void run()
            {
                runEvents();
            }
        }.start();
        // changeState(1) waits for events the worker handles, so it runs on its own thread.
        new Thread()
        {
            public void run()
            {
                controller.changeState(1);
            }
        }.start();
    }

    protected void pauseApp()
    {
        toBackground();
    }

    protected void destroyApp(boolean unconditional)
    {
        if (controller != null)
            controller.changeState(4);
        synchronized (queue)
        {
            running = false;
            queue.notify();
        }
    }

    /** Requests a switch; the canvas loop applies it on its next frame. Null shows nothing. */
    public static synchronized void setScreen(Screen s)
    {
        pendingScreen = s;
        screenPending = true;
    }

    /** Returns the screen shown now, not a requested one. */
    public static synchronized Screen getScreen()
    {
        return currentScreen;
    }

    /** Applies a requested screen and passes its labels and selectedIndex on to the canvas. */
    static synchronized Screen applyScreen()
    {
        if (screenPending)
        {
            screenPending = false;
            currentScreen = pendingScreen;
            pendingScreen = null;
            Screen s = currentScreen;
            canvas.setLabel(s == null ? null : s.labels[0], 0);
            canvas.setLabel(s == null ? null : s.labels[1], 1);
            if (s != null)
                canvas.selectedIndex = s.selectedIndex;
        }
        return currentScreen;
    }

    /** Queues an event for AppController.handleEvent, which the worker runs in order. */
    public static void post(int event, Object source)
    {
        synchronized (queue)
        {
            queue.addElement(new Object[] { new Integer(event), source });
            queue.notify();
        }
    }

    // The worker: one event at a time, never on the canvas thread.
    private static void runEvents()
    {
        while (true)
        {
            Object[] item;
            synchronized (queue)
            {
                while (running && queue.isEmpty())
                {
                    try
                    {
                        queue.wait();
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
                if (!running)
                    return;
                item = (Object[]) queue.firstElement();
                queue.removeElementAt(0);
            }
            try
            {
                controller.handleEvent(((Integer) item[0]).intValue(), item[1]);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    /** Reads record 1 of store `name`; throws if the store does not exist. */
    public static byte[] readRecord(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try
        {
            return store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** Creates store `name` if needed and sets its record 1 to `data`. */
    public static void writeRecord(byte[] data, String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** Deletes store `name`; a missing store is ignored. */
    public static void deleteRecord(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ignored)
        {
        }
    }

    /** Ends the MIDlet. */
    public static void exit()
    {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    // Called by hideNotify and pauseApp: sends 2 once per foreground-to-background change.
    static void toBackground()
    {
        synchronized (lifecycleLock)
        {
            // Nothing after destroyApp: MicroEmulator still hides the canvas then.
            if (!running || background)
                return;
            background = true;
            controller.changeState(2);
        }
    }

    // Called by showNotify and a later startApp: sends 3 only after a 2.
    static void toForeground()
    {
        synchronized (lifecycleLock)
        {
            if (!running || !background)
                return;
            background = false;
            controller.changeState(3);
        }
    }
}
