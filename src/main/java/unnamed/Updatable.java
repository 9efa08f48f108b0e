/*
 * A callback interface for objects that take a key press or a map interaction through interact.
 */
package unnamed;

public interface Updatable {
	/** A key (4 = fire) passed on by a dialog, or an interaction with the map object. */
	void interact(int key);
}
