// A plain stand-in for the game server, which can't be had: battles (20.x) between the player's
// battle pet and a monster, resolved round by round from the client's 20.5 choice and the units'
// stats, and the arena overlay (20.14-20.16). In map 1 it places a monster (17.30, another team:
// it attacks on contact) and an arena master (talk to open the arena).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BattleHandler implements Handler {
    static final String BATTLE = "battle", ENDED = "battle.ended", ARENA = "battle.arena", MONSTER = "battle.monster";
    public static final int ARENA_MASTER = 2090, MONSTERS = 2100;

    /** One fighter; its stats follow from its level. flags: 1 down, 4 gone (captured or fled). */
    public static class Unit {
        public int id, owner, level, image, hp, maxHp, mp, maxMp, atk, def, flags;
        public String name;
        public boolean capturable = true, defending;

        public Unit(int id, String name, int owner, int level, int image) {
            this.id = id; this.name = name; this.owner = owner; this.level = level; this.image = image;
            maxHp = hp = 40 + 12 * level;
            maxMp = mp = 20 + 5 * level;
            atk = 10 + 3 * level;
            def = 4 + 2 * level;
        }
        boolean out() { return (flags & 5) != 0; }
    }

    /** One battle: the player's pet against the monster an NPC (or a script) sent. */
    public static class Battle {
        public int npcId, round = 1;
        public Unit pet, foe;
        public boolean auto;
        /** Set when the battle is decided; 20.3 carries it after the last playback. */
        public String result;
        public boolean captured, bagChanged;
        int fleeTries;
        final List<byte[]> acts = new ArrayList<>();
        int t;
    }

    public boolean handle(Session s, Msg m) throws IOException {
        Battle b = (Battle) s.data.get(BATTLE);
        if (m.is(20, 1)) {
            start(s, m.nextInt());
        } else if (m.is(20, 5) && b != null && b.result == null) {
            int round = m.nextShort(), actor = m.nextInt(), action = m.nextInt(), arg = m.nextInt(), target = m.nextInt();
            if (round != b.round) return true; // a stale choice
            System.out.println("    battle choice " + action + " by " + actor + " item/skill " + arg + " on " + target);
            choose(s, b, action, arg, target);
            round(s, b);
        } else if (m.is(20, 18) && b != null) {
            if (b.result != null) {
                s.data.remove(BATTLE);
                s.data.put(ENDED, b.npcId); // won, caught, fled or lost: the monster leaves the map
                s.send(new Msg(20, 3).addByte(0).addUTF(b.result));
                if (b.captured) { // the caught monster goes into the bag as an egg
                    Inventory.Item egg = new Inventory.Item(b.foe.name + "蛋", 8, 0, 0, 0, "");
                    egg.stats = new int[] { b.foe.maxHp, b.foe.maxMp, b.foe.atk, b.foe.def, b.foe.level, 9, 9 };
                    s.player.inv.bag.add(egg);
                }
                if (b.bagChanged) s.push(Blobs.playerMsg(s.player));
            } else if (b.auto) {
                choose(s, b, 3, 0, b.foe.id);
                round(s, b);
            }
        } else if (m.is(20, 19)) {
            if (b != null) b.auto = !b.auto;
            if (b != null && b.auto && b.result == null) {
                choose(s, b, 3, 0, b.foe.id);
                round(s, b);
            } else {
                s.send(new Msg(20, 19)); // auto off: an empty answer ends the client's wait for it
            }
        } else if (m.is(20, 6) || m.is(20, 18)) {
            // state received / playback done with nothing to answer
        } else if (m.is(17, 16)) {
            s.data.put("battle.load", true); // a map load drops the NPCs sent before: on map 1 they are sent again
            return false; // the map's handler answers
        } else if (m.is(18, 1)) {
            int key = m.nextShort();
            boolean entered = key == 1 && s.data.remove("battle.load") != null;
            if (s.player != null && key == 1 && (entered || s.data.get(MONSTER) == null)) spawn(s, m.nextByte(), m.nextByte(), entered);
            return false; // the map's handler keeps the position
        } else if (m.is(17, 14) && m.copy().nextInt() == ARENA_MASTER) {
            s.send(new Msg(17, 31));
            arena(s, "新手竞技场", new String[] { "阿强", "小美" });
        } else if (m.is(17, 14) && m.copy().nextInt() >= MONSTERS) {
            // after a battle a monster began, the client talks to it once: then it leaves
            if (s.data.get(ENDED) != null && s.data.get(ENDED).equals(m.nextInt())) {
                s.send(new Msg(17, 29).addInt((Integer) s.data.remove(ENDED)));
                s.data.remove(MONSTER);
            }
            s.send(new Msg(17, 31));
        } else if (m.is(20, 15) && s.data.get(ARENA) != null) {
            arenaRound(s);
        } else {
            return false;
        }
        return true;
    }

    /** 20.1: a battle against the NPC's monster (npc -1: a wild one of the player's level). */
    public static void start(Session s, int npc) throws IOException {
        Player p = s.player;
        Inventory.Pet pet = p.inv.pet(p.inv.mainPet);
        if (pet == null) {
            s.send(new Msg(20, 3).addByte(0).addUTF("没有出战的灵兽"));
            return;
        }
        int[] monster = (int[]) s.data.get(MONSTER);
        int level = monster != null && monster[0] == npc ? monster[1] : pet.level;
        Battle b = new Battle();
        b.npcId = npc;
        b.pet = new Unit(pet.id, pet.name, p.id, pet.level, 1);
        b.foe = new Unit(900000 + (npc < 0 ? 0 : npc), npc < 0 ? "野生灵兽" : "山贼灵兽", -1, level, 2);
        b.foe.atk = 8 + 2 * level; // wild monsters hit softer than trained pets
        s.data.put(BATTLE, b);
        Unit e = b.foe, u = b.pet;
        s.send(new Msg(20, 2).addByte(0).addInt(1).addShort(b.round)
                .addByte(1).addIntArray(new int[] { e.id }).addStringArray(new String[] { e.name })
                .addIntArray(new int[] { e.hp }).addIntArray(new int[] { e.maxHp })
                .addIntArray(new int[] { e.mp }).addIntArray(new int[] { e.maxMp })
                .addBytes(new byte[] { (byte) e.level }).addIntArray(new int[] { e.image })
                .addBoolArray(new boolean[] { e.capturable })
                .addByte(1).addIntArray(new int[] { u.id }).addStringArray(new String[] { u.name })
                .addIntArray(new int[] { u.owner }).addIntArray(new int[] { u.hp }).addIntArray(new int[] { u.maxHp })
                .addIntArray(new int[] { u.mp }).addIntArray(new int[] { u.maxMp })
                .addBytes(new byte[] { (byte) u.level }).addIntArray(new int[] { u.image })
                .addByte(0).addShort(0));
    }

    /** The pet's action (20.5: 1/3 attack, 4 skill, 5 item, 6 defend, 8 flee), then the monster's. */
    static void choose(Session s, Battle b, int action, int arg, int target) throws IOException {
        Unit u = b.pet, e = b.foe;
        u.defending = action == 6;
        if (action == 1 || action == 3) {
            hit(b, u, e, 100);
        } else if (action == 4 && u.mp >= 5) {
            steps(b, u, 24, -5);
            hit(b, u, e, 150);
        } else if (action == 5 && target == e.id) {
            // only capture items (iconFrames 5, slot type 32) are used on the enemy side; each try uses one
            use(s, b, arg);
            // the rules: a capturable monster, at most 5 levels above the player, down to half its HP
            if (e.capturable && e.level <= s.player.level + 5 && e.hp * 2 <= e.maxHp) {
                say(b, e, "捕捉成功！" + e.name + "成为你的灵兽");
                act(b, 8, b.t, 12, e.id, false, false);
                e.flags |= 4;
                b.captured = true;
                b.result = "捕捉成功，获得灵兽 " + e.name;
                return;
            }
            say(b, e, e.hp * 2 > e.maxHp ? "捕捉失败：" + e.name + "还太有精神" : "捕捉失败：" + e.name + "无法捕捉");
        } else if (action == 5) {
            use(s, b, arg);
            int heal = Math.min(30, u.maxHp - u.hp); // a potion on the pet
            act(b, 6, b.t, 10, u.id, heal, (byte) 0, false, (byte) 0, (byte) 0);
            steps(b, u, 23, heal);
        } else if (action == 6) {
            say(b, u, u.name + "进入防御");
        } else if (action == 8) {
            if (e.level <= u.level || b.fleeTries++ > 0) { // a stronger monster lets go on the second try
                act(b, 10, b.t, 15, u.id, true);
                u.flags |= 4;
                b.result = "成功逃离了战斗";
                return;
            }
            say(b, u, "逃跑失败");
        }
        if (e.out()) {
            b.result = "战斗胜利！" + e.name + "被打倒了";
            return;
        }
        hit(b, e, u, 100);
        if (u.out()) b.result = "战斗失败……" + u.name + "倒下了";
    }

    /** One of the item leaves the bag; the player is sent again when the battle ends. */
    static void use(Session s, Battle b, int item) {
        Inventory.Item it = s.player.inv.find(s.player.inv.bag, item);
        if (it != null) s.player.inv.move(it, s.player.inv.bag, null, false);
        b.bagChanged = true;
    }

    /** One attack: step up, strike, the damage (from attack and defence) floats and drains HP. */
    static void hit(Battle b, Unit a, Unit t, int percent) throws IOException {
        int dmg = Math.max(1, a.atk * percent / 100 - t.def / 2);
        if (t.defending) dmg = Math.max(1, dmg / 2);
        dmg = Math.min(dmg, t.hp);
        int at = b.t;
        act(b, 0, at, 5, a.id, new int[] { t.id });
        act(b, 1, at + 5, 4, a.id, new int[] { t.id }, (byte) 0, false);
        b.t = at + 8;
        say(b, t, a.name + "对" + t.name + "造成" + dmg + "点伤害");
        act(b, 6, at + 8, 10, t.id, -dmg, (byte) 0, false, (byte) 1, (byte) 0);
        steps(b, t, 23, -dmg);
        act(b, 2, at + 9, 5, a.id);
        b.t = at + 15;
        if (t.hp == 0) {
            t.flags |= 1;
            act(b, 8, b.t, 10, t.id, false, false);
            b.t += 10;
        }
    }

    /** Type 5: an attribute (23 HP, 24 MP) changes by delta over 5 ticks. */
    static void steps(Battle b, Unit u, int attr, int delta) throws IOException {
        if (attr == 23) u.hp += delta; else u.mp += delta;
        act(b, 5, b.t, 5, u.id, (byte) 1, (byte) attr, delta);
    }

    /** Type 7: a spark on the unit and a line in the battle messages; subtype 1, so the unit does
     *  not shake (a shake moves it 3 px a step, and this one-step action would leave it moved). */
    static void say(Battle b, Unit u, String text) throws IOException {
        act(b, 7, b.t, 1, u.id, (byte) 1, (byte) 1, text);
        b.t += 2;
    }

    /** One BattleAction: type, short delay, short duration, int unit, then the type's fields. */
    static void act(Battle b, int type, int delay, int dur, int unit, Object... f) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(type);
        d.writeShort(delay);
        d.writeShort(dur);
        d.writeInt(unit);
        for (Object o : f) {
            if (o instanceof Byte) d.writeByte((Byte) o);
            else if (o instanceof Boolean) d.writeBoolean((Boolean) o);
            else if (o instanceof Integer) d.writeInt((Integer) o);
            else if (o instanceof String) d.writeUTF((String) o);
            else { int[] ids = (int[]) o; d.writeByte(ids.length); for (int id : ids) d.writeInt(id); }
        }
        b.acts.add(bytes.toByteArray());
    }

    /** 20.4: the round's unit flags and actions; the next choice carries round + 1. */
    static void round(Session s, Battle b) throws IOException {
        b.round++;
        Msg m = new Msg(20, 4).addInt(1).addShort(b.round).addIntArray(new int[] { b.pet.id, b.foe.id })
                .addIntArray(new int[] { b.pet.flags, b.foe.flags }).addIntArray(new int[0]).addByte(b.acts.size());
        for (byte[] a : b.acts) m.addBytes(a);
        b.acts.clear();
        b.t = 0;
        s.send(m.addBool(false));
    }

    /** 17.30: a monster of level 3, 5 or 7 (one at a time) on the nearest free floor tile 3 or more
     *  tiles beside the player, and the arena master when the player entered the map. */
    static void spawn(Session s, int x, int y, boolean entered) throws IOException {
        String row = MapData.byKey(1).rows[y];
        int d = 3;
        while (!free(row, x + d, y)) d = d > 0 ? -d : 1 - d;
        x += d;
        int n = s.data.containsKey("battle.spawned") ? (Integer) s.data.get("battle.spawned") : 0;
        s.data.put("battle.spawned", n + 1);
        if (entered) s.push(new Msg(17, 30).addBytes(npc(ARENA_MASTER, "竞技场主持&竞技场", 3, 3, 0, 0)));
        int level = 3 + 2 * (n % 3);
        s.data.put(MONSTER, new int[] { MONSTERS + n, level });
        s.push(new Msg(17, 30).addBytes(npc(MONSTERS + n, "山贼灵兽&Lv" + level, x, y, level, 1)));
        System.out.println("    monster " + (MONSTERS + n) + " level " + level + " at tile " + x + "," + y);
    }

    /** Floor ('.': no wall, portal or elder) where neither the arena master nor the watchman stands. */
    static boolean free(String row, int x, int y) {
        return x >= 0 && x < row.length() && row.charAt(x) == '.' && !(x == 3 && y == 3) && !(x == 16 && y == 6);
    }

    /** Npc.readFrom: int id, UTF "name&label", short image, byte tile x, y, level, raw flag, team, no waypoints, facing. */
    static byte[] npc(int id, String name, int x, int y, int level, int team) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(id);
        d.writeUTF(name);
        d.writeShort(0);
        d.write(new byte[] { (byte) x, (byte) y, (byte) level, 0, (byte) team, 0, 0 });
        return bytes.toByteArray();
    }

    /** 20.14: opens the arena overlay (rounds against the names given), 20.16 closes it. */
    public static void arena(Session s, String title, String[] rivals) throws IOException {
        s.data.put(ARENA, new Object[] { title, rivals, 0 });
        arenaRound(s);
    }

    static void arenaRound(Session s) throws IOException {
        Object[] a = (Object[]) s.data.get(ARENA);
        String[] rivals = (String[]) a[1];
        int n = (Integer) a[2];
        if (n >= rivals.length) {
            s.data.remove(ARENA);
            s.send(new Msg(20, 16));
            return;
        }
        a[2] = n + 1;
        s.send(new Msg(20, 14).addUTF((String) a[0]).addUTF(rivals[n]).addInt(2)
                .addStringArray(new String[] { rivals[n] + "的灵兽" }).addIntArray(new int[] { 2 }).addBool(true));
    }
}
