// A plain stand-in for the game server, which can't be had: relays chat lines (19.1).
package standin;

import java.io.IOException;

public class ChatHandler implements Handler {
    /** 19.1 in: int 0, str "", int channel, str "", str text ("/name text" is private). */
    public boolean handle(Session s, Msg m) throws IOException {
        if (!m.is(19, 1) || s.player == null) return false;
        m.nextInt();
        m.nextUTF();
        int channel = m.nextInt();
        m.nextUTF();
        String text = m.nextUTF();
        String to = "";
        if (text.startsWith("/")) {
            int sp = text.indexOf(' ');
            to = sp < 0 ? text.substring(1) : text.substring(1, sp);
            text = sp < 0 ? "" : text.substring(sp + 1);
        }
        if (text.trim().isEmpty()) return true;
        // Out: int sender id, str sender, int channel, str addressee, str text (ChatLog.fromPacket).
        Msg line = new Msg(19, 1).addInt(s.player.id).addUTF(s.player.name).addInt(channel).addUTF(to)
                .addUTF(text);
        boolean sent = false;
        for (Session o : GameServer.sessions()) {
            if (o == s || o.player == null || o.server != s.server) continue;
            if (to.isEmpty() ? !reaches(s, o, channel) : !o.player.name.equals(to)) continue;
            o.push(line);
            sent = true;
        }
        // the sender sees its own line, or that the addressee is not online
        s.push(sent || to.isEmpty() ? line
                : new Msg(19, 1).addInt(0).addUTF("").addInt(channel).addUTF("").addUTF(to + " 不在线"));
        return true;
    }

    /** World (-1) reaches everyone, area (-2) the same map, team (-5) the same party. */
    static boolean reaches(Session s, Session o, int channel) {
        if (channel == -1) return true;
        if (channel == -5) return PlayerHandler.party(s) != null && PlayerHandler.party(s) == PlayerHandler.party(o);
        if (channel == -2) return PlayerHandler.map(s) == PlayerHandler.map(o);
        return false; // guild (-3): the stand-in has no guilds
    }
}
