// A plain stand-in for the game server, which can't be had: other players on the same map (18.12
// enter, 18.11 move, 18.13 leave, from each client's 18.1), the player list (18.7, 18.22), a
// player's info (18.31 -> 18.32), the party (23.5 invite, 23.8 leave -> 23.7, 23.9; a refusal is a
// 17.18 message) and mail (25.2).
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayerHandler implements Handler {
    /** Characters already welcomed with their first mail. */
    private static final Set<String> MAILED = new HashSet<>();

    public boolean handle(Session s, Msg m) throws IOException {
        if (s.player == null) return false;
        if (m.is(18, 1)) {
            moved(s, m.nextShort(), m.nextByte(), m.nextByte(), m.nextByte());
            return false; // the map's own handler may want it too
        }
        if (m.is(18, 31)) { // int playerId: the info panel's data
            Session o = byId(s, m.nextInt());
            if (o == null) { s.send(Msg.error(18, 31, 1, "not online")); return true; }
            // int id, byte, str rank, int wins, int losses, battle pet: str name, byte sex,
            // byte fusions, byte race, byte quality, int attack (the stand-in has no arena)
            Inventory.Pet b = o.player.inv.pet(o.player.inv.mainPet);
            s.send(new Msg(18, 32).addInt(o.player.id).addByte(0).addUTF("新兵").addInt(0).addInt(0)
                    .addUTF(b == null ? "无" : b.name).addByte(b == null ? 0 : b.sex).addByte(b == null ? 0 : b.fusions)
                    .addByte(b == null ? 0 : b.race).addByte(0).addInt(b == null ? 0 : b.stats[0]));
            return true;
        }
        if (m.is(23, 5)) { // int playerId: invite into s's party (the stand-in accepts for them)
            Session o = byId(s, m.nextInt());
            if (o == null || o == s || party(o) != null || map(o) != map(s)) {
                s.send(new Msg(17, 18).addUTF("").addUTF("无法邀请该玩家").addByte(1).addInt(3000));
                return true;
            }
            List<Session> p = party(s);
            if (p == null) {
                p = new ArrayList<>();
                p.add(s);
                s.data.put("pl.party", p);
            } else {
                for (Session x : p) if (x == s) s.send(roster(0, p.get(0), List.of(o))); else x.push(roster(0, p.get(0), List.of(o)));
            }
            p.add(o);
            o.data.put("pl.party", p);
            o.push(roster(1, p.get(0), p));
            if (p.size() == 2) s.send(roster(1, p.get(0), p));
            return true;
        }
        if (m.is(23, 8)) { // leave the party
            if (party(s) == null) s.send(new Msg(17, 18).addUTF("").addUTF("你不在队伍中").addByte(1).addInt(3000));
            leaveParty(s);
            return true;
        }
        return false;
    }

    /** 18.1: short map, byte tileX, byte tileY, byte pose. */
    static synchronized void moved(Session s, int map, int tx, int ty, int pose) throws IOException {
        Integer old = (Integer) s.data.get("pl.map");
        s.data.put("pl.pos", new int[] { tx * 16, ty * 16 + 8, pose });
        s.data.put("pl.map", map);
        if (old == null) {
            entered(s);
        }
        for (Session o : others(s)) {
            if (old != null && old == map) {
                if (map(o) == map) o.push(state(s, 11));
            } else if (map(o) == map) {
                o.push(state(s, 12));
                s.push(state(o, 12));
            } else if (old != null && map(o) == old) {
                o.push(new Msg(18, 13).addInt(s.player.id));
                s.push(new Msg(18, 13).addInt(o.player.id));
            }
        }
    }

    /** First position after login: the player list both ways, and the mail count. */
    static void entered(Session s) throws IOException {
        for (Session o : others(s)) {
            listed(s, o);
            listed(o, s);
        }
        if (MAILED.add(s.player.name)) s.push(new Msg(25, 2).addByte(1).addInt(1));
    }

    /** Lists o to s once (18.7), afterwards only its online status (18.22). */
    @SuppressWarnings("unchecked")
    static void listed(Session s, Session o) throws IOException {
        Set<Integer> seen = (Set<Integer>) s.data.computeIfAbsent("pl.listed", k -> new HashSet<Integer>());
        boolean on = o.data.containsKey("pl.map");
        if (seen.add(o.player.id)) s.push(new Msg(18, 7).addInt(o.player.id).addUTF(o.player.name).addByte(0).addByte(1));
        else s.push(new Msg(18, 22).addIntArray(new int[] { o.player.id }).addBytes(new byte[] { (byte) (on ? 1 : 0) }));
    }

    /** 18.12 (whole) or 18.11 (position and values) of s's player. */
    static Msg state(Session s, int sub) {
        Player p = s.player;
        int[] pos = (int[]) s.data.get("pl.pos");
        Msg m = new Msg(18, sub).addInt(p.id).addByte(0).addShort(0).addShort(map(s)).addInt(p.id)
                .addShort(pos[0]).addShort(pos[1]).addByte(pos[2]).addInt(p.level);
        if (sub == 12) {
            Inventory.Pet f = p.inv.pet(p.inv.followPet); // the pet walking beside it
            m.addUTF(p.name).addByte(p.gender == 0 ? 1 : 0).addByte(0).addUTF("").addInt(0xFFFF00)
                    .addInt(f == null ? -1 : f.id).addUTF(f == null ? "" : f.name).addShort(f == null ? 0 : f.level)
                    .addByte(f == null ? 0 : f.fusions).addUTF("");
        }
        return m.addInt(p.hp).addInt(p.mp).addInt(10).addInt(p.maxHp).addInt(p.maxMp);
    }

    /** 23.7: byte burst (1 = whole party, leader first), int leader, ids, names, states, levels. */
    static Msg roster(int burst, Session leader, List<Session> members) {
        int n = members.size();
        int[] ids = new int[n], states = new int[n];
        String[] names = new String[n];
        short[] levels = new short[n];
        for (int i = 0; i < n; i++) {
            Player p = members.get(i).player;
            ids[i] = p.id;
            names[i] = p.name;
            states[i] = 1;
            levels[i] = (short) p.level;
        }
        return new Msg(23, 7).addByte(burst).addInt(leader.player.id).addIntArray(ids)
                .addStringArray(names).addIntArray(states).addShortArray(levels);
    }

    @SuppressWarnings("unchecked")
    static List<Session> party(Session s) {
        return (List<Session>) s.data.get("pl.party");
    }

    static int map(Session s) {
        Integer m = (Integer) s.data.get("pl.map");
        return m == null ? -1 : m;
    }

    /** Leader leaving or a party of two ends it (23.9 burst 1); otherwise the member goes (23.9 ids). */
    static void leaveParty(Session s) throws IOException {
        List<Session> p = party(s);
        if (p == null) return;
        boolean all = p.get(0) == s || p.size() <= 2;
        p.remove(s);
        s.data.remove("pl.party");
        if (!s.data.containsKey("pl.closed")) s.send(new Msg(23, 9).addByte(1).addIntArray(new int[0]));
        for (Session o : new ArrayList<>(p)) {
            if (all) {
                o.data.remove("pl.party");
                o.push(new Msg(23, 9).addByte(1).addIntArray(new int[0]));
            } else {
                o.push(new Msg(23, 9).addByte(0).addIntArray(new int[] { s.player.id }));
            }
        }
        if (all) p.clear();
    }

    /** Session.close: the others on its map see it leave, the list marks it offline. */
    public static synchronized void left(Session s) {
        Integer map = (Integer) s.data.remove("pl.map");
        if (map == null) return;
        s.data.put("pl.closed", true);
        for (Session o : others(s)) {
            try {
                if (map(o) == map) o.push(new Msg(18, 13).addInt(s.player.id));
                listed(o, s);
            } catch (IOException e) {
                System.out.println("leave not relayed: " + e);
            }
        }
        try {
            leaveParty(s);
        } catch (IOException e) {
            System.out.println("party leave not relayed: " + e);
        }
    }

    /** Logged-in sessions of the same stand-in, s left out. */
    static List<Session> others(Session s) {
        List<Session> l = new ArrayList<>();
        for (Session o : GameServer.sessions())
            if (o != s && o.server == s.server && o.player != null && o.data.containsKey("pl.map")) l.add(o);
        return l;
    }

    static Session byId(Session s, int id) {
        for (Session o : others(s)) if (o.player.id == id) return o;
        return null;
    }
}
