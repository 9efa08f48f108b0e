/*
 * Draws a non-focusable button sized to its text or, when title equals "icon", to an icon frame
 * from UiDrawer.uiImages. getPreferredSize fills in width and height unless the size hints fix
 * them. paintContent draws either the centred icon or a rounded bar along the bottom with outlined
 * text over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文字按钮
 * 自适应大小的文字按钮，支持图标显示
 */
public class TextButton extends Widget {
    private String text = "";    // 按钮文字内容
    private int iconId;          // 图标ID（当type为"icon"时使用）
    
    /**
     * 构造文字按钮
     * @param id 元素ID
     * @param parent 父元素
     * @param flags 标志位
     */
    public TextButton(String id, Widget parent, int flags) {
        super(id, parent, flags);
        this.normalColor = UiDrawer.flagColorH;
        this.focusColor = UiDrawer.flagColorH;
        this.textColor = UiDrawer.flagColorF;
        this.setFocusable(false);
    }
    
    protected void onLayout() {
    }
    
    /**
     * 设置按钮文字
     * @param text 文字内容
     */
    public void setText(String text) {
        this.text = text;
    }
    
    public void onClick() {
    }
    
    /**
     * 获取首选尺寸
     * 根据文字长度或图标尺寸自适应，添加内边距
     * @return 首选尺寸
     */
    public Size getPreferredSize() {
        if (!this.sizeHints.widthFixed) {
            if (this.title != null && this.title.equals("icon")) {
                // Padding and margins count on both sides. For example, padding 2, margin 3 and a
                // 20 px frame give 30.
                this.width = this.padding * 2 + this.horizontalMargin * 2 
                    + UiDrawer.uiImages.getFrameWidth(this.iconId);
            } else {
                this.width = this.font.stringWidth(this.text) 
                    + this.padding * 2 + this.horizontalMargin * 2;
            }
        }
        if (!this.sizeHints.heightFixed) {
            // The height ignores the icon and always uses one font line plus padding and margins.
            this.height = ConnectTask.fontHeight + this.padding * 2 + this.verticalMargin * 2;
        }
        return new Size(this.width, this.height);
    }
    
    /**
     * 绘制按钮内容
     * @param g 图形上下文
     * @param parentX 父容器X
     * @param parentY 父容器Y
     */
    protected void paintContent(Graphics g, int parentX, int parentY) {
        int x = this.posX + parentX;
        int y = this.posY + parentY;
        if (this.title != null && this.title.equals("icon")) {
            g.setClip(x, y, this.width, this.height);
            // The iconId frame is drawn centred in the button.
            UiDrawer.uiImages.drawFrameWithAnchor(g, this.iconId, x + (this.width >> 1), y + (this.height >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.setClip(x, y, this.width, this.height);
            // The bar is 8 px tall, sits 2 px above the bottom edge and is inset 1 px on each
            // side.
            RowItem.drawRoundedBox(g, x + 1, y + this.height - 10, this.width - 2, 8, UiDrawer.colorPalette[0x11], UiDrawer.colorPalette[0x13]);
            g.setColor(this.textColor);
            // The text's bottom is anchored 5 px above the button's bottom, after the left padding
            // and margin plus 1.
            UiDrawer.drawOutlinedTextDefault(g, this.text, x + this.padding + this.horizontalMargin + 1, y + this.height - 5, this.textColor, UiDrawer.colorPalette[0xB], Graphics.LEFT | Graphics.BOTTOM);
        }
    }
    
    /**
     * 设置图标ID
     * @param iconId 图标ID
     */
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
