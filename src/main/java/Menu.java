import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen list of items under a title. Choosing an item posts its event; event 1 (which
 * AppController does not handle) instead opens the menu whose id is the item's value or the
 * command's arg.
 */
public class Menu extends Screen
{
    private static final int OPEN_MENU = 1;

    private static AppController controller;
    /** Sprite frames of the scroll arrows. */
    public static int scrollUpImage;
    public static int scrollDownImage;

    public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Index of the selected item. */
    public int selected;

    private Sprite title;
    private Vector items = new Vector();
    // Event and arg of the two soft-key commands; event -1 = no command.
    private int[] commandEvents = { -1, -1 };
    private int[] commandArgs = new int[2];
    // Pixels the list is scrolled up by.
    private int scroll;

    /** id is Menu.create's id; menus it builds get the "OK" label, others (-1) set their own. */
    public Menu(String title, int id)
    {
        this.title = new Sprite(title, defaultWidth - 16, 2);
        if (id >= 0)
            setLabel(Resources.getText(0), 0);
    }

    public static void setController(AppController c)
    {
        controller = c;
    }

    /** Builds menu id, then lets the controller fill in its state. */
    public static Menu create(int id)
    {
        Menu menu = null;
        switch (id)
        {
            case 0: // main menu
                menu = new Menu(Resources.getText(25), id);
                // Continue: event 23 goes back to the remembered place (the level list after a start).
                menu.add(1, 23, 0);
                menu.add(4, 16, 0);
                menu.add(5, OPEN_MENU, 1);
                menu.add(6, 27, 0);
                menu.add(7, OPEN_MENU, 5);
                menu.add(8, 10, 0);
                break;

            case 1: // options
                menu = new Menu(Resources.getText(29), id);
                menu.add(9, 2, 0);
                menu.itemAt(0).toggle = true;
                menu.setCommand(1, Resources.getText(2), OPEN_MENU, 0);
                break;

            case 2: // new game over a save
                menu = new Menu(Resources.getText(21), id);
                menu.add(13, 15, 0);
                menu.add(15, OPEN_MENU, 0);
                menu.setCommand(1, Resources.getText(2), OPEN_MENU, 0);
                break;

            case 3: // sound at start
                menu = new Menu(Resources.getText(22), id);
                menu.add(11, 6, 0);
                menu.add(12, 7, 0);
                break;

            case 5: // about; item 0's text comes from populateMenu
                menu = new Menu(Resources.getText(27), id);
                menu.addItem(new MenuItem("", menu.font, OPEN_MENU), -1);
                menu.setCommand(1, Resources.getText(2), OPEN_MENU, 0);
                break;

            case 6: // after a failure
                menu = new Menu(Resources.getText(23), id);
                menu.add(16, 25, 0);
                menu.add(17, 24, 0);
                break;

            case 8: // difficulty
                menu = new Menu(Resources.getText(24), id);
                menu.add(18, 17, 0);
                menu.add(19, 18, 0);
                menu.add(20, 19, 0);
                menu.setCommand(1, Resources.getText(2), OPEN_MENU, 0);
                break;
        }
        controller.populateMenu(menu, id);
        return menu;
    }

    /** Soft key slot (0 left, 1 right) shows label and runs event with arg (see runCommand). */
    public void setCommand(int slot, String label, int event, int arg)
    {
        setLabel(label, slot);
        commandEvents[slot] = event;
        commandArgs[slot] = arg;
    }

    /** Inserts item at pos; -1 or a pos past the end appends. */
    public void addItem(MenuItem item, int pos)
    {
        if (pos < 0 || pos >= items.size())
            items.addElement(item);
        else
            items.insertElementAt(item, pos);
    }

    /** Selects item i, or the next enabled item after it when i is disabled. */
    public void select(int i)
    {
        selected = i;
        if (!itemAt(i).enabled)
            move(1);
    }

    public int getItemValue(int i)
    {
        return itemAt(i).value;
    }

    public void setItemValue(int i, int value)
    {
        itemAt(i).value = value;
    }

    public void setItemText(int i, String text)
    {
        itemAt(i).setText(text);
    }

    public void disableItem(int i)
    {
        itemAt(i).enabled = false;
    }

    public void onKey(int key)
    {
        switch (key)
        {
            case 1: // up
            case 12: // '2'
                move(-1);
                break;

            case 2: // down
            case 18: // '8'
                move(1);
                break;

            case 5: // left soft key
            case 7: // fire
            case 15: // '5'
                if (commandEvents[0] >= 0)
                    runCommand(commandEvents[0], commandArgs[0]);
                else
                    choose();
                break;

            case 6: // right soft key
                if (commandEvents[1] >= 0)
                    runCommand(commandEvents[1], commandArgs[1]);
                break;
        }
    }

    public void paint(Graphics g)
    {
        int w = defaultWidth;
        int h = defaultHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        title.draw(g, 8, 4);

        // The list runs from below the title to above the soft-key labels.
        int top = title.height + 10;
        int bottom = h - font.getHeight() - 4;
        int total = 0;
        int selectedTop = 0;
        for (int i = 0; i < items.size(); i++)
        {
            if (i == selected)
                selectedTop = total;
            total += itemAt(i).height + 4;
        }

        int upHeight = 0;
        int downHeight = 0;
        if (total > bottom - top)
        {
            // Room for the arrows is taken from the list; the selected item is kept in view.
            upHeight = Resources.getFrameValue(scrollUpImage, 3) + 2;
            downHeight = Resources.getFrameValue(scrollDownImage, 3) + 2;
            top += upHeight;
            bottom -= downHeight;
            int selectedBottom = selectedTop + itemAt(selected).height + 4;
            if (selectedTop < scroll)
                scroll = selectedTop;
            if (selectedBottom > scroll + bottom - top)
                scroll = selectedBottom - (bottom - top);
        }
        else
            scroll = 0;

        g.setClip(0, top, w, bottom - top);
        int y = top - scroll;
        for (int i = 0; i < items.size(); i++)
        {
            MenuItem item = itemAt(i);
            if (i == selected)
            {
                g.setColor(0x301010);
                g.fillRect(4, y, w - 8, item.height + 4);
            }
            g.setColor(item.enabled ? 0xffffff : 0x808080);
            g.setFont(item.font);
            int lineY = y + 2;
            for (int j = 0; j < item.lines.length; j++)
            {
                String line = item.lines[j];
                if (item.toggle && j == item.lines.length - 1)
                    line += ": " + Resources.getText(item.value == 1 ? 11 : 12);
                g.drawString(line, w >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
                lineY += item.font.getHeight();
            }
            y += item.height + 4;
        }

        g.setClip(0, 0, w, h);
        if (scroll > 0)
            drawArrow(g, scrollUpImage, top - upHeight);
        if (scroll < total - (bottom - top))
            drawArrow(g, scrollDownImage, bottom + 2);
    }

    // === Private helpers ================================================

    private void add(int textId, int event, int value)
    {
        MenuItem item = new MenuItem(Resources.getText(textId), font, event);
        item.value = value;
        addItem(item, -1);
    }

    private MenuItem itemAt(int i)
    {
        return (MenuItem) items.elementAt(i);
    }

    /** Moves the selection by step to the nearest enabled item; stays put at either end. */
    private void move(int step)
    {
        for (int i = selected + step; i >= 0 && i < items.size(); i += step)
        {
            if (itemAt(i).enabled)
            {
                selected = i;
                return;
            }
        }
    }

    private void choose()
    {
        MenuItem item = itemAt(selected);
        if (!item.enabled)
            return;
        if (item.toggle)
            item.value = 1 - item.value;
        runCommand(item.event, item.value);
    }

    /** Event 1 opens Menu.create(arg); any other event is posted with this menu as source. */
    private void runCommand(int event, int arg)
    {
        if (event == OPEN_MENU)
            Main.setScreen(create(arg));
        else
            Main.post(event, this);
    }

    /** Draws a scroll arrow frame centred across the screen with its top at y. */
    private void drawArrow(Graphics g, int frame, int y)
    {
        int x = (defaultWidth - Resources.getFrameValue(frame, 2)) >> 1;
        Resources.drawSprite(x + Resources.getFrameValue(frame, 4),
            y + Resources.getFrameValue(frame, 5), frame, g);
    }
}
