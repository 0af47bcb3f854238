import static org.junit.Assert.*;

import org.junit.Test;

/** J1/J2 rules: an empty "L" record counts as none; the language list preselects the locale's language. */
public class LanguageTest
{
    @Test
    public void emptyRecordShowsTheListWithTheLocaleLanguage() throws Exception
    {
        // Startup's first step (Sound.setEnabled) waits for this lock, so the record is in place
        // before it reads it.
        synchronized (Sound.class)
        {
            System.setProperty("microedition.locale", "de-AT");
            Play.start();
            Main.writeRecord(new byte[0], "L");
        }
        Play.waitMenu(9);
        assertEquals("Deutsch", Play.item(((Menu) Main.getScreen()).selected).lines[0]);
        Play.key(5);
        Play.waitMenu(3);
        assertEquals("Mit Ton spielen?", Resources.getText(22));
        assertEquals(1, Main.readRecord("L")[0]);
    }
}
