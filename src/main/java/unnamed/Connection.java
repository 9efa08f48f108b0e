/*
 * Keeps one socket session to the game server and frames outgoing and incoming packets in a fixed
 * binary envelope: 4-byte magic, session, sequence, total length, packet count, body and a
 * one-byte XOR checksum. The root Connection opens the stream and, once started, spawns two child
 * Connections on their own threads: one loops reading frames and hands each packet to ConnectTask,
 * the other drains the shared static send queue. Requests that expect an answer are recorded in a
 * static table with their send time. Any that time out or are still open when the session closes
 * get a synthetic error packet back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class Connection implements Handler, Runnable {

    /**
     * Checked on every writer pass; when set, the writer fails as if the network had dropped,
     * which runs the normal close-and-relogin path.
     */
    private boolean simulateLoss;
    protected DataInputStream    input;
    protected DataOutputStream   output;
    protected StreamConnection   connection;
    /**
     * Set once, by the first frame read; together with bytesReceived it gives totals since that
     * moment.
     */
    public static long           firstReceiveTime = 0L;
    public static long           firstSendTime = 0L;
    public static int            bytesSent;
    public static int            bytesReceived;

    /**
     * Only set on the root connection by run(); the children reach shared state through parent
     * instead.
     */
    protected Connection reader;
    protected Connection writer;
    /**
     * Both child loops poll the parent's flag, so close() on the root is what stops them.
     */
    protected boolean    running;

    /**
     * Static, so every Connection shares one FIFO; enqueue appends from any thread and the writer
     * child removes from the head.
     */
    protected static Vector sendQueue = new Vector();
    private int    checksum;
    private int    sessionId;
    /**
     * Static and shared with enqueue; starts at 1, so the first assigned id is 2.
     */
    private static int    sequenceNumber = 1;
    private Thread thread                = null;

    public long                 lastWriteTime        = System.currentTimeMillis();
    public long                 lastReadTime         = System.currentTimeMillis();
    /**
     * Maps Integer request id to int[]{opcode, subOpcode, time sent in ConnectTask.elapsedMillis
     * units}; filled by trackPending, emptied by replies, timeouts or close.
     */
    public static Hashtable     pendingRequests      = new Hashtable();
    protected final byte[]      magic                = new byte[]{'S', 'S', 'S', 'P'};
    /**
     * Age in the same units as ConnectTask.elapsedMillis after which dropTimedOut answers a
     * request with an error.
     */
    public static           int timeoutMillis        = 60000;

    /**
     * Non-null only for the reader and writer children; the root keeps it null, which run() uses
     * to tell them apart.
     */
    private Connection parent;
    private byte       channel;
    private long       token;
    private byte       variant;

    public Connection(String url) {
        try {
            // The url may carry a "#token" (hex) and a further "#variant" suffix
            int firstHash = url.indexOf("#");
            // Searching from firstHash + 1 also works when there is no '#': it then searches from
            // 0 and also yields -1.
            int secondHash = url.indexOf("#", firstHash + 1);
            if (firstHash != -1) {
                String tokenText = url.substring(firstHash + 1);
                if (secondHash != -1) {
                    String variantText = url.substring(secondHash + 1);
                    // Example: "host#1a2b#3" gives tokenText "1a2b" (parsed as hex, 6699) and
                    // variant 3, and the url is cut back to "host".
                    tokenText = url.substring(firstHash + 1, secondHash);
                    variant = Byte.parseByte(variantText);
                }

                url = url.substring(0, firstHash);
                token = Long.parseLong(tokenText, 16);
            }

            // The third argument asks the platform for timeout exceptions, so a stalled read or
            // write can fail instead of blocking forever.
            this.connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
            this.input = this.connection.openDataInputStream();
            this.output = this.connection.openDataOutputStream();
            this.running = true;
            // A new session starts with an empty queue, so packets left from an earlier connection
            // are never sent on this one.
            sendQueue.removeAllElements();
            if (token != 0L) {
                // The handshake is built in memory and written in one call: a 2-byte value offset
                // by variant, then the token split into its upper bits (shifted right 16, 4 bytes)
                // and its low 16 bits (2 bytes).
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream handshake = new DataOutputStream(buffer);
                handshake.writeShort(18480 + variant);
                handshake.writeInt((int) (token >> 16));
                handshake.writeShort((int) token);
                this.output.write(buffer.toByteArray());
                this.output.flush();
            }

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        } catch (Throwable t) {
            this.close(); // closes whatever was opened before the failure
            // rethrow lets a checked IOException escape a constructor that declares no throws
            // clause.
            throw rethrow(t);
        }
    }

    public Connection(Connection parent, byte channel) {
        this.parent = parent;
        this.channel = channel;
    }

    public void run() {
        if (this.parent == null) {
            // Channel 0 makes the child run readLoop and channel 1 makes it run writeLoop; neither
            // child opens streams of its own.
            this.reader = new Connection(this, (byte) 0);
            (new Thread(this.reader)).start();
            this.writer = new Connection(this, (byte) 1);
            (new Thread(this.writer)).start();
        } else if (this.channel == 0) {
            this.readLoop();
        } else {
            this.writeLoop();
        }

    }

    /**
     * Must be called only after the constructor has opened the streams; run() then returns at
     * once, leaving the two child threads running.
     */
    public void start() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Answers every outstanding request with the "no response" error, so callers waiting on a
     * reply are released when the session ends.
     */
    private static void flushPending() {
        if (pendingRequests.size() > 0) {
            Enumeration keys = pendingRequests.keys();

            while (keys.hasMoreElements()) {
                Integer requestId = (Integer) keys.nextElement();
                int[] request = (int[]) pendingRequests.get(requestId);
                pendingRequests.remove(requestId);
                sendError((byte) request[0], (byte) request[1], requestId.intValue());
            }
        }

    }

    public static void dropTimedOut() {
        if (pendingRequests.size() > 0) {
            // Expired ids are gathered first and removed in a second pass, so the table is not
            // changed while its key enumeration is still in use.
            Vector expired = new Vector();
            Enumeration keys = pendingRequests.keys();
            int now = ConnectTask.elapsedMillis();

            while (keys.hasMoreElements()) {
                Integer requestId = (Integer) keys.nextElement();
                // Example: with timeoutMillis 60000, a request stamped at 10000 expires once now
                // exceeds 70000.
                if (now - ((int[]) pendingRequests.get(requestId))[2] > timeoutMillis) {
                    expired.addElement(requestId);
                }
            }

            for (int i = 0; i < expired.size(); ++i) {
                Integer requestId = (Integer) expired.elementAt(i);
                int[] request = (int[]) pendingRequests.get(requestId);
                pendingRequests.remove(requestId);
                sendError((byte) request[0], (byte) request[1], requestId.intValue());
            }
        }

    }

    public static void sendError(byte opcode, byte subOpcode, int requestId) {
        try {
            Packet packet = new Packet(opcode, subOpcode);
            packet.category = 1;
            packet.writeInt(0);
            packet.writeString("服务器无回应，请稍后重试。");
            packet.finish();
            packet.requestId = requestId;
            ConnectTask.queuePacket(packet);
        } catch (Exception e) {
        }
    }

    public static boolean removePending(Packet packet) {
        boolean removed = true;
        // Replies carry the frame's sequence number as requestId, which is the key trackPending
        // stored.
        Integer requestId = new Integer(packet.requestId);
        pendingRequests.remove(requestId);
        return removed;
    }

    public static boolean needsAck(Packet packet) {
        return packet.needsAck;
    }

    public static void trackPending(Packet packet) {
        if (needsAck(packet)) {
            Integer requestId = new Integer(packet.requestId);
            // Opcodes are masked to 0..255 so sendError can cast them back to byte without sign
            // surprises.
            int[] request = new int[]{packet.opcode & 255, packet.subOpcode & 255,
                                      ConnectTask.elapsedMillis()};
            boolean track = true;
            int code = (packet.opcode << 8 | packet.subOpcode);

            // Codes listed in CodeTable.codes are never tracked, so they can neither time out nor
            // get an error reply.
            for (int i = 0; i < CodeTable.codes.length; ++i) {
                if (code == CodeTable.codes[i]) {
                    track = false;
                    break;
                }
            }

            if (track) {
                pendingRequests.put(requestId, request);
                return;
            }
        }

    }

    /**
     * With assignSequence the packet gets a fresh id and that id is returned; without it the
     * packet keeps its own requestId and the current counter value is returned.
     */
    public static int enqueue(Packet packet, boolean assignSequence) {
        if (assignSequence) {
            // The lock is on sendQueue so ids stay unique when several threads enqueue at once;
            // wrapping past Integer.MAX_VALUE restarts the counter at 0.
            synchronized (sendQueue) {
                sequenceNumber++;
                if (sequenceNumber < 0) {
                    sequenceNumber = 0;
                }

                packet.requestId = sequenceNumber;
            }
        }

        // Tracking happens before the packet is queued, so a reply cannot arrive before its
        // pending entry exists.
        trackPending(packet);
        sendQueue.addElement(packet);
        return assignSequence ? packet.requestId : sequenceNumber;
    }

    public int handle(Packet packet) {
        return enqueue(packet, true);
    }

    /**
     * Each byte is cast back to a signed byte before the XOR; only the low 8 bits matter, because
     * writePacket emits just the low byte of checksum.
     */
    void updateChecksum(short value) {
        this.checksum ^= (byte) (value >> 8);
        this.checksum ^= (byte) value;
    }

    void updateChecksum(int value) {
        this.checksum ^= (byte) (value >> 24);
        this.checksum ^= (byte) (value >> 16);
        this.checksum ^= (byte) (value >> 8);
        this.checksum ^= (byte) value;
    }

    void updateChecksum(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; ++i) {
                this.checksum ^= data[i];
            }
        }

    }

    /**
     * Writes one frame holding one packet. Example: 10 data bytes give totalLength 28, and 29
     * bytes go on the wire once the trailing checksum byte is added.
     */
    protected void writePacket(Packet packet) throws IOException {
        int headerSize = 18;
        // The checksum must be reset per frame; it covers every byte written before it, header and
        // body alike.
        this.checksum = 0;
        packet.finish();
        this.output.write(this.magic);
        this.updateChecksum(this.magic);
        this.output.writeInt(this.sessionId);
        this.updateChecksum(this.sessionId);
        this.output.writeInt(packet.requestId);
        this.updateChecksum(packet.requestId);
        int totalLength = headerSize + packet.data.length;
        this.output.writeInt(totalLength);
        this.updateChecksum(totalLength);
        // The packet-count field: this writer always sends exactly one packet per frame.
        this.output.writeShort(1);
        this.updateChecksum((short) 1);
        this.output.write(packet.data);
        this.updateChecksum(packet.data);
        this.output.write(this.checksum);
        // 19 is the 18-byte header plus the checksum byte.
        bytesSent += 19 + packet.data.length;
        if (firstSendTime == 0L) {
            firstSendTime = System.currentTimeMillis();
        }

        this.output.flush();
    }

    /**
     * Loops because a stream read may return fewer bytes than asked; end of stream is treated as a
     * protocol error. The finally block zeroes any unfilled tail when a read throws.
     */
    protected static int readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;

        try {
            while (offset < buffer.length) {
                int read = in.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    throw new IOException("Wrong protocol");
                }

                offset += read;
            }
        } finally {
            for (int i = offset; i < buffer.length; ++i) {
                buffer[i] = 0;
            }

        }

        return offset;
    }

    /**
     * Reads count bytes as an unsigned big-endian number, e.g. {0x01, 0x02} gives 258.
     */
    public static long bytesToLong(byte[] data, int offset, int count) {
        long value = 0L;

        for (int i = 0; i < count; ++i) {
            value = (value << 8) + (long) (data[offset + i] & 255);
        }

        return value;
    }

    public Packet[] readPackets() throws IOException {
        int xor = 0;
        // Header: magic (4), session (4), sequence (4), total length (4), packet count (2)
        byte[] header = new byte[18];
        if (readFully(this.input, header) != header.length) {
            return null;
        }

        for (int i = 0; i < this.magic.length; ++i) {
            if (this.magic[i] != header[i]) {
                throw new IOException("Wrong protocol");
            }
        }

        // Fields are read at their header offsets: sequence at 8, total length at 12 and count at
        // 16; total length includes the 18 header bytes.
        int totalLength = (int) bytesToLong(header, 12, 4);
        int packetCount = (int) bytesToLong(header, 16, 2);
        int sequence = (int) bytesToLong(header, 8, 4);
        int bodyLength = totalLength - header.length;
        if (bodyLength < 0 || packetCount < 0) {
            throw new IOException("Wrong protocol");
        }
        byte[] body = null;
        if (bodyLength > 0) {
            body = new byte[bodyLength];
            if (readFully(this.input, body) != bodyLength) {
                throw new IOException("Not enough input");
            }

            for (int i = 0; i < body.length; ++i) {
                xor ^= body[i];
            }
        }

        for (int i = 0; i < header.length; ++i) {
            xor ^= header[i];
        }

        int computedChecksum = xor & 255;
        // The trailing checksum byte is consumed so the next read starts at the next frame's
        // magic.
        this.input.readByte();
        if (firstReceiveTime == 0L) {
            firstReceiveTime = System.currentTimeMillis();
        }

        bytesReceived += 19 + bodyLength;
        Packet[] packets = new Packet[packetCount];
        int offset = 0;

        for (int i = 0; i < packetCount; ++i) {
            // Each packet needs at least 7 bytes, and its length field starts 3 bytes in.
            if (body == null || offset < 0 || offset > bodyLength - 7) {
                throw new IOException("Wrong protocol");
            }
            int packetLength = (int) bytesToLong(body, offset + 3, 4);
            // Only the low 24 bits give the packet's size; the full value, high byte included, is
            // still passed on to Packet.
            int packetSize = packetLength & 16777215;
            if (packetSize < 7 || packetSize > bodyLength - offset) {
                throw new IOException("Wrong protocol");
            }
            packets[i] = new Packet(body, offset, packetLength);
            // Every packet in a frame takes the frame's sequence number as its requestId, which is
            // what matches it to a pending request.
            packets[i].requestId = sequence;
            offset += packetLength & 16777215;
        }

        return packets;
    }

    public void dispatch(Packet packet) {
        // Clears the pending entry before ConnectTask sees the reply, so a later timeout sweep
        // cannot also answer the same request with an error.
        removePending(packet);
        ConnectTask.queuePacket(packet);
    }

    public void reportFailure() {
        ConnectTask.relogin();
    }

    /**
     * Clearing running first makes the child loops exit and stops their catch blocks from
     * triggering a relogin for a close that was asked for.
     */
    public void close() {
        this.running = false;
        flushPending();
        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
            }
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
            }
        }

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (IOException e) {
            }
        }

        this.input = null;
        this.output = null;
        this.connection = null;
    }

    public void readLoop() {
        // Runs on the reader child, but all state (streams, running, lastReadTime) belongs to the
        // parent.
        while (this.parent.running) {
            try {
                // a dropped connection ends the loop below
                Packet[] packets = this.parent.readPackets();

                if (packets != null) {
                    this.parent.lastReadTime = System.currentTimeMillis();
                    int count = packets.length;

                    for (int i = 0; i < count; ++i) {
                        this.parent.dispatch(packets[i]);
                    }
                }
            } catch (Exception e) {
                try {
                    // The running check skips the relogin when the failure was caused by close()
                    // shutting the streams.
                    if (this.parent.running) {
                        ConnectTask.closeSession();
                        this.parent.reportFailure();
                    }
                } catch (Exception ignored) {
                }
                break;
            } finally {
                try {
                    // The 50 ms pause runs after every pass, including the one that breaks out.
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
        }

    }

    public void writeLoop() {
        while (this.parent.running) {
            try {
                if (this.parent.simulateLoss) {
                    throw new Exception("断网测试");
                }

                if (sendQueue.size() != 0) {
                    // Only the writer thread takes from the head, so reading then removing element
                    // 0 cannot race another consumer.
                    Packet packet = (Packet) sendQueue.elementAt(0);
                    sendQueue.removeElementAt(0);
                    this.parent.writePacket(packet);
                    this.parent.lastWriteTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                try {
                    if (this.parent.running) {
                        ConnectTask.closeSession();
                        this.parent.reportFailure();
                    }
                } catch (Exception ignored) {
                }
                break;
            } finally {
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
        }

    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic erasure turns the cast into a no-op, so the original throwable is thrown
        // unchanged and the declared return value is never produced.
        throw (T) thrown;
    }
}
