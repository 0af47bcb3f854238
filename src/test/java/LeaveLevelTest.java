import static org.junit.Assert.*;

import org.junit.Test;

/** J15: the left soft key leaves a level for the main menu; Continue returns to the same state. */
public class LeaveLevelTest
{
    @Test
    public void leaveLevel0AndContinueWhereThePlayerStood()
    {
        Play.startToMainMenu();
        Play.newGame();
        Play.startRow();
        PlayTest.step(4);
        Play.waitFor("message box", new Play.Check() { public boolean ok() { return GameScreen.messageShown; } });
        Play.key(5); // with a message open, the left soft key closes it
        assertEquals(0, Play.field("messageCount"));
        assertTrue(Main.getScreen() instanceof GameScreen);
        Play.key(5);
        Play.waitMenu(0);
        assertTrue("Continue", Play.item(0).enabled);
        Play.key(7);
        Play.waitMode(1);
        assertEquals(0, GameScreen.currentLevel);
        PlayTest.assertAt(0, 2, 2);
        assertEquals(0, Play.field("messageCount"));
        PlayTest.step(4);
        PlayTest.assertAt(0, 3, 2);
    }
}
