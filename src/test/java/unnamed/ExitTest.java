/*
 * Checks that choosing the game menu's exit row ends the MIDlet, and that the override pack
 * present at that moment is kept in the RMS record "ui". The test builds a one-file pack by hand
 * with DataOutputStream and installs it as GameView.overridePack. It then opens ui_gamemenu,
 * presses Up and then OK, and waits for MonsterMIDlet.started to clear. Finally it reads the
 * record back as a ResourceArchive and checks the file's data and version.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import com.galvoria.monster.MonsterMIDlet;

public class ExitTest {
	/**
	 * 退出游戏, the game menu's last row (Up from the first), ends GameView's loop; exitApp keeps
	 * the updated files (the override pack) in RMS "ui" for the next start.
	 */
	@Test
	public void leavingFromTheMenuKeepsTheUpdates() throws Exception {
		TestSupport.startGame(null);
		for (int i = 0; i < 100 && NpcTest.panel("ui_login") == null; i++) {
			Thread.sleep(50);
		}
		UiManager.closeUi();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream pack = new DataOutputStream(bytes); // one file, news.txt version 2: "new"
		pack.writeBytes("PKG");
		pack.writeInt(9 + 2 + 8 + 2 + 8);
		pack.writeShort(1);
		// writeUTF puts a two-byte length before the name, as DataInputStream.readUTF expects.
		pack.writeUTF("news.txt");
		pack.writeShort(2);
		pack.writeInt(0);
		pack.writeInt(3);
		pack.writeBytes("new");
		GameView.overridePack = new ResourceArchive(bytes.toByteArray());
		UiManager.loadUi("ui_gamemenu"); // the left soft key on the map
		Thread.sleep(500);
		LoginTest.key(-1);
		LoginTest.key(-5);
		// Polls up to 5 s for the MIDlet's started flag to drop.
		for (int i = 0; i < 100 && MonsterMIDlet.started; i++) {
			Thread.sleep(50);
		}
		assertFalse("the game ended", MonsterMIDlet.started);
		byte[] record = ScriptInterpreter.readRecord("ui");
		assertNotNull("exitApp wrote RMS ui", record);
		ResourceArchive kept = new ResourceArchive(record);
		assertEquals("new", new String(kept.getData("/news.txt")));
		assertEquals(2, kept.getVersion("/news.txt"));
	}
}
