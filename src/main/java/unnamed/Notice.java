/*
 * Shows a queue of text notices that rise from the bottom of a band between topY and screenBottom,
 * stop for a while once they fit, and are dropped after they pass above topY. add wraps each
 * message into a PagedText and appends it; update, called once per frame, starts, moves, pauses
 * and removes notices; paintAll draws the ones that have started. All three lock the shared items
 * Vector. The pause state (startTime, timeout, frameCounter) is static, so only one pause runs for
 * the whole queue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 通知显示管理器
 * 处理游戏中的通知消息队列，支持滚动显示和自动消失
 */
public class Notice {
    // 通知区域的 Y 坐标范围
    public static int topY;
    public static int screenBottom;
    // 是否绘制全屏遮罩
    public static boolean hasBackdrop = false;
    // 文本显示宽度
    public static int textWidth;
    
    // 通知队列
    public static Vector items = new Vector();
    // 当前帧计数器
    public static int frameCounter = -1;
    public static int phase = 0;
    // 暂停展示开始的时间戳，-1 表示未暂停
    public static long startTime = -1L;
    /**
     * canShow sets this to 2000 for a notice's first pause and to 1000 for its second.
     */
    public static int timeout = 2000;  // 暂停展示时长（毫秒）
    
    // 消息标签
    public String label;
    // 消息内容
    public PagedText body;
    // 文字颜色
    public int color;
    // 文字背景色
    public int bgColor;
    // 已滚动的像素距离，-1 表示尚未开始滚动
    public int scrolled = -1;
    // 开始滚动的 Y 坐标
    public int startY;
    // 消息高度
    public int height;
    // 已暂停展示的次数
    public int pauseCount = 0;
    // 是否处于暂停展示中
    public boolean shown = false;
    
    /**
     * 添加新通知到队列
     * @param label 消息标签
     * @param content 消息内容
     * @param color 文字颜色
     * @param bgColor 文字背景色
     */
    public static void add(String label, String content, int color, int bgColor) {
        synchronized (items) {
            Notice notice = new Notice();
            notice.label = label;
            // A maxHeight of -1 keeps all lines on one page, so the whole message is drawn and its
            // height is the line count times lineHeight.
            notice.body = new PagedText(label + content, textWidth, -1);
            notice.color = color;
            notice.bgColor = bgColor;
            // Starts just below the band, and getY stays at this value until the notice begins
            // scrolling.
            notice.startY = screenBottom;
            notice.height = notice.body.getLineCount() * ConnectTask.lineHeight;
            items.addElement(notice);
        }
    }
    
    /**
     * 更新通知显示状态（每帧调用）
     * 处理通知的滚动、暂停和消失逻辑
     */
    public static void update() {
        frameCounter++;
        synchronized (items) {
            if (items.size() == 0) {
                // With an empty queue the counter goes back to -1, so the next notice is checked
                // on the frame where the counter becomes 0.
                frameCounter = -1;
            }
            
            // 暂停超时后恢复滚动
            if (startTime != -1L && System.currentTimeMillis() - startTime > timeout) {
                startTime = -1L;
                // Resetting the counter to 0 lines the next scroll-start check up with a multiple
                // of lineHeight.
                frameCounter = 0;
            }
            
            // 检查是否有通知需要暂停展示
            for (int i = 0; i < items.size(); i++) {
                Notice item = (Notice)items.elementAt(i);
                // Only one pause runs at a time. On the next update the paused notice clears shown
                // and increments pauseCount, so each notice pauses at most twice.
                if (startTime == -1L) {
                    if (item.canShow()) {
                        frameCounter = 0;
                        startTime = System.currentTimeMillis();
                    }
                } else {
                    if (item.shown) {
                        item.shown = false;
                        item.pauseCount++;
                    }
                }
            }
            
            // 更新通知的滚动位置
            for (int i = 0; i < items.size(); i++) {
                Notice item = (Notice)items.elementAt(i);
                // A notice starts only on frames that are a multiple of lineHeight, and only after
                // the previous notice's bottom edge has risen to screenBottom, so each one enters
                // behind the one before it.
                if (frameCounter % ConnectTask.lineHeight == 0 && item.scrolled == -1) {
                    if (i > 0) {
                        Notice prev = (Notice)items.elementAt(i - 1);
                        if (prev.getY() + prev.height <= screenBottom) {
                            item.scrolled = 0;
                        }
                    } else {
                        item.scrolled = 0;
                    }
                }
                // Nothing moves while a pause is running.
                if (item.scrolled != -1 && startTime == -1L) {
                    item.slide();
                }
            }
            
            // 清理已消失的通知
            Notice[] copy = new Notice[items.size()];
            items.copyInto(copy);
            for (int i = 0; i < copy.length; i++) {
                if (copy[i].isExpired()) {
                    items.removeElement(copy[i]);
                }
            }
        }
    }
    
    /**
     * 绘制所有通知
     * @param g 图形上下文
     */
    public static void paintAll(Graphics g) {
        boolean backdropDrawn = false;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Notice item = (Notice)items.elementAt(i);
                if (item.scrolled != -1) {
                    // 绘制全屏遮罩（如果启用）
                    if (hasBackdrop && !backdropDrawn) {
                        backdropDrawn = true;
                        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                        UiDrawer.fillTintedRect(g, 0x90000000, 0, topY - 4, GameView.screenWidth, GameView.screenHeight - topY + 4);
                    }
                    // Each notice is clipped to the band, so any part below screenBottom or above
                    // topY stays hidden.
                    g.setClip(0, topY, GameView.screenWidth, screenBottom - topY);
                    item.paint(g);
                }
            }
        }
    }
    
    /**
     * 绘制单个通知
     * @param g 图形上下文
     */
    public void paint(Graphics g) {
        // Drawn at x 5 with its stroke in bgColor.
        body.paintHighlighted(g, 5, this.getY(), this.color, this.bgColor);
    }
    
    /**
     * 向上滚动通知，跨行时对齐到行高
     */
    public void slide() {
        int previous = this.scrolled;
        // Moves 3 pixels per frame and snaps back to a line boundary when it crosses one. For
        // example, with lineHeight 16, a value of 14 becomes 17, which crosses into the next line,
        // so it is set to 16.
        this.scrolled += 3;
        if (previous / ConnectTask.lineHeight != this.scrolled / ConnectTask.lineHeight) {
            this.scrolled = this.scrolled / ConnectTask.lineHeight * ConnectTask.lineHeight;
        }
    }
    
    /**
     * 获取通知当前显示的 Y 坐标
     * @return Y 坐标
     */
    public int getY() {
        return this.scrolled == -1 ? this.startY : this.startY - this.scrolled;
    }
    
    /**
     * 判断通知是否应暂停滚动展示，并设置暂停时长
     * @return 是否暂停
     */
    public boolean canShow() {
        // The band height is rounded down to whole lines, and targetY is where the top ends up
        // after rising that many lines. For example, topY 50, screenBottom 200 and lineHeight 16:
        // 150 rounds down to 144 and targetY is 56.
        int flooredHeight = (screenBottom - topY) / ConnectTask.lineHeight * ConnectTask.lineHeight;
        int targetY = screenBottom - flooredHeight;
        // A first pause happens once the notice is fully inside the band or its top reaches
        // targetY. A second pause happens only for a notice taller than the rounded band, once its
        // bottom has also come into view.
        if ((this.pauseCount == 0 && (this.getY() + this.height <= screenBottom || this.getY() == targetY)) 
            || (this.pauseCount == 1 && this.getY() + this.height <= screenBottom && this.height > screenBottom - targetY)) {
            this.shown = true;
            if (this.pauseCount == 0) {
                timeout = 2000;
            } else {
                timeout = 1000;
            }
            return true;
        }
        return false;
    }
    
    /**
     * 判断通知是否已消失（完全离开可视区域）
     * @return 是否已消失
     */
    public boolean isExpired() {
        // The notice counts as gone only when its bottom edge is strictly above topY.
        return this.getY() + this.height < topY;
    }
}
