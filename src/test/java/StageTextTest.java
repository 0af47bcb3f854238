import static org.junit.Assert.*;

import org.junit.Test;

/** J13: the ending's pages end at the main menu; a dialog's stage texts return to the same level state. */
public class StageTextTest
{
    private static final Play.Check MESSAGE = new Play.Check() { public boolean ok() { return GameScreen.messageShown; } };

    @Test
    public void endingAndStageTexts()
    {
        Play.startToMainMenu();
        Play.newGame();
        Play.keys(new int[] { 17, 14, 12, 15, 15, 16, 12, 15 }); // unlock every row
        for (int i = 0; i < 13; i++)
            Play.listKey(2);
        Play.startRow();
        assertEquals(14, GameScreen.currentLevel);

        // The ending: message 188, then pages of text until the main menu.
        Play.key(4);
        Play.waitFor("message 188", MESSAGE);
        Play.key(7);
        Play.waitMode(3);
        assertEquals(32, GameScreen.currentLevel);
        for (int i = 0; i < 30 && Play.menuId() != 0; i++)
        {
            Play.waitFor("page or menu", new Play.Check() { public boolean ok() { return GameScreen.messageShown || Play.menuId() == 0; } });
            if (Play.menuId() != 0)
                Play.key(7);
        }
        Play.waitMenu(0);

        // Continue: the list; level 4's second answer shows stage texts, then play goes on.
        Play.key(7);
        Play.waitMode(4);
        for (int i = 0; i < 9; i++)
            Play.listKey(1);
        Play.startRow();
        assertEquals(4, GameScreen.currentLevel);
        Play.key(4);
        Play.waitFor("dialog", MESSAGE);
        Play.key(2);
        Play.key(7);
        Play.waitMode(3);
        Play.waitFor("page", MESSAGE);
        Play.key(7);
        Play.waitMode(1);
        assertEquals(4, GameScreen.currentLevel);
        assertEquals(2, ((byte[]) Play.field("playerCol"))[0]);
    }
}
