import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI track at a time from the data loaded for each id. Media errors are swallowed, as
 * a phone without sound must still run the game.
 */
public final class Sound
{
    private static boolean enabled;
    // MIDI bytes by id (Integer).
    private static Hashtable tracks = new Hashtable();
    private static Player player;

    /** Keeps data as the track for id. */
    public static synchronized void load(byte[] data, int id)
    {
        tracks.put(new Integer(id), data);
    }

    /** Plays track id, stopping any other; loops -1 = forever, 1 = once. */
    public static synchronized void play(int id, int loops)
    {
        byte[] data = (byte[]) tracks.get(new Integer(id));
        if (!enabled || data == null)
            return;
        stop();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            player.start();
        }
        catch (Exception ex)
        {
            stop();
        }
    }

    public static synchronized void stop()
    {
        if (player == null)
            return;
        try
        {
            player.close();
        }
        catch (Exception ex)
        {
        }
        player = null;
    }

    /** Turning sound off also stops the track playing. */
    public static synchronized void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
            stop();
    }

    public static synchronized boolean isEnabled()
    {
        return enabled;
    }
}
