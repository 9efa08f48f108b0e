/*
 * Checks that the display quality chosen with '*' outlives a restart. One '*' on map 1 moves
 * displayQuality from 0 to 1, and leaving the game keeps it in RMS. After the static is zeroed, a
 * restart in the same emulator reads back 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.galvoria.monster.MonsterMIDlet;

import standin.GameServer;

public class QualityTest {
	/** '*' on the map steps the display quality and keeps it in RMS; the next start reads it back. */
	@Test
	public void qualityKeptAcrossAStart() throws Exception {
		GameServer server = GameServer.start(0);
		PortalTest.enterMap1(server, "viewer");
		Thread.sleep(1000); // ui_loading gone: the world takes the keys
		LoginTest.key('*');
		assertEquals("中 is the next one", 1, MapManager.displayQuality);
		ConnectTask.cancelled = true; // left as from the game menu
		for (int i = 0; i < 100 && MonsterMIDlet.started; i++) {
			Thread.sleep(50);
		}
		server.stop();
		MapManager.displayQuality = 0; // a new process starts at its default
		// restartGame reuses the emulator and so its in-memory RMS, where the value was kept.
		TestSupport.restartGame();
		assertEquals("read back at the start", 1, MapManager.displayQuality);
	}
}
