/*
 * Shows a bottom-anchored popup list of numbered labels at the left or right screen edge and
 * drives it from key input on each tick. A menu built with a parent registers under its title in
 * that parent's submenus table. Choosing a row whose label, minus its two-character prefix,
 * matches such a title opens that child. While a child is active, paint and tick forward to it;
 * when it finishes with a choice, the chosen label is copied up the parent chain into selectedPath
 * and the root's loaded flag is set.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Menu extends RowItem {

	private Menu parent;
	/**
	 * Row contents: the prefixed label String, or a ScrollingText for labels too wide for the
	 * capped width.
	 */
	private Object items[];
	private String itemLabels[];
	/**
	 * Disabled rows are drawn in a different colour and cannot be confirmed.
	 */
	private boolean itemEnabled[];
	/**
	 * Per-row icon frame indices into UiDrawer.uiImages; a negative value means the row has no
	 * icon.
	 */
	private int itemKeys[];
	/**
	 * Number of rows shown at once; reduced to the item count when all items fit.
	 */
	private int visibleCount;
	/**
	 * First visible row, adjusted so the selected row stays inside the window.
	 */
	private int scrollOffset;
	private int menuX;
	private int menuY;
	private int itemHeight;
	private int menuHeight;
	private int menuWidth;
	private String title;
	private int itemIndent;
	private int marginLeft;
	private int selectedIndex;
	/**
	 * Row chosen by the user, or -1; cleared by moving the selection and by getSelection.
	 */
	private int requestedIndex;
	/**
	 * Label of the row chosen in a submenu, stored on every menu up to the root.
	 */
	private String selectedPath;
	private int titleOffset;
	private int alignment;
	private boolean scrollable;
	private int scrollbarLength;
	private int scrollbarY;
	private int scrollbarX;
	private int scrollThumbSize;
	/**
	 * Set to -1 or 1 from the last move direction when the window scrolls, then moved one step
	 * toward 0 each tick.
	 */
	private int slideOffset;
	private Hashtable submenus;
	/**
	 * Submenu that receives paint and tick; null or this means this menu handles them itself.
	 */
	private Menu activeChild;
	/**
	 * Submenu chosen during this tick, activated on the next tick.
	 */
	private Menu pendingChild;
	/**
	 * Size of the parent's submenus table when this menu registered.
	 */
	private int index;

	/**
	 * Each entry in menuKeys must be a decimal integer, because each is parsed with
	 * Integer.parseInt before init runs.
	 */
	public Menu(String menuTitle, Menu parentMenu, String menuItems[], String menuKeys[],
			int menuAlignment) {
		visibleCount = 6;
		scrollOffset = 0;
		itemIndent = 16;
		marginLeft = 6;
		selectedIndex = 0;
		requestedIndex = -1;
		selectedPath = null;
		scrollable = false;
		scrollbarLength = 0;
		scrollbarY = 0;
		scrollbarX = 0;
		scrollThumbSize = 0;
		slideOffset = 0;
		submenus = new Hashtable();
		activeChild = null;
		pendingChild = null;
		// Screens up to 260 pixels tall leave out 50 pixels and taller ones use a fixed 210; a
		// 240-pixel screen with a line height of 19 fits 190 / 19 = 10 rows.
		visibleCount = (GameView.screenHeight <= 260 ? GameView.screenHeight - 50 : 210)
				/ ConnectTask.lineHeight;
		int keyIndices[] = null;
		if (menuKeys != null) {
			keyIndices = new int[menuKeys.length];
			for (int i = 0; i < menuKeys.length; i++) {
				keyIndices[i] = Integer.parseInt(menuKeys[i]);
			}
		}
		init(menuTitle, menuItems, keyIndices, menuAlignment);
		parent = parentMenu;
		if (parent != null) {
			// The title is the key the parent looks up when one of its rows is confirmed.
			parent.registerSubmenu(menuTitle, this);
		}
	}

	/**
	 * index is the table size after insertion; a repeated path replaces the earlier entry without
	 * changing the size.
	 */
	public void registerSubmenu(String path, Menu sub) {
		submenus.put(path, sub);
		sub.index = submenus.size();
	}

	/**
	 * This form keeps six visible rows, takes keys as ints and has no parent.
	 */
	public Menu(String menuTitle, String menuItems[], int menuKeys[], int menuAlignment) {
		visibleCount = 6;
		scrollOffset = 0;
		itemIndent = 16;
		marginLeft = 6;
		selectedIndex = 0;
		requestedIndex = -1;
		selectedPath = null;
		scrollable = false;
		scrollbarLength = 0;
		scrollbarY = 0;
		scrollbarX = 0;
		scrollThumbSize = 0;
		slideOffset = 0;
		submenus = new Hashtable();
		activeChild = null;
		pendingChild = null;
		init(menuTitle, menuItems, menuKeys, menuAlignment);
	}

	/**
	 * Indices outside the item range are ignored.
	 */
	public void setItemEnabled(int itemIndex, boolean enabled) {
		if (itemIndex >= 0 && itemIndex < itemEnabled.length) {
			itemEnabled[itemIndex] = enabled;
		}
	}

	/**
	 * Entry i enables or disables row i; entries past the item count are ignored.
	 */
	public void setFlags(boolean flags[]) {
		for (int i = 0; i < flags.length; i++) {
			setItemEnabled(i, flags[i]);
		}
	}

	/**
	 * The caller's menuItems array is rewritten in place and kept as itemLabels, so afterwards it
	 * holds the prefixed labels.
	 */
	private void init(String menuTitle, String menuItems[], int menuKeys[], int menuAlignment) {
		alignment = menuAlignment;
		itemKeys = menuKeys;
		// prefix labels with their number key shortcut
		for (int i = 0; i < menuItems.length; i++) {
			// Every prefix is two characters long, which is why later lookups strip labels with
			// substring(2).
			if (i < 9) {
				menuItems[i] = (i + 1) + "." + menuItems[i];
			} else if (i == 9) {
				menuItems[i] = "0." + menuItems[i];
			} else {
				menuItems[i] = "  " + menuItems[i];
			}
		}
		items = new Object[menuItems.length];
		for (int i = 0; i < menuItems.length; i++) {
			items[i] = menuItems[i];
		}
		itemLabels = menuItems;
		itemEnabled = new boolean[menuItems.length];
		boolean hasKeys = false;
		if (menuKeys != null) {
			for (int i = 0; i < menuKeys.length; i++) {
				if (menuKeys[i] >= 0) {
					hasKeys = true;
					break;
				}
			}
		}
		title = menuTitle;
		itemHeight = ConnectTask.fontHeight + 2;
		menuWidth = ConnectTask.font.stringWidth(menuTitle);
		// When there are more items than visible rows, the list scrolls and 5 pixels are reserved
		// for the bar.
		if (menuItems.length > visibleCount) {
			scrollable = true;
			menuWidth += 5;
		} else {
			visibleCount = menuItems.length;
		}
		for (int i = 0; i < menuItems.length; i++) {
			int labelWidth = ConnectTask.font.stringWidth(menuItems[i]);
			if (labelWidth > menuWidth) {
				menuWidth = labelWidth;
			}
			itemEnabled[i] = true;
		}
		// The width grows by the indent plus 8 pixels of padding, and by 20 more for icons if any
		// row has one.
		menuWidth += itemIndent + 8;
		if (hasKeys) {
			menuWidth += 20;
		}
		// The width is capped at half the screen. On a 240-pixel screen that is 120, which leaves
		// 120 - 16 - 8 = 96 pixels of text, or 76 beside an icon; wider labels become
		// ScrollingText.
		if (menuWidth > (GameView.screenWidth >> 1)) {
			menuWidth = GameView.screenWidth >> 1;
			int availableText = menuWidth - itemIndent - 8;
			for (int row = 0; row < menuItems.length; row++) {
				String itemLabel = menuItems[row];
				int textLimit = availableText;
				if (hasKeys && menuKeys.length > row && menuKeys[row] != -1) {
					textLimit -= 20;
				}
				if (ConnectTask.font.stringWidth(itemLabel) > textLimit) {
					items[row] = new ScrollingText(itemLabel, textLimit, 1);
				}
			}
		}
		// One extra row holds the title; with itemHeight 14 and 6 rows the height is 14 * 7 + 11 =
		// 109.
		menuHeight = itemHeight * (visibleCount + 1) + 11;
		// The bottom sits 20 pixels above the screen bottom, or 70 on screens taller than 240; at
		// height 320 that puts the top at 320 - 70 - 109 = 141.
		menuY = GameView.screenHeight - 20;
		if (GameView.screenHeight > 240) {
			menuY -= 50;
		}
		titleOffset = menuWidth >> 1;
		menuY -= menuHeight;
		// Alignment 4 attaches the menu to the right edge; any other value attaches it to the left
		// edge and negates titleOffset.
		if (alignment == 4) {
			menuX = GameView.screenWidth - menuWidth;
		} else {
			titleOffset = -titleOffset;
			menuX = 0;
		}
		if (scrollable) {
			// The track is cut down to a multiple of the item count so each item gets a whole
			// number of pixels; 87 pixels and 20 items give 4 per item and an 80-pixel track.
			scrollbarLength = menuHeight - itemHeight - 8;
			scrollThumbSize = scrollbarLength / menuItems.length;
			scrollbarLength = scrollThumbSize * menuItems.length;
			scrollbarX = menuWidth - 6;
			scrollbarY = menuY + itemHeight + 6;
		}
	}

	public void paint(Graphics g) {
		// Only the deepest active menu is drawn.
		if (activeChild != null && activeChild != this) {
			activeChild.paint(g);
			return;
		}
		drawTabDefault(g, menuX, menuY, menuWidth, menuHeight, alignment);
		int sectionStart = menuY + 3;
		int titleOffsetX = 0;
		int outlineColor = UiDrawer.colorPalette[5];
		int fillColor = UiDrawer.colorPalette[6];
		// A submenu draws a filled title band with a square bullet, while the root draws its title
		// as outlined text.
		if (parent != null) {
			g.setColor(UiDrawer.colorPalette[5]);
			g.fillRect(menuX + (alignment != 8 ? 3 : 0), sectionStart, menuWidth, itemHeight);
			int bulletSize = 6;
			int bulletOffsetX = 12;
			fillColor = UiDrawer.colorPalette[12];
			g.setColor(fillColor);
			g.fillRect(menuX + 6, sectionStart + (itemHeight >> 1) - 2,
					bulletSize, bulletSize);
			g.setColor(fillColor);
			g.drawString(title, menuX + 3 + bulletOffsetX, sectionStart + itemHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			UiDrawer.drawOutlinedTextDefault(g, title, menuX + 3 + titleOffsetX, sectionStart
					+ itemHeight - 2, fillColor, outlineColor, Graphics.BOTTOM | Graphics.LEFT);
		}
		sectionStart += itemHeight;
		int startRow = scrollOffset;
		int endRow = scrollOffset + visibleCount;
		// The first pass draws a radio marker beside each visible row, telling drawRadio whether
		// it is the selected row.
		for (int row = startRow; row < items.length && row < endRow; row++) {
			drawRadio(g, menuX + marginLeft + 3, sectionStart + 3 + (itemHeight >> 1),
					selectedIndex == row, alignment);
			sectionStart += itemHeight;
		}
		// Resets to the top of the first row so the label pass lines up with the markers.
		sectionStart = menuY + itemHeight + 3;
		for (int row = startRow; row < items.length && row < endRow; row++) {
			int rowX = menuX;
			// A row with an icon draws the icon first and shifts its label 20 pixels to the right.
			if (itemKeys != null && itemKeys.length > row && itemKeys[row] >= 0) {
				UiDrawer.uiImages.drawFrameWithAnchor(g, itemKeys[row], rowX + itemIndent, sectionStart
						+ (itemHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
				rowX += 20;
			}
			outlineColor = UiDrawer.colorPalette[10];
			fillColor = UiDrawer.colorPalette[11];
			// A row that is selected but disabled keeps the unselected fill and takes the disabled
			// outline colour.
			if (selectedIndex == row && itemEnabled[row]) {
				fillColor = UiDrawer.colorPalette[7];
				outlineColor = UiDrawer.colorPalette[8];
			} else if (!itemEnabled[row]) {
				outlineColor = UiDrawer.colorPalette[9];
			}
			if (items[row] instanceof String) {
				UiDrawer.drawOutlinedTextDefault(g, items[row].toString(), rowX + itemIndent,
						sectionStart + itemHeight - 2, outlineColor, fillColor, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				((ScrollingText) items[row]).paint(g, rowX + itemIndent, sectionStart + itemHeight
						- 2, outlineColor, fillColor, Graphics.BOTTOM | Graphics.LEFT);
			}
			sectionStart += itemHeight;
		}
		int scrollTrackColor = UiDrawer.colorPalette[6];
		int scrollBackgroundColor = UiDrawer.colorPalette[4];
		if (scrollable) {
			g.setColor(scrollBackgroundColor);
			g.fillRect(menuX + scrollbarX, scrollbarY, 3, scrollbarLength);
			// Thumb position and length scale with scrollOffset and visibleCount; offset 3 at 4
			// pixels per item starts the thumb 12 pixels down.
			int thumbY = scrollbarY + scrollOffset * scrollThumbSize;
			g.setColor(scrollTrackColor);
			g.fillRect(menuX + scrollbarX, thumbY, 3, visibleCount * scrollThumbSize);
		}
	}

	/**
	 * Stores the chosen label on this menu and on each ancestor.
	 */
	private void setSelectedPath(String path) {
		selectedPath = path;
		if (parent != null) {
			parent.setSelectedPath(path);
		}
	}

	/**
	 * Walks up to the root and sets its loaded flag.
	 */
	private void requestDismiss() {
		if (parent != null) {
			parent.requestDismiss();
		} else {
			loaded = true;
		}
	}

	public void tick() {
		if (activeChild != null && activeChild != this) {
			activeChild.tick();
			// A finished child with a chosen row reports it upward and closes the chain. Otherwise
			// the child is moved off-screen and control returns to its parent, which is this menu,
			// and the != this checks treat that as no child.
			if (activeChild.isReady()) {
				if (activeChild.requestedIndex != -1) {
					setSelectedPath(activeChild.itemLabels[activeChild.requestedIndex]);
					activeChild = null;
					requestDismiss();
				} else {
					activeChild.refresh();
					activeChild = activeChild.parent;
				}
			}
			return;
		}
		// A loaded menu only clears cleared. A pending child moves this menu off-screen through
		// refresh and takes over from the next tick.
		if (loaded || pendingChild != null) {
			cleared = false;
			if (pendingChild != null) {
				refresh();
				activeChild = pendingChild;
				pendingChild = null;
			}
		} else if (cleared) {
			// Only the selected row's ScrollingText advances; the others return to their start.
			for (int i = 0; i < items.length; i++) {
				if (items[i] instanceof ScrollingText) {
					if (i == selectedIndex) {
						((ScrollingText) items[i]).scroll();
					} else {
						((ScrollingText) items[i]).resetScroll();
					}
				}
			}
			if (slideOffset > 0) {
				slideOffset--;
			} else if (slideOffset < 0) {
				slideOffset++;
			}
			int lastDirection = 0;
			// One navigation action is handled per tick, checked in this order.
			if (ConnectTask.consumeKey(0, true)) {
				lastDirection = moveUp();
			} else if (ConnectTask.consumeKey(1, true)) {
				lastDirection = moveDown();
			} else if (ConnectTask.consumeKey(9, true) || ConnectTask.consumeKey(4, true)) {
				if (itemEnabled[selectedIndex]) {
					// Removes the two-character number prefix so the label can match the title a
					// submenu registered under.
					String itemLabel = itemLabels[selectedIndex].substring(2);
					Menu submenu = (Menu) submenus.get(itemLabel);
					if (submenu != null) {
						pendingChild = submenu;
					} else {
						requestedIndex = selectedIndex;
						if (parent != null) {
							// A submenu sets its own loaded flag so its parent's tick can collect
							// requestedIndex; the root leaves the choice for getSelection.
							markLoaded();
						}
					}
				}
			} else {
				// number keys 1-9 select rows 0-8, key 0 selects row 9
				for (int digit = 0; digit <= 9; digit++) {
					// Digit 0 reads key action 12, up to digit 8 at action 20, and digit 9 reads
					// action 11.
					int keyAction = 12 + digit;
					if (digit == 9) {
						keyAction = 11;
					}
					if (ConnectTask.consumeKey(keyAction, true)) {
						selectItem(digit);
					}
				}
			}
			// Keeps the selection visible: with 6 visible rows and row 8 selected, the window
			// starts at row 3 and shows rows 3 to 8.
			if (scrollOffset + visibleCount <= selectedIndex) {
				scrollOffset = (selectedIndex - visibleCount) + 1;
				slideOffset = lastDirection;
			}
			if (scrollOffset > selectedIndex) {
				scrollOffset = selectedIndex;
				slideOffset = lastDirection;
			}
		} else {
			// On the first tick after refresh, the menu snaps to its resting edge.
			if (alignment == 4) {
				menuX = GameView.screenWidth - menuWidth;
			} else {
				menuX = 0;
			}
			cleared = true;
		}
	}

	/**
	 * Wrapping from the first row to the last returns direction 0, so no slide starts.
	 */
	private int moveUp() {
		int lastDirection = 0;
		selectedIndex--;
		if (selectedIndex < 0) {
			selectedIndex = items.length - 1;
		} else {
			lastDirection = -1;
		}
		requestedIndex = -1;
		return lastDirection;
	}

	private int moveDown() {
		int lastDirection = 0;
		selectedIndex++;
		if (selectedIndex >= items.length) {
			selectedIndex = 0;
		} else {
			lastDirection = 1;
		}
		requestedIndex = -1;
		return lastDirection;
	}

	/**
	 * Digit keys past the item count are ignored; otherwise this moves to the row and confirms it.
	 */
	private void selectItem(int itemIndex) {
		if (itemIndex < items.length) {
			selectedIndex = itemIndex;
			if (itemEnabled[selectedIndex]) {
				String itemLabel = itemLabels[selectedIndex].substring(2);
				Menu submenu = (Menu) submenus.get(itemLabel);
				if (submenu != null) {
					pendingChild = submenu;
				} else {
					requestedIndex = selectedIndex;
					if (parent != null) {
						markLoaded();
					}
				}
			}
		}
	}

	/**
	 * Returns the chosen row once and resets it, so a second call returns -1 until another choice
	 * is made.
	 */
	public int getSelection() {
		int selection = requestedIndex;
		requestedIndex = -1;
		return selection;
	}

	/**
	 * Parks the menu just outside its screen edge; tick moves it back once the menu is active
	 * again.
	 */
	public void refresh() {
		super.refresh();
		if (alignment == 4) {
			menuX = GameView.screenWidth;
		} else {
			menuX = -menuWidth;
		}
	}

	/**
	 * Forwards to the deepest active child, so only that menu is marked done.
	 */
	public void markLoaded() {
		if (activeChild != null && activeChild != this) {
			activeChild.markLoaded();
		} else {
			loaded = true;
		}
	}
}
