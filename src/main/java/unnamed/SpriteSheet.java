/*
 * Loads an image and cuts it into equal frames, or hands non-PNG data to a FrameSheet decoder,
 * then draws frames with anchoring and the MIDP transforms. Grid constructors and PNG data fill
 * frameRects through initFrames; other data sets decoder, and drawing and frame queries then
 * delegate to it. Transformed frames are built once as separate Images and kept in clipCache.
 * Untransformed frames are drawn straight from the sheet through a clip.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {

    public String name;
    public FrameSheet decoder;
    Image image;
    int frameCount;
    public long frameRects[];
    Hashtable clipCache;

    /**
     * Frame size is the image size divided by columns and rows, dropping any remainder: a 100x64
     * image with 2 rows and 3 columns gives 33x32 frames.
     */
    public SpriteSheet(byte data[], int rows, int columns) {
        Image sourceImage = Image.createImage(data, 0, data.length);
        initFrames(sourceImage, sourceImage.getWidth() / columns, 
                   sourceImage.getHeight() / rows, rows, columns);
    }

    public SpriteSheet(String path, int rows, int columns) {
        this(GameView.loadResource(path, false), rows, columns);
    }

    /**
     * Here width and height are the frame size, and the grid follows from the image: a 128x64
     * image with 32x32 frames gives 2 rows of 4, so 8 frames.
     */
    public SpriteSheet(String path, int width, int height, int columns) {
        byte data[] = GameView.loadResource(path, false);
        Image sourceImage = Image.createImage(data, 0, data.length);
        initFrames(sourceImage, width, height, sourceImage.getHeight() / height, 
                   sourceImage.getWidth() / width);
    }

    private void initFrames(Image sourceImage, int frameW, int frameH, int rows, int columns) {
        image = sourceImage;
        frameCount = rows * columns;
        frameRects = new long[frameCount];
        long w = frameW;
        long h = frameH;
        // Each frame packs x, y, width and height into 16 bits apiece
        for (int i = 0; i < frameCount; i++) {
            // Frames run row by row: with 4 columns and 32x24 frames, frame 5 sits at x 32, y 24.
            // Unpacking casts each field back to short, so values must stay within 0 to 32767.
            long x = (i % columns) * w;
            long y = (i / columns) * h;
            frameRects[i] = x << 48 | y << 32 | w << 16 | h;
        }
    }

    /**
     * Builds a single-frame sheet from PNG data. Any failure, including data shorter than four
     * bytes, is printed and leaves both image and decoder unset.
     */
    public SpriteSheet(String path) {
        try {
            byte data[] = GameView.loadResource(path, false);
            // PNG signature
            if(data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                Image sourceImage = Image.createImage(data, 0, data.length);
                initFrames(sourceImage, sourceImage.getWidth(), 
                           sourceImage.getHeight(), 1, 1);
            } else {
                decoder = new FrameSheet(new ByteArrayInputStream(data));
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same as the path constructor, but from bytes already in memory.
     */
    public SpriteSheet(byte data[]) {
        try {
            if(data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                Image sourceImage = Image.createImage(data, 0, data.length);
                initFrames(sourceImage, sourceImage.getWidth(), 
                           sourceImage.getHeight(), 1, 1);
            } else {
                decoder = new FrameSheet(new ByteArrayInputStream(data));
            }
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public void drawFrame(Graphics graphics, int frameIndex, int x, int y) {
        drawFrameWithAnchor(graphics, frameIndex, x, y, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrameTransformed(Graphics graphics, int frameIndex, int x, int y, int transform) {
        drawFrameWithAnchor(graphics, frameIndex, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrameWithAnchor(Graphics graphics, int frameIndex, int x, int y, int transform, int anchor) {
        int drawX = x;
        int drawY = y;
        // The decoder receives the original x and y together with the anchor and does its own
        // anchoring.
        if (decoder != null) {
            decoder.drawFrameTransformed(graphics, frameIndex, x, y, transform, anchor);
            return;
        }
        long frameRect = frameRects[frameIndex];
        short srcX = (short) (frameRect >> 48);
        short srcY = (short) (frameRect >> 32);
        short w = (short) (frameRect >> 16);
        short h = (short) frameRect;
        // Transforms 0 to 3 keep orientation; 4 to 7 turn by 90 degrees, so width and height swap
        // for anchoring.
        if (transform < 4) {
            if ((anchor & Graphics.HCENTER) > 0)
                drawX -= w / 2;
            else
              if ((anchor & Graphics.RIGHT) > 0)
                drawX -= w;
            if ((anchor & Graphics.VCENTER) > 0)
                drawY -= h / 2;
            else
              if ((anchor & Graphics.BOTTOM) > 0)
                drawY -= h;
        } else {
            // For a 32x16 frame drawn with transform 5 and HCENTER|VCENTER, x moves left by 8 and
            // y moves up by 16.
            if ((anchor & Graphics.HCENTER) > 0)
                drawX -= h / 2;
            else
              if ((anchor & Graphics.RIGHT) > 0)
                drawX -= h;
            if ((anchor & Graphics.VCENTER) > 0)
                drawY -= w / 2;
            else
              if ((anchor & Graphics.BOTTOM) > 0)
                drawY -= w;
        }
        drawCachedRegion(graphics, image, frameIndex, srcX, srcY, w, h, transform, drawX, drawY);
    }

    public int getFrameCount() {
        return decoder != null ? decoder.getFrameCount() : frameCount;
    }

    public int getFrameWidth(int frameIndex) {
        if (decoder != null)
            return decoder.getFrameWidth(frameIndex);
        if (frameRects == null || frameRects.length <= frameIndex)
            return 0;
        // initFrames stores the same width and height in every entry, so entry 0 serves for any
        // index; an index past the end gives 0.
        return (int) (frameRects[0] >> 16 & 0xffffL);
    }

    public int getFrameHeight(int frameIndex) {
        if (decoder != null)
            return decoder.getFrameHeight(frameIndex);
        if (frameRects == null || frameRects.length <= frameIndex)
            return 0;
        return (int) (frameRects[0] & 0xffffL);
    }

    public void drawCachedRegion(Graphics graphics, Image sourceImage, int frameIndex, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        if (transform != 0) {
            Image cached;
            if (clipCache == null)
                clipCache = new Hashtable();
            // The key packs the frame index above the three transform bits: frame 5 with transform
            // 2 gives 42.
            Integer key = new Integer((frameIndex << 3) | (transform & 7));
            cached = (Image) clipCache.get(key);
            if (cached == null) {
                cached = Image.createImage(sourceImage, srcX, srcY, width, height,
                                           transform);
                clipCache.put(key, cached);
            }
            graphics.drawImage(cached, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // clipRect intersects with the current clip. Afterwards the clip is reset to the full
            // screen, not to whatever it was before the call.
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(sourceImage, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
    }
}
