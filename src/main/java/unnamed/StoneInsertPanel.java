/*
 * Drives a panel where stones from the bag are placed on one bag item: a left slot for a stat
 * stone and a right slot for a success-rate stone. Each slot has a level from 1 to 10, and the
 * static tables turn that level into a stat gain and a success percentage. The constructor places
 * the title above the screen and the frames below it. The first tick while not loaded moves them
 * into place, and later ticks handle keys. Callers fill the slots by id through setLeftStone and
 * setRightStone, then read back the selection and levels; onEnter empties both slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class StoneInsertPanel extends RowItem {

    /**
     * Success percentage for each right-slot level, indexed 0 to 10. Index 0 gives 0, which is
     * shown while the right slot is empty after onEnter.
     */
    private static int[] successRates;

	/**
	 * Stat gain added to the item's current stat for each left-slot level, indexed 0 to 10 like
	 * successRates, so every level stays within both tables.
	 */
	private static int[] statBonuses;
    private SpriteSheet eggImage;
    private ItemInfo item;
    private String title;
    private int iconId;
    private int titleY;
    private int contentTop;
    private int contentHeight;
    private int bottomY;
    private int footerHeight;
    private int headerBottom;
    private int bodyTop;
    private int margin;
    private int padding;
    private int lineHeight;
    private int titleSlideStep;
    private int contentSlideStep;
    private int footerSlideStep;
    /**
     * 0 selects the left (stat) row and 1 the right (success-rate) row; tick toggles it and paint
     * swaps highlight colours and footer hint by it.
     */
    private int selectedSide;
    private ItemInfo leftStone;
    private ItemInfo rightStone;
    private int leftLevel;
    private int rightLevel;
    private int leftBase;
    private int rightBase;
    private PagedText stoneHint;
    private PagedText rateHint;

    static {
        successRates = new int[]{0, 11, 36, 51, 62, 71, 79, 85, 90, 95, 100};
        statBonuses = new int[]{0, 34, 108, 153, 187, 213, 236, 255, 271, 286, 300};
    }
    public StoneInsertPanel(int itemId, int iconId, String title) {
       
        // Frames of this sheet are picked by the item's slotIndex in paint.
        eggImage = ResourceCache.loadImage("egg.jgp");
        // paint reads this item's slotIndex and name, so the panel relies on the id being found in
        // the bag.
        this.item = AppConfig.player.findBagItem(itemId);
        this.iconId = iconId;
        this.margin = 3;
        this.padding = 5 + MapManager.screenYOffset;
        this.lineHeight = ConnectTask.lineHeight;
        // Starts one line above the screen, so the title bar begins hidden.
        this.titleY = -this.lineHeight;
        this.footerHeight = this.lineHeight * 4;
        this.headerBottom = this.padding + this.lineHeight + 5;
        // The content frame starts at the screen bottom; tick later moves it up to headerBottom.
        this.contentTop = GameView.screenHeight;
        // Example: with screenHeight 208, lineHeight 16, padding 5 and Notice.phase 0, this is
        // 208-5-16-64-15 = 108, so bodyTop is 26+108 = 134 and the footer ends at 198.
        this.contentHeight = GameView.screenHeight - this.padding - this.lineHeight - this.footerHeight - 15 - Notice.phase;
        this.bodyTop = this.headerBottom + this.contentHeight;
        this.bottomY = this.contentTop + this.contentHeight;
        // Minus binds tighter than shift, so each step is a quarter of the distance still to
        // travel; for example (5 - (-16)) >> 2 = 5.
        this.titleSlideStep = this.padding - this.titleY >> 2;
        this.contentSlideStep = this.contentTop - this.headerBottom >> 2;
        this.footerSlideStep = this.bottomY - this.bodyTop >> 2;
        this.title = title;
        this.stoneHint = new PagedText("按5键放入资质灵石\n放入更多的资质灵石可以再祝福中获得更多资质提高。", GameView.screenWidth - 15, this.footerHeight);
        this.rateHint = new PagedText("按5键放入成功率灵石\n放入更多成功率灵石可以增加祝福的成功率。", GameView.screenWidth - 15, this.footerHeight);
    }

     /**
      * The cleared flag marks that the layout is already in its final place; a loaded state resets
      * it, so the next unloaded tick snaps again before it reads keys.
      */
     public void tick() {
        super.tick();
        if (this.loaded) {
            this.cleared = false;
        } else {
            if (this.cleared) {
                this.alignLabels();
                // The chain stops at the first key code it consumes; any of codes 0, 13, 1 or 19
                // toggles the row, and only if none matched are the lower and raise keys tried.
                if (!ConnectTask.consumeKey(0, true) && !ConnectTask.consumeKey(13, true)
                        && !ConnectTask.consumeKey(1, true) && !ConnectTask.consumeKey(19, true)) {
                    if (ConnectTask.consumeKey(2, true) || ConnectTask.consumeKey(15, true)) {
                        if (this.selectedSide == 0) {
                            if (this.leftStone != null) {
                                --this.leftLevel;
                                // The level never drops below 1 while a stone is present; with no
                                // stone the key is ignored and the level is left as it is.
                                if (this.leftLevel < 1) {
                                    this.leftLevel = 1;
                                }
                            }
                        } else if (this.rightStone != null) {
                            --this.rightLevel;
                            if (this.rightLevel < 1) {
                                this.rightLevel = 1;
                            }
                        }
                    } else if (ConnectTask.consumeKey(3, true) || ConnectTask.consumeKey(17, true)) {
                        if (this.selectedSide == 0) {
                            if (this.leftStone != null) {
                                ++this.leftLevel;
                                // The level is capped first by the stone's kindId and then by 10,
                                // which is the highest index of both tables. Example: with kindId
                                // 4, pressing from 4 stays at 4.
                                if (this.leftLevel >= this.leftStone.kindId) {
                                    this.leftLevel = this.leftStone.kindId;
                                }

                                if (this.leftLevel > 10) {
                                    this.leftLevel = 10;
                                }
                            }
                        } else if (this.rightStone != null) {
                            ++this.rightLevel;
                            if (this.rightLevel >= this.rightStone.kindId) {
                                this.rightLevel = this.rightStone.kindId;
                            }

                            if (this.rightLevel > 10) {
                                this.rightLevel = 10;
                            }
                        }
                    }
                } else {
                    this.selectedSide = 1 - this.selectedSide;
                }
            } else {
                // Jumps straight to the final layout in one tick, setting every moving coordinate
                // to its resting value.
                this.bottomY = this.bodyTop;
                this.contentTop = this.headerBottom;
                this.titleY = this.padding;
                this.cleared = true;
            }

        }
    }

    /**
     * If the id is not in the bag, the slot becomes empty but rightLevel keeps its old value;
     * getRightLevel then reports -1.
     */
    public void setRightStone(int stoneId) {
        this.rightStone = AppConfig.player.findBagItem(stoneId);
        if (this.rightStone != null) {
            this.rightLevel = 1;
            // Level 1 gives a base of 11 from successRates.
            this.rightBase = successRates[this.rightLevel];
        }

    }

    public void setLeftStone(int stoneId) {
        this.leftStone = AppConfig.player.findBagItem(stoneId);
        if (this.leftStone != null) {
            this.leftLevel = 1;
            // Level 1 gives a base of 34 from statBonuses.
            this.leftBase = statBonuses[this.leftLevel];
        }

    }

    /**
     * Levels go to 0, not 1, so paint shows 0 and a 0% rate until a stone is set.
     */
    public void onEnter() {
        this.rightStone = null;
        this.leftStone = null;
        this.leftLevel = 0;
        this.rightLevel = 0;
    }

    public void paint(Graphics g) {
        this.drawInsetBox(g, -3, this.titleY, GameView.screenWidth + 6, this.lineHeight, true);
        int iconOffsetX = 3;
        if (this.iconId != -1) {
            // The title text is shifted right by the icon width plus 2 so it does not overlap the
            // icon.
            UiDrawer.uiImages.drawFrameWithAnchor(g, this.iconId, iconOffsetX, this.titleY + this.lineHeight - 2, 0, Graphics.BOTTOM | Graphics.LEFT);
            iconOffsetX += UiDrawer.uiImages.getFrameWidth(this.iconId) + 2;
        }

        UiDrawer.drawOutlinedTextDefault(g, this.title, iconOffsetX, this.titleY + ConnectTask.lineHeight - 2, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        this.drawFrame(g, this.margin, this.contentTop, GameView.screenWidth - this.margin * 2, this.contentHeight);
        this.drawFrame(g, this.margin, this.bottomY, GameView.screenWidth - this.margin * 2, this.footerHeight);
        this.eggImage.drawFrameWithAnchor(g, this.item.slotIndex, GameView.screenWidth >> 1, this.contentTop + this.contentHeight - this.lineHeight * 2 - 20, 0, Graphics.BOTTOM | Graphics.HCENTER);
        // Puts the item name 5 pixels above the top of the egg frame. The egg's bottom sits 20
        // pixels above the two stone rows, and this calculation uses 25, so the name lands 10
        // pixels above the egg's top.
        int nameY = this.contentTop + this.contentHeight - this.lineHeight * 2 - 25 - this.eggImage.getFrameHeight(this.item.slotIndex) - 5;
        UiDrawer.drawOutlinedTextDefault(g, this.item.name, GameView.screenWidth >> 1, nameY, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.HCENTER);
        int boxY = this.contentTop + this.contentHeight - this.lineHeight * 2 - 10;
        // The bar under the right row (boxY+lineHeight) takes palette 17/19 when the left row is
        // selected and 14/18 otherwise; the bar under the left row does the opposite.
        if (this.selectedSide == 0) {
            this.drawRoundedBox(g, this.margin + 4, boxY + this.lineHeight + 7, GameView.screenWidth - (this.margin + 4 << 1), 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
        } else {
            this.drawRoundedBox(g, this.margin + 4, boxY + this.lineHeight + 7, GameView.screenWidth - (this.margin + 4 << 1), 8, UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
        }

        if (this.selectedSide == 1) {
            this.drawRoundedBox(g, this.margin + 4, boxY + 7, GameView.screenWidth - (this.margin + 4 << 1), 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
        } else {
            this.drawRoundedBox(g, this.margin + 4, boxY + 7, GameView.screenWidth - (this.margin + 4 << 1), 8, UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
        }

        UiDrawer.drawText(String.valueOf(this.leftLevel), g, this.margin + 34, boxY + (this.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT, -1);
        if (this.leftStone != null) {
            this.leftStone.drawIcon(g, this.margin + 8, boxY + (this.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
        }

        // OR-ing 32 into the icon flag picks the variant used for the row that is not selected.
        UiDrawer.drawStatIcon(g, this.margin + 32, boxY + (this.lineHeight >> 1), 0 | (this.selectedSide == 0 ? 0 : 32));
        UiDrawer.drawStatIcon(g, this.margin + 48, boxY + (this.lineHeight >> 1), 2 | (this.selectedSide == 0 ? 0 : 32));
        if (this.leftStone == null) {
            UiDrawer.drawOutlinedTextDefault(g, "请放入资质灵石", this.margin + 54, boxY + this.lineHeight - 4, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
        } else {
            // The stat index is the stone's iconFrames minus 9, and it indexes both Pet.statNames
            // and the item's stats. Example: with current stat 50 at level 3, the text reads
            // "50--158" (50 + 108).
            int statIndex = this.leftStone.iconFrames - 9;
            String statName = Pet.statNames[statIndex];
            int statValue = this.item.getStat(statIndex);
            String valueText = new StringBuffer().append(statValue).append("--").append(statValue + statBonuses[this.leftLevel]).toString();
            int nameWidth = ConnectTask.font.stringWidth(statName);
            UiDrawer.drawGlyphText(g, statName, this.margin + 54, boxY + this.lineHeight - 16);
            UiDrawer.drawText(valueText, g, this.margin + 60 + nameWidth, boxY + this.lineHeight - 4, Graphics.BOTTOM | Graphics.LEFT, -1);
        }

        UiDrawer.drawText(String.valueOf(this.rightLevel), g, this.margin + 34, boxY + this.lineHeight + (this.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT, -1);
        if (this.rightStone != null) {
            this.rightStone.drawIcon(g, this.margin + 8, boxY + this.lineHeight + (this.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
        }

        UiDrawer.drawStatIcon(g, this.margin + 32, boxY + this.lineHeight + (this.lineHeight >> 1), 0 | (this.selectedSide == 1 ? 0 : 32));
        UiDrawer.drawStatIcon(g, this.margin + 48, boxY + this.lineHeight + (this.lineHeight >> 1), 2 | (this.selectedSide == 1 ? 0 : 32));
        UiDrawer.drawGlyphText(g, "成功几率 ", this.margin + 54, boxY + this.lineHeight + this.lineHeight - 16);
        // Example: right level 4 shows "62%".
        UiDrawer.drawText(new StringBuffer().append(successRates[this.rightLevel]).append("%").toString(), g, this.margin + 110, boxY + this.lineHeight + this.lineHeight - 4, Graphics.BOTTOM | Graphics.LEFT, -1);
        if (this.selectedSide == 0) {
            this.stoneHint.paintHighlighted(g, this.margin + 6, this.bottomY + 8, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
        } else {
            this.rateHint.paintHighlighted(g, this.margin + 6, this.bottomY + 8, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11]);
        }

        // Labels are drawn half a line above the footer's bottom edge.
        this.drawLabels(g, this.bottomY + this.footerHeight - (this.lineHeight >> 1));
    }

    public int getSelection() {
        return this.selectedSide;
    }

    public int getRightLevel() {
        // -1 means no success-rate stone is set, whatever rightLevel holds.
        return this.rightStone == null ? -1 : this.rightLevel;
    }

    public int getLeftLevel() {
        // -1 means no stat stone is set, so callers must check it before using the level as a
        // table index.
        return this.leftStone == null ? -1 : this.leftLevel;
    }
}
