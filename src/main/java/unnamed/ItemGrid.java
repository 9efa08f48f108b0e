/*
 * Draws and drives a scrollable grid of 22-pixel item cells inside a framed box, moving a cursor
 * with the arrow keys. It lists an item vector given directly or, for the special counts -2 and
 * -3, the player's bag or buffs, which tick() re-reads every frame. When tradeMode is non-zero,
 * part of the height is kept below the grid for a price panel. That panel shows the selected
 * item's price, or its list of requirements drawn in one of several styles. A tooltip for the
 * selected item appears once the cursor has rested for half a second.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemGrid extends RowItem {

    private Vector  items;
    private int     width;
    private int     height;
    private int     originX;
    private int     originY;
    private int     cursorRow;
    private int     cursorCol;
    private int     itemCount;
    /**
     * Cell pitch in pixels; together with the 5-pixel inner margin on each side it sets columns
     * and visibleRows.
     */
    private int     cellSize   = 22;
    private int     rowCount;
    private int     columns;
    private int     visibleRows;
    private int     scrollRow;
    private int     lastIndex  = -1;
    private long    lastMoveTime = 0;
    /**
     * 0 means a fixed vector, 1 the player's bag and 2 the player's buffs; tick() refreshes counts
     * only for 1 and 2.
     */
    private int     dataSource = 0;
    /**
     * Copied into the selected item's needsDetail each tick; trade mode sets it on every cursor
     * move and toggleMark flips it.
     */
    private int     dirtyFlag  = 0;
    private boolean scrollable = false;
    private int     scrollBarTrack = 0;
    private int     scrollBarStep = 0;
    private int     tradeMode;
    /**
     * Pixels below the grid kept for the trade panel; getHeight reports height plus this.
     */
    private int     extraHeight;
    private ItemInfo  selectedItem = null;

    public ItemGrid(int originX, int originY, int width, int height, int count, Vector items, int tradeMode) {
        this.originX = originX;
        this.originY = originY;
        this.tradeMode = tradeMode;
        if(tradeMode != 0) {
            // Takes four text lines from the box but keeps the grid at least 50 pixels tall.
            // Example: lineHeight 16 and height 100 give 36, which is raised to 50, leaving
            // extraHeight 50.
            extraHeight = ConnectTask.lineHeight << 2;
            height -= extraHeight;
            if(height < 50) {
                extraHeight -= 50 - height;
                height = 50;
            }
            dirtyFlag = 1;
        }
        this.width = width;
        this.height = height;
        setItems(count, items);
    }

    public void setItems(int count, Vector items) {
        this.items = items;
        lastIndex = -1;
        cursorRow = 0;
        cursorCol = 0;
        scrollRow = 0;
        // Example: width 120 gives 110 / 22 = 5 columns, and height 100 gives 90 / 22 = 4 visible
        // rows.
        columns = (width - 10) / cellSize;
        visibleRows = (height - 10) / cellSize;
        dataSource = 0;
        // Negative counts select a source: -1 uses the vector's size, -2 the bag with bagSize
        // slots, -3 the buffs counted by statPoints.
        if(count == -1) count = items.size();
        if(count == -2) {
            dataSource = 1;
            count = AppConfig.player.bagSize;
            this.items = AppConfig.player.bagItems;
        }
        if(count == -3) {
            dataSource = 2;
            count = AppConfig.player.statPoints;
            this.items = AppConfig.player.buffs;
        }
        // Rounds up: 12 items in 5 columns give 3 rows, the last holding 2.
        rowCount = count / columns;
        itemCount = count;
        if(count % columns != 0) ++rowCount;
        scrollRow = 0;
        // A short list shrinks the viewport so paint never loops over rows that do not exist.
        if(rowCount <= visibleRows) visibleRows = rowCount;
        updateScrollbar();
        lastMoveTime = System.currentTimeMillis();
    }

    /**
     * Returns null for a slot past the vector's end, which is how bag slots beyond the stored
     * items show as empty.
     */
    private ItemInfo getItem(int index) {
        return index >= 0 && index < items.size() ? (ItemInfo)items.elementAt(index) : null;
    }

    public int getSelectedIndex() {
        return cursorRow * columns + cursorCol;
    }

    /**
     * Once per frame: refresh counts from live sources, apply at most one arrow move, then sync
     * the selected item and keep the cursor row in view.
     */
    public void tick() {
        if(dataSource == 1) {
            itemCount = AppConfig.player.bagSize;
            rowCount = itemCount / columns;
            if(itemCount % columns != 0) ++rowCount;
            visibleRows = (height - 10) / cellSize;
            if(rowCount <= visibleRows) visibleRows = rowCount;
            updateScrollbar();
        } else if(dataSource == 2) {
            itemCount = AppConfig.player.statPoints;
            rowCount = itemCount / columns;
            if(itemCount % columns != 0) ++rowCount;
            visibleRows = (height - 10) / cellSize;
            if(rowCount <= visibleRows) visibleRows = rowCount;
            updateScrollbar();
        }
        if(ConnectTask.consumeKey(3, true) || ConnectTask.consumeKey(17, true)) {
            ++cursorCol;
            // Moving right past the last item goes back to the first cell; moving past the last
            // column goes to the next row, or from the bottom row to the top.
            if(getSelectedIndex() >= itemCount) cursorCol = cursorRow = 0;
            else if(cursorCol >= columns) {
                cursorCol = 0;
                if(cursorRow < rowCount - 1) ++cursorRow;
                else cursorRow = 0;
            }
            if(tradeMode != 0) dirtyFlag = 1;
            lastMoveTime = System.currentTimeMillis();
        } else if(ConnectTask.consumeKey(2, true) || ConnectTask.consumeKey(15, true)) {
            --cursorCol;
            // Only the first cell gives a negative index here; it wraps to the last item, e.g. 12
            // items in 5 columns go to row 2, column 1.
            if(getSelectedIndex() < 0) {
                cursorRow = rowCount - 1;
                cursorCol = (itemCount - 1) % columns;
            } else if(cursorCol < 0) {
                cursorCol = columns - 1;
                if(cursorRow > 0) --cursorRow;
                else cursorRow = rowCount - 1;
            }
            if(tradeMode != 0) dirtyFlag = 1;
            lastMoveTime = System.currentTimeMillis();
        } else if(ConnectTask.consumeKey(0, true) || ConnectTask.consumeKey(13, true)) {
            if(cursorRow > 0) --cursorRow;
            else {
                cursorRow = rowCount - 1;
                // When the last row is short, the column is clamped to its last item: column 4 on
                // row 2 of a 12-item grid becomes 12 % 5 - 1 = 1.
                if(getSelectedIndex() >= itemCount) cursorCol = itemCount % columns - 1;
            }
            if(tradeMode != 0) dirtyFlag = 1;
            lastMoveTime = System.currentTimeMillis();
        } else if(ConnectTask.consumeKey(1, true) || ConnectTask.consumeKey(19, true)) {
            // Going down from the bottom row goes to the top row with the column unchanged.
            if(cursorRow < rowCount - 1) {
                ++cursorRow;
                if(getSelectedIndex() >= itemCount) cursorCol = itemCount % columns - 1;
            } else cursorRow = 0;
            if(tradeMode != 0) dirtyFlag = 1;
            lastMoveTime = System.currentTimeMillis();
        }
        ItemInfo item = getItem(getSelectedIndex());
        if(item != null) item.needsDetail = dirtyFlag;
        // The item is re-initialised only when the index or the object at it changes, e.g. after
        // toggleMark clears selectedItem or the bag contents change.
        if(lastIndex != getSelectedIndex() || selectedItem != item) {
            lastIndex = getSelectedIndex();
            selectedItem = item;
            if(item != null) item.init(originX + 5, originY + 5, 
                    cursorCol * cellSize + 11 - originX - 5, width - 10, 
                    getHeight() - 10 - (ConnectTask.lineHeight >> 1));
        }
        // Scrolls just enough to show the cursor: 4 visible rows and cursor row 5 give scrollRow
        // 2.
        if(scrollRow + visibleRows <= cursorRow) scrollRow = cursorRow - visibleRows + 1;
        if(scrollRow > cursorRow) scrollRow = cursorRow;
    }

    /**
     * The track is rounded down to a whole number of steps per row: height 100 and 7 rows give
     * step 90 / 7 = 12 and track 84.
     */
    private void updateScrollbar() {
        if(rowCount > visibleRows) {
            scrollable = true;
            scrollBarTrack = height - 10;
            scrollBarStep = scrollBarTrack / rowCount;
            scrollBarTrack = scrollBarStep * rowCount;
        } else scrollable = false;
    }

    public void paint(Graphics g) {
        drawFrame(g, originX, originY, width, height);
        int x = originX + 5;
        int y = originY + 5;
        // With a scrollbar every cell is shifted 3 pixels left to make room for it at the right
        // edge.
        if(scrollable) x -= 3;
        for(int row = scrollRow; row < scrollRow + visibleRows; row++) {
            for(int col = 0; col < columns; col++) {
                int idx = row * columns + col;
                // Stops the row at the last real slot, so a short final row leaves its remaining
                // cells undrawn.
                if(idx >= itemCount) break;
                ItemInfo item = getItem(idx);
                if(item == null) {
                    g.setColor(UiDrawer.colorPalette[4]);
                    g.fillRect(x + 3, y + 3, cellSize - 5, cellSize - 5);
                } else {
                    // An item whose level requirement is above the player's level gets a different
                    // fill colour.
                    if(item.kindId > 0 && item.requiredLevel > AppConfig.player.level)
                        g.setColor(UiDrawer.colorPalette[7]);
                    else g.setColor(UiDrawer.colorPalette[4]);
                    g.fillRect(x + 3, y + 3, cellSize - 5, cellSize - 5);
                }
                // The cursor cell gets three nested outlines, the middle one in the item's rarity
                // colour or a plain colour for an empty slot.
                if(row == cursorRow && col == cursorCol) {
                    g.setColor(UiDrawer.colorPalette[11]);
                    g.drawRect(x + 2, y + 2, cellSize - 4, cellSize - 4);
                    if(item != null) g.setColor(UiDrawer.getRarityColor(item.colorIndex));
                    else g.setColor(UiDrawer.colorPalette[2]);
                    g.drawRect(x + 1, y + 1, cellSize - 2, cellSize - 2);
                    g.setColor(UiDrawer.colorPalette[11]);
                    g.drawRect(x, y, cellSize, cellSize);
                } else {
                    g.setColor(UiDrawer.colorPalette[11]);
                    g.drawRect(x + 2, y + 2, cellSize - 4, cellSize - 4);
                }
                if(item != null && item.kindId > 0)
                    item.drawIcon(g, x + (cellSize >> 1), y + (cellSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
                // kindId is drawn in the cell's bottom-right corner only when it is above 1.
                if(item != null && item.kindId > 1)
                    UiDrawer.drawTextAligned(String.valueOf(item.kindId), g, x + cellSize, y + cellSize, 0, Graphics.BOTTOM | Graphics.RIGHT, -1);
                x += cellSize;
            }
            x = originX + 5;
            if(scrollable) x -= 3;
            y += cellSize;
        }
        x = originX + 5;
        y = originY + 5;
        if(scrollable) {
            int color = UiDrawer.colorPalette[6];
            g.setColor(UiDrawer.colorPalette[4]);
            g.fillRect(x + width - 12, y, 5, scrollBarTrack);
            y += scrollRow * scrollBarStep;
            g.setColor(color);
            // Thumb height is visibleRows steps, inset by one pixel at each end; its top moves one
            // step per scrolled row.
            g.fillRect(x + width - 11, y + 1, 3, visibleRows * scrollBarStep - 2);
        }
        ItemInfo selected = getItem(getSelectedIndex());
        if(tradeMode != 0) {
            String label = "价格";
            int labelWidth = ConnectTask.font.stringWidth(label) + 8;
            drawInsetBox(g, originX, originY + height, width, extraHeight, true);
            int color = UiDrawer.colorPalette[10];
            int borderColor = UiDrawer.colorPalette[11];
            y = originY + height + 5;
            x = originX + labelWidth;
            UiDrawer.drawOutlinedTextDefault(g, label, originX + 5, y + ConnectTask.lineHeight, color, borderColor, Graphics.BOTTOM | Graphics.LEFT);
            // The label is drawn even when the slot is empty; the rest needs a selected item with
            // kindId above 0.
            if(selected == null || selected.kindId == 0) return;
            if(tradeMode > 0) {
                if(selected.effects != null) {
                    for(int i = 0; i < selected.effects.length; i++) {
                        String desc = selected.effects[i].describe();
                        color = 65280;
                        // Requirements the player does not meet by isSatisfied are drawn in a
                        // second colour.
                        if(!selected.effects[i].isSatisfied(AppConfig.player)) color = 16711680;
                        switch(selected.effects[i].type) {
                        case 0: // MONEY
                            // Money entries start their own line unless x is already at the line
                            // start.
                            if(x != originX + labelWidth) {
                                x = originX + labelWidth;
                                y += ConnectTask.lineHeight;
                            }
                            int textWidth = UiDrawer.drawMoneyText(g, selected.effects[i].amount, x, 
                                    y + ConnectTask.lineHeight, -1, Graphics.BOTTOM | Graphics.LEFT, false);
                            x += textWidth + 2;
                            break;
                        case 1: // ITEM
                            desc = selected.effects[i].item.name;
                            int nameWidth = ConnectTask.font.stringWidth(desc);
                            ItemInfo[] owned = AppConfig.player.getBagItemsByType(selected.effects[i].targetId);
                            int count = 0;
                            // The owned count sums kindId over the bag items that match targetId
                            // and is shown as "owned/needed" beside the icon.
                            for(int j = 0; j < owned.length; j++) count += owned[j].kindId;
                            // Wraps to a new line by a fixed 22 pixels when the icon, count and
                            // name would not fit.
                            if(x + labelWidth + nameWidth + 25 > originX + width) {
                                x = originX + labelWidth;
                                y += 22;
                            }
                            selected.effects[i].item.drawIcon(g, x, y + (ConnectTask.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
                            UiDrawer.drawTextAligned(count + "/" + selected.effects[i].amount, g, 
                                    x + 12, y + (ConnectTask.lineHeight >> 1) + 10, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
                            x += 15 + UiDrawer.measureText(count + "/" + selected.effects[i].amount);
                            UiDrawer.drawOutlinedTextDefault(g, desc, x, y + ConnectTask.lineHeight, color, borderColor, Graphics.BOTTOM | Graphics.LEFT);
                            x += nameWidth + 5;
                            break;
                        case 2:
                            if(x != originX + labelWidth) {
                                x = originX + labelWidth;
                                y += ConnectTask.lineHeight;
                            }
                            // Type 2 always fills its own line with a "需要" prefix and leaves x at
                            // the line start for the next entry.
                            UiDrawer.drawOutlinedTextDefault(g, "需要 " + desc, x, 
                                    y + ConnectTask.lineHeight, color, borderColor, Graphics.BOTTOM | Graphics.LEFT);
                            x = originX + labelWidth;
                            y = y + ConnectTask.lineHeight;
                            break;
                        case 3:
                        case 4:
                            if(x != originX + labelWidth) {
                                x = originX + labelWidth;
                                y += ConnectTask.lineHeight;
                            }
                            int frame = 0;
                            if(selected.effects[i].type == 3) {
                                // Type 3 animates frames 1 to 4 over the first ticks of each
                                // 30-frame cycle, then holds frame 5; frameCounter 32 gives frame
                                // 3.
                                frame = GameView.frameCounter % 30 + 1;
                                if(frame > 5) frame = 5;
                            }
                            UiDrawer.uiImages2.drawFrameWithAnchor(g, frame, x, y + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT);
                            x += 14;
                            UiDrawer.drawTextAligned(String.valueOf(selected.effects[i].amount), g, 
                                    x, y + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
                            x += UiDrawer.measureText(String.valueOf(selected.effects[i].amount));
                            UiDrawer.drawOutlinedTextDefault(g, " " + selected.effects[i].describe(), 
                                    x, y + ConnectTask.lineHeight, color, borderColor, Graphics.BOTTOM | Graphics.LEFT);
                            x += ConnectTask.font.stringWidth(" " + 
                                    selected.effects[i].describe()) + 4;
                            // With a non-zero param, frame 25 blinks: it is hidden for one in
                            // every three groups of three frames.
                            if(selected.effects[i].type == 3 && selected.effects[i].param != 0 && 
                                    (GameView.frameCounter / 3) % 3 != 0)
                                UiDrawer.uiImages2.drawFrameWithAnchor(g, 25, x, y + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT);
                            // Space for frame 25 is kept whether or not it was drawn, so the text
                            // after it does not shift as it blinks.
                            x += UiDrawer.uiImages2.getFrameWidth(25) + 2;
                        default:
                            break;
                        }
                    }
                }
            } else {
                // A negative tradeMode shows a quarter of the price (price shifted right by two).
                UiDrawer.drawMoneyText(g, selected.price >> 2, x + 3, 
                        y + ConnectTask.lineHeight, -1, Graphics.BOTTOM | Graphics.LEFT, false);
            }
        }
        x = originX + 5;
        y = originY + 5;
        // The tooltip waits until the cursor has rested for 500 ms, and only when cleared is set
        // and the grid starts above the bottom of the screen; it is placed just below the cursor
        // row.
        if(selected != null && selected.kindId > 0 && 
                System.currentTimeMillis() - lastMoveTime > 500L && cleared && originY < GameView.screenHeight) 
            selected.drawTooltip(g, x, y + (cursorRow - scrollRow + 1) * cellSize);
    }

    /**
     * Does nothing on an empty slot; clearing selectedItem makes the next tick re-initialise the
     * item with the new flag.
     */
    public void toggleMark() {
        if(getItem(getSelectedIndex()) != null) {
            dirtyFlag = 1 - dirtyFlag;
            selectedItem = null;
        }
    }

    public int getHeight() {
        return height + extraHeight;
    }

    public int getY() {
        return originY;
    }

    /**
     * Re-initialises the selected item at once so its detail area follows the grid when it is
     * moved vertically.
     */
    public void setOriginY(int y) {
        originY = y;
        ItemInfo item = getItem(getSelectedIndex());
        if(item != null) item.init(originX + 5, originY + 5, 
                cursorCol * cellSize + 11 - originX - 5, width - 10, 
                getHeight() - 10 - (ConnectTask.lineHeight >> 1));
    }

    /**
     * Unlike getSelectedIndex, returns -1 when the cursor is on an empty slot.
     */
    public int  getSelection() {
        int sel = getSelectedIndex();
        if(getItem(sel) == null) return -1;
        else return sel;
    }
}
