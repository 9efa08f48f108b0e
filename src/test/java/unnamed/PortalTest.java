/*
 * Checks map travel through portals against a local GameServer. enterMap1 starts the game, logs in
 * by sending the 16.1, 16.3 and 16.5 packets directly, and waits for map 1 (Meadow); spawned waits
 * until map 1 holds its three NPCs. The test steps onto a portal, waits for Cave, then steps onto
 * Cave's first portal to come back and expects both server-sent NPCs again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.BattleHandler;
import standin.GameServer;
import standin.Session;

public class PortalTest {
	/**
	 * Standing on the portal (MapManager.updateNearbyPortal) opens ui_loading, which asks 17.19;
	 * the stand-in's 17.17 moves the player, and the next ui_loading loads the other map (17.16);
	 * back on map 1, the monster and the arena master are there again.
	 */
	@Test
	public void portalLeadsToTheOtherMap() throws Exception {
		GameServer server = GameServer.start(0);
		Session me = enterMap1(server, "walker");
		spawned();
		MapNpc portal = MapManager.portals[0];
		// Tile to pixels at 16 px per tile, with y one tile lower: portal tile (4, 2) gives (64,
		// 48).
		AppConfig.player.x = (short) (portal.tileX * 16);
		AppConfig.player.y = (short) (portal.tileY * 16 + 16);
		for (int i = 0; i < 200 && !"Cave".equals(MapManager.mapName); i++) {
			Thread.sleep(50);
		}
		assertEquals("Cave", MapManager.mapName);
		// The server side must also have moved the player, to map key 18.
		assertEquals(18, me.player.mapKey);
		for (int i = 0; i < 100 && AppConfig.player.lastSentMap != 18; i++) {
			Thread.sleep(50); // as a walker's would, Cave's 18.1 goes out first
		}
		portal = MapManager.portals[0]; // and back: Meadow's load dropped the monster and the arena master, sent again
		AppConfig.player.x = (short) (portal.tileX * 16);
		AppConfig.player.y = (short) (portal.tileY * 16 + 16);
		spawned();
		assertNotNull(MapManager.findNpc(BattleHandler.ARENA_MASTER));
		// battle.monster holds {npc id, level}, so index 0 is the monster's NPC id; each spawn
		// gives a new one.
		assertNotNull(MapManager.findNpc(((int[]) me.data.get("battle.monster"))[0]));
		ConnectTask.closeSession();
		server.stop();
	}

	/** Waits for map 1's elder and the monster and arena master the stand-in sends (18.1). */
	static void spawned() throws InterruptedException {
		// The three NPCs count only once mapReady is set, so a map still loading can't pass with
		// an old array.
		for (int i = 0; i < 300 && !(MapManager.mapReady && MapManager.npcs.length == 3); i++) {
			Thread.sleep(50);
		}
		assertEquals(3, MapManager.npcs.length);
	}

	/** Starts the game, logs a new account in with packets as ui_login sends them, and waits for map 1. */
	static Session enterMap1(GameServer server, String name) throws Exception {
		TestSupport.startGame(null);
		for (int i = 0; i < 100 && NpcTest.panel("ui_login") == null; i++) {
			Thread.sleep(50); // startLogin, which renews the player, comes first
		}
		UiManager.closeUi();
		ConnectTask.closeSession();
		ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
		ConnectTask.startSession();
		// Sends login with the name and "pw", then a create with the same name and byte 1, then
		// enter with int 0. All three are sent without waiting for answers.
		Packet login = new Packet((byte) 16, (byte) 1);
		login.writeString(name);
		login.writeString("pw");
		ConnectTask.sendPacket(login);
		Packet create = new Packet((byte) 16, (byte) 3);
		create.writeString(name);
		create.writeByte((byte) 1);
		ConnectTask.sendPacket(create);
		Packet enter = new Packet((byte) 16, (byte) 5);
		enter.writeInt(0);
		ConnectTask.sendPacket(enter);
		// Up to 10 s for the server's 17.17 and the load to finish with map 1 ready.
		for (int i = 0; i < 200 && !(MapManager.mapReady && "Meadow".equals(MapManager.mapName)); i++) {
			Thread.sleep(50);
		}
		assertTrue("17.17 and 17.16 loaded map 1", MapManager.mapReady && "Meadow".equals(MapManager.mapName));
		// Looks for the session after the wait; if there are several, the last one of this server
		// wins.
		Session me = null;
		for (Session s : GameServer.sessions())
			if (s.server == server) me = s;
		return me;
	}
}
