/*
 * Starts the game against a local HTTP server that holds two files, at versions 1 and 2. It then
 * checks the startup update: GameView.overridePack must appear and carry only the file whose
 * version is above the game's own, while the bundled copy stays in basePack at version 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.GameServer;
import standin.HttpSide;

public class PackageUiTest {
	/**
	 * The scripts come from package.ui (GameView.basePack): at start ui_logo's update query names
	 * each at its version, so the stand-in sends only what is newer (ui_npc 2), not what the game
	 * holds already (ui_login 1).
	 */
	@Test
	public void updateQueryNamesTheBundledScripts() throws Exception {
		HttpSide http = HttpSide.start(GameServer.start(0), 0);
		http.files.put("/ui_login.etf", new Object[] { Integer.valueOf(1), "same".getBytes() });
		http.files.put("/ui_npc.etf", new Object[] { Integer.valueOf(2), "newer".getBytes() });
		File jad = File.createTempFile("monster", ".jad");
		String props = new String(Files.readAllBytes(new File("src/main/jad/Monster.jad").toPath()), "UTF-8");
		// Every "8345" in the JAD text becomes the HTTP server's port, so the properties the game
		// reads name this server. The change goes into a temporary copy, so Monster.jad itself
		// stays unchanged.
		Files.write(jad.toPath(), props.replace("8345", String.valueOf(http.port())).getBytes("UTF-8"));
		TestSupport.startGame(jad.getPath());
		// Polls up to 200 × 50 ms, about 10 s; on a timeout the assertNotNull below fails.
		for (int i = 0; i < 200 && GameView.overridePack == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull("the update answered", GameView.overridePack);
		assertEquals(2, GameView.overridePack.getVersion("/ui_npc.etf"));
		assertNull("ui_login was named at version 1", GameView.overridePack.getData("/ui_login.etf"));
		assertEquals(1, GameView.basePack.getVersion("/ui_login.etf"));
		http.stop();
		jad.delete();
	}
}
