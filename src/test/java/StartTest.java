import static org.junit.Assert.*;

import org.junit.Test;

/** J1: a first start shows the language menu, the sound question, the splash screens, then the main menu. */
public class StartTest
{
    @Test
    public void firstStartReachesTheMainMenu()
    {
        Play.start();
        Play.waitMenu(9);
        Play.key(2);
        Play.key(5); // Deutsch
        Play.waitMenu(3);
        Play.key(7); // sound on
        Play.waitFor("splash", new Play.Check() { public boolean ok() { return Main.getScreen() instanceof SplashScreen; } });
        Play.waitMenu(0);
        assertEquals("Neues Spiel", Play.item(1).lines[0]);
        assertFalse("Continue without a save", Play.item(0).enabled);
        assertTrue(Sound.isEnabled());
    }
}
