/*
 * Shows one script-driven screen. The constructor inflates and loads the script, open copies the
 * screen clip from ConnectTask and marks the panel started, and start does nothing before that.
 * advance feeds an optional dialog and list overlay before running the script, and paint draws
 * background, script output and dialog in that order. dispose only flags the panel and evicts the
 * background image, while close ends and releases the script.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Screen panel driven by a script interpreter. Each lifecycle call passes its own code to runEntry,
 * and all of them are skipped once disposed.
 */
public class Panel {
	public String name;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int leftMargin;
	private int rightMargin;
	private int rowHeight;
	public static int[] cycle;
	private boolean disposed;
	private boolean visible;
	private boolean clipped;
	private boolean showBackground;
	private ScriptInterpreter renderer;
	private Dialog menu;
	/**
	 * Dialog selection plus one, or 0 while no dialog is set; advance refreshes it before the
	 * script runs.
	 */
	public byte menuChoice;
	private boolean transparent;
	private boolean drawBackground;
	private boolean focused;
	private boolean started;
	public ListMenu overlay;
	public static long lastTick;
	public static int counter;

	public Panel(String name, byte[] script, byte[] extra) throws IOException {
		this.rowHeight = ConnectTask.fontHeight + 6;
		this.visible = true;
		this.showBackground = true;
		this.menuChoice = 0;
		this.started = false;
		this.name = name;
		this.renderer = new ScriptInterpreter(this);
		this.renderer.load(GzipInflater.inflate(script));
	}

	public void open(boolean focused, boolean transparent, int mode, boolean showBackground) {
		this.clipX = ConnectTask.clipX;
		this.clipY = ConnectTask.clipY;
		this.clipWidth = ConnectTask.clipW;
		this.clipHeight = ConnectTask.clipH;
		this.transparent = transparent;
		this.drawBackground = true;
		this.focused = focused;
		this.showBackground = showBackground;
		this.started = true;
		this.clipped = false;
		this.prepare();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setBounds(int x, int y, int width, int height) {
		// Offsets are relative to ConnectTask's clip origin, unlike open, which copies that origin
		// as is.
		this.clipX = ConnectTask.clipX + x;
		this.clipY = ConnectTask.clipY + y;
		this.clipWidth = width;
		this.clipHeight = height;
	}

	public void setMargins(int left, int right, boolean unused) {
		if (left <= 0) {
			this.leftMargin = 0;
		} else {
			this.leftMargin = left;
		}

		if (right <= 0) {
			// A non-positive right margin is derived: width 176 and left 10 give 176 - 10 - 20 =
			// 146.
			this.rightMargin = this.clipWidth - this.leftMargin - 20;
		} else {
			this.rightMargin = right;
		}

	}

	private void prepare() {
	}

	public void tick() {
		if (this.renderer != null && !this.disposed) {
			this.renderer.runEntry(2);
		}
	}

	public void advance() {
		if (this.disposed) {
			return;
		}

		if (this.menu != null) {
			// The dialog is updated before the script so entry 3 sees this frame's choice. On the
			// frame it is dismissed the choice is still reported once, and it drops to 0 on the
			// next frame.
			this.menu.update();
			this.menuChoice = (byte)(this.menu.selectedIndex + 1);
			if (this.menu.isDismissed()) {
				this.menu = null;
			}
		} else {
			this.menuChoice = 0;
		}

		if (this.overlay != null) {
			this.overlay.handleInput();
		}

		if (this.renderer != null) {
			this.renderer.runEntry(3);
		}

	}

	public void start() {
		if (!this.started) {
			return;
		}

		if (this.disposed) {
			return;
		}

		if (this.renderer != null) {
			this.renderer.runEntry(1);
		}

	}

	public void close() {
		if (this.renderer != null) {
			// The closing entry runs before release. renderer then becomes null, so a second close
			// does nothing and tick, advance, start and paint skip the script.
			this.renderer.runEntry(5);
			this.renderer.release();
			this.renderer = null;
		}

	}

	public void suspend() {
		// Unlike the other entries this call has no null check, so it must come before close.
		this.renderer.runEntry(0);
	}

	public void paintBackground(Graphics g) {
		// alternating scanline colours
		for(int row = 0; row < GameView.screenHeight; ++row) {
			if ((row & 1) == 0) {
				g.setColor(3902163);
			} else {
				g.setColor(2784465);
			}

			g.fillRect(0, row, GameView.screenWidth, 1);
		}

		UiDrawer.drawCornerFrame(g, 0, 0, GameView.screenWidth, GameView.screenHeight, 1048607);
	}

	public void paint(Graphics g) {
		if (this.disposed) {
			return;
		}

		if (this.isClipped()) {
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		} else {
			g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		}

		if (!this.transparent && this.drawBackground) {
			this.paintBackground(g);
		}

		// The clip is set again so the script starts from the panel's clip, whatever the
		// background drawing left behind.
		if (this.isClipped()) {
			g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		} else {
			g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		}

		if (this.renderer != null) {
			this.renderer.runEntry(4);
		}

		// The dialog is drawn last, over the script's output.
		if (this.menu != null) {
			this.menu.paint(g);
		}

	}

	public void dispose() {
		this.disposed = true;
		// Opaque panels drop the cached background image; the script stays loaded until close.
		if (!this.transparent) {
			ResourceCache.evict("/uiBg.png");
		}

	}

	public boolean isDisposed() {
		return this.disposed;
	}

	public int[] getBounds() {
		// Insets by 6 on the left and 4 at the top, and shrinks width and height by 6: a clip of
		// 0, 20, 176 x 180 gives {6, 24, 170, 174}.
		int[] bounds = new int[4];
		int left = this.clipX + 3;
		int top = this.clipY + 1;
		bounds[0] = left + 3;
		bounds[1] = top + 3;
		bounds[2] = this.clipWidth - 6;
		bounds[3] = this.clipHeight - 6;
		return bounds;
	}

	public void setMenu(String icon, int kind, String text, int buttons, boolean modal, boolean listen) {
		// buttons sets two flags: 0 gives false, false; 1 gives true, true; any other value gives
		// true, false. With listen, the script is registered as the dialog's listener.
		this.menu = UiManager.showMessage(icon, kind, text, buttons != 0, buttons == 1, modal);
		if (listen) {
			this.menu.setListener(this.renderer);
		}

	}

	public void setMenuItems(String icon, int kind, String text, byte style, String[] options, boolean listen) {
		this.menu = UiManager.showDialogWithOptions(icon, kind, text, true, false, false, style, options);
		if (listen) {
			this.menu.setListener(this.renderer);
		}

	}

	public void clearMenu() {
		this.menu = null;
	}

	public void resizeMenu(int width, int height) {
		if (this.menu != null) {
			this.menu.resize(width, height);
		}

	}

	public void showMenu() {
		// Needs a dialog set by setMenu or setMenuItems first.
		this.menu.disableCloseOnExit();
	}

	public boolean isTransparent() {
		return this.transparent;
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public boolean isFocused() {
		return this.focused;
	}

	public boolean isShowBackground() {
		return this.showBackground;
	}

	public void setShowBackground(boolean showBackground) {
		this.showBackground = showBackground;
	}

	public boolean isClipped() {
		return this.clipped;
	}

	public void setClipped(boolean clipped) {
		this.clipped = clipped;
	}

	static {
		cycle = new int[]{0, 2, 3, 2};
	}
}
