// A plain stand-in for the game server, which can't be had: one packet in the client's own format
// (category, opcode, sub, int length, field count, then tagged fields; see unnamed.Packet).
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Msg {
    public int category, opcode, sub;
    /** Sequence of the frame this packet came in (received packets only). */
    public int seq;
    private int count;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(buf);
    private DataInputStream in;
    private byte[] raw;

    public Msg(int opcode, int sub) {
        this.opcode = opcode;
        this.sub = sub;
    }

    /** Parses one whole packet (8-byte header included). */
    public Msg(byte[] packet) {
        category = packet[0] & 0xFF;
        opcode = packet[1] & 0xFF;
        sub = packet[2] & 0xFF;
        count = packet[7] & 0xFF;
        raw = packet;
        in = new DataInputStream(new ByteArrayInputStream(packet, 8, packet.length - 8));
    }

    public static Msg error(int opcode, int sub, int code, String text) {
        Msg m = new Msg(opcode, sub).addInt(code).addUTF(text);
        m.category = 1;
        return m;
    }

    public boolean is(int op, int sb) { return opcode == op && sub == sb; }
    public String code() { return opcode + "." + sub; }

    // reading: each field is one tag byte then the value
    public int nextByte() throws IOException { in.readByte(); return in.readByte(); }
    public boolean nextBool() throws IOException { in.readByte(); return in.readByte() != 0; }
    public int nextShort() throws IOException { in.readByte(); return in.readShort(); }
    public int nextInt() throws IOException { in.readByte(); return in.readInt(); }
    public String nextUTF() throws IOException { in.readByte(); return in.readUTF(); }
    public byte[] nextBytes() throws IOException {
        in.readByte();
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
    public boolean[] nextBoolArray() throws IOException {
        in.readByte();
        boolean[] a = new boolean[in.readUnsignedShort()];
        for (int i = 0; i < a.length; i++) a[i] = in.readByte() != 0;
        return a;
    }
    public short[] nextShortArray() throws IOException {
        in.readByte();
        short[] a = new short[in.readUnsignedShort()];
        for (int i = 0; i < a.length; i++) a[i] = in.readShort();
        return a;
    }
    public int[] nextIntArray() throws IOException {
        in.readByte();
        int[] a = new int[in.readUnsignedShort()];
        for (int i = 0; i < a.length; i++) a[i] = in.readInt();
        return a;
    }
    public String[] nextStringArray() throws IOException {
        in.readByte();
        String[] a = new String[in.readUnsignedShort()];
        for (int i = 0; i < a.length; i++) a[i] = in.readUTF();
        return a;
    }
    public int fieldCount() { return count; }
    /** The received packet again, read from its first field. */
    public Msg copy() { Msg c = new Msg(raw); c.seq = seq; return c; }

    // building
    public Msg addByte(int v) { return tag(1).raw(() -> out.writeByte(v)); }
    public Msg addBool(boolean v) { return tag(2).raw(() -> out.writeByte(v ? 1 : 0)); }
    public Msg addShort(int v) { return tag(3).raw(() -> out.writeShort(v)); }
    public Msg addInt(int v) { return tag(4).raw(() -> out.writeInt(v)); }
    public Msg addUTF(String v) { return tag(6).raw(() -> out.writeUTF(v == null ? "" : v)); }
    public Msg addBytes(byte[] v) {
        byte[] b = v == null ? new byte[0] : v;
        return tag(0x81).raw(() -> { out.writeInt(b.length); out.write(b); });
    }
    public Msg addBoolArray(boolean[] v) {
        return tag(0x82).raw(() -> { out.writeShort(v.length); for (boolean x : v) out.writeByte(x ? 1 : 0); });
    }
    public Msg addShortArray(short[] v) {
        return tag(0x83).raw(() -> { out.writeShort(v.length); for (short x : v) out.writeShort(x); });
    }
    public Msg addIntArray(int[] v) {
        return tag(0x84).raw(() -> { out.writeShort(v.length); for (int x : v) out.writeInt(x); });
    }
    public Msg addStringArray(String[] v) {
        return tag(0x86).raw(() -> { out.writeShort(v.length); for (String x : v) out.writeUTF(x == null ? "" : x); });
    }

    private interface W { void run() throws IOException; }
    private Msg tag(int t) { count++; return raw(() -> out.writeByte(t)); }
    private Msg raw(W w) {
        try { w.run(); } catch (IOException e) { throw new RuntimeException(e); }
        return this;
    }

    /** The whole packet as the client reads it. */
    public byte[] toBytes() {
        byte[] f = buf.toByteArray();
        byte[] p = new byte[8 + f.length];
        p[0] = (byte) category; p[1] = (byte) opcode; p[2] = (byte) sub;
        int n = p.length;
        p[3] = (byte) (n >> 24); p[4] = (byte) (n >> 16); p[5] = (byte) (n >> 8); p[6] = (byte) n;
        p[7] = (byte) count;
        System.arraycopy(f, 0, p, 8, f.length);
        return p;
    }

    public String toString() { return (category & 1) != 0 ? code() + " error" : code(); }
}
