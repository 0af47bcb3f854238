import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J10: playing the levels of a new game as a user, one rule group per level (maps and keys in the
 * level walkthroughs). Every case ends by winning its level, so the next starts from the list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
    // What the frame loop reports: it prints an exception thrown in a frame and goes on.
    static final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeClass
    public static void newGameWithAllRowsOpen()
    {
        System.setErr(new PrintStream(err, true));
        Play.startToMainMenu();
        Play.newGame();
        byte[] open = bytes("levelFlags");
        for (int i = 0; i < open.length; i++)
            open[i] |= -128;
    }

    @Test
    public void level0LightFogAndEnergyDrain()
    {
        startRow(0);
        // The invisible source at (2,2) lights x 1..5 of row 2; player 1 stands in the dark.
        assertArrayEquals(new byte[] { 0, 6, 7, 6, 4, 3, 0, 0, 0, 0 }, ((byte[][]) Play.field("lightMap"))[2]);
        step(6);
        step(3);
        step(3);
        step(3);
        assertAt(1, 5, 2);
        // Player 1 loses energy on lit cells, player 0 keeps it in the light.
        Play.waitFor("player 1 drained", new Play.Check() { public boolean ok() { return ints("energy")[1] < 4; } });
        assertEquals(4, ints("energy")[0]);
        step(6);
        step(4); // the players meet (message 134), then the program at x 2 shows message 76
        closeMessagesToList();
    }

    @Test
    public void level1MovePushPullSwitchAndPlates()
    {
        startRow(1);
        assertEquals(6, GameScreen.board.length);
        assertEquals(11, GameScreen.board[0].length);
        assertEquals(3, Play.field("markerCount"));
        step(2); // into the wall below: nothing happens
        assertAt(0, 1, 4);
        assertEquals(0, Play.field("messageCount"));
        steps(new int[] { 4, 4, 1, 1 });
        step(1); // the fixed block at (3,1): message 99
        assertAt(0, 3, 2);
        assertEquals(1, Play.field("messageCount"));
        close();
        steps(new int[] { 2, 2, 4 });
        step(1); // onto plate K: the gate at (1,2) opens
        assertAt(0, 4, 3);
        assertTrue(GameScreen.board[2][1] < 8);
        step(1); // the block above can't move: the player steps back and pulls it onto K
        assertAt(0, 4, 4);
        assertEquals(4, bytes("markerX")[1]);
        assertEquals(3, bytes("markerY")[1]);
        assertTrue("gate stays open", GameScreen.board[2][1] < 8);
        steps(new int[] { 3, 3, 3, 1, 1 });
        step(1); // plate A
        assertAt(0, 1, 1);
        assertEquals(0, Play.field("messageCount"));
        step(6);
        assertEquals(1, GameScreen.currentPlayer);
        step(4); // push the block right
        assertAt(1, 8, 2);
        assertEquals(9, bytes("markerX")[2]);
        step(2); // plate B: both kind-26 plates pressed, the level is won (message 73)
        assertEquals(1, Play.field("messageCount"));
        closeMessagesToList();
    }

    @Test
    public void level2CarryLampReflectorSensorAndRamps()
    {
        startRow(2);
        assertArrayEquals(new byte[] { 0, 4, 3, 2, 0 }, sub(((byte[][]) Play.field("lightMap"))[1], 5));
        step(4);
        assertEquals("message 77", 1, Play.field("messageCount"));
        close();
        step(7); // pick up the lamp: it lights
        assertEquals(2, bytes("heldPiece")[0]);
        assertEquals(1, cells()[5][2]);
        assertEquals("door closed", 26, GameScreen.board[3][8]);
        step(4);
        step(4);
        step(1); // turns only; the lamp lights the reflector, which lights the sensor
        assertAt(0, 4, 3);
        assertEquals(1, cells()[5][3]);
        Play.waitFor("door open", new Play.Check() { public boolean ok() { return GameScreen.board[3][8] == 27; } });
        step(7); // drop the lamp where the player stands
        assertEquals(-1, bytes("heldPiece")[0]);
        assertEquals(4, cells()[1][2]);
        step(4);
        step(4);
        step(4); // ramp, raised, ramp: the players meet
        assertAt(0, 7, 3);
        closeMessagesToList();
    }

    @Test
    public void level3ThrowUnitOntoPlateAndTakeItem()
    {
        startRow(3);
        steps(new int[] { 4, 4, 4 });
        step(7); // pick up unit 0
        assertEquals(0, bytes("heldUnit")[0]);
        step(7); // throw it over the pit onto plate K: the gate opens
        assertEquals(-1, bytes("heldUnit")[0]);
        Play.waitFor("gate open", new Play.Check() { public boolean ok() { return GameScreen.board[3][8] < 8; } });
        assertEquals(7 * 12 << 8, ints("unitX")[0]);
        step(2);
        step(2); // the item: armour, player 1 may break walls
        assertEquals(1, Play.field("messageCount"));
        assertEquals((byte) 1, Play.field("canBreakWalls"));
        assertEquals(0, bytes("levelFlags")[3] & 0x40);
        close();
        steps(new int[] { 4, 4, 4 });
        closeMessagesToList();
    }

    @Test
    public void level4CameraDialogTimerAndSubLevel()
    {
        startRow(4);
        // Free camera: arrows scroll the view and leave the player where he is.
        step(20);
        int x = ints("viewOffset")[0];
        Play.hold(4, 500);
        assertTrue(ints("viewOffset")[0] > x);
        assertAt(0, 1, 1);
        step(20);
        walkRight(2); // the 2-answer dialog
        Play.waitFor("message box", new Play.Check() { public boolean ok() { return GameScreen.messageShown; } });
        assertEquals(3, ((Object[][]) Play.field("messageQueue"))[0].length);
        step(2);
        assertEquals(1, Play.field("selectedAnswer"));
        step(1);
        assertEquals(0, Play.field("selectedAnswer"));
        step(2);
        close(); // answer 2: stage texts, then back to the same state
        Play.waitMode(3);
        close();
        Play.waitMode(1);
        assertEquals(4, GameScreen.currentLevel);
        assertAt(0, 2, 1);
        // The repeating timer spawns a critter at (12,1) walking down.
        Play.waitFor("timer critter", new Play.Check() { public boolean ok()
        {
            for (int i = 0; i < 8; i++)
                if (bytes("critterState")[i] != 0 && bytes("critterFromCol")[i] == 12 && bytes("critterFromRow")[i] == 1)
                    return true;
            return false;
        } });
        walkRight(4); // message 124, then opcode 3: level 30, whose timer shows message 102 and returns
        close();
        Play.waitFor("level 30", new Play.Check() { public boolean ok() { return GameScreen.currentLevel == 30; } });
        close();
        Play.waitFor("back in level 4", new Play.Check() { public boolean ok() { return GameScreen.currentLevel == 4 && GameScreen.mode == 1; } });
        assertAt(0, 4, 1);
        walkRight(9);
        assertAt(0, 9, 1);
        closeMessagesToList();
    }

    static void startRow(int row)
    {
        Play.waitMode(4);
        GameScreen.selectedRow[0] = row;
        Play.startRow();
    }

    /** One key once no program runs (a program that shows a message box waits for a key), then waits until nobody walks. */
    static void step(int key)
    {
        Play.waitFor("program", new Play.Check() { public boolean ok() { return (Integer) Play.field("frameDepth") <= 0 || GameScreen.messageShown; } });
        Play.key(key);
        Play.waitFor("walk", new Play.Check() { public boolean ok()
        {
            boolean[] walking = (boolean[]) Play.field("stepping");
            return !walking[0] && !walking[1];
        } });
        Play.sleep(100);
    }

    /** Steps player 0 right until he stands at column x: a press made while a program runs is lost. */
    static void walkRight(int x)
    {
        for (int i = 0; i < 10 && bytes("playerCol")[0] < x; i++)
            step(4);
    }

    static void steps(int[] keys)
    {
        for (int i = 0; i < keys.length; i++)
            step(keys[i]);
    }

    /** Waits for the message box, then closes it with fire. */
    static void close()
    {
        Play.waitFor("message box", new Play.Check() { public boolean ok() { return GameScreen.messageShown; } });
        step(7);
    }

    /** Closes the messages of a won level and waits for the list. */
    static void closeMessagesToList()
    {
        close();
        while ((Integer) Play.field("messageCount") > 0)
            close();
        Play.waitMode(4);
        assertEquals(33, GameScreen.currentLevel);
        assertEquals("", err.toString());
    }

    static void assertAt(int player, int x, int y)
    {
        assertEquals("x of player " + player, x, bytes("playerCol")[player]);
        assertEquals("y of player " + player, y, bytes("playerRow")[player]);
    }

    static byte[] bytes(String name)
    {
        return (byte[]) Play.field(name);
    }

    static int[] ints(String name)
    {
        return (int[]) Play.field(name);
    }

    static byte[][] cells()
    {
        return (byte[][]) Play.field("pieceData");
    }

    static byte[] sub(byte[] a, int n)
    {
        byte[] b = new byte[n];
        System.arraycopy(a, 0, b, 0, n);
        return b;
    }
}
