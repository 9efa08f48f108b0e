// A plain stand-in for the game server, which can't be had: log in, characters, enter the game.
// Codes are ui_login's: 16.1 login (str name, str password), 16.3 create (str name, byte gender),
// 16.4 delete (int index), 16.5 enter (int index). 16.1/16.3/16.4 answer 16.2, the account's
// characters (String[] names, int[] genders, String[] regions, int[] levels); errors answer the
// request's own code with category bit 0 set.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoginHandler implements Handler {
    /** One account: its password and characters. */
    public static class Account {
        public String name, password;
        public final List<Player> players = new ArrayList<>();
    }

    public boolean handle(Session s, Msg m) throws IOException {
        if (m.opcode != 16) return false;
        Account a = s.account == null ? null : s.server.accounts.get(s.account);
        if (m.is(16, 1)) {
            String name = m.nextUTF().trim(), password = m.nextUTF();
            if (name.isEmpty()) {
                s.send(Msg.error(16, 1, 1, "请输入帐号"));
                return true;
            }
            synchronized (s.server.accounts) {
                a = s.server.accounts.get(name);
                if (a == null) { // first login creates the account
                    a = new Account();
                    a.name = name;
                    a.password = password;
                    s.server.accounts.put(name, a);
                }
            }
            if (!a.password.equals(password)) {
                s.send(Msg.error(16, 1, 2, "密码错误"));
                return true;
            }
            s.account = name;
            s.send(list(a));
        } else if (a == null) {
            s.send(Msg.error(m.opcode, m.sub, 3, "请先登录"));
        } else if (m.is(16, 3)) {
            String name = m.nextUTF().trim();
            int gender = m.nextByte();
            if (name.isEmpty() || name.equals("按OK输入名称")) {
                s.send(Msg.error(16, 3, 4, "请输入角色名称"));
            } else if (find(s.server, name) != null) {
                s.send(Msg.error(16, 3, 5, "角色名称已被使用"));
            } else if (a.players.size() >= 4) {
                s.send(Msg.error(16, 3, 6, "角色数量已满"));
            } else {
                Player p = new Player(s.server.nextPlayerId++, name, gender);
                p.mapKey = 1; // start spot on map 1, in pixels (16 per tile): tile 10, 10
                p.x = 168;
                p.y = 176;
                a.players.add(p);
                s.send(list(a));
            }
        } else if (m.is(16, 4) || m.is(16, 5)) {
            int i = m.nextInt();
            if (i < 0 || i >= a.players.size()) {
                s.send(Msg.error(m.opcode, m.sub, 7, "没有这个角色"));
            } else if (m.sub == 4) {
                a.players.remove(i);
                s.send(list(a));
            } else {
                enter(s, a.players.get(i));
            }
        } else {
            return false;
        }
        return true;
    }

    static Player find(GameServer g, String name) {
        for (Account a : g.accounts.values())
            for (Player p : a.players)
                if (p.name.equals(name)) return p;
        return null;
    }

    static Msg list(Account a) {
        int n = a.players.size();
        String[] names = new String[n], regions = new String[n];
        int[] genders = new int[n], levels = new int[n];
        for (int i = 0; i < n; i++) {
            Player p = a.players.get(i);
            names[i] = p.name;
            genders[i] = p.gender;
            regions[i] = "地图" + p.mapKey;
            levels[i] = p.level;
        }
        return new Msg(16, 2).addStringArray(names).addIntArray(genders).addStringArray(regions)
                .addIntArray(levels);
    }

    /** 16.11 (account), 16.13 (player), then 17.17 puts the player on its map. */
    static void enter(Session s, Player p) throws IOException {
        s.player = p;
        s.send(new Msg(16, 11).addInt(p.id).addUTF(s.account).addUTF("").addUTF("")
                .addInt(p.level).addInt(p.exp).addBool(true).addBool(false));
        s.send(Blobs.playerMsg(p, -1));
        // changeMap(key, x, y, floor = value, silent = direction): 0 shows ui_loading
        s.send(new Msg(17, 17).addShort(p.mapKey).addShort(p.x).addShort(p.y).addByte(0).addInt(0));
    }
}
