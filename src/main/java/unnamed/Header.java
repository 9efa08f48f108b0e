/*
 * Fills id, color and title from a stream in that order; an IOException is swallowed, which leaves
 * the fields not yet read unchanged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Header {
	public int id;
	public String title;
	public int color;

	public void read(DataInputStream stream) {
		try {
			this.id = stream.readInt();
			this.color = stream.readInt();
			this.title = stream.readUTF();
		} catch (IOException e) {
		}
	}
}
