/*
 * Tests the battle controller in four ways. The first is a full round against a local GameServer,
 * driven by OK presses and phase polling. The others cover a move action with no targets, the menu
 * falling through to waiting when no own unit can act, and right-aligned drawing of numbers with a
 * plain black glyph sheet. For the round test, the session gets a Player with unit id 7 so the
 * battle has an own side. Both sides' HP are then compared with the server's Battle record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import standin.BattleHandler;
import standin.Blobs;
import standin.GameServer;
import standin.Player;
import standin.Session;

public class BattleTest {
	/**
	 * 20.1 brings the stand-in's 20.2 (menu opens); single, strike, the enemy sends 20.5; its 20.4
	 * plays back and both sides' HP end where the stand-in computed them.
	 */
	@Test
	public void oneRound() throws Exception {
		TestSupport.startGame(null);
		// past the logo: ConnectTask.startLogin resets the battle and the player once
		for (int i = 0; i < 100 && !"false".equals(Settings.getString("PLAYERLOGIN")); i++) {
			Thread.sleep(50);
		}
		GameServer server = GameServer.start(0);
		ConnectTask.closeSession();
		ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
		ConnectTask.startSession();
		Session s = null;
		for (int i = 0; i < 100 && s == null; i++) {
			Thread.sleep(50);
			// Picks the session that belongs to this server, since sessions() is static and may
			// list others.
			for (Object o : GameServer.sessions()) {
				s = ((Session) o).server == server ? (Session) o : s;
			}
		}
		s.player = new Player(7, "t", 0);
		s.push(Blobs.playerMsg(s.player)); // 16.13: the player the battle's own side belongs to
		// Unit id 7 showing up in AppConfig.player means the client has handled the pushed player.
		for (int i = 0; i < 100 && AppConfig.player.unitId != 7; i++) {
			Thread.sleep(50);
		}

		BattleController.enter(null);
		waitPhase(2); // main menu, on "single"
		press(2); // the single menu, on "strike"
		press(3); // the target: the enemy
		press(2); // 20.5, then the stand-in's 20.4 plays back and the menu opens again
		BattleHandler.Battle b = (BattleHandler.Battle) s.data.get("battle");
		assertEquals(2, BattleController.battleLevel);
		assertTrue("the enemy was hit", b.foe.hp < b.foe.maxHp);
		// Attribute 23 of each unit must equal the server-side hp, for both the enemy and the
		// player's pet.
		assertEquals(b.foe.hp, BattleController.findEnemyUnit(b.foe.id).getAttr((byte) 23));
		assertEquals(b.pet.hp, BattleController.findPlayerUnit(b.pet.id).getAttr((byte) 23));
		BattleController.exitBattle();
		ConnectTask.closeSession();
		server.stop();
	}

	/** OK, then waits for the controller to take it and reach the phase. */
	static void press(int phase) throws InterruptedException {
		ConnectTask.pressKeyLatched(-5, true);
		// Loops for up to 2 s while consumeKey(4, false) still reports the key, so the controller
		// has taken the press before the phase is polled.
		for (int i = 0; i < 100 && ConnectTask.consumeKey(4, false); i++) {
			Thread.sleep(20);
		}
		waitPhase(phase);
	}

	static void waitPhase(int phase) throws InterruptedException {
		// Polls for up to 4 s. The assert that follows reports the phase actually reached, and
		// throws NullPointerException if no controller exists.
		for (int i = 0; i < 200 && (BattleController.instance == null || BattleController.instance.phase != phase); i++) {
			Thread.sleep(20);
		}
		assertEquals(phase, BattleController.instance.phase);
	}

	/** A move to the targets' centre (type 0) with no targets leaves its unit where it stands. */
	@Test
	public void moveWithoutTargetsStays() throws Exception {
		TestSupport.startGame(null);
		Pet unit = new Pet();
		unit.unitId = 5;
		unit.x = 40;
		unit.y = 60;
		// Sets the static list in which the action looks up unit 5. It is cleared afterwards so
		// other tests see no units.
		BattleController.playerUnits = new Pet[] { unit };
		// type 0, delay 0, duration 3, unit 5, no targets
		BattleAction move = BattleAction.read(new byte[] { 0, 0, 0, 0, 3, 0, 0, 0, 5, 0 });
		move.start();
		// Four ticks, one more than the duration of 3, are enough for finished to be set.
		for (int i = 0; i < 4; i++)
			move.tick(i);
		BattleController.playerUnits = null;
		assertTrue(move.finished);
		assertEquals(40, unit.x);
		assertEquals(60, unit.y);
	}

	/** The menu opening with no own unit to act waits for the server (phase 5), not for keys. */
	@Test
	public void menuWaitsWithNoUnitToAct() throws Exception {
		TestSupport.startGame(null);
		// With no own ids at all, there is no unit whose turn the menu could open.
		BattleController.playerIds = new int[0];
		BattleController c = new BattleController();
		c.phase = 1;
		// Twenty calls are enough for the phase to move from 1 to 5.
		for (int i = 0; i < 20; i++)
			c.animateMenu();
		assertEquals(5, c.phase);
	}

	/** Right-anchored battle numbers end at x: glyphs 4 px wide, "11" at 50 covers 42 to 49. */
	@Test
	public void rightAnchoredNumbersEndAtX() throws Exception {
		TestSupport.startGame(null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A width of 48 over 12 columns gives each glyph 4 px, so the two digits span 8 px.
		ImageIO.write(new BufferedImage(48, 8, BufferedImage.TYPE_INT_RGB), "png", png); // 12 black glyphs
		SpriteSheet font = BattleController.numberFont;
		// The shared font is swapped in for this test and restored right after drawing.
		BattleController.numberFont = new SpriteSheet(png.toByteArray(), 1, 12);
		Image img = Image.createImage(100, 8);
		BattleController.drawText(img.getGraphics(), "11", 50, 0, 0, Graphics.TOP | Graphics.RIGHT);
		BattleController.numberFont = font;
		int[] row = new int[100];
		// Reads the row at y = 4 of the 100-pixel-wide image: offset 0, scanlength 100, x 0, width
		// 100, height 1.
		img.getRGB(row, 0, 100, 0, 4, 100, 1);
		// Expects white at 41, black from 42 to 49 and white at 50. The right edge at x = 50 is
		// exclusive, so "11" spans 50 - 2 * 4 = 42 to 49.
		assertEquals(0xFFFFFF, row[41] & 0xFFFFFF);
		assertEquals(0, row[42] & 0xFFFFFF);
		assertEquals(0, row[49] & 0xFFFFFF);
		assertEquals(0xFFFFFF, row[50] & 0xFFFFFF);
	}
}
