/*
 * Holds the entries of one form row or column and draws the entry picked by index in a style
 * chosen by the numeric type. The constructor turns the raw strings into what paint expects for
 * that type: scrolling text, bar lengths, pets, skills or bag items, or the strings themselves.
 * paint then casts or parses items[index] by the same type, so type must match what the
 * constructor built. getColors supplies text and outline colours to the text styles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FormItem {
	public String label;
	public Object[] items;
	public int type = 0;
	/**
	 * Index of the entry whose arrows are drawn without flag 32 in types 12 and 15.
	 */
	public int selected;
	/**
	 * Optional per-entry text colours, indexed like items; type 13 bars read this array with no
	 * null check, so it must be set for them.
	 */
	public int[] colors;
	/**
	 * Optional per-entry outline colours; null falls back to palette entry 11.
	 */
	public int[] altColors;
	/**
	 * Type 13 fill lengths in pixels, already scaled by the constructor.
	 */
	private int[] barValues;
	/**
	 * Type 13 outline widths, each set to width - 8.
	 */
	private int[] barWidths;

	public FormItem(String label, String[] values, int type, int width) {
		this.items = new Object[values.length];
		// Types 1, 2 and 12 keep the caller's array itself; the loop writes no element for them,
		// so it is not altered here.
		if (type == 1 || type == 2 || type == 12) {
			this.items = values;
		} else {
			System.arraycopy(values, 0, this.items, 0, values.length);
		}

		this.type = type;
		this.label = label;
		this.barValues = new int[values.length];
		this.barWidths = new int[values.length];

		for(int i = 0; i < this.items.length; ++i) {
			ItemInfo item;
			int value;
			// Plain text rows become ScrollingText when wider than the row less 2 pixels, except
			// rows whose label starts with desc, appenddesc or taskdesc, which keep their strings.
			if (type == 0 && !label.startsWith("desc") && !label.startsWith("appenddesc") && !label.startsWith("taskdesc")) {
				String str = this.items[i].toString();
				if (ConnectTask.font.stringWidth(str) > width - 2) {
					this.items[i] = new ScrollingText(str, width - 2, 2);
				}
			} else if (type != 8 && type != 9) {
				String[] parts;
				if (type == 13) {
					// A "value,max" pair is scaled to a bar of width - 8 pixels: width 108 and
					// "30,60" give 30 * 100 / 60 = 50 of 100. A max of 0 throws
					// ArithmeticException, and bad numbers throw NumberFormatException.
					parts = ConnectTask.splitString(values[i], ",");
					this.barValues[i] = Integer.parseInt(parts[0]);
					this.barWidths[i] = Integer.parseInt(parts[1]);
					value = width - 8;
					this.barValues[i] = this.barValues[i] * value / this.barWidths[i];
					this.barWidths[i] = value;
					this.items[i] = values[0];
				} else if (type == 10) {
					value = Integer.parseInt(values[i]);
					// The pet is looked up by id; a null result is drawn later as the fallback
					// animation.
					this.items[i] = AppConfig.player.findPetById(value);
				} else if (type == 14) {
					// A "skillId,level" pair; the level is cut to a byte.
					parts = ConnectTask.splitString(values[i], ",");
					int skillId = Integer.parseInt(parts[0]);
					value = Integer.parseInt(parts[1]);
					SkillInfo skill = new SkillInfo();
					skill.skillId = skillId;
					skill.level = (byte)value;
					this.items[i] = skill;
				}
			} else {
				// Types 8 and 9 take "itemId,iconId". The player's bag item with that id is used
				// when there is one; otherwise a one-frame placeholder shows the given icon.
				String[] parts = ConnectTask.splitString(values[i], ",");
				int itemId = Integer.parseInt(parts[0]);
				value = Integer.parseInt(parts[1]);
				item = AppConfig.player.findBagItem(itemId);
				if (item == null) {
					item = new ItemInfo();
					item.itemId = itemId;
					item.iconId = value;
					item.iconFrames = 1;
				}

				this.items[i] = item;
			}
		}

	}

	/**
	 * Drops one entry and shifts the later ones down: removing 1 from 4 entries keeps 0 and moves
	 * 2 and 3 to 1 and 2. An index at or past the end is ignored, and a negative one makes
	 * arraycopy throw.
	 */
	public void removeItem(int index) {
		if (index >= this.items.length) {
			return;
		}

		Object[] newItems = new Object[this.items.length - 1];
		System.arraycopy(this.items, 0, newItems, 0, index);
		System.arraycopy(this.items, index + 1, newItems, index, this.items.length - index - 1);
		this.items = newItems;
	}

	/**
	 * Returns {text, outline}. Set arrays win over palette entries 10 and 11, and an unfocused
	 * item always takes palette entry 9 as its text colour while keeping its outline.
	 */
	public int[] getColors(int index, boolean focused) {
		int textColor = UiDrawer.colorPalette[10];
		if (this.colors != null) {
			textColor = this.colors[index];
		}

		int outlineColor = UiDrawer.colorPalette[11];
		if (this.altColors != null) {
			outlineColor = this.altColors[index];
		}

		if (!focused) {
			textColor = UiDrawer.colorPalette[9];
		}

		return new int[]{textColor, outlineColor};
	}

	/**
	 * Draws entry index inside the x, y, w, h cell; centred styles use half of w and h via >> 1.
	 * Types with no case, such as 14, draw nothing.
	 */
	public void paint(Graphics g, int x, int y, int w, int h, int index, boolean focused) {
		int[] colors;
		int textColor;
		int outlineColor;
		int i;
		int textWidth;
		switch(this.type) {
		case 1:
			UiDrawer.drawText(this.items[index].toString(), g, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, -1);
			return;
		case 2:
			i = Integer.parseInt(this.items[index].toString());
			// A negative frame index means no image.
			if (i >= 0) {
				UiDrawer.uiImages.drawFrameWithAnchor(g, i, x + (w >> 1), y + (h >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
			}

			return;
		case 3:
			// Money is anchored at the cell's right edge, one pixel in.
			UiDrawer.drawMoney(g, Integer.parseInt(this.items[index].toString()), x + w - 1, y + (h >> 1), 0, 10);
			return;
		case 4:
			i = Integer.parseInt(this.items[index].toString());
			PlayerState player = MapManager.findNetPlayer(i);
			if (player != null) {
				player.drawAt(g, x, y - 2);
			}

			return;
		case 5:
			i = Integer.parseInt(this.items[index].toString());
			player = MapManager.findNetPlayer(i);
			if (player == null) {
				return;
			}

			int imgLeft = x;
			// Direction 1 adds frame 45 at the left and pushes the state frame right by its width
			// plus 1.
			if (player.direction == 1) {
				UiDrawer.uiImages.drawFrameWithAnchor(g, 45, x, y + (h >> 1), 0, Graphics.LEFT | Graphics.VCENTER);
				imgLeft = x + UiDrawer.uiImages.getFrameWidth(45) + 1;
			}

			// States 1, 2 and 3 pick animation frames 0, 3 and 19, drawn at the cell bottom; other
			// states draw nothing.
			switch(player.getState()) {
			case 1:
				UiDrawer.eAnim.drawFrame(g, 0, imgLeft, y + h);
				break;
			case 2:
				UiDrawer.eAnim.drawFrame(g, 3, imgLeft, y + h);
				break;
			case 3:
				UiDrawer.eAnim.drawFrame(g, 19, imgLeft, y + h);
				break;
			default:
				break;
			}

			return;
		case 6:
			i = Integer.parseInt(this.items[index].toString());
			// 0 picks the female sprite, any other value the male one.
			if (i == 0) {
				UiDrawer.femaleSprite.drawAt(g, x, y - 2);
			} else {
				UiDrawer.maleSprite.drawAt(g, x, y - 2);
			}

			return;
		case 7:
			i = Integer.parseInt(this.items[index].toString());
			SortKey key = AppConfig.player.findListedPlayer(i);
			if (key != null) {
				if (key.gender == 0) {
					UiDrawer.femaleSprite.drawAt(g, x, y - 2);
				} else {
					UiDrawer.maleSprite.drawAt(g, x, y - 2);
				}
			}

			return;
		case 8:
			((ItemInfo)this.items[index]).drawIcon(g, x, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
			return;
		case 9:
			ItemInfo item = (ItemInfo)this.items[index];
			byte kind = 0;
			// A null item shows kind 0.
			if (item != null) {
				kind = item.kindId;
			}

			UiDrawer.drawText(String.valueOf(kind), g, x, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER, -1);
			return;
		case 10:
			if (this.items[index] != null) {
				((Pet)this.items[index]).drawAt(g, x, y - 2);
			} else {
				// No pet was found, so the fallback animation is drawn.
				UiDrawer.daAnim.drawAt(g, x, y - 2);
			}

			return;
		case 11:
			int iconLeft = x;
			UiDrawer.uiImages.drawFrameWithAnchor(g, 32, x, y + (h >> 1), 0, Graphics.LEFT | Graphics.VCENTER);
			// Text starts 2 pixels right of the icon.
			int textLeft = iconLeft + (UiDrawer.uiImages.getFrameWidth(32) + 2);
			UiDrawer.drawTextAligned(this.items[index].toString(), g, textLeft, y + (h >> 1), 0, 6, -1);
			return;
		case 12:
			short arrowFlags;
			// Both arrows get flag 32 on entries other than selected, and the right-hand arrow
			// also gets flag 2.
			if (index == this.selected) {
				arrowFlags = 0;
			} else {
				arrowFlags = 32;
			}

			UiDrawer.drawText(this.items[index].toString(), g, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, -1);
			UiDrawer.drawStatIcon(g, x + 7, y + (h >> 1), arrowFlags | 0);
			UiDrawer.drawStatIcon(g, x + w - 7, y + (h >> 1), arrowFlags | 2);
			return;
		case 13:
			g.setColor(10296);
			// Because - binds tighter than >>, (h - 7 >> 1) centres the bar vertically: h 17 gives
			// 5. The fill sits one pixel inside the outline and is skipped for lengths of 1 or
			// less.
			g.drawRect(x + 2, y + (h - 7 >> 1), this.barWidths[index], 6);
			if (this.barValues[index] > 1) {
				g.setColor(this.colors[index]);
				g.fillRect(x + 3, y + (h - 7 >> 1) + 1, this.barValues[index] - 1, 5);
			}

			return;
		case 15:
			colors = this.getColors(index, focused);
			textColor = colors[0];
			outlineColor = colors[1];
			textWidth = ConnectTask.font.stringWidth(this.items[index].toString());
			// Text is centred from its measured width.
			UiDrawer.drawStyledText(g, this.items[index].toString(), x + (w - textWidth >> 1), y + 1, textColor, outlineColor);
			UiDrawer.drawStatIcon(g, x + 7, y + (h >> 1), 0 | (index == this.selected ? 0 : 32));
			UiDrawer.drawStatIcon(g, x + w - 7, y + (h >> 1), 0 | (index == this.selected ? 0 : 32) | 2);
			return;
		case 0:
			colors = this.getColors(index, focused);
			textColor = colors[0];
			outlineColor = colors[1];
			// The constructor wrapped long text in ScrollingText.
			if (this.items[index] instanceof ScrollingText) {
				((ScrollingText)this.items[index]).paint(g, x + 2, y + 1, textColor, outlineColor);
			} else {
				UiDrawer.drawStyledText(g, this.items[index].toString(), x + 2, y + 1, textColor, outlineColor);
			}

			return;
		}

	}
}
