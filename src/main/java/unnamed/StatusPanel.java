package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * StatusPanel – RowItem that shows an NPC's picture and name together with
 * paged text and an option menu.
 */
public class StatusPanel extends RowItem {

    private int npcId;          /* id of the NPC shown */
    private String[] optionLabels;     /* option labels of the menu */
    private int width;
    private int height;
    private int x;
    private int y;
    private PagedText textBox;
    private Npc npc;
    private int iconOffset;
    private int gap;
    private boolean expanded = false;
    private int barLength;
    private int barHeight;
    private int barX;
    private int barY;
    private int barStep;
    private int titleX;
    private int titleY;
    private int titleWidth;
    private int padding;
    private String title;
    private Menu menu;  /* option menu titled with the NPC's name */

    /* Construction */
    public StatusPanel(int npcId, String detailText, String[] optionLabels, String[] optionKeys) {
        this.npcId = npcId;
        this.optionLabels = optionLabels;

        width = GameView.screenWidth - 10;
        // Starts just past the right screen edge. The first tick after loading clears moves it to
        // screenWidth - width.
        x = GameView.screenWidth;
        gap = width >> 2;

        npc = MapManager.findNpc(npcId);
        int iconSpace = width - 10;
        if (npc != null) {
            // With a width of 230, iconSpace is 220, and an icon 30 px wide gives 220 - 40 + 10 =
            // 190.
            iconOffset = iconSpace - (10 + npc.getSpriteWidth()) + 10;
        }

        y = MapManager.screenYOffset + 15;
        // The height is three text lines plus 10, grown to the icon height plus 10 when the icon
        // is taller.
        height = (ConnectTask.lineHeight * 3) + 10;
        if (npc != null && height < npc.getSpriteHeight()) {
            height = npc.getSpriteHeight() + 10;
        }

        title = npc == null ? "" : npc.name;
        menu = new Menu(title, null, optionLabels, optionKeys, 8);

        padding = ConnectTask.fontHeight;
        // The title width includes one padding on each side.
        titleWidth = ConnectTask.font.stringWidth(title) + (padding << 1);
        titleX = x + width - titleWidth + padding;
        titleY = y + height - (padding >> 1) + 1;

        textBox = new PagedText(detailText, width - 10 - (height >> 1)
                - (npc == null ? 0 : npc.getSpriteWidth() + 10), height - 10);
        // The page bar appears only when the text needs more than one page. It starts off screen
        // at -80 and slides in by barStep a tick.
        if (textBox.getPageCount() > 1) {
            expanded = true;
            barHeight = ConnectTask.fontHeight;
            barLength = 80;
            barX = -barLength;
            barY = y + height - (barHeight >> 1);
            barStep = barLength >> 2;
        }
    }

    /**
     * While loaded is set, the menu is dismissed and cleared is reset. The next unloaded tick
     * repositions the panel, and after that the page bar slides in and keys 2/15 page back and
     * 3/17 page forward.
     */
    public void tick() {
        menu.tick();
        if (loaded) {
            menu.loaded = true;
        }

        if (loaded) {
            cleared = false;
        } else if (cleared) {
            if (barX < 0) {
                barX += barStep;
            }
            if (ConnectTask.consumeKey(2, true) || ConnectTask.consumeKey(15, true)) {
                textBox.previousPage();
            } else if (ConnectTask.consumeKey(3, true) || ConnectTask.consumeKey(17, true)) {
                textBox.nextPage();
            }
        } else {
            x = GameView.screenWidth - width;
            titleX = x + width - titleWidth + padding;
            cleared = true;
        }
    }

    public int getSelection() {
        return menu.getSelection();
    }

    public void paint(Graphics g) {
        // The pill starts height px right of x, and the text is indented by half that.
        drawSelectedPill(g, x + height, y, width, height);
        if (expanded) {
            drawCountBar(g, barX, barY, barLength, barHeight, textBox.getCurrentPage() + 1, textBox.getPageCount(), 4);
        }

        int bodyY = y + 5;
        int bodyX = x + 5 + (height >> 1);
        textBox.paint(g, bodyX, bodyY, UiDrawer.colorPalette[11], UiDrawer.colorPalette[23]);
        if (npc != null) {
            npc.anim.drawAt(g, x + iconOffset, y + height - 7);
        }

        drawLabelBox(g, title, titleX, titleY, titleWidth, padding, 4);
        menu.paint(g);
    }
}
