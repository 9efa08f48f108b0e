package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One condition read from a stream, with its meaning selected by type 0 to 4.
 */
public class Requirement {

    public int type;
    public int targetId;
    public int extra;
    public String name;
    public int amount;
    public int param;
    public Item3 item;

    /**
     * Field layout depends on type; an unknown type reads nothing more. A truncated stream keeps
     * the fields read so far and leaves the rest unchanged.
     */
    public void readFrom(DataInputStream datainputstream) {
        try {
            type = datainputstream.readByte();
            switch(type) {
            case 0:
            case 4:
                amount = datainputstream.readInt();
                return;

            case 1:
                targetId = datainputstream.readInt();
                extra = datainputstream.readInt();
                name = datainputstream.readUTF();
                amount = datainputstream.readInt();
                // Type 1 also builds an Item3 whose item ID and extra ID are both targetId and
                // whose icon is the extra value.
                item = new Item3();
                item.extraId = targetId;
                item.itemId = targetId;
                item.name = name;
                item.iconId = extra;
                return;

            case 2:
                targetId = datainputstream.readInt();
                name = datainputstream.readUTF();
                amount = datainputstream.readInt();
                return;

            case 3:
                amount = datainputstream.readInt();
                param = datainputstream.readInt();
                return;
            }
        }
        catch(IOException _ex) { }
    }

    /**
     * Types 3 and 4 always pass, and unknown types always fail. Type 1 sums kindId over the
     * player's skills of type targetId.
     */
    public boolean isSatisfied(PlayerCharacter playercharacter) {
        if(type == 2) {
            ItemEntry itementry = playercharacter.findInventoryItem(targetId);
            if(itementry == null) {
                return false;
            } else {
                return itementry.price >= amount;
            }
        }
        if(type == 1) {
            Item3 aitem3[] = playercharacter.getSkillsByType(targetId);
            int i = 0;
            for(int j = 0; j < aitem3.length; j++) {
                i += aitem3[j].kindId;
            }

            return i >= amount;
        }
        if(type == 0) {
            return playercharacter.money >= amount;
        }
        if(type == 3) {
            return true;
        }
        return type == 4;
    }

    /**
     * Unknown types give an empty string.
     */
    public String describe() {
        String s = "";
        switch(type) {
        case 0:
            s = "\u91D1\u5E01 ";
            break;

        case 1:
            s = name + " x " + amount;
            break;

        case 2:
            s = name + " \u58F0\u671B" + amount + "\u70B9";
            break;

        case 3:
            s = "\u9B54\u6676\u77F3";
            break;

        case 4:
            s = "\u70B9\u5238";
            break;
        }
        return s;
    }
}
