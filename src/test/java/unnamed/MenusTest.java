/*
 * Drives the script-built menus off screen. Class setup prepares the device and a shadow pattern,
 * and each test resets the screen to 240x320 and clears held keys. Tests then press keys and call
 * tick or handleInput, and they read the result through getters, private fields read by
 * reflection, or a count of pixels in a painted Image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The script-built menus (Menu, ListMenu, GridMenu, StatusPanel) on a 240x320 device, driven by keys and ticks. */
public class MenusTest {
	@BeforeClass
	public static void device() throws Exception {
		TestSupport.initDevice();
		UiDrawer.shadowPatterns = new int[][] { { 0 } }; // as MonsterMIDlet sets it
	}

	@Before
	public void screen() {
		GameView.screenWidth = 240;
		GameView.screenHeight = 320;
		ConnectTask.resetKeys();
	}

	/**
	 * Press and release at once; the press is latched, so the next tick or handleInput still sees
	 * it after the key is up.
	 */
	static void press(int code) {
		ConnectTask.pressKeyLatched(code, true);
		ConnectTask.releaseKey(code);
	}

	/**
	 * Counts the pixels in the w × h region at (x, y) whose colour, with alpha masked off, equals
	 * rgb.
	 */
	static int count(Image img, int rgb, int x, int y, int w, int h) {
		int[] px = new int[w * h];
		img.getRGB(px, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < px.length; i++)
			if ((px[i] & 0xFFFFFF) == rgb) n++;
		return n;
	}

	/** A pick in a submenu of more rows than its parent ends the whole menu. */
	@Test
	public void submenuPickEndsTheMenu() {
		Menu root = new Menu("菜单", null, new String[] { "系统" }, null, 8);
		new Menu("系统", root, new String[] { "一", "二", "三" }, null, 8);
		// The ticks between steps let the root open 系统 and then handle the digit. The pick is of
		// row 3, which the one-row root does not have, yet it must still end the whole menu.
		root.tick();
		press(-5); // opens 系统
		root.tick();
		root.tick();
		root.tick();
		press('3');
		root.tick();
		root.tick();
		assertTrue(root.getLoaded());
	}

	/** On a 240 px screen a long menu stays below the screen top. */
	@Test
	public void longMenuFitsA240pxScreen() throws Exception {
		GameView.screenHeight = 240;
		String[] rows = new String[20];
		for (int i = 0; i < rows.length; i++) rows[i] = "项" + i;
		Menu menu = new Menu("菜单", null, rows, null, 8);
		// menuY is private, so it is read by reflection; 20 rows on a 240 px screen must not push
		// it negative.
		assertTrue(((Integer) NpcTest.field(menu, "menuY")).intValue() >= 0);
	}

	/** Right moves to the next focusable cell in the row, past unfocusable ones, and only once a press. */
	@Test
	public void rightKeyStepsToTheNextFocusableCellOnce() {
		ListMenu menu = new ListMenu("帐号登录", false);
		Widget[] cells = new Widget[5];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new Widget("c" + i, menu, 0);
			cells[i].setItemState(new ItemState(1, true, false));
			cells[i].setFocusable(i != 1 && i != 2);
		}
		menu.layout();
		// Cells 1 and 2 are not focusable, so one right press from cell 0 lands on cell 3. The
		// second handleInput has no new press and must not move on to cell 4.
		press(-4);
		menu.handleInput();
		menu.handleInput();
		assertSame(cells[3], menu.getSelected());
	}

	/** Down wraps at the last row left after one was removed. */
	@Test
	public void removedRowIsNotSelectable() {
		GridMenu grid = new GridMenu(3, 0, 234, 200, new String[] { "名字" }, new int[] { -1 });
		grid.putCell("名字", new String[] { "a", "b", "c" }, 0, null, null);
		// With row 2 gone, a and b are left: two presses down from row 0 go to row 1 and then wrap
		// to row 0.
		grid.removeRow(2);
		press(-2);
		grid.tick();
		press(-2);
		grid.tick();
		assertEquals(0, grid.getSelection());
	}

	/** Relabelled and refilled without its skill column, the grid shows no tooltip of the old skill. */
	@Test
	public void refilledGridDropsTheSkillTooltip() throws Exception {
		GridMenu grid = new GridMenu(3, 0, 234, 200, new String[] { "名字", "" }, new int[] { -1, 40 });
		grid.putCell("名字", new String[] { "火球" }, 0, null, null);
		grid.putCell("", new String[] { "12,3" }, 14, null, null);
		Image img = Image.createImage(240, 320);
		grid.tick();
		grid.paint(img.getGraphics());
		grid.setLabels(new String[] { "名字", "等级" });
		grid.putCell("名字", new String[] { "小狐" }, 0, null, null);
		grid.putCell("等级", new String[] { "3" }, 0, null, null);
		grid.tick();
		// Waits past the half-second rest after which a tooltip is painted. The repaint must then
		// hold no pixel of colorPalette[21].
		Thread.sleep(600);
		grid.paint(img.getGraphics());
		assertEquals(0, count(img, UiDrawer.colorPalette[21], 0, 0, 240, 320));
	}

	/** An NPC text of several pages brings its page bar on screen. */
	@Test
	public void npcPageBarSlidesIn() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++) text.append("村长说了很多话。");
		StatusPanel panel = new StatusPanel(999, text.toString(), new String[] { "再见" }, null);
		// Six ticks move the page bar; barX 0 means it has reached its place on screen.
		for (int i = 0; i < 6; i++) panel.tick();
		assertEquals(0, ((Integer) NpcTest.field(panel, "barX")).intValue());
	}
}
