/*
 * Describes one cost or condition read from a stream, checks it against a PlayerCharacter and
 * produces display text. readFrom must run first, because type selects both which fields are read
 * and which check isSatisfied makes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class Requirement {

    public int type;
    public int targetId;
    public int extra;
    public String name;
    public int amount;
    public int param;
    public ItemInfo item;

    /**
     * Fields read by type: 0 and 4 read an int amount; 1 reads target id, extra, name and amount;
     * 2 reads target id, name and amount; 3 reads amount and param. Any other type reads only its
     * byte. An IOException keeps the fields read so far.
     */
    public void readFrom(DataInputStream dis) {
        try {
            type = dis.readByte();
            switch(type) {
            case 0:
            case 4:
                amount = dis.readInt();
                return;

            case 1:
                targetId = dis.readInt();
                extra = dis.readInt();
                name = dis.readUTF();
                amount = dis.readInt();
                // Type 1 also builds an ItemInfo whose item ID and extra ID are both targetId and
                // whose icon is the extra value.
                item = new ItemInfo();
                item.extraId = targetId;
                item.itemId = targetId;
                item.name = name;
                item.iconId = extra;
                return;

            case 2:
                targetId = dis.readInt();
                name = dis.readUTF();
                amount = dis.readInt();
                return;

            case 3:
                amount = dis.readInt();
                param = dis.readInt();
                return;
            }
        }
        catch(IOException e) { }
    }

    /**
     * Types 3 and 4 always pass, and unknown types always fail. Type 1 sums kindId over the
     * player's bag items of type targetId.
     */
    public boolean isSatisfied(PlayerCharacter player) {
        if(type == 2) {
            ItemEntry entry = player.findInventoryItem(targetId);
            if(entry == null) {
                return false;
            } else {
                // Type 2 passes when the found entry's price is at least amount; a missing entry
                // fails.
                return entry.price >= amount;
            }
        }
        if(type == 1) {
            ItemInfo items[] = player.getBagItemsByType(targetId);
            int total = 0;
            for(int j = 0; j < items.length; j++) {
                total += items[j].kindId;
            }

            return total >= amount;
        }
        if(type == 0) {
            // Type 0 compares amount with the player's money.
            return player.money >= amount;
        }
        if(type == 3) {
            return true;
        }
        return type == 4;
    }

    public String describe() {
        String text = "";
        // Types 0, 3 and 4 give fixed text without the amount, and an unknown type gives an empty
        // string.
        switch(type) {
        case 0:
            text = "\u91D1\u5E01 ";
            break;

        case 1:
            text = name + " x " + amount;
            break;

        case 2:
            text = name + " \u58F0\u671B" + amount + "\u70B9";
            break;

        case 3:
            text = "\u9B54\u6676\u77F3";
            break;

        case 4:
            text = "\u70B9\u5238";
            break;
        }
        return text;
    }
}
