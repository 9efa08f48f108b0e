/*
 * Drives a full arena fight against a local GameServer. The test enters map 1, waits for the arena
 * master NPC, interacts with fire, and follows GameView.overlay from opening to closing. While the
 * arena is open, reflection reads BattleScreen's private playerSprites to watch the first pet
 * move. At the end the player must be active again and the map unpaused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.BattleHandler;
import standin.GameServer;

public class ArenaTest {
	/**
	 * Talking to the arena master brings 20.14: BattleScreen hides the player and plays each round,
	 * asking the next with 20.15; after the last one 20.16 closes it and puts the player back. The
	 * player's pets load their image once and march in their rows toward the rival.
	 */
	@Test
	public void arenaRoundsThenPlayerBack() throws Exception {
		GameServer server = GameServer.start(0);
		PortalTest.enterMap1(server, "fighter");
		Npc master = null;
		for (int i = 0; i < 100 && (master = MapManager.findNpc(BattleHandler.ARENA_MASTER)) == null; i++) {
			Thread.sleep(50); // 17.30 answers the first 18.1
		}
		// Key 4 is fire, the same value a dialog passes on to interact.
		master.interact(4);
		for (int i = 0; i < 100 && GameView.overlay == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull("20.14 opened the arena", GameView.overlay);
		// A fixed two-second wait lets the arena set up before the hidden player is checked.
		Thread.sleep(2000);
		assertFalse("the player is hidden meanwhile", AppConfig.player.active);
		Field f = BattleScreen.class.getDeclaredField("playerSprites");
		f.setAccessible(true);
		Pet pet = ((Pet[]) f.get(GameView.overlay))[0];
		for (int i = 0; i < 100 && pet.imageUrl == null; i++)
			Thread.sleep(50); // 17.4 brings the image
		// Kept so that assertSame can check that the march does not replace the animation.
		Animation shown = pet.anim;
		int x = pet.x, y = pet.y;
		// Polls up to 10 s for the pet's x to change.
		for (int i = 0; i < 200 && pet.x == x; i++)
			Thread.sleep(50);
		assertSame("the image is loaded once", shown, pet.anim);
		assertTrue("marches toward the rival", pet.x < x);
		assertEquals("in its row", y, pet.y);
		// Allows up to 40 s for all rounds to play out.
		for (int i = 0; i < 800 && GameView.overlay != null; i++) {
			Thread.sleep(50);
		}
		assertTrue("20.16 closed it after both rounds", GameView.overlay == null);
		assertTrue("the player is back", AppConfig.player.active);
		assertFalse("the map runs again", MapManager.paused);
		ConnectTask.closeSession();
		server.stop();
	}
}
