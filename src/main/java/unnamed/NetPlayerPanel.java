/*
 * Builds a profile view of the player that MapManager.findNetPlayer returns for the given id. The
 * constructor works out every layout number once from the screen size, line height and
 * Notice.phase. tick uses the loaded and cleared flags from RowItem to move the frames to their
 * resting y once, and afterwards keeps the pet details ticking. paint draws the frames and name
 * tabs on every call but the inner rows only after cleared is set. Each row is a rounded box sized
 * from measured text, and values still marked -1, null or empty are painted as a loading string.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a net player's level, rank and win/loss record in the top frame and the "参战灵兽" entry in
 * the bottom frame. The top frame starts fully above the screen and the bottom frame starts at the
 * screen's bottom edge.
 */
public class NetPlayerPanel extends RowItem {
    private PlayerState player;
    private int topY; // 顶部背景 y
    /**
     * Height of the top frame. It fills the screen down to the footer, less the padding,
     * Notice.phase and half a line.
     */
    private int panelHeight;
    private int bottomY;
    private int footerHeight; // 底部背景 高
    private int padding; // 上下内边距
    private int middleY;
    private int spacingTop;
    private int spacingBottom;
    /**
     * A 3 px margin on each side, matching panelWidth = screenWidth - 6.
     */
    private int startX;
    private int panelWidth;
    /**
     * Sheet whose frame paint picks by pet attribute 52 for the race row.
     */
    private SpriteSheet petIcons = ResourceCache.loadImage("petIcons.jgp");

    public NetPlayerPanel(int playerId) {
        this.player = MapManager.findNetPlayer(playerId);
        this.padding = 5 + MapManager.screenYOffset; //上下边完整 内边 间隔
        this.footerHeight = ConnectTask.lineHeight * 4; //底部 高
        // For example, screenHeight 320, screenYOffset 0, lineHeight 16 and phase 20 give padding
        // 5, footer 64 and panelHeight 320-5-20-64-8 = 223.
        this.panelHeight = GameView.screenHeight - this.padding - Notice.phase - this.footerHeight - (ConnectTask.lineHeight >> 1);  // 屏幕 高-内边 -显示  -底部 -半行高
        // Resting y of the bottom frame, directly below the top panel.
        this.middleY = this.padding + this.panelHeight; // 内边+高
        // Starting at minus the panel height puts the top frame's bottom edge at y 0, just off
        // screen.
        this.topY = -this.panelHeight;
        this.bottomY = GameView.screenHeight; // 初始等于屏幕高
        // One third of each frame's travel from its start to its resting y. With the numbers
        // above, (5+223)/3 = 76.
        this.spacingTop = (this.padding - this.topY) / 3;
        // With the numbers above, the footer rests at y 228, so spacingBottom is (320 - 228) / 3 =
        // 30.
        this.spacingBottom = (this.bottomY - this.middleY) / 3;
        this.startX = 3;
        this.panelWidth = GameView.screenWidth - 6; // 左右一点距离
    }

    /**
     * While loaded, cleared is reset. The first tick after loading ends snaps both frames to their
     * resting y; later ticks refresh petDetails and realign labels.
     */
    public void tick() {
        super.tick();
        if (this.loaded) {
            this.cleared = false;
        } else {
            if (this.cleared) {
                // petDetails.tick and alignLabels run only in this settled state, never on the
                // tick that snaps the frames.
                this.player.petDetails.tick();
                this.alignLabels();
            } else {
                // 首次展开：将上下面板移到最终位置
                this.topY = this.padding;
                this.bottomY = this.middleY;
                this.cleared = true;
            }
        }


    }

    /**
     * Frames and name tabs are drawn on every call, even while the frames are still at their
     * off-screen start positions.
     */
    public void paint(Graphics g) {
        int levelLabelW;
        drawFrame(g, this.startX, this.topY, this.panelWidth, this.panelHeight);
        drawFrame(g, this.startX, this.bottomY, this.panelWidth, this.footerHeight);
        // The name tab straddles the frame's corner, one line left of the frame and half a line
        // above it. Its width is the text width plus one line plus 10.
        drawLabelBox(g, " " + this.player.name, this.startX - ConnectTask.lineHeight, this.topY - (ConnectTask.lineHeight >> 1), ConnectTask.font.stringWidth(" " + this.player.name) + ConnectTask.lineHeight + 10, ConnectTask.lineHeight, 8);
        drawLabelBox(g, " 参战灵兽", this.startX - ConnectTask.lineHeight, this.bottomY - (ConnectTask.lineHeight >> 1) - 3, ConnectTask.font.stringWidth(" 参战灵兽") + ConnectTask.lineHeight + 10, ConnectTask.lineHeight, 8);
        // Contents appear only after tick has snapped the frames. Before that, only the frames and
        // tabs are drawn.
        if (this.cleared) {
            // spriteX is reused below for the win-rate text, the bar and the pet sprite.
            int spriteX = this.startX + 5;
            // Same baseline as the win/loss row (y2).
            player.anim.drawAt(g, spriteX, this.topY + this.player.getSpriteHeight() + 15);
            // The text column begins 10 px past the player sprite's width.
            int textX = this.startX + 10 + this.player.getSpriteWidth();

            // Each row's box starts 5 px above the row's bottom baseline, and its text starts 5 px
            // in from the box's left edge.
            int y1 = this.topY + 15;
            String levelLabel = "等级 ";
            levelLabelW = ConnectTask.font.stringWidth(levelLabel);
            // The box fits the label plus the digits of player.playerLevel plus 10 px of padding.
            drawRoundedBox(g, textX, y1 + ConnectTask.lineHeight - 5, levelLabelW + UiDrawer.measureText(String.valueOf(this.player.playerLevel)) + 10, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawOutlinedTextDefault(g, levelLabel, textX + 5, y1 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
            UiDrawer.drawTextAligned(String.valueOf(this.player.playerLevel), g, textX + 5 + levelLabelW, y1 + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);

            y1 += ConnectTask.lineHeight;
            String rankLabel = "军衔 ";
            String rankText;
            // A null label shows the loading text. Once the label arrives, the box widens to fit
            // it.
            if (this.player.label == null) {
                rankText = rankLabel + "读取中...";
            } else {
                rankText = rankLabel + this.player.label;
            }
            // For example, a rank text measuring 60 px gives a 70 px box, and the rank image
            // starts at textX + 80.
            int rankTextW = ConnectTask.font.stringWidth(rankText) + 10;
            drawRoundedBox(g, textX, y1 + ConnectTask.lineHeight - 5, rankTextW, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawOutlinedTextDefault(g, rankText, textX + 5, y1 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
            // rank selects a rank frame counted from 1; 0 or less draws no image.
            if (this.player.rank > 0) {
                UiDrawer.rankImages.drawFrameWithAnchor(g, this.player.rank - 1, textX + rankTextW + 10, y1 + ConnectTask.lineHeight + 5, 0, Graphics.BOTTOM | Graphics.LEFT);
            }

            int y2 = this.topY + this.player.getSpriteHeight() + 15;
            int winLabelX = this.startX + 5;
            // Unlike the level and rank rows, the win and loss boxes add a fixed 50 px after the
            // label to leave room for the number drawn separately.
            String winText = "胜 ";
            // -1 means the win count has not arrived yet.
            if (this.player.wins == -1)
                winText += "读取中...";
            int winTextW = ConnectTask.font.stringWidth(winText);
            drawRoundedBox(g, winLabelX, y2 + ConnectTask.lineHeight - 5, winTextW + 50, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawOutlinedTextDefault(g, winText, winLabelX + 5, y2 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
            if (this.player.wins != -1) {
                UiDrawer.drawTextAligned(String.valueOf(this.player.wins), g, winLabelX + 5 + winTextW, y2 + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
            }
            // The loss box starts half a panel width plus 5 px to the right.
            winLabelX += (this.panelWidth >> 1) + 5;
            String loseText = "败 ";
            if (this.player.losses == -1) {
                loseText += "读取中...";
            }
            int loseTextW = ConnectTask.font.stringWidth(loseText);
            drawRoundedBox(g, winLabelX, y2 + ConnectTask.lineHeight - 5, loseTextW + 50, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawOutlinedTextDefault(g, loseText, winLabelX + 5, y2 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
            if (this.player.losses != -1) {
                UiDrawer.drawTextAligned(String.valueOf(this.player.losses), g, winLabelX + 5 + loseTextW, y2 + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
            }
            y2 += ConnectTask.lineHeight + 5;
            int totalGames = this.player.losses + this.player.wins;
            int winRate = 0;
            // Guards against division by zero when no games are counted, and stays 0 while either
            // count is still loading (-1). The percentage truncates: 7 wins and 3 losses give 70.
            if (totalGames != 0 && this.player.wins != -1 && this.player.losses != -1) {
                winRate = this.player.wins * 100 / totalGames;
            }
            UiDrawer.drawOutlinedTextDefault(g, "获胜率 " + winRate + '%', spriteX + 5, y2 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);

            y2 += ConnectTask.lineHeight + 3;
            g.setColor(0x2838);
            // The 101 px outline leaves a 100 px interior, so the fill width in pixels equals
            // winRate.
            g.drawRect(spriteX, y2 + 3, 101, 7);
            if (winRate > 0) {
                g.setColor(0xe8a090);
                // The fill starts one pixel inside the outline and one below its top edge, so the
                // 6 px bar sits inside the 7 px outline.
                g.fillRect(spriteX + 1, y2 + 4, winRate, 6);
            }

            // The icon is requested only when no load is pending and an id exists (-1 means none).
            if (!this.player.petDetails.forceVisible && this.player.petDetails.getImageKey() != -1)
                ResourceCache.requestImage(this.player.petDetails.getImageKey(), this.player.petDetails);

            // The pet sprite is drawn a fixed 60 px below the bottom frame's top, whatever the row
            // positions.
            this.player.petDetails.anim.drawAt(g, spriteX, this.bottomY + 60);
            // The pet rows' text column is measured from the pet sprite's width, not from the
            // player's.
            int textX2 = this.startX + this.player.petDetails.getSpriteWidth() + 10;
            int y3 = this.bottomY + 5;
            String nameLabel = "名称 ";
            String nameText;
            // A null or empty name shows the loading text.
            if (this.player.petDetails.name != null && !this.player.petDetails.name.equals("")) {
                nameText = nameLabel + this.player.petDetails.name;
            } else {
                nameText = nameLabel + "读取中...";
            }
            int nameTextW = ConnectTask.font.stringWidth(nameText);
            drawRoundedBox(g, textX2, y3 + ConnectTask.lineHeight - 5, nameTextW + 10, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawOutlinedTextDefault(g, nameText, textX2 + 5, y3 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);

            y3 += ConnectTask.lineHeight + 5;
            String genderText = "性别 ";
            int genderTextW = ConnectTask.font.stringWidth(genderText);
            // The gender and race boxes are the label width plus 20 px, which leaves room for the
            // icon drawn at the label's end.
            drawRoundedBox(g, textX2, y3 + ConnectTask.lineHeight - 5, genderTextW + 20, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawOutlinedTextDefault(g, genderText, textX2 + 5, y3 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
            // actionFlag 0 selects uiImages frame 42; any other value selects 41.
            int gender = this.player.petDetails.sex == 0 ? 42 : 41;
            UiDrawer.uiImages.drawFrameWithAnchor(g, gender, textX2 + genderTextW, y3 + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT);


            // The race box starts 25 px past the gender label, 5 px beyond the end of the gender
            // box.
            textX2 += genderTextW + 25;
            String raceText = "种族 ";
            int raceTextW = ConnectTask.font.stringWidth(raceText);
            drawRoundedBox(g, textX2, y3 + ConnectTask.lineHeight - 5, raceTextW + 20, 8, UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
            UiDrawer.drawOutlinedTextDefault(g, raceText, textX2 + 5, y3 + ConnectTask.lineHeight, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
            this.petIcons.drawFrameWithAnchor(g, this.player.petDetails.getAttr((byte) 52), textX2 + raceTextW, y3 + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT);

            // Every item in the stat line is drawn with its bottom at rowY + lineHeight, one line
            // below the gender and race row.
            int rowY = y3 + ConnectTask.lineHeight;

            int colX1 = this.startX + this.player.petDetails.getSpriteWidth() + 15;
            int levelIcon = 32;
            UiDrawer.uiImages.drawFrameWithAnchor(g, levelIcon, colX1, rowY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT);
            // 18 px is the fixed gap reserved for the frame-32 icon before the attack value.
            colX1 += 18;
            UiDrawer.drawTextAligned(String.valueOf(this.player.attack), g, colX1, rowY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);

            colX1 += UiDrawer.measureText(String.valueOf(this.player.attack)) + 3;
            // The fusion count follows with a leading plus, such as "+3", 3 px after the attack
            // number.
            String content = "+" + this.player.petDetails.fusionCount;
            UiDrawer.drawTextAligned(content, g, colX1, rowY + ConnectTask.lineHeight, 0, Graphics.BOTTOM | Graphics.LEFT, -1);
            colX1 += UiDrawer.measureText(content) + 3;
            int readAttr = this.player.petDetails.getAttr((byte) 58);
            // Each copy moves right by frame 43's width, so the row spans (readAttr + 2) frame
            // widths.
            int width = UiDrawer.uiImages.getFrameWidth(43);
            // Draws readAttr+2 copies of frame 43, because i runs through readAttr+1 inclusive.
            // For example, readAttr 3 draws 5 copies. Odd copies pass 2 instead of 0.
            for (int i = 0; i <= readAttr + 1; i++) {
                int transform = 0;
                if (i % 2 != 0)
                    transform = 2;
                UiDrawer.uiImages.drawFrameWithAnchor(g, 43, colX1, rowY + ConnectTask.lineHeight, transform, Graphics.BOTTOM | Graphics.LEFT);
                colX1 += width;
            }

            // The labels sit half a line above the footer frame's bottom edge.
            int labelY = this.bottomY + this.footerHeight - (ConnectTask.lineHeight >> 1);
            // RowItem's labels are painted last, so they sit on top of the pet rows.
            this.drawLabels(g, labelY);
        }
    }
}
