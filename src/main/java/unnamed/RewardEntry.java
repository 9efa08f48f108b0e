/*
 * Encodes one reward as a type byte followed by fields chosen by that type. toBytes and readFrom
 * use the same layout, so one reads back what the other wrote. Types 2, 6, 8 and 9 carry an
 * amount, 5 a name and an amount, 7 a name, and 4 an item id, icon id, item name and amount. Any
 * other type writes only the type byte.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RewardEntry {
	public static final String[] currencyNames =
			{"", "", "金币", "", "物品", "声望", "荣誉", "称号", "背包格",
					"银行包格", ""};
	public int amount;
	public String name;
	public byte type;
	public ItemInfo item;

	public byte[] toBytes() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		try {
			stream.writeByte(type);
			switch (type) {
				case 2: {
					stream.writeInt(amount);
					break;
				}
				case 5: {
					stream.writeUTF(name);
					stream.writeInt(amount);
					break;
				}
				case 7: {
					stream.writeUTF(name);
					break;
				}
				case 4: {
					// Type 4 needs item to be set before writing.
					stream.writeInt(item.itemId);
					stream.writeInt(item.iconId);
					stream.writeUTF(item.name);
					stream.writeInt(amount);
					break;
				}
				case 6:
				case 8:
				case 9: {
					stream.writeInt(amount);
					break;
				}
				default: {
				}
			}
		} catch (IOException e) {

		}
		return buffer.toByteArray();
	}

	public void readFrom(DataInputStream stream) {
		try {
			// A truncated stream stops reading silently, keeping the fields already read.
			type = stream.readByte();
			switch (type) {
				case 2: {
					amount = stream.readInt();
					break;
				}
				case 5: {
					name = stream.readUTF();
					amount = stream.readInt();
					break;
				}
				case 7: {
					name = stream.readUTF();
					break;
				}
				case 4: {
					// Reading builds a fresh ItemInfo holding only the id, icon id and name.
					item = new ItemInfo();
					item.itemId = stream.readInt();
					item.iconId = stream.readInt();
					item.name = stream.readUTF();
					amount = stream.readInt();
					break;
				}
				case 6:
				case 8:
				case 9: {
					amount = stream.readInt();
					break;
				}
				default: {
				}
			}
		} catch (IOException e) {

		}
	}
}
