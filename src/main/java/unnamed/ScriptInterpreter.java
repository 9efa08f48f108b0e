package unnamed;

import com.galvoria.monster.MonsterMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScriptInterpreter implements ScriptHost, CommandListener {

	/**
	 * Per opcode: bytes taken by the opcode and its operands, and the stack change run() leaves to
	 * the table. Jumps, CALL and RET set pc themselves (a JNZ/JZ not taken pops its test here);
	 * NATIVE moves stackTop itself. Unused opcodes are one-byte no-ops.
	 */
	public static final byte[] opSize = {
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 0-15: NOP, ADD..SHR
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 16-31: EQ GT LT
		1, 3, 3, 3, 4, 1, 1, 5, 1, 1, 1, 1, 1, 1, 1, 1, // 32-47: JMP JNZ JZ CALL RET RETV NATIVE
		1, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1 // 48-60: LOAD STORE PUSH32/16/8 ALOAD ASTORE NEWARRAY FREE NEWREC FLOAD FSTORE
	};
	public static final byte[] opStackDelta = {
		0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0,
		0, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3
	};

	protected int[] globals;
	protected int[] stack;
	protected int stackTop;
	protected int frameBase;
	protected int pc;
	protected int functionIndex;
	protected Object[] objectHeap;
	protected short[] heapLinks;
	protected int heapFreeHead;
	protected int heapCursor;
	protected String[] strings;
	protected byte[] bytecode;
	protected int[] functionTable;
	protected boolean stopRequested;
	protected int[] savedFrame;
	protected int functionOffset;
	protected boolean resumePending;
	protected Panel screen;
	
	private String commandLabel;

	public ScriptInterpreter(Panel screen) {
		this.screen = screen;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	public void requestStop() {
		stopRequested = true;
	}

	public void setResult(int value) {
		resumePending = true;
		if (savedFrame != null)
			savedFrame[savedFrame.length - 1] = value;
	}

	protected void saveFrame() {
		savedFrame = new int[stackTop + 4];
		savedFrame[0] = frameBase;
		savedFrame[1] = pc;
		savedFrame[2] = functionIndex;
		if (stackTop >= 0)
			System.arraycopy(stack, 0, savedFrame, 3, stackTop + 1);
	}

	protected void restoreFrame() {
		stopRequested = false;
		if (savedFrame != null) {
			int[] snapshot = savedFrame;
			savedFrame = null;
			frameBase = snapshot[0];
			pc = snapshot[1];
			functionIndex = snapshot[2];
			functionOffset = functionIndex * 3;
			stackTop = snapshot.length - 4;
			if (stackTop >= 0)
				System.arraycopy(snapshot, 3, stack, 0, stackTop + 1);
			try {
				run(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void load(byte[] data) {
		parseEtf(data);
		stackTop = -1;
		frameBase = -1;
		pc = 0;
		functionIndex = 0;
		objectHeap = new Object[128];
		heapLinks = new short[128];
		for (int i = 31; i < 127; i++)
			heapLinks[i] = (short) (i + 1);
		heapLinks[127] = 31;
		heapFreeHead = 31;
	}

	public void parseEtf(byte[] data) {
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			if (dis.readInt() != 1162300416)
				throw new IOException("Invalid ETF file!");
			dis.skip(8L);
			short numGlobals = dis.readShort();
			short stackSize = dis.readShort();
			readString(dis);
			readString(dis);
			dis.readInt();
			short patternId = dis.readShort();

			String[] strs;
			if (patternId == 21332) {
				short strCount = dis.readShort();
				if (strCount <= 0)
					throw new IOException("Invalid ETF file!");
				strs = new String[strCount];
				short remaining = dis.readShort();
				short index = 0;
				while (remaining > 0) {
					String s = readString(dis);
					if (s.length() < 128)
						remaining -= (1 + 2 * s.length());
					else
						remaining -= (2 + 2 * s.length());
					strs[index++] = s;
				}
				if (remaining != 0 || index != strs.length)
					throw new IOException("Invalid ETF file!");
				patternId = dis.readShort();
			} else {
				strs = new String[0];
			}

			if (patternId == 17236) {
				short funcCount = dis.readShort();
				if (funcCount <= 0)
					throw new IOException("Invalid ETF file!");
				int[] funcTable = new int[funcCount * 3];
				int remaining = dis.readInt();
				byte[] code = new byte[remaining];
				int codeOffset = 0;
				int tableOffset = 0;
				for (int i = 0; i < funcCount; i++) {
					int visibility = dis.readByte() & 255;
					remaining--;
					dis.skip(visibility);
					remaining -= visibility;
					int nameLen = dis.readShort() & 0xFFFF;
					remaining -= 2;
					int codeLen = dis.readInt();
					remaining -= 4;
					funcTable[tableOffset] = visibility << 16 | nameLen;
					funcTable[tableOffset + 1] = codeOffset;
					dis.read(code, codeOffset, codeLen);
					funcTable[tableOffset + 2] = codeOffset + codeLen;
					codeOffset += codeLen;
					remaining -= codeLen;
					tableOffset += 3;
				}
				if (remaining != 0)
					throw new IOException("Invalid ETF file!");
				globals = new int[numGlobals & 0xFFFF];
				stack = new int[stackSize & 0xFFFF];
				strings = strs;
				functionTable = funcTable;
				bytecode = code;
			} else {
				throw new IOException("Invalid ETF file!");
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public static String readString(DataInputStream dis) {
		try {
			int len = dis.readByte();
			if ((len & 128) != 0)
				len = (len & 127) << 8 | dis.readByte() & 255;
			char[] chars = new char[len];
			for (int i = 0; i < len; i++)
				chars[i] = dis.readChar();
			return new String(chars);
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	public void release() {
		globals = null;
		stack = null;
		objectHeap = null;
		heapLinks = null;
		strings = null;
		functionTable = null;
	}

	protected int allocHeapSlot() {
		if (heapLinks[heapFreeHead] == heapFreeHead) {
			int increment = objectHeap.length / 2;
			Object[] newObjects = new Object[objectHeap.length + increment];
			short[] newLinks = new short[objectHeap.length + increment];
			System.arraycopy(objectHeap, 0, newObjects, 0, objectHeap.length);
			System.arraycopy(heapLinks, 0, newLinks, 0, objectHeap.length);
			for (int i = objectHeap.length; i < newLinks.length; i++)
				newLinks[i] = (short) (i + 1);
			newLinks[newLinks.length - 1] = heapLinks[heapFreeHead];
			newLinks[heapFreeHead] = (short) objectHeap.length;
			objectHeap = newObjects;
			heapLinks = newLinks;
		}
		int idx = heapLinks[heapFreeHead] & 0xFFFF;
		heapLinks[heapFreeHead] = heapLinks[idx];
		return idx;
	}

	protected void freeHeapSlot(int slot) {
		if ((slot & 4095) < 32)
			return;
		Object obj = objectHeap[slot];
		if (obj instanceof SpriteSheet)
			ResourceCache.evict(((SpriteSheet) obj).name);
		if (obj instanceof CompositeSprite)
			ResourceCache.evict(((CompositeSprite) obj).name);
		objectHeap[slot] = null;
		short temp = heapLinks[heapFreeHead];
		heapLinks[heapFreeHead] = (short) slot;
		heapLinks[slot] = temp;
	}

	public static short readShort(byte[] buf, int idx) {
		return (short) ((buf[idx] & 255) << 8 | buf[idx + 1] & 255);
	}

	public static int readInt(byte[] buf, int idx) {
		return ((buf[idx] & 255) << 24 | (buf[idx + 1] & 255) << 16 | (buf[idx + 2] & 255) << 8
				| buf[idx + 3] & 255);
	}

	protected int readVariable(int tagged) {
		if ((tagged & -2147483648) == 0)
			return globals[tagged & 1073741823];
		return stack[frameBase + (tagged & 1073741823)];
	}

	protected void writeVariable(int tagged, int value) {
		if ((tagged & -2147483648) == 0)
			globals[tagged & 1073741823] = value;
		else
			stack[frameBase + (tagged & 1073741823)] = value;
	}

	protected int readArrayElement(int tagged, int index) {
		int type = tagged >> 26 & 15;
		if (type > 3)
			return tagged | index << 12 | 33554432;
		Object arr = objectHeap[tagged & 4095];
		switch (type) {
			case 0:
				return ((boolean[]) arr)[index] ? 1 : 0;
			case 1:
				return ((byte[]) arr)[index];
			case 2:
				return ((short[]) arr)[index];
			case 3:
				return ((int[]) arr)[index];
			default:
				return 0;
		}
	}

	protected void writeArrayElement(int tagged, int index, int value) {
		int type = tagged >> 26 & 15;
		Object arr = objectHeap[tagged & 4095];
		if (type > 3) {
			((Object[]) arr)[index] = resolveReference(value);
			return;
		}
		switch (type) {
			case 0:
				((boolean[]) arr)[index] = value != 0;
				break;
			case 1:
				((byte[]) arr)[index] = (byte) value;
				break;
			case 2:
				((short[]) arr)[index] = (short) value;
				break;
			case 3:
				((int[]) arr)[index] = value;
				break;
		}
	}

	public Object resolveReference(int tagged) {
		if (tagged == 0)
			return null;
		if ((tagged & -2147483648) != 0)
			return strings[tagged & 2147483647];
		int type = tagged >> 26 & 31;
		if (type >= 4 && type <= 19)
			return objectHeap[tagged & 4095];
		if (type >= 20) {
			Object[] arr = (Object[]) objectHeap[tagged & 4095];
			if ((tagged & 33554432) != 0)
				return arr[tagged >> 12 & 8191];
			return arr;
		}
		return null;
	}

	protected String[] resolveStringArray(int tagged) {
		String[] result = null;
		Object[] arr = (Object[]) resolveReference(tagged);
		if (arr != null) {
			result = new String[arr.length];
			for (int i = 0; i < result.length; i++)
				result[i] = (String) arr[i];
		}
		return result;
	}

	protected int newArray(byte type, int length) {
		int slot = allocHeapSlot();
		switch (type) {
			case 0:
				objectHeap[slot] = new boolean[length];
				break;
			case 1:
				objectHeap[slot] = new byte[length];
				break;
			case 2:
				objectHeap[slot] = new short[length];
				break;
			case 3:
				objectHeap[slot] = new int[length];
				break;
			default:
				objectHeap[slot] = new Object[length];
				break;
		}
		return slot | type + 16 << 26;
	}

	protected void releaseIfUnshared(int tagged) {
		if ((tagged & -2113929216) == 0)
			freeHeapSlot(tagged & 4095);
	}

	public int storeObject(Object obj) {
		if (obj == null)
			return 0;
		objectHeap[heapCursor] = obj;
		int slot = heapCursor;
		heapCursor = heapCursor + 1 & 31;
		if (obj instanceof boolean[])
			return 1073741824 | slot;
		if (obj instanceof byte[])
			return 1140850688 | slot;
		if (obj instanceof short[])
			return 1207959552 | slot;
		if (obj instanceof int[])
			return 1275068416 | slot;
		if (obj instanceof Object[])
			return 1342177280 | slot;
		return 268435456 | slot;
	}

	public void run(boolean resume) {
		int funcEnd = functionTable[functionOffset + 2];

		while (pc < funcEnd) {
			if (!resume && stopRequested) {
				saveFrame();
				break;
			}

			int op = bytecode[pc] & 255;
			long ticks = System.currentTimeMillis();

			switch (op) {
				case 0:
					break;
				case 1:
					stack[stackTop - 1] = stack[stackTop - 1] + stack[stackTop];
					break;
				case 2:
					stack[stackTop - 1] = stack[stackTop - 1] - stack[stackTop];
					break;
				case 3:
					stack[stackTop - 1] = stack[stackTop - 1] * stack[stackTop];
					break;
				case 4:
					stack[stackTop - 1] = stack[stackTop - 1] / stack[stackTop];
					break;
				case 5:
					stack[stackTop - 1] = stack[stackTop - 1] % stack[stackTop];
					break;
				case 6:
					stack[stackTop - 1] = (stack[stackTop - 1] != 0 && stack[stackTop] != 0) ? 1 : 0;
					break;
				case 7:
					stack[stackTop - 1] = (stack[stackTop - 1] != 0 || stack[stackTop] != 0) ? 1 : 0;
					break;
				case 8:
					stack[stackTop - 1] = stack[stackTop - 1] & stack[stackTop];
					break;
				case 9:
					stack[stackTop - 1] = stack[stackTop - 1] | stack[stackTop];
					break;
				case 10:
					stack[stackTop - 1] = stack[stackTop - 1] << stack[stackTop];
					break;
				case 11:
					stack[stackTop - 1] = stack[stackTop - 1] >> stack[stackTop];
					break;
				case 17:
					stack[stackTop - 1] = (stack[stackTop - 1] == stack[stackTop]) ? 1 : 0;
					break;
				case 18:
					stack[stackTop - 1] = (stack[stackTop - 1] > stack[stackTop]) ? 1 : 0;
					break;
				case 19:
					stack[stackTop - 1] = (stack[stackTop - 1] < stack[stackTop]) ? 1 : 0;
					break;
				case 33:
					pc = functionTable[functionOffset + 1] + (readShort(bytecode, pc + 1) & 0xFFFF);
					continue;
				case 34:
					if (stack[stackTop] != 0) {
						pc = functionTable[functionOffset + 1] + (readShort(bytecode, pc + 1) & 0xFFFF);
						stackTop--;
						continue;
					}
					break;
				case 35:
					if (stack[stackTop] == 0) {
						pc = functionTable[functionOffset + 1] + (readShort(bytecode, pc + 1) & 0xFFFF);
						stackTop--;
						continue;
					}
					break;
				case 36: {
					int count = bytecode[pc + 1] & 255;
					int id = readShort(bytecode, pc + 2) & 0xFFFF;
					int base = stackTop - count + 1;
					int numLocals = functionTable[id * 3] & 0xFFFF;
					for (int i = stackTop + 1; i <= stackTop + numLocals; i++)
						stack[i] = 0;
					stackTop += numLocals;
					stack[stackTop + 1] = frameBase;
					stack[stackTop + 2] = functionIndex;
					stack[stackTop + 3] = pc + 4;
					stackTop += 3;
					frameBase = base;
					functionIndex = id;
					functionOffset = functionIndex * 3;
					pc = functionTable[functionOffset + 1];
					funcEnd = functionTable[functionOffset + 2];
					continue;
				}
				case 37: {
					if (functionIndex <= 5)
						return;
					pc = stack[stackTop];
					functionIndex = stack[stackTop - 1];
					int tmp = frameBase;
					frameBase = stack[stackTop - 2];
					stackTop = tmp - 1;
					functionOffset = functionIndex * 3;
					funcEnd = functionTable[functionOffset + 2];
					continue;
				}
				case 38: {
					if (functionIndex <= 5)
						return;
					int ret = stack[stackTop];
					pc = stack[stackTop - 1];
					functionIndex = stack[stackTop - 2];
					int tmp = frameBase;
					frameBase = stack[stackTop - 3];
					stackTop = tmp;
					stack[stackTop] = ret;
					functionOffset = functionIndex * 3;
					funcEnd = functionTable[functionOffset + 2];
					continue;
				}
				case 39: {
					short nativeId = readShort(bytecode, pc + 1);
					int argCount = bytecode[pc + 3] & 255;
					boolean hasResult = bytecode[pc + 4] == 1;
					int[] args = new int[argCount];
					System.arraycopy(stack, stackTop - argCount + 1, args, 0, argCount);
					stackTop -= argCount;
					int ret;
					try {
						ret = invokeNative(nativeId, args);
					} catch (Exception e) {
						ret = 0;
					}
					if (hasResult) {
						stack[stackTop + 1] = ret;
						stackTop++;
					}
					break;
				}
				case 49:
					stack[stackTop] = readVariable(stack[stackTop]);
					break;
				case 50:
					writeVariable(stack[stackTop], stack[stackTop - 1]);
					break;
				case 51:
					stack[stackTop + 1] = readInt(bytecode, pc + 1);
					break;
				case 52:
					stack[stackTop + 1] = readShort(bytecode, pc + 1);
					break;
				case 53:
					stack[stackTop + 1] = bytecode[pc + 1];
					break;
				case 54:
					stack[stackTop - 1] = readArrayElement(stack[stackTop - 1], stack[stackTop]);
					break;
				case 55:
					writeArrayElement(stack[stackTop - 1], stack[stackTop], stack[stackTop - 2]);
					break;
				case 56:
					stack[stackTop] = newArray(bytecode[pc + 1], stack[stackTop]);
					break;
				case 57:
					releaseIfUnshared(stack[stackTop]);
					break;
				case 58:
					stack[stackTop + 1] = storeObject(new int[readShort(bytecode, pc + 1)]);
					break;
				case 59: {
					int[] arr = (int[]) resolveReference(stack[stackTop - 1]);
					stack[stackTop - 1] = arr[stack[stackTop] & 1073741823];
					break;
				}
				case 60: {
					int[] arr = (int[]) resolveReference(stack[stackTop - 1]);
					arr[stack[stackTop] & 1073741823] = stack[stackTop - 2];
					break;
				}
			}

			if (op == 39 && Panel.counter == 4)
				Panel.lastTick = Panel.lastTick + (System.currentTimeMillis() - ticks);

			stackTop += opStackDelta[op & 255];
			pc += opSize[op & 255];
		}
	}

	public synchronized void runEntry(int id) {
		try {
			if (resumePending && id == 3) {
				resumePending = false;
				restoreFrame();
			} else if (stopRequested && id == 3) {
			} else {
				functionIndex = id;
				functionOffset = functionIndex * 3;
				stackTop = -1 + (functionTable[functionOffset] & 0xFFFF);
				frameBase = 0;
				for (int i = 0; i < (functionTable[functionOffset] & 0xFFFF); i++)
					stack[i] = 0;
				pc = functionTable[functionOffset + 1];
				if (id == 4) {
					Panel.counter = 4;
					Panel.lastTick = 0L;
				} else {
					Panel.counter = -1;
				}
				run(stopRequested);
			}
		} catch (Exception e) {
		}
	}

	public int invokeNative(short nativeId, int[] args) {
		try {
			switch (nativeId) {
				case 1:
					return ConnectTask.consumeKey(args[0], args[1] != 0) ? 1 : 0;
				case 2:
					return ConnectTask.hasHeldKeys() ? 0 : 1;
				case 3:
					ConnectTask.resetKeys();
					break;
				case 4:
					return UiDrawer.randomBetween(0, 10000);
				case 5:
					return ConnectTask.elapsedMillis();
				case 6: {
					String s = (String) resolveReference(args[0]);
					if (s.equals(""))
						s = "0";
					return Integer.parseInt(s);
				}
				case 7:
					return storeObject(String.valueOf(args[0]));
				case 8:
					return storeObject(createPlayer((String) resolveReference(args[0])));
				case 9:
					playSound(resolveReference(args[0]), args[1]);
					break;
				case 10:
					closePlayer(resolveReference(args[0]));
					break;
				case 11:
					noop();
					break;
				case 12:
					return (resolveReference(args[0]) == null) ? 1 : 0;
				case 13: {
					Object o = resolveReference(args[0]);
					if (o == null)
						return 0;
					boolean gc = ((args[0] & -2147483648) == 0 && (args[0] & 4095) < 32);
					if (gc)
						objectHeap[args[0] & 4095] = null;
					int newSlot = allocHeapSlot();
					objectHeap[newSlot] = o;
					return args[0] & -4096 | newSlot;
				}
				case 14:
					System.out.println(args[0]);
					break;
				case 15:
					System.out.println(resolveReference(args[0]).toString());
					break;
				case 16:
					return storeObject(new Integer(args[0]));
				case 17:
					return ((Integer) resolveReference(args[0])).intValue();
				case 18:
					return lengthOf(resolveReference(args[0]));
				case 19:
					for (int i = 31; i >= 0; i--)
						objectHeap[i] = null;
					System.gc();
					break;
				case 20:
					(new Thread(new ConnectTask(ConnectTask.baseUrl, 0, this))).start();
					break;
				case 21:
					Actor.setRawData((byte[]) resolveReference(args[0]));
					break;
				case 22:
					return storeObject(new DataInputStream(new ByteArrayInputStream(
							(byte[]) resolveReference(args[0]))));
				case 23:
					return storeObject(new ByteArrayOutputStream());
				case 24:
					return ((DataInputStream) resolveReference(args[0])).readInt();
				case 25:
					return ((DataInputStream) resolveReference(args[0])).readShort();
				case 26:
					return ((DataInputStream) resolveReference(args[0])).readByte();
				case 27:
					return ((DataInputStream) resolveReference(args[0])).readBoolean() ? 1 : 0;
				case 28:
					return storeObject(((DataInputStream) resolveReference(args[0])).readUTF());
				case 29:
					(new DataOutputStream(
							(ByteArrayOutputStream) resolveReference(args[0]))).writeInt(args[1]);
					break;
				case 30:
					(new DataOutputStream(
							(ByteArrayOutputStream) resolveReference(args[0]))).writeShort((short) args[1]);
					break;
				case 31:
					(new DataOutputStream(
							(ByteArrayOutputStream) resolveReference(args[0])))
							.writeUTF((String) resolveReference(args[1]));
					break;
				case 32:
					(new DataOutputStream(
							(ByteArrayOutputStream) resolveReference(args[0]))).writeByte((byte) args[1]);
					break;
				case 33:
					(new DataOutputStream(
							(ByteArrayOutputStream) resolveReference(args[0]))).writeBoolean(args[1] != 0);
					break;
				case 34:
					((DataInputStream) resolveReference(args[0]))
							.readFully((byte[]) resolveReference(args[1]));
					break;
				case 35:
					(new DataOutputStream(
							(ByteArrayOutputStream) resolveReference(args[0])))
							.write((byte[]) resolveReference(args[1]));
					break;
				case 36:
					return ((ByteArrayOutputStream) resolveReference(args[0])).size();
				case 37:
					return storeObject(
							((ByteArrayOutputStream) resolveReference(args[0])).toByteArray());
				case 38:
					return ((Packet) resolveReference(args[0])).isError() ? 1 : 0;
				case 39:
					return ((Packet) resolveReference(args[0])).subOpcode;
				case 40:
					return storeObject(new Packet((byte) args[0], (byte) args[1]));
				case 41:
					return ((Packet) resolveReference(args[0])).opcode;
				case 42:
					((Packet) resolveReference(args[0])).resetReadPos();
					break;
				case 43:
					return ((Packet) resolveReference(args[0])).readInt();
				case 44:
					return ((Packet) resolveReference(args[0])).readShort();
				case 45:
					return ((Packet) resolveReference(args[0])).readByte();
				case 46:
					return ((Packet) resolveReference(args[0])).readBoolean() ? 1 : 0;
				case 47:
					return storeObject(((Packet) resolveReference(args[0])).readString());
				case 48:
					((Packet) resolveReference(args[0])).writeInt(args[1]);
					break;
				case 49:
					((Packet) resolveReference(args[0])).writeShort((short) args[1]);
					break;
				case 50:
					((Packet) resolveReference(args[0])).writeString((String) resolveReference(args[1]));
					break;
				case 51:
					((Packet) resolveReference(args[0])).writeByte((byte) args[1]);
					break;
				case 52:
					((Packet) resolveReference(args[0])).writeBoolean(args[1] != 0);
					break;
				case 53:
					return storeObject(((Packet) resolveReference(args[0])).readIntArray());
				case 54:
					return storeObject(((Packet) resolveReference(args[0])).readShortArray());
				case 55:
					return storeObject(((Packet) resolveReference(args[0])).readBytes());
				case 56:
					return storeObject(((Packet) resolveReference(args[0])).readBooleanArray());
				case 57:
					return storeObject(((Packet) resolveReference(args[0])).readStringArray());
				case 58:
					((Packet) resolveReference(args[0])).writeIntArray((int[]) resolveReference(args[1]));
					break;
				case 59:
					((Packet) resolveReference(args[0])).writeShortArray((short[]) resolveReference(args[1]));
					break;
				case 60:
					((Packet) resolveReference(args[0])).writeStringArray((Object[]) resolveReference(args[1]));
					break;
				case 61:
					((Packet) resolveReference(args[0])).writeBooleanArray((boolean[]) resolveReference(args[1]));
					break;
				case 62:
					((Packet) resolveReference(args[0])).writeBytes((byte[]) resolveReference(args[1]));
					break;
				case 63:
					return ConnectTask.sendPacket((Packet) resolveReference(args[0]));
				case 64:
					return storeObject(GameView.instance.currentPacket);
				case 65:
					((Packet) resolveReference(args[0])).consumed = true;
					break;
				case 66: {
					Packet pkt = (Packet) resolveReference(args[0]);
					pkt.finish();
					ConnectTask.pendingPackets.addElement(pkt);
					break;
				}
				case 67:
					return ((Packet) resolveReference(args[0])).requestId;
				case 68:
					((Packet) resolveReference(args[0])).needsAck = (args[1] == 1);
					break;
				case 69:
					return storeObject(new Vector());
				case 70:
					return ((Vector) resolveReference(args[0])).size();
				case 71:
					((Vector) resolveReference(args[0])).addElement(new Integer(args[1]));
					break;
				case 72: {
					Object o = ((Vector) resolveReference(args[0])).elementAt(args[1]);
					if (o instanceof Integer)
						releaseIfUnshared(((Integer) o).intValue());
					((Vector) resolveReference(args[0])).removeElementAt(args[1]);
					break;
				}
				case 73:
					return storeObject(resolveElementAt((Vector) resolveReference(args[0]), args[1]));
				case 74: {
					Vector v = (Vector) resolveReference(args[0]);
					for (int i = 0; i < v.size(); i++) {
						if (v.elementAt(i) instanceof Integer)
							releaseIfUnshared(((Integer) v.elementAt(i)).intValue());
					}
					((Vector) resolveReference(args[0])).removeAllElements();
					break;
				}
				case 75:
					return storeObject(new Hashtable());
				case 76: {
					((Hashtable) resolveReference(args[0]))
							.put(resolveReference(args[1]), resolveReference(args[2]));
					break;
				}
				case 77:
					return storeObject(((Hashtable) resolveReference(args[0]))
							.get(resolveReference(args[1])));
				case 78:
					return storeObject(readRecord((String) resolveReference(args[0])));
				case 79:
					return writeRecord((String) resolveReference(args[0]),
							(byte[]) resolveReference(args[1])) ? 1 : 0;
				case 80:
					deleteRecord((String) resolveReference(args[0]));
					break;
				case 81:
					Settings.remove((String) resolveReference(args[0]));
					break;
				case 82:
					Settings.putInt((String) resolveReference(args[0]), args[1]);
					break;
				case 83:
					Settings.put((String) resolveReference(args[0]),
							(String) resolveReference(args[1]));
					break;
				case 84:
					return Settings.getInt((String) resolveReference(args[0]));
				case 85:
					return storeObject(Settings.getString(
							(String) resolveReference(args[0])));
				case 86:
					return storeObject(Settings.get((String) resolveReference(args[0])));
				case 87:
					Settings.put((String) resolveReference(args[0]), resolveReference(args[1]));
					break;
				case 88:
					if (args[0] == 1) {
						ConnectTask.startLogin(args[1] == 1);
					} else {
						ConnectTask.cancelled = true;
					}
					break;
				case 89:
					ConnectTask.closeSession();
					break;
				case 90: {
					MonsterMIDlet.instance.platformRequest((String) resolveReference(args[0]));
					break;
				}
				case 91: {
					(new Thread(new ConnectTask((String) resolveReference(args[0]), 1, this))).start();
					break;
				}
				case 92: {
					(new Thread(new ConnectTask((String) resolveReference(args[0]), 0, this))).start();
					break;
				}
				case 93: {
					byte[] data = ConnectTask.downloadedData;
					ConnectTask.downloadedData = null;
					return storeObject(data);
				}
				case 94:
					((Graphics) resolveReference(args[0]))
							.fillRect(args[1], args[2], args[3], args[4]);
					break;
				case 95:
					drawText((Graphics) resolveReference(args[0]), (String) resolveReference(args[1]), args[2], args[3], args[4]);
					break;
				case 96:
					((Graphics) resolveReference(args[0])).setColor(args[1]);
					break;
				case 97:
					drawRectOrLine((Graphics) resolveReference(args[0]), args[1], args[2], args[3], args[4]);
					break;
				case 98: {
					Object o = resolveReference(args[0]);
					if (o instanceof Graphics)
						setClip((Graphics) o, args[1], args[2], args[3], args[4]);
					break;
				}
				case 99:
					return GameView.screenWidth;
				case 100:
					return GameView.screenHeight;
				case 101:
					((Graphics) resolveReference(args[0]))
							.fillArc(args[1], args[2], args[3], args[4], args[5], args[6]);
					break;
				case 102:
					return storeObject(ConnectTask.graphics);
				case 103:
					return storeObject(Image.createImage(args[0], args[1]));
				case 104:
					return storeObject(((Image) resolveReference(args[0])).getGraphics());
				case 105: {
					Object o = resolveReference(args[1]);
					((Graphics) resolveReference(args[0]))
							.drawImage((Image) o, args[2], args[3], args[4]);
					break;
				}
				case 106:
					drawCircle((Graphics) resolveReference(args[0]), args[1], args[2], args[3]);
					break;
				case 107:
					UiDrawer.fillTintedRect((Graphics) resolveReference(args[0]), args[1], args[2],
							args[3], args[4], args[5]);
					break;
				case 108: {
					Actor s = UiDrawer.findEntity(args[0], args[1]);
					if (s != null)
						return storeObject(s.anim.getFrames());
					break;
				}
				case 109: {
					Object[] objs = (Object[]) resolveReference(args[0]);
					SpriteSheet[] sheets = new SpriteSheet[objs.length];
					System.arraycopy(objs, 0, sheets, 0, objs.length);
					String name = (String) resolveReference(args[1]);
					return storeObject(new CompositeSprite(sheets, GameView.loadResource(name, false)));
				}
				case 110:
					((CompositeSprite) resolveReference(args[0]))
							.drawFrame((Graphics) resolveReference(args[1]), args[2], args[3], args[4]);
					break;
				case 111:
					((CompositeSprite) resolveReference(args[0]))
							.drawPart((Graphics) resolveReference(args[1]), args[2], args[3], args[4], args[5]);
					break;
				case 112:
					return ((CompositeSprite) resolveReference(args[0])).getTotalWeight(args[1]);
				case 113:
					((CompositeSprite) resolveReference(args[0]))
							.drawAt((Graphics) resolveReference(args[1]), args[2], args[3]);
					break;
				case 114: {
					CompositeSprite sheet2 = ResourceCache.loadData((String) resolveReference(args[0]));
					if (sheet2 == null)
						return 0;
					return storeObject(sheet2);
				}
				case 115:
					ResourceCache.evict((String) resolveReference(args[0]));
					break;
				case 116: {
					String name = (String) resolveReference(args[0]);
					byte[] data = GameView.loadResource(name, false);
					if (data == null)
						break;
					SpriteSheet sheet = new SpriteSheet(name);
					if (sheet.decoder != null)
						sheet.decoder.buildImageCache();
					return storeObject(sheet);
				}
				case 117:
					return storeObject(new SpriteSheet(
							(String) resolveReference(args[0]), args[1], args[2]));
				case 118:
					return storeObject(new SpriteSheet(
							(String) resolveReference(args[0]), args[1], args[2], 0));
				case 119:
					return storeObject(new SpriteSheet(
							(byte[]) resolveReference(args[0])));
				case 120:
					((SpriteSheet) resolveReference(args[0])).drawFrameTransformed(
							(Graphics) resolveReference(args[1]), args[2], args[3], args[4], args[5]);
					break;
				case 121:
					return ((SpriteSheet) resolveReference(args[0])).getFrameWidth(args[1]);
				case 122:
					return ((SpriteSheet) resolveReference(args[0])).getFrameHeight(args[1]);
				case 123: {
					SpriteSheet sprite = (SpriteSheet) resolveReference(args[0]);
					if (sprite.decoder != null)
						sprite.decoder.setGrayscaleMode();
					break;
				}
				case 124: {
					SpriteSheet sprite = (SpriteSheet) resolveReference(args[0]);
					if (sprite.decoder != null)
						sprite.decoder.setBrightenMode(args[1]);
					break;
				}
				case 125: {
					SpriteSheet sprite = (SpriteSheet) resolveReference(args[0]);
					if (sprite.decoder != null)
						sprite.decoder.setDarkenMode(args[1]);
					break;
				}
				case 126: {
					SpriteSheet sprite = (SpriteSheet) resolveReference(args[0]);
					if (sprite.decoder != null)
						sprite.decoder.setOrMode(args[1]);
					break;
				}
				case 127:
					((SpriteSheet) resolveReference(args[0])).drawFrameWithAnchor(
							(Graphics) resolveReference(args[1]), args[2], args[3], args[4], args[5], args[6]);
					break;
				case 128:
					GameView.showMessages = true;
					break;
				case 129:
					GameView.showMessages = false;
					break;
				case 130: {
					boolean isLoaded = ConnectTask.loaded;
					if (isLoaded)
						ConnectTask.loaded = false;
					return isLoaded ? 1 : 0;
				}
				case 131:
					return UiDrawer.getFlagColor(args[0]);
				case 132:
					return ConnectTask.fontHeight;
				case 133:
					return ConnectTask.lineHeight;
				case 134:
					return ConnectTask.font.stringWidth((String) resolveReference(args[0]));
				case 135:
					return storeObject(new String((String) resolveReference(args[0])));
				case 136:
					return storeObject((new StringBuffer().append((String) resolveReference(args[0])).append((String) resolveReference(args[1]))).toString());
				case 137:
					return ((String) resolveReference(args[0])).length();
				case 138:
					return storeObject((((String) resolveReference(args[0])).substring(args[1], args[1] + args[2])));
				case 139:
					return ((String) resolveReference(args[0])).indexOf((String) resolveReference(args[1]), args[2]);
				case 140:
					return storeObject(((new StringBuffer().append((String) resolveReference(args[0])).append(args[1])).toString()));
				case 141:
					return ((String) resolveReference(args[0])).equals((String) resolveReference(args[1])) ? 1 : 0;
				case 142:
					return ((String) resolveReference(args[0])).charAt(args[1]);
				case 143:
					return storeObject(((String) resolveReference(args[0])).trim());
				case 144:
					return storeObject(new String((byte[]) resolveReference(args[0]), (String) resolveReference(args[1])));
				case 145:
					return storeObject(((String) resolveReference(args[0])).replace(((String) resolveReference(args[1])).charAt(0), ((String) resolveReference(args[2])).charAt(0)));
				case 146:
					return storeObject(ConnectTask.wrapText((String) resolveReference(args[0]), args[1], ConnectTask.font));
				case 147:
					return storeObject(UiDrawer.splitByChar((String) resolveReference(args[0]), ((String) resolveReference(args[1])).charAt(0)));
				case 148:
					return storeObject(UiDrawer.splitLines((String) resolveReference(args[0])));
				case 149:
					return storeObject(UiDrawer.splitByChar((String) resolveReference(args[0]), ((String) resolveReference(args[1])).charAt(0)));
				case 150:
					if (args[3] == 1 || args[4] == 1) {
						UiDrawer.drawBorderLine((Graphics) resolveReference(args[0]), args[1], args[2], args[3], args[4], args[5]);
					} else {
						UiDrawer.drawCornerFrame((Graphics) resolveReference(args[0]), args[1], args[2], args[3], args[4], args[5]);
					}
					break;
				case 151:
					UiDrawer.drawStatIcon((Graphics) resolveReference(args[0]), args[1], args[2], args[3]);
					break;
				case 152:
					UiDrawer.drawTitleBar((Graphics) resolveReference(args[0]), (String) resolveReference(args[1]), args[3], args[5] == 1 ? Graphics.LEFT : Graphics.RIGHT);
					break;
				case 154:
					UiDrawer.drawGlyphText((Graphics) resolveReference(args[0]), (String) resolveReference(args[1]), args[2], args[3]);
					break;
				case 155:
					return storeObject(Animation.create(ResourceCache.loadData((String) resolveReference(args[0])), args[1], args[2], args[3], args[4] == 1));
				case 156: {
					Animation anim = (Animation) resolveReference(args[0]);
					if (anim != null)
						anim.nextFrame();
					break;
				}
				case 157: {
					Animation anim = (Animation) resolveReference(args[0]);
					Graphics g = (Graphics) resolveReference(args[1]);
					g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
					if (anim != null)
						anim.draw(g);
					break;
				}
				case 158: {
					Animation anim = (Animation) resolveReference(args[0]);
					if (anim != null)
						anim.setPosition(args[1], args[2]);
					break;
				}
				case 159: {
					Animation anim = (Animation) resolveReference(args[0]);
					if (anim != null)
						anim.setSequence(args[1]);
					break;
				}
				case 256:
					MapManager.loadResources(
							(byte[]) resolveReference(args[0]));
					break;
				case 258:
					MapManager.mapReady = false;
					MapManager.paused = false;
					break;
				case 259:
					return AppConfig.player.mapKey;
				case 260:
					return AppConfig.player.x;
				case 261:
					return AppConfig.player.y;
				case 262:
					return MapManager.mapGroup;
				case 263:
					return MapManager.mapKey;
				case 264:
					int playerId = args[0];
					if (playerId == -1) {
						return AppConfig.party.hasSelection()
								? AppConfig.player.role
								: -1;
					}
					PlayerState netPlayer = MapManager.findNetPlayer(playerId);
					if (netPlayer != null)
						return netPlayer.role;
					return -1;
				case 265:
					int playerId2 = args[0];
					if (playerId2 == -1) {
						if (AppConfig.party.hasSelection())
							return AppConfig.player == AppConfig.party.selected ? 1 : 2;
						return 0;
					}
					PlayerState netPlayer2 = MapManager.findNetPlayer(playerId2);
					return (netPlayer2 != null) ? ((netPlayer2.direction == 1) ? 1 : 2) : 0;
				case 266: {
					int mapIdx = args[0];
					if (mapIdx == -1)
						mapIdx = AppConfig.player.mapKey & 0xF;
					MapManager.loadMap(mapIdx);
					break;
				}
				case 267:
					MapManager.mapGroup = (short) args[0];
					break;
				case 268:
					MapManager.mapKey = (short) args[0];
					break;
				case 269:
					return AppConfig.player.experience;
				case 270:
					return AppConfig.player.level;
				case 271:
					return storeObject(AppConfig.player.name);
				case 272:
					AppConfig.player.removeBuff((byte) args[0]);
					break;
				case 273:
					return (args[0] == 0)
							? AppConfig.player.bagSize
							: AppConfig.player.statPoints;
				case 274:
					return (AppConfig.player.targetSprite == null)
							? -1
							: AppConfig.player.targetSprite.unitId;
				case 275:
					if (AppConfig.player.targetSprite instanceof PlayerState)
						return storeObject(((PlayerState) AppConfig.player.targetSprite).description);
					break;
				case 276:
					return storeObject(AppConfig.player.chatMessage);
				case 277: {
					String chatMsg = (String) resolveReference(args[0]);
					if (chatMsg == null)
						chatMsg = "";
					AppConfig.player.chatMessage = new String(chatMsg);
					break;
				}
				case 278: {
					Actor npc = UiDrawer.findEntity(args[0], args[1]);
					if (npc != null) {
						String label = (String) resolveReference(args[2]);
						npc.leftLabel = new String(label);
					}
					break;
				}
				case 279:
					return AppConfig.player.gender;
				case 280:
					return AppConfig.player.jobClass;
				case 281: {
					PlayerState state = MapManager.findNetPlayer(args[0]);
					if (state != null)
						return state.playerLevel;
					return 1;
				}
				case 282:
					return AppConfig.player.pets.size();
				case 283: {
					Pet pet = (Pet) resolveReference(args[0]);
					if (pet != null)
						return pet.unitId;
					break;
				}
				case 284:
					try {
						return storeObject(AppConfig.player.findPetById(args[0]).nickname);
					} catch (Exception e) {
						break;
					}
				case 285:
					return AppConfig.player.findPetById(args[0]).sex;
				case 286: {
					return AppConfig.player.findPetById(args[0]).getAttr((byte) args[1]);
				}
				case 287:
					return storeObject(AppConfig.player.getPetIds());
				case 288:
					return AppConfig.player.findPetById(args[0]).fusionCount;
				case 289: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null)
						return pet.inBattle ? 1 : 0;
					return 0;
				}
				case 290: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null)
						return pet.locked ? 1 : 0;
					return 0;
				}
				case 291:
					return AppConfig.player.setEquipped(args[0], args[1], args[2]) ? 1 : 0;
				case 292: {
					Pet pet = AppConfig.player.findPetById(args[1]);
					if (pet != null)
						UiDrawer.drawPetSprite(pet, (Graphics) resolveReference(args[0]), args[2], args[3]);
					break;
				}
				case 293: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null)
						return pet.growth;
					break;
				}
				case 294: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null)
						return pet.baseId;
					break;
				}
				case 295:
					return BattleController.battleFlag;
				case 296: {
					byte[] data = (byte[]) resolveReference(args[0]);
					Pet pet = new Pet();
					pet.load(new DataInputStream(new ByteArrayInputStream(data)));
					return storeObject(pet);
				}
				case 297: {
					Pet pet = BattleController.findUnit(args[0]);
					if (pet != null)
						return pet.flags;
					break;
				}
				case 298:
					AppConfig.debugMode = (args[0] == 1);
					break;
				case 299:
					return storeObject(AppConfig.player.getListedPlayerIds());
				case 300: {
					SortKey group = AppConfig.player.findListedPlayer(args[0]);
					if (group != null)
						return storeObject(group.name);
					return 0;
				}
				case 301: {
					SortKey group = AppConfig.player.findListedPlayer(args[0]);
					if (group != null)
						return group.gender;
					return 0;
				}
				case 302: {
					SortKey group = AppConfig.player.findListedPlayer(args[0]);
					if (group != null)
						return group.onlineState;
					return 0;
				}
				case 303:
					return storeObject(ChatLog.fromPacket((Packet) resolveReference(args[0])));
				case 304: {
					int id = args[0];
					int type = args[1];
					Graphics g = (Graphics) resolveReference(args[2]);
					int x = args[3];
					int y = args[4];
					Actor actor = UiDrawer.findEntity(id, type);
					if (actor != null)
						actor.drawAt(g, x, y);
					break;
				}
				case 305:
					BattleController.enter(MapManager.findNpc(args[0]));
					break;
				case 306: {
					if (BattleController.battleNpc != null)
						return BattleController.battleNpc.unitId;
					return -1;
				}
				case 307:
					BattleController.exitBattle();
					break;
				case 308:
					BattleController.readState((Packet) resolveReference(args[0]));
					break;
				case 309: {
					BattleController.initPlayerUnits(args[0], (int[]) resolveReference(args[1]), resolveStringArray(args[2]), (int[]) resolveReference(args[3]), (int[]) resolveReference(args[4]), (int[]) resolveReference(args[5]), (int[]) resolveReference(args[6]), (int[]) resolveReference(args[7]), (byte[]) resolveReference(args[8]), (int[]) resolveReference(args[9]));
					break;
				}
				case 311:
					return storeObject(BattleAction.read((byte[]) resolveReference(args[0])));
				case 313:
					((BattleAction) resolveReference(args[0])).tick(args[1]);
					break;
				case 314:
					((BattleAction) resolveReference(args[0])).paint((Graphics) resolveReference(args[1]));
					break;
				case 315: {
					BattleAction action = (BattleAction) resolveReference(args[0]);
					if (action != null)
						return action.finished ? 1 : 0;
					return 0;
				}
				case 316: {
					BattleAction action = (BattleAction) resolveReference(args[0]);
					if (action != null)
						return action.started ? 1 : 0;
					return 0;
				}
				case 317:
					return BattleController.battleMode;
				case 318:
					return BattleController.battleLevel;
				case 319:
					return storeObject(BattleController.enemyIds);
				case 320:
					return storeObject(BattleController.playerIds);
				case 321:
					return BattleController.isOwnedByPlayer(args[0]) ? 1 : 0;
				case 322:
					BattleController.setBattleState(args[0], (short) args[1]);
					break;
				case 323:
					return storeObject(AppConfig.deviceModel);
				case 324:
					return AppConfig.player.lastMapId;
				case 325:
					return MapManager.progress;
				case 326: {
					int x = args[0];
					int y = args[1];
					int type = args[2];
					if (type == -1) {
						MapManager.progress = 0;
					} else if (type == 1) {
						MapManager.advanceProgress(y);
					} else {
						MapManager.setProgressTo(x, y);
					}
					break;
				}
				case 327: {
					Actor npc = UiDrawer.findEntity(args[0], args[1]);
					if (npc != null)
						npc.anim.reset();
					break;
				}
				case 328: {
					Pet pet = BattleController.findUnit(args[0]);
					if (pet != null)
						pet.setFlags(args[1]);
					break;
				}
				case 329: {
					Pet pet = BattleController.findUnit(args[0]);
					if (pet != null)
						pet.clearFlag(args[1]);
					break;
				}
				case 330:
					return GameView.addPack((byte[]) resolveReference(args[0])) ? 1 : 0;
				case 331:
					GameView.clearPacks();
					break;
				case 332:
					return storeObject(loadRecordBytes((String) resolveReference(args[0])));
				case 333:
					UiDrawer.loadUiData();
					break;
				case 334: {
					int id = args[0];
					int type = args[1];
					int dx = args[2];
					int dy = args[3];
					boolean absolute = (args[4] == 1);
					Actor actor = UiDrawer.findEntity(id, type);
					if (actor != null) {
						if (absolute) {
							actor.setPosition(dx, dy);
						} else {
							actor.step(dx, dy);
						}
					}
					break;
				}
				case 335: {
					int id = args[0];
					int type = args[1];
					int cx = args[2];
					int cy = args[3];
					Actor actor = UiDrawer.findEntity(id, type);
					if (actor != null) {
						int halfW = actor.getSpriteWidth() / 2;
						actor.setPosition(cx - halfW, cy);
					}
					break;
				}
				case 336: {
					Actor actor = UiDrawer.findEntity(args[0], args[1]);
					if (actor != null) {
						if (actor.frozen)
							return actor.x;
						return actor.x - MapManager.cameraX;
					}
					break;
				}
				case 337: {
					Actor actor = UiDrawer.findEntity(args[0], args[1]);
					if (actor != null) {
						if (actor.frozen)
							return actor.y;
						return actor.y - MapManager.getScrollY();
					}
					break;
				}
				case 338:
					MapManager.moveCamera(args[0]);
					MapManager.paused = true;
					break;
				case 339: {
					String text = (String) resolveReference(args[0]);
					int mode = args[1];
					Actor actor = UiDrawer.findEntity(args[2], args[3]);
					if (actor != null)
						actor.say(text, (byte) mode, true);
					break;
				}
				case 340: {
					String text = (String) resolveReference(args[0]);
					Actor actor = UiDrawer.findEntity(args[1], args[2]);
					if (actor != null)
						actor.leftLabel = text;
					break;
				}
				case 341: {
					Actor actor = UiDrawer.findEntity(args[0], args[1]);
					if (actor != null && actor.anim.getSequence() != args[2]) {
						actor.anim.setSequence(args[2]);
						actor.anim.setFrame(args[3]);
					}
					break;
				}
				case 342: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null)
						return storeObject(pet.getSkillIdsOfType(args[1]));
					break;
				}
				case 343: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null) {
						SkillInfo skill = pet.findSkill(args[1]);
						if (skill != null)
							return storeObject(skill.name);
					}
					break;
				}
				case 344: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null) {
						SkillInfo skill = pet.findSkill(args[1]);
						if (skill != null)
							return skill.manaCost;
					}
					break;
				}
				case 345: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null) {
						SkillInfo skill = pet.findSkill(args[1]);
						if (skill != null)
							return skill.level;
					}
					break;
				}
				case 346: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null) {
						SkillInfo skill = pet.findSkill(args[1]);
						if (skill != null)
							return skill.subType;
					}
					break;
				}
				case 347: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null) {
						SkillInfo skill = pet.findSkill(args[1]);
						if (skill != null)
							return skill.type;
					}
					break;
				}
				case 348: {
					for (int i = 0; i < MapManager.items.length; i++) {
						Pet actor = MapManager.items[i];
						if (actor.unitId == args[0]) {
							int[] counters = collectBlocks(-6);
							if (counters.length > 0) {
								actor.happyTimer = 0;
								actor.happiness = ConnectTask.randomInt(4, 9);
								ItemInfo item = AppConfig.player.findBagItem(counters[0]);
								item.kindId--;
								if (item.kindId == 0)
									AppConfig.player.removeBagItem(item.itemId);
							}
							break;
						}
					}
					break;
				}
				case 349: {
					UiDrawer.drawMoney((Graphics) resolveReference(args[0]), args[1], args[2], args[3], args[4], args[5]);
					break;
				}
				case 350:
					screen.open((args[0] == 1), (args[1] == 1), args[2], (args[3] == 1));
					break;
				case 351:
					screen.setBounds(args[0], args[1], args[2], args[3]);
					break;
				case 352:
					screen.setMargins(args[0], args[1], (args[2] == 1));
					break;
				case 358:
					screen.dispose();
					break;
				case 362: {
					if (args[1] != 0 && screen != null)
						screen.dispose();
					UiManager.loadUi((String) resolveReference(args[0]));
					break;
				}
				case 369: {
					UiDrawer.drawCornerBrackets((Graphics) resolveReference(args[0]), args[1], args[2], args[3]);
					break;
				}
				case 370: {
					UiDrawer.drawArrowLabel((Graphics) resolveReference(args[0]), args[1], args[2], args[3],
							(String) resolveReference(args[4]));
					break;
				}
				case 373:
					return storeObject(screen.getBounds());
				case 374:
					screen.setVisible(args[0] == 1);
					break;
				case 375:
					screen.setDrawBackground(args[0] == 1);
					break;
				case 377:
					screen.setFocused(args[0] == 1);
					break;
				case 379:
					UiManager.closeUi();
					break;
				case 381:
					requestStop();
					break;
				case 382:
					setResult(args[0]);
					break;
				case 383:
					if (screen != null)
						screen.setMenu((String) resolveReference(args[0]),
								args[1], (String) resolveReference(args[2]), args[3],
								(args[4] == 1), (args[5] == 1));
					break;
				case 384:
					if (screen != null)
						screen.setMenuItems((String) resolveReference(args[0]),
								args[1],
								(String) resolveReference(args[2]),
								(byte) args[3],
								resolveStringArray(args[4]),
								(args[5] == 1));
					break;
				case 385:
					if (screen != null)
						return screen.menuChoice;
					break;
				case 386:
					if (screen != null)
						screen.clearMenu();
					break;
				case 387:
					screen.resizeMenu(args[0], args[1]);
					break;
				case 388:
					return storeObject(UiDrawer.uiImages);

				case 392:
					screen.setShowBackground(args[0] == 1);
					break;
				case 393: {
					UiDrawer.drawTextAligned((String) resolveReference(args[1]),
							(Graphics) resolveReference(args[0]),
							args[2], args[3], args[4], args[5], args[6]);
					break;
				}
				case 394: {
					UiDrawer.drawStyledText((Graphics) resolveReference(args[0]),
							(String) resolveReference(args[1]),
							args[2], args[3], args[4], args[5]);
					break;
				}
				case 395:
					screen.setClipped((args[0] == 1));
					break;
				case 396: {
					UiDrawer.drawTitledPanel((Graphics) resolveReference(args[0]),
							(String) resolveReference(args[1]),
							args[2], args[3], args[4],
							(args[5] == 1), (args[6] == 1),
							Graphics.HCENTER, 20);
					break;
				}
				case 398: {
					ListMenu menu = new ListMenu(
							(String) resolveReference(args[0]), (args[4] == 1));
					screen.overlay = menu;
					menu.setViewport(screen);
					menu.scrollTo(args[1]);
					menu.setRows(args[2]);
					menu.setColumns(args[3]);
					return storeObject(menu);
				}
				case 399: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					String name = (String) resolveReference(args[1]);
					String text = (String) resolveReference(args[2]);
					TextInputScreen input = new TextInputScreen(name, menu, args[4], args[5]);
					if ((args[5] & 16777216) != 0) {
						input.setItemState(new ItemState(args[3], false, false));
					} else {
						input.setItemState(new ItemState(args[3], true, false));
					}
					input.setName(name);
					input.setText(text);
					return storeObject(input);
				}
				case 400: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					String name = (String) resolveReference(args[1]);
					String label = (String) resolveReference(args[2]);
					CheckBox checkBox = new CheckBox(name, menu, args[4]);
					boolean flagUnset = ((args[4] & 16777216) == 0);
					checkBox.setItemState(new ItemState(args[3], flagUnset, false));
					checkBox.setName(name);
					checkBox.setLabel(label);
					menu.layout();
					return storeObject(checkBox);
				}
				case 401: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					String name = (String) resolveReference(args[1]);
					String lbl = (String) resolveReference(args[2]);
					TextButton btn = new TextButton(name, menu, 0);
					if (name.equals("icon")) {
						btn.setName(name);
						btn.setIconId(Integer.parseInt(lbl));
					} else {
						btn.setName(name);
						btn.setText(lbl);
					}
					btn.setItemState(new ItemState(args[3], (args[4] == 1), false));
					break;
				}
				case 403: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					if (menu != null) {
						screen.overlay = menu;
						menu.setViewport(screen);
					}
					break;
				}
				case 404:
					screen.overlay = null;
					break;
				case 405: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					if (menu != null)
						menu.paint((Graphics) resolveReference(args[1]), 0, 0);
					break;
				}
				case 406: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					if (menu != null)
						return menu.getSelectedCount();
					return 0;
				}
				case 407: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					Widget item = (Widget) resolveReference(args[1]);
					if (menu != null) {
						if (item == menu.getSelected())
							return 1;
						return 0;
					}
					return 0;
				}
				case 408: {
					TextInputScreen input = (TextInputScreen) resolveReference(args[0]);
					if (input != null)
						return storeObject(input.getText());
					return 0;
				}
				case 409: {
					TextInputScreen input = (TextInputScreen) resolveReference(args[0]);
					if (input != null)
						input.setText(new String((String) resolveReference(args[1])));
					break;
				}
				case 410: {
					TextInputScreen input = (TextInputScreen) resolveReference(args[0]);
					if (input != null)
						input.addCandidate(new String((String) resolveReference(args[1])));
					break;
				}
				case 411: {
					CheckBox checkBox = (CheckBox) resolveReference(args[0]);
					if (checkBox == null)
						return 0;
					return checkBox.isChecked() ? 1 : 0;
				}
				case 412: {
					CheckBox checkBox = (CheckBox) resolveReference(args[0]);
					if (checkBox == null)
						return 0;
					return checkBox.consumeChanged() ? 1 : 0;
				}
				case 414: {
					ItemInfo item = AppConfig.player.findBagItem(args[0]);
					if (item != null)
						return storeObject(item);
					break;
				}
				case 415:
					return storeObject(collectBlocks(args[0]));
				case 512: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.kindId;
					return 0;
				}
				case 513: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.colorIndex;
					return 0;
				}
				case 514: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.itemId;
					return 0;
				}
				case 515: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.isQuestItem() ? 1 : 0;
					return 0;
				}
				case 516: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.isTradable() ? 1 : 0;
					return 0;
				}
				case 517: {
					Vector list = new Vector();
					for (int j = 0; j < AppConfig.player.bagItems.size(); j++) {
						ItemInfo item = (ItemInfo) AppConfig.player.bagItems.elementAt(j);
						if (item.isQuestItem())
							list.addElement(item);
					}
					return storeObject(list);
				}
				case 518: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.isBindable() ? 1 : 0;
					return 0;
				}
				case 519: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.getSlotType();
					return 0;
				}
				case 520: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.isEquipable() ? 1 : 0;
					return 0;
				}
				case 521: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.isSellable() ? 1 : 0;
					return 0;
				}
				case 522: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return storeObject(item.name);
					break;
				}
				case 523: {
					ItemInfo item = AppConfig.player.findBagItem(args[1]);
					if (item != null)
						item.drawIcon((Graphics) resolveReference(args[0]), args[2], args[3], args[4]);
					break;
				}
				case 524: {
					int x = args[1];
					int y = args[2] - 1;
					UiDrawer.drawCornerFrame((Graphics) resolveReference(args[0]), x, y, args[3], args[4], args[5]);
					break;
				}
				case 525: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return storeObject(item.description);
					return 0;
				}
				case 526: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.isWearable() ? 1 : 0;
					return 0;
				}
				case 527: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.isConsumable() ? 1 : 0;
					return 0;
				}
				case 528:
					return UiDrawer.getRarityColor(args[0]);
				case 529:
					MapManager.mailCount = args[0];
					break;
				case 530: {
					Object parent = resolveReference(args[1]);
					return storeObject(new Menu((String) resolveReference(args[0]), (Menu) parent, resolveStringArray(args[2]), resolveStringArray(args[3]), args[4]));
				}
				case 531: {
					RowItem row = (RowItem) resolveReference(args[1]);
					if (row != null)
						row.paint((Graphics) resolveReference(args[0]));
					break;
				}
				case 532: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null)
						row.tick();
					break;
				}
				case 533: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null)
						return row.getSelection();
					break;
				}
				case 534: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null)
						row.markLoaded();
					break;
				}
				case 535:
					return ((RowItem) resolveReference(args[0])).isReady() ? 1 : 0;
				case 536:
					((RowItem) resolveReference(args[0])).refresh();
					break;
				case 537:
					return storeObject(new StatusPanel(args[0], (String) resolveReference(args[1]), resolveStringArray(args[2]), resolveStringArray(args[3])));
				case 538:
					return storeObject(new OptionDialog(args[0], (String) resolveReference(args[1]), null, null, resolveStringArray(args[2]), (int[]) resolveReference(args[3]), args[4]));
				case 539: {
					OptionDialog dialog = (OptionDialog) resolveReference(args[0]);
					if (dialog != null) {
						dialog.addCell((String) resolveReference(args[1]), resolveStringArray(args[2]), args[3], (int[]) resolveReference(args[4]), null);
					}
					break;
				}
				case 540: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null)
						row.setFlags((boolean[]) resolveReference(args[1]));
					break;
				}
				case 541:
					return storeObject(new MenuScreen(args[0], (String) resolveReference(args[1])));
				case 543: {
					MenuScreen menuScreen = (MenuScreen) resolveReference(args[0]);
					if (menuScreen != null) {
						menuScreen.addItem(args[1], args[2], args[3], (String) resolveReference(args[4]), args[5], args[6], args[7], args[8]);
					}
					break;
				}
				case 544: {
					MenuScreen menuScreen = (MenuScreen) resolveReference(args[0]);
					if (menuScreen != null) {
						menuScreen.layoutItems();
					}
					break;
				}
				case 545: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null) {
						row.removeRow(args[1]);
					}
					break;
				}
				case 546: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null) {
						row.setLabels((String) resolveReference(args[1]), (String) resolveReference(args[2]));
					}
					break;
				}
				case 547: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null) {
						row.onEnter();
					}
					break;
				}
				case 548: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null) {
						return row.getCleared() ? 1 : 0;
					}
					break;
				}
				case 549: {
					((Menu) resolveReference(args[0])).setItemEnabled(args[1], args[2] == 1);
					break;
				}
				case 550: {
					Object[] objs = (Object[]) resolveReference(args[0]);
					PetPanel p;
					if (objs == null) {
						p = new PetPanel();
					} else {
						p = new PetPanel(objs);
					}
					int tab = args[1];
					int petChoice = args[2];
					if (petChoice >= 0) {
						p.selectPet(petChoice);
					} else {
						p.selectPetByType(-petChoice);
					}
					p.selectTab(tab);
					return storeObject(p);
				}
				case 551: {
					RowItem row = (RowItem) resolveReference(args[0]);
					if (row != null)
						return row.getLoaded() ? 1 : 0;
					break;
				}
				case 552:
					return storeObject(new OptionDialog(args[0], (String) resolveReference(args[1]), resolveStringArray(args[4]), (int[]) resolveReference(args[5]), resolveStringArray(args[2]), (int[]) resolveReference(args[3]), args[6]));
				case 553: {
					OptionDialog dialog = (OptionDialog) resolveReference(args[0]);
					if (dialog != null) {
						return dialog.getOptionSelection();
					}
					break;
				}
				case 554: {
					Object[] objs = (Object[]) resolveReference(args[0]);
					if (objs == null) // null: the player's own pets, as native 550
						AppConfig.player.pets.copyInto(objs = new Object[AppConfig.player.pets.size()]);
					Pet[] pets = new Pet[objs.length];
					System.arraycopy(objs, 0, pets, 0, pets.length);
					return storeObject(new MatingScreen(pets, args[1], (String) resolveReference(args[2])));
				}
				case 555: {
					MatingScreen mating = (MatingScreen) resolveReference(args[0]);
					if (mating != null) {
						return storeObject(mating.getSelectedPetIds());
					}
					break;
				}
				case 556: {
					MatingScreen mating = (MatingScreen) resolveReference(args[0]);
					Object[] objs = (Object[]) resolveReference(args[1]);
					if (objs == null)
						AppConfig.player.pets.copyInto(objs = new Object[AppConfig.player.pets.size()]);
					Pet[] pets = new Pet[objs.length];
					System.arraycopy(objs, 0, pets, 0, pets.length);
					mating.setPets(pets);
					break;
				}
				case 557: {
					((MatingScreen) resolveReference(args[0])).clearSelections();
					break;
				}
				case 558:
					if (args[0] < UiDrawer.colorPalette.length) {
						return UiDrawer.colorPalette[args[0]];
					}
					return UiDrawer.colorPalette[0];
				case 559: {
					OptionDialog dialog = (OptionDialog) resolveReference(args[0]);
					if (dialog != null) {
						dialog.addCell(
								(String) resolveReference(args[1]),
								resolveStringArray(args[2]),
								args[3],
								(int[]) resolveReference(args[4]),
								(int[]) resolveReference(args[5])
						);
					}
					break;
				}
				case 560:
					return MapManager.screenYOffset;
				case 561: {
					Npc.talkingNpc = null;
					Npc.talking = false;
					break;
				}
				case 562: {
					Npc.talking = (args[0] == 1);
					break;
				}
				case 563: {
					PackageSaver.state = 0;
					break;
				}
				case 564: {
					return PackageSaver.state;
				}
				case 565: {
					byte[] data = (byte[]) resolveReference(args[0]);
					short page = (short) args[1];
					short size = (short) args[2];
					new PackageSaver(data, page, size);
					break;
				}
				case 566: {
					Pet pet = AppConfig.player.findPetById(args[0]);
					if (pet != null) {
						SkillInfo skill = pet.findSkill(args[1]);
						if (skill != null) {
							return skill.quality;
						}
					}
					break;
				}
				case 567: {
					OptionDialog dialog = (OptionDialog) resolveReference(args[0]);
					if (dialog != null) {
						dialog.setNumber(args[1]);
					}
					break;
				}
				case 568:
					MapManager.mapReady = (args[0] == 1);
					break;
				case 569: {
					MapNpc npc = MapManager.findPortal(args[0]);
					if (npc != null) {
						return storeObject(npc.talkText);
					}
					return storeObject("");
				}
				case 570:
					return GameView.showMessages ? 1 : 0;
				case 571: {
					MatingScreen mating = (MatingScreen) resolveReference(args[0]);
					if (mating != null) {
						if (args[1] == 1) {
							mating.startAnimation();
						} else {
							mating.resetMating();
						}
					}
					break;
				}
				case 572: {
					return storeObject(ChatLog.getMessages());
				}
				case 573: {
					return storeObject(new CharacterSelectScreen());
				}
				case 574: {
					CharacterSelectScreen select = (CharacterSelectScreen) resolveReference(args[0]);
					if (select != null) {
						select.addCharacter(
								(String) resolveReference(args[1]),
								(byte) args[2],
								(String) resolveReference(args[3]),
								(byte) args[4]);
					}
					break;
				}
				case 575: {
					CharacterSelectScreen select = (CharacterSelectScreen) resolveReference(args[0]);
					if (select != null) {
						return select.getSelectedIndex();
					}
					break;
				}
				case 576: {
					CharacterSelectScreen select = (CharacterSelectScreen) resolveReference(args[0]);
					if (select != null) {
						select.setMode((byte) args[1]);
					}
					break;
				}
				case 577: {
					CharacterSelectScreen select = (CharacterSelectScreen) resolveReference(args[0]);
					if (select != null) {
						select.setNewName((String) resolveReference(args[1]));
					}
					break;
				}
				case 578: {
					CharacterSelectScreen select = (CharacterSelectScreen) resolveReference(args[0]);
					if (select != null) {
						select.setSelectedIndex(args[1]);
					}
					break;
				}
				case 579: {
					return MapManager.readPackageVersion(args[0]);
				}
				case 580: {
					MapNpc npc = MapManager.findPortal(args[0]);
					if (npc != null) {
						return npc.facing;
					}
					return -1;
				}
				case 581: {
					CharacterSelectScreen select = (CharacterSelectScreen) resolveReference(args[0]);
					if (select != null) {
						return select.getNewGender();
					}
					break;
				}
				case 582: {
					ListMenu menu = (ListMenu) resolveReference(args[0]);
					if (menu != null) {
						menu.addMessage((String) resolveReference(args[1]));
					}
					break;
				}
				case 583: {
					GameView.loadResource((String) resolveReference(args[0]), args[1], (args[2] == 1));
					break;
				}
				case 584: {
					return UiManager.getScreen().close();
				}
				case 585: {
					return GameView.hasFileSystem() ? 1 : 0;
				}
				case 586: {
					new ChatForm("\u804a\u5929");
					ChatForm.show();
					break;
				}
				case 587: {
					String name = (String) resolveReference(args[0]);
					if (name.equals("") || name.equals(AppConfig.player.name))
						break;
					if (ChatForm.contacts.contains(name))
						ChatForm.contacts.removeElement(name);
					ChatForm.contacts.insertElementAt(name, 0);
					if (args[1] == 1)
						ChatForm.setPrivateTarget(name);
					break;
				}
				case 588: {
					if (screen != null) {
						screen.setMenu((String) resolveReference(args[0]),
								args[1], (String) resolveReference(args[2]), args[3],
								(args[4] == 1), (args[5] == 1));
						screen.showMenu();
					}
					break;
				}
				case 589: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null) {
						return item.duration;
					}
					break;
				}
				case 590: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					String extraText = (String) resolveReference(args[1]);
					if (item != null) {
						item.description = extraText;
					}
					break;
				}
				case 607: {
					ItemInfo item = AppConfig.player.findBagItem(args[0]);
					if (item != null) {
						return item.slotCount;
					}
					break;
				}
				case 608: {
					ItemInfo item = AppConfig.player.findBagItem(args[0]);
					if (item != null) {
						item.slotCount = args[1];
					}
					break;
				}
				case 609: {
					return storeObject(new StoneInsertPanel(args[0], args[1], (String) resolveReference(args[2])));
				}
				case 610: {
					StoneInsertPanel panel = (StoneInsertPanel) resolveReference(args[0]);
					if (panel != null) {
						panel.setRightStone(args[1]);
					}
					break;
				}
				case 611: {
					StoneInsertPanel panel = (StoneInsertPanel) resolveReference(args[0]);
					if (panel != null) {
						panel.setLeftStone(args[1]);
					}
					break;
				}
				case 612: {
					StoneInsertPanel panel = (StoneInsertPanel) resolveReference(args[0]);
					if (panel != null) {
						return panel.getLeftLevel();
					}
					break;
				}
				case 613: {
					StoneInsertPanel panel = (StoneInsertPanel) resolveReference(args[0]);
					if (panel != null) {
						return panel.getRightLevel();
					}
					break;
				}
				case 614: {
					RowItem.drawBubbleDefault((Graphics) resolveReference(args[0]),
							args[1], args[2], args[3], args[4],
							UiDrawer.colorPalette[16],
							UiDrawer.colorPalette[20],
							args[5], args[6]);
					break;
				}
				case 615: {
					return storeObject(new ProfileScreen());
				}
				case 616: {
					StoneInsertPanel panel = (StoneInsertPanel) resolveReference(args[0]);
					if (panel != null) {
						panel.onEnter();
					}
					break;
				}
				case 617: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null) {
						return item.iconFrames;
					}
					break;
				}
				case 618: {
					return storeObject(new NetPlayerPanel(args[0]));
				}
				case 619: {
					BattleController.autoBattle = (byte) args[0];
					break;
				}
				case 620: {
					return BattleController.autoBattle;
				}
				case 621: {
					RowItem.drawInsetBox((Graphics) resolveReference(args[0]),
							args[1], args[2], args[3], args[4],
							(args[5] == 1));
					break;
				}
				case 622: {
					return AppConfig.player.energy;
				}
				case 623: {
					Pet pet = BattleController.findUnit(args[0]);
					if (pet != null) {
						return pet.getAttr((byte) args[1]);
					}
					break;
				}
				case 624: {
					if (BattleController.battleMode != -1) {
						return BattleController.battleRules;
					}
					break;
				}
				case 625: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null)
						return item.requiredLevel;
					return 0;
				}
				case 626:
					if (ConnectTask.forumUrl == null) {
						return storeObject("");
					}
					return storeObject(ConnectTask.forumUrl);
				case 627:
					if (ConnectTask.zoneName == null) {
						return storeObject("");
					}
					return storeObject(ConnectTask.zoneName);
				case 628:
					return storeObject(ConnectTask.contactInfo);
				case 629:
					RowItem.drawTextBlock((Graphics) resolveReference(args[0]),
							(String) resolveReference(args[1]),
							args[2], args[3]);
					break;
				case 630: {
					MatingScreen mating = (MatingScreen) resolveReference(args[0]);
					return mating == null ? 0 : mating.getSelectedRecipeId();
				}
				case 631: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null) {
						return storeObject(item.extraText);
					}
					return storeObject("");
				}
				case 632:
					return AppConfig.player.isBagOverfull() ? 1 : 0;
				case 633: {
					Pet pet = BattleController.findUnit(args[0]);
					if (pet != null) {
						return pet.visible ? 1 : 0;
					}
					break;
				}
				case 634: {
					Object assigned = resolveReference(args[3]);
					String[] labels = resolveStringArray(args[4]);
					int[] values = (int[]) resolveReference(args[5]);
					return storeObject(new OptionDialog(args[0], (String) resolveReference(args[1]),
							labels, values, (Object[]) assigned, args[2], args[6], args[7], args[8]));
				}
				case 635: {
					DataInputStream dis = (DataInputStream) resolveReference(args[0]);
					ItemInfo item = new ItemInfo();
					item.readFrom(dis);
					return storeObject(item);
				}
				case 636: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null) {
						return storeObject(item.extraText);
					}
					return 0;
				}
				case 637: {
					Object[] objs = (Object[]) resolveReference(args[2]);
					OptionDialog dialog = (OptionDialog) resolveReference(args[0]);
					if (dialog != null) {
						Vector list = new Vector();
						if (objs != null) {
							for (int i = 0; i < objs.length; i++) {
								list.addElement(objs[i]);
							}
						}
						dialog.setItems(args[1], list);
					}
					break;
				}
				case 638: {
					ItemInfo item = (ItemInfo) resolveReference(args[0]);
					if (item != null) {
						return item.useType;
					}
					break;
				}
				case 639:
					if (args[0] == 0) {
						AppConfig.player.sortBagItems();
					} else {
						AppConfig.player.sortBuffs();
					}
					break;
				case 640:
					if (args[0] == 0) {
						return AppConfig.player.bagItems.size();
					}
					return AppConfig.player.buffs.size();
				case 641: {
					ItemInfo item = AppConfig.player.findBuff(args[0]);
					if (item != null) {
						return storeObject(item);
					}
					break;
				}
				case 642: {
					Notice.add((String) resolveReference(args[0]),
							(String) resolveReference(args[1]),
							args[2], args[3]);
					break;
				}
				case 643:
					return storeObject(AppConfig.player.getTaskGroupIds());
				case 644: {
					TaskGroup task = AppConfig.player.findTaskGroup(args[0]);
					if (task != null) {
						return storeObject(task);
					}
					break;
				}
				case 645: {
					TaskGroup task = AppConfig.player.findTaskGroup(args[0]);
					if (task != null) {
						return task.reward;
					}
					break;
				}
				case 646: {
					TaskGroup task = AppConfig.player.findTaskGroup(args[0]);
					if (task != null) {
						return storeObject((task.name + ((task.status == 3) ? "(\u5b8c\u6210)" : "")));
					}
					break;
				}
				case 647: {
					TaskGroup task = AppConfig.player.findTaskGroup(args[0]);
					if (task != null) {
						return task.status;
					}
					break;
				}
				case 648: {
					TaskGroup task = AppConfig.player.findTaskGroup(args[0]);
					if (task != null) {
						return storeObject(TaskGroup.TYPE_NAMES[task.taskType]);
					}
					break;
				}
				case 649: {
					TaskGroup task = AppConfig.player.findTaskGroup(args[0]);
					if (task != null) {
						return storeObject(task.toBytes());
					}
					break;
				}
				case 650: {
					return storeObject(AppConfig.player.getTierRow(args[0]));
				}
				case 651: {
					return storeObject(new PetPanel((Pet) resolveReference(args[0]), (args[1] == 1)));
				}
				case 652: {
					OptionDialog dialog = (OptionDialog) resolveReference(args[0]);
					if (dialog != null) {
						dialog.setLabels(resolveStringArray(args[1]));
					}
					break;
				}
				case 653: {
					OptionDialog dialog = (OptionDialog) resolveReference(args[0]);
					if (dialog != null) {
						dialog.toggleMark();
					}
					break;
				}
				case 654: {
					return storeObject(new int[]{-1, -1});
				}
				case 655: {
					Actor actor = UiDrawer.findEntity(args[0], args[1]);
					if (actor != null) {
						return actor.getSpriteWidth();
					}
					break;
				}
				case 656:
					return storeObject(new int[]{-1, -1, -1, -1});
				case 657: {
					return storeObject(new PagedText((String) resolveReference(args[0]), args[1], args[2]));
				}
				case 658: {
					PagedText text = (PagedText) resolveReference(args[0]);
					if (text != null) {
						return text.getLineCount();
					}
					break;
				}
				case 659: {
					Graphics g = (Graphics) resolveReference(args[0]);
					PagedText text = (PagedText) resolveReference(args[1]);
					if (g != null && text != null) {
						text.paintHighlighted(g, args[2], args[3], args[4], args[5]);
					}
					break;
				}
				case 660: {
					RowItem.drawRoundedBox((Graphics) resolveReference(args[0]),
							args[1], args[2], args[3], args[4],
							UiDrawer.colorPalette[14],
							UiDrawer.colorPalette[18]);
					break;
				}
				case 661: {
					Calendar date = Calendar.getInstance();
					return storeObject(date.get(Calendar.YEAR) + "" + (date.get(Calendar.MONTH) + 1));
				}
				case 662: {
					return storeObject(GameView.encodeResourceVersions());
				}
				case 663: {
					byte[] resBytes = (byte[]) resolveReference(args[0]);
					ResourceArchive arch = new ResourceArchive(resBytes);
					if (GameView.overridePack == null) {
						GameView.overridePack = arch;
					} else {
						GameView.overridePack.merge(arch);
					}
					break;
				}
				case 664: // hint over the map until OK or a soft key (GameView.tick)
					Hint.current = "".equals(resolveReference(args[0])) ? null : (String) resolveReference(args[0]);
					break;
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
		return 0;
	}

	protected Object createPlayer(String path) {
		try {
			byte[] data = GameView.loadResource(path, false);
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.prefetch();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	protected void playSound(Object playerObj, int loopCount) {
		try {
			Player player = (Player) playerObj;
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
		}
	}

	protected void closePlayer(Object playerObj) {
		try {
			Player player = (Player) playerObj;
			player.close();
		} catch (Exception e) {
		}
	}

	protected void noop() {
	}

	protected void drawCircle(Graphics g, int cx, int cy, int radius) {
		g.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
	}

	protected void drawText(Graphics g, String text, int x, int y, int anchor) {
		UiDrawer.drawTextBaseline(g, text, x, y, anchor);
	}

	protected void drawRectOrLine(Graphics g, int x, int y, int width, int height) {
		if (height == 1) {
			g.drawLine(x, y, x + width, y);
		} else if (width == 1) {
			g.drawLine(x, y, x, y + height);
		} else {
			g.drawRect(x, y, width, height);
		}
	}

	protected void setClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	protected int lengthOf(Object obj) {
		if (obj instanceof boolean[])
			return ((boolean[]) obj).length;
		if (obj instanceof byte[])
			return ((byte[]) obj).length;
		if (obj instanceof short[])
			return ((short[]) obj).length;
		if (obj instanceof int[])
			return ((int[]) obj).length;
		if (obj instanceof Object[])
			return ((Object[]) obj).length;
		return 1;
	}

	protected byte[] loadRecordBytes(String name) {
		return GameView.loadResource(name, false);
	}

	public static int[] collectBlocks(int filter) {
		Vector result = null;
		if (filter == 0) {
			result = AppConfig.player.bagItems;
		} else if (filter == 500) {
			result = AppConfig.player.buffs;
		} else {
			result = new Vector();
			for (int i = 0; i < AppConfig.player.bagItems.size(); i++) {
				ItemInfo item = (ItemInfo) AppConfig.player.bagItems.elementAt(i);
				if (filter <= 1000) {
					if (filter > 0) {
						if ((item.typeFlags & filter) != 0) {
							result.addElement(item);
						}
					} else if (item.iconFrames == -filter) {
						result.addElement(item);
					}
				} else if ((item.equipFlags & (filter - 1000)) != 0) {
					result.addElement(item);
				}
			}
		}
		int[] ids = new int[result.size()];
		for (int i = 0; i < result.size(); i++) {
			ids[i] = ((ItemInfo) result.elementAt(i)).itemId;
		}
		return ids;
	}

	public void commandAction(Command command, Displayable displayable) {
		commandLabel = command.getLabel();
		ConnectTask.display.setCurrent(ConnectTask.displayable);

		if (isStopRequested()) {
			setResult(1);
		}

	}

	public Object resolveElementAt(Vector v, int i) {

		Object obj = v.elementAt(i);

		if (obj instanceof Integer) {
			return resolveReference(((Integer) obj).intValue());
		} else {
			return obj;
		}

	}

	public static byte[] readRecord(String recordName) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			byte[] ret = re.nextRecord();
			re.destroy();
			return ret;
		} catch (Exception ex) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ex1) {
				}
			}
		}
	}

	public static boolean writeRecord(String recordName, byte[] data) {
		if (recordName.equals("MONSTER_OTHER_SETTING")) {
			MapManager.sideFlags = new byte[data.length];
			System.arraycopy(data, 0, MapManager.sideFlags, 0, data.length);
		}

		if (recordName.equals("MONSTER_DISPLAY_QUANLIT")) {
			MapManager.displayQuality = data[0];
			if (data.length > 1) {
				MapManager.resourceDisabled = data[1];
			}

		}

		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex) {
		}

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordName, true);
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception ex1) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception ey) {
				}
			}

			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (Exception ex) {
			}

			return false;
		}
	}

	public void deleteRecord(String recordName) {
		try {
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex) {
		}
	}

	// Rethrows any throwable unchecked.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
