// A plain stand-in for the game server, which can't be had: the nested byte blobs the client
// reads with DataInputStream (PlayerCharacter.load for 16.13). Each list has its own writer so
// other areas can fill theirs (items, pets, skills ...).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Blobs {
    /** 16.13: int id, str name, short mapKey, int floor, short x, short y, bytes blob, int serverId. */
    public static Msg playerMsg(Player p) throws IOException {
        return playerMsg(p, p.mapKey); // sent again after a change: the player stays on its map
    }

    /** At login map is -1: the player is on no map until 17.17 (changeMap loads only a different map). */
    public static Msg playerMsg(Player p, int map) throws IOException {
        return new Msg(16, 13).addInt(p.id).addUTF(p.name).addShort(map).addInt(0)
                .addShort(p.x).addShort(p.y).addBytes(player(p)).addInt(1);
    }

    /** The character blob, in PlayerCharacter.load's order. */
    public static byte[] player(Player p) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(p.gender);
        d.writeByte(p.job);
        d.writeByte(p.level);
        d.writeInt(p.exp);
        d.writeShort(Inventory.CELLS); // bag size: bag cells
        d.writeShort(Inventory.CELLS); // stat points: bank cells
        d.writeByte(0);             // face
        d.writeInt(p.hp);
        d.writeUTF(p.name);
        d.writeInt(p.maxHp);
        d.writeInt(p.mp);
        d.writeInt(p.money);
        d.writeInt(0);              // cash: paid currency, none
        p.inv.titles(d);            // titles (Header), selected title
        d.writeByte(p.task == 1 || p.task == 2 ? 1 : 0); // task groups: the elder's, while taken
        if (p.task == 1 || p.task == 2) d.write(NpcHandler.group(p));
        items(d, p);
        Inventory.items(d, p.inv.bag); // bag items (ItemInfo): the bag
        Inventory.items(d, p.inv.bank); // buffs (ItemInfo): the bank
        d.writeByte(0);             // listed players
        d.writeByte(0);             // discarded entries
        d.writeUTF("");             // discarded
        pets(d, p);
        d.writeUTF("");             // right label (subtitle)
        d.writeByte(0);             // status effects (Countdown)
        Inventory.recipes(d);       // recipes
        d.write(new byte[6]);       // side flags
        return b.toByteArray();
    }

    /** short n, n x ItemEntry {int id, UTF name, UTF desc, int qty, int price}. */
    static void items(DataOutputStream d, Player p) throws IOException {
        d.writeShort(1);            // reputation (profile; price requirement kind 2)
        d.writeInt(1);
        d.writeUTF("新手村");
        d.writeUTF("友善");
        d.writeInt(1000);           // max
        d.writeInt(120);            // now
    }

    /** byte n, n x Pet; then int mainPetId, int offPetId, int defaultPetId. */
    static void pets(DataOutputStream d, Player p) throws IOException {
        p.inv.pets(d);
    }
}
