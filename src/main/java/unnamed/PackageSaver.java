/*
 * Loads a map package on a background thread. running stays true while a job runs, and state is 0
 * while working, 1 on success and 2 on failure, so callers poll it for the outcome. A saver
 * created while one runs starts nothing.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class PackageSaver implements Runnable {
	public static boolean running;
	public static int state;
	private byte[] data;
	private short slot;
	private short index;
	public static String basePath;

	public PackageSaver(byte[] data, short slot, short index) {
		if (running) {
			return;
		}

		running = true;
		state = 0;
		if (index == -1) {
			// -1 picks the low four bits of the player's map key: 0x2B gives 11.
			index = (short)(AppConfig.player.mapKey & 15);
		}

		this.data = data;
		this.slot = slot;
		this.index = index;
		(new Thread(this)).start();
	}

	public void run() {
		MapManager.mapGroup = this.slot;
		MapManager.mapKey = this.index;
		boolean loadedFromStore = false;
		byte[] stored = null;
		// Null data skips loading and saving and goes straight to the map. An empty array means
		// the slot's stored package is read, and it is not saved again.
		if (this.data != null) {
			try {
				if (this.data.length == 0) {
					stored = MapManager.readPackageData(this.slot);
					this.data = stored;
					loadedFromStore = true;
				}

				MapManager.loadResources(this.data);
			} catch (SecurityException e) {
				running = false;
				state = 2;
				return;
			} catch (Exception e) {
				running = false;
				state = 2;
				return;
			}
		}

		if (!loadedFromStore && this.data != null) {
			FileConnection conn = null;
			DataOutputStream dos = null;
			try {
				if (MapManager.resourceDisabled == 0) {
					// Every folder of the path is made when missing (a card may have no others/).
					for (int i = basePath.indexOf('/', 8); i > 0; i = basePath.indexOf('/', i + 1)) {
						conn = (FileConnection)Connector.open(basePath.substring(0, i + 1), Connector.READ_WRITE);
						if (!conn.exists()) {
							conn.mkdir();
						}

						conn.close();
					}
					// The old file is deleted and recreated, then written as a 4-byte length
					// followed by the bytes; slot 3 is named s3.pkg.
					conn = (FileConnection)Connector.open(basePath + "s" + this.slot + ".pkg", Connector.READ_WRITE);
					if (conn.exists()) {
						conn.delete();
					}

					conn.create();
					dos = conn.openDataOutputStream();
					dos.writeInt(this.data.length);
					dos.write(this.data);
					dos.close();
					conn.close();
				}
			} catch (Exception e) {
				try {
					if (dos != null) {
						dos.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (IOException e2) {
				}
			}
		}

		try {
			MapManager.loadMap(this.index);
		} catch (Exception e) {
			// A missing or broken package (nothing saved, a bad card copy): state 2.
			e.printStackTrace();
			running = false;
			state = 2;
			return;
		}

		running = false;
		state = 1;
	}

	static {
		state = 0;
		basePath = "file:///e:/others/monsterpkg/";
	}
}
