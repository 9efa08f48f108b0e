/*
 * Runs one whole login against a local GameServer on a free port. The test starts the game, waits
 * out the logo, points ConnectTask at the server and presses keys through ConnectTask, then polls
 * for each effect on the server or in Settings. Every wait is bounded, 100 or 200 tries of 50 ms,
 * so a step that stalls shows up as a failed assertion and not as a hang.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import standin.GameServer;

public class LoginTest {
	/**
	 * ui_login with a remembered name and password: the left soft key logs in through ConnectTask
	 * and Connection; a character is created (name typed on the keypad) and entered; 16.13 reaches
	 * MessageDispatcher, which loads the player and sets PLAYERLOGIN.
	 */
	@Test
	public void logInCreateEnter() throws Exception {
		TestSupport.startGame(null);
		// Waits at most 200 × 50 ms = 10 s, until the game has counted five frames and ui_logo is
		// no longer open.
		for (int i = 0; i < 200 && (GameView.frameCounter < 5 || NpcTest.panel("ui_logo") != null); i++) {
			Thread.sleep(50);
		}
		GameServer server = GameServer.start(0);
		// The game's own session is closed before socketUrl is changed, so the login started next
		// connects to this server.
		ConnectTask.closeSession();
		ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
		Settings.put("loginName", "tester");
		Settings.put("loginPass", "pw");
		ConnectTask.startLogin(false);
		for (int i = 0; i < 100 && NpcTest.panel("ui_login") == null; i++) {
			Thread.sleep(50);
		}
		key(-6); // log in
		// The account shows up on the server only once the login has gone through, which makes it
		// the signal for this step.
		for (int i = 0; i < 100 && server.accounts.get("tester") == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull("16.1 made the account", server.accounts.get("tester"));
		Thread.sleep(500);
		int[] create = { -2, -5, -1, -5, 52, 51, -6, -6 }; // create; name row; "gd"; name; create
		for (int i = 0; i < create.length; i++) {
			key(create[i]);
		}
		for (int i = 0; i < 100 && server.accounts.get("tester").players.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals("16.3 created it", "gd", server.accounts.get("tester").players.get(0).name);
		Thread.sleep(500);
		key(-5); // enter
		for (int i = 0; i < 100 && !"true".equals(Settings.getString("PLAYERLOGIN")); i++) {
			Thread.sleep(50);
		}
		assertEquals("16.13 logged in", "true", Settings.getString("PLAYERLOGIN"));
		assertEquals("gd", AppConfig.player.name);
		ConnectTask.closeSession(); // closed by the game: no ui_relogin for the next tests
		server.stop();
	}

	/**
	 * Press, then release, with 300 ms after each, so the game's loop has time to see the key held
	 * and then let go.
	 */
	static void key(int code) throws InterruptedException {
		ConnectTask.pressKeyLatched(code, true);
		Thread.sleep(300);
		ConnectTask.releaseKey(code);
		Thread.sleep(300);
	}
}
