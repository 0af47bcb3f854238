import static org.junit.Assert.*;

import org.junit.Test;

/** J14: the keypad sequences of the level list and of play; a wrong key starts a sequence over. */
public class CheatTest
{
    private static final int[] UNLOCK = { 17, 14, 12, 15, 15, 16, 12, 15 };

    private static boolean open(int level)
    {
        return (((byte[]) Play.field("levelFlags"))[level] & 0x80) != 0;
    }

    /** Player 0 back to the left wall of level 0, so the sequences' moves never meet player 1. */
    private static void toLeftWall()
    {
        for (int i = 0; i < 3; i++)
        {
            Play.key(3);
            Play.sleep(500);
        }
    }

    /** Critters (up to 8) also appear at random in the dark. */
    private static int critters()
    {
        byte[] slots = (byte[]) Play.field("critterState");
        int n = 0;
        for (int i = 0; i < slots.length; i++)
            if (slots[i] != 0)
                n++;
        return n;
    }

    @Test
    public void listAndPlaySequences()
    {
        Play.startToMainMenu();
        Play.newGame();

        // List: a wrong key in the middle starts over; the whole sequence opens every row.
        Play.keys(new int[] { 17, 14, 12, 15, 15, 16, 12, 13 });
        assertFalse(open(1));
        Play.keys(UNLOCK);
        byte[] rows = (byte[]) Play.field("rowLevels");
        for (int i = 0; i < rows.length; i++)
            assertTrue("row " + i, open(rows[i]));

        Play.startRow();
        Play.key(4);
        Play.waitFor("message 76", new Play.Check() { public boolean ok() { return GameScreen.messageShown; } });
        Play.key(7);
        toLeftWall();

        // Pass, push and break for player 1.
        Play.keys(new int[] { 13, 12, 17, 18, 13, 18, 16, 15, 18, 14, 16, 14 });
        assertEquals((byte) 1, Play.field("canPassGates"));
        assertEquals((byte) 1, Play.field("canPushBlocked"));
        assertEquals((byte) 1, Play.field("canBreakWalls"));

        // Endless energy: a lost pip comes straight back.
        Play.keys(new int[] { 14, 16, 16, 16, 17, 18, 12, 15, 14, 18, 19 });
        final int[] energy = (int[]) Play.field("energy");
        energy[0] = 1;
        Play.waitFor("energy refilled", new Play.Check() { public boolean ok() { return energy[0] == 4; } });
        toLeftWall();

        // Two extra units, then critters around the player.
        int units = ((Integer) Play.field("unitCount")).intValue();
        Play.keys(new int[] { 17, 18, 13, 16, 18, 15 });
        assertEquals(units + 2, ((Integer) Play.field("unitCount")).intValue());
        int before = critters();
        Play.keys(new int[] { 19, 16, 16, 12, 14, 13, 17 });
        assertTrue(critters() > before);

        // Win: with a wrong key ('1') in the middle nothing happens; the whole sequence wins.
        Play.keys(new int[] { 18, 13, 17, 19, 11, 13, 12, 17, 19 });
        Play.sleep(500);
        assertFalse(GameScreen.messageShown);
        Play.keys(new int[] { 18, 13, 17, 19, 13, 12, 17, 19 });
        Play.waitFor("level won", new Play.Check() { public boolean ok() { return GameScreen.messageShown; } });
        Play.key(7);
        Play.waitMode(4);
        assertTrue(((int[]) Play.field("bestSteps"))[0] < 100000);
    }
}
