/*
 * Checks that the login screen remembers the account across openings. The test waits for the logo
 * to end and points ConnectTask at a local GameServer. It then logs in once with the box ticked
 * and once unticked. After each login it reopens ui_login with empty Settings and reads the name,
 * password and box back from the form's rows. The form and logIn helpers drive the panel through
 * Settings, startLogin and key presses, polling until the overlay appears or disappears.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import standin.GameServer;

public class AccountTest {
	/**
	 * ui_login keeps the account in RMS when it logs in: a new ui_login, with nothing in Settings,
	 * shows the name, the password and the box ticked; unticked (OK on the box), no password.
	 */
	@Test
	public void keptAccountReadBack() throws Exception {
		TestSupport.startGame(null);
		// Polls up to 200 times at 50 ms until at least five frames have run and the logo panel is
		// gone, so the login starts from a settled game.
		for (int i = 0; i < 200 && (GameView.frameCounter < 5 || NpcTest.panel("ui_logo") != null); i++) {
			Thread.sleep(50);
		}
		GameServer server = GameServer.start(0);
		ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
		form("keeper", "pw");
		logIn(); // the box starts ticked: a password is known
		// Name and password in Settings are empty, so anything the form shows must come from the
		// kept account.
		Vector form = form("", "");
		assertEquals("keeper", ((TextInputScreen) form.elementAt(0)).getText());
		assertEquals("pw", ((TextInputScreen) form.elementAt(1)).getText());
		assertTrue(((CheckBox) form.elementAt(2)).isChecked());
		LoginTest.key(-2);
		LoginTest.key(-2);
		LoginTest.key(-5); // untick
		logIn();
		form = form("", "");
		assertEquals("keeper", ((TextInputScreen) form.elementAt(0)).getText());
		assertEquals("", ((TextInputScreen) form.elementAt(1)).getText());
		assertFalse(((CheckBox) form.elementAt(2)).isChecked());
		ConnectTask.closeSession();
		server.stop();
	}

	/** A new ui_login's rows (name, password, box), opened with this name and password in Settings. */
	static Vector form(String name, String pass) throws InterruptedException {
		ConnectTask.closeSession();
		Settings.put("loginName", name);
		Settings.put("loginPass", pass);
		ConnectTask.startLogin(false);
		Panel p = null;
		// Waits up to 100 polls for the panel to exist and build its overlay. If that never
		// happens, p.overlay below throws NullPointerException.
		for (int i = 0; i < 100 && (p == null || p.overlay == null); i++) {
			Thread.sleep(50);
			p = NpcTest.panel("ui_login");
		}
		// Returns the live Vector of rows (name, password, box), so the caller reads the widgets'
		// current state.
		return p.overlay.children;
	}

	/** Left soft key; back once 16.2 has taken the form away. */
	static void logIn() throws InterruptedException {
		Panel p = NpcTest.panel("ui_login");
		LoginTest.key(-6);
		for (int i = 0; i < 100 && p.overlay != null; i++) {
			Thread.sleep(50);
		}
	}
}
