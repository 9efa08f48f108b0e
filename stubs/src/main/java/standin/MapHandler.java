// A plain stand-in for the game server, which can't be had: maps. The client's ui_loading script asks
// for a map package (17.16: short group, int saved version; the answer holds the package, or no
// bytes when the saved one is current) and uses portals (17.19: int portal id, answered by 17.17,
// which a leader's party members get too);
// the client reports its position with 18.1 (short map key, byte tile x, byte tile y, byte pose).
package standin;

import java.io.IOException;
import java.util.List;

public class MapHandler implements Handler {
    public boolean handle(Session s, Msg m) throws IOException {
        if (m.is(17, 16)) {
            int group = m.nextShort(), saved = m.nextInt();
            MapData.Map map = MapData.byGroup(group);
            if (map == null) {
                s.send(Msg.error(17, 16, 1, "no map group " + group));
                return true;
            }
            boolean current = saved == map.version;
            System.out.println("    map package " + group + ": client has " + saved + (current ? ", current" : ", sending " + map.version));
            s.send(new Msg(17, 16).addBytes(current ? new byte[0] : MapData.pack(map)));
            return true;
        }
        if (m.is(17, 19)) {
            int id = m.nextInt();
            MapData.Map map = s.player == null ? null : MapData.byKey(s.player.mapKey);
            if (map == null || map.portalId() != id) {
                s.send(Msg.error(17, 19, 1, "no such portal"));
                return true;
            }
            System.out.println("    portal " + id + " -> map " + map.toKey);
            moveTo(s, map.toKey, map.toX, map.toY, true);
            List<Session> party = PlayerHandler.party(s);
            if (party != null && party.get(0) == s) // its members are all of state 1, walking behind
                for (Session o : party) if (o != s) moveTo(o, map.toKey, map.toX, map.toY, false);
            return true;
        }
        if (m.is(18, 1)) {
            int key = m.nextShort(), x = m.nextByte(), y = m.nextByte(), pose = m.nextByte();
            System.out.println("    position map " + key + " tile " + x + "," + y + " pose " + pose);
            if (s.player != null && key == s.player.mapKey) {
                s.player.x = MapData.px(x);
                s.player.y = MapData.py(y);
            }
            return true;
        }
        return false;
    }

    /** 17.17: short map key, short x, short y (pixels), byte 0 (shows ui_loading), int floor 0; pushed when not asked. */
    static void moveTo(Session s, int key, int tileX, int tileY, boolean asked) throws IOException {
        s.player.mapKey = key;
        s.player.x = MapData.px(tileX);
        s.player.y = MapData.py(tileY);
        Msg m = new Msg(17, 17).addShort(key).addShort(s.player.x).addShort(s.player.y).addByte(0).addInt(0);
        if (asked) s.send(m); else s.push(m);
    }
}
