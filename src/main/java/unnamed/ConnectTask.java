/*
 * Holds the game's shared static runtime state and helpers: the network session, a
 * two-bit-per-slot key state, font and clip metrics, and string, stream and random utilities. As a
 * Runnable, run performs one connection job. Mode 0 fetches a page over HTTP into downloadedData,
 * and mode 1 opens the socket or polling session; the callback then receives 1 or 0. Key presses
 * feed keyState and keyLatched through pressKeyLatched and releaseKey. Game code reads them back
 * with consumeKey and clears them with resetKeys. startLogin and relogin reset state and load the
 * login screens.
 */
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

public class ConnectTask extends GameBase implements Runnable {

    public static boolean initialized = false;
    /**
     * The single live connection. startSession creates it only while it is null, and closeSession
     * sets it back to null.
     */
    public static Handler session = null;
    /**
     * Filled by queuePacket; nothing in this class removes entries.
     */
    public static Vector pendingPackets = new Vector();
    private String overrideUrl;
    private int mode;
    /**
     * Receives 1 or 0 through setResult when run ends; may be null, in which case the result is
     * dropped.
     */
    private ScriptInterpreter callback;
    /**
     * Digit key codes in keypad order 1 to 9 then 0, so index i holds the key for digit i+1 except
     * the last index, which holds 0.
     */
    public static final int digitKeys[] = new int[] {
        Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
        Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM0
    };
    // Two bits per key slot
    public static long keyState;
    /**
     * Same bit layout as keyState. Bits are set only by pressKeyLatched with latch true, and
     * cleared by consumeKey with clear set or by resetKeys.
     */
    public static long keyLatched;
    /** keyState as it was at the start of the current frame (GameView.run). */
    public static long previousKeys;
    /**
     * Small plain system font set in the static block; fontHeight, lineHeight and chineseCharWidth
     * all derive from it.
     */
    public static final Font font;
    public static int fontHeight;
    public static int tick;
    public static int lineHeight;
    public static int chineseCharWidth;
    /**
     * Rectangle that applyClip installs. It starts as 0,0,0,0, so until setClipRect runs,
     * applyClip leaves no drawable area.
     */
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
    /**
     * Body of the last successful mode 0 fetch in run; left unchanged when a fetch fails.
     */
    public static byte downloadedData[];
    public static String socketUrl = "socket://relay.example:33333";
    public static Random random = new Random();
    /**
     * Copy of the flag last passed to startLogin.
     */
    public static boolean reconnecting;
    /** Set by native 88 with 0: the game loop ends and the MIDlet exits. */
    public static boolean cancelled;

    /**
     * Milliseconds since startTime. If the clock is found earlier than startTime, the base moves
     * to now and 0 is returned instead of a negative difference.
     */
    public static int elapsedMillis() {
        long millis = System.currentTimeMillis();
        if(millis < startTime) {
            startTime = millis;
        }
        return (int)(millis - startTime);
    }

    public static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipW = width;
        clipH = height;
    }

    public static void bindDisplay(Display newDisplay, Canvas canvas) {
        display = newDisplay;
        displayable = canvas;
    }

    /**
     * Mode 0 is an HTTP fetch, mode 1 a session start, and any other value only waits. A non-null
     * overrideUrl replaces baseUrl or socketUrl.
     */
    public ConnectTask(String overrideUrl, int mode, ScriptInterpreter callback) {
        this.overrideUrl = overrideUrl;
        this.mode = mode;
        this.callback = callback;
    }

    public void run() {
        boolean success = false;
        try {
            if (mode == 0) {
                HttpConnection conn = null;
                boolean fetched = false;
                try {
                    String url = ConnectTask.baseUrl;
                    if (overrideUrl != null) {
                        url = overrideUrl;
                    }
                    // Fails the whole job at once when the probe reports no usable connection; the
                    // thrown Exception reaches the outer catch and the callback gets 0.
                    if (!ConnectionProbe.probe()) {
                        throw new Exception();
                    }
                    // At most two attempts. An attempt that gets a gateway page moves on to the
                    // next; any other failure throws and ends the job.
                    for (int i = 0; i < 2; i++) {
                        // Trailing tab characters are stripped from the URL before each attempt.
                        while (url.endsWith("\t")) {
                            url = url.substring(0, url.length() - 1);
                        }
                        conn = Packet.openConnection(url, ConnectionProbe.useProxy());
                        conn.setRequestMethod("GET");
                        int status = 0;
                        // A failing getResponseCode leaves status 0, which the check below turns
                        // into an IOException.
                        try {
                            status = conn.getResponseCode();
                        }
                        catch (Exception _ex) {
                        }
                        // Only 200 and 302 pass; with 302 the body of that response is what gets
                        // read.
                        if (status != 200 && status != 302) {
                            throw new IOException();
                        }
                        DataInputStream in = conn.openDataInputStream();
                        byte body[] = ConnectTask.readStream(in);
                        String text = null;
                        try {
                            text = new String(body, "UTF-8");
                        }
                        catch (Exception _ex) {
                            // A body that cannot be decoded as UTF-8 is marked "xml", so the check
                            // below treats it like a gateway page and retries.
                            text = "xml";
                        }
                        in.close();
                        // An XML/WML page means a gateway answered instead of the server; retry
                        if (text.indexOf("xml") >= 0 || text.indexOf("wml") >= 0) {
                            // This attempt's connection is closed here; finally closes only the last.
                            try {
                                conn.close();
                            }
                            catch (IOException _ex) {
                            }
                            continue;
                        }
                        downloadedData = body;
                        fetched = true;
                        break;
                    }
                    // Reached with fetched false only after both attempts returned gateway pages.
                    if (!fetched) {
                        throw new IOException();
                    }
                }
                finally {
                    if (conn != null) {
                        try {
                            conn.close();
                        }
                        catch (IOException _ex) {
                        }
                    }
                }
            }
            else if (mode == 1) {
                // The override is stored into the static socketUrl, so it stays in effect for
                // later startSession calls.
                if (overrideUrl != null) {
                    socketUrl = overrideUrl;
                }
                startSession();
            }
            // Runs after either mode and for any other mode value; an InterruptedException here
            // also ends as failure.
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
     * Does nothing while a session exists. A URL starting with "http" gets the polling handler;
     * anything else gets a Connection.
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
            session.start();
        }
    }

    /**
     * Drops the session before loading the relogin UI.
     */
    public static void relogin() {
        closeSession();
        UiManager.loadUi("ui_relogin");
    }

    public static void closeSession() {
        if (session != null) {
            try {
                // The static field is cleared before close, so code reached during close already
                // sees no session.
                Handler handler = session;
                session = null;
                handler.close();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Runs whether or not a session existed.
        System.gc();
    }

    /**
     * Unlike sendPacket, an exception from building or handing over the packet yields -1 instead
     * of propagating.
     */
    public static int sendRequest(byte opcode, byte subOpcode) {
        try {
            return sendPacket(new Packet(opcode, subOpcode));
        }
        catch (Exception _ex) {
        }
        return -1;
    }

    /**
     * Without a session, the failure goes through Connection.sendError and 0x7fffffff is returned
     * in place of a request id.
     */
    public static int sendPacket(Packet packet) {
        if (session != null) {
            // The id is read after handle returns, so it is whatever requestId holds at that
            // point.
            session.handle(packet);
            return packet.requestId;
        }
        else {
            Connection.sendError(packet.opcode, packet.subOpcode, 0x7fffffff);
            return 0x7fffffff;
        }
    }

    public static void queuePacket(Packet packet) {
        pendingPackets.addElement(packet);
    }

    /**
     * Sets the slot's state bits without latching.
     */
    public static void pressKey(int keyCode) {
        pressKeyLatched(keyCode, false);
    }

    /**
     * Ignored while an NPC conversation is open. Negative codes map like positive ones. A press
     * sets both bits of its slot; with latch set, the slot is also latched until consumeKey clears
     * it.
     */
    public static void pressKeyLatched(int keyCode, boolean latch) {
        // Presses are dropped entirely in that case, but releaseKey still clears bits.
        if (Npc.talking && Npc.talkingNpc != null) {
            return;
        }
        int code = Math.abs(keyCode);
        try {
            int slot = keyCodeToIndex(code);
            if (slot >= 0) {
                // Slot s owns bits 2s and 2s+1; slot 9, for example, gives mask 3 << 18. The two
                // maps share no codes, so at most one of the two branches sets bits.
                keyState |= 3L << (slot << 1);
                if (latch) {
                    keyLatched |= 3L << (slot << 1);
                }
            }
            slot = specialKeyToIndex(code);
            if (slot >= 0) {
                keyState |= 3L << (slot << 1);
                if (latch) {
                    keyLatched |= 3L << (slot << 1);
                }
            }
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    public static void releaseKey(int keyCode) {
        int code = Math.abs(keyCode);
        try {
            int slot = keyCodeToIndex(code);
            if (slot >= 0) {
                // Only the high bit of the pair is cleared. After a press and release of slot 0,
                // keyState still holds 1 in bits 0 to 1 until consumeKey with clear or resetKeys
                // clears it.
                keyState &= ~(2L << (slot << 1));
            }
            slot = specialKeyToIndex(code);
            if (slot >= 0) {
                keyState &= ~(2L << (slot << 1));
            }
        }
        catch (Exception _ex) {
            _ex.printStackTrace();
        }
    }

    /**
     * Codes 1 to 5 map to slots 0 to 4 and code 8 to slot 8; slots 5 to 7 are produced by neither
     * map.
     */
    public static int keyCodeToIndex(int code) {
        switch (code) {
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
     * Codes 6 and 7 take slots 9 and 10, keypad digits take 11 to 20 (KEY_NUM5 gives 16), pound
     * takes 21 and star 22. The highest slot, 22, uses bits 44 and 45 of the long.
     */
    public static int specialKeyToIndex(int code) {
        switch (code) {
        case 6:
            return 9;

        case 7:
            return 10;

        case Canvas.KEY_POUND:
            return 21;

        case Canvas.KEY_STAR:
            return 22;
        }
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return 11 + (code - Canvas.KEY_NUM0);
        }
        return -1;
    }

    /**
     * True when any slot is latched; unlatched presses in keyState do not count.
     */
    public static final boolean hasHeldKeys() {
        return keyLatched != 0L;
    }

    /**
     * Returns true if the slot is latched. With clear set, it also clears both its state and latch
     * bits.
     */
    public static final boolean consumeKey(int slot, boolean clear) {
        // keyState is cleared here only for a latched slot, so a slot pressed without latching is
        // neither reported nor cleared.
        long mask = 3L << (slot << 1);
        boolean latched = (keyLatched & mask) != 0L;
        if (clear && latched) {
            keyState &= ~mask;
            keyLatched &= ~mask;
        }
        return latched;
    }

    public static final void clearKey(int slot) {
        consumeKey(slot, true);
    }

    /**
     * previousKeys is left untouched.
     */
    public static void resetKeys() {
        keyLatched = 0L;
        keyState = 0L;
    }

    public static void applyClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Reads to end of stream in 64-byte chunks and returns everything read; in is not closed here,
     * so the caller closes it.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        int total = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte chunk[] = new byte[64];
        int count;
        while ((count = in.read(chunk)) != -1) {
            total += count;
            out.write(chunk, 0, count);
        }
        byte data[] = out.toByteArray();
        out.close();
        return data;
    }

    /**
     * Argument order is target, replacement, source, and any null argument gives null. Each pass
     * cuts source after the first match, so inserted text is never searched again: replaceAll("a",
     * "aa", "ab") gives "aab".
     */
    public static String replaceAll(String target, String replacement, String source) {
        if (source == null || target == null || replacement == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        int index = -1;
        while ((index = source.indexOf(target)) != -1) {
            buffer.append(source.substring(0, index) + replacement);
            source = source.substring(index + target.length());
            index = -1;
        }
        buffer.append(source);
        return buffer.toString();
    }

    /**
     * Empty text gives an empty array. Otherwise empty pieces are kept: "a,,b" on "," gives a,
     * empty, b, and "a,b," gives a, b and a trailing empty string. Text without the separator
     * comes back as one element.
     */
    public static String[] splitString(String text, String separator) {
        if (text.equals("")) {
            return new String[0];
        }
        int index = -1;
        int start = 0;
        Vector parts = new Vector();
        do {
            index = text.indexOf(separator, start);
            if (index == -1) {
                if (start == 0) {
                    parts.addElement(text);
                }
                else {
                    parts.addElement(text.substring(start));
                }
            }
            else {
                String part = text.substring(start, index);
                start = index + separator.length();
                parts.addElement(part);
            }
        } while (index != -1);
        String result[] = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Wraps to maxWidth pixels. Both "\n" and "\r\n" force a break. A character wider than maxWidth still
     * gets a line to itself, so the loop always advances. Text ending in a newline adds no empty
     * last line, and empty input gives an empty array.
     */
    public static String[] wrapText(String text, int maxWidth, Font textFont) {
        Vector lines = new Vector();
        int lineWidth = 0;
        int lineStart = 0;
        int length = text.length();
        for (int pos = 0; pos < length; pos++) {
            char c = text.charAt(pos);
            if (c == '\n') {
                // For a \r\n pair the \r is left out of the emitted line.
                if (pos > 0 && text.charAt(pos - 1) == '\r') {
                    lines.addElement(text.substring(lineStart, pos - 1));
                }
                else {
                    lines.addElement(text.substring(lineStart, pos));
                }
                lineStart = pos + 1;
                lineWidth = 0;
                continue;
            }
            int charWidth = textFont.charWidth(c);
            // The lineWidth != 0 test lets a line's first character exceed maxWidth. With maxWidth
            // 20 and 8-pixel characters, "abc" breaks before c into "ab" and "c".
            if (lineWidth != 0 && lineWidth + charWidth > maxWidth) {
                lines.addElement(text.substring(lineStart, pos));
                lineStart = pos;
                lineWidth = charWidth;
                continue;
            }
            lineWidth += charWidth;
        }
        if (lineWidth > 0) {
            lines.addElement(text.substring(lineStart));
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Inclusive on both ends: randomInt(1, 6) returns 1 to 6. Negating a negative remainder keeps
     * offset within 0 to max-min.
     */
    public static int randomInt(int min, int max) {
        // For randomInt(1, 6) with nextInt returning -14: -14 % 6 is -2, negated to 2, giving 3.
        int offset = random.nextInt() % (max - min + 1);
        if (offset < 0) {
            offset = -offset;
        }
        return min + offset;
    }

    /**
     * Tears down map, battle and cache state and installs a fresh player before the login UI
     * loads. reconnect is kept in reconnecting.
     */
    public static void startLogin(boolean reconnect) {
        UiManager.disposeAll(true);
        MapManager.mapReady = false;
        MapManager.loggedIn = false;
        // Login is also recorded as false in Settings, alongside the cleared MapManager flags.
        Settings.put("PLAYERLOGIN", "false");
        MapManager.unloadMap();
        BattleController.exitBattle();
        GameView.showMessages = false;
        ResourceCache.clearCache();
        reconnecting = reconnect;
        // Fresh party and player objects replace the references in AppConfig, so any object still
        // holding the old ones keeps the old data.
        AppConfig.party = new ItemList();
        AppConfig.player = new PlayerCharacter();
        UiManager.loadUi("ui_login");
    }

    static {
        graphics = null;
        // Metrics are computed once at class load. lineHeight adds 2 pixels of spacing to the font
        // height, and chineseCharWidth is the width of one fixed character.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        tick = 0;
        lineHeight = fontHeight + 2;
        chineseCharWidth = font.stringWidth("\u554A");
        clipX = 0;
        clipY = 0;
        clipW = 0;
        clipH = 0;
        loaded = false;
        // Base time for elapsedMillis.
        startTime = System.currentTimeMillis();
    }
}
