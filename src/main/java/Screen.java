/*
 * Base for displays: holds two labels and a selected index, and forwards changes to Main.canvas
 * only while this screen is Main.currentScreen. With no canvas, the setters change nothing. Paint,
 * input, update and action hooks are empty so subclasses can override them.
 */
import javax.microedition.lcdui.Graphics;

public class Screen
{
    public static int defaultWidth = 130;
    public static int defaultHeight = 130;
    /** Labels for the two slots */
    public String[] labels = new String[2];
    /** Currently selected index */
    public int selectedIndex = 1;

    /** Sets the label at the given slot. */
    public final void setLabel(String label, int index)
    {
        if (Main.canvas == null)
            return;
        labels[index] = label;
        // A screen that is not current only keeps the value.
        if (this == Main.currentScreen)
            Main.canvas.setLabel(label, index);
    }

    /** Sets the selected index. */
    public final void setSelectedIndex(int index)
    {
        if (Main.canvas == null)
            return;
        selectedIndex = index;
        if (this == Main.currentScreen)
            Main.canvas.selectedIndex = index;
    }

    public void paint(Graphics graphics)
    {
    }

    public void onKey(int key)
    {
    }

    public void onRelease(int key)
    {
    }

    public void onChar(int eventType, int code, char keyChar)
    {
    }

    public void update()
    {
    }

    public void onAction(int action)
    {
    }
}
