import static org.junit.Assert.*;

import org.junit.Test;

/** J12: out of energy: Menu 6; Retry starts the level afresh from its map, Level list goes to the list. */
public class FailureTest
{
    /** Level 0 at Hard (1 pip): player 1 walks into the light, which drains player 1. */
    private static void runOutOfEnergy()
    {
        Play.key(6);
        for (int i = 0; i < 3; i++)
        {
            Play.sleep(500);
            Play.key(3);
        }
        Play.waitMenu(6);
    }

    @Test
    public void failureRetryAndLevelList() throws Exception
    {
        Play.startToMainMenu();
        Play.key(7);
        Play.waitMenu(8);
        Play.key(2); // Hard
        Play.key(7);
        Play.waitMode(4);
        Play.startRow();
        byte[][] map = GameScreen.board;
        int failures = ((Integer) Play.field("failureCount")).intValue();

        runOutOfEnergy();
        assertEquals(failures + 1, ((Integer) Play.field("failureCount")).intValue());
        assertTrue(GameScreen.checkRecordStore("S"));

        // Retry: the map is read again and both players stand on their start cells.
        Play.key(7);
        Play.waitMode(1);
        assertEquals(0, GameScreen.currentLevel);
        assertNotSame(map, GameScreen.board);
        assertEquals(8, ((byte[]) Play.field("playerCol"))[1]);
        assertEquals(1, ((int[]) Play.field("energy"))[1]);
        Play.waitDrawn("level 0 after Retry");

        runOutOfEnergy();
        Play.key(2);
        Play.key(7); // Level list
        Play.waitMode(4);
        assertEquals(33, GameScreen.currentLevel);
        Play.waitDrawn("list after a failure");
    }
}
