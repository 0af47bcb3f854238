import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Iterator;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One first start, then the menu jobs in order (each test begins and ends at the main menu): J1
 * start, J3 sound, J2 language from Options, J16 background in a menu, J7 about, J8 exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    /** A private static field of Sound. */
    private static Object sound(String name) throws Exception
    {
        java.lang.reflect.Field f = Sound.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The startup thread, once it waits for the Resources lock, as it does in loading images. */
    private static Thread startupLoading()
    {
        final Thread[] found = new Thread[1];
        Play.waitFor("startup loading", new Play.Check() { public boolean ok()
        {
            for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();)
            {
                java.util.Map.Entry e = (java.util.Map.Entry) it.next();
                StackTraceElement[] trace = (StackTraceElement[]) e.getValue();
                Thread t = (Thread) e.getKey();
                if (t.getState() == Thread.State.BLOCKED && trace.length > 1
                    && trace[0].getMethodName().equals("load") && trace[1].getMethodName().equals("changeState"))
                    found[0] = t;
            }
            return found[0] != null;
        } });
        return found[0];
    }

    @Test
    public void a_firstStartReachesTheMainMenu() throws Exception
    {
        // The startup thread is held in its image loading, as on a slow phone, until the sound is
        // chosen: the splash steps still run to the main menu.
        Thread startup;
        synchronized (Resources.class)
        {
            Play.start();
            startup = startupLoading();
            startup.suspend();
        }
        Play.waitMenu(9);
        Play.key(2);
        Play.key(5); // Deutsch
        Play.waitMenu(3);
        assertEquals("Ja", Resources.getText(13));
        Play.key(7); // sound on
        Play.waitFor("splash", new Play.Check() { public boolean ok() { return Main.getScreen() instanceof SplashScreen; } });
        startup.resume();
        Play.waitMenu(0);
        assertEquals("Neues Spiel", Play.item(1).lines[0]);
        assertEquals(1, Main.readRecord("L")[0]);
        // J4: Continue off without a save or level, Extras on outside a level.
        assertFalse("Continue without a save", Play.item(0).enabled);
        assertTrue("Extras", Play.item(3).enabled);
        assertEquals(1, ((Menu) Main.getScreen()).selected);
    }

    @Test
    public void b_soundOnLoadsTheTracksOnceAndPlays() throws Exception
    {
        // J3: sound chosen at the start: tracks 18-22 kept, the main menu's music playing.
        assertTrue(Sound.isEnabled());
        Hashtable tracks = (Hashtable) sound("tracks");
        for (int id = 18; id <= 22; id++)
            assertNotNull("track " + id, tracks.get(new Integer(id)));
        Object track18 = tracks.get(new Integer(18));
        assertNotNull("music", sound("player"));

        Play.key(2);
        Play.key(7);
        Play.waitMenu(1);
        assertEquals(1, Play.item(0).value);
        Play.key(7); // Ton: Aus
        Play.waitFor("sound off", new Play.Check() { public boolean ok() { return !Sound.isEnabled(); } });
        assertNull("silence", sound("player"));
        assertEquals(0, Play.item(0).value);
        Play.key(7); // Ton: An
        Play.waitFor("music", new Play.Check() { public boolean ok()
        {
            try
            {
                return Play.menuId() == 1 && sound("player") != null;
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        } });
        assertTrue(Sound.isEnabled());
        assertSame("loaded once", track18, ((Hashtable) sound("tracks")).get(new Integer(18)));
        Play.key(6);
        Play.waitMenu(0);
    }

    @Test
    public void c_languageFromOptions() throws Exception
    {
        // J2: Options, Language: the stored language is preselected; Back returns to Options.
        Play.key(2);
        Play.key(7);
        Play.waitMenu(1);
        Play.key(2);
        Play.key(7);
        Play.waitMenu(9);
        assertEquals(1, ((Menu) Main.getScreen()).selected);
        assertEquals("Deutsch", Play.item(1).lines[0]);
        Play.key(6); // Zurück
        Play.waitMenu(1);
        Play.key(2);
        Play.key(7);
        Play.waitMenu(9);
        Play.key(1);
        Play.key(5); // English
        Play.waitFor("Options in English", new Play.Check() { public boolean ok()
        {
            return Play.menuId() == 1 && "Language".equals(Play.item(1).lines[0]);
        } });
        assertEquals(0, Main.readRecord("L")[0]);
        Play.key(6);
        Play.waitMenu(0);
        assertEquals("New game", Play.item(1).lines[0]);
    }

    @Test
    public void d_backgroundInAMenu() throws Exception
    {
        // J16: the MIDlet is paused and started again as MicroEmulator does it.
        Play.key(2);
        Play.key(7);
        Play.waitMenu(1);
        final Screen options = Main.getScreen();
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Play.waitFor("cleared", new Play.Check() { public boolean ok() { return Main.getScreen() == null; } });
        assertNull("sound stopped", sound("player"));
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
        Play.waitFor("menu restored", new Play.Check() { public boolean ok() { return Main.getScreen() == options; } });
        assertNotNull("music again", sound("player"));
        Play.key(6);
        Play.waitMenu(0);
    }

    @Test
    public void e_about() throws Exception
    {
        // J7
        for (int i = 0; i < 3; i++)
            Play.key(2);
        Play.key(7);
        Play.waitMenu(5);
        assertTrue(Play.item(0).lines[0].startsWith("v1.20 - "));
        Play.key(6);
        Play.waitMenu(0);
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception
    {
        // J8: the MIDlet is destroyed, MicroEmulator goes back to its launcher, Main's threads end.
        final javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 4; i++)
            Play.key(2);
        Play.key(7);
        Play.waitFor("launcher", new Play.Check() { public boolean ok()
        {
            return org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
        } });
        assertFalse(Main.running);
        Play.waitFor("threads end", new Play.Check() { public boolean ok()
        {
            for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();)
            {
                StackTraceElement[] trace = (StackTraceElement[]) it.next();
                for (int i = 0; i < trace.length; i++)
                    if (trace[i].getClassName().startsWith("Main"))
                        return false;
            }
            return true;
        } });
    }
}
