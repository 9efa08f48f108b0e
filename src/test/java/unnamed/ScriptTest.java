/*
 * Runs ui_logo's paint script from package.ui once, on an off-screen 240×320 image, and checks the
 * pixels. A band painted green beforehand must come out black at its left edge and hold more than
 * 20 white pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScriptTest {
	/**
	 * ui_logo's paint function runs pushes of each width, loads, stores, shifts and natives: a wrong
	 * operand size or stack effect in ScriptInterpreter's tables derails it, and the screen stays
	 * unpainted.
	 */
	@Test
	public void logoScriptPaintsThroughPanel() throws Exception {
		TestSupport.initDevice();
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/package.ui"));
		byte[] pack = new byte[in.available()];
		in.readFully(pack);
		byte[] script = new ResourceArchive(pack).getData("/ui_logo.etf");
		GameView.screenWidth = 240;
		GameView.screenHeight = 320;
		Image screen = Image.createImage(240, 320);
		ConnectTask.graphics = screen.getGraphics();
		// Green first, so a script that paints nothing leaves the band neither black nor white.
		ConnectTask.graphics.setColor(0x00FF00);
		ConnectTask.graphics.fillRect(0, 0, 240, 320);

		Panel panel = new Panel("ui_logo", script, null);
		panel.suspend();
		panel.paint(ConnectTask.graphics);

		int[] row = new int[240 * 20];
		// Reads rows 150 to 169, 240 × 20 = 4800 pixels, into row.
		screen.getRGB(row, 0, 240, 0, 150, 240, 20);
		int white = 0;
		for (int i = 0; i < row.length; i++) {
			// getRGB gives ARGB values, so the mask drops alpha before the compare.
			if ((row[i] & 0xFFFFFF) == 0xFFFFFF) {
				white++;
			}
		}
		assertEquals("background filled black", 0, row[0] & 0xFFFFFF);
		assertTrue("title drawn in white", white > 20);
	}
}
