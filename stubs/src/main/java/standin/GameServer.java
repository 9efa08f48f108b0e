// A plain stand-in for the game server, which can't be had: a loopback socket listener speaking the
// client's frames, holding accounts and characters in memory and answering from what the client
// sends. Start: GameServer PORT HTTPPORT (see README).
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements Runnable {
    /** Each area adds its handler here (one line); the first that returns true wins. */
    public static final Handler[] HANDLERS = {
        new LoginHandler(),
        new HttpSide.Polls(),
        new BattleHandler(), // before NpcHandler: it answers the 17.14 that follows a battle
        new NpcHandler(),
        new PlayerHandler(), new ChatHandler(), new ImageHandler(),
        new MapHandler(),
        new ItemHandler(), new PetHandler(),
    };

    private static final List<Session> SESSIONS = new ArrayList<>();
    /** Accounts by name: password and characters. */
    public final Map<String, LoginHandler.Account> accounts = new LinkedHashMap<>();
    public int nextPlayerId = 1001;
    private final ServerSocket listener;

    private GameServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public static GameServer start(int port) throws IOException {
        GameServer g = new GameServer(port);
        Thread t = new Thread(g, "standin-" + g.port());
        t.setDaemon(true);
        t.start();
        return g;
    }

    public int port() { return listener.getLocalPort(); }

    public void stop() {
        try { listener.close(); } catch (IOException e) { }
        for (Session s : sessions()) if (s.server == this) s.close();
    }

    /** Live sessions of all running stand-ins. */
    public static List<Session> sessions() {
        synchronized (SESSIONS) { return new ArrayList<>(SESSIONS); }
    }

    /** Adds a session that did not come through the socket listener (HTTP polling). */
    public void add(Session s) {
        synchronized (SESSIONS) { SESSIONS.add(s); }
    }

    void remove(Session s) {
        synchronized (SESSIONS) { SESSIONS.remove(s); }
    }

    public void run() {
        System.out.println("stand-in game server on 127.0.0.1:" + port());
        while (!listener.isClosed()) {
            try {
                Socket c = listener.accept();
                Session s = new Session(this, c);
                add(s);
                System.out.println("session from " + c.getRemoteSocketAddress());
                new Thread(s, "session").start();
            } catch (IOException e) {
                if (!listener.isClosed()) System.out.println("accept failed: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer g = start(args.length > 0 ? Integer.parseInt(args[0]) : 33333);
        // args[1]: the HTTP port (polling sessions and downloads); args[2]: a folder of updates
        // (FOLDER/VERSION/NAME).
        HttpSide h = args.length > 1 ? HttpSide.start(g, Integer.parseInt(args[1])) : null;
        if (h != null && args.length > 2) h.addFolder(new java.io.File(args[2]));
        synchronized (g) { g.wait(); }
    }
}
