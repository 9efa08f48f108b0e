/*
 * Builds and parses binary messages made of an 8-byte header followed by fields, each with a type
 * tag. The header holds category, opcode, sub-opcode, a 4-byte big-endian total length and a field
 * count. A sender calls the typed write methods, then finish(), which copies the buffer into data
 * and fills in the header. A receiver builds the packet from a stream or byte slice, then calls
 * the read methods in the same field order, advancing readPos from 8. openConnection rewrites a
 * URL to go through ConnectTask.proxyHost when asked.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Packet{
	public boolean consumed;
	public byte category = 0;
	/**
	 * Fields a received packet does not fill: only the three header bytes and fieldCount are set
	 * by the parsing constructors.
	 */
	public boolean needsAck = true;
	public long sequenceId = 0;
	public byte opcode = -1;
	public byte subOpcode = -1;
	public byte fieldCount = 0;
	public int requestId;
	byte[] header = { 0, 0, 0, 0, 0, 0, 0, 0 };
	ByteArrayOutputStream buffer = null;
	DataOutputStream output = null;
	boolean finished = false;
	/**
	 * Next byte to read in data; 8 skips the header.
	 */
	int readPos = 8;
	public byte[] data;
	public static HttpConnection openConnection(String url,
			boolean useProxy) {
		String proxy;
		if (useProxy)
			proxy = ConnectTask.proxyHost;
		else
			proxy = null;
		HttpConnection connection;
		String target = url;
		String host = null;
		if (proxy != null) {
			int pathStart = url.indexOf('/', 7);
			if (pathStart >= 0) {
				target = url.substring(0, 7) + proxy
						+ url.substring(pathStart);
				host = url.substring(7, pathStart);
			}
		}
		try {
			connection = (HttpConnection) Connector.open(target);
		} catch (Exception e) {
			// Failures give a null connection rather than an exception.
			connection = null;
			e.printStackTrace();
		}
		if (host != null && connection != null) try {
			connection.setRequestProperty(
					"X-Online-Host", host);
		} catch (IOException e) {
		}
		return connection;
	}

	public Packet() {
		try {
			this.buffer = new ByteArrayOutputStream(10);
			this.output = new DataOutputStream(this.buffer);
			// Reserves the 8 header bytes that finish() fills in once the length is known.
			this.output.write(this.header);
		} catch (IOException e) {
		}
	}

	public Packet(byte opcode, byte subOpcode) {
		this();
		this.opcode = opcode;
		this.subOpcode = subOpcode;
	}

	public Packet(byte[] source, int offset, int lengthField) {
		// Only the low 24 bits of the length field count.
		lengthField &= 0xFFFFFF;
		this.data = new byte[lengthField];
		System.arraycopy(source, offset, this.data, 0,
				lengthField);
		this.category = (byte) (int) readUnsigned(this.data, 0, 1);
		this.opcode = (byte) (int) readUnsigned(this.data, 1, 1);
		this.subOpcode = (byte) (int) readUnsigned(this.data, 2, 1);
		// Header parsing requires at least 8 bytes of source from offset.
		this.fieldCount = this.data[7];
	}

	public Packet(DataInputStream in) {
		try {
			this.category = in.readByte();
			this.opcode = in.readByte();
			this.subOpcode = in.readByte();
			int lengthField = in.readInt();
			// The length covers the 7 header bytes already read, so a length of 16 reads 9 more
			// bytes into data[7..15]; a size under 7 makes size - 7 negative.
			int size = lengthField & 0xFFFFFF;
			if ((size < 0) || (size > 100000))
				throw new Exception("Invalid packet: too large segment");
			this.data = new byte[size];
			try {
				in.readFully(this.data, 7,
						size - 7);
			} catch (EOFException e) {
				throw new Exception("数据验证错误!");
			}
			this.fieldCount = this.data[7];
			this.data[0] = this.category;
			this.data[1] = this.opcode;
			this.data[2] = this.subOpcode;
			// Writes the actual array length back, including the masked-off top byte.
			writeUnsigned(this.data.length, this.data, 3, 4);
		} catch (Throwable t) {
			// Rethrows checked exceptions from the checks above unchanged, without declaring them.
			throw Packet.<RuntimeException>sneakyThrow(t);
		}
	}

	public void writeBoolean(boolean value) throws IOException {
		this.output.writeByte(2);
		this.output.writeByte(value ? 1 : 0);
		// The count is a byte: 128 fields wrap to -128, but the same bits reach data[7].
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeByte(byte value) throws IOException {
		this.output.writeByte(1);
		this.output.writeByte(value);
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeInt(int value) throws IOException {
		this.output.writeByte(4);
		this.output.writeByte((byte) (value >> 24));
		this.output.writeByte((byte) (value >> 16));
		this.output.writeByte((byte) (value >> 8));
		this.output.writeByte((byte) value);
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeShort(short value) throws IOException {
		this.output.writeByte(3);
		this.output.writeByte((byte) (value >> 8));
		this.output.writeByte((byte) value);
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeString(String value) throws IOException {
		this.output.writeByte(6);
		this.output.writeUTF(value == null ? "" : value);
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeBooleanArray(boolean[] values)
			throws IOException {
		// Tag 130 is written as its low 8 bits. The count field holds 0..65535, and null is
		// written as an empty array, which the reader returns as a zero-length array.
		this.output.writeByte(130);
		if (values == null) {
			this.output.writeByte(0);
			this.output.writeByte(0);
		} else {
			this.output.writeByte((byte) (values.length >> 8));
			this.output.writeByte((byte) values.length);
			for (int i = 0; i < values.length; i++)
				this.output.writeByte(values[i] ? 1 : 0);
		}
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeBytes(byte[] values) throws IOException {
		// Unlike the other arrays, the count here takes four bytes.
		this.output.writeByte(129);
		if (values == null) {
			this.output.writeByte(0);
			this.output.writeByte(0);
			this.output.writeByte(0);
			this.output.writeByte(0);
		} else {
			this.output.writeByte((byte) (values.length >> 24));
			this.output.writeByte((byte) (values.length >> 16));
			this.output.writeByte((byte) (values.length >> 8));
			this.output.writeByte((byte) values.length);
			for (int i = 0; i < values.length; i++)
				this.output.writeByte(values[i]);
		}
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeIntArray(int[] values) throws IOException {
		this.output.writeByte(132);
		if (values == null) {
			this.output.writeByte(0);
			this.output.writeByte(0);
		} else {
			this.output.writeByte((byte) (values.length >> 8));
			this.output.writeByte((byte) values.length);
			for (int i = 0; i < values.length; i++) {
				this.output.writeByte((byte) (values[i] >> 24));
				this.output.writeByte((byte) (values[i] >> 16));
				this.output.writeByte((byte) (values[i] >> 8));
				this.output.writeByte((byte) values[i]);
			}
		}
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeShortArray(short[] values) throws IOException {
		this.output.writeByte(131);
		if (values == null) {
			this.output.writeByte(0);
			this.output.writeByte(0);
		} else {
			this.output.writeByte((byte) (values.length >> 8));
			this.output.writeByte((byte) values.length);
			for (int i = 0; i < values.length; i++) {
				this.output.writeByte((byte) (values[i] >> 8));
				this.output.writeByte((byte) values[i]);
			}
		}
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	public void writeStringArray(Object[] values)
			throws IOException {
		this.output.writeByte(134);
		if (values == null) {
			this.output.writeByte(0);
			this.output.writeByte(0);
		} else {
			this.output.writeByte((byte) (values.length >> 8));
			this.output.writeByte((byte) values.length);
			for (int i = 0; i < values.length; i++)
				this.output.writeUTF(values[i] == null ? ""
						: (String) values[i]);
		}
		this.fieldCount = ((byte) (this.fieldCount + 1));
	}

	/**
	 * Write calls must come before this, since output and buffer are set to null; later calls
	 * return at once.
	 */
	public void finish() {
		if (this.finished)
			return;

		this.finished = true;
		try {
			this.output.flush();
		} catch (Exception e) {
		}
		this.data = this.buffer.toByteArray();

		try {
			this.output.close();
		} catch (IOException e) {
		}

		this.buffer = null;
		this.output = null;

		this.data[0] = this.category;
		this.data[1] = this.opcode;
		this.data[2] = this.subOpcode;
		this.data[7] = this.fieldCount;
		// The total length, header included, goes big-endian into bytes 3 to 6.
		writeUnsigned(this.data.length, this.data, 3, 4);
	}

	public void resetReadPos() {
		this.readPos = 8;
	}

	public boolean readBoolean() {
		// Skips the type tag and returns the value byte after it.
		this.readPos += 2;
		return (this.data[(this.readPos - 1)] & 0x1) == 1;
	}

	public byte readByte() {
		this.readPos += 2;
		return this.data[(this.readPos - 1)];
	}

	public int readInt() {
		// Skips the tag, then reads four big-endian bytes.
		this.readPos += 5;
		return (int) readUnsigned(this.data, this.readPos - 4, 4);
	}

	public short readShort() {
		this.readPos += 3;
		return (short) (int) readUnsigned(this.data, this.readPos - 2, 2);
	}

	public String readString() {
		byte type = this.data[this.readPos];
		this.readPos += 1;
		return readStringBody(type);
	}

	String readStringBody(byte type) {
		try {
			// The size includes the 2-byte length prefix, which readUTF expects to read itself.
			int size = (int) readUnsigned(this.data, this.readPos, 2) + 2;

			int pos = this.readPos;
			this.readPos += size;
			if (type == 6)
				return new DataInputStream(new ByteArrayInputStream(this.data,
						pos, size)).readUTF();
			// For other tags, a length value of 6 gives size 8, reads 2 characters from pos+4 to
			// pos+7, and moves readPos 10 bytes.
			this.readPos += 2;
			int charCount = (size - 4) / 2;
			if (charCount == 0)
				return "";
			char[] chars = new char[charCount];
			int index = 0;
			pos += 4;
			// two bytes per character, low byte first
			while (index < charCount) {
				chars[index] = ((char) ((this.data[pos] & 0xFF) + ((this.data[(pos + 1)] & 0xFF) << 8)));
				index++;
				pos += 2;
			}
			return new String(chars);
		} catch (Exception e) {
		}
		// Any failure gives an empty string, and readPos may already have moved.
		return "";
	}

	public boolean[] readBooleanArray() {
		this.readPos += 1;
		int count = (int) readUnsigned(this.data, this.readPos, 2);
		this.readPos += 2;
		boolean[] result = new boolean[count];
		for (int j = 0; j < count; j++) {
			result[j] = ((this.data[(this.readPos++)] & 0x1) == 1);
		}
		return result;
	}

	public byte[] readBytes() {
		this.readPos += 1;
		int count = (int) readUnsigned(this.data, this.readPos, 4);
		this.readPos += 4;
		byte[] result = new byte[count];
		System.arraycopy(this.data, this.readPos, result, 0, count);
		this.readPos += count;
		return result;
	}

	public int[] readIntArray() {
		this.readPos += 1;
		int count = (int) readUnsigned(this.data, this.readPos, 2);
		this.readPos += 2;
		int[] result = new int[count];
		for (int j = 0; j < count; j++) {
			result[j] = ((this.data[this.readPos] & 0xFF) << 24
					| (this.data[(this.readPos + 1)] & 0xFF) << 16
					| (this.data[(this.readPos + 2)] & 0xFF) << 8 | this.data[(this.readPos + 3)] & 0xFF);

			this.readPos += 4;
		}
		return result;
	}

	public short[] readShortArray() {
		this.readPos += 1;
		int count = (int) readUnsigned(this.data, this.readPos, 2);
		this.readPos += 2;
		short[] result = new short[count];
		for (int j = 0; j < count; j++) {
			result[j] = (short) ((this.data[this.readPos] & 0xFF) << 8 | this.data[(this.readPos + 1)] & 0xFF);

			this.readPos += 2;
		}
		return result;
	}

	public String[] readStringArray() {
		// Clearing the high bit turns tag 134 into 6, so the elements are read as UTF strings.
		byte type = (byte) (this.data[this.readPos] & Byte.MAX_VALUE);
		this.readPos += 1;
		int count = (int) readUnsigned(this.data, this.readPos, 2);
		this.readPos += 2;
		String[] result = new String[count];
		for (int j = 0; j < count; j++)
			result[j] = readStringBody(type);
		return result;
	}

	public static long readUnsigned(byte[] bytes, int offset,
			int count) {
		long value = 0L;
		for (int i = 0; i < count;) {
			// Big-endian: bytes {0x01, 0x02} give 258.
			value = value << 8 | bytes[(offset + i)] & 0xFF;
			i++;
		}
		return value;
	}

	public static void writeUnsigned(int value, byte[] bytes,
			int offset, int count) {
		for (int i = count - 1; i >= 0; i--) {
			// Fills from the last byte backward, so the value is stored big-endian; bits beyond
			// count bytes are dropped.
			bytes[(offset + i)] = ((byte) (value & 0xFF));
			value >>= 8;
		}
	}

	public boolean equals(Object other) {
		if ((other == null) || (!(other instanceof Packet)))
			return false;

		// Two packets are equal when their sequenceId matches; contents are not compared.
		if (((Packet) other).sequenceId == this.sequenceId)
			return true;
		return false;
	}

	public boolean isError() {
		// The low bit of category marks an error packet.
		return (this.category & 0x1) != 0;
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to the erased type T checks nothing at run time, so the original throwable
		// leaves with its own type.
		throw (T) thrown;
	}
}
