import static org.junit.Assert.*;

import org.junit.Test;

/** J9: the level list, its extras side and the way back. */
public class LevelListTest
{
    private static boolean open(int level)
    {
        return (((byte[]) Play.field("levelFlags"))[level] & 0x80) != 0;
    }

    private static String header()
    {
        try
        {
            java.lang.reflect.Field f = Sprite.class.getDeclaredField("lines");
            f.setAccessible(true);
            return ((String[]) f.get(GameScreen.headerLabel))[0];
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void listExtrasAndBack()
    {
        Play.startToMainMenu();
        Play.newGame();
        assertEquals(0, GameScreen.activeSide);
        assertEquals("Level list", header());
        assertTrue(open(0));
        assertFalse(open(1));

        // Fire on a locked row does nothing.
        Play.listKey(2);
        assertEquals(1, GameScreen.selectedRow[0]);
        Play.key(7);
        Play.sleep(500);
        assertEquals(4, GameScreen.mode);
        assertEquals(33, GameScreen.currentLevel);

        // Right soft key: main menu; its Extras item opens side 1, every row open.
        Play.key(6);
        Play.waitMenu(0);
        Play.keys(new int[] { 2, 2, 2, 7 });
        Play.waitMode(4);
        assertEquals(1, GameScreen.activeSide);
        assertEquals("Extra rooms", header());
        for (int level = 15; level <= 28; level++)
            assertTrue("extra " + level, open(level));

        // Back and Continue return to side 0 where the player was.
        Play.key(6);
        Play.waitMenu(0);
        Play.key(7);
        Play.waitMode(4);
        assertEquals(0, GameScreen.activeSide);
        assertEquals(1, GameScreen.selectedRow[0]);

        // Row 0 starts level 0.
        Play.listKey(1);
        Play.startRow();
        assertEquals(0, GameScreen.currentLevel);
    }
}
