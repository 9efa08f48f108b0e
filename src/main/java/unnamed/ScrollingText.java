/*
 * Draws one line of text that may be wider than its box through a one-line clip, shifted by an
 * offset that scroll moves left by the step on each call. paint restores a full-screen clip
 * afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingText {
	private String text;
	private int clipWidth;
	private int scrollStep;
	private int scrollOffset;
	private int textWidth;

	public ScrollingText(String text, int width, int step) {
		this.text = text;
		this.clipWidth = width;
		this.scrollStep = step;
		this.scrollOffset = 0;
		this.textWidth = ConnectTask.font.stringWidth(text);
	}

	public void paint(Graphics g, int x, int y, int textColor, int outlineColor, int mode) {
		int clipLeft = x;
		int clipTop = y;
		int width = this.clipWidth;
		// bottom-anchored text: move the clip up by one line
		if ((mode & Graphics.BOTTOM) != 0) {
			clipTop -= ConnectTask.lineHeight - 1;
		}

		g.setClip(clipLeft, clipTop, width, ConnectTask.lineHeight);
		UiDrawer.drawOutlinedTextDefault(g, this.text, x + this.scrollOffset + 2, y, textColor, outlineColor, mode);
		g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	public void paint(Graphics g, int x, int y, int textColor, int outlineColor) {
		this.paint(g, x, y, textColor, outlineColor, Graphics.TOP | Graphics.LEFT);
	}

	public void scroll() {
		// Text narrower than the box never moves. Once the text's right end passes the box's
		// middle, the offset jumps to half the width: with box 100, text 160 and step 2 the offset
		// reaches -112, where -112 + 160 = 48 < 50, so it becomes 50.
		if (this.textWidth < this.clipWidth) {
			return;
		}

		this.scrollOffset -= this.scrollStep;
		if (this.scrollOffset + this.textWidth < this.clipWidth >> 1) {
			this.scrollOffset = this.clipWidth >> 1;
		}

	}

	public void resetScroll() {
		this.scrollOffset = 0;
	}

	public String getText() {
		return this.text;
	}
}
