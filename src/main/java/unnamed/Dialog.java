/*
 * Shows a boxed message with an optional icon, a scrolling one-line label, body text split into
 * pages, and up to three selectable options. The constructors measure the text and place the box
 * in the clip area by percentage. The caller sets a mode, timeout or listener, then calls update()
 * each frame and paint() to draw. update() takes keys from ConnectTask to turn pages, move the
 * selection or dismiss. Once dismissed, the caller reads isDismissed(), selectedIndex and
 * optionValues, and the listener gets setResult(0).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Dialog {
	/**
	 * Starts as the shared ConnectTask font and is replaced only by a non-null customFont, yet
	 * text widths are still measured with ConnectTask.font.
	 */
	private Font font = ConnectTask.font;
	private String title = null;
	private ScrollingText label;
	/**
	 * Set once the offsets run past the box; after that update() stops stepping them.
	 */
	private boolean movedOut = false;

	private int iconIndex = -1;

	/**
	 * One third of the box width, added to offsetX on each update until movedOut is set.
	 */
	private int dragStepX = 0;

	private int dragStepY = 0;

	private int offsetX = 0;

	private int offsetY = 0;

	private PagedText model;

	private int baseX;

	private int baseY;

	private int width;

	private int height;

	/**
	 * The rows requested, clamped to the number of wrapped lines in the body text.
	 */
	private int visibleRows;

	private int scrollOffset;

	private byte style;

	/**
	 * In MODE_IDLE, confirming on the last page does not dismiss; MODE_ACTIVE closes on any held
	 * key; MODE_CLOSABLE closes on key 10 and paints a close pill.
	 */
	private static int MODE_IDLE = 0;

	private static int MODE_ACTIVE = 1;

	private static int MODE_CLOSABLE = 2;

	/**
	 * When true, every frame update() processes ends with ConnectTask.resetKeys();
	 * disableCloseOnExit() turns this off.
	 */
	private boolean closeOnExit = true;

	private boolean dismissed;

	public int mode = MODE_IDLE;

	/**
	 * An absolute time in milliseconds; 0 means no timeout.
	 */
	private long timeoutAt;

	private ScriptInterpreter listener;

	public static int paddingX = 5;

	public static int paddingY = 5;

	public boolean enabled = true;

	public boolean scrollable = false;

	public Updatable callback;

	/**
	 * Index into optionValues, not a bit value; it starts on the last option.
	 */
	public byte selectedIndex = 0;

	/**
	 * One bit value (1, 2 or 4) per option. Null for plain message dialogs, and then update()
	 * pages the text instead of moving a selection.
	 */
	public byte[] optionValues;

	public String[] optionLabels;

	/**
	 * Total width of the option row, used to center it under the box.
	 */
	public int contentWidth;

	public int optionX;

	public int gap;

	public int optionY;

	public String caption;

	public static final String[] DEFAULT_LABELS = { "是", "否", "取消" };

	public Dialog(String labelText, int iconIndex, String caption,
			int xPercent, int yPercent, int rows, int boxWidth,
			int rowHeight, Font customFont, byte optionMask,
			String[] labels) {
		// The chained constructor runs before optionValues exists, so its baseX and baseY leave
		// out the option row and are computed again below.
		this(caption, xPercent, yPercent, rows, boxWidth, rowHeight,
				customFont);
		this.iconIndex = iconIndex;
		this.caption = caption;
		// Uses the width the chained constructor may already have shrunk to fit single-line text.
		int labelWidth = this.width - paddingX;

		if (this.iconIndex != -1)
			labelWidth -= ((UiDrawer.uiImages.getFrameWidth(this.iconIndex) + 2) << 1);
		this.label = new ScrollingText(labelText, labelWidth, 2);
		int optionCount = countOptions(optionMask);

		this.optionValues = new byte[optionCount];
		this.optionLabels = new String[optionCount];
		int filled = 0;
		this.contentWidth = 0;
		// each set bit of the mask adds one option
		for (int index = 0; index < 3; index++) {
			if ((optionMask >> index & 1) == 0)
				continue;
			// Mask 0x5 gives optionValues {1, 4}. Caller labels are taken by fill position, and
			// the defaults by bit position.
			this.optionValues[filled] = ((byte) (1 << index));

			if ((labels == null)
					|| (filled >= labels.length))
				this.optionLabels[filled] = DEFAULT_LABELS[index];
			else
				this.optionLabels[filled] = labels[filled];
			this.contentWidth += ConnectTask.font
					.stringWidth(this.optionLabels[filled]);
			filled++;
		}
		// After the first loop contentWidth is the sum of the label widths; this raises it to at
		// least the widest single option (label width + 10, never under 35). Two 24-pixel labels
		// sum to 48, and 35 < 48 keeps 48.
		for (int index = 0; index < this.optionLabels.length; index++) {
			int optionWidth = font.stringWidth(this.optionLabels[index]) + 10;

			if (optionWidth < 35)
				optionWidth = 35;

			if (optionWidth > this.contentWidth)
				this.contentWidth = optionWidth;
		}
		this.baseX = ((ConnectTask.clipW - getWidth()) * xPercent / 100);
		this.baseY = ((ConnectTask.clipH - computeHeight()) * yPercent / 100);
		this.gap = 5;
		// Adds the spacing paint() puts between options: two options add (5+12)*1 = 17, so 48
		// becomes 65.
		this.contentWidth += (this.gap + 12) * (optionCount - 1);
		// Shift binds looser than minus, so this is half of (width - contentWidth), which centers
		// the option row in the box.
		this.optionX = ((this.width - this.contentWidth >> 1) + this.baseX);
		// Places the option row just above the bottom edge of the body, which computeHeight() now
		// sizes to include the option line.
		this.optionY = (ConnectTask.clipY + this.baseY + computeHeight() - 2);

		this.selectedIndex = ((byte) (optionCount - 1));
	}

	/**
	 * Only the low three bits count: 0x7 gives 3 and 0x8 gives 0.
	 */
	public int countOptions(byte optionMask) {
		int count = 0;
		if ((optionMask & 0x1) != 0)
			count++;
		if ((optionMask & 0x2) != 0)
			count++;
		if ((optionMask & 0x4) != 0)
			count++;
		return count;
	}

	public Dialog(String caption, int xPercent, int yPercent,
			int rows, int boxWidth, int rowHeight, Font customFont) {
		// With a null caption every field stays at its default and model stays null.
		if (caption == null)
			return;
		this.caption = caption;
		if (customFont != null)
			this.font = customFont;
		this.width = boxWidth;
		this.height = rowHeight;
		this.scrollOffset = 0;
		// The text wraps to the box width minus padding on both sides, and a page holds rows *
		// rowHeight pixels.
		this.model = new PagedText(caption, boxWidth - (paddingX << 1),
				rowHeight * rows);
		// A single line shrinks the box to fit the text: a 60-pixel line gives 60 + 10 + 10 = 80.
		if (this.model.getLineCount() == 1) {
			this.width = (ConnectTask.font.stringWidth(this.model.lines[0])
					+ (paddingX << 1) + 10);
		}
		if (rows > this.model.getLineCount()) {
			rows = this.model.getLineCount();
		}
		this.visibleRows = rows;
		// Places the box within the space left over in the clip area: clipW 240, width 80 and
		// xPercent 50 give 80.
		this.baseX = ((ConnectTask.clipW - getWidth()) * xPercent / 100);
		this.baseY = ((ConnectTask.clipH - computeHeight()) * yPercent / 100);
		this.style = 0;
		this.dragStepX = (boxWidth / 3);
		// The step is a third of the distance that sets movedOut, so the box moves out after about
		// four updates. The test uses >, so three steps of exactly a third only reach the limit
		// and do not pass it.
		this.dragStepY = ((computeHeight() + this.height) / 3);
	}

	/**
	 * Same as the seven-argument constructor, but it also builds the label at the full box width
	 * minus one padding, with no room taken for the icon.
	 */
	public Dialog(String labelText, int iconIndex, String caption,
			int xPercent, int yPercent, int rows, int boxWidth,
			int rowHeight, Font customFont) {
		if (caption == null)
			return;
		this.caption = caption;
		if (customFont != null) {
			this.font = customFont;
		}
		int labelWidth = boxWidth - paddingX;
		this.label = new ScrollingText(labelText, labelWidth, 2);
		this.iconIndex = iconIndex;
		this.width = boxWidth;
		this.height = rowHeight;
		this.scrollOffset = 0;
		this.model = new PagedText(caption, boxWidth - (paddingX << 1),
				rowHeight * rows);
		if (this.model.getLineCount() == 1) {
			this.width = (ConnectTask.font.stringWidth(this.model.lines[0])
					+ (paddingX << 1) + 10);
		}
		if (rows > this.model.getLineCount()) {
			rows = this.model.getLineCount();
		}
		this.visibleRows = rows;
		this.baseX = ((ConnectTask.clipW - getWidth()) * xPercent / 100);
		this.baseY = ((ConnectTask.clipH - computeHeight()) * yPercent / 100);
		this.style = 0;
		this.dragStepX = (boxWidth / 3);
		this.dragStepY = ((computeHeight() + this.height) / 3);
	}

	public String getLabelText() {
		return this.label == null ? null : this.label.getText();
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	private int getWidth() {
		return this.width;
	}

	private int computeHeight() {
		// Three rows of 16 pixels with paddingY 5 give 53, plus one lineHeight when options exist.
		int total = this.height * this.visibleRows + paddingY;

		if (this.optionValues != null) {
			total += ConnectTask.lineHeight;
		}

		return total;
	}

	public void update() {
		// Steps the box offset while it is neither moved out nor dismissed. Negative offsets
		// dismiss the dialog directly.
		if ((!this.movedOut) && (!this.dismissed)) {
			this.offsetX += this.dragStepX;
			this.offsetY += this.dragStepY;
			if ((this.offsetX > this.width)
					|| (this.offsetY > computeHeight() + this.height)) {
				this.movedOut = true;
			} else if ((this.offsetX < 0) || (this.offsetY < 0)) {
				dismiss();
			}
		}

		// Returns before the try, so a dismissed dialog neither reads keys nor resets them.
		if (this.dismissed) {
			return;
		}

		try {
			if ((this.timeoutAt != 0L)
					&& (System.currentTimeMillis() > this.timeoutAt)) {
				close();
				return;
			}

			if (this.enabled) {
				// Message mode: keys 2/15 page back, keys 3/17 page forward, and keys 16/4/9
				// confirm. Confirm dismisses only on the last page outside MODE_IDLE; otherwise it
				// pages forward.
				if (this.optionValues == null) {
					if ((ConnectTask.consumeKey(2, true))
							|| (ConnectTask.consumeKey(15, true))) {

						this.model.previousPage();
						if (this.callback != null) {
							this.callback.interact(2);
						}

					} else if ((ConnectTask.consumeKey(3, true))
							|| (ConnectTask.consumeKey(17, true))) {

						this.model.nextPage();
						if (this.callback != null) {
							this.callback.interact(3);
						}

					} else if ((ConnectTask.consumeKey(16, true))
							|| (ConnectTask.consumeKey(4, true))
							|| (ConnectTask.consumeKey(9, true))) {

						if ((this.model.getCurrentPage() == this.model
								.getPageCount() - 1)
								&& (this.mode != MODE_IDLE))
							dismiss();
						else {
							this.model.nextPage();
						}
					}

				}

				// keys 0 and 1 are consumed without further effect
				if ((ConnectTask.consumeKey(0, true))
						|| (ConnectTask.consumeKey(1, true))) {
				}
			}
			// Option mode: keys 2/15 and 3/17 move the selection with wraparound. With three
			// options, moving back from 0 lands on 2.
			if (this.optionValues != null) {
				if ((ConnectTask.consumeKey(2, true))
						|| (ConnectTask.consumeKey(15, true))) {
					this.selectedIndex = ((byte) (this.selectedIndex - 1));
					if (this.selectedIndex < 0)
						this.selectedIndex = ((byte) (this.optionValues.length - 1));
				} else if ((ConnectTask.consumeKey(3, true))
						|| (ConnectTask.consumeKey(17, true))) {
					this.selectedIndex = ((byte) (this.selectedIndex + 1));
					if (this.selectedIndex >= this.optionValues.length) {
						this.selectedIndex = 0;
					}

				}

				// Key 9 keeps the current selection.
				if (ConnectTask.consumeKey(9, true)) {
					if (this.callback != null)
						this.callback.interact(9);
					dismiss();
				}

				if (ConnectTask.consumeKey(10, true)) {
					if (this.callback != null)
						this.callback.interact(10);
					// Key 10 forces the selection to the last option before dismissing, the same
					// option the constructor selects by default.
					this.selectedIndex = ((byte) (this.optionValues.length - 1));
					dismiss();
				}

				if ((ConnectTask.consumeKey(4, true))
						|| (ConnectTask.consumeKey(16, true))) {
					// Unlike key 9, this dismisses before telling the callback.
					dismiss();
					if (this.callback != null) {
						this.callback.interact(4);
					}
				}

			}

			// Runs after either branch above whenever a callback is set; key 9 here also calls
			// close().
			if (this.callback != null) {
				if ((ConnectTask.consumeKey(4, true))
						|| (ConnectTask.consumeKey(16, true)))
					this.callback.interact(4);
				if (ConnectTask.consumeKey(9, true)) {
					this.callback.interact(9);
					close();
				}
			}

			if ((this.mode == MODE_ACTIVE)
					&& (ConnectTask.hasHeldKeys())) {
				close();
				return;
			}
			if ((this.mode == MODE_CLOSABLE)
					&& (ConnectTask.consumeKey(10, true))) {
				if (this.callback != null)
					this.callback.interact(10);
				close();
				return;
			}
			// The label scrolls only on frames that reach here without returning early.
			if (this.label != null)
				this.label.scroll();
		} finally {
			// Runs on the early returns inside the try as well.
			if (this.closeOnExit)
				ConnectTask.resetKeys();
		}
	}

	public void paint(Graphics graphics) {
		graphics.setFont(this.font);
		ConnectTask.applyClip(graphics);
		int x = ConnectTask.clipX + this.baseX;
		int y = ConnectTask.clipY + this.baseY;

		int bodyHeight = computeHeight();
		// Adds half a row under the text for the page counter.
		if (this.model.getPageCount() > 1)
			bodyHeight += (this.height >> 1);

		graphics.setClip(0, 0, GameView.screenWidth,
				GameView.screenHeight);

		// The bubble's extra this.height is the header row that holds the label.
		RowItem.drawBubbleDefault(graphics, x, y, this.width, bodyHeight + this.height,
				UiDrawer.colorPalette[16],
				UiDrawer.colorPalette[20],
				UiDrawer.colorPalette[12], 0);
		int labelX = x + paddingX;

		if (this.iconIndex != -1) {
			labelX += (UiDrawer.uiImages.getFrameWidth(this.iconIndex) + 4);
		}
		try {
			if (this.label != null)
				this.label.paint(
						graphics,
						labelX,
						y
								+ (this.height - ConnectTask.fontHeight >> 1)
								+ 1,
						UiDrawer.colorPalette[6],
						UiDrawer.colorPalette[5]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The icon sits 4 pixels above the bubble's top edge.
		int iconY = y - 4;
		// Moves y below the header row, to where the body text starts.
		y += (this.height - 1);
		graphics.setClip(0, 0, GameView.screenWidth,
				GameView.screenHeight);
		this.model.paintHighlighted(graphics, this.baseX + paddingX + 5,
				y + paddingY, UiDrawer.colorPalette[10],
				UiDrawer.colorPalette[11]);

		int bottom = y + bodyHeight;

		if (this.optionValues != null) {
			graphics.setClip(0, 0, GameView.screenWidth,
					GameView.screenHeight);

			int radioX = this.optionX;
			int radioY = this.optionY;

			// Lays the radios out left to right; each step is gap + label width + 12, the same
			// spacing the constructor added to contentWidth.
			for (int index = 0; index < this.optionValues.length; index++) {
				RowItem.drawRadio(
						graphics,
						radioX,
						radioY + (ConnectTask.lineHeight >> 1) + 1,
						this.selectedIndex == index, 4);

				int outline = UiDrawer.colorPalette[11];
				int fill = UiDrawer.colorPalette[10];
				if (this.selectedIndex == index) {
					outline = UiDrawer.colorPalette[7];
					fill = UiDrawer.colorPalette[8];
				}

				UiDrawer.drawOutlinedTextDefault(graphics,
						this.optionLabels[index], radioX + 8, radioY + ConnectTask.lineHeight - 1, fill, outline,
						Graphics.BOTTOM | Graphics.LEFT);
				radioX += this.gap + ConnectTask.font.stringWidth(this.optionLabels[index])
						+ 12;
			}
		}

		 if (this.iconIndex != -1) {
			 UiDrawer.uiImages.drawFrameTransformed(graphics, this.iconIndex, x + paddingX , iconY,
			 0);
		 }

		// Shows the page as current+1 of total, so page index 0 of 3 reads 1 of 3.
		if (this.model.getPageCount() > 1) {
			RowItem.drawCountBar(graphics, 0, bottom
					- (this.height >> 1) + 3, 80, this.height,
					this.model.getCurrentPage() + 1, this.model.getPageCount(),
					4);
		}
		// The close pill is drawn only for closable message dialogs, at the right edge of the
		// screen, with image frame 63 anchored at that edge.
		if ((this.mode == MODE_CLOSABLE) && (this.optionValues == null)) {
			int closeWidth = ConnectTask.font.stringWidth("关闭") + 35;
			int pillY = bottom - (this.height >> 1) + 3;

			RowItem.drawPill(
					graphics,
					GameView.screenWidth - closeWidth + ConnectTask.fontHeight,
					pillY, closeWidth, ConnectTask.fontHeight, 0);

			UiDrawer.drawOutlinedTextDefault(graphics,
					"关闭",
					GameView.screenWidth - closeWidth + (ConnectTask.fontHeight >> 1),
					pillY + ConnectTask.fontHeight - 1,
					UiDrawer.colorPalette[10],
					UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);

			UiDrawer.uiImages.drawFrameWithAnchor(graphics, 63,
					GameView.screenWidth - 1, pillY
							+ ConnectTask.fontHeight - 1, 0, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public void setActive() {
		this.mode = MODE_ACTIVE;
	}

	public void setClosable() {
		this.mode = MODE_CLOSABLE;
	}

	public void setTimeout(long delay) {
		// Stores an absolute deadline that update() compares with the clock.
		this.timeoutAt = (System.currentTimeMillis() + delay);
	}

	public void setListener(ScriptInterpreter listener) {
		this.listener = listener;
	}

	public void disableCloseOnExit() {
		this.closeOnExit = false;
	}

	/**
	 * The listener always receives 0; the option chosen has to be read from selectedIndex.
	 */
	private void dismiss() {
		this.dismissed = true;
		if (this.listener != null)
			this.listener.setResult(0);
	}

	/**
	 * Clears movedOut, so update() starts stepping the offsets again, then dismisses.
	 */
	public void close() {
		this.movedOut = false;
		dismiss();
	}

	public boolean isDismissed() {
		return this.dismissed;
	}

	public void resize(int rows, int yPercent) {
		this.visibleRows = rows;
		// baseY is computed with the new row count before the model is rebuilt, and rows is not
		// clamped to the line count here.
		this.baseY = ((ConnectTask.clipH - computeHeight()) * yPercent / 100);
		this.model = new PagedText(this.caption, this.width
				- (paddingX << 1), this.height * this.visibleRows);

		if (this.model.getLineCount() == 1)
			this.width = (ConnectTask.font.stringWidth(this.model.lines[0])
					+ (paddingX << 1) + 10);
	}
}
