// A plain stand-in for the game server, which can't be had: pets. 18.26 -> 18.27 a
// skill's text; 21.20 {int battle, int second, int follower; -2 unchanged} -> 21.20 {bool, str};
// 21.21 {int recipe, int base pet, int helper pet} fuses two pets of opposite sex into a new one;
// 21.22 {int egg, int aptitude stone, int count, int success stone, int count} blesses an egg.
// Each change is answered {bool, str} (or an error reply) and followed by the player again
// (16.13); a new pet then learns a skill (26.5).
package standin;

import java.io.IOException;
import java.util.Random;

public class PetHandler implements Handler {
    /** The client's tables (StoneInsertPanel): success % and aptitude gained by stone count. */
    static final int[] RATES = { 0, 11, 36, 51, 62, 71, 79, 85, 90, 95, 100 };
    static final int[] GAINS = { 0, 34, 108, 153, 187, 213, 236, 255, 271, 286, 300 };
    static Random random = new Random();

    public boolean handle(Session s, Msg m) throws IOException {
        if (s.player != null && m.is(18, 26)) { // a skill's tooltip: 18.27 {int skill, byte level, str text}
            int id = m.nextInt(), level = m.nextByte();
            s.send(new Msg(18, 27).addInt(id).addByte(level).addUTF((id == 102 ? "狐火：火焰伤害" : "撕咬：物理伤害") + " 等级" + level));
            return true;
        }
        if (s.player == null || m.opcode != 21 || m.sub < 20 || m.sub > 22) return false;
        Inventory inv = s.player.inv;
        String err, ok;
        if (m.sub == 20) {
            int[] ids = { m.nextInt(), m.nextInt(), m.nextInt() };
            for (int id : ids) if (id >= 0 && inv.pet(id) == null) ids[0] = -3;
            err = ids[0] == -3 ? "没有这只灵兽" : null;
            if (err == null) {
                if (ids[0] != -2) inv.mainPet = ids[0];
                if (ids[1] != -2) inv.offPet = ids[1];
                if (ids[2] != -2) inv.followPet = ids[2];
            }
            ok = "灵兽已更换";
        } else if (m.sub == 21) {
            int recipe = m.nextInt();
            Inventory.Pet a = inv.pet(m.nextInt()), b = inv.pet(m.nextInt());
            err = recipe != Inventory.RECIPE ? "没有这个图谱" : a == null || b == null || a == b ? "请选择两只灵兽"
                    : a.race != 0 || b.race != 0 ? "灵兽不符合图谱" : a.sex == b.sex ? "两只合成的灵兽不能为同性" : null;
            ok = "合成成功：九尾狐";
            if (err == null) {
                Inventory.Pet c = new Inventory.Pet("九尾狐", 0, a.sex);
                c.fusions = 1;
                c.level = 1;
                inv.pets.remove(a);
                inv.pets.remove(b);
                inv.pets.add(c);
                if (inv.pet(inv.mainPet) == null) inv.mainPet = c.id;
                if (inv.pet(inv.offPet) == null) inv.offPet = -1;
                if (inv.pet(inv.followPet) == null) inv.followPet = c.id;
            }
        } else {
            Inventory.Item egg = inv.find(inv.bag, m.nextInt()), left = inv.find(inv.bag, m.nextInt());
            int leftCount = m.nextInt();
            Inventory.Item right = inv.find(inv.bag, m.nextInt());
            int rightCount = m.nextInt();
            err = egg == null || egg.frame != 8 ? "没有宠物蛋" : left == null || leftCount < 1 || leftCount > Math.min(10, left.count) ? "请放入资质灵石"
                    : right != null && (rightCount < 1 || rightCount > Math.min(10, right.count)) ? "成功灵石不足" : null;
            ok = "祝福失败";
            if (err == null) {
                boolean success = random.nextInt(100) < RATES[right == null ? 0 : rightCount];
                if (success) {
                    egg.stats[left.frame - 9] += GAINS[leftCount];
                    ok = "祝福成功";
                }
                for (int i = 0; i < leftCount; i++) inv.move(left, inv.bag, null, false);
                for (int i = 0; right != null && i < rightCount; i++) inv.move(right, inv.bag, null, false);
            }
        }
        if (err != null) {
            s.send(Msg.error(21, m.sub, 1, err));
        } else {
            s.send(new Msg(21, m.sub).addBool(true).addUTF(ok));
            s.push(Blobs.playerMsg(s.player));
            if (m.sub == 21) // the new pet learns its own skill (26.5 {int pet, bytes SkillInfo})
                s.push(new Msg(26, 5).addInt(inv.pets.get(inv.pets.size() - 1).id).addBytes(Inventory.skill(102, "狐火")));
        }
        return true;
    }
}
