package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.MapData;

public class MapTest {
	/**
	 * Native 565's path: PackageSaver loads a map package (gzipped map_1.m, tile.pip) and its map,
	 * and keeps it on the card (JSR-75), where no data reads it back. Asked for a saved copy that
	 * is not there, with another group in memory, it reports state 2 and stops running instead of
	 * hanging.
	 */
	@Test
	public void packageSaverLoadsMap() throws Exception {
		TestSupport.startGame(null);
		assertEquals(1, load(MapData.pack(MapData.byKey(1)), 0, 1));
		assertTrue(MapManager.mapReady);
		assertEquals("Meadow", MapManager.mapName);
		assertEquals(1, MapManager.mapKey);
		assertEquals(1, MapManager.npcs.length);
		assertEquals(1, MapManager.portals.length);
		assertFalse("wall", MapManager.isPassable(0, 0));
		assertTrue("floor", MapManager.isPassable(1, 1));
		assertFalse("outside", MapManager.isPassable(-1, 1));

		assertEquals(1, load(MapData.pack(MapData.byKey(18)), 1, 2));
		assertEquals("Cave", MapManager.mapName);
		assertEquals(1, load(new byte[0], 0, 1));
		assertEquals("Meadow", MapManager.mapName);

		load(MapData.pack(MapData.byKey(18)), 1, 2);
		assertEquals(2, load(new byte[0], 9, 1));
		assertFalse(PackageSaver.running);
	}

	/** Taps of one direction over 2 s apart walk a step each; only a key held 2 s starts the auto walk. */
	@Test
	public void onlyAHeldKeyAutoWalks() throws Exception {
		TestSupport.startGame(null);
		PlayerCharacter pc = new PlayerCharacter();
		byte d = pc.getFacing();
		pc.move(d, true);
		pc.move(d, false);
		Thread.sleep(2100);
		pc.move(d, true);
		assertEquals(-1, pc.pendingMove);
		Thread.sleep(2100);
		pc.move(d, true);
		assertEquals(d, pc.pendingMove);
	}

	static int load(byte[] pkg, int group, int number) throws Exception {
		new PackageSaver(pkg, (short) group, (short) number);
		for (int i = 0; i < 100 && PackageSaver.state == 0; i++) {
			Thread.sleep(20);
		}
		return PackageSaver.state;
	}
}
