package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Header {
	public int major;
	public String title;
	public int minor;

	/**
	 * On a read error, the fields not yet read keep their previous values.
	 */
	public void read(DataInputStream stream) {
		try {
			this.major = stream.readInt();
			this.minor = stream.readInt();
			this.title = stream.readUTF();
		} catch (IOException e) {
		}
	}
}
