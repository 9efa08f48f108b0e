/*
 * Parses a packed binary description of composite frames and timed sequences, then draws frames by
 * combining images from several SpriteSheets. Both constructors pass a DataInputStream to load,
 * which fills the header fields, calls readTable for the frame table and then the sequence table,
 * and can fetch the part sheets by name through ResourceCache. Sequence lookups add up each
 * entry's 4-bit duration to map a progress tick onto one frame. drawFrame then either decodes each
 * packed part entry and draws it transformed, or, when images is non-null, builds the frame once
 * into an RGB image with fillFrame and reuses it. releaseImages evicts the named sheets from the
 * cache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CompositeSprite - composite sprite. Each frame is assembled from parts of
 * several SpriteSheets placed at packed offsets; a second table holds
 * timed sequences of those frames.
 */
public class CompositeSprite {

    public String name;                /* not used in this class */
    public byte iconFrame;                 /* frame drawn by drawAt */
    public short offsetX;              /* X offset applied by drawAt */
    public short offsetY;              /* Y offset applied by drawAt */
    public byte frameCount;            /* header byte, stored but not used here */
    public SpriteSheet[] parts;        /* component sprite sheets to draw parts from */
    private int[][] partIndices;       /* per-frame arrays of packed part entries */
    private int[] partSizes;           /* per-frame packed width (high 16 bits) and height (low 8 bits) */
    private int[][] sequences;         /* per-sequence arrays of packed frame index, offset and duration */
    private String[] partNames;        /* names of the parts (key for resource cache) */
    private Image[] images;            /* cached per-frame images or null if not used */

    /* Construction */
    public CompositeSprite(SpriteSheet[] parts, byte[] data) {
        // The caller's sheets are used as given. load runs with fetchParts false, so no part names
        // are read and partNames stays null.
        this.parts = parts;
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            // A read error is only printed, so a truncated stream leaves the later tables unset.
            load(input, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only this path records partNames, so releaseImages evicts only for sheets loaded this way.
     */
    public CompositeSprite(byte[] data) {
        // parts is set only from the names in the stream here, so it stays null if load throws
        // before it reaches them.
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            load(input, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Loading and table parsing */
    private void load(DataInputStream input, boolean fetchParts) throws IOException {
        // Stream layout: a byte, two shorts, a byte, the frame table, the sequence table, a part
        // count, then one UTF name per part when fetching.
        iconFrame = input.readByte();
        offsetX = input.readShort();
        offsetY = input.readShort();
        frameCount = input.readByte();

        // The frame table has to be read before the sequence table. readTable picks where to store
        // rows only from the flag, so swapping these calls would swap the two tables.
        readTable(input, true);
        readTable(input, false);

        // The count is a signed byte, so at most 127 parts can be declared.
        byte partCount = input.readByte();
        // Without fetching, reading stops after the count and nothing more is taken from the
        // stream.
        if (fetchParts) {
            partNames = new String[partCount];
            parts = new SpriteSheet[partCount];
            for (int i = 0; i < partCount; i++) {
                partNames[i] = input.readUTF();
                parts[i] = ResourceCache.loadImage(partNames[i]);
            }
        }
    }

    /**
     * Asks each part sheet's decoder to build its image cache. Every entry of parts must be
     * non-null, and sheets without a decoder are skipped.
     */
    public void updateParts() {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].decoder != null) {
                parts[i].decoder.buildImageCache();
            }
        }
    }

    /**
     * The row count and each row length are unsigned bytes, 0..255. Only frame-table rows carry a
     * trailing size int.
     */
    private void readTable(DataInputStream input, boolean isFrameArray) throws IOException {
        // Masking with 255 turns a stored byte such as 0xC8 into 200 instead of -56.
        int total = input.readByte() & 255;
        int[][] rows = new int[total][];
        // sizes is allocated for both tables but kept only for the frame table.
        int[] sizes = new int[total];

        for (int i = 0; i < total; i++) {
            int rowLen = input.readByte() & 255;
            rows[i] = new int[rowLen];
            for (int j = 0; j < rowLen; j++) {
                rows[i][j] = input.readInt();
            }
            if (isFrameArray) {
                sizes[i] = input.readInt();
            }
        }

        if (isFrameArray) {
            partIndices = rows;
            partSizes = sizes;
        } else {
            sequences = rows;
        }
    }

    /* Frame drawing helpers */
    public void drawFrame(Graphics g, int frame, int posX, int posY) {
        // When images is null, the code skips this branch and draws each part straight to the
        // Graphics below.
        if (images != null) {
            // Built once per frame and then reused from images.
            if (images[frame] == null) {
                int w = partSizes[frame] >> 16;
                // Height has 8 bits, so it can be at most 255. For example, 0x00200018 gives w =
                // 32 and h = 24.
                int h = partSizes[frame] & 255;

                // fillFrame writes into this zero-filled buffer, so pixels no part covers stay 0.
                // With alpha processing on, that value is fully transparent.
                int[] buffer = new int[w * h];
                fillFrame(buffer, frame, w, 0, 0);
                images[frame] = Image.createRGBImage(buffer, w, h, true);
            }

            // The cached image starts at the frame's top-left part. Subtracting the bounds offset
            // puts each part where the per-part path below would draw it. For a leftmost part at
            // dx -5 the offset is 5, so the image is drawn at posX - 5.
            int[] offset = getBoundsOffset(frame);
            g.drawImage(images[frame], posX - offset[0], posY - offset[1], Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Parts are drawn in table order, so later entries paint over earlier ones.
        int[] packed = partIndices[frame];
        for (int i = 0; i < packed.length; i++) {
            int meta = packed[i];
            // Bits 29-31 hold the part (0..7), 21-28 the image, 18-20 the mode, 9-17 dx and 0-8
            // dy. The two offsets are 9-bit signed values in -256..255, so 0x1FF reads as -1.
            int partIndex = (meta >> 29) & 7;
            int imageIndex = (meta >> 21) & 255;
            int mode = (meta >> 18) & 7;

            int dx = (meta >> 9) & 511;
            if (dx > 255) {
                dx -= 512;
            }

            int dy = meta & 511;
            if (dy > 255) {
                dy -= 512;
            }

            // A part index at or beyond parts.length throws ArrayIndexOutOfBoundsException, so the
            // frame data must only name sheets that exist.
            parts[partIndex].drawFrameTransformed(g, imageIndex, posX + dx, posY + dy, mode);
        }
    }

    /**
     * Draws frame iconFrame bottom-aligned in a 20x20 clip. Afterwards the clip is reset to the full
     * screen, not to the caller's clip.
     */
    public void drawAt(Graphics g, int mx, int my) {
        g.setClip(mx, my, 20, 20);
        // Subtracting offsetX and offsetY and adding 20 puts the frame origin near the bottom of
        // the box. With offsetX 4 and offsetY 2 at (100, 50), the frame is drawn with its origin
        // at (96, 68).
        drawFrame(g, iconFrame, mx - offsetX, my - offsetY + 20);
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /* Frame metadata helpers */
    public int[] getFrameBounds(int sequence, int progress) {
        // An animation not yet advanced (frame -1, e.g. a held pet in PetPanel) has no part.
        return findPartIndex(sequence, progress) < 0 ? new int[2] : getBoundsOffset(findPartIndex(sequence, progress));
    }

    /**
     * Scans every part entry of the frame for the smallest dx and dy. For parts at dx 3 and -5 and
     * dy 0 and 7, it returns {5, 0}.
     */
    public int[] getBoundsOffset(int frame) {
        int[] packed = partIndices[frame];
        // 512 lies beyond any 9-bit offset, so an empty frame returns {-512, -512}.
        int leftMin = 512;
        int topMin = 512;

        for (int i = 0; i < packed.length; i++) {
            int meta = packed[i];

            int dx = (meta >> 9) & 511;
            if (dx > 255) {
                dx -= 512;
            }

            int dy = meta & 511;
            if (dy > 255) {
                dy -= 512;
            }

            if (leftMin > dx) {
                leftMin = dx;
            }
            if (topMin > dy) {
                topMin = dy;
            }
        }

        // Negated so that adding it to a part offset moves the leftmost and topmost parts to 0.
        return new int[] { -leftMin, -topMin };
    }

    /**
     * Composites one frame's parts into an ARGB pixel buffer with row stride w. Parts are shifted
     * by the bounds offset so the top-left part starts at (destX, destY). In a frame whose
     * leftmost part is at dx -5, a part at dx 3 lands at destX + 8.
     */
    public void fillFrame(int[] buffer, int frame, int w, int destX, int destY) {
        int[] offset = getBoundsOffset(frame);
        int offX = offset[0];
        int offY = offset[1];

        int[] packed = partIndices[frame];
        for (int i = 0; i < packed.length; i++) {
            int meta = packed[i];
            int partIndex = (meta >> 29) & 7;
            int imageIndex = (meta >> 21) & 255;
            int mode = (meta >> 18) & 7;

            int dx = (meta >> 9) & 511;
            if (dx > 255) {
                dx -= 512;
            }

            int dy = meta & 511;
            if (dy > 255) {
                dy -= 512;
            }

            // Parts without a decoder are skipped and leave their pixels untouched.
            if (parts[partIndex].decoder != null) {
                // w is passed on as the row stride, so it must match the width used to size buffer
                // or the rows will not line up.
                parts[partIndex].decoder.blitFrameToPixels(buffer, w, imageIndex, destX + dx + offX, destY + dy + offY, mode);
            }
        }
    }

    /* Frame weight / rendering helpers */
    public int getSequenceWeight(int sequence) {
        // Sums the durations of every entry. Progress values at or above this sum select no frame.
        // Durations 3 and 5 give 8.
        int[] entries = sequences[sequence];

        int weight = 0;
        for (int i = 0; i < entries.length; i++) {
            // The low 4 bits hold the duration, 0..15 ticks.
            weight += entries[i] & 15;
        }
        return weight;
    }

    /**
     * Sequence entries pack the frame index in bits 24-31 and dx and dy in bits 14-23 and 4-13,
     * each as a 10-bit signed value in -512..511.
     */
    public void drawPart(Graphics g, int sequence, int progress, int destX, int destY) {
        int[] entries = sequences[sequence];

        // cursor is the first tick covered by entry i, the running sum of the durations before it.
        int cursor = 0;
        for (int i = 0; i < entries.length; i++) {
            int weight = entries[i] & 15;
            // With weights 3 and 5, progress 0-2 selects entry 0, progress 3-7 selects entry 1,
            // and 8 or more draws nothing. Zero-weight entries are never chosen.
            if (progress >= cursor && progress < cursor + weight) {
                // The frame index read here indexes partIndices and partSizes through drawFrame.
                int imageIndex = (entries[i] >> 24) & 255;

                int dx = (entries[i] >> 14) & 1023;
                if (dx > 511) {
                    dx -= 1024;
                }

                int dy = (entries[i] >> 4) & 1023;
                if (dy > 511) {
                    dy -= 1024;
                }

                drawFrame(g, imageIndex, destX + dx, destY + dy);
                break;
            }
            cursor += weight;
        }
    }

    /**
     * Returns two arrays: the pixel buffer for the frame that progress selects, and the matched
     * entry's signed dx and dy in place of the 512 sentinels.
     */
    public int[][] renderFrame(int sequence, int progress) {
        // A progress past the total weight gives 0 x 0 and an empty buffer.
        int w = getFrameWidth(sequence, progress);
        int h = getFrameHeight(sequence, progress);

        // The buffer is sized from the matched frame's packed width and height. Each of those
        // getters repeats the findPartIndex walk.
        int[] buffer = new int[w * h];
        int[] entries = sequences[sequence];
        int leftMin = 0;
        int[] bounds = new int[] { 512, 512 };

        int cursor = 0;
        for (int i = 0; i < entries.length; i++) {
            int weight = entries[i] & 15;
            if (progress >= cursor && progress < cursor + weight) {
                int imageIndex = (entries[i] >> 24) & 255;

                int dx = (entries[i] >> 14) & 1023;
                if (dx > 511) {
                    dx -= 1024;
                }

                int dy = (entries[i] >> 4) & 1023;
                if (dy > 511) {
                    dy -= 1024;
                }

                // Only the matched entry's offset is recorded. Without a match, bounds stays {512,
                // 512}.
                if (dx < bounds[0]) {
                    bounds[0] = dx;
                }
                if (dy < bounds[1]) {
                    bounds[1] = dy;
                }

                // The sequence frame width serves as the row stride of the buffer.
                fillFrame(buffer, imageIndex, getFrameWidth(sequence, progress), 0, 0);
                break;
            }
            cursor += weight;
        }

        int[][] result = new int[2][];
        result[0] = buffer;
        result[1] = bounds;
        return result;
    }

    public int getSequenceCount() {
        return sequences.length;
    }

    /**
     * Gives the same sum as getSequenceWeight.
     */
    public int getTotalWeight(int sequence) {
        int[] entries = sequences[sequence];

        int weight = 0;
        for (int i = 0; i < entries.length; i++) {
            weight += entries[i] & 15;
        }
        return weight;
    }

    /**
     * partNames is cleared, so a second call does nothing.
     */
    public void releaseImages() {
        if (partNames != null) {
            for (int i = 0; i < partNames.length; i++) {
                ResourceCache.evict(partNames[i]);
            }
            partNames = null;
        }
    }

    /**
     * Returns the frame index, or -1 once progress reaches the total weight.
     */
    private int findPartIndex(int sequence, int progress) {
        // Entries with zero duration cover no tick. With durations 0 and 4, progress 0 returns
        // entry 1's frame.
        int[] entries = sequences[sequence];

        int cursor = 0;
        for (int i = 0; i < entries.length; i++) {
            int weight = entries[i] & 15;
            if (progress >= cursor && progress < cursor + weight) {
                return (entries[i] >> 24) & 255;
            }
            cursor += weight;
        }
        return -1;
    }

    /**
     * Returns 0 for a tick past the end of the sequence. Otherwise it returns the high 16 bits of
     * the matched frame's packed size.
     */
    public int getFrameWidth(int sequence, int progress) {
        int idx = findPartIndex(sequence, progress);
        if (idx < 0) {
            return 0;
        }
        return partSizes[idx] >> 16;
    }

    /**
     * Only the low 8 bits are used, so bits 8 to 15 of the size int are ignored.
     */
    public int getFrameHeight(int sequence, int progress) {
        int idx = findPartIndex(sequence, progress);
        if (idx < 0) {
            return 0;
        }
        return partSizes[idx] & 255;
    }
}
