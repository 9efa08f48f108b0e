/*
 * Shows a titled, paged list of entries and lets the player move between pages and selectable
 * rows. addItem and addRewardItem fill items with CountdownTimer entries whose id is their page
 * number and whose kind picks how they are drawn. layoutItems must then run to split overflowing
 * pages and count the selectable entries on each page. tick reads navigation keys and scrolls the
 * selected long text. paint draws the current page, a delayed tooltip for the selected reward, and
 * the page counter.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends RowItem {
	private int paddingLeft;
	private int contentWidth;
	private int titleY;
	private int rowHeight;
	private int itemsY;
	private int itemsHeight;
	private int titleIcon;
	private int maxRows;
	private String title;
	private int currentPage;
	private int pageCount;
	/**
	 * Despite its name, this holds the number of selectable entries (kinds 1, 2 and 4) on each
	 * page; it is built by layoutItems and used to clamp selectedIndex.
	 */
	private int[] rowStarts;
	/**
	 * Index among the selectable entries of the current page only, not an index into items.
	 */
	private int selectedIndex;
	/**
	 * Time the selected reward entry was first painted, or -1 when the tooltip timer is idle;
	 * every navigation key resets it.
	 */
	private long tipShownTime;
	private ItemInfo tipItem;
	private boolean tipWrapped;
	private int tipX;
	private int tipY;

	private int gap;
	private int columnWidth;

	/**
	 * Left x of the page counter; tick sets it to screenWidth - 80 while the list is active, so
	 * the 80 px bar ends at the right edge.
	 */
	private int clipWidth;
	private Vector items;

	public MenuScreen(int iconId, String title) {
		this.selectedIndex = 0;
		this.tipShownTime = -1L;
		this.tipItem = null;
		this.tipWrapped = true;
		this.tipX = 0;
		this.tipY = 0;
		this.items = new Vector();
		this.paddingLeft = 4;
		this.contentWidth = GameView.screenWidth - 8;
		this.titleY = 5 + MapManager.screenYOffset;
		this.rowHeight = ConnectTask.lineHeight;
		this.itemsY = this.titleY + this.rowHeight;
		this.itemsHeight = GameView.screenHeight - this.itemsY - Notice.phase - (ConnectTask.lineHeight >> 1) - 2;
		// Example: an itemsHeight of 210 with a lineHeight of 20 gives (210 - 10) / 20 = 10 rows
		// per page.
		this.maxRows = (this.itemsHeight - 10) / ConnectTask.lineHeight;
		this.currentPage = 0;
		this.pageCount = 0;
		this.titleIcon = iconId;
		this.title = title;

		gap = (rowHeight + MapManager.screenYOffset) >> 2;
		columnWidth = itemsHeight >> 2;
		// The title and list start off screen, above the top and at the bottom; tick moves them
		// onto their rows on its first active pass.
		this.titleY = -rowHeight;
		this.itemsY = GameView.screenHeight;
		this.tipShownTime = -1L;
		clipWidth = GameView.screenWidth;

	}

	public void addItem(int id, int itemId, int iconId, String body, int amount, int slot, int kind, int flags) {
		// The amount argument becomes the reward's shown count, and the slot argument becomes its
		// target.
		if (kind == 1) {
			addRewardItem(id, itemId, iconId, body, amount, slot, flags);
		} else if (kind == 3) {
			// The body is wrapped to the list's inner width and height, so layoutItems can split
			// it across pages.
			PagedText text = new PagedText(body, this.contentWidth - 20,
					this.itemsHeight - 10);
			CountdownTimer entry = new CountdownTimer(id, kind, text, flags);
			this.items.addElement(entry);
		} else if (kind == 4) {
			CountdownTimer entry = new CountdownTimer(id, kind, body, flags);
			entry.setPayload(new ScrollingText(body, this.contentWidth - 20, 2));
			this.items.addElement(entry);
		} else if (kind == 6) {
			CountdownTimer entry = new CountdownTimer(id, kind, body, flags);
			// A kind 6 entry starts counting from amount, and paint shows its remaining time after
			// the label.
			entry.start(amount);
			this.items.addElement(entry);
		} else {
			CountdownTimer entry = new CountdownTimer(id, kind, body, flags);
			// Text wider than the inner width becomes a kind 4 scrolling entry, which also makes
			// it selectable.
			if (entry.getKind() != 1 && ConnectTask.font.stringWidth(body) > this.contentWidth - 20) {
				entry.setKind(4);
				entry.setPayload(new ScrollingText(body, this.contentWidth - 20, 2));
			}
			this.items.addElement(entry);
		}

	}

	public void addRewardItem(int id, int itemId, int iconId, String name, int kindId, int slot, int flags) {

		ItemInfo cell = new ItemInfo();

		cell.itemId = itemId;
		cell.iconId = iconId;
		cell.name = name;
		cell.iconFrames = 1;
		// Stored as a byte, so an amount above 127 wraps around.
		cell.kindId = (byte) kindId;

		CountdownTimer entry = new CountdownTimer(id, 1, cell, flags);

		entry.setSlot(slot);
		this.items.addElement(entry);

	}

	/**
	 * Expects ids to be page numbers that start at 0 and are added in order. A page is closed once
	 * its rows (getRepeat) would pass maxRows.
	 */
	public void layoutItems() {
		int col = 0;
		int pageId = -1;
		Vector split = new Vector();

		int index;
		for (index = 0; index < this.items.size(); ++index) {
			CountdownTimer entry = (CountdownTimer) this.items.elementAt(index);
			if (pageId == -1) {
				pageId = entry.getId();
			}

			if (entry.getId() == pageId) {
				// Example: with maxRows 10 and 8 rows used, a 4-row entry overflows; a kind 3 text
				// leaves its first 2 rows behind on the filled page.
				if (col + entry.getRepeat() > this.maxRows) {
					int delta = 1;
					if (entry.getKind() == 3) {
						int avail = this.maxRows - col;
						// The clone keeps the old id, so it stays on the filled page; it is
						// appended to items only after this loop.
						PagedText clone = ((PagedText) entry.getPayload()).split(avail);
						split.addElement(
								new CountdownTimer(entry.getId(), entry.getKind(), clone, entry.getFlags()));
					}

					int later;
					// Every entry from here on moves one page later, and its initial id is reset
					// to match.
					for (later = index; later < this.items.size(); ++later) {
						CountdownTimer other = (CountdownTimer) this.items.elementAt(later);
						other.setId(other.getId() + delta);
						other.setInitialId(other.getId());
					}

					pageId += delta;
					// The moved entry (a paged text with only its remaining lines) starts the new page.
					col = entry.getRepeat();
				} else {
					col += entry.getRepeat();
				}
			} else {
				// Any other id starts a new page, counting this entry's rows.
				col = entry.getRepeat();
				// Steps to the next page number rather than copying the entry's id.
				++pageId;
			}
		}

		// When items is empty, pageCount is 0.
		this.pageCount = pageId + 1;

		for (index = 0; index < split.size(); ++index) {
			this.items.addElement(split.elementAt(index));
		}

		this.rowStarts = new int[this.pageCount];
		col = 0;
		int selectableCount = 0;

		for (index = 0; index < this.items.size(); ++index) {
			CountdownTimer entry = (CountdownTimer) this.items.elementAt(index);
			// A count is added when the id changes, so a page's later run (like the split-off
			// clones at the end) adds to its count instead of overwriting it.
			if (entry.getId() != col) {
				this.rowStarts[col] += selectableCount;
				selectableCount = 0;
				col = entry.getId();
			}

			// Only these kinds can be selected; tick and paint count the same kinds.
			if (entry.getKind() == 1 || entry.getKind() == 2 || entry.getKind() == 4) {
				++selectableCount;
			}

			// The last run has no id change after it to flush its count, so the final entry stores
			// that count here.
			if (index == this.items.size() - 1 && this.rowStarts[col] < selectableCount) {
				this.rowStarts[col] = selectableCount;
			}
		}
	}

	/**
	 * Clears every entry; after refilling, layoutItems must run again before the next tick or
	 * paint.
	 */
	public void onEnter() {
		this.items.removeAllElements();
	}

	public void tick() {
		super.tick();
		// While loaded is set, the list is reset. Otherwise the first pass places the title and
		// list and sets cleared, and later passes handle keys.
		if (loaded) {
			cleared = false;
			tipShownTime = -1L;
			clipWidth = GameView.screenWidth;
		} else if (cleared) {
			clipWidth = GameView.screenWidth - 80;
			this.alignLabels();
			// Keys 2 or 15 turn to the previous page, 3 or 17 to the next, 0 or 13 move up a row,
			// and 1 or 19 move down.
			if (ConnectTask.consumeKey(2, true) || ConnectTask.consumeKey(15, true)) {
				this.previousPage();
				this.tipShownTime = -1L;
			} else if (ConnectTask.consumeKey(3, true) || ConnectTask.consumeKey(17, true)) {
				this.nextPage();
				this.tipShownTime = -1L;
			} else {
				if (ConnectTask.consumeKey(0, true) || ConnectTask.consumeKey(13, true)) {
					--this.selectedIndex;
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
					}

					this.tipShownTime = -1L;
				} else if (ConnectTask.consumeKey(1, true) || ConnectTask.consumeKey(19, true)) {
					++this.selectedIndex;
					// Clamped to the last selectable entry on the current page.
					if (this.selectedIndex >= this.rowStarts[this.currentPage]) {
						this.selectedIndex = this.rowStarts[this.currentPage] - 1;
					}

					this.tipShownTime = -1L;
				}

			}

			// Scroll only the selected overflowing text entry, reset the others
			int selectableIndex = -1;
			int index;
			CountdownTimer other;
			if (this.selectedIndex < this.items.size()) {
				for (index = 0; index < this.items.size(); ++index) {
					other = (CountdownTimer) this.items.elementAt(index);
					if (other.getKind() == 1 || other.getKind() == 2 || other.getKind() == 4) {
						// Counted on the current page only, as paint counts selectableIndex.
						if (other.getId() == this.currentPage) {
							++selectableIndex;
						}
						if (other.getKind() == 4) {
							if (other.getId() == this.currentPage && selectableIndex == this.selectedIndex) {
								((ScrollingText) other.getPayload()).scroll();
							} else {
								((ScrollingText) other.getPayload()).resetScroll();
							}
						}
					}
				}
			}
		} else {
			// Moves the title and list from their off-screen start onto their rows.
			titleY = 5 + MapManager.screenYOffset;
			itemsY = titleY + rowHeight;
			tipShownTime = -1L;
			cleared = true;

		}

	}

	/**
	 * Clamped to the last page; the selection returns to the first row only when the page actually
	 * changes.
	 */
	public void nextPage() {
		int oldPage = this.currentPage;
		++this.currentPage;
		if (this.currentPage >= this.pageCount) {
			this.currentPage = this.pageCount - 1;
		}

		if (oldPage != this.currentPage) {
			this.selectedIndex = 0;
		}

	}

	/**
	 * Clamped to page 0, with the same selection reset as nextPage.
	 */
	public void previousPage() {
		int oldPage = this.currentPage;
		--this.currentPage;
		if (this.currentPage < 0) {
			this.currentPage = 0;
		}

		if (oldPage != this.currentPage) {
			this.selectedIndex = 0;
		}

	}

	/**
	 * Draws the title and list frames, then walks every entry, drawing only those on the current
	 * page; after the walk come the tooltip, page counter and labels.
	 */
	public void paint(Graphics g) {
		this.drawFrame(g, paddingLeft, this.titleY, contentWidth, rowHeight);
		this.drawFrame(g, paddingLeft, this.itemsY, contentWidth, this.itemsHeight);
		int x = this.paddingLeft;
		if (this.titleIcon != -1) {
			UiDrawer.uiImages.drawFrameWithAnchor(g, this.titleIcon, this.paddingLeft + 3, this.titleY + this.rowHeight - 2, 0,
					Graphics.BOTTOM | Graphics.LEFT);
			x += 5 + UiDrawer.uiImages.getFrameWidth(this.titleIcon);
		}

		UiDrawer.drawOutlinedTextDefault(g, this.title, x, this.titleY + this.rowHeight - 2,
				UiDrawer.colorPalette[10], UiDrawer.colorPalette[16], Graphics.BOTTOM | Graphics.LEFT);
		int y = this.itemsY + 5;
		int selectableIndex = 0;
		int index = 0;

		while (true) {
			if (index >= this.items.size()) {
				// The tooltip appears only once the selected reward has been on screen for more
				// than 1.5 s.
				if (this.tipShownTime != -1L && this.tipItem != null && System.currentTimeMillis() - this.tipShownTime > 1500L) {

					g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					PagedText tipText = new PagedText(this.tipWrapped ? this.tipItem.name + "\n" + this.tipItem.getTooltipText() : this.tipItem.getTooltipText(), this.contentWidth - 20, -1);
					int bubbleY = this.tipY + 1;
					int arrowType = 16;
					// A bubble that would run past the bottom notice area flips above the row. Arrow
					// type 32 then marks the flipped form, and the text gets no 10 px offset.
					if (bubbleY + tipText.getLineCount() * ConnectTask.lineHeight + 6 > GameView.screenHeight - Notice.phase) {
						// Example: tipY 200, 3 lines and a lineHeight of 20 reach 201 + 60 + 6 =
						// 267; if the limit is 260, the bubble moves to 201 - 80 - 6 = 115.
						bubbleY = bubbleY - (tipText.getLineCount() + 1) * ConnectTask.lineHeight - 6;
						arrowType = 32;
					}
					RowItem.drawBubbleDefault(g, this.tipX, bubbleY, this.contentWidth - 20, tipText.getLineCount() * ConnectTask.lineHeight + 6,
														UiDrawer.colorPalette[16], UiDrawer.colorPalette[20], UiDrawer.colorPalette[21], arrowType);
					tipText.paint(g, this.tipX + 4, bubbleY + (arrowType == 16 ? 10 : 0), UiDrawer.colorPalette[11],
							UiDrawer.colorPalette[23], true);
				}

				int fontH = ConnectTask.fontHeight;

				// The counter shows a 1-based page number and is drawn only when there are at
				// least two pages.
				if (this.pageCount > 1) {
					drawCountBar(g, this.clipWidth, this.itemsY - (fontH >> 1), 80, fontH, this.currentPage + 1,
							this.pageCount, 8);
				}

				this.drawLabels(g, this.itemsY + this.itemsHeight - (fontH >> 1));

				return;
			}
			CountdownTimer entry = (CountdownTimer) this.items.elementAt(index);
			int entryX = this.paddingLeft + 10;
			if (entry.getId() == this.currentPage) {
				switch (entry.getKind()) {
				// Each entry's flags value is passed where the text color goes.
				case 0:

					UiDrawer.drawOutlinedTextDefault(g, entry.getPayload().toString(), entryX,
							y + ConnectTask.lineHeight - 2, entry.getFlags(), UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
					y += ConnectTask.lineHeight;
					break;

				case 1:

					// selectableIndex counts selectable entries on this page only, matching selectedIndex.
					if (this.selectedIndex == selectableIndex) {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
					} else {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
					}

					if (entry.getSlot() > 0) {
						UiDrawer.drawOutlinedTextDefault(g, "获得", entryX, y + ConnectTask.lineHeight - 2, entry.getFlags(),
								UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
						entryX += ConnectTask.font.stringWidth("获得") + 2;
					}

					ItemInfo cell = (ItemInfo) entry.getPayload();
					if (cell.iconFrames > 0) {

						cell.drawIcon(g, entryX, y + (ConnectTask.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);

					}

					String infoText = "";
					if (entry.getSlot() > 0) {
						// The shown count is capped at the slot target: a count of 5 with a slot
						// of 3 shows [3/3] with the completion tag.
						int count = cell.kindId;
						if (count > entry.getSlot()) {
							count = entry.getSlot();
						}

						infoText = infoText + " [" + count + "/"
								+ entry.getSlot() + "] " + (count == entry.getSlot() ? "(完成)" : "");
					} else {
						infoText = infoText + " " + cell.kindId;
					}

					int infoWidth = ConnectTask.font.stringWidth(infoText);
					// The name is prepended only if it fits. In that case the tooltip is built
					// without it. Only the selected entry sets tipWrapped.
					if (this.selectedIndex == selectableIndex) {
						this.tipWrapped = true;
					}
					if (this.contentWidth - 10 - infoWidth - entryX > ConnectTask.font.stringWidth(cell.name)) {
						infoText = cell.name + " " + infoText;
						if (this.selectedIndex == selectableIndex) {
							this.tipWrapped = false;
						}
					}

					// Drawn 22 px to the right, which leaves room for the item icon.
					UiDrawer.drawOutlinedTextDefault(g, infoText, entryX + 22, y + ConnectTask.lineHeight - 2,
							entry.getFlags(), UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);

					y += ConnectTask.lineHeight;
					// The selected reward records the tooltip anchor at the next row's y, once
					// each time the timer is reset.
					if (this.selectedIndex == selectableIndex && this.tipShownTime == -1L) {
						this.tipShownTime = System.currentTimeMillis();
						this.tipItem = cell;
						this.tipX = this.paddingLeft + 10;
						this.tipY = y;
						new PagedText(this.tipWrapped ? this.tipItem.name + "\n" + this.tipItem.getTooltipText() : this.tipItem.getTooltipText(), this.contentWidth - 20, -1);
					}

					++selectableIndex;
					break;

				case 2:
					if (this.selectedIndex == selectableIndex) {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
					} else {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
					}

					// The payload text must be a decimal integer, because parseInt throws
					// otherwise.
					UiDrawer.drawMoney(g, Integer.parseInt(entry.getPayload().toString()), entryX,
							y + ConnectTask.lineHeight - 2, entry.getFlags(), Graphics.BOTTOM | Graphics.LEFT);
					y += ConnectTask.lineHeight;
					++selectableIndex;
					break;

				case 3:
					PagedText text = (PagedText) entry.getPayload();
					// Picks the part of the text that belongs to this entry, and y advances by
					// that part's line count.
					text.setPage(entry.getId() - entry.getInitialId());
					text.paintHighlighted(g, entryX, y + 2, entry.getFlags(), UiDrawer.colorPalette[11]);
					y += text.getPageLineCount() * ConnectTask.lineHeight;
					break;

				case 4:
					if (this.selectedIndex == selectableIndex) {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
					} else {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
					}

					ScrollingText scroll = (ScrollingText) entry.getPayload();
					scroll.paint(g, entryX, y + 2, entry.getFlags(), UiDrawer.colorPalette[11]);
					y += ConnectTask.lineHeight;
					++selectableIndex;
					break;

				// Unknown kinds draw nothing and leave y unchanged.
				default:
					break;

				case 6:
					if (this.selectedIndex == selectableIndex) {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[14], UiDrawer.colorPalette[18]);
					} else {
						this.drawRoundedBox(g, entryX - 5, y + 2, this.contentWidth - 10, ConnectTask.fontHeight,
								UiDrawer.colorPalette[17], UiDrawer.colorPalette[19]);
					}

					String durLabel = entry.getPayload().toString();
					UiDrawer.drawOutlinedTextDefault(g, durLabel, entryX, y + ConnectTask.lineHeight - 2, entry.getFlags(),
							UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
					// The remaining time is drawn directly after the label's width.
					int after = entryX + ConnectTask.font.stringWidth(durLabel);
					UiDrawer.drawTextAligned(entry.formatRemaining(), g, after, y + ConnectTask.lineHeight - 2, 0, Graphics.BOTTOM | Graphics.LEFT,
							-1);
					y += ConnectTask.lineHeight;
				}
			}

			++index;
		}
	}

}
