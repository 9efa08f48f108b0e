package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * StatusPanel – RowItem that shows an NPC's picture and name together with
 * paged text and an option menu.
 */
public class StatusPanel extends RowItem {

    private int index;          /* id of the NPC shown */
    private String[] names;     /* option labels of the menu */
    private int width;
    private int height;
    private int x;
    private int y;
    private PagedText textBox;
    private Npc icon;
    private int iconOffset;
    private int gap;
    private boolean expanded = false;
    private int barMax;
    private int barWidth;
    private int barX;
    private int barY;
    private int barStep;
    private int textX;
    private int textY;
    private int titleWidth;
    private int padding;
    private String title;
    private Menu scroller;  /* option menu titled with the NPC's name */

    /* Construction */
    public StatusPanel(int index, String detailText, String[] attrNames, String[] attrValues) {
        this.index = index;
        this.names = attrNames;

        width = GameView.screenWidth - 10;
        // Starts just past the right screen edge. The first tick after loading clears moves it to
        // screenWidth - width.
        x = GameView.screenWidth;
        gap = width >> 2;

        icon = MapManager.findNpc(index);
        int iconSpace = width - 10;
        if (icon != null) {
            // With a width of 230, iconSpace is 220, and an icon 30 px wide gives 220 - 40 + 10 =
            // 190.
            iconOffset = iconSpace - (10 + icon.getSpriteWidth()) + 10;
        }

        y = MapManager.screenYOffset + 15;
        // The height is three text lines plus 10, grown to the icon height plus 10 when the icon
        // is taller.
        height = (ConnectTask.lineHeight * 3) + 10;
        if (icon != null && height < icon.getSpriteHeight()) {
            height = icon.getSpriteHeight() + 10;
        }

        title = icon == null ? "" : icon.name;
        scroller = new Menu(title, null, names, attrValues, 8);

        padding = ConnectTask.fontHeight;
        // The title width includes one padding on each side.
        titleWidth = ConnectTask.font.stringWidth(title) + (padding << 1);
        textX = x + width - titleWidth + padding;
        textY = y + height - (padding >> 1) + 1;

        textBox = new PagedText(detailText, width - 10 - (height >> 1)
                - (icon == null ? 0 : icon.getSpriteWidth() + 10), height - 10);
        // The page bar appears only when the text needs more than one page. It starts off screen
        // at -80 and slides in by barStep a tick.
        if (textBox.getPageCount() > 1) {
            expanded = true;
            barWidth = ConnectTask.fontHeight;
            barMax = 80;
            barX = -barMax;
            barY = y + height - (barWidth >> 1);
            barStep = barMax >> 2;
        }
    }

    /**
     * While loaded is set, the menu is dismissed and cleared is reset. The next unloaded tick
     * repositions the panel, and after that the page bar slides in and keys 2/15 page back and
     * 3/17 page forward.
     */
    public void tick() {
        scroller.tick();
        if (loaded) {
            scroller.loaded = true;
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
            textX = x + width - titleWidth + padding;
            cleared = true;
        }
    }

    public int getSelection() {
        return scroller.getSelection();
    }

    public void paint(Graphics g) {
        // The pill starts height px right of x, and the text is indented by half that.
        drawSelectedPill(g, x + height, y, width, height);
        if (expanded) {
            drawCountBar(g, barX, barY, barMax, barWidth, textBox.getCurrentPage() + 1, textBox.getPageCount(), 4);
        }

        int my = y + 5;
        int mx = x + 5 + (height >> 1);
        textBox.paint(g, mx, my, UiDrawer.colorPalette[11], UiDrawer.colorPalette[23]);
        if (icon != null) {
            icon.anim.drawAt(g, x + iconOffset, y + height - 7);
        }

        drawLabelBox(g, title, textX, textY, titleWidth, padding, 4);
        scroller.paint(g);
    }
}
