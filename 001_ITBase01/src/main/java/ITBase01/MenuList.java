/*
 * Builds and draws a boxed popup of text rows and turns key, pointer and softkey input into action
 * ids. Rows are added with addItem, addOption or wrapText. Then one of show, startScrollWith,
 * selectItem or attach sets the mode and runs measure and layout to size and centre the box. The
 * caller then polls handleKeyAction each tick, which returns -1 for nothing, -2 when a scroll ends
 * or is dismissed, or an item's action id. It also calls paintIfDirty, which redraws only after
 * something has set dirty. detach removes the softkeys and returns to the empty state.
 */
package ITBase01;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList implements CommandListener {
    /**
     * Mode: 0 empty and not painted, 1 static box, 2 scrolling text, 3 list with a '>' marker, 4
     * rows exposed as softkey commands.
     */
    int state;
    /**
     * Nonzero when the box must be redrawn; paintIfDirty clears it.
     */
    int dirty = 0;
    /**
     * Area the box is centred in; the no-argument constructor keeps 96 by 65 with a box height cap
     * of 57.
     */
    int width = 96;
    int height = 65;
    int maxBoxHeight = 57;
    /**
     * Box rectangle and, 3 px inside it, the text origin and inner area, all set by layout.
     */
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int textX;
    int textY;
    int innerWidth;
    int innerHeight;
    /**
     * Widest label and summed row height, both set by measure.
     */
    int maxItemWidth;
    int totalItemHeight;
    /**
     * Vertical shift of the rows inside the inner area; in scroll mode it counts down from
     * innerHeight.
     */
    int scrollOffset;
    /**
     * Ticks between scroll steps, and the ticks left before the next one.
     */
    int scrollDelay;
    int countdown;
    int selectedIndex;
    int scrollStep;
    int lineHeight;
    String[][] labels;
    /**
     * Flags word per row: the low nibble is the alignment (0 left, 1 centre, 2 right), any bit in
     * 0xf0 selects bold and any bit in 0xf00 medium size. Value 16 is bold and left-aligned and
     * marks the selected row in mode 3.
     */
    int[][] options;
    /**
     * One command per row in mode 4, matched to its row by position.
     */
    Command[] commands;
    Canvas canvas;
    /**
     * Action id picked by a softkey, -1 when none; the next handleKeyAction in mode 4 hands it
     * out.
     */
    int pendingAction = -1;
    boolean drawBorder = true;
    /**
     * Marker offset below textY, computed by drawItems.
     */
    int scrollPos;
    /**
     * Set by a pointer press and consumed by the next handleKeyAction.
     */
    boolean pressed = false;
    // Back at the end of a box reopens the menu it was opened from.
    boolean returnToPrevious = true;

    public MenuList() {
        // Height of the small bold font, used as the row pitch for the marker in mode 3.
        lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
    }

    public MenuList(int width, int height) {
        this.width = width;
        this.height = height;
        // Keeps 4 px above and below the tallest box.
        maxBoxHeight = this.height - 8;
        lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
    }

    public void reset() {
        setSize(0, 0);
    }

    public void setHeight(int prefHeight) {
        setSize(0, prefHeight);
    }

    /**
     * Clears all rows and returns to mode 0; a width or height of 0 lets layout take that size
     * from the content.
     */
    public void setSize(int width, int prefHeight) {
        state = 0;
        labels = null;
        options = null;
        boxWidth = width;
        boxHeight = prefHeight;
        pressed = false;
    }

    public void addItem(int flags, String label) {
        addOption(flags, new String[]{label}, 0, 0);
    }

    public void addItemAt(int flags, String label, int actionId) {
        addOption(flags, new String[]{label}, actionId, 0);
    }

    /**
     * Appends a row by copying both arrays one entry longer, so adding n rows costs time quadratic
     * in n. lbls holds the alternative labels the row cycles through when activated; value picks
     * the one shown first.
     */
    public void addOption(int flags, String[] lbls, int actionId, int value) {
        int len = (options != null) ? options.length : 0;
        String[][] newLabels = new String[len + 1][];
        int[][] newOptions = new int[len + 1][];
        int i;
        for (i = 0; i < len; i++) {
            newOptions[i] = options[i];
            newLabels[i] = labels[i];
        }
        newLabels[i] = lbls;
        // each option entry: {flags, actionId, index of the shown label}
        newOptions[i] = new int[]{flags, actionId, value};
        labels = newLabels;
        options = newOptions;
    }

    /**
     * Splits text into rows no wider than width - 6 px in the font chosen by flags, breaking at
     * the last space that fits. For example, if the limit is reached inside 'ccc' in 'aaa bbb
     * ccc', the row is 'aaa bbb' and the next row starts at 'ccc'. Empty text adds no rows.
     */
    public void wrapText(int flags, String text) {
        int len, j, k, fCount;
        int x = 0;
        k = 0;
        len = 0;
        fCount = 0;

        char[] tmp = text.toCharArray();
        int style = ((flags & 0xf0) == 0) ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
        int ch = ((flags & 0xf00) == 0) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
        Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, style, ch);
        while (len < tmp.length) {
            j = k;
            // Adds character widths until the row reaches the limit or the text ends; len keeps
            // the position of the last space seen.
            for (x = 0; x < width - 6; ) {
                if (j == tmp.length) {
                    len = j;
                    break;
                }
                char c = tmp[j++];
                if (c == ' ') {
                    len = j - 1;
                }
                x += fnt.charWidth(c);
            }
            // No space fitted in the line. It runs on instead until the first character below '0',
            // such as a space or punctuation.
            if (len - k < 1) {
                while (j < tmp.length && tmp[j] >= '0') {
                    j++;
                }
                len = j;
            }
            addItem(flags, text.substring(k, len));
            // Skips the separator character that ended the line.
            k = len + 1;
        }
        fnt = null;
        tmp = null;
    }

    /**
     * Fills a zero box size from the content, caps the height, centres the box and sets a 3 px
     * inner margin. Outside scroll mode, content shorter than the inner area is centred
     * vertically: an inner height of 40 with 24 px of content moves the text down 8 px.
     */
    public void layout(int contentWidth, int contentHeight) {
        if (boxWidth == 0) {
            boxWidth = contentWidth;
        }
        if (boxHeight == 0) {
            boxHeight = contentHeight;
        }
        if (boxHeight > maxBoxHeight) {
            boxHeight = maxBoxHeight;
        }
        boxX = (width - boxWidth) / 2;
        boxY = (height - boxHeight) / 2;
        textX = boxX + 3;
        textY = boxY + 3;
        innerWidth = boxWidth - 6;
        innerHeight = boxHeight - 6;
        if (state != 2 && innerHeight > totalItemHeight) {
            textY += (innerHeight - totalItemHeight) / 2;
            innerHeight = totalItemHeight;
        }
        dirty = 1;
    }

    /**
     * Static mode: the rows start at the top of the inner area.
     */
    public void show() {
        if (options == null) {
            return;
        }
        state = 1;
        measure(labels, options);
        layout(maxItemWidth + 6, totalItemHeight + 6);
        scrollOffset = 0;
    }

    public void startScroll() {
        startScrollWith(0, 1);
    }

    public void startScrollBy(int delay) {
        startScrollWith(delay, 1);
    }

    /**
     * Starts at innerHeight, so the text enters from below the inner area. It then moves up
     * scrollStep px each time the countdown runs out, that is once per delay + 1 calls of
     * handleKeyAction.
     */
    public void startScrollWith(int delay, int step) {
        if (options == null) {
            return;
        }
        state = 2;
        scrollDelay = delay;
        countdown = scrollDelay;
        scrollStep = step;
        measure(labels, options);
        layout(maxItemWidth + 6, totalItemHeight + 6);
        scrollOffset = innerHeight;
    }

    public void selectFirstItem() {
        selectItem(0);
    }

    /**
     * Measures with every row bold so the box fits whichever row is selected, then widens the box
     * by 10 px for the marker column and shifts the text right by the same amount. itemNbr must be
     * a valid row index, as it indexes options directly.
     */
    public void selectItem(int itemNbr) {
        if (options == null) {
            return;
        }
        state = 3;

        for (int i = 0; i < options.length; i++) {
            options[i][0] = 16;
        }

        measure(labels, options);

        for (int i = 0; i < options.length; i++) {
            options[i][0] = 0;
        }

        maxItemWidth += 10;
        layout(maxItemWidth + 6, totalItemHeight + 6);
        textX += 10;
        maxItemWidth -= 10;

        scrollOffset = 0;
        selectedIndex = itemNbr;
        options[selectedIndex][0] = 16;
    }

    /**
     * Adds one screen command per row, labelled with that row's current label, and routes them to
     * commandAction; the chosen action surfaces through the next handleKeyAction.
     */
    public void attach(Canvas c) {
        if (options == null) {
            return;
        }
        state = 4;
        pendingAction = -1;
        this.canvas = c;
        commands = new Command[options.length];
        for (int i = 0; i < options.length; i++) {
            int values = options[i][2];
            commands[i] = new Command(labels[i][values], Command.SCREEN, 1);
            canvas.addCommand(commands[i]);

        }
        canvas.setCommandListener(this);
    }

    /**
     * The width never falls below 8; the height is the sum of each row's font height.
     */
    public void measure(String[][] labels, int[][] options) {
        maxItemWidth = 8;
        totalItemHeight = 0;
        int strWidth;
        for (int i = 0; i < labels.length; i++) {
            int style = ((options[i][0] & 0xf0) == 0) ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
            int ch = ((options[i][0] & 0xf00) == 0) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
            Font oFont = Font.getFont(Font.FACE_PROPORTIONAL, style, ch);
            totalItemHeight += oFont.getHeight();
            for (int j = 0; j < labels[i].length; j++) {
                strWidth = oFont.stringWidth(labels[i][j]);
                if (maxItemWidth < strWidth) {
                    maxItemWidth = strWidth;
                }
            }
            oFont = null;
        }
    }

    public int handleKey(int action) {
        return handleKeyAction(action, 0);
    }

    /**
     * Advances one tick. action is a key code where 5 activates and 2 and 8 move up and down;
     * direction 1 speeds up a scroll and -1 pauses it.
     */
    public int handleKeyAction(int action, int direction) {
        int actionId = -1;
        switch (state) {
            case 2:
                if (pressed) {
                    pressed = false;
                    actionId = -2;
                    break;
                }
                // Moves only when the countdown drops below zero. The scroll ends with -2 once the
                // rows have passed the top (scrollOffset below -totalItemHeight), or when action 5
                // arrives on a step tick.
                if (--countdown < 0) {
                    countdown = scrollDelay;
                    dirty = 1;
                    if (direction == 1) {
                        // direction 1 scrolls three steps per tick. direction -1 pauses the
                        // scroll.
                        scrollOffset -= scrollStep * 2;
                    }
                    if (action != 5)
                    {
                        if (direction == -1) {
                            break;
                        }
                        scrollOffset -= scrollStep;
                        if (scrollOffset >= -totalItemHeight) {
                            break;
                        }
                    }
                    actionId = -2;
                }
                break;
            case 3:
                if (pressed) {
                    pressed = false;
                    action = 5;
                }
                switch (action){// 2: previous item, 5: activate, 8: next item
                    case 5:
                        // Activation moves the row to its next label, wrapping to the first, then
                        // returns the row's action id.
                        if (++options[selectedIndex][2] == labels[selectedIndex].length) {
                            options[selectedIndex][2] = 0;
                        }
                        actionId = options[selectedIndex][1];
                        dirty = 1;
                        break;
                    case 2:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            dirty = 1;
                        }
                        break;
                    case 8:
                        if (selectedIndex < options.length - 1) {
                            selectedIndex++;
                            dirty = 1;
                        }
                        break;
                }
                // Rewrites every flags word, so only the selected row stays bold.
                for (int i = 0; i < options.length; i++) {
                    options[i][0] = 0;
                }
                options[selectedIndex][0] = 16;
                break;
            case 4:
                // A softkey was picked since the last call: its row's label advances, and its
                // action id is returned this once.
                if (pendingAction != -1) {
                    if (++options[selectedIndex][2] == labels[selectedIndex].length) {
                        options[selectedIndex][2] = 0;
                    }
                    actionId = pendingAction;
                    pendingAction = -1;
                }
                break;
            default:
                actionId = -1;
                break;
        }
        return actionId;
    }

    public void forcePaint(Image image) {
        dirty = 1;
        paintIfDirty(image.getGraphics());
    }

    public void forcePaintTo(Graphics g) {
        dirty = 1;
        paintIfDirty(g);
    }

    public void paint(Image image) {
        paintIfDirty(image.getGraphics());
    }

    /**
     * Does nothing in mode 0 or when nothing has changed. With drawBorder it fills the box black
     * and outlines it in white; the rows are drawn in white.
     */
    public void paintIfDirty(Graphics g) {
        if (state == 0) {
            return;
        }
        if (dirty == 0) {
            return;
        }
        dirty = 0;
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        if (drawBorder) {
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            g.setColor(0xff, 0xff, 0xff);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        }
        g.setColor(0xff, 0xff, 0xff);
        drawItems(g, labels, options);
    }

    public void drawItems(Graphics g, String[][] labels, int[][] options) {
        g.setClip(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
        g.setColor(0xffffff);
        if (state == 3) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Spreads the marker linearly over innerHeight - lineHeight, using 8-bit fixed point.
            // For example, innerHeight 40, lineHeight 12, 5 items and index 2 give 28*256/4 =
            // 1792, then 1792*2/256 = 14. A single item stays at the top.
            scrollPos = options.length < 2 ? 0 : ((innerHeight - lineHeight) * 256 / (options.length - 1)) * selectedIndex / 256;
            g.drawString(">", textX - 8, textY + scrollPos, Graphics.TOP | Graphics.LEFT);
            // Shifts the rows so the selected row lines up with the marker, which assumes every
            // row is lineHeight tall.
            scrollOffset = -lineHeight * selectedIndex + scrollPos;
        }
        int yCoord = scrollOffset;
        for (int i = 0; i < labels.length; i++) {
            int style = ((options[i][0] & 0xf0) == 0) ? Font.STYLE_PLAIN : Font.STYLE_BOLD;
            int ch = ((options[i][0] & 0xf00) == 0) ? Font.SIZE_SMALL : Font.SIZE_MEDIUM;
            Font oFont = Font.getFont(Font.FACE_PROPORTIONAL, style, ch);
            // Skips rows above or below the inner area; skipped rows still add their height, so
            // later rows keep their place.
            if ((textY + yCoord) > -20 && yCoord < innerHeight) {
                g.setFont(oFont);
                int values = options[i][2];
                if ((options[i][0] & 0xf) == 0) {
                    g.drawString(labels[i][values], textX, textY + yCoord, Graphics.TOP | Graphics.LEFT);
                }
                if ((options[i][0] & 0xf) == 1) {
                    // Centred and right-aligned rows are placed by the width of the row's first
                    // label, whichever label is shown.
                    g.drawString(labels[i][values], textX + (innerWidth - oFont.stringWidth(labels[i][0])) / 2, textY + yCoord, Graphics.TOP | Graphics.LEFT);
                }
                if ((options[i][0] & 0xf) == 2) {
                    g.drawString(labels[i][values], textX + (innerWidth - oFont.stringWidth(labels[i][0])), textY + yCoord, Graphics.TOP | Graphics.LEFT);
                }

            }
            yCoord += oFont.getHeight();
            oFont = null;
        }
    }

    /**
     * Removes the softkeys only if attach created them, then clears all rows.
     */
    public void detach() {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                canvas.removeCommand(commands[i]);
                commands[i] = null;
            }
            canvas.setCommandListener(null);
            commands = null;
        }
        reset();
    }

    /**
     * Returns which label the selected row currently shows, not the row number.
     */
    public int getSelectedIndex() {
        return options[selectedIndex][2];
    }

    /**
     * Ignores presses outside the inner area. In scroll mode a press ends the scroll on the next
     * tick.
     */
    public void pointerPressed(int ptrX, int ptrY) {
        if (ptrX < boxX + 3 || ptrX > boxX + boxWidth - 6 || ptrY < boxY + 3 || ptrY > boxY + boxHeight - 6) {
            return;
        }

        if (state == 2) {
            pressed = true;
        }
        if (state == 3) {
            int oldIndex = selectedIndex;
            // Finds the row from the average item height, counted from where the first item is
            // drawn. For example, totalItemHeight 60 with 5 items gives 12 px rows.
            selectedIndex = (ptrY - textY - scrollOffset) / (totalItemHeight / options.length);
            if (selectedIndex < 0) {
                selectedIndex = 0;
            } else if (selectedIndex >= options.length) {
                selectedIndex = options.length - 1;
            }
            // Pressing the row that is already selected activates it on the next tick; pressing
            // another row only moves the selection.
            if (selectedIndex == oldIndex) {
                pressed = true;
            } else {
                dirty = 1;
            }
        }
    }

    /**
     * Stores the matching row's action id and selects that row; handleKeyAction in mode 4 returns
     * it later.
     */
    public void commandAction(Command c, Displayable d) {
        if (commands == null) {
            return;
        }
        for (int i = 0; i < commands.length; i++) {
            if (c == commands[i]) {

                pendingAction = options[i][1];
                selectedIndex = i;

                break;
            }
        }
    }
}
