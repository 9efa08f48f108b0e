/*
 * Shows a detail panel for one pet at a time from a fixed array, with a detail box on top, a tab
 * strip and a tab body below. The constructors copy the pets in and initLayout computes home
 * positions, then parks the boxes off screen. tick snaps them home once the inherited loaded flag
 * turns false, then reads keys to switch tabs and pets. updateTabs picks the tab list from the
 * current pet and inheritMode, refreshSkillMenu refills the GridMenu whenever the skill tab
 * becomes current, and paint draws the tab body only after cleared is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PetPanel extends RowItem {
   private String[] tabNames = null;
   /**
    * Index into tabNames; updateTabs resets it to 0 when the tab list shrinks below it.
    */
   private int tabIndex;
   private int x;
   private int width;
   /**
    * Index into pets, kept within 0..petCount-1 by the navigation methods.
    */
   private int petIndex;
   private int petCount;
   private Pet[] pets;
   /**
    * cardY, detailY and tabsY are the current positions, while the Home fields keep their resting
    * places.
    */
   private int cardY;
   private int rowHeight;
   private int detailY;
   private int detailHeight;
   private int tabsY;
   private int tabsHeight;
   private int nameX;
   private int nameY;
   private int countBarX;
   private int cardHomeY;
   private int detailHomeY;
   private int tabsHomeY;
   /**
    * Per-step offsets from the parked positions back to the home positions, computed once in
    * initLayout.
    */
   private int cardStep;
   private int detailStep;
   private int tabsStep;
   private GridMenu menu;
   private SpriteSheet petIcons = ResourceCache.loadImage("petIcons.jgp");
   /**
    * When true the panel shows only the inheritance view.
    */
   private boolean inheritMode = false;

   public PetPanel(Pet pet, boolean inheritMode) {
      this.inheritMode = inheritMode;
      this.pets = new Pet[1];
      this.pets[0] = pet;
      this.petCount = 1;
      this.petIndex = 0;
      this.initLayout();
   }

   /**
    * Copies the references into a new Pet array. Every element must be a Pet, and the array needs
    * at least one element because initLayout reads pets[0]. Null takes the player's own pets, as
    * the no-argument constructor does.
    */
   public PetPanel(Object[] pets) {
      if(pets == null) {
         this.petCount = AppConfig.player.pets.size();
         this.pets = new Pet[this.petCount];
         AppConfig.player.pets.copyInto(this.pets);
      } else {
         this.pets = new Pet[pets.length];
         System.arraycopy(pets, 0, this.pets, 0, this.pets.length);
         this.petCount = pets.length;
      }

      this.petIndex = 0;
      this.initLayout();
   }

   public PetPanel(){
      this.petCount = AppConfig.player.pets.size();
      this.petIndex = 0;
      this.pets = new Pet[this.petCount];
      AppConfig.player.pets.copyInto(this.pets);
      this.initLayout();
   }

   /**
    * The boxes stack from the top: detail box, card strip one row high, then the tab body down to
    * what remains above the bottom notice area.
    */
   private void initLayout() {
      this.tabIndex = 0;
      this.x = 3;
      this.width = GameView.screenWidth - 6;
      this.detailY = 5 + MapManager.screenYOffset;
      this.detailHeight = 60;
      this.cardY = this.detailY + this.detailHeight;
      this.rowHeight = ConnectTask.lineHeight;
      this.tabsY = this.cardY + this.rowHeight;
      // The body height subtracts Notice.phase, half a line and 2 pixels from the space below the
      // card strip.
      this.tabsHeight = GameView.screenHeight - this.tabsY - Notice.phase - (ConnectTask.lineHeight >> 1) - 2;
      this.nameX = 0;
      this.nameY = this.detailY - (this.rowHeight >> 1) + 2;
      this.cardHomeY = this.cardY;
      this.detailHomeY = this.detailY;
      this.tabsHomeY = this.tabsY;
      String[] headers = new String[]{"", "技能", "等级", "类型", "MP"};
      int[] widths = new int[]{0, -1, 35, ConnectTask.font.stringWidth("主动") + 10, 32};
      // The menu is built at the home body position, before tabsY is moved off screen below.
      this.menu = new GridMenu(this.x, this.tabsY, GameView.screenWidth - 6, this.tabsHeight, headers, widths);
      // Parks the card and tab body below the screen and the detail box above it; tick later snaps
      // them back to the Home values.
      this.cardY = GameView.screenHeight;
      this.detailY = -this.detailHeight;
      this.tabsY = GameView.screenHeight + this.rowHeight;
      // Shift binds looser than minus, so this is (home - parked) >> 2; with screenYOffset 0 that
      // is (5 - (-60)) >> 2 = 16.
      this.detailStep = this.detailHomeY - this.detailY >> 2;
      this.cardStep = (this.cardY - this.cardHomeY) / 5;
      this.tabsStep = (this.tabsY - this.tabsHomeY) / 5;

      String petName=this.pets[this.petIndex].name;

      // Moves the name label left of the screen by its full drawn width.
      this.nameX -= ConnectTask.font.stringWidth(petName) + ConnectTask.lineHeight + 20;
      this.countBarX = GameView.screenWidth;
      this.updateTabs();
   }

   /**
    * Four tabs by default, a fifth when the pet has any fusion, and a single tab in inheritMode,
    * which paint maps to the inheritance view.
    */
   private void updateTabs() {
      this.tabNames = new String[]{"属性", "技能", "抗性", "成长"};
      if(this.pets[this.petIndex].fusionCount > 0) {
         this.tabNames = new String[]{"属性", "技能", "抗性", "成长", "继承"};
      }

      if(this.inheritMode) {
         this.tabNames = new String[]{"继承"};
      }

      if(this.tabIndex >= this.tabNames.length) {
         this.tabIndex = 0;
      }

   }

   public void tick() {
      super.tick();
      // While loaded is true, cleared is kept false; the first tick after loading ends snaps the
      // boxes home and returns without reading keys.
      if(loaded) {
         cleared = false;
      } else {
         if(!cleared) {
            this.cardY = this.cardHomeY;
            this.detailY = this.detailHomeY;
            this.tabsY = this.tabsHomeY;
            cleared = true;
            return;
         }

         // While not loading, count bar and name positions are pinned every tick.
         this.countBarX = GameView.screenWidth - 80;
         this.nameX = 0;
         this.alignLabels();
         // Keys 22 and 21 step the tab backward and forward with wrap-around; landing on tab 1
         // rebuilds the skill rows from the current pet.
         if(ConnectTask.consumeKey(22, true)) {
            --this.tabIndex;
            if(this.tabIndex < 0) {
               this.tabIndex = this.tabNames.length - 1;
            }

            if(this.tabIndex == 1) {
               this.refreshSkillMenu();
            }
         } else if(ConnectTask.consumeKey(21, true)) {
            ++this.tabIndex;
            if(this.tabIndex >= this.tabNames.length) {
               this.tabIndex = 0;
            }

            if(this.tabIndex == 1) {
               this.refreshSkillMenu();
            }
         } else if(!ConnectTask.consumeKey(2, true) && !ConnectTask.consumeKey(13, true)) {
            if(ConnectTask.consumeKey(3, true) || ConnectTask.consumeKey(15, true)) {
               this.nextPet();
            }
         } else {
            this.previousPet();
         }

         // The skill menu takes input only while its tab is current.
         if(this.tabIndex == 1) {
            menu.tick();
         }
      }

   }

   /**
    * Builds the skill columns from pet.skills, whose elements must be SkillInfo. A type outside
    * 0..2 leaves that type cell null. Each row key is "skillId,level", for example skill 12 at
    * level 3 gives "12,3".
    */
   private void refreshSkillMenu() {
      Pet pet = this.pets[this.petIndex];
      int count = pet.skills.size();
      String[] skillNames = new String[count];
      String[] levels = new String[count];
      String[] types = new String[count];
      String[] manaCosts = new String[count];
      String[] keys = new String[count];

      for(int i = 0; i < count; ++i) {
         SkillInfo skill = (SkillInfo)pet.skills.elementAt(i);
         skillNames[i] = skill.name;
         levels[i] = String.valueOf(skill.level);
         if(skill.type == 0) {
            types[i] = "主动";
         } else if(skill.type == 1) {
            types[i] = "被动";
         } else if(skill.type == 2) {
            types[i] = "反击";
         }
         manaCosts[i] = String.valueOf(skill.manaCost);
         keys[i] = new StringBuffer().append(skill.skillId).append(",").append(skill.level).toString();
      }

      // The key column has header "" and width 0 in initLayout, so it carries the row keys without
      // taking visible space.
      this.menu.putCell("", keys, 14, null, null);
      this.menu.putCell("技能", skillNames, 0, null, null);
      this.menu.putCell("等级", levels, 11, null, null);
      this.menu.putCell("类型", types, 0, null, null);
      this.menu.putCell("MP", manaCosts, 1, null, null);
   }

   /**
    * Clamps at the last pet rather than wrapping: with 3 pets at index 2 the index stays 2.
    * updateTabs may then drop tabIndex to 0 if the new pet has no fusion tab.
    */
   public void nextPet() {
      ++this.petIndex;
      if(this.petIndex >= this.petCount) {
         this.petIndex = this.petCount - 1;
      }

      this.updateTabs();
      if(this.tabIndex == 1) {
         this.refreshSkillMenu();
      }

   }

   /**
    * Clamps at 0 rather than wrapping, then recomputes tabs as nextPet does.
    */
   public void previousPet() {
      --this.petIndex;
      if(this.petIndex < 0) {
         this.petIndex = 0;
      }

      this.updateTabs();
      if(this.tabIndex == 1) {
         this.refreshSkillMenu();
      }

   }

   public void paint(Graphics g) {
      Pet pet = this.pets[this.petIndex];
      this.drawInsetBox(g, -3, this.cardY, GameView.screenWidth + 6, this.rowHeight, true);
      // Gives arrow offsets 0,1,2,3,4,2,1,0 over each 8 frames, since 5, 6 and 7 fold to 2, 1 and
      // 0.
      int bounce = GameView.frameCounter % 8;
      if(bounce > 4) {
         bounce = 7 - bounce;
      }

      UiDrawer.uiImages.drawFrameWithAnchor(g, 65, 1 + UiDrawer.uiImages.getFrameWidth(48), this.cardY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
      UiDrawer.uiImages.drawFrameWithAnchor(g, 64, GameView.screenWidth - 1 - UiDrawer.uiImages.getFrameWidth(49), this.cardY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
      UiDrawer.uiImages.drawFrameWithAnchor(g, 48, 1 + bounce, this.cardY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
      UiDrawer.uiImages.drawFrameWithAnchor(g, 49, GameView.screenWidth - 1 - bounce, this.cardY + (this.rowHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
      int tabX = this.x + UiDrawer.uiImages.getFrameWidth(48) + UiDrawer.uiImages.getFrameWidth(65) + 6;
      int drawX = 0;
      int drawY = 0;
      int colTop = 0;

      // Tabs run left to right from just past the arrow icons; the current tab swaps to palette
      // colors 7 and 8.
      for(int i = 0; i < this.tabNames.length; ++i) {
         int textColor = UiDrawer.colorPalette[10];
         int outlineColor = UiDrawer.colorPalette[11];
         if(i == this.tabIndex) {
            outlineColor = UiDrawer.colorPalette[7];
            textColor = UiDrawer.colorPalette[8];
         }
         UiDrawer.drawOutlinedTextDefault(g, this.tabNames[i], tabX, this.cardY+this.rowHeight-1, textColor, outlineColor, Graphics.BOTTOM | Graphics.LEFT);
         tabX += ConnectTask.font.stringWidth(this.tabNames[i]) + 5;
      }
      this.drawFrame(g, this.x, this.detailY, this.width, this.detailHeight);
      // The body frame is left out only on the skill tab once the panel has settled, where the
      // menu paints that area.
      if((this.tabIndex != 1 || !cleared || loaded)) {
         this.drawFrame(g, this.x, this.tabsY, this.width, this.tabsHeight);
      }

      // Clips the pet sprite to a 50-pixel-wide window inside the detail box; the next setClip
      // restores the full screen before the label is drawn.
      g.setClip(this.x, this.detailY, 50, this.detailHeight - 3);
      if(cleared) {
         UiDrawer.drawPetSprite(pet, g, this.x + 25, this.detailY + 6);
      }

      g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
      this.drawLabelBox(g, "", this.nameX - (this.rowHeight >> 1), this.nameY, ConnectTask.font.stringWidth(pet.name) + ConnectTask.lineHeight + 25, this.rowHeight, 8);
      // The count bar shows a 1-based position, for example "2" of "5" at petIndex 1, and its Y is
      // clamped to 0 so it stays on screen.
      if(this.petCount > 1) {
         int arrowY = this.detailY - (this.rowHeight >> 1);
         if(arrowY < 0) {
            arrowY = 0;
         }

         this.drawCountBar(g, this.countBarX, arrowY, 80, this.rowHeight, this.petIndex + 1, this.petCount, 8);
      }

      pet.drawAt(g, this.nameX + 2, this.nameY + ConnectTask.lineHeight-20);
      g.setColor(UiDrawer.colorPalette[11]);
      g.drawString(pet.name, this.nameX + 24, this.nameY + ConnectTask.lineHeight-2, Graphics.BOTTOM | Graphics.LEFT);
      // While the boxes are still parked, only frames, tabs, name and count bar are drawn.
      if(!this.cleared) {
         return;
      }

      int xx;
      int yy;
      if(this.inheritMode) {
         xx = this.x + 52;
         UiDrawer.drawOutlinedTextDefault(g, "抗性继承", xx, this.detailY + ConnectTask.lineHeight + 8, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
         yy = this.detailY + ConnectTask.lineHeight + 22;

         // Lists each element whose resist index appears in inheritedResists. The entries must be Byte.
         if(pet.inheritedResists.size() == 0) {
            UiDrawer.drawOutlinedTextDefault(g, "无", xx, yy, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
         } else {

            // Output follows the order of Pet.resistIndices, not of inheritedResists, and each
            // match moves the next label right by its width plus 5 pixels.
            for(int i = 0; i < Pet.resistIndices.length; ++i) {
               for(int j = 0; j < pet.inheritedResists.size(); ++j) {
                  if(((Byte)pet.inheritedResists.elementAt(j)).byteValue() == Pet.resistIndices[i]) {
                     String text = new StringBuffer().append(Pet.elementNames[i]).append("抗性提高").toString();
                     UiDrawer.drawOutlinedTextDefault(g, text, xx, yy, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
                     xx += (ConnectTask.font.stringWidth(text) + 5);
                  }
               }
            }
         }
      } else {
         xx = this.x + 52;
         UiDrawer.uiImages.drawFrameWithAnchor(g, 32, xx, this.detailY + ConnectTask.lineHeight + 5, 0, Graphics.BOTTOM | Graphics.LEFT);
         xx += (UiDrawer.uiImages.getFrameWidth(32) + 1);
         // Shows attribute 50 over exp, then the fusion count as "+n".
         String text = new StringBuffer().append(pet.getAttr((byte)50)).append("/").append(pet.exp).toString();
         UiDrawer.drawTextAligned(text, g, xx, this.detailY + ConnectTask.lineHeight + 5, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
         xx+=UiDrawer.measureText(text);
         UiDrawer.drawTextAligned("+" + pet.fusionCount, g, xx + 3, this.detailY + ConnectTask.lineHeight + 5, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
         int icon;
         if(pet.inBattle) {
            icon = 8;
         } else {
            icon = 9;
         }

         xx = this.x + 52;
         yy = this.detailY + ConnectTask.lineHeight + 22;
         this.drawRoundedBox(g, xx - 2, yy - 6, 72, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
         this.petIcons.drawFrameWithAnchor(g, icon, xx, yy, 0, Graphics.BOTTOM | Graphics.LEFT);
         xx += (this.petIcons.getFrameWidth(icon) + 3);
         if(pet.locked) {
            icon = 10;
         } else {
            icon = 11;
         }

         this.petIcons.drawFrameWithAnchor(g, icon, xx, yy, 0, Graphics.BOTTOM | Graphics.LEFT);
         xx += (this.petIcons.getFrameWidth(icon) + 3);
         if(pet.sex == 0) {
            icon = 42;
         } else {
            icon = 41;
         }

         UiDrawer.uiImages.drawFrameWithAnchor(g, icon, xx, yy, 0, Graphics.BOTTOM | Graphics.LEFT);
         xx += (UiDrawer.uiImages.getFrameWidth(icon) + 3);
         // Attribute 52 is used directly as a frame index in petIcons.
         this.petIcons.drawFrameWithAnchor(g, pet.getAttr((byte)52), xx, yy, 0, Graphics.BOTTOM | Graphics.LEFT);
         int total = pet.getAttr((byte)58);
         int dx = UiDrawer.uiImages.getFrameWidth(43);
         xx = this.x + 52;
         yy = this.detailY + ConnectTask.lineHeight + 33;
         // Draws total + 2 frames, with odd positions at transform 2. For example, total 3 gives 5
         // frames.
         int k = total + 1;

         for(int i = 0; i <= k; ++i) {
            int transform = 0;
            if(i % 2 != 0) {
               transform = 2;
            }

            UiDrawer.uiImages.drawFrameWithAnchor(g, 43, xx, yy, transform, Graphics.VCENTER | Graphics.LEFT);
            xx += dx;
         }
      }

      // xx is reused to pick the tab body; inheritMode always shows case 4 whatever tabIndex is.
      xx = this.tabIndex;
      if(this.inheritMode) {
         xx = 4;
      }

      switch(xx) {
      case 0:
         xx = this.x + 8;
         yy = this.tabsY + 3;
         // Each attribute takes a 16-pixel row; with screenYOffset 0 the fifth one starts a second
         // column at x + 92.
         byte[] attrIds = new byte[]{1, 2, 3, 4, 5, 7, 8, 27};

         for(int i = 0; i < attrIds.length; ++i) {
            this.drawRoundedBox(g, xx - 4, yy + 7, 80, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            String name = Pet.attrNames[attrIds[i]];
            if(attrIds[i] == 7) {
               name = "攻击";
            } else if(attrIds[i] == 8) {
               name = "防御";
            } else if(attrIds[i] == 27) {
               name = "速度";
            }
            UiDrawer.drawGlyphText(g, name, xx, yy);
            UiDrawer.drawTextAligned(String.valueOf(pet.getAttr(attrIds[i])), g, xx + 29, yy + 12, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
            yy += 16;
            if(MapManager.screenYOffset == 0 && i == 3) {
               xx = this.x + 92;
               yy = this.tabsY + 3;
            }
         }

         String hpText = new StringBuffer().append(pet.getAttr((byte)23)).append("/").append(pet.getAttr((byte)25)).toString();
         String mpText = new StringBuffer().append(pet.getAttr((byte)24)).append("/").append(pet.getAttr((byte)26)).toString();
         String growthText = new StringBuffer().append(pet.growth).append("/").append(pet.baseId).toString();
         xx = this.x + 90;
         yy = this.tabsY + 15;
         UiDrawer.uiImages.drawFrameWithAnchor(g, 72, xx, yy, 0, Graphics.BOTTOM | Graphics.LEFT);
         UiDrawer.drawTextAligned(hpText, g, xx + 26, yy, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
         g.setColor(10296);
         g.drawRect(xx, yy + 3, 101, 7);
         // Bar fill width in pixels equals the percentage, for example 30 of 120 gives 25 pixels
         // inside the 101-pixel outline.
         int hpPct = pet.getAttr((byte)23) * 100 / pet.getAttr((byte)25);
         if(hpPct > 0) {
            g.setColor(15245456);
            g.fillRect(xx + 1, yy + 4, hpPct, 6);
         }

         yy += 24;
         UiDrawer.uiImages.drawFrameWithAnchor(g, 73, xx, yy, 0, Graphics.BOTTOM | Graphics.LEFT);
         UiDrawer.drawTextAligned(mpText, g, xx + 26, yy, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
         g.setColor(10296);
         g.drawRect(xx, yy + 3, 101, 7);
         int mpPct = pet.getAttr((byte)24) * 100 / pet.getAttr((byte)26);
         if(mpPct > 0) {
            g.setColor(4761768);
            g.fillRect(xx + 1, yy + 4, mpPct, 6);
         }

         yy += 24;
         UiDrawer.uiImages.drawFrameWithAnchor(g, 74, xx, yy, 0, Graphics.BOTTOM | Graphics.LEFT);
         UiDrawer.drawTextAligned(growthText, g, xx + 26, yy, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
         g.setColor(10296);
         g.drawRect(xx, yy + 3, 101, 7);
         int growthPct=0;
         // baseId 0 leaves the growth bar empty instead of dividing by zero.
         if (pet.baseId>0){
            growthPct=pet.growth * 100 / pet.baseId;
         }
         if(growthPct > 0) {
            g.setColor(16113524);
            g.fillRect(xx + 1, yy + 4, growthPct, 6);
         }
         break;
      case 1:
         if(!loaded) {
            this.menu.paint(g);
         }
         break;
      case 2:
         xx = this.x + 10;
         yy = this.tabsY + 3;
         int h = 16;
         int nw = ConnectTask.font.stringWidth("抗性 ");
         int w = nw + 32 + 10;

         // Rows are 16 pixels apart; when the next row would pass 5 pixels above the body bottom,
         // drawing moves half a screen right and back to the top.
         for(int i = 0; i < Pet.elementNames.length; ++i) {
            this.drawRoundedBox(g, xx - 4, yy + h - 7, w, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawGlyphText(g, Pet.elementNames[i], xx, yy + 3);
            UiDrawer.drawTextAligned(String.valueOf(pet.getAttr(Pet.resistIndices[i])), g, xx+nw, yy + h - 1, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
            yy += h;
            if(yy + h > this.tabsY + this.tabsHeight - 5) {
               yy = this.tabsY + 3;
               xx += (GameView.screenWidth >> 1);
            }
         }
         break;
      case 3:
         // Centers a 166-pixel-wide block in the body, offset by 5 pixels.
         xx = this.x + ((this.width - 166 >> 1) + 5);
         yy = this.tabsY + 3;
         h = 16;
         int nw2 = 124;
         UiDrawer.drawGlyphText(g, "成长等级", xx + 2, yy + h - 13);
         UiDrawer.drawGlyphText(g, "总资质", xx + nw2 - 43, yy + h - 13);
         UiDrawer.drawTextAligned(String.valueOf(pet.stats[0]), g, xx + nw2, yy + h, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
         yy += h;

         for(int i = 1; i < 7; ++i) {
            String name = Pet.statNames[i];
            this.drawRoundedBox(g, this.x + 5, yy + h - 5, this.width - 10, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawGlyphText(g, name, xx + 2, yy + h - 13);
            int lvl = pet.growthRates[i - 1];
            // The sixth rate is scaled by 2/5 with integer division before picking its icon, so
            // 100 shows as 40.
            if(i == 6) {
               lvl = lvl * 2 / 5;
            }

            drawLevelIcon(g, lvl, xx + 33, yy + h);
            UiDrawer.drawGlyphText(g, "资质", xx + nw2 - 30, yy + h - 13);
            UiDrawer.drawTextAligned(String.valueOf(pet.stats[i]), g, xx + nw2, yy + h, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
            yy += h;
         }
         break;
      case 4:
         xx = this.x + 5;
         yy = this.tabsY + 3;
         // Shift binds looser than the sums, so X is (x + width - 52) >> 1; with x 3 and width 234
         // that is 92.
         UiDrawer.drawGlyphText(g, "继承属性", this.x + this.width - 52 >> 1, yy);
         yy += ConnectTask.lineHeight;
         xx += 16;
         UiDrawer.drawGlyphText(g, "基础", xx + 2, yy);
         xx += 40;
         UiDrawer.drawGlyphText(g, "辅助", xx + 2, yy);
         xx += 40;
         UiDrawer.drawGlyphText(g, "继承", xx + 2, yy);
         xx += 40;
         UiDrawer.drawGlyphText(g, "原始", xx + 2, yy);
         yy += ConnectTask.lineHeight;
         xx = this.x + 5;
         String[] inheritLabel = new String[]{"力", "耐", "敏", "智", "精", "防"};

         // Each of the six rows shows current + max = sum, then the potential value, 15 pixels
         // below the row before.
         for(int i = 0; i < 6; ++i) {
            UiDrawer.drawGlyphText(g, inheritLabel[i], xx, yy + 1);
            xx += 16;
            UiDrawer.drawText(String.valueOf(pet.currentStats[i]), g, xx + 12, yy + 13, Graphics.BOTTOM | Graphics.HCENTER, -1);
            xx += 20;
            UiDrawer.drawText("+", g, xx + 12, yy + 13, Graphics.BOTTOM | Graphics.HCENTER, -1);
            xx += 20;
            UiDrawer.drawText(String.valueOf(pet.maxStats[i]), g, xx + 12, yy + 13, Graphics.BOTTOM | Graphics.HCENTER, -1);
            xx += 20;
            UiDrawer.drawText("=", g, xx + 12, yy + 13, Graphics.BOTTOM | Graphics.HCENTER, -1);
            xx += 20;
            UiDrawer.drawText(String.valueOf(pet.currentStats[i] + pet.maxStats[i]), g, xx + 12, yy + 13, Graphics.BOTTOM | Graphics.HCENTER, -1);
            xx += 40;
            UiDrawer.drawText(String.valueOf(pet.potentials[i]), g, xx + 12, yy + 13, Graphics.BOTTOM | Graphics.HCENTER, -1);
            xx = this.x + 5;
            yy += 15;
         }
      }

      this.drawLabels(g, this.tabsY + this.tabsHeight - (ConnectTask.fontHeight >> 1));
   }

   /**
    * Below 10 draws frame 14 with frame 15 top-aligned to its right at the height of frame 14.
    * Otherwise one frame is chosen by level band, but 110..149 draws frame 9 twice and 150..199
    * draws frame 8 three times, each copy 1 pixel after the last.
    */
   private void drawLevelIcon(Graphics g, int level, int x, int y) {
      int icon = 0;
      int count = 1;
      int frame;
      if(level < 10) {
         frame = 14;
         UiDrawer.uiImages2.drawFrameWithAnchor(g, frame, x, y, 0, Graphics.BOTTOM | Graphics.LEFT);
         x += (UiDrawer.uiImages2.getFrameWidth(frame) + 1);
         UiDrawer.uiImages2.drawFrameWithAnchor(g, 15, x, y - UiDrawer.uiImages2.getFrameHeight(14), 0, Graphics.TOP | Graphics.LEFT);
      } else {
         if(level < 20) {
            frame = 14;
         } else if(level < 30) {
            frame = 13;
         } else if(level < 40) {
            frame = 12;
         } else if(level < 60) {
            frame = 11;
         } else if(level < 80) {
            frame = 10;
         } else if(level < 110) {
            frame = 9;
         } else if(level < 150) {
            frame = 9;
            count = 2;
         } else if(level < 200) {
            frame = 8;
            count = 3;
         } else if(level < 250) {
            frame = 7;
         } else {
            frame = 6;
         }

         for(int j = 0; j < count; ++j) {
            UiDrawer.uiImages2.drawFrameWithAnchor(g, frame, x, y, 0, Graphics.BOTTOM | Graphics.LEFT);
            x += UiDrawer.uiImages2.getFrameWidth(frame) + 1;
         }
      }
   }

   /**
    * Indices past the current tab list are ignored; choosing tab 1 rebuilds the skill rows.
    */
   public void selectTab(int index) {
      if(index >= this.tabNames.length) {
         return;
      }

      this.tabIndex = index;
      if(index == 1) {
         this.refreshSkillMenu();
      }

   }

   /**
    * Indices at or past petCount are ignored; updateTabs may reset tabIndex for the new pet.
    */
   public void selectPet(int index) {
      if(index >= this.petCount) {
         return;
      }

      this.petIndex = index;
      this.updateTabs();
   }

   /**
    * Selects the first pet whose attribute 52 equals type; with no match the selection stays
    * unchanged.
    */
   public void selectPetByType(int type) {
      for(int i = 0; i < this.pets.length; ++i) {
         if(this.pets[i].getAttr((byte)52) == type) {
            this.selectPet(i);
            return;
         }
      }

   }

   public int getSelection() {
      return this.petIndex;
   }
}
