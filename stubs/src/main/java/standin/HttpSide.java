// A plain stand-in for the game server, which can't be had: its HTTP side on the second port.
// GET /update?NAME=VERSION&... answers a resource pack (ResourceArchive's format) of the files it
// holds that are newer than the versions named; POST carries polling frames for the same handlers
// as the socket side; any other GET answers 200 (reachability probe, the poll's opening GET).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpSide {
    /** Files offered as updates: "/name" -> {Integer version, byte[] data}. */
    public final Map<String, Object[]> files = new LinkedHashMap<>();
    private final GameServer server;
    private final HttpServer http;
    private static final Map<Integer, Session> polls = new HashMap<>();
    private static final Map<Session, Long> lastPoll = new HashMap<>();
    private static int nextId = 1;

    private HttpSide(GameServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
        System.out.println("stand-in HTTP side on 127.0.0.1:" + port());
    }

    /** Listens on 127.0.0.1:port (0 = any free port) beside the socket side of server. */
    public static HttpSide start(GameServer server, int port) throws IOException {
        return new HttpSide(server, port);
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Offers every file under dir/VERSION/ as that version of "/" + its name. */
    public void addFolder(File dir) throws IOException {
        File[] versions = dir.listFiles();
        for (int i = 0; versions != null && i < versions.length; i++) {
            File[] fs = versions[i].listFiles();
            for (int j = 0; fs != null && j < fs.length; j++) {
                InputStream in = new FileInputStream(fs[j]);
                files.put("/" + fs[j].getName(), new Object[] { Integer.valueOf(versions[i].getName()), read(in) });
                in.close();
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestBody());
        byte[] answer = new byte[0];
        String path = exchange.getRequestURI().getPath();
        System.out.println("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes)");
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                answer = poll(body);
            } else if (path.equals("/update")) {
                answer = update(exchange.getRequestURI().getRawQuery());
            }
        } catch (Exception e) {
            System.out.println("    http failed: " + e);
            e.printStackTrace(System.out);
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** The files newer than the versions in the query (a name not named counts as version 0). */
    byte[] update(String query) throws IOException {
        Map<String, Integer> held = new HashMap<>();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (String p : pairs) {
            int eq = p.indexOf('=');
            if (eq > 0) held.put(URLDecoder.decode(p.substring(0, eq), "UTF-8"), Integer.valueOf(p.substring(eq + 1)));
        }
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(index);
        int n = 0;
        for (Map.Entry<String, Object[]> f : files.entrySet()) {
            int version = (Integer) f.getValue()[0];
            Integer have = held.get(f.getKey());
            if (version > (have == null ? 0 : have)) {
                byte[] b = (byte[]) f.getValue()[1];
                d.writeUTF(f.getKey().substring(1));
                d.writeShort(version);
                d.writeInt(data.size());
                d.writeInt(b.length);
                data.write(b);
                n++;
                System.out.println("    update " + f.getKey() + " v" + version + " (client has " + have + ")");
            }
        }
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pack);
        p.writeBytes("PKG");
        p.writeInt(9 + index.size());
        p.writeShort(n);
        index.writeTo(p);
        data.writeTo(p);
        return pack.toByteArray();
    }

    /** One POST: its frames go to the session named in them (a new one for -1); the answer is that
     *  session's waiting frames, or one empty frame, so the first answer carries the session id. */
    byte[] poll(byte[] body) throws IOException {
        int id = body.length >= 8 ? ((body[4] & 0xFF) << 24 | (body[5] & 0xFF) << 16 | (body[6] & 0xFF) << 8 | (body[7] & 0xFF)) : -1;
        Session s;
        synchronized (polls) {
            expire();
            s = polls.get(id);
            if (s == null) {
                s = new Session(server, null);
                s.id = nextId++;
                polls.put(s.id, s);
                server.add(s);
                System.out.println("http session " + s.id);
            }
            lastPoll.put(s, System.currentTimeMillis());
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        while (s.readFrame(in)) { }
        byte[] out = s.drain();
        if (out.length > 0) return out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("SSSP");
        d.writeInt(s.id);
        d.writeInt(0);
        d.writeInt(18);
        d.writeShort(0);
        int xor = 0;
        for (byte v : b.toByteArray()) xor ^= v;
        d.writeByte(xor);
        return b.toByteArray();
    }

    /** Drops polling sessions silent for a minute (the client went away without 64.3). */
    private static void expire() {
        for (Iterator<Map.Entry<Session, Long>> i = lastPoll.entrySet().iterator(); i.hasNext();) {
            Map.Entry<Session, Long> e = i.next();
            if (System.currentTimeMillis() - e.getValue() > 60000) {
                i.remove();
                polls.remove(e.getKey().id);
                e.getKey().close();
            }
        }
    }

    /** In GameServer.HANDLERS: 64.1 is the idle poll; 64.3 closes the polling session. */
    public static class Polls implements Handler {
        public boolean handle(Session s, Msg m) throws IOException {
            if (m.is(64, 3)) {
                synchronized (polls) {
                    polls.remove(s.id);
                    lastPoll.remove(s);
                }
                s.close();
                System.out.println("http session " + s.id + " closed");
            }
            return m.is(64, 1) || m.is(64, 3);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
        return b.toByteArray();
    }
}
