import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves resources by id from /res: 0 the text of the current language, 1-17 images,
 * 18-22 sounds, 23-51 level data and tile flags. Also holds the sprite frame table.
 */
public class Resources
{
    /**
     * Per frame id: [0],[1] source x, y; [2],[3] width, height; [4],[5] anchor x, y;
     * [6] image resource id (0 = no image, nothing is drawn).
     */
    public static short[][] spriteFrames;

    // Loaded resources by id: String[] for 0, Image for 1-17, byte[] for the rest.
    private static final Object[] table = new Object[52];
    // "name;code" entries from /res/languages.txt.
    private static final String[] languages;
    private static int language;

    static
    {
        languages = readLines("/res/languages.txt");
        // One line per frame id: id x y w h anchorX anchorY image.
        String[] lines = readLines("/res/frames.txt");
        spriteFrames = new short[lines.length][];
        for (int i = 0; i < lines.length; i++)
        {
            short[] row = new short[8];
            int n = 0;
            int start = 0;
            String line = lines[i] + " ";
            for (int p = 0; p < line.length(); p++)
            {
                if (line.charAt(p) == ' ')
                {
                    if (p > start)
                        row[n++] = (short) Integer.parseInt(line.substring(start, p));
                    start = p + 1;
                }
            }
            short[] frame = new short[7];
            System.arraycopy(row, 1, frame, 0, 7);
            spriteFrames[row[0]] = frame;
        }
    }

    public static synchronized void load(int id)
    {
        if (table[id] != null)
            return;
        try
        {
            if (id == 0)
            {
                String code = languages[language].substring(languages[language].indexOf(';') + 1);
                table[0] = readLines("/res/0_" + code + ".txt");
            }
            else if (id <= 17)
                table[id] = Image.createImage("/res/" + id + ".png");
            else if (id <= 22)
                table[id] = read("/res/" + id + ".mid");
            else
                table[id] = read("/res/" + id + ".bin");
        }
        catch (Exception e)
        {
            // a missing file leaves the id unloaded
        }
    }

    public static synchronized void unload(int id)
    {
        table[id] = null;
    }

    public static synchronized Object get(int id)
    {
        return table[id];
    }

    /** Text of the current language, "" when resource 0 is not loaded or the id is missing. */
    public static synchronized String getText(int id)
    {
        String[] texts = (String[]) table[0];
        if (texts == null || id >= texts.length)
            return "";
        return texts[id];
    }

    /** Text id with "{0}", "{1}", ... replaced by args. */
    public static synchronized String format(int id, String[] args)
    {
        String text = getText(id);
        for (int i = 0; i < args.length; i++)
        {
            String key = "{" + i + "}";
            int p = text.indexOf(key);
            while (p >= 0)
            {
                text = text.substring(0, p) + args[i] + text.substring(p + key.length());
                p = text.indexOf(key, p + args[i].length());
            }
        }
        return text;
    }

    public static synchronized String[] getLanguages()
    {
        return languages;
    }

    /** Resource 0 is read from this language's file the next time it is loaded. */
    public static synchronized void setLanguage(int index)
    {
        language = index;
    }

    public static int getFrameValue(int id, int field)
    {
        return spriteFrames[id][field];
    }

    /** Draws frame with its top-left at (x - anchor x, y - anchor y); nothing if its image is not loaded. */
    public static void drawSprite(int x, int y, int frame, Graphics g)
    {
        short[] f = spriteFrames[frame];
        Object image = get(f[6]);
        if (image instanceof Image)
            g.drawRegion((Image) image, f[0], f[1], f[2], f[3], 0, x - f[4], y - f[5], Graphics.TOP | Graphics.LEFT);
    }

    /** Draws 12x12 tile of the tileset (resource 1, tiles in rows) at (x, y), within the current clip. */
    public static void drawTile(int x, int y, int tile, Graphics g)
    {
        Object image = get(1);
        if (image instanceof Image)
        {
            int columns = ((Image) image).getWidth() / 12;
            g.drawRegion((Image) image, tile % columns * 12, tile / columns * 12, 12, 12, 0, x, y,
                Graphics.TOP | Graphics.LEFT);
        }
    }

    private static byte[] read(String path) throws java.io.IOException
    {
        InputStream in = Resources.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // Lines of a UTF-8 file, without '\r'; none if the file is missing.
    private static String[] readLines(String path)
    {
        Vector lines = new Vector();
        try
        {
            String text = new String(read(path), "UTF-8");
            int start = 0;
            while (start < text.length())
            {
                int end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                String line = text.substring(start, end);
                if (line.endsWith("\r"))
                    line = line.substring(0, line.length() - 1);
                lines.addElement(line);
                start = end + 1;
            }
        }
        catch (Exception e)
        {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
