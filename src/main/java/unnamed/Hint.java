/*
 * Holds one static hint string and draws it. Its wrapped line count is measured so the block ends
 * 8 px above Notice.topY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One hint text shown over the map until key 4, 9 or 10 dismisses it (GameView.tick).
 */
public class Hint {
	public static String current = null;

	/**
	 * Draws the hint as a text block 10 px in from each side, just above the chat area.
	 */
	public static void draw(Graphics g) {
		if (current == null) {
			return;
		}
		int lines = new PagedText(current, GameView.screenWidth - 20, -1).getLineCount();
		int y = Notice.topY - 8 - ConnectTask.lineHeight * lines;
		RowItem.drawTextBlock(g, current, 10, y);
	}
}
