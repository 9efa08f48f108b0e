/*
 * Draws a labelled check box or radio button and changes its state on key 4. Flag bits given at
 * construction pick the look: bit 4 gives a toggle box, bit 8 gives a radio that clears the other
 * radio boxes in the same container, and 0x10 centers the label. handleInput passes key 4 to
 * handleKey, which updates checked and raises the changed flag. Callers poll consumeChanged to see
 * each change once.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CheckBox extends Widget {
    private String label = "按钮";
    
    private int bgColor = UiDrawer.flagColorH; 
    
    private int borderColor = UiDrawer.flagColorA; 
    
    /**
     * Ring color of a radio-only box while focused; uncheckedColor is used when it is not focused.
     */
    private int checkedColor = UiDrawer.flagColorB; 
    
    private int uncheckedColor = UiDrawer.flagColorH; 
    
    private int highlightColor = UiDrawer.flagColorG; 
    
    private int focusColor = UiDrawer.flagColorF; 
    /**
     * Set from flag 0x10000 at construction, then changed only by this box's handleKey or by a
     * sibling radio's handleKey.
     */
    private boolean checked; 
    /**
     * Raised on every handled key 4 press, even when a radio was already checked; only
     * consumeChanged clears it.
     */
    private boolean changed;
    
    public CheckBox(String text, Widget parent, int flags) {
        super(text, parent, flags); 
        checked = (flags & 0x10000) != 0; 
    }
    
    protected void onLayout() {
    }
    
    protected void paint(Graphics g, int x0, int y0) {
        x0 += posX;
        y0 += posY; 

        // Text and shadow colors are written again on each paint, from palette slots chosen by
        // focus.
        if (focused) {
            fgColor = UiDrawer.colorPalette[8];
            shadowColor = UiDrawer.colorPalette[7];
        } else {
            fgColor = UiDrawer.colorPalette[10];
            shadowColor = UiDrawer.colorPalette[11];
        }
        g.setClip(x0, y0, width, height); 
        g.setFont(font); 
        g.setColor(fgColor);
        g.setClip(x0, y0, width, height);
        if ((flags & 0x10) != 0) { 
            UiDrawer.drawOutlinedTextDefault(g, label, x0 + width / 2, y0 + verticalMargin + padding, fgColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
            // The dot sits 8 px left of where the centered label starts, and it is passed the
            // focus state rather than checked.
            RowItem.drawRadio(g, x0 + (width >> 1) - (ConnectTask.font.stringWidth(label) >> 1) - 8, y0 + (height >> 1), focused, 4);
        } else { 
            if (isToggle()) {
                g.setColor(fgColor);
                int boxx = x0 + 2;
                int textx = x0 + 8;
                // A 10 px box, centered vertically and 2 px in from the left edge.
                int boxy = y0 + height / 2 - 5;
                int boxSize = 10;
                g.drawRect(boxx, boxy, boxSize, boxSize);

                if (checked) {
                    // The check mark is image frame 31, drawn 1 px inside the box.
                    UiDrawer.uiImages.drawFrame(g, 31, boxx + 1, boxy + 1);
                }
                UiDrawer.drawOutlinedTextDefault(g, label, textx + padding + horizontalMargin + 6, y0 + verticalMargin + padding, fgColor, shadowColor, Graphics.TOP | Graphics.LEFT);
            } else { 
                int textx = x0 + 8;
                RowItem.drawRadio(g, x0 + 10, y0 + (height >> 1), focused, 4);

                UiDrawer.drawOutlinedTextDefault(g, label, textx + padding + horizontalMargin + 6, y0 + verticalMargin + padding, fgColor, shadowColor, Graphics.TOP | Graphics.LEFT);
            }
        } 
        // Focus shifts the ring drawn below 1 px right and 1 px down.
        int x = x0;
        int y = y0;
        if (focused) {
            x++;
            y++;
        }
        
        // The round ring and its green dot are drawn only for radio boxes without the toggle bit.
        if (!isToggle()&&isRadio()) { 
            if (focused)
            	g.setColor(checkedColor); 
            else
            	g.setColor(uncheckedColor); 
            
            // Without centering, the ring sits 2 px past the label: for padding 2, margin 3 and a
            // 40 px label that is x + 2 + 3 + 40 + 2 = x + 47.
            int boxx = x + padding + horizontalMargin + font.stringWidth(label) + 2;
            if ((flags & 0x10) != 0) { 
                boxx = x + width/2-5;
            }
            // An arc size equal to the 10 px side makes a circle, and the 6 px fill at offset 2
            // sits centered inside it.
            g.drawRoundRect(boxx, y+ height / 2-5, 10, 10, 10, 10);
            if (checked) {
            	g.setColor(0x00FF00); 
                g.fillRoundRect(boxx + 2, y + height / 2-3, 6,6, 6, 6);
            }
        }
    } 
    
    public void handleInput() {
        if (ConnectTask.consumeKey(4, true)) {
            handleKey(4);
        }
    }
    
    public boolean handleKey(int key) {
        if (key == 4) {
            // If both the toggle and radio bits are set, the radio branch below overrides the
            // flip, so the box ends up checked.
            if (isToggle())
                this.checked = !this.checked; 
            if (isRadio()) {
                this.checked = true; 
                // The radio group is every radio CheckBox in the same container; children of other
                // types are skipped.
                for (int i = 0; i < this.container.children.size(); ++i) {
                    if (this.container.children.elementAt(i) instanceof CheckBox) {
                        CheckBox sibling = (CheckBox)this.container.children.elementAt(i);
                        if (sibling.isRadio() && sibling != this) {
                            sibling.checked = false; 
                        }
                    }
                }
            }
            changed = true;
            return true;
        }
        return false;
    }
    
    public String getLabel() {
        return this.label;
    }
    public boolean isChecked() {
        return this.checked;    
    }
    public void setLabel(String label) {
        this.label = label;
    }
    private boolean isToggle() {
        return (this.flags & 4) != 0;
    }
    
    public boolean isSelectable() {
        return (this.flags & 0x100) != 0;
    }
    
    public boolean isLocked() {
        return (this.flags & 0x200) != 0;
    }
    
    private boolean isRadio() {
        return (this.flags & 8) != 0;
    }
    
    /**
     * A fixed width or height from sizeHints is kept. Otherwise the width is the label plus
     * margins, padding and 6 px, with 15 px more for a box or radio indicator.
     */
    public Size getPreferredSize() {
        // Example: a 40 px label with padding 2 and margin 3 gives 40 + 4 + 6 + 6 = 56, or 71 with
        // a box or radio indicator.
        if (!sizeHints.widthFixed) {
            width = font.stringWidth(label) + padding * 2 + horizontalMargin *2+6;
            if (isToggle() || isRadio()) {
                width += 15;
            }
        }
        if (!sizeHints.heightFixed) {
            height = ConnectTask.fontHeight + padding * 2 + verticalMargin * 2;
        }
        return new Size(width, height);
    }
    
    /**
     * Reports a pending change once, because the flag is cleared on read; a second call returns
     * false until the next handled key.
     */
    public boolean consumeChanged() {
        boolean wasChanged = changed;
        if (changed) {
            changed = false;
        }
        return wasChanged;
    }
}
