/*
 * Runs NPC and task flows against a local GameServer. session() starts the game, connects it to a
 * fresh server and returns that server's Session, and tests push messages to the client through it
 * (Msg such as 17.5) while the client's requests go out through ConnectTask. Assertions poll
 * static game state (UiManager's panel stack, Npc.talking, AppConfig.player, MapManager) in
 * bounded 50 ms loops. That state is shared across tests, so each test stops its server, closes
 * the session and puts back what it changed. The other tests check a TaskGroup byte round trip,
 * MenuScreen paging and scrolling, PagedText colour spans through the recording Graphics Strokes,
 * and a sprite with a PNG part.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import standin.GameServer;
import standin.MapData;
import standin.Msg;
import standin.NpcHandler;
import standin.Player;
import standin.Session;

public class NpcTest {
	/**
	 * OK next to the elder sends 17.14; the stand-in's 17.15 opens ui_npc, its 17.14 fills the
	 * StatusPanel and 17.31 frees the keys; picking option 1 takes the task (17.5, 17.6, 18.29).
	 */
	@Test
	public void talkRoundTrip() throws Exception {
		Session me = session();
		me.player = new Player(1, "t", 0); // logged in: the stand-in keeps the task on its player
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The elder's record in the layout Npc.readFrom reads: int id, UTF name, a short, then
		// seven bytes.
		d.writeInt(NpcHandler.ELDER);
		d.writeUTF("elder");
		d.writeShort(0);
		d.write(new byte[] { 5, 5, 1, 0, 0, 0, 0 });
		Npc elder = new Npc();
		elder.readFrom(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		Npc[] npcs = MapManager.npcs;
		// The map's NPCs are replaced by the elder alone, and the old array is put back at the
		// end.
		MapManager.npcs = new Npc[] { elder };
		PlayerCharacter player = AppConfig.player;

		elder.interact(4);
		// interact sets Npc.talking at once, before any reply, which keeps the keys from the world
		// during the talk.
		assertTrue("keys held while talking", Npc.talking);
		// Waits up to 5 s until the talk has ended and ui_npc is open.
		for (int i = 0; i < 100 && (Npc.talking || panel("ui_npc") == null); i++) {
			Thread.sleep(50);
		}
		assertFalse("17.31 ends the talk", Npc.talking);
		assertNotNull("17.15 opened ui_npc", panel("ui_npc"));

		// OK is pressed again on each round while ui_npc is open, until the task's buff shows up
		// in statusEffects, which marks the whole accept exchange as done.
		for (int i = 0; i < 100 && player.statusEffects.size() == 0; i++) {
			if (panel("ui_npc") != null) {
				ConnectTask.pressKeyLatched(-5, true); // OK picks option 1, "accept"
			}
			Thread.sleep(50);
		}
		assertNotNull("17.5 added the task group", player.findTaskGroup(7));
		assertEquals("17.6 marks the elder: task taken", 2, elder.taskState);
		assertEquals("18.29 buff", 1, player.statusEffects.size());
		assertTrue("ui_npc closed", panel("ui_npc") == null);

		new Npc().interact(4); // id 0: the stand-in answers with an error reply
		for (int i = 0; i < 100 && Npc.talking; i++) {
			Thread.sleep(50);
		}
		assertFalse("an error reply also ends the talk", Npc.talking);
		me.server.stop();
		ConnectTask.closeSession();
		MapManager.npcs = npcs; // the game's state back for the tests that follow
		UiManager.clearDialog();
		Hint.current = null;
	}

	/**
	 * A group taken (17.5), game menu row 任务 opens ui_task: its grid lists the group by name, and
	 * resting on the row, the tooltip GridMenu paints comes from the group (each Task.describe).
	 */
	@Test
	public void taskListShowsAcceptedGroup() throws Exception {
		Session me = session();
		me.player = new Player(1, "t", 0);
		me.player.taskStart = System.currentTimeMillis();
		me.push(new Msg(17, 5).addInt(7).addBytes(NpcHandler.group(me.player)).addByte(0));
		// Waits until the group is in and the dialog that shows on accepting has gone, or else the
		// key press below would not reach the game menu.
		for (int i = 0; i < 100 && (AppConfig.player.findTaskGroup(7) == null || UiManager.dialog != null); i++) {
			Thread.sleep(50); // "接受任务" shows for 3 s and takes the keys
		}
		me.push(new Msg(17, 15).addUTF("ui_gamemenu").addBytes(new byte[0]));
		for (int i = 0; i < 100 && panel("ui_gamemenu") == null; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(500);
		// Key '8' on ui_gamemenu picks row 任务, which must open ui_task.
		LoginTest.key('8');
		for (int i = 0; i < 100 && panel("ui_task") == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull("row 任务 opens ui_task", panel("ui_task"));
		Thread.sleep(1500); // the tooltip waits for the row to rest half a second
		Object grid = null;
		// The grid lives inside the panel's script heap: every OptionDialog found overwrites grid,
		// so the last one on the heap is the one read, and its private fields cells and taskInfo
		// are then read by reflection.
		Object[] heap = ((ScriptInterpreter) field(panel("ui_task"), "renderer")).objectHeap;
		for (int i = 0; i < heap.length; i++) {
			if (heap[i] instanceof OptionDialog) {
				grid = field(heap[i], "grid");
			}
		}
		// cells maps a column label to its FormItem, and the first item of the 任务 column is the
		// group's name.
		FormItem names = (FormItem) ((Hashtable) field(grid, "cells")).get("任务");
		assertEquals("村口守夜", names.items[0]);
		TaskGroup tip = (TaskGroup) field(grid, "taskInfo");
		assertTrue(tip.toDisplayText(), tip.toDisplayText().indexOf("回去告诉 村长") >= 0);
		UiManager.closeUi();
		me.server.stop();
		ConnectTask.closeSession();
	}

	/**
	 * The timed part done: the client's 17.13 (TaskGroup.checkSync, every 30 s) is answered; the
	 * hand-in's 17.33 logs the group's done line before its 16.13 drops the group.
	 */
	@Test
	public void handInLogsTheDoneLine() throws Exception {
		Session me = session();
		MapTest.load(MapData.pack(MapData.byKey(1)), 0, 1);
		UiManager.closeUi(); // in the world, the player's groups are checked each frame
		me.player = new Player(1, "t", 0);
		me.player.task = 2;
		me.push(new Msg(17, 5).addInt(7).addBytes(NpcHandler.group(me.player)).addByte(0));
		// Polls up to 5 s; a progress of 0 for task 2 means the sync reply has not come back yet,
		// and 20 is the value expected once it has.
		for (int i = 0; i < 100 && (AppConfig.player.findTaskGroup(7) == null
				|| AppConfig.player.findTaskGroup(7).findTask(2).progress == 0); i++) {
			Thread.sleep(50);
		}
		assertEquals("17.13 answered", 20, AppConfig.player.findTaskGroup(7).findTask(2).progress);
		// The hand-in is sent directly as 17.14 with the elder's id and option 1, without talking
		// through the UI.
		Packet handIn = new Packet((byte) 17, (byte) 14);
		handIn.writeInt(NpcHandler.ELDER);
		handIn.writeByte((byte) 1);
		ConnectTask.sendPacket(handIn);
		// The group going away marks the hand-in's 16.13 as handled; the done line must already be
		// in the chat log by then.
		for (int i = 0; i < 100 && AppConfig.player.findTaskGroup(7) != null; i++) {
			Thread.sleep(50);
		}
		assertTrue(((Vector) ChatLog.getMessages()).contains("[任务]村口守夜(完成)"));
		me.server.stop();
		ConnectTask.closeSession();
		UiManager.clearDialog();
	}

	/**
	 * On map 1, standing on the watchman (talks on contact) brings his NPC_TIP (17.14, 17.18); it
	 * stays while he is there and goes when 17.27 hides him (MapManager.updateInteraction).
	 */
	@Test
	public void npcTipGoesWhenItsNpcIsHidden() throws Exception {
		Session me = session();
		MapTest.load(MapData.pack(MapData.byKey(1)), 0, 1);
		UiManager.closeUi(); // ui_login: the world takes the keys
		GameView.showMessages = true; // as ui_loading, once the map is in
		// 17.30 adds the watchman to the map, and the loop waits until findNpc can see him.
		me.push(new Msg(17, 30).addBytes(NpcHandler.watchman()));
		for (int i = 0; i < 100 && MapManager.findNpc(NpcHandler.WATCH) == null; i++) {
			Thread.sleep(50);
		}
		Npc watch = MapManager.findNpc(NpcHandler.WATCH);
		// Standing on his cell is the contact that starts his talk, and the loop then waits for
		// the tip dialog to open.
		AppConfig.player.x = watch.x;
		AppConfig.player.y = watch.y;
		for (int i = 0; i < 100 && UiManager.dialog == null; i++) {
			Thread.sleep(50);
		}
		// Another half second shows the tip is not dropped over the next frames while he is still
		// there.
		Thread.sleep(500);
		assertNotNull("beside him, the tip stays", UiManager.dialog);
		me.push(new Msg(17, 27).addInt(NpcHandler.WATCH));
		// The tip is allowed only 2 s to go once 17.27 has hidden him.
		for (int i = 0; i < 40 && UiManager.dialog != null; i++) {
			Thread.sleep(50);
		}
		assertNull("hidden, his tip goes", UiManager.dialog);
		me.server.stop();
		ConnectTask.closeSession();
	}

	/**
	 * Reads a private field by reflection; getDeclaredField looks only at the object's own class,
	 * so the field must be declared there and not inherited.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The game started, on a stand-in of its own: the session it opened. */
	static Session session() throws Exception {
		TestSupport.startGame(null);
		for (int i = 0; i < 100 && (panel("ui_logo") != null || panel("ui_login") == null); i++) {
			Thread.sleep(50); // the logo's end (startLogin) makes a new player
		}
		GameServer server = GameServer.start(0);
		// The game's own session is closed before socketUrl is pointed at the new server, and then
		// a fresh one is opened.
		ConnectTask.closeSession();
		ConnectTask.socketUrl = "socket://127.0.0.1:" + server.port();
		ConnectTask.startSession();
		// Polls GameServer.sessions() every 50 ms for the one that belongs to this server, and
		// returns null after 5 s without one.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			for (Session s : GameServer.sessions()) {
				if (s.server == server) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first panel, in the order of UiManager.stack().toArray(), with this name that is
	 * not disposed, or null when there is none.
	 */
	static Panel panel(String name) {
		Object[] panels = UiManager.stack().toArray();
		for (int i = 0; i < panels.length; i++) {
			if (((Panel) panels[i]).name.equals(name) && !((Panel) panels[i]).isDisposed()) {
				return (Panel) panels[i];
			}
		}
		return null;
	}

	/** A group that toBytes wrote reads back whole: reward, type and taskType, then the rest. */
	@Test
	public void taskGroupReadsBackItsBytes() throws Exception {
		TaskGroup sent = new TaskGroup(), back = new TaskGroup();
		// The group is read from NpcHandler's bytes, written back with toBytes and read again, so
		// every asserted value must survive both passes.
		sent.readFrom(new DataInputStream(new ByteArrayInputStream(NpcHandler.group(new Player(1, "Me", 1)))));
		back.readFrom(new DataInputStream(new ByteArrayInputStream(sent.toBytes())));
		assertEquals(100, back.reward);
		assertEquals(1, back.status);
		assertEquals("村口守夜", back.name);
		assertEquals(2, back.tasks.size());
		assertEquals(1, back.rewards.size());
	}

	/**
	 * ui_npctask's MenuScreen pages: an entry moved to the next page, or starting one, takes its
	 * rows there, and two paged texts split on two pages keep the first page's selectable count.
	 */
	@Test
	public void menuScreenLaysOutPages() throws Exception {
		screen();
		MenuScreen m = new MenuScreen(-1, "t");
		// maxRows is how many rows one page holds on this screen. 2 × maxRows + 1 one-line items,
		// with maxRows on a page, put the last on page 2, which is the id asserted.
		int rows = ((Integer) field(m, "maxRows")).intValue();
		for (int i = 0; i <= 2 * rows; i++) {
			m.addItem(0, 0, 1, "x", 0, 0, 0, 0);
		}
		m.layoutItems();
		assertEquals("rows + 1 more rows fill a second page", 2, ((CountdownTimer) ((Vector) field(m, "items")).lastElement()).getId());
		// text has maxRows + 1 lines ("a" plus maxRows more), one more than a page holds.
		String text = "a";
		for (int i = 0; i < rows; i++) {
			text += "\na";
		}
		m = new MenuScreen(-1, "t");
		// The "100" entry is the money row the assertion refers to, followed by two paged texts
		// too tall for one page.
		m.addItem(0, 0, 1, "100", 0, 0, 2, 0);
		m.addItem(0, 0, 1, text, 0, 0, 3, 0);
		m.addItem(0, 0, 1, text, 0, 0, 3, 0);
		m.layoutItems();
		assertEquals("page 0 keeps its money row", 1, ((int[]) field(m, "rowStarts"))[0]);
		m = new MenuScreen(-1, "t");
		m.addItem(0, 0, 1, "x", 0, 0, 0, 0);
		// substring(2) drops the first "a\n", which leaves maxRows lines that fill page 1 exactly,
		// so the "x" after them must move on to page 2.
		m.addItem(1, 0, 1, text.substring(2), 0, 0, 3, 0); // rows lines start page 1
		m.addItem(1, 0, 1, "x", 0, 0, 0, 0);
		m.layoutItems();
		assertEquals("page 1 is full", 2, ((CountdownTimer) ((Vector) field(m, "items")).lastElement()).getId());
	}

	/** Of two wide text entries, on pages 0 and 1, the one selected on page 1 scrolls. */
	@Test
	public void menuScreenScrollsTheSelectedEntryOfItsPage() throws Exception {
		screen();
		MenuScreen m = new MenuScreen(-1, "t");
		String wide = "替村长守夜二十秒，再回去告诉他。守夜时别打扰守夜人。";
		m.addItem(0, 0, 1, wide, 0, 0, 4, 0);
		m.addItem(1, 0, 1, wide, 0, 0, 4, 0);
		m.layoutItems();
		// nextPage selects page 1, and the two ticks must scroll only the entry selected there; a
		// negative scrollOffset means its text has moved.
		m.nextPage();
		m.tick();
		m.tick();
		Vector items = (Vector) field(m, "items");
		assertEquals("page 0's entry rests", 0, ((Integer) field(((CountdownTimer) items.elementAt(0)).getPayload(), "scrollOffset")).intValue());
		assertTrue("page 1's entry scrolls", ((Integer) field(((CountdownTimer) items.elementAt(1)).getPayload(), "scrollOffset")).intValue() < 0);
	}

	/** A selected reward whose name the row can't show, and a short one after it: the tooltip names it. */
	@Test
	public void menuScreenTooltipNamesALongReward() throws Exception {
		screen();
		MenuScreen m = new MenuScreen(-1, "t");
		String name = "守夜人留下的一盏很旧很旧很旧很旧很旧很旧很旧很旧的灯笼";
		m.addRewardItem(0, 987654, -1, name, 1, 0, 0);
		m.addRewardItem(0, 987655, -1, "灯", 1, 0, 0);
		m.layoutItems();
		m.paint(new Strokes());
		Field f = MenuScreen.class.getDeclaredField("tipShownTime");
		f.setAccessible(true);
		// The first paint starts the rest, and setting tipShownTime to 1 puts that start far in
		// the past, so the next paint draws the tooltip.
		f.setLong(m, 1L); // rested long enough
		Strokes g = new Strokes();
		m.paint(g);
		assertTrue(g.text.toString(), g.text.toString().indexOf(name) >= 0);
	}

	/** Colored spans after split: one split ("cccccc" + D on line 2), and two splits. */
	@Test
	public void pagedTextSpansAfterSplit() throws Exception {
		TestSupport.startGame(null);
		int h = ConnectTask.lineHeight;
		PagedText p = new PagedText("a\nb\ncccccc<cff0000>D</c>", 200, -1);
		p.split(1);
		Strokes g = new Strokes();
		p.paint(g, 0, 0, 0);
		// After the split, D must be drawn in red just after "cccccc" on the second line: x =
		// stringWidth("cccccc"), y = lineHeight.
		assertTrue(g.drawn.toString(), g.drawn.contains("D@" + ConnectTask.font.stringWidth("cccccc") + "," + h + "#ff0000"));
		p = new PagedText("a\nb\nc\nd\n<cff0000>E</c>", 200, -1);
		p.split(1);
		p.split(1);
		g = new Strokes();
		p.paint(g, 0, 0, 0);
		// After two splits, E is expected at the start of the third line, y = 2 × lineHeight,
		// still in red.
		assertTrue(g.drawn.toString(), g.drawn.contains("E@0," + 2 * h + "#ff0000"));
	}

	/** One line a page: a span from line 0 into line 1 draws only its page 0 part. */
	@Test
	public void pagedTextSpanStopsAtThePageEnd() throws Exception {
		TestSupport.startGame(null);
		int h = ConnectTask.lineHeight;
		PagedText p = new PagedText("ab<cff0000>cdefgh</c>", ConnectTask.font.stringWidth("ab  "), h);
		Strokes g = new Strokes();
		p.paint(g, 0, 0, 0);
		assertTrue(g.drawn.toString(), g.drawn.contains("cd@" + ConnectTask.font.stringWidth("ab") + ",0#ff0000"));
		// No string may be drawn at y = lineHeight, the line that belongs to the next page.
		for (int i = 0; i < g.drawn.size(); i++) {
			assertTrue(g.drawn.toString(), ((String) g.drawn.elementAt(i)).indexOf("," + h + "#") < 0);
		}
	}

	/** The game started, its screen measured (MenuScreen sizes its pages from it). */
	static void screen() throws Exception {
		TestSupport.startGame(null);
		for (int i = 0; i < 100 && GameView.screenHeight == 0; i++) {
			// Waits up to 5 s; screenHeight stays 0 until the game has measured its screen.
			Thread.sleep(50);
		}
	}

	/** Keeps each string drawn as "text@x,y#color", and all the text drawn in order. */
	static class Strokes extends Graphics {
		/**
		 * Each entry reads text@x,y#color, with the colour written by Integer.toHexString, so it
		 * has no leading zeros (black is "0").
		 */
		Vector drawn = new Vector();
		StringBuffer text = new StringBuffer();
		/**
		 * The last colour set, stamped on each drawString that follows.
		 */
		int color;

		public void setColor(int c) {
			color = c;
		}

		public void drawString(String s, int x, int y, int anchor) {
			drawn.addElement(s + "@" + x + "," + y + "#" + Integer.toHexString(color));
			text.append(s);
		}

		// The rest draw nothing: the bare Graphics reports each as unimplemented.
		public void drawRect(int x, int y, int w, int h) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
		public void drawLine(int x1, int y1, int x2, int y2) {}
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {}
		public void drawImage(Image img, int x, int y, int anchor) {}
		public void setClip(int x, int y, int w, int h) {}
	}

	/** An NPC's sprite whose part sheet came from PNG data (no decoder) readies its parts. */
	@Test
	public void spriteWithAPngPartReadiesItsParts() throws Exception {
		TestSupport.initDevice();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO writes a blank 16x16 ARGB PNG; a sheet built from it has no decoder, and
		// updateParts on a sprite with that part must still finish without an exception.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
		SpriteSheet part = new SpriteSheet(png.toByteArray());
		assertNull(part.decoder);
		new CompositeSprite(new SpriteSheet[] { part }, new byte[9]).updateParts();
	}
}
