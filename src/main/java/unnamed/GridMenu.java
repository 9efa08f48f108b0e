/*
 * Draws a scrollable table whose columns are filled by FormItem cells stored per label. It shows a
 * header row, a radio mark and highlight box on the selected row, a scrollbar when rows outnumber
 * the visible slots, and a delayed tooltip for the selected row. putCell stores a column and
 * recomputes the row count and scrollbar geometry. tick moves and clamps the selection and adjusts
 * scrollOffset so it stays visible. paint draws from scrollOffset and, during that pass, collects
 * the selected row's tooltip source. lastChangeTime links the two: tick stamps it, and paint waits
 * 500 ms after it before showing the tooltip.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class GridMenu extends RowItem {
   private String[] labels;
   private int[] columnWidths;
   /**
    * Per-row enable flags; a null array or a row past its end counts as enabled, and only an
    * enabled row gets the highlight box.
    */
   private boolean[] enabled;
   /**
    * When false, paint skips the highlight box, but the radio marks still show which row is
    * selected.
    */
   public boolean showCursor = true;
   private int x;
   private int y;
   private int width;
   private int height;
   /**
    * Number of rows that fit below the header, fixed by the constructor from height and
    * cellHeight.
    */
   private int visibleCount;
   /**
    * Row count, taken from the values length of the last putCell or the last column touched by
    * removeRow.
    */
   private int itemCount;
   private int selected;
   /**
    * Index of the first drawn row; tick keeps selected between scrollOffset and scrollOffset +
    * visibleCount - 1.
    */
   private int scrollOffset;
   private int trackLength;
   private int textOffset;
   private int scrollbarX;
   private int rowHeight;
   private int gap;
   /**
    * Column that absorbs the leftover width and gives up 10 pixels to the scrollbar.
    */
   private int wideColumn;
   private int thumbLength;
   /**
    * Extra thumb offset per row past the first page, in thousandths of a pixel, so integer
    * arithmetic keeps the fractional part.
    */
   private int thumbStep;
   private int cellHeight;
   private boolean scrollable = false;
   /**
    * Records that wideColumn has already lost its 10 pixels, so repeated putCell calls shrink or
    * restore it only once.
    */
   private boolean scrollbarShrunk = false;
   private boolean firstRun = true;
   /**
    * Time the selection settled, or -1 right after a move; tooltip sources are collected and shown
    * only while it is set.
    */
   protected long lastChangeTime = -1L;
   /**
    * Tooltip sources for the selected row; paint uses the first non-null one in the order
    * iconInfo, itemInfo, skillInfo, descText, taskInfo.
    */
   private TaskGroup taskInfo = null;
   private Pet itemInfo = null;
   private SkillInfo skillInfo = null;
   private ItemInfo iconInfo = null;
   private String descText = null;
   private String appendedDesc = null;
   /**
    * Top-left of the tooltip bubble, set to just below the selected row while painting.
    */
   private int tipX = 0;
   private int tipY = 0;
   /**
    * Scrolling text of the selected row, found during paint and advanced by tick.
    */
   private ScrollingText activeCell = null;
   /**
    * One FormItem per column, keyed by the column label.
    */
   private Hashtable cells = new Hashtable();

   public GridMenu(int x, int y, int width, int height, String[] labels, int[] columnWidths) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.labels = labels;
      this.columnWidths = columnWidths;
      this.wideColumn = -1;
      this.scrollable = false;
      int fixedWidth = 0;

      int col;
      // Sums the fixed widths; if several columns are -1, only the last becomes wideColumn.
      for(col = 0; col < columnWidths.length; ++col) {
         if (columnWidths[col] != -1) {
            fixedWidth += columnWidths[col];
         } else {
            this.wideColumn = col;
         }
      }

      // a column sized -1 takes whatever width the others leave
      if (this.wideColumn >= 0) {
         // The 20 is the strip for the radio marks, because paint starts columns at x + 20. For
         // example, widths {20, -1, 40} at width 200 give column 1 a width of 200 - 60 - 20 = 120.
         this.columnWidths[this.wideColumn] = width - fixedWidth - 20;
      }

      // With no -1 column, the widest fixed column becomes wideColumn and takes the scrollbar cut;
      // on a tie, the first one wins.
      if (this.wideColumn == -1) {
         this.wideColumn = 0;

         for(col = 1; col < columnWidths.length; ++col) {
            if (columnWidths[col] > columnWidths[this.wideColumn]) {
               this.wideColumn = col;
            }
         }
      }

      // Rows are never shorter than 20 pixels.
      this.cellHeight = ConnectTask.lineHeight;
      if (this.cellHeight < 20) {
         this.cellHeight = 20;
      }

      // One cellHeight is kept for the header and 4 pixels for the frame. For example, height 120
      // and cellHeight 20 give (120 - 4 - 20) / 20 = 4 visible rows.
      this.visibleCount = (height - 4 - this.cellHeight) / this.cellHeight;
   }

   /**
    * Returns the width of the column labelled name, or -1 if none matches. The key icon looks up
    * the column with an empty label, which paint draws without a header.
    */
   private int widthOf(String name) {
      if (name.equals("icon")) {
         name = "";
      }

      for(int col = 0; col < this.labels.length; ++col) {
         if (this.labels[col].equals(name)) {
            return this.columnWidths[col];
         }
      }

      return -1;
   }

   /**
    * Keeps the caller's array itself, not a copy.
    */
   public void setFlags(boolean[] flags) {
      this.enabled = flags;
   }

   /**
    * Builds a FormItem at the column's width, copying both colour arrays, and replaces any cell
    * already stored under the key. Each call resets itemCount to values.length and clears the
    * tooltip state, so sources from the old rows are not shown.
    */
   public void putCell(String key, String[] values, int cellType, int[] colors, int[] altColors) {
      FormItem cell = new FormItem(key, values, cellType, this.widthOf(key));
      if (colors == null) {
         cell.colors = null;
      } else {
         cell.colors = new int[colors.length];
         System.arraycopy(colors, 0, cell.colors, 0, colors.length);
      }

      if (altColors == null) {
         cell.altColors = null;
      } else {
         cell.altColors = new int[altColors.length];
         System.arraycopy(altColors, 0, cell.altColors, 0, altColors.length);
      }

      this.cells.put(key, cell);
      this.itemCount = values.length;
      if (this.itemCount > this.visibleCount) {
         // more rows than fit: reserve room for a scrollbar
         this.scrollable = true;
         // The track spans the area under the header with 15 pixels spare. For example, height
         // 120, cellHeight 20, 10 rows and 4 visible give trackLength 85, rowHeight 8, thumbLength
         // 34 and thumbStep (85 - 80) * 1000 / 6 = 833.
         this.trackLength = this.height - this.cellHeight - 15;
         this.rowHeight = this.trackLength / this.itemCount;
         this.thumbLength = this.trackLength * this.visibleCount / this.itemCount;
         this.thumbStep = (this.trackLength - this.rowHeight * this.itemCount) * 1000 / (this.itemCount - this.visibleCount);
         this.scrollbarX = this.width - 9;
         this.textOffset = this.cellHeight + 3;
         if (!this.scrollbarShrunk) {
            this.columnWidths[this.wideColumn] -= 10;
            this.scrollbarShrunk = true;
         }
      } else {
         this.scrollable = false;
         if (this.scrollbarShrunk) {
            this.columnWidths[this.wideColumn] += 10;
            this.scrollbarShrunk = false;
         }
      }

      // Setting -1 makes the next tick restart the tooltip delay.
      this.lastChangeTime = -1L;
      this.iconInfo = null;
      this.itemInfo = null;
      this.skillInfo = null;
      this.taskInfo = null;
      this.descText = null;
      this.appendedDesc = null;
   }

   public void setLabels(String[] labels) {
      this.labels = labels;
   }

   /**
    * Draws the frame and header band, then each column's header and visible rows from left to
    * right, then the scrollbar and tooltip. Tooltip sources are gathered during the row pass, so
    * the tooltip uses data from this same paint.
    */
   public void paint(Graphics graphics) {
      this.drawFrame(graphics, this.x, this.y, this.width, this.height);
      graphics.setColor(UiDrawer.colorPalette[5]);
      graphics.fillRect(this.x + 3, this.y + 6, this.width - 6, ConnectTask.fontHeight - 8);
      int columnX = this.x + 20;
      boolean highlightDrawn = false;
      boolean radioDone = false;
      this.activeCell = null;
      int hasRows = 0;

      for(int col = 0; col < this.labels.length; ++col) {
         int lineH = this.cellHeight;
         int headerY = this.y + 2;
         // Labels that are empty or start with hide:, desc:, taskdesc: or appenddesc: get no
         // header text.
         if (!this.labels[col].equals("") && !this.labels[col].startsWith("hide:") && !this.labels[col].startsWith("desc:") && !this.labels[col].startsWith("taskdesc:") && !this.labels[col].startsWith("appenddesc:")) {
            String label = this.labels[col];
            // The labels hp, mp and lv, in any letter case, draw an image frame centred in the
            // column instead of text.
            if (label.toLowerCase().equals("hp")) {
               UiDrawer.uiImages
                  .drawFrameWithAnchor(graphics, 72, columnX + (this.columnWidths[col] >> 1), headerY + (ConnectTask.fontHeight >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
            } else if (label.toLowerCase().equals("mp")) {
               UiDrawer.uiImages
                  .drawFrameWithAnchor(graphics, 73, columnX + (this.columnWidths[col] >> 1), headerY + (ConnectTask.fontHeight >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
            } else if (label.toLowerCase().equals("lv")) {
               UiDrawer.uiImages
                  .drawFrameWithAnchor(graphics, 32, columnX + (this.columnWidths[col] >> 1), headerY + (ConnectTask.fontHeight >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               int textWidth = ConnectTask.font.stringWidth(this.labels[col]);
               // The shift binds after the subtraction, so the text starts at (columnWidth -
               // textWidth) / 2 inside the column.
               UiDrawer.drawStyledText(graphics, this.labels[col], columnX + (this.columnWidths[col] - textWidth >> 1), headerY, UiDrawer.colorPalette[15], UiDrawer.colorPalette[5]);
            }
         }

         int rowY = headerY + lineH;
         // A column with no stored cell draws only its header, and columnX still advances by its
         // width.
         FormItem cell = (FormItem)this.cells.get(this.labels[col]);
         if (cell != null) {
            for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleCount && row < cell.items.length; ++row) {
               hasRows = 1;
               cell.selected = this.selected;
               boolean rowEnabled = this.enabled == null || this.enabled.length <= row ? true : this.enabled[row];
               // highlightDrawn limits the box to once per paint, even though this loop runs for
               // every column. The box spans the full width minus the scrollbar.
               if (this.showCursor && !highlightDrawn && row == this.selected && rowEnabled) {
                  this.drawRoundedBox(graphics, this.x + 3, rowY + 3, this.width - 6 - (this.scrollable ? 10 : 0), lineH - 8, UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
                  highlightDrawn = true;
               }

               if (!radioDone) {
                  this.drawRadio(graphics, this.x + 10, rowY + (lineH >> 1), row == this.selected, 8);
               }

               // Description columns are not drawn; their values only feed the tooltip.
               if (!this.labels[col].startsWith("desc") && !this.labels[col].startsWith("appenddesc:") && !this.labels[col].startsWith("taskdesc:")) {
                  cell.paint(graphics, columnX, rowY, this.columnWidths[col], lineH, row, rowEnabled);
                  // In type 0 cells holding ScrollingText, the selected one becomes activeCell and
                  // its text becomes the tooltip description; the others are scrolled back to the
                  // start.
                  if (cell.type == 0 && cell.items[row] instanceof ScrollingText) {
                     if (row == this.selected) {
                        this.activeCell = (ScrollingText)cell.items[row];
                        this.descText = this.activeCell.getText();
                        this.tipX = this.x + 9;
                        this.tipY = rowY + lineH;
                     } else {
                        ((ScrollingText)cell.items[row]).resetScroll();
                     }
                  }
               }

               // While the selection rests, the selected row's cell supplies the tooltip source
               // according to its type, and tipX/tipY are placed just below that row.
               if (row == this.selected && this.lastChangeTime != -1L) {
                  if (cell.type == 8) {
                     // iconInfo is taken only when empty; it is cleared after the tooltip draws,
                     // so the next paint takes it again.
                     if (this.iconInfo == null) {
                        this.iconInfo = (ItemInfo)cell.items[row];
                        this.tipX = this.x + 9;
                        this.tipY = rowY + lineH;
                     }
                  } else if (cell.type == 10) {
                     this.itemInfo = (Pet)cell.items[row];
                     this.tipX = this.x + 9;
                     this.tipY = rowY + lineH;
                  } else if (cell.type == 14) {
                     this.skillInfo = (SkillInfo)cell.items[row];
                     this.tipX = this.x + 9;
                     this.tipY = rowY + lineH;
                  } else if (cell.label.startsWith("desc")) {
                     this.descText = (String)cell.items[row];
                     this.tipX = this.x + 9;
                     this.tipY = rowY + lineH;
                  } else if (cell.label.startsWith("taskdesc")) {
                     // The taskdesc value is a number string naming a task group; a value that is
                     // not a number makes parseInt throw.
                     int taskId = Integer.parseInt((String)cell.items[row]);
                     this.taskInfo = AppConfig.player.findTaskGroup(taskId);
                     this.tipX = this.x + 9;
                     this.tipY = rowY + lineH;
                  }

                  if (this.labels[col].startsWith("appenddesc:")) {
                     this.appendedDesc = (String)cell.items[row];
                  }
               }

               rowY += lineH;
            }
         }

         columnX += this.columnWidths[col];
      }

      int thumbColor = UiDrawer.colorPalette[6];
      int trackColor = UiDrawer.colorPalette[4];
      if (this.scrollable) {
         graphics.setColor(trackColor);
         graphics.fillRect(this.x + this.scrollbarX, this.y + this.textOffset, 3, this.trackLength);
         // The thumb moves rowHeight per scrolled row, and once scrollOffset passes visibleCount -
         // 1 each further row adds thumbStep/1000. The last offset is pinned to the track bottom.
         // With the numbers above, offset 3 gives thumbBase, and offset 6 gives y + 23 + 85 - 34.
         int thumbBase = this.y + this.textOffset + this.scrollOffset * this.rowHeight;
         int thumbY;
         if (this.scrollOffset == this.itemCount - this.visibleCount) {
            thumbY = this.y + this.textOffset + this.trackLength - this.thumbLength;
         } else {
            int extraRows = this.scrollOffset - this.visibleCount + 1;
            if (extraRows < 0) {
               extraRows = 0;
            }

            thumbY = thumbBase + extraRows * this.thumbStep / 1000;
         }

         graphics.setColor(thumbColor);
         graphics.fillRect(this.x + this.scrollbarX, thumbY, 3, this.thumbLength);
      }

      // Needs a settled selection, at least one painted row and one tooltip source.
      if (this.lastChangeTime != -1L && hasRows != 0 && (this.iconInfo != null || this.itemInfo != null || this.skillInfo != null || this.descText != null || this.taskInfo != null)) {
         long elapsed = System.currentTimeMillis() - this.lastChangeTime;
         // The bubble leaves 25 pixels, plus 10 more when a scrollbar is shown.
         int tipWidth = this.width - 25 - (this.scrollable ? 10 : 0);
         // the tooltip appears once the selection has rested for half a second
         if (elapsed > 500L) {
            // The clip is widened to the whole screen so the bubble can extend past the grid.
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            String tip = null;
            if (this.iconInfo != null) {
               tip = this.iconInfo.getTooltipText();
            } else if (this.itemInfo != null) {
               tip = this.itemInfo.describe(false);
            } else if (this.skillInfo != null) {
               tip = this.skillInfo.getDescription();
            } else if (this.descText != null) {
               tip = this.descText;
            } else if (this.taskInfo != null) {
               tip = this.taskInfo.toDisplayText();
            }

            // Text from an appenddesc: column goes on a new line after whichever source was
            // chosen.
            if (this.appendedDesc != null) {
               tip = tip + "\n" + this.appendedDesc;
            }

            if (!tip.equals("")) {
               PagedText text = new PagedText(tip, tipWidth - 8, -1);
               int tipHeight = text.getLineCount() * ConnectTask.lineHeight + 6;
               int arrowType = 16;
               int textOffsetY = 10;
               // flip the tooltip above the row when it would run off the bottom
               if (this.tipY + tipHeight >= this.y + this.height) {
                  // For example, y 0, height 120, tipY 100 and tipHeight 30 give 130 >= 120, so
                  // tipY becomes 100 - (20 + 30 + 6) = 44, and the text is drawn at tipY instead
                  // of tipY + 10.
                  this.tipY -= this.cellHeight + tipHeight + 6;
                  arrowType = 32;
                  textOffsetY = 0;
               }

               if (text != null) {
                  RowItem.drawBubbleDefault(graphics, this.tipX, this.tipY + 1, tipWidth, text.getLineCount() * ConnectTask.lineHeight + 6, UiDrawer.colorPalette[16], UiDrawer.colorPalette[20], UiDrawer.colorPalette[21], arrowType);
                  text.paint(graphics, this.tipX + 4, this.tipY + textOffsetY, UiDrawer.colorPalette[11], UiDrawer.colorPalette[23], true);
                  this.iconInfo = null;
               }
            }
         }
      }

   }

   /**
    * Removes row index from every column, and the row count follows. Every label must have a cell
    * here, or the lookup gives null and this throws NullPointerException.
    */
   public void removeRow(int index) {
      for(int col = 0; col < this.labels.length; ++col) {
         FormItem cell = (FormItem)this.cells.get(this.labels[col]);
         cell.removeItem(index);
         this.itemCount = cell.items.length;
      }

   }

   /**
    * Handles one frame of input. Key codes 0 or 13 move the selection back and 1 or 19 move it
    * forward, both wrapping at the ends and restarting the tooltip delay. Afterwards it clamps
    * selected, scrolls it into view and advances the selected row's scrolling text.
    */
   public void tick() {
      super.tick();
      if (!ConnectTask.consumeKey(0, true) && !ConnectTask.consumeKey(13, true)) {
         if (ConnectTask.consumeKey(1, true) || ConnectTask.consumeKey(19, true)) {
            ++this.selected;
            if (this.selected >= this.itemCount) {
               this.selected = 0;
            }

            this.lastChangeTime = -1L;
            this.iconInfo = null;
            this.itemInfo = null;
            this.descText = null;
            this.appendedDesc = null;
         }
      } else {
         --this.selected;
         if (this.selected < 0) {
            this.selected = this.itemCount - 1;
         }

         this.lastChangeTime = -1L;
         this.iconInfo = null;
         this.itemInfo = null;
         this.descText = null;
         this.appendedDesc = null;
      }

      // Stamps when the selection settled; paint shows the tooltip 500 ms after this.
      if (this.lastChangeTime == -1L) {
         this.lastChangeTime = System.currentTimeMillis();
      }

      // These clamps also cover setSelected values and removed rows. With itemCount 0, selected
      // goes to -1 and then to 0.
      if (this.selected >= this.itemCount) {
         this.selected = this.itemCount - 1;
      }

      if (this.selected < 0) {
         this.selected = 0;
      }

      // Keeps the selection inside the window. For example, visibleCount 4, scrollOffset 0 and
      // selected 5 give scrollOffset 2, showing rows 2 to 5.
      if (this.scrollOffset + this.visibleCount <= this.selected) {
         this.scrollOffset = this.selected - this.visibleCount + 1;
      }

      if (this.scrollOffset > this.selected) {
         this.scrollOffset = this.selected;
      }

      // activeCell comes from the last paint, so the scroll step applies to the row that was
      // selected there.
      if (this.activeCell != null) {
         this.activeCell.scroll();
      }

   }

   public int getSelection() {
      return this.selected;
   }

   public void setSelected(int index) {
      // There is no range check here; the next tick clamps the index and scrolls it into view.
      this.selected = index;
   }

   public int getX() {
      return this.x;
   }

   public void setX(int x) {
      this.x = x;
   }

   /**
    * Returns the top y. Callers add getHeight to find the bottom edge.
    */
   public int getY() {
      return this.y;
   }

   public void setY(int y) {
      this.y = y;
   }

   public int getHeight() {
      return this.height;
   }
}
