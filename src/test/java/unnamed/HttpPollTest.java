/*
 * Runs a login over HTTP polling instead of a socket. An HttpSide in front of the GameServer
 * provides the URL, and the test sends the login, create and enter packets straight through
 * ConnectTask. It waits for PLAYERLOGIN to become "true". It then closes the session and polls
 * GameServer.sessions() until none of this server's sessions is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;
import standin.HttpSide;
import standin.Session;

public class HttpPollTest {
	/**
	 * With an http server URL the session polls (HttpPollConnection): login, create and enter
	 * bring 16.11 and 16.13 back in POST answers under the session id of the first one; closing
	 * sends 64.3, which ends the stand-in's session.
	 */
	@Test
	public void loginOverHttpPolling() throws Exception {
		TestSupport.startGame(null);
		for (int i = 0; i < 100 && NpcTest.panel("ui_logo") != null; i++) {
			Thread.sleep(50);
		}
		GameServer server = GameServer.start(0);
		HttpSide http = HttpSide.start(server, 0);
		ConnectTask.closeSession();
		ConnectTask.baseUrl = ConnectTask.socketUrl = "http://127.0.0.1:" + http.port() + "/";
		ConnectTask.startSession();
		// PLAYERLOGIN is cleared first, so the later wait for "true" can only be met by this
		// login.
		Settings.put("PLAYERLOGIN", "false");
		Packet login = new Packet((byte) 16, (byte) 1);
		login.writeString("ann");
		login.writeString("pw");
		ConnectTask.sendPacket(login);
		Packet create = new Packet((byte) 16, (byte) 3);
		create.writeString("Ann");
		create.writeByte((byte) 1);
		ConnectTask.sendPacket(create);
		Packet enter = new Packet((byte) 16, (byte) 5);
		enter.writeInt(0);
		ConnectTask.sendPacket(enter);
		for (int i = 0; i < 200 && !"true".equals(Settings.get("PLAYERLOGIN")); i++) {
			Thread.sleep(50);
		}
		assertEquals("16.13 loaded the player", "true", Settings.get("PLAYERLOGIN"));
		assertEquals("16.11 named the account", "ann", AppConfig.account.name);

		ConnectTask.closeSession();
		// open starts true so the loop runs at least once. Each pass recomputes it from the
		// current sessions.
		boolean open = true;
		for (int i = 0; i < 100 && open; i++) {
			Thread.sleep(50);
			open = false;
			for (Session s : GameServer.sessions())
				open |= s.server == server;
		}
		assertTrue("64.3 closed the polling session", !open);
		http.stop();
		server.stop();
	}
}
