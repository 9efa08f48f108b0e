/*
 * Sends queued packets to a server by polling with HTTP POST and hands the replies back to
 * ConnectTask. The constructor probes the URL with a GET that must return 200. start then runs run
 * on its own thread: every 0.5 s it posts the whole shared static queue as one request body (or a
 * 64.1 packet after 3 s idle) and reads reply frames until the stream ends. enqueue gives each
 * packet a rising id and records acknowledged packets in pending; replies remove their entry, and
 * flushPending turns leftovers into local error packets. close queues packet 64.3, after which the
 * thread ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class HttpPollConnection implements Handler, Runnable {

    public static int timeout = 60000;   //60 seconds  超时大约60秒
    /**
     * Four bytes that open every request frame; readResponse skips the same four bytes at the head
     * of each reply frame.
     */
    protected final byte[] magic =  {'S', 'S', 'S', 'P'};   //magic
    /**
     * Stays -1 until the first reply frame arrives; readResponse adopts that frame's session and
     * ignores later ones, and writeRequest puts this value in every request header.
     */
    int sessionId = -1;  //session
    public String baseUrl = null;   //url
    private boolean closing = false;
    private boolean finished = false;

    /**
     * Static, so ids are shared by every instance; enqueue pre-increments, so the first id handed
     * out is 2.
     */
    private static int sequence = 1;   //序列
    /**
     * Filled by handle/enqueue from any thread and emptied by run while holding this Vector's
     * lock.
     */
    private static Vector queue = new Vector();    //队列
    /**
     * Running XOR of every byte of the frame being written; writeRequest resets it to 0 for each
     * frame.
     */
    private byte checksum = 0;  //检查值

    /**
     * run posts an empty queue only when 3000 ms have passed since this time.
     */
    private long lastSendTime = System.currentTimeMillis();     //上次发送时间
    /**
     * Maps a request id (Integer) to {opcode, subOpcode, ConnectTask.elapsedMillis()} for requests
     * still waiting for a reply.
     */
    public static Hashtable pending = new Hashtable();      //等待
    public static final Integer noId = new Integer(-1);


    /**
     * Any failure, including a non-200 reply, reaches the caller as the original exception via
     * sneakyThrow, while the probe connection is closed in finally either way.
     */
    public HttpPollConnection(String url) {
        if (!url.endsWith("/")) {
            url = url + "/";      //url结尾为/
        }

        this.baseUrl = url;
        // pending is static, so a new connection discards entries left by an earlier one without
        // sending them error replies.
        pending.clear();

        HttpConnection conn = null;
        try {
            conn = Packet.openConnection(url, ConnectionProbe.useProxy());
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) {
                throw new IOException();
            }
        } catch (Throwable e) {
            throw HttpPollConnection.<RuntimeException>sneakyThrow(e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Must follow construction; the thread lives until close has sent 64.3 or a relogin ends it.
     */
    public void start() {
        (new Thread(this)).start();
    }

    /**
     * 生成“服务器无回应”的错误包并交给处理队列
     */
    public static void sendError(byte opcode, byte subOpcode, int sequenceId) {
        // Any failure while building or queuing the error packet is swallowed, so the request then
        // gets no reply at all.
        try {
            Packet packet = new Packet(opcode, subOpcode);
            packet.category = 1;
            packet.writeInt(0);
            packet.writeString("\u670d\u52a1\u5668\u65e0\u56de\u5e94\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
            packet.finish();
            // The request's sequence id travels in requestId so the error reply matches the request
            // it answers.
            packet.requestId = sequenceId;
            ConnectTask.queuePacket(packet);
        } catch (Exception e) {
        }
    }

    /**
     * 移除等待请求
     */
    public static boolean removePending(Packet packet) {
        // Returns true whether or not the id was pending.
        boolean isOk = true;
        Integer key = new Integer(packet.requestId);
        pending.remove(key);

        return isOk;
    }

    public static boolean needsAck(Packet packet) {
        return packet.needsAck;
    }

    /**
     * 将数据包存入等待区
     */
    public static void storePending(Packet packet) {
        if (needsAck(packet)) {
            Integer key = new Integer(packet.requestId);
            // Masking with 255 stores codes as 0..255, so a byte of -56 is kept as 200;
            // sendError's byte cast turns it back into -56.
            int[] info = new int[]{packet.opcode & 255, packet.subOpcode & 255, ConnectTask.elapsedMillis()};
            boolean store = true;
            // Packets whose combined code is in CodeTable.codes never enter pending, so a flush sends
            // them no error reply.
            int code = packet.opcode << 8 | packet.subOpcode;

            for(int i=0;i<CodeTable.codes.length;i++){
                if (code == CodeTable.codes[i]) {
                    store = false;
                    break;
                }
            }

            if (store) {
                // A later packet with the same id replaces the earlier entry.
                pending.put(key, info);
            }

        }
    }

    /**
     * 将数据加入队列
     */
    public static int enqueue(Packet packet, boolean assignSequence) {
        // With assignSequence false the caller's requestId is kept, and the return value is the
        // current counter rather than that id.
        if (assignSequence) {
            synchronized(queue) {
                ++sequence;
                // Past Integer.MAX_VALUE the increment wraps to a negative value, so ids restart
                // at 0 and stay non-negative.
                if (sequence < 0) {
                    sequence = 0;
                }

                packet.requestId = sequence;
            }
        }

        // The pending entry is stored before the packet is queued, so it exists before run can
        // send the packet and a reply can remove it.
        storePending(packet);
        queue.addElement(packet);
        return assignSequence ? packet.requestId : sequence;
    }

    public int handle(Packet packet) {
        return enqueue(packet, true);
    }


    /**
     * Each leftover entry is removed and answered with a local error packet carrying its id, so a
     * reply arriving later finds nothing to remove.
     */
    private static void flushPending() {
        if (pending.size() > 0) {
            Enumeration keys = pending.keys();

            while(keys.hasMoreElements()) {
                Integer key = (Integer)keys.nextElement();
                int[] value = (int[])pending.get(key);
                pending.remove(key);
                sendError((byte)value[0], (byte)value[1], key.intValue());
            }
        }

    }

    /**
     * closing is set first so an IOException during the final post does not trigger relogin;
     * waiting requests get errors before 64.3 is queued.
     */
    public void close() {
        this.closing = true;
        flushPending();
        this.handle(new Packet((byte)64, (byte)3));
    }

    /**
     * Big-endian order, matching writeShort; for 1 it XORs 0x00 and then 0x01.
     */
    void updateChecksum(short value) {
        this.checksum ^= (byte)(value >> 8);
        this.checksum ^= (byte)value;
    }

    /**
     * Big-endian order, matching writeInt; 0x12345678 XORs 0x12, 0x34, 0x56 and 0x78.
     */
    void updateChecksum(int value) {
        this.checksum ^= (byte)(value >> 24);
        this.checksum ^= (byte)(value >> 16);
        this.checksum ^= (byte)(value >> 8);
        this.checksum ^= (byte)value;
    }

    private void updateChecksum(byte[] bytes) {
        if (bytes != null) {
            for(int i = 0; i < bytes.length; ++i) {
                this.checksum = (byte)(this.checksum ^ bytes[i]);
            }
        }

    }

    /**
     * The frame is magic(4), session(4), request id(4), length(4), count(2) = 1, payload, then one
     * checksum byte, built in a buffer and written with a single write.
     */
    protected void writeRequest(Packet packet, DataOutputStream out) throws IOException {
        packet.finish();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buffer);
        // The 18 header bytes plus the payload, without the checksum; a 10-byte payload gives 28
        // in a 29-byte frame.
        int totalLength = 18 + packet.data.length;
        this.checksum = 0;
        data.write(this.magic);
        this.updateChecksum(this.magic);
        data.writeInt(this.sessionId);
        this.updateChecksum(this.sessionId);
        data.writeInt(packet.requestId);
        this.updateChecksum(packet.requestId);
        data.writeInt(totalLength);
        this.updateChecksum(totalLength);
        data.writeShort(1);
        this.updateChecksum((short)1);
        data.write(packet.data);
        this.updateChecksum(packet.data);
        // DataOutputStream.write(int) emits the low 8 bits, i.e. the XOR of all bytes written
        // before it.
        data.write(this.checksum);
        out.write(buffer.toByteArray());
    }

    /**
     * Every packet in a reply frame gets the frame's sequence id, so handleResponse clears the
     * pending entry of the request it answers. A count of 0 gives an empty array, and reading at
     * end of stream throws EOFException.
     */
    private Packet[] readResponse(DataInputStream in) throws IOException {
        // 跳过magic
        in.skipBytes(4);
        int session = in.readInt();
        if (this.sessionId == -1) {
            this.sessionId = session;
        }

        int sequenceId = in.readInt();
        // 跳过长度字段
        in.skip(4L);
        short count = in.readShort();
        Packet[] packets = new Packet[count];

        for(int i = 0; i < count; ++i) {
            packets[i] = new Packet(in);
            packets[i].requestId = sequenceId;
        }

        // 跳过检查值
        in.skip(1L);
        return packets;
    }

    public void run() {
        DataInputStream dataIn;
        DataOutputStream dataOut;
        HttpConnection conn;
        // 进入大循环
        while (true) {
            // 初始化部分
            conn = null;
            dataIn = null;
            dataOut = null;
            boolean connected = false;
            try{
                // 程序停顿0.5秒
                Thread.sleep(500);
                // Polls every 0.5 s but sends an empty queue only after 3 s; after a send at t=0,
                // the empty checks at 0.5 to 2.5 s are skipped and the 3.0 s check posts.
                if (queue.size() == 0 && System.currentTimeMillis() - lastSendTime < 3000L) {
                    // 重新扔进大循环
                } else {
                    // 更新最后发包时间
                    lastSendTime = System.currentTimeMillis();
                    // 尝试连接服务器
                    conn = Packet.openConnection(baseUrl, ConnectionProbe.useProxy());
                    // 设置连接状态
                    conn.setRequestMethod("POST");
                    connected = true;
                    // 取得输出流
                    dataOut = new DataOutputStream(conn.openOutputStream());

                    // 从数据队列中取出数据给包数组
                    Packet[] batch;
                    synchronized (queue) {
                        if (queue.size() == 0) {
                            // Queues a 64.1 packet so an idle post carries one packet; enqueue
                            // locks queue again, which Java allows because the lock is reentrant.
                            handle(new Packet((byte) 64, (byte) 1));
                        }
                        batch = new Packet[queue.size()];
                        queue.copyInto(batch);
                        // Emptied under the lock, so packets added after the copy wait for the
                        // next cycle.
                        queue.setSize(0);
                    }

                    for (int i = 0; i < batch.length; i++) {
                        // 挨个取出数据包并且将它写入发包流
                        writeRequest(batch[i], dataOut);
                        // Once 64.3 has been written, finished lets the finally block end the
                        // thread while closing.
                        finished |= batch[i].opcode == 64 && batch[i].subOpcode == 3;
                        System.out.println("send: "+batch[i].opcode+"."+batch[i].subOpcode+" , "+batch[i].requestId);
                    }

                    // 关闭写入流
                    dataOut.close();
                    // Nulled so the finally block does not close the stream a second time.
                    dataOut = null;
                    // 如果有服务器响应
                    if (conn.getResponseCode() == 200) {
                        // 取得输入流
                        dataIn = new DataInputStream(conn.openInputStream());
                        // The loop ends only by an exception, usually the EOFException at end of
                        // stream; it is swallowed, so a normal end of reply returns to the outer
                        // loop.
                        try {
                            // 进入循环体，读到流末尾或出错时结束
                            while (true) {
                                // 读取数据包
                                Packet[] packets = readResponse(dataIn);
                                // 挨个处理数据包
                                for (int i = 0; i < packets.length; i++) {
                                    try{
                                        System.out.println("recv: "+packets[i].opcode+"."+packets[i].subOpcode+" , "+packets[i].requestId);
                                        // A failing packet is skipped so the rest of the frame is
                                        // still delivered.
                                        handleResponse(packets[i]);
                                    }catch (Exception e){

                                    }

                                }

                            }
                        } catch (Exception e) {
                        }
                    } else {
                        // 无服务器响应
                        throw new IOException();
                    }
                }
            }catch (Throwable e) {
                // Only IOExceptions outside the read loop get here, such as a failed connect or
                // the non-200 branch; other throwables leave the loop running.
                if ((e instanceof IOException)) {
                    if (!this.closing) {
                        try {
                            ConnectTask.closeSession();
                            relogin();
                            // Ends the thread after a relogin, once the finally block has closed
                            // the streams; if relogin throws, polling goes on.
                            return;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } finally {
                try {
                    if (dataOut != null) {
                        dataOut.close();
                    }
                    if (dataIn != null) {
                        dataIn.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                    // Stops when closing and either this cycle skipped the post (nothing
                    // connected) or 64.3 has been sent.
                    if ((this.closing) && ((!connected) || (this.finished))) {
                        return;
                    }
                } catch (Throwable err) {
                }
            }

        }
    }

    /**
     * removePending runs before the packet is passed on, so the request id leaves pending before
     * the packet reaches ConnectTask.
     */
    public void handleResponse(Packet packet) {
        removePending(packet);
        ConnectTask.queuePacket(packet);
    }

    public void relogin() {
        ConnectTask.relogin();
    }

    // 不声明受检异常地重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T do nothing at run time, and T is inferred as
        // RuntimeException at the call, so the original throwable is rethrown unchanged.
        throw (T) thrown;
    }
}
