/*
 * Implements a small menu toolkit with three parts: a tree of menu items, a history stack of shown
 * menus, and one modal dialog. Factory methods build items whose kind byte decides the size of
 * their int and object arrays and which sizing, painting and input routine runs for them.
 * Containers lay children out vertically in a Vector and track a selected child whose highlight
 * bar eases toward its target through animate. The bounds passed to setClipBounds are loaded into
 * shared static clip fields by paint before any child draws. showItem and popItem move a circular
 * history stack and set current; showDialog, paintDialog and handleKey share static dialog state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiItem {

    /**
     * Divisor applied to sideImage's width when indenting children of a container whose style
     * enables the side column.
     */
    public static int iconScale = 6;
    /**
     * Shared drawing rectangle. paint loads it from values[7..10] and paintContainer insets it, so
     * child paint routines see valid numbers only during a paint pass.
     */
    public static int clipX, clipY, clipW, clipH;

    /**
     * Set by showItem and popItem, and read elsewhere to know which menu is on screen.
     */
    public static UiItem current = null;

    // Flags for container styles
    public static final int[][] itemFlags = new int[][]{new int[]{1, 0, 1, 1}};

    // Field counts for different item kinds
    private static final int[] intCounts = new int[]{0, 11, 0, 0, 0, 5, 0, 0, 1, 2, 1};
    /**
     * Both tables are indexed by kind, and the constructor sizes values and refs from them. A zero
     * entry leaves that array null. For example, a container (kind 1) gets 11 ints and 3 refs, and
     * an image item (kind 9) gets 2 ints and 3 refs.
     */
    private static final int[] refCounts = new int[]{0, 3, 1, 2, 1, 2, 2, 1, 2, 3, 2};

    /**
     * For containers: 0 is the style row in itemFlags, 1 the selected index, 2/3 the target and
     * current highlight top, 4/5 the target and current highlight height (both pairs 16.16 fixed
     * point), 6 the vertical translation, and 7 to 10 the clip rectangle.
     */
    public int[] values;

    public Object[] refs;

    /**
     * Selects the branch in computeWidth, computeHeight, paintContent and handleInput; the
     * factories use 1, 2, 6, 7, 9 and 10.
     */
    byte kind;

    /**
     * Assigned by addItemLayout and createContainer, and used by setSelectedIndex to reach the
     * container's highlight values.
     */
    UiItem parent;

    /**
     * True on the selected child; containers start focused so paintContainer draws their
     * highlight.
     */
    boolean focused = false;

    /**
     * Disabled children are skipped by moveSelection but still take layout space.
     */
    boolean disabled = false;

    /**
     * Horizontal indent added to clipX when drawing.
     */
    short posX;

    /**
     * Offset from the container's top: the previous child's bottom plus this item's indentY.
     */
    short posY;

    /**
     * Starts as computeHeight; a container's height then grows by each added child's height plus
     * indent.
     */
    short height = 0;

    /**
     * Despite its name, holds the width from computeWidth; a container keeps the largest child
     * width plus indentX.
     */
    short contentHeight = 0;

    /**
     * Anchor mask handed to drawText; default 20 is Graphics.TOP | Graphics.LEFT. contentX and
     * paintImageText also test its LEFT, RIGHT and HCENTER bits.
     */
    int align;

    /**
     * Index into GameScreen.strings used for labels, or -1 for image items.
     */
    short textIndex;

    /**
     * actionId and actionParam are passed unchanged to listener.onStep when the item is activated.
     */
    int actionId;

    int actionParam;

    MoveListener listener;

    // Current item in the menu stack
    public static int stackTop = -1;
    // Size of the menu stack
    public static int stackSize = -1;
    // Menu history stack
    public static UiItem[] stack = new UiItem[10];
    /**
     * When set and the container style's column 1 is 1, children are shifted right by its width
     * divided by iconScale.
     */
    public static Image sideImage = null;

    /**
     * Pushes before assigning current and does not repaint; popItem repaints itself.
     */
    public static void showItem(UiItem menuItem) {
        pushItem(menuItem);
        current = menuItem;
    }

    /**
     * Circular buffer of 10 entries. stackSize counts entries that can be popped back to: the
     * first push from the cleared state gives top 0 and size 0, and a second push gives top 1 and
     * size 1.
     */
    private static void pushItem(UiItem menuItem) {
        // Showing the item already on top adds no entry, so repeated showItem calls never make
        // duplicate history.
        if (stackTop > -1 && stack[stackTop] == menuItem) {
            return;
        }
        stackTop = (stackTop + 1) % stack.length;
        stackSize++;
        stack[stackTop] = menuItem;
        // Caps the count at the buffer length once pushes wrap and overwrite the oldest slots.
        if (stackSize >= stack.length) {
            stackSize = stack.length;
        }

    }

    public static void clearStack() {
        // Both -1, so the next push lands in slot 0 with size 0.
        stackSize = stackTop = -1;
    }

    /**
     * With no earlier entry, the fallback becomes current and history is reset; otherwise current
     * steps back one slot.
     */
    public static void popItem(UiItem fallbackItem) {
        if (stackSize <= 0) {
            current = fallbackItem;
            clearStack();
        } else {
            --stackSize;
            // Adding stack.length first keeps the modulo non-negative, so top 0 wraps to 9.
            stackTop = ((stackTop + stack.length) - 1) % stack.length;
            current = stack[stackTop];
        }
        ((Canvas) Main.screen).repaint();
    }

    /**
     * Set by showDialog; handleKey clears it only when no callback was given.
     */
    static boolean active = false;
    static boolean coversScreen = false;
    /**
     * Compared by reference in showDialog to decide whether to wrap the message again.
     */
    static String text;
    /**
     * Option ids are indices into GameScreen.strings, and -1 means the option is absent.
     */
    static int optionLeft;
    static int optionRight;
    /**
     * Stores the options and callback, resets scroll and marks the dialog undrawn. Wrapped lines
     * are rebuilt only for a different String object, at canvasWidth - 48 pixels.
     */
    public static void showDialog(String message, int leftOptionId, int rightOptionId, boolean hasExtraContent, int callbackCode, MoveListener callback) {
        active = true;
        optionLeft = leftOptionId;
        optionRight = rightOptionId;
        hasFooter = hasExtraContent;
        UiItem.callbackCode = callbackCode;
        UiItem.callback = callback;
        // Defaults the selection to the right option when one exists, otherwise to the only (left)
        // option.
        selection = rightOptionId == -1 ? 0 : 1;
        scroll = 0;
        if (text != message) {
            text = message;
            lines = GameScreen.wrapText(GameScreen.canvasWidth - 48, message);
        }

        drawn = false;
        ((Canvas) Main.screen).repaint();
    }

    /**
     * 0 for the left option, 1 for the right; passed as the second argument of callback.onJump.
     */
    static int selection = 0;
    static int callbackCode;
    static MoveListener callback;
    /**
     * Two shorts per wrapped line, so lines.length / 2 is the line count.
     */
    static short[] lines;
    /**
     * Index of the first wrapped line shown; paintDialog clamps it from above.
     */
    static int scroll;
    /**
     * Enables the animated strip drawn under the dialog box.
     */
    static boolean hasFooter = false;
    static boolean drawn = false;

    /**
     * Lays out a box 32 px narrower than the canvas, centred, 16 px below the untranslated top.
     * For example, canvasWidth 240 gives contentWidth 208 and contentX 16. Height is one font
     * height per line plus 4, plus two font heights for buttons.
     */
    public static void paintDialog(Graphics g) {
        drawn = true;
        int contentWidth = GameScreen.canvasWidth - 32;
        int contentHeight = GameScreen.fontHeight * lines.length / 2 + 4;
        int contentX = (GameScreen.canvasWidth - contentWidth) / 2;
        int contentY = -g.getTranslateY() + 16;
        g.setClip(g.getTranslateX(), g.getTranslateY(), GameScreen.nativeWidth, GameScreen.nativeHeight);
        if (optionLeft != -1 || optionRight != -1) {
            contentHeight += GameScreen.fontHeight * 2;
        }

        // Shrinks the box so it ends 28 px above the canvas bottom rather than overflowing.
        if (contentY + contentHeight + 32 > GameScreen.canvasHeight) {
            contentHeight = GameScreen.canvasHeight - contentY - 32 + 4;
        }

        // drawHeight is the text area only, with the button row removed.
        int drawHeight = contentHeight;
        if (optionLeft != -1 || optionRight != -1) {
            drawHeight = contentHeight - GameScreen.fontHeight * 2;
        }

        // Pulls scroll back once the remaining lines fit. With fontHeight 10, 5 lines, drawHeight
        // 40 and scroll 3, the test 30 < 40 holds and scroll becomes (60 - 40) / 10 = 2.
        if ((lines.length / 2 - scroll + 1) * GameScreen.fontHeight < drawHeight) {
            scroll = ((lines.length / 2 + 1) * GameScreen.fontHeight - drawHeight) / GameScreen.fontHeight;
        }

        // Clip is widened by 50 px on every side so drawFrame can paint its border outside the
        // content rectangle.
        g.setClip(contentX - 50, contentY - 50, contentWidth + 100, contentHeight + 100);
        GameScreen.drawFrame(g, contentX - 1, contentY, contentWidth + 2, contentHeight);
        g.setClip(contentX, contentY, contentWidth, drawHeight);
        GameScreen.drawWrappedLines(g, text, lines, scroll, contentX + 4, contentY + 3, contentWidth - 8, false);
        g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        // Buttons sit 1.5 font heights above the box bottom, inside the two font heights reserved
        // earlier.
        int buttonY = contentY + contentHeight - GameScreen.fontHeight * 3 / 2;
        g.setColor(12544269);
        int scrollWidth;
        // With two options, the selection bar is clipped to a third-width window centred on the
        // chosen option's quarter point. For width 208 the window is 69 px wide at contentX + 52
        // or contentX + 156.
        if (optionLeft != -1 && optionRight != -1) {
            scrollWidth = contentWidth / 3;
            g.setClip(contentX + (selection == 0 ? contentWidth : contentWidth * 3) / 4 - scrollWidth / 2, 0, scrollWidth, GameScreen.canvasHeight);
            g.drawImage(GameScene.selectionBar, 0, buttonY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            GameScreen.drawText(g, GameScreen.strings[optionLeft], contentX + contentWidth / 4, buttonY, Graphics.TOP | Graphics.HCENTER);
            GameScreen.drawText(g, GameScreen.strings[optionRight], contentX + contentWidth * 3 / 4, buttonY, Graphics.TOP | Graphics.HCENTER);
        } else if (optionLeft != -1) {
            scrollWidth = contentWidth * 8 / 10;
            g.setClip(contentX + contentWidth / 2 - scrollWidth / 2, 0, scrollWidth, GameScreen.canvasHeight);
            g.drawImage(GameScene.selectionBar, 0, buttonY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            GameScreen.drawText(g, GameScreen.strings[optionLeft], contentX + contentWidth / 2, buttonY, Graphics.TOP | Graphics.HCENTER);
        }

        int scrollBarHeight;
        // The scroll bar appears only when the text is taller than drawHeight. scrollWidth is
        // reused as the text height minus 8, and the thumb's offset and length scale by drawHeight
        // over that value.
        if (drawHeight < lines.length / 2 * GameScreen.fontHeight) {
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            scrollWidth = lines.length / 2 * GameScreen.fontHeight - 8;
            scrollBarHeight = scroll * GameScreen.fontHeight * drawHeight / scrollWidth;
            g.setColor(10526816);
            g.fillRect(contentX + contentWidth - 5, contentY + 8, 3, drawHeight);
            g.setColor(3158016);
            g.fillRect(contentX + contentWidth - 5, contentY + 8 + scrollBarHeight, 3, drawHeight * drawHeight / scrollWidth);
        }

        // Draws a box under the dialog with a black block that slides across it. The mask keeps
        // the time product positive, dividing by 2000 slows it, and the modulo wraps the position
        // from -scrollWidth to contentWidth, clipped to the box interior.
        if (hasFooter) {
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            scrollWidth = contentWidth / 6;
            scrollBarHeight = GameScreen.fontHeight / 3;
            GameScreen.drawBoxAt(g, contentX, contentY + contentHeight + 4, contentWidth, scrollBarHeight + 4, 16767065, 16775643, 16767065, 16750877);
            g.setColor(0);
            g.setClip(contentX + 2, 0, contentWidth - 4, GameScreen.canvasHeight);
            g.fillRect(contentX - scrollWidth + (int)(GameScreen.frameTime * GameScreen.canvasWidth & 0xffffffL) / 2000 % (contentWidth + scrollWidth), contentY + contentHeight + 6, scrollWidth, scrollBarHeight);
        }
    }

    /**
     * Key -3 or -4 toggles selection only when a right option exists. Key -5 needs a left option
     * and either calls the callback, leaving the dialog active, or closes it. Keys -1 and -2 move
     * scroll, stopping at 0 going backwards.
     */
    public static void handleKey(int key) {
        if (optionRight != -1 && (key == -3 || key == -4)) {
            selection ^= 1;
        }

        if (optionLeft != -1 && key == -5) {
            if (callback != null) {
                callback.onJump(callbackCode, selection);
            } else {
                active = false;
                text = null;
            }
        } else if (key == -1) {
            if (scroll <= 0) {
                return;
            }

            --scroll;
        } else if (key == -2) {
            ++scroll;
        }

    }

    /**
     * Must run after refs and values are filled, so every factory calls it last.
     */
    private void initSizes() {
        this.contentHeight = (short)this.computeWidth();
        this.height = (short)this.computeHeight();
    }

    /**
     * Arrays whose count is zero for this kind stay null, so only fields listed in the tables can
     * be touched.
     */
    private UiItem(byte type, short textIndex, int actionId, int actionParam, MoveListener listener) {
        if (refCounts[type] > 0) {
            this.refs = new Object[refCounts[type]];
        }

        if (intCounts[type] > 0) {
            this.values = new int[intCounts[type]];
        }

        kind = type;
        this.textIndex = textIndex;
        this.actionId = actionId;
        this.actionParam = actionParam;
        this.listener = listener;
    }

    /**
     * refs[1] is the title, refs[2] is "$" plus iconId or null when iconId is -1, and refs[0] is
     * the badge. values[0] doubles as the filled pip count in paintImageText.
     */
    public static UiItem createImageItem(String title, int iconId, int flags, Image badgeImage, int actionId, int actionParam, MoveListener listener) {
        UiItem item;
        item = new UiItem((byte)9, (short)-1, actionId, actionParam, listener);
        item.refs[1] = title;
        item.refs[2] = iconId == -1 ? null : "$" + iconId;
        item.refs[0] = badgeImage;
        item.values[1] = iconId;
        item.values[0] = flags;
        item.initSizes();
        return item;
    }

    /**
     * headerIndex becomes textIndex, and the optional title string goes in refs[0]. An optional
     * child is stored in refs[2] and linked back. refs[1] starts as the empty child list, with
     * selected index 0 from the fresh values array.
     */
    public static UiItem createContainer(int style, short headerIndex, short titleIndex, UiItem child, int actionId, int actionParam, MoveListener listener) {
        UiItem item;
        item = new UiItem((byte)1, headerIndex, actionId, actionParam, listener);
        item.values[0] = style;
        if (titleIndex != -1) {
            item.refs[0] = GameScreen.strings[titleIndex];
        }

        item.refs[2] = child;
        if (child != null) {
            child.parent = item;
        }

        item.refs[1] = new Vector();
        item.focused = true;
        item.initSizes();
        return item;
    }

    /**
     * Activating the link shows target through showItem; refs[0] holds its label.
     */
    public static UiItem createLink(short textIndex, UiItem target, int actionId, int actionParam, MoveListener listener) {
        UiItem item;
        item = new UiItem((byte)6, textIndex, actionId, actionParam, listener);
        item.refs[1] = target;
        item.refs[0] = GameScreen.strings[textIndex];
        item.initSizes();
        return item;
    }

    public static UiItem createText(short textIndex, int actionId, int actionParam, MoveListener listener) {
        UiItem item;
        item = new UiItem((byte)2, textIndex, actionId, actionParam, listener);
        item.refs[0] = GameScreen.strings[textIndex];
        item.initSizes();
        return item;
    }

    /**
     * Same as createText but with a literal string; the textIndex of 0 is not read by kind 2's
     * sizing or painting.
     */
    public static UiItem createStringText(String content, int actionId, int actionParam, MoveListener listener) {
        UiItem item;
        item = new UiItem((byte)2, (short)0, actionId, actionParam, listener);
        item.refs[0] = content;
        item.initSizes();
        return item;
    }

    /**
     * refs[0] is the caller's array, and paintSelector shows its element 0 after the title. Width
     * comes from computeWidth's default branch: 12 plus the title width.
     */
    public static UiItem createSelector(short titleIndex, int[] optionData, int actionId, int actionParam, MoveListener listener) {
        UiItem item;
        item = new UiItem((byte)10, titleIndex, actionId, actionParam, listener);
        item.refs[0] = optionData;
        item.initSizes();
        return item;
    }

    /**
     * The state array is shared with the caller, and toggling flips its element 0 in place.
     */
    public static UiItem createCheckbox(short titleIndex, int[] state, int actionId, int actionParam, MoveListener listener) {
        UiItem item;
        item = new UiItem((byte)7, titleIndex, actionId, actionParam, listener);
        item.refs[0] = state;
        item.initSizes();
        return item;
    }

    public final void addItem(UiItem item, boolean disabled) {
        // Adds with no indent and TOP | LEFT anchoring.
        addItemLayout(item, disabled, 0, 0, 20);
    }

    public final void addItemDefault(UiItem item) {
        this.addItem(item, false);
    }

    /**
     * Appends below the last child. The first child becomes focused and sets both highlight
     * heights so the bar starts at rest. If the last child was focused but disabled, selection
     * moves to the new item.
     */
    public final void addItemLayout(UiItem item, boolean disabled, int indentX, int indentY, int alignMask) {
        int[] layout = itemFlags[this.values[0]];
        Vector items = (Vector)this.refs[1];
        item.parent = this;
        item.disabled = disabled;
        item.align = alignMask;
        boolean advanceSelection = false;
        if (items.isEmpty()) {
            item.focused = true;
            item.posY = 0;
            // Heights are stored in 16.16 fixed point, so a 20 px item stores 1310720.
            this.values[4] = this.values[5] = item.height << 16;
        } else {
            UiItem lastItem = (UiItem)items.lastElement();
            item.posY = (short)(lastItem.posY + lastItem.height);
            // Happens when the first child was disabled: it was focused by default and cannot keep
            // the selection.
            if (lastItem.disabled && lastItem.focused) {
                advanceSelection = true;
            }
        }

        item.posY += indentY;
        item.posX = (short)indentX;
        if (layout[1] == 1 && sideImage != null) {
            item.posX += sideImage.getWidth() / iconScale;
        }

        items.addElement(item);
        // The indent adds to the container's height as well, keeping later posY values and scroll
        // limits consistent.
        this.height += item.height + indentY;
        int itemWidth = item.contentHeight + indentX;
        if (this.contentHeight < itemWidth) {
            this.contentHeight = (short)itemWidth;
        }

        if (advanceSelection) {
            // The focused last child is at values[1], so values[1] + 1 is the index of the item
            // just appended.
            this.setSelectedIndex(this.values[1] + 1);
        }

    }

    private void selectNext() {
        this.moveSelection(1);
    }

    private void selectPrevious() {
        this.moveSelection(-1);
    }

    /**
     * Wraps around the list, skipping disabled children. Adding the size keeps backward steps
     * non-negative: with 3 items, index 0 and step -1 give (0 + 3 - 1) % 3 = 2.
     */
    private void moveSelection(int step) {
        int newIndex = this.values[1];
        Vector items = (Vector)this.refs[1];
        int remaining = items.size();
        if (remaining == 0) {
            return;
        }
        // Skip disabled items, giving up after one full pass
        while(true) {
            newIndex = (short)((newIndex + items.size() + step) % items.size());
            UiItem targetItem = (UiItem)items.elementAt(newIndex);
            // The post-decremented counter gives up after size + 2 tries when every child is
            // disabled, selecting wherever the loop landed.
            if (!targetItem.disabled || remaining-- < 0) {
                this.setSelectedIndex(newIndex);
                return;
            }
        }

    }

    /**
     * Swaps focus and sets the container's target highlight top and height in 16.16 form so
     * animate slides the bar there. An index outside the Vector makes elementAt throw.
     */
    public final void setSelectedIndex(int index) {
        Vector items = (Vector)this.refs[1];
        UiItem previousItem = (UiItem)items.elementAt(this.values[1]);
        previousItem.focused = false;
        this.values[1] = (short)index;
        UiItem currentItem = (UiItem)items.elementAt(index);
        currentItem.focused = true;
        currentItem.parent.values[2] = currentItem.posY << 16;
        currentItem.parent.values[4] = currentItem.height << 16;
    }

    /**
     * Width is a 12 px pad plus the label width. A badge replaces the pad base with 12 plus its
     * width, and kinds 4 and 8 return fixed values. Checkboxes use 12 + 1.5 font heights, which is
     * 30 for fontHeight 12.
     */
    private int computeWidth() {
        int width = 12;
        String text = null;
        switch(this.kind) {
            case 1:
                text = (String)this.refs[0];
                break;
            case 2:
                text = (String)this.refs[0];
                break;
            case 3:
                width += GameScreen.stringWidth(GameScreen.strings[this.textIndex]);
                short[] options = (short[])this.refs[0];
                int maxOptionWidth = 0;
                for(int i = 0; i < options.length; ++i) {
                    int optionWidth = GameScreen.stringWidth(GameScreen.strings[options[i]]);
                    if (optionWidth > maxOptionWidth) {
                        maxOptionWidth = optionWidth;
                    }
                }

                width += maxOptionWidth;
                break;
            case 4:
                return width + (GameScreen.fontHeight - 1) / 2 * 10;
            case 5:
            case 7:
                width = 12 + GameScreen.fontHeight * 3 / 2;
                break;
            case 6:
                text = (String)this.refs[0];
                break;
            case 8:
                return this.values[0];
            case 9:
                text = (String)this.refs[1];
                Image badge = (Image)this.refs[0];
                if (badge != null) {
                    width = 12 + badge.getWidth();
                }
                break;
            default:
                if (this.textIndex != -1) {
                    width = 12 + GameScreen.stringWidth(GameScreen.strings[this.textIndex]);
                }

                return width;
        }

        if (text != null) {
            width += GameScreen.stringWidth(text);
        }

        return width;
    }

    /**
     * A container starts at 4 and grows as children are added. An image item uses badge height
     * minus 1, but anything under one font height becomes two: fontHeight 12 with a 10 px badge
     * gives 24, and a 30 px badge gives 29.
     */
    private int computeHeight() {
        switch(this.kind) {
            case 1:
                return 4;
            case 4:
                return GameScreen.fontHeight * 4 / 3;
            case 8:
                short[] lineData = (short[])this.refs[1];
                if (lineData == null) {
                    return GameScreen.fontHeight;
                }

                return GameScreen.fontHeight * (lineData.length / 2);
            case 9:
                Image badge = (Image)this.refs[0];
                int badgeHeight = 0;
                if (badge != null) {
                    badgeHeight = badge.getHeight() - 1;
                }

                if (badgeHeight < GameScreen.fontHeight) {
                    badgeHeight = GameScreen.fontHeight * 2;
                }

                return badgeHeight;
            default:
                return GameScreen.fontHeight;
        }
    }

    /**
     * Draws the highlight at the animated top values[3] below clipY, temporarily widening the clip
     * to the full canvas width. Without a selectionBar image it fills a rectangle one pixel
     * shorter than the animated height.
     */
    private void paintBackdrop(Graphics g) {
        int scrollOffset = this.values[3];
        int scrollRange = this.values[5];
        int[] menuItemProps = itemFlags[this.values[0]];
        if (menuItemProps[1] == 0) {
            int barHeight = scrollRange >> 16;
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(0, oldClipY, GameScreen.canvasWidth, oldClipH);
            if (GameScene.selectionBar != null) {
                g.drawImage(GameScene.selectionBar, 0, clipY + (scrollOffset >> 16), Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(12544269);
                g.fillRect(0, clipY + (scrollOffset >> 16), GameScreen.canvasWidth, barHeight - 1);
            }

            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }

    }

    // Eases values[3] toward values[2] and values[5] toward values[4] (16.16 fixed point)
    public final void animate(long deltaFrameTime) {
        // Each value moves by its distance shifted right by 8, times the delta, plus 1000 per
        // delta unit, and is clamped so it never overshoots. For example, from 0 toward 20 px
        // (1310720) with delta 16, it advances 81920 + 16000 = 97920, about 1.49 px.
        boolean repaintNeeded = false;
        int currentHeight = this.values[2];
        int scrollOffset = this.values[3];
        int targetHeight = this.values[4];
        int scrollRange = this.values[5];
        long stepHeight = ((scrollOffset - currentHeight) >> 8) * deltaFrameTime;
        if (scrollOffset < currentHeight) {
            repaintNeeded = true;
            if ((scrollOffset = (int)(scrollOffset - (stepHeight - 1000L * deltaFrameTime))) > currentHeight) {
                scrollOffset = currentHeight;
            }
        } else if (scrollOffset > currentHeight) {
            repaintNeeded = true;
            if ((scrollOffset = (int)(scrollOffset - (stepHeight + 1000L * deltaFrameTime))) < currentHeight) {
                scrollOffset = currentHeight;
            }
        }

        stepHeight = ((scrollRange - targetHeight) >> 8) * deltaFrameTime;
        if (scrollRange < targetHeight) {
            repaintNeeded = true;
            if ((scrollRange = (int)(scrollRange - (stepHeight - 1000L * deltaFrameTime))) > targetHeight) {
                scrollRange = targetHeight;
            }
        } else if (scrollRange > targetHeight) {
            repaintNeeded = true;
            if ((scrollRange = (int)(scrollRange - (stepHeight + 1000L * deltaFrameTime))) < targetHeight) {
                scrollRange = targetHeight;
            }
        }

        // Targets are written back unchanged; only the current values move.
        this.values[2] = currentHeight;
        this.values[3] = scrollOffset;
        this.values[4] = targetHeight;
        this.values[5] = scrollRange;
        if (repaintNeeded) {
            ((Canvas) Main.screen).repaint();
        }

        // Keeps requesting repaints while the selected child is kind 5 with a nonzero values[4].
        Vector children = (Vector)this.refs[1];
        UiItem selectedChild = (UiItem)children.elementAt(this.values[1]);
        if (selectedChild != null && selectedChild.kind == 5 && selectedChild.values[4] != 0) {
            ((Canvas) Main.screen).repaint();
        }

    }

    /**
     * Only containers have values[7..10], so call this on a container before its first paint.
     */
    public final void setClipBounds(int clipX, int clipY, int clipW, int clipH) {
        this.values[7] = clipX;
        this.values[8] = clipY;
        this.values[9] = clipW;
        this.values[10] = clipH;
    }

    /**
     * Adjusts the translation in values[6] so the animated highlight stays inside the clip height
     * minus 4, then draws with that translation and restores the origin afterwards.
     */
    public final int paint(Graphics g) {
        clipX = this.values[7];
        clipY = this.values[8];
        clipW = this.values[9];
        clipH = this.values[10];
        int scrollOffset = this.values[3];
        // + binds tighter than >>, so this is the bar's bottom in pixels. With clipH 100, top 110
        // and height 20, the bottom 130 exceeds 96, so the translation becomes -34.
        int bottomScroll = scrollOffset + this.values[5] >> 16;
        int maxScroll;
        if (bottomScroll > clipH - 4 && (maxScroll = -(bottomScroll - (clipH - 4))) < this.values[6]) {
            this.values[6] = (short)maxScroll;
        }

        int topScroll;
        // If the bar's top is above the visible top, translation is set to minus the top, pulling
        // it back into view.
        if (scrollOffset >> 16 < -this.values[6] && (topScroll = -(scrollOffset >> 16)) > this.values[6]) {
            this.values[6] = (short)topScroll;
        }

        if (this.values[6] != 0) {
            g.translate(0, this.values[6]);
        }

        int result = this.paintContent(g);
        if (this.values[6] != 0) {
            g.translate(0, -this.values[6]);
        }

        return result;
    }

    /**
     * Kinds 3, 4, 5 and 8 draw nothing; the return value is the shared clipY.
     */
    private int paintContent(Graphics g) {
        switch(this.kind) {
            case 1:
                this.paintContainer(g);
                break;
            case 2:
            case 6:
                this.paintText(g);
                break;
            case 3:
            case 4:
            case 5:
            case 8:
            default:
                break;
            case 7:
                this.paintCheckbox(g);
                break;
            case 9:
                this.paintImageText(g);
                break;
            case 10:
                this.paintSelector(g);
        }

        return clipY;
    }

    /**
     * Text is drawn only for LEFT-anchored items: the title right of the badge, then three pip
     * images filled for indices below values[0], then the meta text on the second line after the
     * pips.
     */
    private void paintImageText(Graphics g) {
        String subText = (String)this.refs[1];
        String metaText = (String)this.refs[2];
        Image badgeImage = (Image)this.refs[0];
        int progressValue = this.values[0];
        int imageX = this.contentX();
        int textY = clipY + this.posY;
        if ((this.align & 4) != 0) {
            int textX = clipX + this.posX + 4;
            if (badgeImage != null) {
                textX += badgeImage.getWidth() + 4;
            }

            GameScreen.drawText(g, subText, textX, textY, this.align);
            if (progressValue >= 0) {
                int barWidth = GameScene.pipFull.getWidth();
                for(int i = 0; i < 3; ++i) {
                    g.drawImage(i < progressValue ? GameScene.pipFull : GameScene.pipEmpty, textX, textY + GameScreen.fontHeight, Graphics.TOP | Graphics.LEFT);
                    textX += barWidth;
                }

                textX += barWidth / 2;
            }

            if (metaText != null) {
                GameScreen.drawText(g, metaText, textX, textY + GameScreen.fontHeight, this.align);
            }
        }

        if (badgeImage != null) {
            g.drawImage(badgeImage, imageX, textY + this.height / 2, Graphics.VCENTER | Graphics.LEFT);
        }

    }

    /**
     * The clip is widened to full canvas width so the switch image is not cut, then restored. The
     * label starts 9/8 of the image width to the right, which is 18 px for a 16 px image.
     */
    private void paintCheckbox(Graphics g) {
        int checkboxX = this.contentX();
        int checkboxY = clipY + this.posY;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.setClip(0, oldClipY, GameScreen.canvasWidth, oldClipH);
        int[] stateRef = (int[])this.refs[0];
        Image switchImage = stateRef[0] == 1 ? GameScene.checkOn : GameScene.checkOff;
        g.drawImage(switchImage, checkboxX, checkboxY + GameScreen.fontHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        GameScreen.drawText(g, GameScreen.strings[this.textIndex], checkboxX + switchImage.getWidth() * 9 / 8, checkboxY, this.align);
    }

    /**
     * Insets the clip by 2 px per side. The translate pairs undo paint's values[6] shift so the
     * clip stays fixed on screen while content scrolls.
     */
    private void paintContainer(Graphics g) {
        int scrollOffset = this.values[6];
        g.translate(0, -scrollOffset);
        clipX += 2;
        clipW -= 4;
        g.setClip(clipX, clipY, clipW, clipH);
        g.translate(0, scrollOffset);
        Vector items = (Vector)this.refs[1];
        int count = items.size();
        UiItem lastRenderedItem = null;
        // The decoration sprite is drawn at the bottom-right corner only in screen state 5, with
        // the full canvas clip.
        if (GameScreen.screenState == 5 && GameScreen.spriteImages[2] != null) {
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            g.drawImage(GameScreen.spriteImages[2], clipX + clipW, clipY + clipH, Graphics.BOTTOM | Graphics.RIGHT);
        }

        if (this.focused && items.size() > 0) {
            this.paintBackdrop(g);
        }

        g.setClip(clipX, clipY - scrollOffset, clipW, clipH);

        for(int i = 0; i < count; ++i) {
            UiItem item = (UiItem)items.elementAt(i);
            lastRenderedItem = item;
            short itemHeight = item.height;
            // Culls children whose vertical span misses the visible range from -scrollOffset to
            // clipH - scrollOffset.
            if (item.posY + itemHeight >= -scrollOffset && item.posY < clipH - scrollOffset) {
                item.paintContent(g);
            }
        }

        // The scroll bar is drawn in untranslated coordinates with a proportional thumb. With
        // clipH 100 and height 250 the thumb is 40 px, and at scroll 150 its top is clipY + 60.
        if (lastRenderedItem != null) {
            int currentScroll = -scrollOffset;
            int contentHeight = this.height;
            if (contentHeight > clipH) {
                g.translate(0, -scrollOffset);
                g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
                int thumbHeight = clipH * clipH / contentHeight;
                int thumbTop = clipY + (clipH - thumbHeight) * currentScroll / (contentHeight - clipH);
                g.setColor(6780003);
                g.fillRect(clipX + clipW - 4, clipY, 4, clipH);
                g.setColor(12544269);
                g.fillRect(clipX + clipW - 4, thumbTop, 4, thumbHeight);
                g.translate(0, scrollOffset);
            }
        }

    }

    /**
     * RIGHT anchors 4 px inside the right edge, HCENTER the middle, otherwise 4 px in from the
     * left.
     */
    private int contentX() {
        int x = clipX + this.posX;
        if ((this.align & 8) != 0) {
            x += clipW - 4;
        } else if ((this.align & 1) != 0) {
            x += clipW / 2;
        } else {
            x += 4;
        }

        return x;
    }

    private void paintText(Graphics g) {
        GameScreen.drawText(g, (String)this.refs[0], this.contentX(), clipY + this.posY, this.align);
    }

    /**
     * The label string is cached in refs[1] and rebuilt only when the watched value differs from
     * the copy in values[0], so steady frames allocate no new strings.
     */
    private void paintSelector(Graphics g) {
        String text = (String)this.refs[1];
        int[] selectorState = (int[])this.refs[0];
        if (text == null || selectorState[0] != this.values[0]) {
            this.values[0] = selectorState[0];
            text = GameScreen.strings[this.textIndex] + selectorState[0];
            this.refs[1] = text;
        }

        GameScreen.drawText(g, text, this.contentX(), clipY + this.posY, this.align);
    }

    /**
     * Returns true when the key was consumed; kinds without a handler return false.
     */
    public final boolean handleInput(int keyCode, int actionCode) {
        switch(this.kind) {
            case 1:
                return this.handleContainerInput(keyCode, actionCode);
            case 2:
            case 8:
            case 9:
                return this.handleActionInput(keyCode, actionCode);
            case 3:
            case 4:
            case 5:
            default:
                return false;
            case 6:
                return this.handleLinkInput(keyCode, actionCode);
            case 7:
                return this.handleToggleInput(keyCode, actionCode);
        }
    }

    /**
     * The selected child gets the key first. Key -7 or 2147483401 with history (stackSize at least
     * 1) sends onStep(13, -1) to Main.screen; otherwise action codes -1 and -2 move the selection.
     */
    private boolean handleContainerInput(int keyCode, int actionCode) {
        boolean handledByChild = false;
        Vector items = (Vector)this.refs[1];
        boolean empty = items.isEmpty();
        if (!empty && (handledByChild = ((UiItem)items.elementAt(this.values[1])).handleInput(keyCode, actionCode))) {
            return true;
        } else if (keyCode != -7 && keyCode != 2147483401 || stackSize < 1) {
            if (actionCode == -1) {
                this.selectPrevious();
                return true;
            } else if (actionCode == -2) {
                this.selectNext();
                return true;
            } else {
                return false;
            }
        } else {
            Main.screen.onStep(13, -1);
            return true;
        }
    }

    /**
     * Action -5 or key -6 flips bit 0 of the shared state, then notifies the listener.
     */
    private boolean handleToggleInput(int keyCode, int actionCode) {
        if (actionCode != -5 && keyCode != -6) {
            return false;
        } else {
            int[] stateRef = (int[])this.refs[0];
            stateRef[0] = stateRef[0] ^ 1;
            if (this.listener != null) {
                this.listener.onStep(this.actionId, this.actionParam);
            }

            return true;
        }
    }

    /**
     * Shows the target before notifying, so the listener already sees current set to it.
     */
    private boolean handleLinkInput(int keyCode, int actionCode) {
        if (actionCode != -5 && keyCode != -6) {
            return false;
        } else {
            showItem((UiItem)this.refs[1]);
            if (this.listener != null) {
                this.listener.onStep(this.actionId, this.actionParam);
            }

            return true;
        }
    }

    /**
     * Kinds 2, 8 and 9 only notify the listener; they keep no state of their own.
     */
    private boolean handleActionInput(int keyCode, int actionCode) {
        if (actionCode != -5 && keyCode != -6) {
            return false;
        } else {
            if (this.listener != null) {
                this.listener.onStep(this.actionId, this.actionParam);
            }

            return true;
        }
    }
}
