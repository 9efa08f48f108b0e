/*
 * Holds the common state of a laid-out widget: parent link, children, grid cell, size hints,
 * colours, focus and scroll. A container calls its hooks in order: refresh to recompute the size,
 * layout once the widget is placed, handleInput on the focused item, and paint for drawing. The
 * base hooks are empty or pass straight through (layout to onLayout, paint to paintContent).
 * Subclasses therefore override the protected onLayout and paintContent and leave the public calls
 * as they are.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the script-built widgets (ListMenu and the CheckBox, TextButton and TextInputScreen it
 * holds). posX/posY are absolute, set by the container's layout; paint adds the parent's offset.
 * padding is the outer spacing, horizontalMargin/verticalMargin the inner one.
 */
public class Widget {
    protected String title;
    protected Widget container;
    protected Vector children = new Vector();
    protected int flags;
    protected ItemState state;
    protected SizeHint sizeHints = new SizeHint();
    protected int posX, posY, width, height;
    // Grid cell, 0-based once the container has laid it out.
    protected int row, column;
    protected int padding = 2, horizontalMargin = 2, verticalMargin = 2;
    /**
     * Every widget starts with ConnectTask's shared font, read when the widget is constructed.
     */
    protected Font font = ConnectTask.font;
    protected int normalColor, focusColor, textColor, borderColor, fillColor, fgColor, shadowColor;
    protected boolean focusable = true;
    protected boolean focused;
    protected int scrollOffset;

    /**
     * Joins the parent's children, so a widget built with its menu is already in it.
     */
    public Widget(String name, Widget parent, int flags) {
        this.title = name;
        this.flags = flags;
        if (parent != null) {
            // This runs inside the Widget constructor, so the parent already holds this widget
            // before any subclass constructor body has run.
            parent.addItem(this);
        }
    }

    public void addItem(Widget item) {
        item.container = this;
        // There is no duplicate check: adding the same item twice lists it twice in children.
        children.addElement(item);
    }

    public void setName(String name) {
        this.title = name;
    }

    /**
     * The state's row is 1-based. A fillWidth cell has its width and a fillHeight one its
     * height given by the container's layout, so they count as fixed.
     */
    public void setItemState(ItemState state) {
        this.state = state;
        // Overwrites any fixed flags set earlier, so the hints always follow the last state given.
        // A null state throws NullPointerException here.
        sizeHints.widthFixed = state.fillWidth;
        sizeHints.heightFixed = state.fillHeight;
    }

    public ItemState getState() {
        return state;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isHighlighted() {
        return focused;
    }

    /** Called after the item loses focus. */
    public void blur() {
    }

    /** Recomputes width and height before the container lays out its grid. */
    public void refresh() {
        // The base getPreferredSize only reports the current width and height, so refresh changes
        // nothing unless a subclass overrides it.
        getPreferredSize();
    }

    public Size getPreferredSize() {
        return new Size(width, height);
    }

    /** Called by the container once the item has its position and size. */
    public void layout() {
        onLayout();
    }

    protected void onLayout() {
    }

    /** Called each frame on the focused item. */
    public void handleInput() {
    }

    protected void paint(Graphics g, int offsetX, int offsetY) {
        paintContent(g, offsetX, offsetY);
    }

    protected void paintContent(Graphics g, int offsetX, int offsetY) {
    }

    public void scrollTo(int offset) {
        // The offset is stored as given, with no clamping to the content's size.
        scrollOffset = offset;
    }
}
