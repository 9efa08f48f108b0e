// A plain stand-in for the game server, which can't be had: one connected client, reading and
// writing the client's frames ("SSSP", session, sequence, total, packet count, packets, XOR byte).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class Session implements Runnable {
    public final GameServer server;
    public String account;
    public Player player;
    /** Free per-area state for handlers. */
    public final Map<String, Object> data = new HashMap<>();
    /** Session id written in every frame (HTTP polling adopts it; sockets send 0). */
    public int id;
    /** Sequence of the request being handled; send() echoes it. */
    private int seq;
    private final Socket socket;
    private final OutputStream out;
    /** Frames waiting for the next HTTP poll when there is no socket. */
    private final ByteArrayOutputStream outbox = new ByteArrayOutputStream();

    public Session(GameServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket == null ? null : socket.getOutputStream();
    }

    /** Answers the request being handled. */
    public void send(Msg m) throws IOException { write(m, seq); }

    /** Sends unprompted. */
    public void push(Msg m) throws IOException { write(m, 0); }

    private synchronized void write(Msg m, int sequence) throws IOException {
        byte[] p = m.toBytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("SSSP");
        d.writeInt(id);
        d.writeInt(sequence);
        d.writeInt(18 + p.length);
        d.writeShort(1);
        d.write(p);
        int x = 0;
        for (byte v : b.toByteArray()) x ^= v;
        d.writeByte(x);
        System.out.println("out " + m + " seq=" + sequence + (player != null ? " to " + player.name : ""));
        if (out == null) {
            outbox.write(b.toByteArray());
        } else {
            out.write(b.toByteArray());
            out.flush();
        }
    }

    /** Frames queued for an HTTP poll, emptied. */
    public synchronized byte[] drain() {
        byte[] b = outbox.toByteArray();
        outbox.reset();
        return b;
    }

    /** Reads one frame and hands each packet to the handlers; false at end of stream. */
    public boolean readFrame(DataInputStream in) throws IOException {
        byte[] h = new byte[18];
        try {
            in.readFully(h, 0, 1);
        } catch (java.io.EOFException e) {
            return false;
        }
        if (h[0] == 'H') { // "#token" handshake: u16 0x4830+variant, u32, u16
            in.readFully(new byte[7]);
            return true;
        }
        in.readFully(h, 1, 17);
        java.nio.ByteBuffer hb = java.nio.ByteBuffer.wrap(h);
        int sequence = hb.getInt(8);
        int total = hb.getInt(12);
        int count = hb.getShort(16) & 0xFFFF;
        byte[] body = new byte[total - 18];
        in.readFully(body);
        in.readByte(); // XOR byte
        int off = 0;
        for (int i = 0; i < count && off + 8 <= body.length; i++) {
            int len = java.nio.ByteBuffer.wrap(body, off + 3, 4).getInt() & 0xFFFFFF;
            byte[] p = new byte[len];
            System.arraycopy(body, off, p, 0, len);
            off += len;
            Msg m = new Msg(p);
            m.seq = sequence;
            dispatch(m);
        }
        return true;
    }

    void dispatch(Msg m) {
        seq = m.seq;
        System.out.println("in  " + m + " seq=" + m.seq + " fields=" + m.fieldCount()
                + (player != null ? " from " + player.name : ""));
        try {
            for (Handler h : GameServer.HANDLERS) {
                if (h.handle(this, m.copy())) return;
            }
            System.out.println("    (no handler for " + m.code() + ")");
        } catch (Exception e) {
            System.out.println("    handler failed on " + m.code() + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (readFrame(in)) { }
        } catch (IOException e) {
            System.out.println("session closed: " + e);
        } finally {
            close();
        }
    }

    public void close() {
        server.remove(this);
        try { if (socket != null) socket.close(); } catch (IOException e) { }
        PlayerHandler.left(this);
    }
}
