/*
 * Holds one menu entry, loads whole pages of entries from binary resources through DataReader, and
 * paints them on a 128x160 screen. loadText fills the shared string table. loadMenus then reads
 * further string tables and pages of items, whose strings are table indices and whose positions
 * are given in thousandths of the screen. An item's type decides which fields are read for it and
 * which painter draw uses: types 1 and 3 go to paintItem and type 2 goes to paintSelected, while
 * type 3 also carries the data drawPopup shows. Option values live either in the static settings
 * array, shared by all items, or in the item itself.
 */
import javax.microedition.lcdui.Graphics;

public class MenuItem
{
    /**
     * Kind of entry: 1 reads only label, position, target and flags; 2 cycles through options; 3
     * adds popup fields; draw paints nothing for any other value.
     */
    private int type;
    public String label;
    public int labelX;
    public int labelY;
    public int align;
    public int target;
    /**
     * Bit 0 marks a button in isButton, while paintItem and paintSelected test for the exact value
     * 1.
     */
    public int flags;
    public int fontKind;
    public String[] options;
    /**
     * Holds the value of an item whose index is negative.
     */
    private int selected;
    public int optionX;
    public int optionY;
    public int optionAlign;
    /**
     * Slot in settings that holds this item's value, or negative to use selected instead.
     */
    public int index;
    public int optionRight;
    public int barX;
    public int popupLeft;
    public int popupTop;
    public int popupRight;
    public int popupBottom;
    public String extraText;
    public String[] hints;
    public int confirmAction;
    public int cancelAction;
    public int condition;

    /**
     * Value slots shared by all items and indexed by each item's index, so an index of 90 or more
     * fails in getValue and setValue.
     */
    public static int[] settings = new int[90];
    public static String[][] pageTables;
    public static String[] labelTable;
    public static String[] stageNames;
    public static String[] stringTable;
    /**
     * Horizontal offset added to every x position the painters use, so a whole page can be shifted
     * at once.
     */
    public static int baseX = 0;

    public boolean isAdjustable()
    {
        return this.type == 2;
    }

    public boolean hasConfirmation()
    {
        return this.type == 3;
    }

    /**
     * True only when flags bit 0 is set and the type is 1 or 3; type 2 items never count, whatever
     * their flags.
     */
    public boolean isButton()
    {
        if ((this.flags & 1) == 1 && (this.type == 1 || this.type == 3))
            return true;
        else
            return false;
    }

    /**
     * focus is handed on unchanged to the painter, where the value 1 selects the highlighted look.
     */
    public void draw(Graphics g, int focus)
    {
        switch (this.type)
        {
            case 1: {
                this.paintItem(g, focus);
                break;
            }
            case 2: {
                this.paintSelected(g, focus);
                break;
            }
            case 3: {
                this.paintItem(g, focus);
                break;
            }
        }
    }

    /**
     * Maps a coordinate from a 0..1000 space onto the 128-pixel width, minus one; 500 gives
     * 500*128/1000-1 = 63. Each call consumes one value from the stream.
     */
    private static final int scaledWidth() {
        return DataReader.readInt() * 128 / 1000 - 1;
    }

    /**
     * Same mapping onto the 160-pixel height: 500 gives 500*160/1000-1 = 79.
     */
    private static final int scaledHeight() {
        return DataReader.readInt() * 160 / 1000 - 1;
    }

    /**
     * Right and bottom edges sit two pixels out instead of one in, so 500 gives 64+2 = 66 here.
     */
    private static final int scaledRightEdge() {
        return DataReader.readInt() * 128 / 1000 + 2;
    }

    /**
     * 500 gives 80+2 = 82.
     */
    private static final int scaledBottomEdge() {
        return DataReader.readInt() * 160 / 1000 + 2;
    }

    /**
     * A single byte indexes stringTable, so loadText must run first.
     */
    private static final String readString() {
        int index = DataReader.readByte();
        return stringTable[index];
    }

    /**
     * Reads a count byte and that many string-table indices, wrapped in pushLimit and popLimit
     * with a limit of twice the leading byte; a count of zero yields an empty array.
     */
    private static final String[] readStringArray() {
        DataReader.pushLimit(DataReader.readByte() * 2);
        int n = DataReader.readByte();
        String[] arr = new String[n];
        for (int i = 0; i < n; ++i) {
            arr[i] = readString();
        }
        DataReader.popLimit();
        return arr;
    }

    /**
     * Skips the first count in the resource and reads as many strings as the second count gives;
     * the new table replaces any earlier one.
     */
    public static final void loadText(String name) {
        DataReader.openResource(name);
        DataReader.readCount();
        int total = DataReader.readCount();
        stringTable = new String[total];
        int i;
        for (i = 0; i < total; ++i) {
            stringTable[i] = DataReader.readString();
        }

        DataReader.closeResource();
    }

    /**
     * The stream order is fixed: the page-table count and its tables, the label table, the stage
     * names, the page count, and then, for each page, an item count followed by its items. Each
     * item starts with its type stored negated. An unknown type closes the resource and returns at
     * once, leaving the rest of that page and all later pages null.
     */
    public static final MenuItem[][] loadMenus(String name, boolean applyValues) {
        MenuItem[][] pages;
        MenuItem item;
        int count;
        DataReader.openResource(name);
        count = DataReader.readByte();
        pageTables = new String[count][];
        int tableIndex = 0;
        while (tableIndex < count) {
            pageTables[tableIndex] = MenuItem.readStringArray();
            ++tableIndex;
        }

        labelTable = MenuItem.readStringArray();
        stageNames = MenuItem.readStringArray();
        count = DataReader.readByte();
        pages = new MenuItem[count][];
        int itemCount;
        int page;
        for (page = 0; page < count; ++page) {
            itemCount = DataReader.readByte();
            pages[page] = new MenuItem[itemCount];
            int slot;
            for (slot = 0; slot < itemCount; ++slot) {
                item = new MenuItem();
                item.type = -DataReader.readByte();
                switch (item.type) {
                    case 1: {
                        item.label = readString();
                        item.labelX = MenuItem.scaledWidth();
                        item.labelY = MenuItem.scaledHeight();
                        item.align = DataReader.readInt();
                        item.target = DataReader.readInt();
                        item.flags = DataReader.readInt();
                        break;
                    }
                    case 2: {
                        item.label = MenuItem.readString();
                        item.labelX = MenuItem.scaledWidth();
                        item.labelY = MenuItem.scaledHeight();
                        item.align = DataReader.readInt();
                        item.target = DataReader.readInt();
                        item.optionX = MenuItem.scaledWidth();
                        item.optionY = MenuItem.scaledHeight();
                        item.options = readStringArray();
                        short initialValue = DataReader.readInt();
                        item.optionAlign = DataReader.readInt();
                        item.index = DataReader.readInt();
                        item.barX = MenuItem.scaledWidth();
                        item.optionRight = MenuItem.scaledWidth();
                        item.fontKind = DataReader.readInt();
                        item.flags = DataReader.readInt();
                        // setValue writes to settings when index is 0 or more, so loading with
                        // applyValues overwrites shared settings; without it the initial value is
                        // read only to keep the stream in step.
                        if (applyValues) {
                            item.setValue(initialValue);
                        }
                        break;
                    }
                    case 3: {
                        item.label = MenuItem.readString();
                        item.labelX = MenuItem.scaledWidth();
                        item.labelY = MenuItem.scaledHeight();
                        item.align = DataReader.readInt();
                        item.target = DataReader.readInt();
                        item.popupLeft = MenuItem.scaledWidth();
                        item.popupTop = MenuItem.scaledHeight();
                        item.popupRight = MenuItem.scaledRightEdge();
                        item.popupBottom = MenuItem.scaledBottomEdge();
                        item.extraText = MenuItem.readString();
                        item.hints = MenuItem.readStringArray();
                        item.confirmAction = DataReader.readInt();
                        item.cancelAction = DataReader.readInt();
                        item.condition = DataReader.readInt();
                        item.flags = DataReader.readInt();
                        break;
                    }
                    default: {
                        DataReader.closeResource();
                        return pages;
                    }
                }

                pages[page][slot] = item;
            }

            // Runs once after each complete page, even an empty one, but not for a page cut short
            // by an unknown type.
            FontSet.finishGroup();
        }

        DataReader.closeResource();
        return pages;
    }

    /**
     * With flags exactly 1, the item is drawn as an arrow button at y 144. The arrow frame is
     * chosen by focus and the label is centred on it. Align 8 places the button 12 pixels plus
     * half a frame in from the right edge (116 minus half), and otherwise it sits the same
     * distance from the left.
     */
    public void paintItem(Graphics g, int focus) {
        if (this.flags == 1) {
            int halfWidth = RaceGame.leftArrow.getFrameWidth(0) >> 1;
            int x = MenuItem.baseX + (this.align == 8 ? 116 - halfWidth : 12 + halfWidth);
            RaceGame.leftArrow.drawFrame(g, focus, x, 144);
            RaceGame.menuFont.drawText(g, this.label, x, 144, 3);
            return;
        }

        // Otherwise a black 103 by 13 outline frames a bar in the same focused orange or unfocused
        // red that paintSelected uses, and align|2 centres the label vertically on the bar.
        g.setColor(0);
        g.drawRect(MenuItem.baseX + 11, this.labelY - 2, 103, 13);
        g.setColor(focus == 1 ? 16756736 : 16711680);
        g.fillRect(MenuItem.baseX + 12, this.labelY - 1, 102, 12);
        RaceGame.menuFont.drawText(g, this.label, MenuItem.baseX + this.labelX, this.labelY - 1 + 6, this.align | 2);
    }

    /**
     * Steps the value by dir and wraps around; adding options.length keeps the sum non-negative
     * for a dir of -1. With three options, value 0 and dir -1 give (-1+0+3)%3 = 2, and value 2
     * with dir 1 gives 0. The current value must already lie inside the options range.
     */
    public void adjust(int dir)
    {
        this.setValue( (dir + this.getValue() + this.options.length) % this.options.length );
    }

    /**
     * Index 0 or more reads the shared settings slot, and a negative index reads this item's
     * own value.
     */
    public int getValue() {
        return this.index >= 0 ? MenuItem.settings[this.index] : this.selected;
    }

    /**
     * Callers must keep value within 0..options.length-1, because paintSelected indexes options
     * with it.
     */
    public void setValue(int value) {
        if (this.index >= 0) {
            MenuItem.settings[this.index] = value;
        } else {
            this.selected = value;
        }
    }

    /**
     * When focused, flags 1 adds a black bar on the option row and the orange label background,
     * and arrow frames 0 and 1 are drawn at barX and at optionRight less one frame width. When
     * unfocused, flags 1 gives a black-bordered red background. fontKind 1 picks menuFont and any
     * other value picks textFont.
     */
    public void paintSelected(Graphics g, int focus)
    {
        g.setColor(0);
        if( focus == 1 )
        {
            if( flags == 1 )
            {
                g.fillRect(baseX + barX, optionY, 104, 14);
                g.setColor(0xffb000);
                g.fillRect(baseX + 12, labelY - 1, 102, 12);
            }
            RaceGame.rightArrow.drawFrame(g, 0, baseX + barX, optionY);
            RaceGame.rightArrow.drawFrame(g, 1, (baseX + optionRight) - RaceGame.rightArrow.getFrameWidth(0), optionY);
        }
        else
        {
            int left = baseX + 12;
            int top = labelY - 2;
            int width = 102;
            int height = 12;
            if( flags == 1 )
            {
                g.fillRect(left - 1, top , width + 2, height + 2);
                g.setColor(0xff0000);
                g.fillRect(left, top + 1, width, height);
            }
        }
        TextRenderer r = ((fontKind == 1) ? RaceGame.menuFont : RaceGame.textFont);
        r.drawText(g, label, baseX + labelX, labelY, align);
        r.drawText(g, options[ getValue() ], baseX + optionX, optionY, optionAlign);
    }

    /**
     * Paints a full-screen popup: the backdrop image or plain black, a white-bordered black panel,
     * and a black bottom bar sized to borderImage or to one font line plus two. hints needs at
     * least two entries, with hints[0] anchored bottom-left and hints[1] bottom-right at the
     * screen corners through anchor bits 32 and 8.
     */
    public void drawPopup(Graphics g)
    {
        if( RaceGame.backdropImage != null )
        {
            RaceGame.backdropImage.draw(g);
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }
        g.setColor(0xffffff);
        g.fillRect(8, 22, 112, 115);
        g.setColor(0);
        g.fillRect(10, 24, 108, 111);
        final int barHeight = RaceGame.borderImage == null ? RaceGame.menuFont.lineHeight + 2 : RaceGame.borderImage.getHeight();
        g.setColor(0);
        g.fillRect(0, 160 - barHeight, 128, barHeight);
        RaceGame.menuFont.drawText(g, extraText, 25, 32, 0);
        RaceGame.menuFont.drawText(g, hints[0], 0, 160, 36);
        RaceGame.menuFont.drawText(g, hints[1], 128, 160, 40);
    }
}
