// A plain stand-in for the game server, which can't be had: one area's answers to client packets.
package standin;

import java.io.IOException;

public interface Handler {
    /** Returns true when the packet was handled. */
    boolean handle(Session s, Msg m) throws IOException;
}
