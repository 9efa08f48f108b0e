/*
 * Lays out a menu widget's children as a grid. Rows come from each child's ItemState.row and
 * columns from the order children are added. layout sizes fill cells, places each cell after its
 * left neighbour and below the tallest cell of the row above, then focuses the first focusable
 * child. handleInput moves focus with keys 0 to 3, and sends keys 9 and 10 to the first selectable
 * and first locked CheckBox added. paint draws a scrollbar when the content is taller than the
 * viewport Panel, soft-key labels on non-scrollable menus, and a marquee cycling through added
 * messages. When scrollable, layout reads the viewport's bounds, so setViewport must come first.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListMenu extends Widget {
	/**
	 * Key gridKey(row, column) to child; buildGrid fills it and layout clears it at the end, so it
	 * holds entries only during layout.
	 */
	private Hashtable cells = new Hashtable();
	/**
	 * width is the most columns in any row; height is the highest row number.
	 */
	private Size gridSize = new Size(0, 0);
	/**
	 * Child holding focus; null when no child is focusable.
	 */
	private Widget selected = null;
	private int[] colorScheme;
	private int[] sizeHint;
	/**
	 * First selectable CheckBox added; key 9 sends it handleKey(4), and its label is drawn bottom
	 * left.
	 */
	private CheckBox leftSoftKey;
	private CheckBox rightSoftKey;
	private boolean scrollable;
	private Panel viewport;
	/**
	 * Content height before it is cut to the viewport; the scrollbar scales by it.
	 */
	private int totalHeight;
	/**
	 * True only when scrollable and the content exceeds the viewport by more than 10 px.
	 */
	private boolean scrolling;
	private int scrollBase = 0;
	private String leftLabel;
	private String rightLabel;
	private int leftLabelX;
	private int leftLabelWidth;
	private int rightLabelX;
	private int rightLabelWidth;
	private Vector messages;
	/**
	 * -1 means the current message's pixel width has not been measured yet; paint measures it on
	 * first draw.
	 */
	private int marqueeWidth;
	private int marqueeX;
	private int marqueeIndex;

	public ListMenu(String title, boolean scrollable) {
		super(title, null, 0);
		this.colorScheme = UiDrawer.shadowPatterns[0];
		this.sizeHint = new int[]{UiDrawer.flagColorH, UiDrawer.flagColorD};
		this.messages = new Vector();
		this.marqueeWidth = -1;
		this.marqueeX = GameView.screenWidth >> 1;
		this.marqueeIndex = 0;
		this.horizontalMargin = 4;
		this.verticalMargin = 6;
		this.padding = 3;
		this.height = 0;
		this.totalHeight = 0;
		this.scrollable = scrollable;
	}

	public void addMessage(String message) {
		this.messages.addElement(message);
	}

	/**
	 * The focused child sees input first; the else-if chain then handles at most one key per call,
	 * and a key is cleared only when acted on.
	 */
	public void handleInput() {
		if (this.selected != null) {
			this.selected.handleInput();
		}

		Widget target;
		int step;
		if (ConnectTask.consumeKey(0, false)) {
			if (this.selected != null) {
				target = null;

				// Searches upward row by row, nearest first, and takes the first focusable child
				// in child order in the first row that has one.
				for (step = 1;
					 this.selected.row - step >= 0 && target == null;
					 ++step) {
					target = this.findFocusable(this.selected.row - step, 0);
				}

				if (target != null) {
					this.deselectCurrent();
					this.selected = target;
					this.selectCurrent();
				}

				// If the new target's top, shifted by scrollOffset, is above the menu's top, the
				// offset grows by its height. posY 50, target posY 40, offset 0 and height 20 give
				// offset 20, putting it at 60.
				if (this.scrolling && target != null && target.posY + this.scrollOffset < this.posY) {
					this.scrollOffset += target.height;
				}

				ConnectTask.clearKey(0);
			}
		} else if (ConnectTask.consumeKey(1, false)) {
			if (this.selected != null) {
				target = null;

				for (step = 1;
					 this.selected.row + step < this.gridSize.height && target == null;
					 ++step) {
					target = this.findFocusable(this.selected.row + step, 0);
				}

				if (target != null) {
					this.deselectCurrent();
					this.selected = target;
					this.selectCurrent();
				}

				// The mirror case: if the target's bottom passes the menu's bottom, the offset
				// shrinks by its height, so scrollOffset is zero or negative once scrolled down.
				if (this.scrolling && target != null && target.posY + target.height + this.scrollOffset > this.posY + this.height) {
					this.scrollOffset -= target.height;
				}

				ConnectTask.clearKey(1);
			}
		} else if (ConnectTask.consumeKey(2, false)) {
			if (this.selected != null) {
				// Left and right stay within the current row; findNeighbor skips unfocusable
				// cells.
				target = this.findNeighbor(this.selected.row, this.selected.column, -1);
				if (target != null) {
					this.deselectCurrent();
					this.selected = target;
					this.selectCurrent();
				}

				ConnectTask.clearKey(2);
			}
		} else if (ConnectTask.consumeKey(3, false)) {
			if (this.selected != null) {
				target = this.findNeighbor(this.selected.row, this.selected.column, 1);
				if (target != null) {
					this.deselectCurrent();
					this.selected = target;
					this.selectCurrent();
				}

				ConnectTask.clearKey(3);
			}
		} else if (ConnectTask.consumeKey(9, false)) {
			// With no soft key set, key 9 is left uncleared.
			if (this.leftSoftKey != null) {
				this.leftSoftKey.handleKey(4);
				ConnectTask.clearKey(9);
			}
		} else if (ConnectTask.consumeKey(10, false) && this.rightSoftKey != null) {
			this.rightSoftKey.handleKey(4);
			ConnectTask.clearKey(10);
		}

	}

	/**
	 * minColumn 0 admits any column, so callers get the first focusable child of the row in child
	 * order.
	 */
	private Widget findFocusable(int row, int minColumn) {
		for (int i = 0; i < this.children.size(); ++i) {
			Widget item = (Widget) this.children.elementAt(i);
			if (item.row == row && item.focusable && item.column >= minColumn) {
				return item;
			}
		}

		return null;
	}

	private Widget findItem(int row, int column) {
		for (int i = 0; i < this.children.size(); ++i) {
			Widget item = (Widget) this.children.elementAt(i);
			if (item.row == row && item.column == column) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Walks outward from (row, column) by step, then step+1 or step-1 further, returning the first
	 * focusable cell. Right from column 0 with column 1 unfocusable returns column 2; the first
	 * empty column ends the search with null.
	 */
	private Widget findNeighbor(int row, int column, int step) {
		Widget origin = null;

		int i;
		Widget item;
		for (i = 0; i < this.children.size(); ++i) {
			item = (Widget) this.children.elementAt(i);
			if (item.row == row && item.column == column) {
				origin = item;
				break;
			}
		}

		if (origin != null) {
			for (item = origin; item != null && item.row == origin.row; step += step > 0 ? 1 : -1) {
				item = this.findItem(origin.row, origin.column + step);
				if (item != null && item.focusable) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Called with the 0-based loop row, which as a 1-based key is the row above; ties keep the
	 * lower column.
	 */
	private Widget findLargestInRow(int row) {
		Widget largest = null;

		for (int column = 0; column <= this.gridSize.width; ++column) {
			Widget item = (Widget) this.cells.get(new Integer(this.gridKey(row, column)));
			if (item != null) {
				if (largest == null) {
					largest = item;
				} else if (largest.height < item.height) {
					largest = item;
				}
			}
		}

		return largest;
	}

	private void deselectCurrent() {
		if (this.selected != null) {
			this.selected.focused = false;
			// Only deselecting calls blur; selectCurrent just sets the flag.
			this.selected.blur();
		}

	}

	private void selectCurrent() {
		if (this.selected != null) {
			this.selected.focused = true;
		}

	}

	public void layout() {
		// Focus is dropped first because the selection is recomputed near the end of layout.
		this.deselectCurrent();
		this.buildGrid();

		// 按行分配剩余宽度
		for (int row = 0; row < this.gridSize.height; ++row) {
			// Other cells keep their width; fillWidth cells split what remains. For example, width
			// 200 with padX 4 and border 3 leaves 186; a 40 px other cell leaves 146; three
			// fillWidth cells get 48 each. The remainder 2 goes only to a fillWidth cell in the last
			// grid column.
			int freeWidth = this.width - this.horizontalMargin * 2 - this.padding * 2;
			int flexCount = 0;

			Widget item;
			for (int column = 0; column < this.gridSize.width; ++column) {
				item = (Widget) this.cells.get(new Integer(this.gridKey(row + 1, column + 1)));
				if (item != null) {
					if (!item.getState().fillWidth) {
						freeWidth -= item.width;
					} else {
						++flexCount;
					}
				}
			}

			if (flexCount > 0) {
				int share = freeWidth / flexCount;
				int rest = freeWidth % flexCount;

				for (int column = 0; column < this.gridSize.width; ++column) {
					item = (Widget) this.cells.get(new Integer(this.gridKey(row + 1, column + 1)));
					if (item != null && item.getState().fillWidth) {
						item.width = share;
						if (column == this.gridSize.width - 1) {
							item.width += rest;
						}
					}
				}
			}
		}

		// 按列分配剩余高度
		for (int column = 0; column < this.gridSize.width; ++column) {
			// Same split for heights, but fillHeight cells share the space and the others
			// keep theirs.
			int freeHeight = this.height - this.verticalMargin * 2 - this.padding * 2;
			int flexCount = 0;

			Widget item;
			for (int row = 0; row < this.gridSize.height; ++row) {
				item = (Widget) this.cells.get(new Integer(this.gridKey(row + 1, column + 1)));
				if (item != null) {
					if (!item.getState().fillHeight) {
						freeHeight -= item.height;
					} else {
						++flexCount;
					}
				}
			}

			if (flexCount > 0) {
				int share = freeHeight / flexCount;
				int rest = freeHeight % flexCount;

				for (int row = 0; row < this.gridSize.height; ++row) {
					item = (Widget) this.cells.get(new Integer(this.gridKey(row + 1, column + 1)));
					if (item != null && item.getState().fillHeight) {
						item.height = share;
						if (row == this.gridSize.height - 1) {
							item.height += rest;
						}
					}
				}
			}
		}

		// Lowest bottom edge of any cell, giving the content height below.
		int bottom = 0;

		// Cells are read with keys row + 1, so only children whose state.row is 1 or more are
		// positioned.
		for (int row = 0; row < this.gridSize.height; ++row) {
			for (int column = 0; column < this.gridSize.width; ++column) {
				Widget item = (Widget) this.cells.get(new Integer(this.gridKey(row + 1, column + 1)));
				if (item != null) {
					Widget neighbor;
					if (column == 0) {
						item.posX = this.posX + this.horizontalMargin + this.padding;
					} else {
						// Columns have no gaps, so the left neighbour exists and this cell starts
						// at its right edge.
						neighbor = (Widget) this.cells.get(new Integer(this.gridKey(row + 1, column)));
						item.posX = neighbor.posX + neighbor.width;
					}

					if (row == 0) {
						item.posY = this.posY + this.verticalMargin + this.padding;
						bottom = item.posY + item.height;
					} else {
						// The tallest cell of the row above sets this row's top, so cells in one
						// row share a top edge.
						neighbor = this.findLargestInRow(row);
						if (neighbor == null) {
							neighbor = (Widget) this.cells.get(new Integer(this.gridKey(row, column)));
							if (neighbor == null) {
								continue;
							}
						}

						item.posY = neighbor.posY + neighbor.height;
						if (bottom < item.posY + item.height) {
							bottom = item.posY + item.height;
						}
					}

					// Stored 0-based; handleInput, findNeighbor and findFocusable navigate by
					// these values.
					item.column = column;
					item.row = row;
				}
			}
		}

		// height first becomes the content height. When scrollable it is cut to the viewport, and
		// scrolling starts only if content exceeds that by more than 10 px; otherwise it stops and
		// the content goes back to the top.
		this.height = bottom + this.verticalMargin + this.padding - this.posY;
		this.totalHeight = this.height;
		if (this.scrollable) {
			int[] bounds = this.viewport.getBounds();
			// Height runs from posY to the viewport's bottom less margin and padding. Viewport y
			// 40, height 200, posY 50, margins 6 and 3 give 181; content 195 exceeds 181 + 10, so
			// scrolling turns on.
			this.height = bounds[1] - this.posY + bounds[3] - this.verticalMargin - this.padding;
			if (this.height < this.totalHeight - 10) {
				this.scrolling = true;
			} else {
				this.scrolling = false;
				this.scrollOffset = 0;
			}
		}

		// Focus goes to the first focusable child in child order, and each child lays itself out
		// after its position is set.
		this.selected = null;

		for (int i = 0; i < this.children.size(); ++i) {
			Widget child = (Widget) this.children.elementAt(i);
			if (this.selected == null && child != null && child.focusable) {
				this.selected = child;
			}

			child.layout();
		}

		this.selectCurrent();
		this.cells.clear();
		if (this.leftSoftKey != null) {
			this.leftLabel = this.leftSoftKey.getLabel();
		} else {
			this.leftLabel = null;
		}

		if (this.rightSoftKey != null) {
			this.rightLabel = this.rightSoftKey.getLabel();
		} else {
			this.rightLabel = null;
		}

		this.setLabels(this.leftLabel, this.rightLabel);
	}

	protected void setLabels(String left, String right) {
		if (left != null) {
			// A null label keeps the previous width.
			this.leftLabelWidth = ConnectTask.font.stringWidth(left) + 40;
		}

		if (right != null) {
			this.rightLabelWidth = ConnectTask.font.stringWidth(right) + 40;
		}

		this.leftLabelX = 0;
		// Right pill starts fontHeight past screenWidth - width; screen 240, label width 80 and
		// fontHeight 16 give x 176, so the 80-px pill runs 16 px past the edge.
		this.rightLabelX = GameView.screenWidth - this.rightLabelWidth + ConnectTask.fontHeight;
		this.leftLabel = left;
		this.rightLabel = right;
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		int x = this.posX + offsetX;
		int y = this.posY + offsetY;
		if (this.scrolling) {
			// 滚动条
			int[] bounds = this.viewport.getBounds();
			g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
			int barWidth = 10;
			int barY = y + 1;
			int barX = x + this.width - 5;
			int barHeight = this.height - 4;
			UiDrawer.drawCornerFrame(g, barX, barY, barWidth, barHeight, 4202511);
			UiDrawer.drawCornerFrame(g, barX, barY, barWidth, barWidth, 16785411);
			UiDrawer.drawCornerFrame(g, barX, barY + barHeight - barWidth, barWidth, barWidth, 16785420);
			UiDrawer.drawStatIcon(g, barX + (barWidth >> 1), barY + barWidth - 3, 1);
			UiDrawer.drawStatIcon(g, barX + (barWidth >> 1), barY + barHeight - barWidth + 3, 3);
			int trackHeight = barHeight - (barWidth * 2 + 2);
			// Integer percent of the content visible per track pixel, e.g. track 155 over total
			// 195 gives 79.
			int percent = trackHeight * 100 / this.totalHeight;
			int minThumb = ConnectTask.lineHeight * percent / 100;
			// Thumb size and offset scale by that percent; height 181 gives 142, and scrollOffset
			// -20 gives offset 15.
			int thumbHeight = this.height * percent / 100;
			int thumbOffset = -this.scrollOffset * percent / 100;
			int thumbY = barY + barWidth + 1 + thumbOffset;
			int remaining = trackHeight - thumbHeight - thumbOffset;
			// When the gap below the thumb is under minThumb, the thumb is stretched or shrunk by
			// it to end at the track's bottom: gap 155 - 142 - 15 = -2 shrinks it to 140.
			if (remaining < minThumb) {
				thumbHeight += remaining;
			}

			UiDrawer.drawCornerFrame(g, barX + 1, thumbY, barWidth - 2, thumbHeight, 16781312);
		}

		g.setClip(x, y - 10, this.width + 1, this.height + 20);
		if (!this.scrollable) {
			RowItem.drawTabDefault(g, x, y, this.width, this.height, 8);
			RowItem.drawLabelBox(g, this.title, x - (ConnectTask.lineHeight >> 1), y - (ConnectTask.lineHeight >> 1), ConnectTask.font.stringWidth(this.title) + ConnectTask.lineHeight + (ConnectTask.lineHeight >> 1), ConnectTask.lineHeight, 8);
			int labelY = GameView.screenHeight - (ConnectTask.lineHeight << 1);
			// While Notice.phase is positive the labels sit phase pixels above half a line from
			// the bottom.
			if (Notice.phase > 0) {
				labelY = GameView.screenHeight - (ConnectTask.lineHeight >> 1) - Notice.phase;
			}

			if (this.leftLabel != null) {
				RowItem.drawPill(g, this.leftLabelX, labelY, this.leftLabelWidth, ConnectTask.fontHeight, 0);
				UiDrawer.drawOutlinedTextDefault(g, this.leftLabel, this.leftLabelX + 30, labelY + ConnectTask.fontHeight - 1, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.LEFT);
				UiDrawer.uiImages.drawFrameWithAnchor(g, 62, this.leftLabelX + 2, labelY + ConnectTask.fontHeight - 1, 0, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (this.rightLabel != null) {
				RowItem.drawPill(g, this.rightLabelX, labelY, this.rightLabelWidth, ConnectTask.fontHeight, 0);
				UiDrawer.drawOutlinedTextDefault(g, this.rightLabel, this.rightLabelX + this.rightLabelWidth - 30 - ConnectTask.fontHeight, labelY + ConnectTask.fontHeight - 1, UiDrawer.colorPalette[10], UiDrawer.colorPalette[11], Graphics.BOTTOM | Graphics.RIGHT);
				UiDrawer.uiImages.drawFrameWithAnchor(g, 63, this.rightLabelX + this.rightLabelWidth - ConnectTask.fontHeight - 1, labelY + ConnectTask.fontHeight - 1, 0, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}

		Widget highlighted = null;

		for (int i = 0; i < this.children.size(); ++i) {
			Widget child = (Widget) this.children.elementAt(i);
			// When scrolling, children above the top are skipped and the first child crossing the
			// bottom stops the loop, which relies on children being added top to bottom.
			if (!this.scrolling || child.posY + this.scrollOffset >= y) {
				if (this.scrolling && child.posY + child.height + this.scrollOffset > y + this.height) {
					break;
				}

				// The highlighted child is drawn after the others so it lands on top; only the
				// last highlighted one is kept.
				if (child.isHighlighted()) {
					highlighted = child;
				} else {
					child.paint(g, offsetX, this.scrollOffset);
				}
			}
		}

		if (highlighted != null) {
			highlighted.paint(g, offsetX, this.scrollOffset);
		}

		// 滚动消息
		if (this.messages.size() > 0) {
			g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			// The marquee strip sits below the menu, with its vertical position taken from
			// MapManager.screenYOffset.
			int marqueeY = MapManager.screenYOffset + 30 + this.height;
			RowItem.drawInsetBox(g, -3, marqueeY, GameView.screenWidth + 6, ConnectTask.lineHeight, true);
			g.setColor(UiDrawer.colorPalette[10]);
			String message = (String) this.messages.elementAt(this.marqueeIndex);
			g.drawString(message, this.marqueeX, marqueeY + ConnectTask.lineHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
			if (this.marqueeWidth == -1) {
				this.marqueeWidth = ConnectTask.font.stringWidth(message);
			}

			// Moves 2 px per paint; a 100-px message starting at 120 passes x 10 after 106 paints,
			// then the next message starts mid-screen and the index wraps to 0.
			this.marqueeX -= 2;
			if (this.marqueeX + this.marqueeWidth < 10) {
				this.marqueeX = GameView.screenWidth >> 1;
				++this.marqueeIndex;
				if (this.marqueeIndex >= this.messages.size()) {
					this.marqueeIndex = 0;
				}
				this.marqueeWidth = -1;
			}
		}

	}

	/**
	 * Rows come straight from state.row. Columns are numbered from 1 in child order within each
	 * row, so a row has no gaps and layout reads keys as row + 1, column + 1.
	 */
	private void buildGrid() {
		this.cells.clear();
		Hashtable rowCounts = new Hashtable();
		int maxColumns = 0;
		int maxRow = 0;

		for (int i = 0; i < this.children.size(); ++i) {
			Widget child = (Widget) this.children.elementAt(i);
			// Each child refreshes before its state's row is read.
			child.refresh();
			ItemState state = child.getState();
			Integer count = (Integer) rowCounts.get(new Integer(state.row));
			if (count == null) {
				count = new Integer(0);
			}

			Integer column = new Integer(count + 1);
			rowCounts.put(new Integer(state.row), column);
			// Height is the largest row number, not a count: rows 1 and 3 give 3, with row 2
			// empty.
			if (state.row > maxRow) {
				maxRow = state.row;
			}

			if (column > maxColumns) {
				maxColumns = column;
			}

			int key = this.gridKey(state.row, column);
			this.cells.put(new Integer(key), child);
		}

		this.gridSize.width = maxColumns;
		this.gridSize.height = maxRow;
	}

	private int gridKey(int row, int column) {
		// Row takes the upper 16 bits; (2, 3) gives 131075, so columns must stay below 65536.
		return row << 16 | column;
	}

	public void addItem(Widget item) {
		super.addItem(item);
		if (item instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) item;
			// A selectable CheckBox fills the left slot only while it is empty; failing that, a
			// locked one may fill an empty right slot.
			if (checkBox.isSelectable() && this.leftSoftKey == null) {
				this.leftSoftKey = checkBox;
			} else if (checkBox.isLocked() && this.rightSoftKey == null) {
				this.rightSoftKey = checkBox;
			}
		}

	}

	public Widget getSelected() {
		return this.selected;
	}

	/**
	 * The grid size before the first layout; buildGrid recomputes it from the children's rows.
	 */
	public void setRows(int rows) {
		this.gridSize.height = rows;
	}

	public void setColumns(int columns) {
		this.gridSize.width = columns;
	}

	/**
	 * The number of checked CheckBoxes in the menu.
	 */
	public int getSelectedCount() {
		int count = 0;
		for (int i = 0; i < this.children.size(); ++i) {
			Object child = this.children.elementAt(i);
			if (child instanceof CheckBox && ((CheckBox) child).isChecked()) {
				++count;
			}
		}

		return count;
	}

	public void setViewport(Panel viewport) {
		this.viewport = viewport;
		if (this.width == 0) { // a new menu fills the panel's inner bounds
			int[] bounds = viewport.getBounds();
			this.posX = bounds[0]; this.posY = bounds[1]; this.width = bounds[2]; this.height = bounds[3];
		}
	}

	public void scrollTo(int offset) {
		// A non-scrollable menu is always scrolled to 0.
		if (this.scrollable) {
			super.scrollTo(offset);
		} else {
			super.scrollTo(0);
		}

	}
}
