import javax.microedition.lcdui.Font;

/**
 * One entry of a Menu: its text wrapped to the menu's width, the event it posts, a value and
 * whether it can be chosen.
 */
public class MenuItem
{
    Font font;
    /** The label, wrapped to the menu's item width. */
    String[] lines;
    /** Height of the wrapped label in pixels. */
    int height;
    /** Posted when the item is chosen; Menu's event 1 opens the menu whose id is the value. */
    int event;
    /** The item's value: 1/0 for an on/off item, the menu id for event 1. */
    int value;
    boolean enabled = true;
    /** An on/off item: choosing it flips the value, which is shown after the label. */
    boolean toggle;

    public MenuItem(String label, Font font, int event)
    {
        this.font = font;
        this.event = event;
        setText(label);
    }

    void setText(String label)
    {
        lines = Sprite.wrap(label, font, Screen.defaultWidth - 24);
        height = lines.length * font.getHeight();
    }
}
