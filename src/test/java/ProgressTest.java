import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A later run: "L" (Deutsch) and "S" (progress of an earlier game) are stored before startup
 * reads them. In order: J1 and J17 at the start, J6 Continue from the start, J5 new game over a
 * save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest
{
    private static byte[] flags()
    {
        return (byte[]) Play.field("levelFlags");
    }

    @Test
    public void a_laterStartReadsTheStoredLanguageAndProgress() throws Exception
    {
        // Startup's first step (Sound.setEnabled) waits for this lock, so the records are in
        // place before it reads them.
        byte[] s;
        synchronized (Sound.class)
        {
            Play.start();
            Main.writeRecord(new byte[] { 1 }, "L");
            GameScreen.resetGame();
            GameScreen.difficulty = 2;
            flags()[1] |= 0x80;
            ((int[]) Play.field("bestSteps"))[0] = 12;
            Play.setField("armorCount", new Byte((byte) 1));
            Play.setField("bowCount", new Byte((byte) 3));
            // One change-log entry: program 0 of level 0 enabled.
            Play.setField("changeLogLength", new Integer(2));
            GameScreen.crittersCaught = 7;
            GameScreen.saveProgress();
            s = Main.readRecord("S");
            GameScreen.resetGame();
            GameScreen.difficulty = 0;
        }
        // The layout: difficulty at 4, best steps from 5, level flags from 148, counters from
        // 182, the change log's length at 186.
        assertEquals(512, s.length);
        assertEquals(2, s[4]);
        assertEquals(12, s[8]);
        assertEquals((byte) 0x80, s[149]);
        assertEquals(1, s[182]);
        assertEquals(3, s[184]);
        assertEquals(2, s[187]);

        Play.waitMenu(3); // no language menu
        assertEquals("Mit Ton spielen?", Resources.getText(22));
        Play.key(2);
        Play.key(7);
        Play.waitMenu(0);
        assertTrue("Continue with a save", Play.item(0).enabled);
        assertEquals(0, ((Menu) Main.getScreen()).selected);
        assertEquals(2, GameScreen.difficulty);
        assertTrue(flags()[1] < 0);
        assertEquals(12, ((int[]) Play.field("bestSteps"))[0]);
        assertEquals(3, ((Byte) Play.field("bowCount")).byteValue());
        assertEquals(2, ((Integer) Play.field("changeLogLength")).intValue());
        assertEquals(7, GameScreen.crittersCaught);
    }

    @Test
    public void b_continueFromTheStartOpensTheLevelList()
    {
        Play.key(7);
        Play.waitMode(4);
        assertEquals(33, GameScreen.currentLevel);
        assertEquals(0, GameScreen.activeSide);
        assertTrue(flags()[1] < 0);
        Play.listKey(2); // onto row 1, which a new game locks again
        Play.key(6);
        Play.waitMenu(0);
    }

    @Test
    public void c_newGameOverASave()
    {
        Play.key(2);
        Play.key(7);
        Play.waitMenu(2);
        Play.key(2);
        Play.key(7); // Nein
        Play.waitMenu(0);
        assertTrue(GameScreen.checkRecordStore("S"));

        Play.key(2);
        Play.key(7);
        Play.waitMenu(2);
        Play.key(7); // Ja
        Play.waitMenu(8);
        assertFalse(GameScreen.checkRecordStore("S"));
        Play.key(1);
        Play.key(7); // Leicht
        Play.waitMode(4);
        assertEquals(0, GameScreen.difficulty);
        assertTrue(flags()[0] < 0);
        assertTrue("earlier progress gone", flags()[1] >= 0);
        assertEquals(100000, ((int[]) Play.field("bestSteps"))[0]);
        assertEquals(0, ((Byte) Play.field("bowCount")).byteValue());
        assertEquals("earlier change log gone", 0, ((Integer) Play.field("changeLogLength")).intValue());
        assertEquals("earlier critters gone", 0, GameScreen.crittersCaught);
        Play.startRow(); // the cursor is back on row 0
        assertEquals(0, GameScreen.currentLevel);
    }
}
