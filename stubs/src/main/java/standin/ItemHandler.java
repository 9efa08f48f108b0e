// A plain stand-in for the game server, which can't be had: the bag, the shop and the bank.
// 18.14 -> 18.15 item text, 18.16 -> 18.17 item icon, 22.1 {byte action, int itemId} (1 use,
// 2 equip, 3 drop, 4 sell, 5 buy, 6 store in the bank, 7 take out) -> 22.1 {bool, str} then the
// player again (16.13), 22.2 -> 22.2 {bytes: short n, n x ItemInfo} the shop's goods, 18.40 {int
// title or -1} -> 23.38 {str title}. Paid currencies (price kinds 3 and 4) always answer unpaid.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class ItemHandler implements Handler {
    private static final String[] ACTIONS = { "", "使用", "装备", "丢弃", "出售", "购买", "存入", "取出" };

    public boolean handle(Session s, Msg m) throws IOException {
        if (s.player == null) return false;
        Player p = s.player;
        Inventory inv = p.inv;
        if (m.is(18, 14)) {
            int id = m.nextInt();
            Inventory.Item it = inv.find(inv.bag, id);
            s.send(new Msg(18, 15).addInt(id).addUTF("\n" + (it != null && it.frame == 8 ? "一枚宠物蛋，可用灵石祝福。" : "一件普通的物品。")));
        } else if (m.is(18, 16)) {
            int id = m.nextInt();
            s.send(new Msg(18, 17).addInt(id).addBytes(icon(0xFF000000 | (id * 0x3A5F17 & 0xFFFFFF))));
        } else if (m.is(18, 40)) {
            int t = m.nextInt();
            inv.title = t;
            s.push(new Msg(23, 38).addUTF(t >= 1 && t <= Inventory.TITLES.length ? Inventory.TITLES[t - 1] : ""));
        } else if (m.is(22, 2)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            Inventory.items(new DataOutputStream(b), Inventory.shop());
            s.send(new Msg(22, 2).addBytes(b.toByteArray()));
        } else if (m.is(22, 1)) {
            int action = m.nextByte(), id = m.nextInt();
            String err = act(p, action, id);
            if (err != null) {
                s.send(Msg.error(22, 1, 1, err));
            } else {
                s.send(new Msg(22, 1).addBool(true).addUTF(ACTIONS[action] + "成功"));
                s.push(Blobs.playerMsg(p));
            }
        } else {
            return false;
        }
        return true;
    }

    /** Applies one action; the refusal's text, or null when done. */
    static String act(Player p, int action, int id) {
        Inventory inv = p.inv;
        if (action == 5) {
            for (Inventory.Item it : Inventory.shop()) {
                if (it.id != id) continue;
                if (it.cost[0] == 3 || it.cost[0] == 4) return "未付费：请先充值";
                if (p.money < it.cost[1]) return "金币不足";
                if (inv.bag.size() >= Inventory.CELLS) return "背包已满";
                p.money -= it.cost[1];
                it.cost = null;
                inv.move(it, Inventory.shop(), inv.bag, true);
                return null;
            }
            return "没有这件商品";
        }
        List<Inventory.Item> from = action == 7 ? inv.bank : inv.bag;
        Inventory.Item it = inv.find(from, id);
        if (it == null) return "没有这件物品";
        switch (action) {
        case 1:
            if ((it.typeFlags & 2) == 0) return "这件物品不能使用";
            inv.move(it, from, null, false);
            return null;
        case 2:
            if ((it.equipFlags & 2) == 0) return "这件物品不能装备";
            inv.move(it, from, inv.equipped, true);
            return null;
        case 3:
            inv.move(it, from, null, true);
            return null;
        case 4:
            if ((it.equipFlags & 1) == 0) return "这件物品不能出售";
            p.money += it.price / 4;
            inv.move(it, from, null, false);
            return null;
        case 6:
        case 7:
            List<Inventory.Item> to = action == 6 ? inv.bank : inv.bag;
            if (to.size() >= Inventory.CELLS) return "没有空位";
            inv.move(it, from, to, true);
            return null;
        }
        return "未知的操作";
    }

    /** A 16x16 one-colour icon in FrameSheet's "PIP" layout (see tools/Placeholders.java). */
    static byte[] icon(int argb) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("PIP");
        d.writeByte(1);
        d.writeInt(2);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(argb);
        d.writeByte(1);
        d.writeInt(16 * 16 + 6);
        d.writeBytes("DUNZ");
        d.writeByte(0);
        d.writeByte(0);
        d.writeShort(16);
        d.writeShort(16);
        d.writeByte(0);
        for (int i = 0; i < 256; i++) d.writeByte(i % 16 == 0 || i % 16 == 15 || i < 16 || i >= 240 ? 0 : 1);
        return b.toByteArray();
    }
}
