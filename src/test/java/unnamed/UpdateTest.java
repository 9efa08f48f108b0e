/*
 * Drives the update path step by step instead of through a running game. A ConnectTask run fetches
 * a file newer than the version named in the query, and native 663 is called directly on the
 * downloaded bytes. The result is then written to RMS and reloaded, and native 662's version table
 * is decoded by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import standin.GameServer;
import standin.HttpSide;

public class UpdateTest {
	/**
	 * A file the stand-in holds is fetched (ConnectTask mode 0), merged by native 663, saved to RMS
	 * "ui" as exitApp does, and read back at the next start (UiDrawer.loadUiData), where the
	 * version table (native 662) names it so it is not fetched again.
	 */
	@Test
	public void updateMergedSavedAndReadBack() throws Exception {
		TestSupport.initDevice();
		HttpSide http = HttpSide.start(GameServer.start(0), 0);
		http.files.put("/news.txt", new Object[] { Integer.valueOf(2), "new".getBytes() });
		ConnectTask.baseUrl = "http://127.0.0.1:" + http.port() + "/";
		// Both packs are cleared, so loadResource can only find news.txt through what the update
		// brings.
		GameView.basePack = null;
		GameView.overridePack = null;
		// run() is called on this thread rather than started as a thread, so downloadedData is set
		// when it returns. The query names /news.txt at version 1, and the server holds version 2.
		new ConnectTask(ConnectTask.baseUrl + "update?/news.txt=1&", 0, null).run();
		ScriptInterpreter si = new ScriptInterpreter(null);
		// storeObject and resolveReference use this heap, so it needs room for the objects stored
		// here.
		si.objectHeap = new Object[32];
		si.invokeNative((short) 663, new int[] { si.storeObject(ConnectTask.downloadedData) });
		assertEquals("new", new String(GameView.loadResource("/news.txt", false)));

		ScriptInterpreter.writeRecord("ui", GameView.overridePack.toBytes());
		GameView.overridePack = null;
		UiDrawer.loadUiData();
		assertEquals("new", new String(GameView.loadResource("/news.txt", false)));
		// The table read back: a short count of 1, then for each entry a UTF path and a short
		// version, here /news.txt at 2.
		DataInputStream table = new DataInputStream(new ByteArrayInputStream(
				(byte[]) si.resolveReference(si.invokeNative((short) 662, new int[0]))));
		assertEquals(1, table.readShort());
		assertEquals("/news.txt", table.readUTF());
		assertEquals(2, table.readShort());
		http.stop();
	}
}
