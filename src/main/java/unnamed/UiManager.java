/*
 * Holds the single UI screen and the single dialog as static state and forwards the game loop to
 * them. update ticks the dialog and then the screen. render draws the screen first, so the dialog
 * is painted on top. loadUi and loadUiData create the screen on first use, and showDialog replaces
 * any current dialog.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class UiManager {
	private static UiScreen screen;
	public static Dialog dialog;

	public static void update() {
		if (dialog != null) {
			dialog.update();
			// A dismissed dialog is dropped here, after its last update.
			if (dialog.isDismissed()) {
				dialog = null;
			}
		}
		if (screen != null) {
			screen.update();
		}
	}

	public static void render(Graphics g) {
		if (screen != null) {
			screen.render(g);
		}

		if (dialog != null) {
			dialog.paint(g);
		}
	}

	public static void handlePacket(Packet pak) {
		if (screen != null) {
			screen.handlePacket(pak);
		}
	}

	public static void setScreen(UiScreen screen) {
		UiManager.screen = screen;
	}

	public static UiScreen getScreen() {
		return screen;
	}

	/**
	 * The panels of the screen, bottom first (empty when there is no screen).
	 */
	public static Vector stack() {
		return screen == null ? new Vector() : screen.panels;
	}

	public static void showDialog(String title, int icon, String message, boolean autoClear, boolean clicky,
			boolean timer) {
		dialog = showMessage(title, icon, message, autoClear, clicky, timer);
	}

	/**
	 * Returns the dialog without storing it in the dialog field, so the caller decides whether to
	 * show it.
	 */
	public static Dialog showDialogWithOptions(String title, int icon, String message, boolean autoClear, boolean clicky, boolean timer,
			byte selectedIcon, String[] units) {
		Dialog dlg = new Dialog(title, icon, message, 50, 30, 5, ConnectTask.clipW - 20, ConnectTask.lineHeight, null,
				selectedIcon, units);
		dlg.setStyle((byte) 1);
		// With autoClear, clicky makes the dialog active and otherwise closable. Without autoClear
		// neither is set. timer adds a 3000 ms timeout.
		if (autoClear) {
			if (clicky) {
				dlg.setActive();
			} else {
				dlg.setClosable();
			}
		}

		if (timer) {
			dlg.setTimeout(3000L);
		}

		return dlg;
	}

	public static Dialog showMessage(String title, int icon, String message, boolean autoClear, boolean clicky,
			boolean timer) {
		Dialog dlg = new Dialog(title, icon, message, 50, 50, 4, ConnectTask.clipW - 20, ConnectTask.lineHeight, null);
		dlg.setStyle((byte) 1);
		if (autoClear) {
			if (clicky) {
				dlg.setActive();
			} else {
				dlg.setClosable();
			}
		}

		if (timer) {
			dlg.setTimeout(3000L);
		}

		return dlg;
	}

	public static void clearDialog() {
		dialog = null;
	}

	public static void loadUi(String ui) {
		System.out.println("load ui :" + ui);

		// setScreen runs before loading, so getScreen already returns the new screen while it
		// loads.
		if (screen == null) {
			UiScreen created = new UiScreen();
			setScreen(created);
			created.loadUi(ui);
		} else {
			screen.loadUi(ui);
		}
	}

	public static void loadUiData(String ui, byte[] data) throws IOException {
		if (screen == null) {
			UiScreen created = new UiScreen();
			setScreen(created);
			created.loadUiData(ui, data, null);
		} else {
			screen.loadUiData(ui, data, null);
		}
	}

	public static void closeUi() {
		disposeAll(false);
	}

	public static void disposeAll(boolean bShow) {
		if (screen != null) {
			screen.disposeAll(bShow);
		}
	}

	public static boolean showsWorld() {
		if (screen == null) {
			return true;
		}

		// The world shows when there is no screen, when the screen has no panels, or when nothing
		// is selected.
		return screen.count() == 0 || screen.selectedIndex() < 0;
	}

	/**
	 * Same rule as showsWorld, but checks focus instead of selection.
	 */
	public static boolean worldActive() {
		if (screen == null) {
			return true;
		}

		return screen.count() == 0 || screen.focusIndex() < 0;
	}

}
