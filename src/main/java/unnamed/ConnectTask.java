package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Runs one network step on its own thread. Mode 0 fetches baseUrl, or the override, over HTTP into
 * downloadedData; mode 1 opens the shared session; any other mode only waits. The callback always
 * receives 1 on success and 0 on any failure.
 */
public class ConnectTask extends GameBase implements Runnable {

    public static boolean initialized = false;
    public static Handler session = null;
    public static Vector pendingPackets = new Vector();
    private String overrideUrl;
    private int mode;
    private ScriptInterpreter callback;
    /**
     * MIDP key codes for the number keys 1 to 9, then 0.
     */
    public static final int digitKeys[] = new int[] {
        Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
        Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0
    };
    // Two bits per key slot
    public static long keyState;
    /**
     * Set alongside keyState bits but left alone by releaseKey; consumeKey tests only this mask.
     */
    public static long keyLatched;
    /** keyState as it was at the start of the current frame (GameView.run). */
    public static long previousKeys;
    public static final Font font;
    public static int fontHeight;
    public static int tick;
    public static int lineHeight;
    public static int chineseCharWidth;
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static Display display;
    public static Displayable displayable;
    public static Graphics graphics;
    public static String baseUrl = "http://203.0.113.1:8345/";
    /** host:port of the WAP gateway for proxy mode (JAD property Proxy); null = no proxy. */
    public static String proxyHost;
    public static String forumUrl = "http://9game.cn/bbs/Board.Aspx?Id=36";
    public static String zoneName = "\u4e5d\u6e38\u4e13\u533a";
    public static String extraText = "";
    public static String contactInfo = "\u6e38\u620f\u5b98\u7f51\uff1a\nwww.studio-site.example\nwap\u5b98\u7f51\uff1a\nwww.studio-site.example\\wap\n \n";
    public static boolean loaded;
    public static long startTime;
    public static byte downloadedData[];
    public static String socketUrl = "socket://relay.example:33333";
    public static Random random = new Random();
    public static boolean reconnecting;
    /** Set by native 88 with 0: the game loop ends and the MIDlet exits. */
    public static boolean cancelled;

    /**
     * Milliseconds since startTime. If the clock steps backwards, startTime is pulled back so the
     * result is never negative. The int cast wraps after about 24.8 days.
     */
    public static int elapsedMillis() {
        long millis = System.currentTimeMillis();
        if(millis < startTime) {
            startTime = millis;
        }
        return (int)(millis - startTime);
    }

    public static void setClipRect(int i, int j, int k, int l) {
        clipX = i;
        clipY = j;
        clipW = k;
        clipH = l;
    }

    public static void bindDisplay(Display display1, Canvas canvas) {
        display = display1;
        displayable = canvas;
    }

    public ConnectTask(String overrideUrl, int mode, ScriptInterpreter callback) {
        this.overrideUrl = overrideUrl;
        this.mode = mode;
        this.callback = callback;
    }

    public void run() {
        boolean success = false;
        try {
            if (mode == 0) {
                HttpConnection httpconnection = null;
                boolean flag1 = false;
                try {
                    String url = ConnectTask.baseUrl;
                    if (overrideUrl != null) {
                        url = overrideUrl;
                    }
                    if (!ConnectionProbe.probe()) {
                        throw new Exception();
                    }
                    // At most two attempts; only a body containing neither "xml" nor "wml" ends
                    // the loop early.
                    for (int i = 0; i < 2; i++) {
                        while (url.endsWith("\t")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        httpconnection = Packet.openConnection(url, ConnectionProbe.isOnline());
                        httpconnection.setRequestMethod("GET");
                        // Stays 0 if getResponseCode throws, so that case fails like any status
                        // other than 200 or 302.
                        int j = 0;
                        try {
                            j = httpconnection.getResponseCode();
                        }
                        catch (Exception _ex) {
                        }
                        if (j != 200 && j != 302) {
                            throw new IOException();
                        }
                        DataInputStream datainputstream = httpconnection.openDataInputStream();
                        byte abyte0[] = ConnectTask.readStream(datainputstream);
                        String s1 = null;
                        try {
                            s1 = new String(abyte0, "UTF-8");
                        }
                        catch (Exception _ex) {
                            // Undecodable bytes are treated like a gateway page, so this attempt
                            // is retried.
                            s1 = "xml";
                        }
                        datainputstream.close();
                        // An XML/WML page means a gateway answered instead of the server; retry
                        if (s1.indexOf("xml") >= 0 || s1.indexOf("wml") >= 0) {
                            // This attempt's connection is closed here; finally closes only the last.
                            try {
                                httpconnection.close();
                            }
                            catch (IOException _ex) {
                            }
                            continue;
                        }
                        downloadedData = abyte0;
                        flag1 = true;
                        break;
                    }
                    // Reached when both attempts returned gateway pages.
                    if (!flag1) {
                        throw new IOException();
                    }
                }
                finally {
                    if (httpconnection != null) {
                        try {
                            httpconnection.close();
                        }
                        catch (IOException _ex) {
                        }
                    }
                }
            }
            else if (mode == 1) {
                if (overrideUrl != null) {
                    socketUrl = overrideUrl;
                }
                startSession();
            }
            // The one-second pause comes before success is reported, in every mode.
            Thread.sleep(1000L);
            success = true;
        }
        catch (Throwable _ex) {
            success = false;
        }
        if (callback != null) {
            callback.setResult(success ? 1 : 0);
        }
    }

    /**
     * Does nothing while a session exists. A URL starting with "http" selects HTTP polling;
     * anything else selects a Connection.
     */
    public static void startSession() {
        if (session == null) {
            System.out.println("url = " + socketUrl);
            if (socketUrl.startsWith("http")) {
                session = new HttpPollConnection(socketUrl);
            }
            else {
                session = new Connection(socketUrl);
            }
            session.release();
        }
    }

    public static void relogin() {
        closeSession();
        UiManager.loadUi("ui_relogin");
    }

    public static void closeSession() {
        if (session != null) {
            try {
                // The static field is cleared before reset, so code reached during reset already
                // sees no session.
                Handler handler = session;
                session = null;
                handler.reset();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Runs even when there was no session.
        System.gc();
    }

    /**
     * Returns -1 if building or sending the packet throws.
     */
    public static int sendRequest(byte byte0, byte byte1) {
        try {
            return sendPacket(new Packet(byte0, byte1));
        }
        catch (Exception _ex) {
        }
        return -1;
    }

    /**
     * Without a session, the failure goes through Connection.sendError and 0x7fffffff is returned
     * in place of a length.
     */
    public static int sendPacket(Packet packet) {
        if (session != null) {
            session.handle(packet);
            return packet.length;
        }
        else {
            Connection.sendError(packet.opcode, packet.subOpcode, 0x7fffffff);
            return 0x7fffffff;
        }
    }

    public static void queuePacket(Packet packet) {
        pendingPackets.addElement(packet);
    }

    public static void pressKey(int i) {
        pressKeyLatched(i, false);
    }

    /**
     * Ignored while an NPC conversation is open. Negative codes map like positive ones. A press
     * sets both bits of its slot; with flag set, the slot is also latched until consumeKey clears
     * it.
     */
    public static void pressKeyLatched(int i, boolean flag) {
        if (Npc.talking && Npc.talkingNpc != null) {
            return;
        }
        int j = Math.abs(i);
        try {
            // The two tables never share a code, so each key sets at most one slot.
            int k = keyCodeToIndex(j);
            if (k >= 0) {
                keyState |= 3L << (k << 1);
                if (flag) {
                    keyLatched |= 3L << (k << 1);
                }
            }
            k = specialKeyToIndex(j);
            if (k >= 0) {
                keyState |= 3L << (k << 1);
                if (flag) {
                    keyLatched |= 3L << (k << 1);
                }
            }
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static void releaseKey(int i) {
        int j = Math.abs(i);
        try {
            int k = keyCodeToIndex(j);
            if (k >= 0) {
                // Only the high "held" bit is cleared. The low bit stays set until consumeKey or
                // resetKeys clears it.
                keyState &= ~(2L << (k << 1));
            }
            k = specialKeyToIndex(j);
            if (k >= 0) {
                keyState &= ~(2L << (k << 1));
            }
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    /**
     * Codes 1 to 5 map to slots 0 to 4, and code 8 maps to slot 8. Neither table yields slots 5 to
     * 7.
     */
    public static int keyCodeToIndex(int i) {
        switch (i) {
        case 1:
            return 0;

        case 2:
            return 1;

        case 3:
            return 2;

        case 4:
            return 3;

        case 5:
            return 4;

        case 8:
            return 8;
        }
        return -1;
    }

    /**
     * Code 6 maps to 9, 7 to 10, digits 48 to 57 to 11 to 20, '#' to 21 and '*' to 22. Slot 22
     * uses bits 44 and 45, well inside a long.
     */
    public static int specialKeyToIndex(int i) {
        switch (i) {
        case 6:
            return 9;

        case 7:
            return 10;

        case Canvas.KEY_POUND:
            return 21;

        case Canvas.KEY_STAR:
            return 22;
        }
        if (i >= Canvas.KEY_NUM0 && i <= Canvas.KEY_NUM9) {
            return 11 + (i - Canvas.KEY_NUM0);
        }
        return -1;
    }

    public static final boolean hasHeldKeys() {
        return keyLatched != 0L;
    }

    /**
     * Returns true if the slot is latched. With flag set, it also clears both its state and latch
     * bits.
     */
    public static final boolean consumeKey(int i, boolean flag) {
        long l = 3L << (i << 1);
        boolean flag1 = (keyLatched & l) != 0L;
        if (flag && flag1) {
            keyState &= ~l;
            keyLatched &= ~l;
        }
        return flag1;
    }

    public static final void clearKey(int i) {
        consumeKey(i, true);
    }

    public static void resetKeys() {
        keyLatched = 0L;
        keyState = 0L;
    }

    public static void applyClip(Graphics graphics1) {
        graphics1.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Reads to end of stream in 64-byte chunks; an empty stream yields an empty array.
     */
    public static byte[] readStream(InputStream inputstream) throws IOException {
        int i = 0;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        byte abyte0[] = new byte[64];
        int j;
        while ((j = inputstream.read(abyte0)) != -1) {
            i += j;
            bytearrayoutputstream.write(abyte0, 0, j);
        }
        byte abyte1[] = bytearrayoutputstream.toByteArray();
        bytearrayoutputstream.close();
        return abyte1;
    }

    /**
     * Argument order is target, replacement, source. Returns null if any is null. Example:
     * replaceAll("a", "o", "banana") gives "bonono".
     */
    public static String replaceAll(String s1, String s2, String s3) {
        if (s3 == null || s1 == null || s2 == null) {
            return null;
        }
        StringBuffer stringbuffer = new StringBuffer();
        int i = -1;
        while ((i = s3.indexOf(s1)) != -1) {
            stringbuffer.append(s3.substring(0, i) + s2);
            s3 = s3.substring(i + s1.length());
            i = -1;
        }
        stringbuffer.append(s3);
        return stringbuffer.toString();
    }

    /**
     * Empty input gives an empty array. Adjacent or trailing separators give empty strings:
     * "a,,b," split on "," gives {"a", "", "b", ""}.
     */
    public static String[] splitString(String s1, String s2) {
        if (s1.equals("")) {
            return new String[0];
        }
        int i = -1;
        int j = 0;
        Vector vector = new Vector();
        do {
            i = s1.indexOf(s2, j);
            if (i == -1) {
                if (j == 0) {
                    vector.addElement(s1);
                }
                else {
                    vector.addElement(s1.substring(j));
                }
            }
            else {
                String s3 = s1.substring(j, i);
                j = i + s2.length();
                vector.addElement(s3);
            }
        } while (i != -1);
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Wraps to a pixel width i. Both "\n" and "\r\n" force a break. A character wider than i still
     * gets a line to itself, so the loop always advances. Text ending in a newline adds no empty
     * last line, and empty input gives an empty array.
     */
    public static String[] wrapText(String s1, int i, Font font1) {
        Vector vector = new Vector();
        int j = 0;
        int k = 0;
        int l = s1.length();
        for (int i1 = 0; i1 < l; i1++) {
            char c = s1.charAt(i1);
            if (c == '\n') {
                if (i1 > 0 && s1.charAt(i1 - 1) == '\r') {
                    vector.addElement(s1.substring(k, i1 - 1));
                }
                else {
                    vector.addElement(s1.substring(k, i1));
                }
                k = i1 + 1;
                j = 0;
                continue;
            }
            int j1 = font1.charWidth(c);
            if (j != 0 && j + j1 > i) {
                vector.addElement(s1.substring(k, i1));
                k = i1;
                j = j1;
                continue;
            }
            j += j1;
        }
        if (j > 0) {
            vector.addElement(s1.substring(k));
        }
        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    /**
     * Inclusive on both ends: randomInt(1, 6) returns 1 to 6. Negating a negative remainder keeps
     * k within 0 to j-i.
     */
    public static int randomInt(int i, int j) {
        int k = random.nextInt() % (j - i + 1);
        if (k < 0) {
            k = -k;
        }
        return i + k;
    }

    /**
     * Tears down map, battle and cache state and installs a fresh player before the login UI
     * loads. The flag is kept in reconnecting.
     */
    public static void startLogin(boolean flag) {
        UiManager.setUiVisible(true);
        MapManager.mapReady = false;
        MapManager.dirty = false;
        Settings.put("PLAYERLOGIN", "false");
        MapManager.unloadMap();
        BattleController.exitBattle();
        GameView.showMessages = false;
        ResourceCache.clearCache();
        reconnecting = flag;
        AppConfig.screenManager = new ItemList();
        AppConfig.resources = new PlayerCharacter();
        UiManager.loadUi("ui_login");
    }

    static {
        graphics = null;
        // System face, plain style, small size.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        tick = 0;
        // Leaves two pixels between text lines.
        lineHeight = fontHeight + 2;
        // Width of one wide glyph, measured once at startup.
        chineseCharWidth = font.stringWidth("\u554A");
        clipX = 0;
        clipY = 0;
        clipW = 0;
        clipH = 0;
        loaded = false;
        startTime = System.currentTimeMillis();
    }
}
