/*
 * Task holds one task whose type byte decides which fields are used. toBytes writes it and
 * readFrom reads it back in the same field order for each type, and describe turns it into display
 * text. Type 7 is a timed task: progress holds a countdown in seconds, and readFrom stamps the
 * local start second that elapsedSeconds, isTimeUp and isComplete measure against. State 3 means
 * complete.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Task {
	public byte type;
	public byte state;
	public int taskId;
	public String name;
	// for types 1, 2, 3, 6 (progress also for type 7)
	public int progress;
	public int total;
	// for types 2, 6
	public ItemInfo target;

	// for type 0 (action also for type 4)
	public String action;
	public String location;
	public short rewardHigh;
	public short rewardLow;

	/**
	 * Epoch seconds recorded when a type 7 task is read; it is never set for other types.
	 */
	private int startTime;

	// 生成任务描述
	public String describe() {
		String s = "";
		switch (type) {
		case 1:
			s = "杀死 " + this.name + " [" + this.progress + "/" + this.total + "]";
			if (state == 3) {
				s += "(完成)";
			}
			break;
		case 2:
		case 6:
			s = this.target.name + " [" + this.progress + "/" + this.total + "]";
			if (state == 3) {
				s += "(完成)";
			}
			break;
		case 3:
			s = "捕捉 " + this.name + " [" + this.progress + "/" + this.total + "]";
			if (state == 3) {
				s += "(完成)";
			}
			break;
		case 0:
			s = this.action + "[" + this.location + "]的[" + this.name + "]";
			break;
		case 4: 
			s = this.action + " " + this.name;
			if (state == 3) {
				s += "(完成)";
			}
			break;
		case 5:
			s = this.name;
			break;
		case 7:
			// An empty result means no time is left, so plain completion text is shown instead of
			// a countdown.
			if(formatRemainingTime().equals("")){
				s = "完成";
			}else{
				s = formatRemainingTime() + " 后完成";
			}
			break;
		}
		return s;
	}

	private String formatRemainingTime() {

		// Remaining seconds are the countdown minus the time since readFrom, floored at zero.
		// Example: 3725 gives hour 1, minute 62 % 60 = 2 and second 5, so the text is "1小时2分5秒".
		// Zero parts are left out, so 3600 gives only "1小时".
		int t = progress - elapsedSeconds();
		t = t<0?0:t;

		int second = t % 60;
		int minute = t / 60 % 60;
		int hour = t / 3600;
		String ret = "";
		if (hour > 0) {
			ret += hour + "小时";
		}
		if (minute > 0) {
			ret += minute + "分";
		}
		if (second > 0) {
			ret += second + "秒";
		}

		return ret;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bao);
		try {
			// The header is taskId, then type, then state, and readFrom reads it in that order.
			// Each case below must match its readFrom case field for field.
			os.writeInt(taskId);
			os.writeByte(type);
			os.writeByte(state);
			switch (type) {
			case 1:
				os.writeUTF(name);
				os.writeInt(progress);
				os.writeInt(total);
				break;
			case 2:
				// type2 & type6
			case 6:
				os.writeInt(target.itemId);
				os.writeInt(target.iconId);
				os.writeUTF(target.name);
				os.writeInt(progress);
				os.writeInt(total);
				break;
			case 3:
				os.writeUTF(name);
				os.writeInt(progress);
				os.writeInt(total);
				break;
			case 0:
				os.writeUTF(action);
				os.writeUTF(location);
				os.writeUTF(name);
				os.writeShort(rewardLow);
				os.writeShort(rewardHigh);
				break;
			case 4:
				os.writeUTF(action);
				os.writeUTF(name);
				break;
			case 5:
				os.writeUTF(name);
				break;
			case 7:
				// Writes the seconds still left, not the original length. Unlike
				// formatRemainingTime, this value is not floored, so it goes negative once time is
				// up.
				os.writeInt(progress - elapsedSeconds());
				break;
			}
		} catch (IOException e) {
		}
		return bao.toByteArray();
	}

	private int elapsedSeconds() {
		// For every other type this returns -1, so isTimeUp becomes progress + 1 <= 0, which is
		// true only when progress is -1 or less.
		if (type != 7) {
			return -1;
		}
		return (int) (System.currentTimeMillis()/1000 - startTime);
	}

	public boolean isTimeUp() {
		int elapsed = elapsedSeconds();
		return (progress - elapsed) <= 0;
	}

	public void readFrom(DataInputStream is) {
		try {
			taskId = is.readInt();

			this.type = is.readByte();
			state = is.readByte();
			switch (type) {
			case 1:
				name = is.readUTF();
				progress = is.readInt();
				total = is.readInt();
				break;
			case 2:
				// 有目标物品的类型了type2 & type6
			case 6:
				int itemId = is.readInt();
				int iconId = is.readInt();
				String itemName = is.readUTF();
				target = new ItemInfo();
				target.itemId = itemId;
				target.name = itemName;
				target.iconId = iconId;
				progress = is.readInt();
				total = is.readInt();
				break;
			case 3:
				name = is.readUTF();
				progress = is.readInt();
				total = is.readInt();
				
				break;
			case 0:
				action = is.readUTF();
				location = is.readUTF();
				name = is.readUTF();
				rewardLow = is.readShort();
				rewardHigh = is.readShort();
				break;
			case 4:
				action = is.readUTF();
				name = is.readUTF();
				break;
			case 5:
				name = is.readUTF();
				break;
			case 7:
				progress = is.readInt();
				// The countdown starts when the data is read, not when the sender started it.
				startTime = (int) (System.currentTimeMillis()/1000);
				break;
			}
		} catch (IOException e) {
		}
	}

	public boolean isComplete() {
		// A timed task that runs out is set to state 3 here, so it stays complete on later calls.
		if (type == 7 && isTimeUp()) {
			state = 3;
		}

		return this.state == 3;
	}

}
