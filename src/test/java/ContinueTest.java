import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One first start (English, sound off), then in order: J5 new game without a save, J6 Continue
 * after leaving a level, J16 background in a level, J6/J17 Continue back from the extras list
 * with the "W" snapshot, J6 Continue after a failure.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest
{
    private static byte col()
    {
        return ((byte[]) Play.field("playerCol"))[0];
    }

    private static byte row()
    {
        return ((byte[]) Play.field("playerRow"))[0];
    }

    /** Closes the messages of the level as they come up, then leaves to the main menu. */
    private static void leave()
    {
        while (GameScreen.messageCount > 0)
            Play.key(7);
        Play.key(5);
        Play.waitMenu(0);
    }

    /** Empties player 0's energy and waits for the menu after a failure. */
    private static void fail()
    {
        ((int[]) Play.field("energy"))[0] = 0;
        Play.waitMenu(6);
    }

    @Test
    public void a_newGameWithoutASave() throws Exception
    {
        Play.startToMainMenu();
        Play.key(7);
        Play.waitMenu(8);
        final Screen difficulty = Main.getScreen();
        assertEquals("Normal preselected", 1, ((Menu) difficulty).selected);
        // J16 on this menu: it is put away and comes back, and the game starts from it after.
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Play.waitFor("cleared", new Play.Check() { public boolean ok() { return Main.getScreen() == null; } });
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
        Play.waitFor("restored", new Play.Check() { public boolean ok() { return Main.getScreen() == difficulty; } });
        Play.key(2);
        Play.key(7); // Hard
        Play.waitMode(4);
        assertEquals(2, GameScreen.difficulty);
        assertEquals(33, GameScreen.currentLevel);
        byte[] flags = (byte[]) Play.field("levelFlags");
        assertTrue("first level open", flags[0] < 0);
        assertTrue("second level locked", flags[1] >= 0);
    }

    @Test
    public void b_continueAfterLeavingALevel()
    {
        Play.startRow();
        Play.key(4); // to (2,2): its message opens
        Play.waitFor("message", new Play.Check() { public boolean ok() { return GameScreen.messageShown; } });
        Play.key(7);
        Play.waitFor("closed", new Play.Check() { public boolean ok() { return !GameScreen.messageShown; } });
        Play.key(2); // to (2,3)
        Play.waitFor("step", new Play.Check() { public boolean ok()
        {
            return row() == 3 && !((boolean[]) Play.field("stepping"))[0];
        } });
        leave();
        assertTrue(Play.item(0).enabled);
        assertEquals(0, ((Menu) Main.getScreen()).selected);
        Play.key(7);
        Play.waitMode(1);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(2, col());
        assertEquals(3, row());
    }

    @Test
    public void c_backgroundInALevel() throws Exception
    {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        org.microemu.MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Play.waitFor("cleared", new Play.Check() { public boolean ok() { return Main.getScreen() == null; } });
        assertTrue("halted", ((Boolean) Play.field("halted")).booleanValue());
        org.microemu.MIDletBridge.getMIDletAccess(midlet).startApp();
        Play.waitMenu(0);
        Play.key(7);
        Play.waitMode(1);
        assertFalse(((Boolean) Play.field("halted")).booleanValue());
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(3, row());
    }

    @Test
    public void d_backFromTheExtrasListUsesTheSnapshot() throws Exception
    {
        leave();
        Play.keys(new int[] { 2, 2, 2, 7 }); // Extras
        Play.waitMode(4);
        assertEquals(1, GameScreen.activeSide);
        byte[] w = Main.readRecord("W");
        assertEquals("level", 0, w[0]);
        assertEquals("column", 2, w[1]);
        assertEquals("row", 3, w[2]);
        Play.key(6);
        Play.waitMenu(0);
        Play.key(7);
        Play.waitMode(1);
        // The map is read again, so the player stands where "W" put him, not on the start cell.
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(0, GameScreen.activeSide);
        assertEquals(2, col());
        assertEquals(3, row());
        assertFalse("W used up", GameScreen.checkRecordStore("W"));
    }

    @Test
    public void e_continueAfterAFailure()
    {
        fail();
        Play.key(7); // Retry: the level from its start
        Play.waitMode(1);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(1, col());
        assertEquals(2, row());
        assertEquals("energy at Hard", 1, ((int[]) Play.field("energy"))[0]);

        fail();
        Play.key(2);
        Play.key(7); // Level list
        Play.waitMode(4);
        assertEquals(33, GameScreen.currentLevel);
        assertEquals(0, GameScreen.activeSide);

        // Extras opened from the list, then a level left for Extras comes back as it was left.
        Play.key(6);
        Play.waitMenu(0);
        Play.keys(new int[] { 2, 2, 2, 7 });
        Play.waitMode(4);
        Play.key(6);
        Play.waitMenu(0);
        Play.key(7);
        Play.waitMode(4);
        Play.startRow();
        Play.key(4); // to (2,2)
        Play.waitFor("step", new Play.Check() { public boolean ok()
        {
            return col() == 2 && !((boolean[]) Play.field("stepping"))[0];
        } });
        leave();
        Play.keys(new int[] { 2, 2, 2, 7 });
        Play.waitMode(4);
        Play.key(6);
        Play.waitMenu(0);
        Play.key(7);
        Play.waitMode(1);
        assertEquals(0, GameScreen.currentLevel);
        assertEquals(2, col());
        assertEquals(2, row());
    }
}
