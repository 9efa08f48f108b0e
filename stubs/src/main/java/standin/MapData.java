// A plain stand-in for the game server, which can't be had: two small maps joined by a portal, with
// one NPC, and the map packages the client loads (formats: MapManager.loadResources/loadMap).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class MapData {
    /** One map; key = group << 4 | number. '#' wall (blocked), '.' floor, 'P' portal, 'N' NPC. */
    public static class Map {
        public final int key, version = 1;
        public final String name;
        final String[] rows;
        /** The portal's way out: destination key and tile. */
        public final int toKey, toX, toY;

        Map(int key, String name, int toKey, int toX, int toY, String... rows) {
            this.key = key; this.name = name; this.rows = rows;
            this.toKey = toKey; this.toX = toX; this.toY = toY;
        }
        public int group() { return key >> 4; }
        public int portalId() { return key * 100 + 1; }
        /** Tile of the first cell holding c, as {x, y}. */
        public int[] find(char c) {
            for (int y = 0; y < rows.length; y++) if (rows[y].indexOf(c) >= 0) return new int[] { rows[y].indexOf(c), y };
            return null;
        }
    }

    public static final Map[] MAPS = {
        new Map(1, "Meadow", 18, 3, 6,
            "####################",
            "#..................#",
            "#..................#",
            "#....##............#",
            "#....##.......N....#",
            "#..................#",
            "#..................#",
            "#.................P#",
            "#..................#",
            "#.........###......#",
            "#..................#",
            "#..................#",
            "#..................#",
            "####################"),
        new Map(18, "Cave", 1, 16, 7,
            "################",
            "#..............#",
            "#..............#",
            "#....####......#",
            "#..............#",
            "#..............#",
            "#P.............#",
            "#..............#",
            "#.......##.....#",
            "#..............#",
            "################"),
    };
    public static Map byKey(int key) {
        for (Map m : MAPS) if (m.key == key) return m;
        return null;
    }

    public static Map byGroup(int group) {
        for (Map m : MAPS) if (m.group() == group) return m;
        return null;
    }

    /** Pixel position of a tile as the client keeps it: x the left edge, y the feet, low in the
     *  tile so that the 10-px collision box above them stays in it (tile = y / 16). */
    public static int px(int tile) { return tile * 16; }
    public static int py(int tile) { return tile * 16 + 15; }

    /** The package of m's group: UTF name, int version, short group, names, entries. */
    public static byte[] pack(Map m) throws IOException {
        String[] names = { "map_" + (m.key & 15) + ".m", "tile.pip" };
        byte[][] data = { gzip(mapFile(m)), tiles() };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeUTF(m.name);
        o.writeInt(m.version);
        o.writeShort(m.group());
        o.writeShort(names.length);
        for (String n : names) o.writeUTF(n);
        for (int i = 0; i < names.length; i++) {
            o.writeInt(data[i].length);
            o.writeBoolean(i == 0);
            o.write(data[i]);
        }
        return b.toByteArray();
    }

    /** map_<n>.m: header, one layer per tile, blocked tiles, NPCs, portals. */
    static byte[] mapFile(Map m) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        int w = m.rows[0].length(), h = m.rows.length;
        o.writeUTF(m.name);
        o.writeShort(w);
        o.writeShort(h);
        o.writeByte(0); // no ground strip: rowStart 0, colCount 0, rowEnd -1
        o.writeByte(0);
        o.writeByte(-1);
        o.writeInt(0);
        int blocked = 0;
        for (String r : m.rows) {
            for (char c : r.toCharArray()) {
                o.writeByte(1);
                o.writeShort(c == '#' ? 1 : c == 'P' ? 2 : 0); // tile.pip frame, category 0
                if (c == '#') blocked++;
            }
        }
        o.writeShort(blocked);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (m.rows[y].charAt(x) == '#') o.writeInt(x + y * w);
        int[] n = m.find('N');
        o.writeByte(n == null ? 0 : 1);
        if (n != null) { // Npc.readFrom
            o.writeInt(m.key * 100 + 50);
            o.writeUTF("Elder&Guide");
            o.writeShort(0);
            o.writeByte(n[0]);
            o.writeByte(n[1]);
            o.writeByte(5);
            o.writeByte(0);
            o.writeByte(0);
            o.writeByte(0);
            o.writeByte(0);
        }
        int[] p = m.find('P');
        o.writeByte(1); // MapNpc.readFrom
        o.writeInt(m.portalId());
        o.writeShort(p[0]);
        o.writeShort(p[1]);
        o.writeShort(0);
        o.writeUTF("To " + byKey(m.toKey).name);
        o.writeShort(0);
        o.writeShort(0);
        o.writeUTF("");
        return b.toByteArray();
    }

    /** tile.pip placeholder: flat 16x16 tiles 0 floor, 1 wall, 2 portal, each with a dark edge. */
    static byte[] tiles() throws IOException {
        int[] palette = { 0xFF4A8C3A, 0xFF7A6A58, 0xFF3A68D8, 0xFF2A4A22 };
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("PIP");
        o.writeByte(1);
        o.writeInt(palette.length);
        o.writeInt(0);
        for (int c : palette) o.writeInt(c);
        o.writeByte(3);
        for (int f = 0; f < 3; f++) {
            o.writeInt(16 * 16 + 6);
            o.writeBytes("DUNZ");
            o.writeByte(0);
            o.writeByte(0);
            o.writeShort(16);
            o.writeShort(16);
            o.writeByte(0);
            for (int i = 0; i < 256; i++) o.writeByte(i < 16 || i % 16 == 0 ? 3 : f);
        }
        return b.toByteArray();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(b);
        z.write(data);
        z.close();
        return b.toByteArray();
    }
}
