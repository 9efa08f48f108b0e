/*
 * Exercises the item and pet screens end to end. One GameServer and one session are shared by all
 * tests: they are set up on the first @Before and stopped in @AfterClass. Every test starts from a
 * freshly pushed Player with 1000 money and ends with all UIs closed. The open helper pushes a
 * 17.15 message naming the screen and waits for its panel, keys presses and releases key codes
 * with pauses, and count sums quantities in the bag. The last few tests reach into script-made
 * objects through reflection (made, get) and check drawing by reading pixels from an offscreen
 * Image.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import standin.Blobs;
import standin.GameServer;
import standin.Msg;
import standin.Player;
import standin.Session;

/** The bag, shop, pet, fusion, blessing and profile screens, each opened as the server may (17.15) on a fresh stand-in character, driven by keys. */
public class ItemPetTest {
	static GameServer server;
	static Session me;

	@Before
	public void freshPlayer() throws Exception {
		// The static fields carry the server and session across tests, so the game and the
		// connection are set up only once per class run.
		if (server == null) {
			TestSupport.startGame(null);
			for (int i = 0; i < 100 && (NpcTest.panel("ui_logo") != null || NpcTest.panel("ui_login") == null); i++)
				Thread.sleep(50); // the logo's end (startLogin) makes a new player
			server = GameServer.start(0);
			ConnectTask.closeSession();
			ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
			ConnectTask.startSession();
			for (int i = 0; i < 100 && me == null; i++) {
				Thread.sleep(50);
				for (Session s : GameServer.sessions())
					if (s.server == server) me = s;
			}
		}
		// A fresh Player is pushed before every test, so each test starts from the same inventory.
		me.player = new Player(88, "G", 1);
		// The pushed player never has -1 money, so the wait below ends only once the push has been
		// applied and money reads 1000.
		AppConfig.player.money = -1;
		me.push(Blobs.playerMsg(me.player));
		for (int i = 0; i < 100 && AppConfig.player.money != 1000; i++)
			Thread.sleep(50);
	}

	@After
	public void closeAll() throws Exception {
		UiManager.closeUi();
		// Gives the close time to take effect before the next test opens a screen.
		Thread.sleep(200);
	}

	@AfterClass
	public static void leave() {
		server.stop();
		ConnectTask.closeSession();
		MapManager.mailCount = 0; // the stand-in's welcome mail to G (PlayersTest counts its own)
	}

	static void open(String ui) throws Exception {
		// The screen name is followed by an empty byte payload.
		me.push(new Msg(17, 15).addUTF(ui).addBytes(new byte[0]));
		for (int i = 0; i < 100 && NpcTest.panel(ui) == null; i++)
			Thread.sleep(50);
		Thread.sleep(500); // screens slide in before they read keys
	}

	/** Presses the keys in turn (MIDP codes: -1..-4 arrows, -5 OK, -6/-7 soft keys, '0'-'9', '*'). */
	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			// Each key is held for 100 ms, released, and followed by a 400 ms pause, so one press
			// is taken before the next begins.
			ConnectTask.pressKeyLatched(c, true);
			Thread.sleep(100);
			ConnectTask.releaseKey(c);
			Thread.sleep(400);
		}
	}

	static int count(int iconFrames) {
		// Sums kindId over the matching items, where -1 matches every item. For example, two items
		// with iconFrames 2 holding 1 and 3 give count(2) = 4.
		int n = 0;
		for (int i = 0; i < AppConfig.player.bagItems.size(); i++) {
			ItemInfo it = (ItemInfo) AppConfig.player.bagItems.elementAt(i);
			if (iconFrames < 0 || it.iconFrames == iconFrames)
				n += it.kindId;
		}
		return n;
	}

	@Test
	public void gameMenuOpensTheBag() throws Exception {
		open("ui_gamemenu");
		// Key '2' picks the bag row, and opening the bag closes the game menu.
		keys('2');
		assertNotNull(NpcTest.panel("ui_bag"));
		assertTrue(NpcTest.panel("ui_gamemenu") == null);
	}

	@Test
	public void usedItemLeavesTheBag() throws Exception {
		open("ui_bag");
		int before = count(-1);
		keys(-6, -5, -4, '*', -6); // use the potion; drop the collar
		// Two fewer: one item used and one dropped.
		assertEquals(before - 2, count(-1));
	}

	@Test
	public void buyingCostsMoneyPaidCurrencyRefused() throws Exception {
		open("ui_shop");
		keys(-6, -5, -4, -4, -6); // the potion for 50; the 魔晶石 pack
		// Only 50 was taken, so the second purchase was refused.
		assertEquals(950, AppConfig.player.money);
		assertEquals(4, count(2));
	}

	@Test
	public void battlePetChanges() throws Exception {
		open("ui_pet");
		Pet first = (Pet) AppConfig.player.pets.elementAt(0);
		Pet second = (Pet) AppConfig.player.pets.elementAt(1);
		keys(-4, -6, -3, -3, -5);
		// The client's main pet changes at once; the server's record is checked only after a short
		// wait.
		assertEquals(second.unitId, AppConfig.player.mainPet.unitId);
		Thread.sleep(300);
		assertEquals(second.unitId, me.player.inv.mainPet);
		keys(-5, -3, -6, -3, -3, -5); // the answer; back to the first pet, which the re-sort moved
		assertEquals(first.unitId, AppConfig.player.mainPet.unitId);
	}

	@Test
	public void fusionNeedsOppositeSex() throws Exception {
		open("ui_mating");
		Pet fox = (Pet) AppConfig.player.pets.elementAt(2); // 水狐
		keys(-6, -5, -2, -5, -6); // recipe; 火狐 and 赤狐, both male: nothing sent, nothing to answer
		assertEquals(3, me.player.inv.pets.size());
		keys(-1, -5, -2, -2, -5, -6); // 火狐 out, 水狐 (female) the base
		assertEquals(2, me.player.inv.pets.size());
		assertEquals("九尾狐", me.player.inv.pets.get(1).name);
		for (int i = 0; i < 150 && !fox.roaming; i++)
			Thread.sleep(100); // the fusion plays (its pets roam again at the end); then 九尾狐 (female) and 火狐 are listed
		keys(-5, -5, -2, -5, -6); // the answer; 九尾狐 and 火狐
		assertEquals(1, me.player.inv.pets.size());
	}

	@Test
	public void blessingTakesTheStonesPreviewed() throws Exception {
		open("ui_egg");
		keys('5', -4, -2, '5', -4, -4, -6); // 2 aptitude stones, 3 success stones
		assertEquals(3, count(9));
		assertEquals(2, count(16));
	}

	@Test
	public void titleSetShowsOnThePlayer() throws Exception {
		open("ui_profile");
		keys('*', -5);
		assertEquals("新手驯兽师", AppConfig.player.rightLabel);
		assertEquals("新手驯兽师", AppConfig.player.leftLabel);
		keys(-6, -2, -5); // 取消称号
		assertEquals("", AppConfig.player.leftLabel);
		keys(-5); // set again, then cleared by the server
		// A title of -1 from the server clears the left label, even though the client had just set
		// it again.
		me.player.inv.title = -1;
		me.push(Blobs.playerMsg(me.player));
		Thread.sleep(500);
		assertEquals("", AppConfig.player.leftLabel);
	}

	/** 21.10 for a pet id the player doesn't hold is passed over; a held pet is renamed. */
	@Test
	public void renameOfAnUnknownPetIsPassedOver() throws Exception {
		// The pet is read first, so the renamed object is the one the client already holds.
		Pet pet = (Pet) AppConfig.player.pets.elementAt(0);
		byte[] unknown = new Msg(21, 10).addInt(12345).addUTF("X").toBytes();
		// The unknown id must not throw, and it must leave the player's pets unchanged.
		MessageDispatcher.dispatch(new Packet(unknown, 0, unknown.length));
		byte[] held = new Msg(21, 10).addInt(pet.unitId).addUTF("Rex").toBytes();
		MessageDispatcher.dispatch(new Packet(held, 0, held.length));
		assertEquals("Rex", pet.name);
	}

	/** Bag cells added while the bag grid shows get their row drawn. */
	@Test
	public void bagGridDrawsCellsAddedWhileShown() throws Exception {
		short cells = AppConfig.player.bagSize;
		// The grid is built while the bag has 10 cells. The old size is restored before tick, so
		// tick has to grow the grid.
		AppConfig.player.bagSize = 10; // one row of ten
		ItemGrid grid = new ItemGrid(3, 0, 234, 200, -2, null, 0);
		AppConfig.player.bagSize = cells; // 20: two rows
		grid.tick();
		Image img = Image.createImage(240, 320);
		grid.paint(img.getGraphics());
		int[] px = new int[1];
		// Worked: x = 3 + 5 + 9 * 22 + 4 = 210 and y = 5 + 22 + 4 = 31. That is the tenth cell of
		// the second row at a 22-pixel pitch, 4 px in.
		img.getRGB(px, 0, 1, 3 + 5 + 9 * 22 + 4, 5 + 22 + 4, 1, 1); // in the last cell of row 2, empty
		assertEquals(UiDrawer.colorPalette[4], px[0] & 0xFFFFFF);
	}

	/** The object of the class that a panel's script made, and a field of it. */
	static Object made(String ui, Class c) throws Exception {
		// Scans the objectHeap of the panel's private renderer for the first instance of c,
		// returning null if there is none.
		Object[] heap = ((ScriptInterpreter) get(NpcTest.panel(ui), "renderer")).objectHeap;
		for (int i = 0; i < heap.length; i++)
			if (c.isInstance(heap[i])) return heap[i];
		return null;
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared in the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * A fusion played to its end (here with no answer, so no new pet list follows) leaves pet
	 * selection on the base pet with no marks, and the next fusion's effects wait for its pets.
	 */
	@Test
	public void fusionEndsOnAFreshChoice() throws Exception {
		open("ui_mating");
		MatingScreen m = (MatingScreen) made("ui_mating", MatingScreen.class);
		keys(-6, -5, -2, -2, -5); // recipe; 火狐 the base, 水狐 the helper
		// The animation is started directly, so no server answer follows. The loop then waits
		// while the selection stays at 1.
		m.startAnimation();
		for (int i = 0; i < 150 && m.getSelection() == 1; i++)
			Thread.sleep(100);
		assertEquals(0, m.getSelection());
		// No "31" entry may be left among statusCodes.
		assertTrue(Arrays.asList((String[]) get(m, "statusCodes")).indexOf("31") < 0);
		assertEquals(0, get(m, "animPhase"));
	}

	/** The reputation tab draws the rows that fit, from the selection: up from the first shows the last. */
	@Test
	public void reputationRowsFollowTheSelection() throws Exception {
		for (int i = 0; i < 14; i++) { // after 新手村: empty bars, then one full
			ItemEntry e = new ItemEntry();
			e.name = "R" + i;
			e.description = "";
			e.quantity = 10;
			// Only R13 has a price equal to its quantity (10 of 10), which makes it the one full
			// bar.
			e.price = i == 13 ? 10 : 0;
			AppConfig.player.inventoryItems.addElement(e);
		}
		open("ui_profile");
		ProfileScreen p = (ProfileScreen) made("ui_profile", ProfileScreen.class);
		keys('*', '*', -1); // 声望; up to the last row
		Image img = Image.createImage(240, 320);
		p.paint(img.getGraphics());
		// Pixels are sorted by row (i / 240) against bottomY + bottomHeight. Full-bar pixels must
		// lie above that line, and no pixel of either bar colour may lie below it.
		int bottom = (Integer) get(p, "bottomY") + (Integer) get(p, "bottomHeight");
		int[] px = new int[240 * 320];
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		int full = 0, below = 0;
		for (int i = 0; i < px.length; i++) {
			int c = px[i] & 0xFFFFFF;
			if (c == 0xE8A090 && i / 240 < bottom) full++;
			if ((c == 0xE8A090 || c == 0x2838) && i / 240 >= bottom) below++;
		}
		assertTrue("the last row's full bar is in the panel", full > 1000);
		assertEquals("nothing under the panel", 0, below);
	}
}
