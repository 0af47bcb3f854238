import static org.junit.Assert.*;

import org.junit.Test;

/** The level list's unlock rule: a won level opens the row below; leaving the list finishes that at once. */
public class UnlockTest
{
    private static boolean open(int level)
    {
        return (((byte[]) Play.field("levelFlags"))[level] & 0x80) != 0;
    }

    @Test
    public void wonLevelUnlocksTheNextRow() throws Exception
    {
        Play.startToMainMenu();
        Play.newGame();
        Play.startRow();
        Play.Check message = new Play.Check() { public boolean ok() { return GameScreen.messageShown; } };
        Play.key(4);
        Play.waitFor("message 76", message);
        Play.key(7);
        for (int i = 0; i < 3; i++)
        {
            Play.sleep(500);
            Play.key(4);
        }
        Play.waitFor("level won", message);
        Play.key(7);
        Play.waitMode(4);
        // The row below blinks for 3 s; the best count is the 4 steps taken.
        assertEquals(1, ((byte[]) Play.field("listState"))[0]);
        assertFalse(open(1));
        assertEquals(4, ((int[]) Play.field("bestSteps"))[0]);

        // Leaving during the countdown unlocks the row at once and saves it in "S".
        Play.key(6);
        Play.waitMenu(0);
        assertTrue(open(1));
        assertTrue((Main.readRecord("S")[5 + 4 * 34 + 7 + 1] & 0x80) != 0);
    }
}
