/*
 * Tests map loading through PackageSaver, which works in the background and reports through the
 * static PackageSaver.state: the load helper polls while it is 0, and the tests expect 1 for a
 * loaded map and 2 for a failure. Checks run on the MapManager fields a load fills, on the copy
 * kept on the card under basePath, on the timing of a held walk key, and on the binary readers for
 * animation frames and sheet chunks. Each load waits for the one before it, because they share the
 * same static state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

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
		// Group 0, number 1: a good package gives state 1 and fills mapName, mapKey, npcs, portals
		// and the passability grid from map 1.
		assertEquals(1, load(MapData.pack(MapData.byKey(1)), 0, 1));
		assertTrue(MapManager.mapReady);
		assertEquals("Meadow", MapManager.mapName);
		assertEquals(1, MapManager.mapKey);
		assertEquals(1, MapManager.npcs.length);
		assertEquals(1, MapManager.portals.length);
		assertFalse("wall", MapManager.isPassable(0, 0));
		assertTrue("floor", MapManager.isPassable(1, 1));
		// A negative x is outside the grid and must read as impassable, not fail.
		assertFalse("outside", MapManager.isPassable(-1, 1));

		assertEquals(1, load(MapData.pack(MapData.byKey(18)), 1, 2));
		assertEquals("Cave", MapManager.mapName);
		// An empty package asks for the card copy of group 0, number 1, which the first load kept,
		// so Meadow comes back over Cave.
		assertEquals(1, load(new byte[0], 0, 1));
		assertEquals("Meadow", MapManager.mapName);

		load(MapData.pack(MapData.byKey(18)), 1, 2);
		// Group 9 was never saved and Cave is in memory, so no copy is found: state 2 is reported
		// and the saver no longer runs.
		assertEquals(2, load(new byte[0], 9, 1));
		assertFalse(PackageSaver.running);
	}

	/** Taps of one direction over 2 s apart walk a step each; only a key held 2 s starts the auto walk. */
	@Test
	public void onlyAHeldKeyAutoWalks() throws Exception {
		TestSupport.startGame(null);
		PlayerCharacter pc = new PlayerCharacter();
		byte d = pc.getFacing();
		// A tap (press, then release) followed by 2.1 s of quiet must not count as a hold, so the
		// next press leaves pendingMove at -1.
		pc.move(d, true);
		pc.move(d, false);
		Thread.sleep(2100);
		pc.move(d, true);
		assertEquals(-1, pc.pendingMove);
		// The key pressed above is still down, so 2.1 s later the same press counts as held and
		// queues its direction.
		Thread.sleep(2100);
		pc.move(d, true);
		assertEquals(d, pc.pendingMove);
	}

	/**
	 * Starts a PackageSaver and polls state every 20 ms for up to 2 s, then returns it; a 0 means
	 * the saver had not finished in that time.
	 */
	static int load(byte[] pkg, int group, int number) throws Exception {
		new PackageSaver(pkg, (short) group, (short) number);
		for (int i = 0; i < 100 && PackageSaver.state == 0; i++) {
			Thread.sleep(20);
		}
		return PackageSaver.state;
	}

	/**
	 * A package that fails to load reports state 2 (ui_loading then asks for the full one) and is
	 * not kept: the card copy from the last good load still loads.
	 */
	@Test
	public void badPackageFailsAndKeepsTheCardCopy() throws Exception {
		TestSupport.startGame(null);
		byte[] good = MapData.pack(MapData.byKey(1));
		// The first half of a good package, so a cut-off stream must fail just as three garbage
		// bytes do.
		byte[] cut = new byte[good.length / 2];
		System.arraycopy(good, 0, cut, 0, cut.length);
		assertEquals(1, load(good, 5, 1));
		assertEquals(2, load(new byte[] { 1, 2, 3 }, 5, 1));
		assertEquals(2, load(cut, 5, 1));
		// After both failures, the card still holds group 5's copy from the good load, which an
		// empty package reads back.
		assertEquals(1, load(new byte[0], 5, 1));
		assertEquals("Meadow", MapManager.mapName);
	}

	/** A short card copy fails to read, and leaves no file open. */
	@Test
	public void shortPackageFileIsClosed() throws Exception {
		TestSupport.startGame(null);
		// The test writes s7.pkg, the file readPackageData(7) reads, straight through JSR-75.
		FileConnection fc = (FileConnection) Connector.open(PackageSaver.basePath + "s7.pkg", Connector.READ_WRITE);
		if (!fc.exists()) {
			fc.create();
		}
		DataOutputStream out = fc.openDataOutputStream();
		// Far fewer bytes than a whole package, so both readers must fail on it: an empty array
		// and version -1.
		out.write(new byte[] { 0, 0, 0, 100, 0, 5, 'a' });
		out.close();
		fc.close();
		// The reads run three times, so a handle leaked on each failed read would show as several
		// open descriptors.
		for (int i = 0; i < 3; i++) {
			assertEquals(0, MapManager.readPackageData(7).length);
			assertEquals(-1, MapManager.readPackageVersion(7));
		}
		int open = 0;
		// On Linux, /proc/self/fd holds one symlink per open descriptor of this process, and any
		// link ending in s7.pkg is a file left open.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++) {
			try {
				open += Files.readSymbolicLink(fds[i].toPath()).toString().endsWith("s7.pkg") ? 1 : 0;
			} catch (IOException e) {
			}
		}
		assertEquals(0, open);
	}

	/** Frames step through the sequence's weights; a render follows setFrame; a sequence past the last wraps to 0. */
	@Test
	public void animationRendersTheFrameItIsSetTo() throws Exception {
		// Hand-built sprite data: five leading bytes, two frames with no parts, each size packed
		// into one int such as 2 << 16 | 2, two sequences, and a closing byte.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[5]);
		d.writeByte(2);
		d.writeByte(2); // frames: no parts, 2x2 and 3x3
		d.writeByte(0);
		d.writeInt(2 << 16 | 2);
		d.writeByte(0);
		d.writeInt(3 << 16 | 3);
		d.writeByte(2); // sequences: 0 shows frame 0; 1 shows frame 0, then frame 1
		d.writeByte(1);
		d.writeInt(1);
		d.writeByte(2);
		d.writeInt(1);
		d.writeInt(1 << 24 | 1);
		d.writeByte(0);
		CompositeSprite sprite = new CompositeSprite(new SpriteSheet[0], b.toByteArray());
		Animation a = Animation.create(sprite, 0, 0, 0, true);
		a.setFrame(0);
		a.setSequence(1);
		// 4 and 9 are the pixel counts of a 2x2 and a 3x3 frame, so the length shows which frame
		// was rendered after setFrame.
		assertEquals(4, a.getFrames()[0].length);
		a.setFrame(1);
		assertEquals(9, a.getFrames()[0].length);

		// Only sequences 0 and 1 exist, so sequence 2 wraps back to 0 when the next frame is
		// taken.
		a.setSequence(2);
		assertEquals(0, a.nextFrame());
		assertEquals(0, a.getSequence());
	}

	/** A sheet's one-chunk layout (SSP) read from a stream that hands over a byte at a time. */
	@Test
	public void sheetChunkReadFromASlowStream() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("SSP");
		d.writeByte(1);
		d.writeInt(1);
		d.writeInt(0);
		d.writeInt(0xFF0000FF);
		d.writeShort(1);
		d.writeBytes("DUNZ");
		// 17 = 11 header bytes + the 6 pixel bytes of a 2x3 frame.
		d.writeInt(17); // the chunk: one frame header, 2x3, and its 6 bytes
		d.write(new byte[] { 0, 0, 0, 2, 0, 3, 0, 0, 0, 0, 6 });
		d.write(new byte[6]);
		// Each read call hands over at most one byte, so FrameSheet has to keep reading until
		// every field is filled and not rely on one read.
		InputStream slow = new FilterInputStream(new ByteArrayInputStream(b.toByteArray())) {
			public int read(byte[] buf, int off, int len) throws IOException {
				return super.read(buf, off, Math.min(len, 1));
			}
		};
		FrameSheet sheet = new FrameSheet(slow);
		assertEquals(2, sheet.getFrameWidth(0));
		assertEquals(3, sheet.getFrameHeight(0));
	}
}
