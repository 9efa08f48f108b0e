/*
 * Login-flow tests against a local GameServer whose account is filled in directly. showLogin
 * starts the game, puts an account with the given characters on the server, stores its name and
 * password in Settings and opens ui_login. The tests then press keys and poll the server's
 * sessions (session, waitForList) and the PLAYERLOGIN setting (waitForLogin) to follow each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

import standin.GameServer;
import standin.LoginHandler;
import standin.Player;
import standin.Session;

public class ReloginTest {
	/**
	 * A dropped connection (the server closes the socket) opens ui_relogin; its left soft key goes
	 * back to ui_login, which logs in and enters the game again on a new session.
	 */
	@Test
	public void loginAgainAfterADrop() throws Exception {
		GameServer server = GameServer.start(0);
		LoginHandler.Account a = showLogin(server, "back", new String[] { "Bk" });
		LoginTest.key(-6); // log in
		waitForList(server);
		LoginTest.key(-5); // enter
		waitForLogin();
		// Closing the server side of the session drops the game's connection.
		session(server).close();
		for (int i = 0; i < 100 && NpcTest.panel("ui_relogin") == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull("the drop opened ui_relogin", NpcTest.panel("ui_relogin"));
		// Kept so that, after the next login, a new session can be told apart from this one.
		Session dropped = session(server);
		LoginTest.key(-6); // log in again: ui_login
		for (int i = 0; i < 100 && NpcTest.panel("ui_login") == null; i++) {
			Thread.sleep(50);
		}
		// A second -6, this time in ui_login, logs in.
		LoginTest.key(-6);
		for (int i = 0; i < 100 && session(server) == dropped; i++) {
			Thread.sleep(50);
		}
		waitForList(server);
		LoginTest.key(-5);
		waitForLogin();
		assertEquals("16.13 again", "true", Settings.getString("PLAYERLOGIN"));
		assertEquals("Bk", session(server).player.name);
		// Logging in again adds no character: the account still has one.
		assertEquals(1, a.players.size());
		ConnectTask.closeSession();
		server.stop();
	}

	/** In the character list, Right picks the second character and 删除角色 (two rows down) deletes it (16.4). */
	@Test
	public void deleteTheChosenCharacter() throws Exception {
		GameServer server = GameServer.start(0);
		LoginHandler.Account a = showLogin(server, "two", new String[] { "Aa", "Bb" });
		LoginTest.key(-6);
		waitForList(server);
		// -4 (Right) to the second character, two -2 down to the delete row, then -5 (OK).
		int[] delete = { -4, -2, -2, -5 };
		for (int i = 0; i < delete.length; i++) {
			LoginTest.key(delete[i]);
		}
		// Polls until the server's account loses a character; Aa, the first, must be the one left.
		for (int i = 0; i < 100 && a.players.size() == 2; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, a.players.size());
		assertEquals("Aa", a.players.get(0).name);
		ConnectTask.closeSession();
		server.stop();
	}

	/** An account with these characters on the stand-in, and ui_login with its name and password remembered. */
	static LoginHandler.Account showLogin(GameServer server, String name, String[] players) throws Exception {
		TestSupport.startGame(null);
		// Waits for at least five painted frames and for ui_logo to close, so the start screens
		// are past before login is driven.
		for (int i = 0; i < 200 && (GameView.frameCounter < 5 || NpcTest.panel("ui_logo") != null); i++) {
			Thread.sleep(50);
		}
		LoginHandler.Account a = new LoginHandler.Account();
		a.name = name;
		a.password = "pw";
		for (int i = 0; i < players.length; i++) {
			// nextPlayerId++ gives each character a distinct id on this server.
			a.players.add(new Player(server.nextPlayerId++, players[i], 1));
		}
		server.accounts.put(name, a);
		ConnectTask.closeSession();
		ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
		// A store that can't be deleted, for instance one that doesn't exist yet, only ends in the
		// empty catch.
		try {
			RecordStore.deleteRecordStore("loginAccount"); // not the account an earlier login kept
		} catch (RecordStoreException e) {
		}
		// The name and password ui_login is to show; they match the account put on the server
		// above.
		Settings.put("loginName", name);
		Settings.put("loginPass", "pw");
		ConnectTask.startLogin(false);
		for (int i = 0; i < 100 && NpcTest.panel("ui_login") == null; i++) {
			Thread.sleep(50);
		}
		return a;
	}

	static Session session(GameServer server) {
		// Scans every session and keeps the last one of this server; gives null before the game
		// connects.
		Session me = null;
		for (Session s : GameServer.sessions())
			if (s.server == server) me = s;
		return me;
	}

	/** 16.1 was answered; the list then slides in before it reads keys. */
	static void waitForList(GameServer server) throws InterruptedException {
		// session(server).account is set once 16.1 is answered; waits up to 5 s.
		for (int i = 0; i < 100 && (session(server) == null || session(server).account == null); i++) {
			Thread.sleep(50);
		}
		// 800 ms for the list to slide in, during which it doesn't read keys.
		Thread.sleep(800);
	}

	static void waitForLogin() throws InterruptedException {
		// PLAYERLOGIN is stored as the string "true"; waits up to 5 s.
		for (int i = 0; i < 100 && !"true".equals(Settings.getString("PLAYERLOGIN")); i++) {
			Thread.sleep(50);
		}
		assertEquals("16.13 logged in", "true", Settings.getString("PLAYERLOGIN"));
	}
}
