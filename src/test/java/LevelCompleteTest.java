import static org.junit.Assert.*;

import org.junit.Test;

/** J11: meeting the goal ends the level: message, jingle, best count, save, next row, back to the list. */
public class LevelCompleteTest
{
    @Test
    public void winningLevel0UnlocksRow1AndKeepsTheBestCount()
    {
        Play.start();
        Play.waitMenu(9);
        Play.key(5);
        Play.waitMenu(3);
        Play.key(7); // sound on
        Play.waitMenu(0);
        Play.newGame();
        assertFalse(GameScreen.checkRecordStore("S"));
        Play.startRow();
        PlayTest.steps(new int[] { 4 });
        PlayTest.close(); // message 76
        PlayTest.steps(new int[] { 4, 4, 4 }); // the players see each other: message 134
        Play.waitFor("message box", new Play.Check() { public boolean ok() { return GameScreen.messageShown; } });
        assertEquals(19, GameScreen.musicId);
        assertEquals(4, ((int[]) Play.field("bestSteps"))[0]);
        assertTrue(GameScreen.checkRecordStore("S"));
        PlayTest.close();
        Play.waitMode(4);
        assertEquals(33, GameScreen.currentLevel);
        Play.waitDrawn("list after the win");
        assertEquals(0, PlayTest.bytes("levelFlags")[1] & 0x80);
        Play.waitFor("row 1 open", new Play.Check() { public boolean ok() { return (PlayTest.bytes("levelFlags")[1] & 0x80) != 0; } });

        // Winning again in more steps keeps the best count.
        Play.Check rest = new Play.Check() { public boolean ok() { return PlayTest.bytes("listState")[0] == 0; } };
        Play.waitFor("list at rest", rest);
        Play.key(1);
        Play.waitFor("list at rest", rest);
        Play.startRow();
        assertEquals(0, GameScreen.currentLevel);
        Play.waitDrawn("level 0 from the list");
        PlayTest.step(4);
        PlayTest.close(); // message 76
        PlayTest.steps(new int[] { 3, 4, 4, 4, 4 });
        PlayTest.closeMessagesToList();
        assertEquals(4, ((int[]) Play.field("bestSteps"))[0]);
    }
}
