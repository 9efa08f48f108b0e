/*
 * Builds a dialog that slides its title bar and child into place. It shows a title with an
 * optional icon or pet, an optional row of options chosen with two key codes, a single child that
 * is either a GridMenu or an ItemGrid, and an optional box on the right. That box shows a count, a
 * number, the player's money or a bag item. Each constructor runs init for sizes and state, then
 * places the child at the bottom of the screen. The first tick moves the bars and child to their
 * final positions; later ticks slide the box in, pass input to the child and move the option
 * selection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class OptionDialog extends RowItem {
   private int iconId;
   private String title;
   private String[] options;
   private int[] optionValues;
   private String[] columnLabels;
   private int[] columnWidths;
   private int top;
   private int selection;
   /**
    * 0 draws all options on one line; 1 scrolls them from firstVisible with an n/m counter.
    */
   private byte mode = 0;
   private int listWidth;
   private int firstVisible;
   /**
    * Last option that fit in the previous paint; tick compares the selection against it.
    */
   private int lastVisible;
   /**
    * Y where the child starts: screenHeight until the first tick sets it to height.
    */
   private int bottom;
   private int optionsTop;
   private int lineHeight;
   private boolean hasOptions;
   /**
    * True for a positive amount or a positive numberMode. The box then shows count or number, or
    * the player's money when both are -1.
    */
   private boolean hasCounter;
   private int itemId;
   /**
    * -1 unless counting; at most one of count and number is set, chosen by numberMode.
    */
   private int count;
   private int number;
   private ItemInfo selectedItem = null;
   private int padding;
   private int height;
   private int step;
   private int maxScroll;
   /**
    * Left x of the right-hand box, starting at the screen edge and sliding left by scrollSpeed
    * each tick.
    */
   private int posX = GameView.screenWidth;
   private int widthPx;
   private int scrollSpeed;
   private int flags;
   private GridMenu grid = null;
   private ItemGrid list = null;

   /**
    * Copies entries into a Vector for the ItemGrid, or passes null when entries is null. The list
    * fills the height left under the dialog's bars, minus Notice.phase, half a line and 2 pixels.
    */
   public OptionDialog(int iconId, String title, String[] options, int[] optionValues, Object[] entries, int itemCount, int amount, int flags, int numberMode) {
      this.init(iconId, title, options, optionValues, null, null, amount, numberMode);
      Vector items = new Vector();
      if (entries == null) {
         items = null;
      } else {
         for(int index = 0; index < entries.length; ++index) {
            items.addElement(entries[index]);
         }
      }

      this.list = new ItemGrid(3, this.bottom, GameView.screenWidth - 6, GameView.screenHeight - this.height - Notice.phase - (ConnectTask.lineHeight >> 1) - 2, itemCount, items, flags);
      this.maxScroll = this.list.getHeight() >> 2;
      this.flags = flags;
   }

   /**
    * Grid variant: the column labels and widths go to a GridMenu of the same size. numberMode is 0
    * here, so a positive amount above 1 is a count.
    */
   public OptionDialog(int iconId, String title, String[] options, int[] optionValues, String[] columnLabels, int[] columnWidths, int amount) {
      this.init(iconId, title, options, optionValues, columnLabels, columnWidths, amount, 0);
      this.grid = new GridMenu(3, this.bottom, GameView.screenWidth - 6, GameView.screenHeight - this.height - Notice.phase - (ConnectTask.lineHeight >> 1) - 2, columnLabels, columnWidths);
      this.maxScroll = this.grid.getHeight() >> 2;
   }

   /**
    * Sets sizes and state before anything is shown. For example, amount 5 gives count 5, or number
    * 5 with numberMode 1. Amount 1 keeps both at -1, so the box shows money. Amount -42 with
    * numberMode 0 sets itemId 42 and shows that bag item instead.
    */
   private void init(int iconId, String title, String[] options, int[] optionValues, String[] columnLabels, int[] columnWidths, int amount, int numberMode) {
      this.iconId = iconId;
      this.title = title;
      this.options = options;
      this.optionValues = optionValues;
      this.columnLabels = columnLabels;
      this.columnWidths = columnWidths;
      this.count = -1;
      this.number = -1;
      this.hasOptions = true;
      this.hasCounter = amount > 0 || numberMode > 0;
      // a negative amount refers to an item id
      if (amount < 0) {
         this.itemId = -amount;
      }

      if (amount > 1 || numberMode > 0) {
         if (numberMode == 0) {
            this.count = amount;
         } else {
            this.number = amount;
         }
      }

      this.hasOptions = options != null;
      this.padding = 5 + MapManager.screenYOffset;
      // height is the band the bars take at the top: padding, a title line and 5 pixels, plus a
      // line for options and 8 pixels each for the counter and the item box.
      this.height = this.padding + ConnectTask.lineHeight + 5;
      if (this.hasOptions) {
         this.height += ConnectTask.lineHeight;
      }

      this.lineHeight = ConnectTask.lineHeight;
      if (this.hasCounter) {
         this.height += 8;
         String money = String.valueOf(AppConfig.player.money);
         if (this.count != -1) {
            this.widthPx = UiDrawer.measureText(String.valueOf(this.count)) + ConnectTask.fontHeight + 14;
         } else if (this.number != -1) {
            this.widthPx = UiDrawer.measureText(String.valueOf(this.number)) + ConnectTask.fontHeight + 14;
         } else {
            // The money width adds 13 pixels per two characters, at most 3 times. For example,
            // money 12345 has 5 characters, so (5 + 1) >> 1 = 3 and 39 pixels are added.
            int groups = money.length() + 1 >> 1;
            if (groups > 3) {
               groups = 3;
            }

            this.widthPx = UiDrawer.measureText(money) + groups * 13 + ConnectTask.fontHeight;
         }

         // The box takes about five ticks to slide in; the speed is kept at least 1 so it always
         // moves.
         this.scrollSpeed = this.widthPx / 5;
         if (this.scrollSpeed == 0) {
            this.scrollSpeed = 1;
         }
      }

      if (this.itemId > 0) {
         this.height += 8;
         // If the bag has no such item, selectedItem stays null and no item box is drawn.
         this.selectedItem = AppConfig.player.findBagItem(this.itemId);
         if (this.selectedItem != null) {
            this.widthPx = ConnectTask.font.stringWidth(this.selectedItem.name) + 38 + UiDrawer.measureText(String.valueOf(this.selectedItem.kindId));
            this.scrollSpeed = this.widthPx / 5;
         }
      }

      // An empty options array also means there is no option row.
      if (this.options == null || this.options.length == 0) {
         this.hasOptions = false;
      }

      if (this.hasOptions) {
         // This is the room between the arrow frames on both sides. When the options, each with a
         // 5-pixel gap, need more than this, the dialog switches to scrolling mode.
         int available = GameView.screenWidth - UiDrawer.uiImages.getFrameWidth(48) - UiDrawer.uiImages.getFrameWidth(65) - 16;
         int totalWidth = 0;

         for(int index = 0; index < this.options.length; ++index) {
            totalWidth += ConnectTask.font.stringWidth(this.options[index]) + 5;
            if (totalWidth > available) {
               this.mode = 1;
               break;
            }
         }

         this.firstVisible = 0;
         if (this.mode == 1) {
            this.listWidth = GameView.screenWidth - 1 - UiDrawer.uiImages.getFrameWidth(49) - UiDrawer.uiImages.getFrameWidth(48) - UiDrawer.uiImages.getFrameWidth(64) - UiDrawer.uiImages.getFrameWidth(65) - 56;
         }
      }

      // Starts the title above the screen and the child below it; the first tick moves them into
      // place.
      this.top = -ConnectTask.lineHeight;
      this.bottom = GameView.screenHeight;
      this.step = this.padding + ConnectTask.lineHeight >> 2;
   }

   public void setItems(int itemCount, Vector items) {
      if (this.list != null) {
         this.list.setItems(itemCount, items);
      }

   }

   public void removeRow(int index) {
      if (this.grid != null) {
         this.grid.removeRow(index);
      }

   }

   public void setLabels(String[] labels) {
      if (this.grid != null) {
         this.grid.setLabels(labels);
      }

   }

   public void addCell(String key, String[] values, int cellType, int[] colors, int[] altColors) {
      if (this.grid != null) {
         this.grid.putCell(key, values, cellType, colors, altColors);
      }

   }

   /**
    * Has three phases, keyed on the inherited loaded and cleared flags. While loaded, cleared is
    * reset so placement runs again later. The first unloaded tick places the bars and the child.
    * After that, ticks animate the box and take input.
    */
   public void tick() {
      super.tick();
      if (this.loaded) {
         this.cleared = false;
      } else if (this.cleared) {
         // slide the counter box in from the right edge
         if (!this.hasCounter && this.selectedItem == null || this.posX + this.widthPx - this.scrollSpeed <= GameView.screenWidth) {
            // With no box, or once one more step would pass the final spot, posX snaps to
            // screenWidth - widthPx.
            this.posX = GameView.screenWidth - this.widthPx;
         } else {
            this.posX -= this.scrollSpeed;
         }

         this.alignLabels();
         RowItem child = this.activeChild();
         if (child != null) {
            child.tick();
         }

         // The selection wraps at both ends.
         if (this.hasOptions) {
            if (ConnectTask.consumeKey(22, true)) {
               --this.selection;
               if (this.selection < 0) {
                  this.selection = this.options.length - 1;
               }
            } else if (ConnectTask.consumeKey(21, true)) {
               ++this.selection;
               if (this.selection >= this.options.length) {
                  this.selection = 0;
               }
            }

            // lastVisible comes from the previous paint, so firstVisible moves one option per tick
            // until the selection is drawn again.
            if (this.selection > this.lastVisible) {
               ++this.firstVisible;
            } else if (this.selection < this.firstVisible) {
               this.firstVisible = this.selection;
            }
         }
      } else {
         // Setting bottom to height puts the child just below the bars.
         this.bottom = this.height;
         this.top = this.padding;
         if (this.grid != null) {
            this.grid.setY(this.bottom);
         }

         if (this.list != null) {
            this.list.cleared = true;
            this.list.setOriginY(this.bottom);
         }

         this.cleared = true;
      }

      // Runs every tick, so the option row follows top.
      if (this.hasOptions) {
         this.optionsTop = this.top + ConnectTask.lineHeight;
      }

   }

   /**
    * Draws the title bar, option row, child, right-hand box and finally the labels under the
    * child, so the box is drawn over the child.
    */
   public void paint(Graphics graphics) {
      this.drawInsetBox(graphics, -3, this.top, GameView.screenWidth + 6, ConnectTask.lineHeight, true);
      int titleX = 3;
      // iconId -1 means no icon and a positive id is an image frame. Any other value is a pet with
      // id -(iconId + 2), so -5 draws pet 3.
      if (this.iconId != -1) {
         if (this.iconId > 0) {
            UiDrawer.uiImages.drawFrameWithAnchor(graphics, this.iconId, titleX, this.top + ConnectTask.lineHeight - 2, 0, Graphics.BOTTOM | Graphics.LEFT);
            titleX += UiDrawer.uiImages.getFrameWidth(this.iconId) + 2;
         } else {
            AppConfig.player.findPetById(-(this.iconId + 2)).drawAt(graphics, titleX, this.top + (ConnectTask.lineHeight - 20 >> 1));
            titleX += 24;
         }
      }

      UiDrawer.drawOutlinedTextDefault(graphics, this.title, titleX, this.top + ConnectTask.lineHeight - 2, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
      if (this.hasOptions) {
         this.drawInsetBox(graphics, -3, this.optionsTop, GameView.screenWidth + 6, ConnectTask.lineHeight, true);
         // pulse runs 0, 1, 2, 3, 4, 2, 1, 0 over eight frames, moving the outer arrows in and
         // out.
         int pulse = GameView.frameCounter % 8;
         if (pulse > 4) {
            pulse = 7 - pulse;
         }

         UiDrawer.uiImages.drawFrameWithAnchor(graphics, 65, 1 + UiDrawer.uiImages.getFrameWidth(48), this.optionsTop + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
         UiDrawer.uiImages.drawFrameWithAnchor(graphics, 64, GameView.screenWidth - 1 - UiDrawer.uiImages.getFrameWidth(49), this.optionsTop + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
         UiDrawer.uiImages.drawFrameWithAnchor(graphics, 48, 1 + pulse, this.optionsTop + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
         UiDrawer.uiImages.drawFrameWithAnchor(graphics, 49, GameView.screenWidth - 1 - pulse, this.optionsTop + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
         int optionX = 3 + UiDrawer.uiImages.getFrameWidth(48) + UiDrawer.uiImages.getFrameWidth(65) + 6;
         if (this.mode != 0) {
            int selectedOutline = UiDrawer.colorPalette[7];
            int selectedFill = UiDrawer.colorPalette[8];
            // counterX sits left of the right-hand arrows, and the n/m text is right-aligned 5
            // pixels left of the blink frame.
            int counterX = GameView.screenWidth - 1 - UiDrawer.uiImages.getFrameWidth(49) - UiDrawer.uiImages.getFrameWidth(64) - 24;
            UiDrawer.drawBlinkFrame(graphics, counterX, this.optionsTop + this.lineHeight - 1);
            UiDrawer.drawText(String.valueOf(this.selection + 1) + "/" + this.options.length, graphics, counterX - 5, this.optionsTop + this.lineHeight - 1, Graphics.BOTTOM | Graphics.RIGHT, -1);
            int usedWidth = 0;

            // Draws from firstVisible while the options fit in listWidth. The first one is always
            // drawn, and the stopping point is saved in lastVisible for tick.
            for(int index = this.firstVisible; index < this.options.length; ++index) {
               if (index != this.firstVisible && usedWidth + ConnectTask.font.stringWidth(this.options[index]) > this.listWidth) {
                  this.lastVisible = index - 1;
                  break;
               }

               if (index == this.options.length - 1) {
                  this.lastVisible = index;
               }

               int fill = UiDrawer.colorPalette[10];
               int outline = UiDrawer.colorPalette[11];
               if (index == this.selection) {
                  outline = selectedOutline;
                  fill = selectedFill;
               }

               UiDrawer.drawOutlinedTextDefault(graphics, this.options[index], optionX, this.optionsTop + this.lineHeight - 1, fill, outline, Graphics.BOTTOM | Graphics.LEFT);
               optionX += ConnectTask.font.stringWidth(this.options[index]) + 5;
               usedWidth += ConnectTask.font.stringWidth(this.options[index]) + 5;
            }
         } else {
            for(int index = 0; index < this.options.length; ++index) {
               int fill = UiDrawer.colorPalette[10];
               int outline = UiDrawer.colorPalette[11];
               if (index == this.selection) {
                  outline = UiDrawer.colorPalette[7];
                  fill = UiDrawer.colorPalette[8];
               }

               UiDrawer.drawOutlinedTextDefault(graphics, this.options[index], optionX, this.optionsTop + this.lineHeight - 1, fill, outline, Graphics.BOTTOM | Graphics.LEFT);
               optionX += ConnectTask.font.stringWidth(this.options[index]) + 5;
            }
         }
      }

      RowItem child = this.activeChild();
      if (child != null) {
         child.paint(graphics);
      }

      if (this.hasCounter) {
         this.drawLabelBox(graphics, "", this.posX, this.bottom - ConnectTask.fontHeight + 3, this.widthPx + 20, ConnectTask.fontHeight, 4);
         // When both count and number are -1, the box shows money.
         if (this.count < 0 && this.number < 0) {
            UiDrawer.drawMoneyText(graphics, AppConfig.player.money, this.posX + 9, this.bottom + 2, 0, Graphics.BOTTOM | Graphics.LEFT, true);
         } else {
            int frame = 0;
            if (this.count >= 0) {
               // A count shows frames 1 to 5, then holds frame 5 for the rest of each 30-frame
               // cycle; a number uses frame 0.
               frame = GameView.frameCounter % 30 + 1;
               if (frame > 5) {
                  frame = 5;
               }
            }

            UiDrawer.uiImages2.drawFrameWithAnchor(graphics, frame, this.posX + 9, this.bottom + 2, 0, Graphics.BOTTOM | Graphics.LEFT);
            UiDrawer.drawTextAligned(String.valueOf(this.count >= 0 ? this.count : this.number), graphics, this.posX + 22, this.bottom + 2, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
         }
      } else if (this.selectedItem != null) {
         // The item box shows the icon, then the name in its rarity colour, then kindId after the
         // name.
         this.drawLabelBox(graphics, "", this.posX, this.bottom - ConnectTask.fontHeight + 3, this.widthPx + 20, ConnectTask.fontHeight, 4);
         this.selectedItem.drawIcon(graphics, this.posX + 9, this.bottom + 2, Graphics.BOTTOM | Graphics.LEFT);
         int rarityColor = UiDrawer.getRarityColor(this.selectedItem.colorIndex);
         UiDrawer.drawOutlinedTextDefault(graphics, this.selectedItem.name, this.posX + 30, this.bottom + 1, rarityColor, UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
         int nameWidth = ConnectTask.font.stringWidth(this.selectedItem.name);
         UiDrawer.drawTextAligned(String.valueOf(this.selectedItem.kindId), graphics, this.posX + 32 + nameWidth, this.bottom + 1, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
      }

      if (child != null) {
         // The labels sit half a line above the child's bottom edge.
         this.drawLabels(graphics, child.getY() + child.getHeight() - (ConnectTask.lineHeight >> 1));
      }

   }

   /**
    * Snaps the box to its final x at the new width. The value is stored only in whichever of count
    * or number is in use; if neither is, it is dropped.
    */
   public void setNumber(int value) {
      this.widthPx = UiDrawer.measureText(String.valueOf(value)) + ConnectTask.fontHeight + 14;
      this.posX = GameView.screenWidth - this.widthPx;
      if (this.count != -1) {
         this.count = value;
      } else if (this.number != -1) {
         this.number = value;
      }

   }

   public int getOptionSelection() {
      return this.selection;
   }

   /**
    * grid takes precedence over list; each constructor creates exactly one of them.
    */
   private RowItem activeChild() {
      RowItem child = this.grid;
      if (this.grid == null) {
         child = this.list;
      }

      return child;
   }

   /**
    * Returns 0 when there is no child.
    */
   public int getSelection() {
      RowItem child = this.activeChild();
      if (child != null) {
         return child.getSelection();
      } else {
         return 0;
      }
   }

   public void setFlags(boolean[] flags) {
      RowItem child = this.activeChild();
      if (child != null) {
         child.setFlags(flags);
      }

   }

   public void toggleMark() {
      if (this.list != null) {
         this.list.toggleMark();
      }

   }
}
