// A plain stand-in for the game server, which can't be had: one character's bag, bank, pets,
// fusion recipe and titles, and how they are written into the 16.13 blob.
package standin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Inventory {
    public static final int CELLS = 20; // bag and bank size (bagSize, statPoints)
    private static int nextId = 5000;

    /** One ItemInfo. count is the client's kindId; cost is the shop price {kind, amount} (kinds 0 money, 3, 4 paid); rep the reputation it needs. */
    public static class Item {
        public int id, count = 1, frame, typeFlags, equipFlags, price, level = 1, color, rep;
        public String name, desc;
        public int[] stats, cost;

        public Item(String name, int frame, int typeFlags, int equipFlags, int price, String desc) {
            id = nextId++;
            this.name = name;
            this.frame = frame;
            this.typeFlags = typeFlags;
            this.equipFlags = equipFlags;
            this.price = price;
            this.desc = desc;
        }

        Item copy() {
            Item c = new Item(name, frame, typeFlags, equipFlags, price, desc);
            c.level = level;
            c.rep = rep;
            c.color = color;
            c.stats = stats == null ? null : stats.clone();
            return c;
        }

        /** ItemInfo.readFrom's order; an empty description makes the client ask 18.14. */
        void write(DataOutputStream d) throws IOException {
            d.writeInt(id);
            d.writeByte(count);
            d.writeUTF(name);
            d.writeByte(frame);
            d.writeByte(typeFlags);
            d.writeShort(0);
            d.writeShort(level);
            d.writeByte(color);
            d.writeInt(price);
            d.writeByte(0);
            d.writeByte(equipFlags);
            d.writeUTF("");
            d.writeUTF("");
            d.writeInt(id); // icon id: 18.16 asks for it
            if (frame == 8) { // an egg: int extra, int duration, byte slots, byte egg frame, 7 ints, short
                d.writeInt(0);
                d.writeInt(0);
                d.writeByte(1);
                d.writeByte(0);
                for (int v : stats) d.writeInt(v);
                d.writeShort(0);
            } else if (cost != null) { // shop: no requirements, one price
                d.writeInt(-1);
                d.writeByte(0);
                d.writeByte(1);
                d.writeByte(cost[0]);
                d.writeInt(cost[1]);
                if (cost[0] == 3) d.writeInt(0);
            } else if (rep > 0) { // one requirement: reputation (2) of entry 1, no effects
                d.writeInt(-1);
                d.writeByte(1);
                d.writeByte(2);
                d.writeInt(1);
                d.writeUTF("新手村");
                d.writeInt(rep);
                d.writeByte(0);
            } else {
                d.writeInt(0);
            }
        }
    }

    /** One Pet: race (attribute 52) and sex (51, 0 female). */
    public static class Pet {
        public int id = nextId++, race, sex, level = 5, fusions;
        public String name;
        public int[] stats = { 10, 12, 11, 9, 8, 7, 10 };

        public Pet(String name, int race, int sex) {
            this.name = name;
            this.race = race;
            this.sex = sex;
        }

        void write(DataOutputStream d) throws IOException {
            d.writeInt(id);
            d.writeUTF(name);
            d.writeUTF(name);
            d.writeByte(fusions);
            d.writeInt(100); // growth
            d.writeInt(1);   // base id
            d.writeInt(0);   // template
            d.writeInt(0);   // exp
            d.writeInt(race); // life span: the recipes' region
            for (int v : stats) d.writeInt(v);
            d.writeByte(1);  // skills: one
            d.write(skill(101, "撕咬"));
            int[][] attrs = { { 23, 80 }, { 24, 30 }, { 25, 80 }, { 26, 30 }, { 50, level }, { 51, sex }, { 52, race } };
            d.writeByte(attrs.length);
            for (int[] a : attrs) {
                d.writeByte(a[0]);
                d.writeInt(a[1]);
            }
            for (int i = 0; i < 24; i++) d.writeInt(10); // current, max, potentials, growth
            d.writeByte(0);
        }
    }

    /** A SkillInfo: int id, byte type (0 active), byte level, short mana, byte quality, UTF name, byte sub type. */
    public static byte[] skill(int id, String name) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(id);
        d.writeByte(0);
        d.writeByte(1);
        d.writeShort(5);
        d.writeByte(1);
        d.writeUTF(name);
        d.writeByte(0);
        return b.toByteArray();
    }

    public final List<Item> bag = new ArrayList<>(), bank = new ArrayList<>(), equipped = new ArrayList<>();
    public final List<Pet> pets = new ArrayList<>();
    public int mainPet = -1, offPet = -1, followPet = -1, title = -1;
    public static final String[] TITLES = { "新手驯兽师", "灵兽之友" };

    public Inventory() {
        Item potion = new Item("小血瓶", 2, 2 | 4 | 0x40, 1, 40, ""); // 4: usable in battle
        potion.count = 3;
        bag.add(potion);
        Item collar = new Item("铁项圈", 3, 1 | 0x40, 1 | 2, 200, "");
        collar.level = 5;
        collar.rep = 200;
        bag.add(collar);
        Item egg = new Item("宠物蛋", 8, 0, 0, 0, "");
        egg.stats = new int[] { 40, 20, 15, 12, 8, 9, 11 };
        bag.add(egg);
        Item stone = new Item("资质灵石", 9, 0x40, 1, 30, "");
        stone.count = 5;
        bag.add(stone);
        stone = new Item("成功灵石", 16, 0x40, 1, 30, "");
        stone.count = 5;
        bag.add(stone);
        Item net = new Item("捕兽网", 5, 4 | 0x20, 0, 20, ""); // frame 5 catches; flags 4 battle, 0x20 on the enemy
        net.count = 20;
        bag.add(net);
        bank.add(new Item("旧布衣", 4, 1, 1 | 2, 20, ""));
        pets.add(new Pet("火狐", 0, 1));
        pets.add(new Pet("赤狐", 0, 1));
        pets.add(new Pet("水狐", 0, 0));
        mainPet = pets.get(0).id;
        followPet = pets.get(0).id;
    }

    /** The shop's goods: two for money, two for paid currencies (kinds 3 and 4). */
    public static List<Item> shop() {
        List<Item> l = new ArrayList<>();
        String[] names = { "小血瓶", "铁项圈", "魔晶礼包", "点券礼包" };
        int[][] costs = { { 0, 50 }, { 0, 300 }, { 3, 10 }, { 4, 5 } };
        for (int i = 0; i < names.length; i++) {
            Item it = new Item(names[i], 2 + i, 2 | 0x40, 1, costs[i][1], "");
            it.id = 9000 + i;
            it.cost = costs[i];
            l.add(it);
        }
        l.get(0).typeFlags |= 4; // the potion: usable in battle
        l.get(1).typeFlags = 1 | 0x40;
        l.get(1).equipFlags = 1 | 2;
        return l;
    }

    public Item find(List<Item> l, int id) {
        for (Item it : l) if (it.id == id) return it;
        return null;
    }

    public Pet pet(int id) {
        for (Pet p : pets) if (p.id == id) return p;
        return null;
    }

    /** Moves one of it (all if whole) from one list to another, stacking by name. */
    public void move(Item it, List<Item> from, List<Item> to, boolean whole) {
        int n = whole ? it.count : 1;
        if ((it.count -= n) <= 0) from.remove(it);
        if (to == null) return;
        for (Item t : to) if (t.name.equals(it.name) && t.frame != 8) { t.count += n; return; }
        Item c = it.count <= 0 ? it : it.copy();
        c.count = n;
        to.add(c);
    }

    static void items(DataOutputStream d, List<Item> l) throws IOException {
        d.writeShort(l.size());
        for (Item it : l) it.write(d);
    }

    void titles(DataOutputStream d) throws IOException {
        d.writeShort(TITLES.length);
        for (int i = 0; i < TITLES.length; i++) {
            d.writeInt(i + 1);
            d.writeInt(0xFFFF00);
            d.writeUTF(TITLES[i]);
        }
        d.writeInt(title);
    }

    void pets(DataOutputStream d) throws IOException {
        d.writeByte(pets.size());
        for (Pet p : pets) p.write(d);
        d.writeInt(mainPet);
        d.writeInt(offPet);
        d.writeInt(followPet);
    }

    /** One recipe: race 0 (attribute 52) with race 0 gives a 九尾狐. */
    static void recipes(DataOutputStream d) throws IOException {
        d.writeShort(1);
        d.writeInt(RECIPE);
        d.writeUTF("狐");
        d.writeUTF("狐");
        d.writeByte(0);
        d.writeUTF("九尾狐");
    }

    /** firstKind 1 (by race) firstValue 0, secondKind 1 (by race) secondValue 0: Recipe.read's packing. */
    public static final int RECIPE = 1 << 30 | 1 << 14;
}
