/*
 * Drives multiplayer end to end: the game connects to a local GameServer, two extra Sessions are
 * fed frames as if their clients had sent them, and the test watches MapManager, the party list,
 * chat and mail react. The helpers build those frames (feed, peer), press keys with the pauses the
 * UI needs (keys) and tick a remote player until its queued moves finish (walked). The last test
 * drives ItemList directly with hand-built 23.7 and 23.9 packets and no server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import standin.GameServer;
import standin.Msg;
import standin.Player;
import standin.Session;

public class PlayersTest {
	/**
	 * Two stand-in sessions beside the game's own: Kim on the game's map, Zed elsewhere. Kim's
	 * 18.1 makes her appear (18.7, 18.12) and move (18.11), also while in the party; her private
	 * line reaches the game only; '1' lists her and OK on her opens a private chat; the player menu
	 * invites her (23.5, 23.7) and she walks behind me; when she goes, she leaves map and party.
	 */
	@Test
	public void othersChatPartyMail() throws Exception {
		TestSupport.startGame(null);
		for (int i = 0; i < 100 && NpcTest.panel("ui_login") == null; i++) {
			Thread.sleep(50); // startLogin, which renews the player, comes first
		}
		UiManager.closeUi();
		Hint.current = null; // an open hint would take the OK key
		GameServer server = GameServer.start(0);
		// The earlier session is closed before socketUrl changes, so the next startSession dials
		// this server.
		ConnectTask.closeSession();
		ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
		ConnectTask.startSession();
		Session me = null;
		// Finds the server's view of the game's own connection; if it never appears, me stays null
		// and the assignment below throws NullPointerException.
		for (int i = 0; i < 100 && me == null; i++) {
			Thread.sleep(50);
			for (Session s : GameServer.sessions())
				if (s.server == server) me = s;
		}
		me.player = new Player(77, "Me", 1);
		AppConfig.player.unitId = 77;
		// Baselines: the waits and assertions below compare against these counts, so mail or
		// listed players left by earlier tests in the same JVM don't matter.
		int mails = MapManager.mailCount, listed = AppConfig.player.getListedPlayerIds().length;
		// 18.1 with map key 1 and tile (10, 10), in the layout peer also uses (short map, byte x,
		// byte y, byte 0), so the game's player is on map 1 before the others arrive.
		Packet pos = new Packet((byte) 18, (byte) 1);
		pos.writeShort((short) 1);
		pos.writeByte((byte) 10);
		pos.writeByte((byte) 10);
		pos.writeByte((byte) 0);
		pos.finish();
		ConnectTask.sendPacket(pos);
		// Kim joins map 1 at tile (12, 10), two tiles right of the game's player; Zed joins map 2
		// at (3, 10), so only Kim should be drawn.
		Session kim = peer(server, 501, "Kim", 1, 12), zed = peer(server, 502, "Zed", 2, 3);
		PlayerState seen = null;
		// Waits for three things at once: Kim's PlayerState, one new mail and two more listed
		// players. Any one still missing keeps the loop going, for up to 5 s.
		for (int i = 0; i < 100 && ((seen = MapManager.findNetPlayer(501)) == null || MapManager.mailCount == mails
				|| AppConfig.player.getListedPlayerIds().length < listed + 2); i++) {
			Thread.sleep(50);
		}
		assertNotNull("18.12 brought Kim", seen);
		assertTrue("drawn with her name", seen.active && seen.name.equals("Kim"));
		assertNull("Zed is on another map", MapManager.findNetPlayer(502));
		assertEquals("18.7 listed both", listed + 2, AppConfig.player.getListedPlayerIds().length);
		assertEquals("25.2: one new mail", mails + 1, MapManager.mailCount);

		// Empties what Zed has received so far, so the later drain counts only what follows and
		// shows whether the private line reached him.
		zed.drain();
		// Two moves, to x 14 and then x 13 at y 10; walked later requires her to end on tile 13
		// after both.
		feed(kim, new Msg(18, 1).addShort(1).addByte(14).addByte(10).addByte(1));
		feed(kim, new Msg(18, 1).addShort(1).addByte(13).addByte(10).addByte(1));
		// A 19.1 chat line whose text starts with /Me; the chat log is later expected to show it
		// as "Kim: @Me hello".
		feed(kim, new Msg(19, 1).addInt(0).addUTF("").addInt(-2).addUTF("").addUTF("/Me hello"));
		UiManager.loadUi("ui_playerlist"); // key '1': row 1 is Kim, OK opens a private chat to her
		keys(new int[] { -2, -5 });
		assertEquals("ChatForm's addressee", "Kim", ChatForm.privateTarget);
		walked(seen, 13);
		feed(kim, new Msg(18, 1).addShort(1).addByte(15).addByte(10).addByte(1)); // read before 23.7
		// Brings the game view back in front of the chat form that the previous OK opened, so the
		// player menu gets the keys.
		GameView.display.setCurrent(GameView.instance);
		AppConfig.player.targetSprite = seen; // OK beside her: the third row invites her
		UiManager.loadUi("ui_playermenu");
		keys(new int[] { -2, -2, -5 });
		// The party answer arrives asynchronously, so this polls until the party has a selection.
		for (int i = 0; i < 100 && !AppConfig.party.hasSelection(); i++) {
			Thread.sleep(50);
		}
		assertTrue("the private line", ChatLog.getMessages().toString().indexOf("Kim: @Me hello") >= 0);
		assertEquals("not on Zed", 0, zed.drain().length);
		assertTrue("23.7: I lead, Kim follows", AppConfig.party.selected == AppConfig.player
				&& AppConfig.party.activeItems.contains(seen));
		walked(seen, 15);
		// Puts the game's player on tile (10, 10) in pixels: x = 10 × 16 = 160 and y = 10 × 16 + 8
		// = 168, the same offset walked expects of Kim.
		AppConfig.player.active = true; // on the map, where my 18.1 put me
		AppConfig.player.x = 10 * 16;
		AppConfig.player.y = 10 * 16 + 8;
		// The point beside the player for a sprite of Kim's width; the loop compares it with her
		// centre x (x + width / 2) and with her y.
		int[] side = AppConfig.player.getSideAnchor(seen.getSpriteWidth());
		for (int i = 0; i < 300 && (seen.x + seen.getSpriteWidth() / 2 != side[0] || seen.y != side[1]); i++) {
			AppConfig.player.tick(); // my tick walks the member of state 1 to my side
		}
		assertTrue("she follows me", seen.x + seen.getSpriteWidth() / 2 == side[0] && seen.y == side[1]);

		// Closing Kim's session on the server should make the game drop her from the map and end
		// the party it formed with her.
		kim.close();
		for (int i = 0; i < 100 && MapManager.findNetPlayer(501) != null; i++) {
			Thread.sleep(50);
		}
		assertNull("18.13 removed her", MapManager.findNetPlayer(501));
		assertTrue("23.9 ended the party", !AppConfig.party.hasSelection());
		zed.close();
		server.stop();
		// Ends the game's connection so that later tests in the same JVM start without it.
		ConnectTask.closeSession();
	}

	/** Ticks her as the map does each frame: the 18.11s end in one walk, standing on tile (tx, 10). */
	static void walked(PlayerState p, int tx) {
		// 60 ticks must cover all of her queued moves. She must then stand exactly on the tile,
		// with y back at 10 × 16 + 8 = 168, in state 0.
		for (int i = 0; i < 60; i++) {
			p.tick();
		}
		assertTrue("standing on tile " + tx, p.x == tx * 16 && p.y == 10 * 16 + 8 && p.getState() == 0);
	}

	static void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++) {
			// Waits 300 ms before each press and again after the last one, so the UI thread
			// handles one key before the next, and the last key before any assertion runs.
			Thread.sleep(300);
			ConnectTask.pressKeyLatched(codes[i], true);
		}
		Thread.sleep(300);
	}

	static Session peer(GameServer g, int id, String name, int map, int x) throws Exception {
		// Built with null as its second argument and added to the server directly; its frames come
		// only through feed.
		Session s = new Session(g, null);
		s.player = new Player(id, name, 0);
		g.add(s);
		// The player joins at (x, 10) on the given map, using the same 18.1 layout as the game's
		// own packet.
		feed(s, new Msg(18, 1).addShort(map).addByte(x).addByte(10).addByte(0));
		return s;
	}

	/** Hands a frame to the session as if its client had sent it. */
	static void feed(Session s, Msg m) throws Exception {
		// Frame layout: "SSSP", int 0, int 2, int length, short 1, payload, byte 0. The length is
		// 18 + payload, where 18 covers the 4 + 4 + 4 + 4 + 2 header bytes but not the trailing 0.
		// A 10-byte payload gives 28, in a 29-byte stream.
		byte[] p = m.toBytes();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("SSSP");
		d.writeInt(0);
		d.writeInt(2);
		d.writeInt(18 + p.length);
		d.writeShort(1);
		d.write(p);
		d.writeByte(0);
		s.readFrame(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
	}

	/** A clear-all 23.9 after a 23.7 that named a leader but selected nobody (burst 0) ends the party. */
	@Test
	public void clearAllWithNobodySelected() throws Exception {
		ItemList list = new ItemList();
		// 23.7 with burst byte 0, leader id 501 and every list empty, so a leader is named but
		// nobody is selected.
		Packet add = new Packet((byte) 23, (byte) 7);
		add.writeByte((byte) 0);
		add.writeInt(501);
		add.writeIntArray(new int[0]);
		add.writeStringArray(new String[0]);
		add.writeIntArray(new int[0]);
		add.writeShortArray(new short[0]);
		add.finish();
		list.addItems(add);
		Packet clear = new Packet((byte) 23, (byte) 9);
		// 23.9 with byte 1 (clear all) and no ids; afterwards selectedId must be -1.
		clear.writeByte((byte) 1);
		clear.writeIntArray(new int[0]);
		clear.finish();
		list.removeItems(clear);
		assertEquals(-1, list.selectedId);
	}
}
