/*
 * Keeps the panel stack in a Vector and drives it each frame. update advances the top panel,
 * starts every live panel and removes the panels disposed since the last pass. render paints the
 * visible live panels bottom first, and handlePacket offers a packet from the top down until it is
 * consumed. Every pass works on copies taken under the Vector's lock. snapshot skips disposed
 * panels until removeDisposed drops them and runs their close step.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The stack of script panels that UiManager holds; the last element is the top.
 * Entry functions of a panel's script: fn0 runs once when the panel is pushed (it calls native
 * 350 open); each frame the top panel runs fn3 (menu, overlay keys, resuming a wait) and every
 * opened panel runs fn1; each packet goes to fn2 of the panels from the top down until one
 * consumes it (native 65); fn4 paints; fn5 runs when a disposed panel is dropped.
 * Panels are only disposed while scripts run (natives 358, 362, 379, 584) and are dropped at the
 * next update, so no script is closed in the middle of its own call.
 */
public class UiScreen {
	public Vector panels = new Vector();

	public void update() {
		// Clears the panels disposed since the last frame first, so their close scripts run before
		// any panel acts this frame.
		removeDisposed();
		Panel top = top();
		if (top != null) {
			top.advance();
		}
		// Takes a fresh snapshot after advance, so a panel that the top panel's step pushed is
		// started and one it disposed is skipped.
		Panel[] list = snapshot();
		for (int i = 0; i < list.length; i++) {
			list[i].start();
		}
		// This second pass removes the panels disposed by the start calls in this same frame.
		removeDisposed();
	}

	public void render(Graphics g) {
		Panel[] list = snapshot();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isVisible()) {
				list[i].paint(g);
			}
		}
	}

	public void handlePacket(Packet pak) {
		Panel[] list = snapshot();
		// Walks from top to bottom and stops as soon as a panel sets pak.consumed. If no panel
		// consumes the packet, it reaches every panel.
		for (int i = list.length - 1; i >= 0 && !pak.consumed; i--) {
			// The snapshot may be stale, so a panel disposed by a higher panel's handler during
			// this loop is skipped here.
			if (!list[i].isDisposed()) {
				list[i].tick();
			}
		}
	}

	/**
	 * Finds "/name.etf" in package.ui, the override pack, the files the server sent, or the JAR.
	 */
	public void loadUi(String name) {
		byte[] data = GameView.loadResource("/" + name + ".etf", false);
		if (data == null) {
			System.out.println("ui not found: " + name);
			return;
		}
		try {
			loadUiData(name, data, null);
		} catch (IOException e) {
			System.out.println("ui not loaded: " + name);
		}
	}

	public void loadUiData(String name, byte[] data, byte[] extra) throws IOException {
		// If the Panel constructor throws IOException, nothing is added to the stack.
		Panel panel = new Panel(name, data, extra);
		panels.addElement(panel);
		panel.suspend();
	}

	/**
	 * Both callers drop every panel: closeUi (false) and startLogin (true), which loads the
	 * login UI next.
	 */
	public void disposeAll(boolean show) {
		// Marks every panel, live or already disposed, as disposed. Removal and the close scripts
		// happen at the next update.
		Panel[] all = all();
		for (int i = 0; i < all.length; i++) {
			all[i].dispose();
		}
	}

	/**
	 * The count includes disposed panels still waiting for removal, unlike the value close
	 * returns.
	 */
	public int count() {
		return panels.size();
	}

	/**
	 * The topmost panel that hides the world (opened without showBackground), or -1.
	 */
	public int selectedIndex() {
		Panel[] all = all();
		// Scans from the top. The index is into the full stack, disposed entries included, so it
		// lines up with panels.
		for (int i = all.length - 1; i >= 0; i--) {
			if (!all[i].isDisposed() && all[i].isVisible() && !all[i].isShowBackground()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The topmost focused panel, which keeps the world paused, or -1.
	 */
	public int focusIndex() {
		Panel[] all = all();
		for (int i = all.length - 1; i >= 0; i--) {
			if (!all[i].isDisposed() && all[i].isFocused()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Disposes the top panel; returns how many panels remain open.
	 */
	public int close() {
		Panel top = top();
		if (top != null) {
			top.dispose();
		}
		// The snapshot leaves out the panel just disposed, so closing the last open panel returns
		// 0.
		return snapshot().length;
	}

	private Panel top() {
		Panel[] live = snapshot();
		// For example, the stack [A, B(disposed)] gives the snapshot [A], so A is the top.
		return live.length == 0 ? null : live[live.length - 1];
	}

	/** Network threads may load a UI (relogin), so the stack is read through copies. */
	private Panel[] all() {
		// Holding the Vector's own lock keeps size and copyInto consistent while another thread
		// adds a panel.
		synchronized (panels) {
			Panel[] list = new Panel[panels.size()];
			panels.copyInto(list);
			return list;
		}
	}

	/** The panels not yet disposed, bottom first; scripts may push panels while these run. */
	private Panel[] snapshot() {
		Panel[] all = all();
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			if (!all[i].isDisposed()) {
				// Compacts in place: live panels move forward in the same array and keep their
				// stack order.
				all[n++] = all[i];
			}
		}
		Panel[] list = new Panel[n];
		// For example, [A, B(disposed), C] compacts to n = 2 and returns [A, C].
		System.arraycopy(all, 0, list, 0, n);
		return list;
	}

	/** Drops the disposed panels, then runs their close script (fn5). */
	private void removeDisposed() {
		Panel[] all = all();
		for (int i = 0; i < all.length; i++) {
			if (all[i].isDisposed()) {
				// The panel is removed before close runs, so a close script that pushes panels or
				// asks for the top never sees the closing panel.
				panels.removeElement(all[i]);
				all[i].close();
			}
		}
	}
}
