/*
 * Runs a two-mode screen on top of RowItem. Mode 0 lists existing characters with a menu, an info
 * panel, a gender sprite and a name tag. Mode 1 shows a five-row form for a new character. tick
 * reads keys through ConnectTask.consumeKey, moves selectedIndex or createStep with wraparound,
 * and animates the sprite for the shown gender, and paint draws from those same fields.
 * refreshLayout rebuilds the cached name, info text and positions from the current selection, so
 * it runs after every change to characters or selectedIndex. Callers switch modes with setMode and
 * read results through getSelection, getSelectedIndex, getNewGender and setNewName.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class CharacterSelectScreen extends RowItem {
   /**
    * Holds the TaskEntry objects passed to addCharacter, and nothing in this class removes them.
    */
   private Vector characters = new Vector();
   /**
    * Mode 0 is the character list and mode 1 the creation form. With any other value, tick and
    * paint do nothing beyond the base tick.
    */
   private byte mode = 0;
   private Menu menu;
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   /**
    * Rebuilt on every refreshLayout, so it always shows the current selection's region and level.
    */
   private PagedText infoLabel;
   private int nameX;
   private int nameY;
   private String currentName;
   private int nameWidth;
   private int padding;
   private int listWidth;
   private int itemHeight;
   private int listX;
   private int listY;
   private int genderIconX;
   /**
    * Index into characters. It is read only when the vector is non-empty, and setSelectedIndex
    * stores it unchecked, so callers must keep it below characters.size().
    */
   private int selectedIndex = 0;
   /**
    * The entry the creation form edits. It stays null until the first setMode(1).
    */
   private TaskEntry newCharacter;
   /**
    * Form row in focus, from 0 to 4 in paint order: gender, hairstyle, hair color, skin color,
    * name.
    */
   private int createStep;
   private Animation maleSprite;
   private Animation femaleSprite;

   public CharacterSelectScreen() {
      this.menu = new Menu("角色选择", new String[]{"进入游戏", "创建角色", "删除角色"}, null, 8);
      this.panelY = MapManager.screenYOffset + 25;
      this.panelWidth = GameView.screenWidth - 10;
      this.panelX = 10;
      this.panelHeight = ConnectTask.lineHeight * 3 + 10;
      this.maleSprite = Animation.create(UiDrawer.maleSprite, 2, 0, 0, true);
      this.femaleSprite = Animation.create(UiDrawer.femaleSprite, 2, 0, 0, true);
      // Enter and delete stay disabled until addCharacter adds the first entry.
      this.menu.setItemEnabled(0, false);
      this.menu.setItemEnabled(2, false);
      // This must run after both sprites are created, because refreshLayout reads maleSprite's
      // frame width.
      this.refreshLayout();
   }

   public void addCharacter(String name, byte gender, String region, byte level) {
      TaskEntry entry = new TaskEntry(name, gender, region, level);
      this.characters.addElement(entry);
      // selectedIndex is left as it is, so after the first add the list shows entry 0.
      this.menu.setItemEnabled(0, true);
      this.menu.setItemEnabled(2, true);
      this.refreshLayout();
   }

   private TaskEntry getSelectedCharacter() {
      // Returns null for an empty list, and every caller checks for that before using the entry.
      return this.characters.size() > 0? (TaskEntry)this.characters.elementAt(this.selectedIndex):null;
   }

   private void refreshLayout() {
      TaskEntry selected = this.getSelectedCharacter();
      this.currentName = selected == null?"":selected.name;
      this.padding = ConnectTask.fontHeight;
      // The tag is one padding wider than the name on each side.
      this.nameWidth = ConnectTask.font.stringWidth(this.currentName) + (this.padding << 1);
      // Example: panelX 10, panelWidth 230, a name 40 wide and padding 12 give nameWidth 64 and
      // nameX 10+230-64+12 = 188, so the tag ends one padding past the panel's right edge.
      this.nameX = this.panelX + this.panelWidth - this.nameWidth + this.padding;
      // The tag sits half a padding above the panel's bottom edge, plus one pixel.
      this.nameY = this.panelY + this.panelHeight - (this.padding >> 1) + 1;
      String infoText;
      if(selected == null) {
         infoText = "请创建角色";
      } else {
         StringBuffer sb = new StringBuffer();
         sb.append("所在地区：").append(selected.region).append("\n").append("级别：");
         sb.append(selected.level);
         infoText = sb.toString();
      }

      // The width leaves room for the text's left offset used in paint (5 plus half the panel
      // height) and a margin, minus maleSprite.currentFrameWidth().
      this.infoLabel = new PagedText(infoText, this.panelWidth - 10 - (this.panelHeight >> 1) - this.maleSprite.currentFrameWidth(), -1);
      this.itemHeight = ConnectTask.fontHeight;
      this.listWidth = 90;
      this.listX = 0;
      // The count bar straddles the panel's bottom edge by half an item height.
      this.listY = this.panelY + this.panelHeight - (this.itemHeight >> 1);
      if(selected != null) {
         // With no selection the icon position is left as it was, but paint draws no icon then.
         this.genderIconX = GameView.screenWidth - this.maleSprite.frameWidthAt(2, 0) - 10;
      }

   }

   public void tick() {
      super.tick();
      // While loaded is set, cleared is reset. The first tick without loaded only sets cleared, so
      // input and animation start on the tick after that.
      if(super.loaded) {
         super.cleared = false;
      } else if(!super.cleared) {
         super.cleared = true;
      } else {
         int sequence;
         if(this.mode == 0) {
            this.menu.tick();
            if(this.characters.size() > 0) {
               // Keys 2 or 15 move up and keys 3 or 17 move down, wrapping at both ends. With 3
               // entries, up from index 0 goes to 2.
               if(!ConnectTask.consumeKey(2, true) && !ConnectTask.consumeKey(15, true)) {
                  if(ConnectTask.consumeKey(3, true) || ConnectTask.consumeKey(17, true)) {
                     ++this.selectedIndex;
                     if(this.selectedIndex >= this.characters.size()) {
                        this.selectedIndex = 0;
                     }

                     this.refreshLayout();
                  }
               } else {
                  --this.selectedIndex;
                  if(this.selectedIndex < 0) {
                     this.selectedIndex = this.characters.size() - 1;
                  }

                  this.refreshLayout();
               }
            }

            TaskEntry selected = this.getSelectedCharacter();
            if(selected != null) {
               // Division and modulo bind before the shift, so frames 0 to 99 give 0 and frames
               // 100 to 199 give 2, alternating between those two sequences.
               sequence = GameView.frameCounter / 100 % 2 << 1;
               if(selected.gender == 0) {
                  // The sprite resets only when the sequence changes, so each animation plays on
                  // instead of restarting every tick.
                  if(sequence != this.femaleSprite.getSequence()) {
                     this.femaleSprite.setSequence(sequence);
                     this.femaleSprite.reset();
                  }

                  this.femaleSprite.nextFrame();
               } else {
                  if(sequence != this.maleSprite.getSequence()) {
                     this.maleSprite.setSequence(sequence);
                     this.maleSprite.reset();
                  }

                  this.maleSprite.nextFrame();
               }
            }
         } else if(this.mode == 1) {
            // Unlike mode 0, this branch does not check the item count before handling keys.
            this.alignLabels();
            Animation sprite = this.maleSprite;
            if(this.newCharacter.gender == 0) {
               sprite = this.femaleSprite;
            }

            sequence = GameView.frameCounter / 100 % 2 << 1;
            if(sequence != sprite.getSequence()) {
               sprite.setSequence(sequence);
               sprite.reset();
            }

            sprite.nextFrame();
            // Keys 0 or 13 move to the previous row and keys 1 or 19 to the next, wrapping between
            // rows 0 and 4.
            if(ConnectTask.consumeKey(0, true) || ConnectTask.consumeKey(13, true)) {
               --this.createStep;
               if(this.createStep < 0) {
                  this.createStep = 4;
               }

               this.refreshLayout();
            } else if(ConnectTask.consumeKey(1, true) || ConnectTask.consumeKey(19, true)) {
               ++this.createStep;
               if(this.createStep >= 5) {
                  this.createStep = 0;
               }

               this.refreshLayout();
            } else if(!ConnectTask.consumeKey(2, true) && !ConnectTask.consumeKey(15, true)) {
               if(ConnectTask.consumeKey(3, true) || ConnectTask.consumeKey(17, true)) {
                  if(this.newCharacter == null) {
                     return;
                  }

                  // Only step 0 reacts to these keys, and either direction flips gender between 0
                  // and 1. Steps 1 to 4 ignore them.
                  switch(this.createStep) {
                     case 0:
                        this.newCharacter.gender = (byte)(1 - this.newCharacter.gender);
                     default:
                        return;
                  }
               }
            } else {
               // Same gender flip as the other direction. The fall-through into default only
               // returns.
               if(this.newCharacter == null) {
                  return;
               }

               switch(this.createStep) {
                  case 0:
                     this.newCharacter.gender = (byte)(1 - this.newCharacter.gender);
                  default:
                     return;
               }
            }
         }

      }
   }

   public void paint(Graphics g) {
      if(this.mode == 0) {
         this.menu.paint(g);
         // The pill starts one panel height to the right of the panel's left edge.
         this.drawSelectedPill(g, this.panelX + this.panelHeight, this.panelY, this.panelWidth, this.panelHeight);
         // The count is shown starting from 1, so index 1 of 3 entries reads as 2 of 3. An empty
         // list shows 0.
         int shownIndex = this.characters.size() == 0?0:this.selectedIndex + 1;
         this.drawCountBar(g, this.listX, this.listY, this.listWidth, this.itemHeight, shownIndex, this.characters.size(), 4);
         int textY = this.panelY + 5;
         // This left offset is the same one that refreshLayout subtracts from the info label's
         // width.
         int textX = this.panelX + 5 + (this.panelHeight >> 1);
         int backColor = UiDrawer.colorPalette[23];
         int textColor = UiDrawer.colorPalette[11];
         this.infoLabel.paint(g, textX, textY, textColor, backColor);
         TaskEntry selected = this.getSelectedCharacter();
         if(selected != null) {
            // gender 0 draws femaleSprite, matching "女" in the form. Any other gender uses maleSprite.
            if(selected.gender == 0) {
               // The sprite is drawn 7 pixels above the panel's bottom edge, at the x that
               // refreshLayout computed.
               this.femaleSprite.drawAt(g, this.genderIconX, this.panelY + this.panelHeight - 7);
            } else {
               this.maleSprite.drawAt(g, this.genderIconX, this.panelY + this.panelHeight - 7);
            }
         }

         // The name tag is drawn last so it overlaps the panel's corner.
         this.drawLabelBox(g, this.currentName, this.nameX, this.nameY, this.nameWidth, this.padding, 4);
      } else if(this.mode == 1) {
         Animation sprite = this.maleSprite;
         if(this.newCharacter.gender == 0) {
            sprite = this.femaleSprite;
         }

         int y = 0;
         this.drawInsetBox(g, -3, MapManager.screenYOffset + 5, GameView.screenWidth + 6, ConnectTask.lineHeight, true);
         UiDrawer.drawOutlinedTextDefault(g, "创建角色", 5, MapManager.screenYOffset + 2 + ConnectTask.lineHeight, UiDrawer.colorPalette[11], UiDrawer.colorPalette[10], Graphics.BOTTOM | Graphics.LEFT);
         y += MapManager.screenYOffset + 10 + ConnectTask.lineHeight;
         // The preview box is sized from maleSprite's first frame height, whichever gender is
         // shown.
         int boxSize = this.maleSprite.frameHeightAt(0, 0) + 10;
         this.drawSelectedPill(g, boxSize + 30, y, GameView.screenWidth - boxSize * 2, boxSize);
         sprite.drawAt(g, (GameView.screenWidth >> 1) - 10, y + boxSize - 5);
         y += boxSize + 10;
         int rowHeight = ConnectTask.lineHeight + 4;
         StringBuffer sb = new StringBuffer();
         sb.append(" 性");
         sb.append(PagedText.spaceText);
         sb.append(PagedText.spaceText);
         sb.append("别");
         String labelText = sb.toString();
         // One labelWidth serves every row, so all value columns start at the same x.
         int labelWidth = ConnectTask.font.stringWidth(labelText) + 20;
         int valueAreaWidth = GameView.screenWidth - labelWidth;
         int bounce;
         this.drawInsetBox(g, -3, y, GameView.screenWidth + 6, rowHeight, true);
         this.drawLabelBox(g, labelText, -ConnectTask.lineHeight >> 1, y - 4, labelWidth, ConnectTask.fontHeight, 8);
         int valueWidth = ConnectTask.font.stringWidth("男");
         // Centers the value in the space right of the label. Screen 240, labelWidth 60 and
         // valueWidth 12 give 60+90-6 = 144.
         int valueX = labelWidth + (valueAreaWidth >> 1) - (valueWidth >> 1);
         if(this.createStep == 0) {
            this.drawRoundedBox(g, valueX - 10, y + 4, valueWidth + 20, ConnectTask.fontHeight - 2, UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
            // frameCounter%8 runs 0 to 7, and values above 4 fold back (5 to 2, 6 to 1, 7 to 0),
            // giving 0,1,2,3,4,2,1,0 for a pulsing offset.
            bounce = GameView.frameCounter % 8;
            if(bounce > 4) {
               bounce = 7 - bounce;
            }

            // Image frames 48 and 49 sit on either side of the value, and the bounce moves both
            // toward it.
            UiDrawer.uiImages.drawFrameWithAnchor(g, 48, valueX - 15 + bounce, y + (rowHeight >> 1), 0, Graphics.RIGHT | Graphics.VCENTER);
            UiDrawer.uiImages.drawFrameWithAnchor(g, 49, valueX + valueWidth + 15 - bounce, y + (rowHeight >> 1), 0, Graphics.LEFT | Graphics.VCENTER);
         }

         g.setColor(UiDrawer.colorPalette[10]);
         // Each value is anchored at its bottom left, so its y is the bottom of its text.
         g.drawString(this.newCharacter.gender == 0?"女":"男", valueX, y + rowHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
         y += rowHeight;
         this.drawInsetBox(g, -3, y, GameView.screenWidth + 6, rowHeight, true);
         sb = new StringBuffer();
         sb.append(" 发");
         sb.append(PagedText.spaceText);
         sb.append(PagedText.spaceText);
         sb.append("型");
         labelText = sb.toString();
         this.drawLabelBox(g, labelText, -ConnectTask.lineHeight >> 1, y - 4, labelWidth, ConnectTask.fontHeight, 8);
         // Rows 1 to 3 show fixed text, because newCharacter holds only gender and name here.
         String valueText = "发型 01";
         valueWidth = ConnectTask.font.stringWidth(valueText);
         valueX = labelWidth + (valueAreaWidth >> 1) - (valueWidth >> 1);
         if(this.createStep == 1) {
            this.drawRoundedBox(g, valueX - 10, y + 4, valueWidth + 20, ConnectTask.fontHeight - 2, UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
            bounce = GameView.frameCounter % 8;
            if(bounce > 4) {
               bounce = 7 - bounce;
            }

            UiDrawer.uiImages.drawFrameWithAnchor(g, 48, valueX - 15 + bounce, y + (rowHeight >> 1), 0, Graphics.RIGHT | Graphics.VCENTER);
            UiDrawer.uiImages.drawFrameWithAnchor(g, 49, valueX + valueWidth + 15 - bounce, y + (rowHeight >> 1), 0, Graphics.LEFT | Graphics.VCENTER);
         }

         g.setColor(UiDrawer.colorPalette[10]);
         g.drawString(valueText, valueX, y + rowHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
         y += rowHeight;
         this.drawInsetBox(g, -3, y, GameView.screenWidth + 6, rowHeight, true);
         labelText = " 头发颜色";
         this.drawLabelBox(g, labelText, -ConnectTask.lineHeight >> 1, y - 4, labelWidth, ConnectTask.fontHeight, 8);
         valueText = "发色 01";
         valueWidth = ConnectTask.font.stringWidth(valueText);
         valueX = labelWidth + (valueAreaWidth >> 1) - (valueWidth >> 1);
         if(this.createStep == 2) {
            this.drawRoundedBox(g, valueX - 10, y + 4, valueWidth + 20, ConnectTask.fontHeight - 2, UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
            bounce = GameView.frameCounter % 8;
            if(bounce > 4) {
               bounce = 7 - bounce;
            }

            UiDrawer.uiImages.drawFrameWithAnchor(g, 48, valueX - 15 + bounce, y + (rowHeight >> 1), 0, Graphics.RIGHT | Graphics.VCENTER);
            UiDrawer.uiImages.drawFrameWithAnchor(g, 49, valueX + valueWidth + 15 - bounce, y + (rowHeight >> 1), 0, Graphics.LEFT | Graphics.VCENTER);
         }

         g.setColor(UiDrawer.colorPalette[10]);
         g.drawString(valueText, valueX, y + rowHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
         y += rowHeight;
         this.drawInsetBox(g, -3, y, GameView.screenWidth + 6, rowHeight, true);
         labelText = " 皮肤颜色";
         this.drawLabelBox(g, labelText, -ConnectTask.lineHeight >> 1, y - 4, labelWidth, ConnectTask.fontHeight, 8);
         valueText = "肤色 01";
         valueWidth = ConnectTask.font.stringWidth(valueText);
         valueX = labelWidth + (valueAreaWidth >> 1) - (valueWidth >> 1);
         if(this.createStep == 3) {
            this.drawRoundedBox(g, valueX - 10, y + 4, valueWidth + 20, ConnectTask.fontHeight - 2, UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
            bounce = GameView.frameCounter % 8;
            if(bounce > 4) {
               bounce = 7 - bounce;
            }

            UiDrawer.uiImages.drawFrameWithAnchor(g, 48, valueX - 15 + bounce, y + (rowHeight >> 1), 0, Graphics.RIGHT | Graphics.VCENTER);
            UiDrawer.uiImages.drawFrameWithAnchor(g, 49, valueX + valueWidth + 15 - bounce, y + (rowHeight >> 1), 0, Graphics.LEFT | Graphics.VCENTER);
         }

         g.setColor(UiDrawer.colorPalette[10]);
         g.drawString(valueText, valueX, y + rowHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
         y += rowHeight;
         this.drawInsetBox(g, -3, y, GameView.screenWidth + 6, rowHeight, true);
         labelText = " 角色名称";
         this.drawLabelBox(g, labelText, -ConnectTask.lineHeight >> 1, y - 4, labelWidth, ConnectTask.fontHeight, 8);
         valueText = this.newCharacter.name;
         valueWidth = ConnectTask.font.stringWidth(valueText);
         valueX = labelWidth + (valueAreaWidth >> 1) - (valueWidth >> 1);
         int textColor = UiDrawer.colorPalette[11];
         int fillColor = UiDrawer.colorPalette[23];
         // The name row marks focus with a double outline and a different fill color rather than
         // arrows.
         if(this.createStep == 4) {
            textColor = UiDrawer.colorPalette[11];
            fillColor = UiDrawer.colorPalette[21];
            g.setColor(UiDrawer.colorPalette[11]);
            g.drawRect(valueX - 10, y + 4, valueWidth + 20, ConnectTask.fontHeight - 2);
            g.drawRect(valueX - 9, y + 4 + 1, valueWidth + 20, ConnectTask.fontHeight - 2);
         }

         g.setColor(fillColor);
         g.fillRect(valueX - 10, y + 4, valueWidth + 20, ConnectTask.fontHeight - 2);
         g.setColor(textColor);
         g.drawString(valueText, valueX, y + rowHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
         // Resets the clip to the full screen before drawLabels draws along the bottom.
         g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
         // The labels' baseline is raised above the screen bottom by Notice.phase plus half a
         // line.
         this.drawLabels(g, GameView.screenHeight - Notice.phase - (ConnectTask.lineHeight >> 1));
      }

   }

   public int getSelection() {
      // Mode 0 reports the menu choice, and any other mode reports the focused form row.
      return this.mode == 0?this.menu.getSelection():this.createStep;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public void setSelectedIndex(int index) {
      this.selectedIndex = index;
      // The layout is rebuilt at once, so the new index must already be valid.
      this.refreshLayout();
   }

   public void setNewName(String name) {
      if(this.newCharacter != null) {
         this.newCharacter.name = name;
         // An empty name puts back the same prompt text that setMode(1) uses. name must not be
         // null, since equals is called on it.
         if(name.equals("")) {
            // Before the first setMode(1), newCharacter is null and this method changes nothing.
            this.newCharacter.name = "按OK输入名称";
         }
      }

   }

   /**
    * Entering mode 1 always starts a fresh entry with gender 0, level 1 and the first row selected.
    * Other modes keep the previous entry.
    */
   public void setMode(byte newMode) {
      this.mode = newMode;
      if(newMode == 1) {
         this.newCharacter = new TaskEntry("按OK输入名称", (byte)0, "", (byte)1);
         this.createStep = 0;
      }

   }

   public int getNewGender() {
      // Returns 0 when no entry is being created, the same value a new entry starts with.
      return this.newCharacter != null?this.newCharacter.gender:0;
   }
}
