/*
 * Holds, in two static fields, the single request the player is waiting on.
 */
package unnamed;

/**
 * A request the player waits on: while waiting is set and pending is non-null, the HUD shows the
 * "please wait" bar.
 */
public class Request {
	public static boolean waiting = false;
	public static Packet pending = null;
}
