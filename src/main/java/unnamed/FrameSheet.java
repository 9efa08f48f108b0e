/*
 * Loads a palette-indexed sprite sheet from a stream and turns its frames into MIDP images or raw
 * ARGB arrays. readHeader reads the palettes, then each frame's header and index bytes, and packs
 * each frame's size into frameSizes. decodePixels maps index bytes through a palette, which can be
 * recoloured once by a pending mode set with the set*Mode methods. Public frame indices combine
 * palette and frame as paletteIndex * frameCount + frameId, so each palette gives a full copy of
 * the sheet. buildImageCache turns every combination into an image and then drops frameData, so
 * decodeFrame and blitFrameToPixels must run before it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSheet {

	private static final byte[] pipTag = new byte[] { 'P', 'I', 'P' };
	private static final byte[] sslTag = new byte[] { 'S', 'S', 'L' };
	private static final byte[] sspTag = new byte[] { 'S', 'S', 'P' };
	private static final byte[] paletteChunkTag = new byte[] { 'P', 'L', 'T', 'E' };
	private static final byte[] dataChunkTag = new byte[] { 'D', 'A', 'T', 'A' };
	private static final byte[] rawChunkTag = new byte[] { 'D', 'U', 'N', 'Z' };
	public static final int transformCodes[] = new int[] { 0, 16384, 8192, 180, 8462, 90, 270, 8282 };
	/**
	 * One ARGB int array per palette, indexed by the unsigned bytes in frameData, so a frame byte
	 * of 200 needs a palette of at least 201 entries.
	 */
	private int[][] palettes;
	// Packed per frame: flags << 28 | format << 20 | width << 10 | height
	private int[] frameSizes;
	/**
	 * Index bytes for each frame, one per pixel in row-major order; set to null by
	 * buildImageCache.
	 */
	private byte[][] frameData;
	private int[] frameExtras;
	/**
	 * Holds images made by drawFrameTransformed for non-zero transforms, keyed by frameIndex << 3
	 * | transform and created lazily on first use.
	 */
	private Hashtable scaledImageCache;
	/**
	 * Pending palette recolour: 0 none, 1 brighten, 2 darken, 3 OR mask, 4 replace one colour, 5
	 * grayscale; reset to 0 after one decode.
	 */
	private byte transformMode;
	private int transformValue;
	private int transformValueTwo;
	/**
	 * Becomes 2 once buildImageCache has filled cachedImages, after which getCachedImage reads the
	 * cache instead of decoding.
	 */
	private int loadState = 0;
	/**
	 * Images indexed the same way as public frame indices, paletteIndex * frame count + frameId.
	 */
	private Object[] cachedImages;

	public FrameSheet(InputStream sheetInputStream) throws IOException {
		readHeader(new DataInputStream(sheetInputStream));
		if (loadState == 2) {
			buildImageCache();
		}
	}

	/**
	 * Runs once and decodes each palette and frame pair into an RGB image. With 3 palettes and 10
	 * frames it creates 30 images, and slot 2 * 10 + 4 = 24 holds palette 2, frame 4. The first
	 * decode consumes any pending colour mode, so that mode affects only palette 0, frame 0.
	 */
	public void buildImageCache() {
		if (loadState != 2) {
			loadState = 2;
			cachedImages = new Object[palettes.length * frameData.length];
			for (int paletteIndex = 0; paletteIndex < palettes.length; ++paletteIndex) {
				for (int frameIndex = 0; frameIndex < frameData.length; ++frameIndex) {
					cachedImages[paletteIndex * frameData.length + frameIndex] = createFrameImage(paletteIndex,
							frameIndex);
				}
			}
			// Index data is released here, so methods that decode from frameData must run before
			// this point.
			frameData = null;
		}
	}

	/**
	 * Copies only pixels with non-zero alpha, and does no clipping, so the whole frame must fit
	 * inside pixels at destX and destY. Here flip 0 draws as is, 1 flips
	 * vertically, 2 flips horizontally, and any other value draws nothing. The palette comes from
	 * frameIndex / frame count.
	 */
	public void blitFrameToPixels(int pixels[], int stride, int frameIndex, int destX, int destY,
			int flip) {
		// On a 10-frame sheet, frameIndex 23 gives frame 3 drawn with palette 2.
		int frameId = frameIndex % frameSizes.length;
		int paletteIndex = frameIndex / frameSizes.length;
		byte indices[] = frameData[frameId];
		int sheetW = (frameSizes[frameId] >> 10) & 0x3ff;
		int sheetH = frameSizes[frameId] & 0x3ff;
		int sourcePixels[] = decodePixels(sheetW, sheetH, paletteIndex, indices);
		if (flip == 1) {
			// vertically flipped
			for (int y = 0; y < sheetH; y++) {
				for (int x = 0; x < sheetW; x++) {
					// Source row y lands on row destY + sheetH - 1 - y, so with sheetH 4 the first
					// source row goes to destY + 3.
					int targetIndex = ((destY + sheetH) - y - 1) * stride + destX + x;
					if ((sourcePixels[y * sheetW + x] & 0xff000000) != 0) {
						pixels[targetIndex] = sourcePixels[y * sheetW + x];
					}
				}
			}
		} else if (flip == 2) {
			// horizontally flipped
			for (int y = 0; y < sheetH; y++) {
				for (int x = 0; x < sheetW; x++) {
					// Source column x lands on destX + sheetW - 1 - x, which mirrors each row in
					// place.
					int targetIndex = (destY + y) * stride + destX + ((sheetW - x) - 1);
					if ((sourcePixels[y * sheetW + x] & 0xff000000) != 0) {
						pixels[targetIndex] = sourcePixels[y * sheetW + x];
					}
				}
			}
		} else if (flip == 0) {
			for (int y = 0; y < sheetH; y++) {
				for (int x = 0; x < sheetW; x++) {
					int targetIndex = (destY + y) * stride + destX + x;
					if ((sourcePixels[y * sheetW + x] & 0xff000000) != 0) {
						pixels[targetIndex] = sourcePixels[y * sheetW + x];
					}
				}
			}
		}
	}

	/**
	 * Draws with the frame's top-left corner at x, y.
	 */
	public void drawFrame(Graphics g, int frameIndex, int x, int y, int transform) {
		drawFrameTransformed(g, frameIndex, x, y, transform, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrameTransformed(Graphics g, int frameIndex, int x, int y, int transform, int anchor) {
		try {
			Object frame = getCachedImage(frameIndex);
			int frameId = frameIndex % frameSizes.length;
			int w = (frameSizes[frameId] >> 10) & 0x3ff;
			int h = frameSizes[frameId] & 0x3ff;
			// Transform values 4 and 7 are exchanged before anchoring and caching, so a caller's 4
			// reaches Image.createImage as 7, and the reverse.
			if (transform == 0x7) {
				transform = 0x4;
			} else if (transform == 0x4) {
				transform = 0x7;
			}
			if (transform < 4) {
				// The anchor bits move x and y to the top-left corner because the image is always
				// drawn with TOP | LEFT.
				if ((anchor & Graphics.HCENTER) > 0) {
					x -= w / 2;
				} else if ((anchor & Graphics.RIGHT) > 0) {
					x -= w;
				}
				if ((anchor & Graphics.VCENTER) > 0) {
					y -= h / 2;
				} else if ((anchor & Graphics.BOTTOM) > 0) {
					y -= h;
				}
			} else {
				// rotated by 90 degrees: width and height swap
				if ((anchor & Graphics.HCENTER) > 0) {
					x -= h / 2;
				} else if ((anchor & Graphics.RIGHT) > 0) {
					x -= h;
				}
				if ((anchor & Graphics.VCENTER) > 0) {
					y -= w / 2;
				} else if ((anchor & Graphics.BOTTOM) > 0) {
					y -= w;
				}
			}
			// Transform 0 draws the cached or freshly decoded image directly and leaves
			// scaledImageCache untouched.
			if (transform == 0) {
				g.drawImage((Image) frame, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				if (scaledImageCache == null) {
					scaledImageCache = new Hashtable();
				}
				// The & binds before the |, so the low three bits hold the transform; frame 5 with
				// transform 5 gives key 40 | 5 = 45.
				Integer key = new Integer(frameIndex << 3 | transform & 0x7);
				Image image = (Image) scaledImageCache.get(key);
				if (image == null) {
					// The transformed copy is built once from the whole w by h frame and reused on
					// later draws.
					image = Image.createImage((Image) frame, 0, 0, w, h, transform);
					scaledImageCache.put(key, image);
				}
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			// Any failure, such as a bad index, is printed and the draw is skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Without the full cache the image is decoded on every call, so a pending colour mode applies
	 * to this draw only.
	 */
	private Object getCachedImage(int frameIndex) {
		if (loadState == 2) {
			return cachedImages[frameIndex];
		}
		int frameId = frameIndex % frameSizes.length;
		int paletteIndex = frameIndex / frameSizes.length;
		return createFrameImage(paletteIndex, frameId);
	}

	/**
	 * Takes a raw frame id and a palette index separately, unlike the combined indices used by the
	 * drawing methods.
	 */
	public int[] decodeFrame(int paletteIndex, int frameIndex) {
		return decodePixels((frameSizes[frameIndex] >> 10) & 0x3ff, frameSizes[frameIndex] & 0x3ff,
				paletteIndex, frameData[frameIndex]);
	}

	/**
	 * A ratio of 0 returns colorA's RGB and 255 returns colorB's, with alpha forced to 255; black
	 * and white at ratio 128 give (255 * 128) / 255 = 128 per channel, which is 0xFF808080.
	 */
	public static int blendColors(int colorA, int colorB, int ratio) {
		int a[] = unpackArgb(colorA);
		int b[] = unpackArgb(colorB);
		int ra = (a[1] * (255 - ratio) + b[1] * ratio) / 255;
		int rg = (a[2] * (255 - ratio) + b[2] * ratio) / 255;
		int rb = (a[3] * (255 - ratio) + b[3] * ratio) / 255;
		return packArgb(255, ra, rg, rb);
	}

	public int[] decodePixels(int w, int h, int paletteIndex, byte indices[]) {
		int pixels[] = new int[w * h];
		// A palette index out of range falls back to palette 0.
		if (paletteIndex >= palettes.length) {
			paletteIndex = 0;
		}
		int palette[] = palettes[paletteIndex];
		if (transformMode != 0) {
			// The recolour works on a copy, not the stored palette, and then resets the mode, so
			// only this decode sees it.
			palette = applyTransform(palette);
		}
		int idx = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Index bytes are read unsigned, so 0xFF selects entry 255.
				int colorIndex = indices[idx] & 0xff;
				pixels[idx] = palette[colorIndex];
				++idx;
			}
		}
		return pixels;
	}

	private Object createFrameImage(int paletteIndex, int frameIndex) {
		int w = (frameSizes[frameIndex] >> 10) & 0x3ff;
		int h = frameSizes[frameIndex] & 0x3ff;
		int pixels[] = decodePixels(w, h, paletteIndex, frameData[frameIndex]);
		// The true flag keeps the per-pixel alpha from the palette entries.
		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * Compares the three prefix bytes against the tag; readHeader passes a three-byte array.
	 */
	private boolean matchesSspTag(byte header[]) {
		for (int i = 0; i < header.length; i++) {
			if (header[i] != sspTag[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean matchesSslTag(byte header[]) {
		for (int i = 0; i < header.length; i++) {
			if (header[i] != sslTag[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The stream holds a three-byte tag, a one-byte palette count, the palettes, and then a frame
	 * count and frames whose layout depends on the tag.
	 */
	private void readHeader(DataInputStream in) throws IOException {
		byte prefix[] = new byte[3];
		in.readFully(prefix);
		int paletteCount = in.readByte() & 0xff;
		palettes = new int[paletteCount][];
		for (int i = 0; i < paletteCount; i++) {
			palettes[i] = readPalette(in);
		}
		int frameCount;
		if (matchesSspTag(prefix)) {
			// all frames are stored in one chunk
			frameCount = in.readShort() & 0xffff;
			byte chunkTag[] = new byte[4];
			in.readFully(chunkTag);
			byte chunkData[] = new byte[in.readInt()];
			in.readFully(chunkData);
			// Only the second tag byte is compared. 'A' in the data tag sends the block through
			// GzipInflater.inflate, while the raw tag has 'U' there and is kept as is.
			if (chunkTag[1] == dataChunkTag[1]) {
				chunkData = GzipInflater.inflate(chunkData);
			}
			// Frame headers are then read from the in-memory chunk instead of the original stream.
			ByteArrayInputStream byteIn = new ByteArrayInputStream(chunkData);
			in = new DataInputStream(byteIn);
		} else if (matchesSslTag(prefix)) {
			frameCount = in.readShort() & 0xffff;
		} else {
			// Tags other than the two known ones use a one-byte unsigned frame count.
			frameCount = in.readByte() & 0xff;
		}
		frameSizes = new int[frameCount];
		frameData = new byte[frameCount][];
		frameExtras = new int[frameCount];
		for (int i = 0; i < frameCount; i++) {
			// Single-chunk sheets store each frame with an explicit data length; the other layouts
			// give each frame its own tagged chunk.
			if (matchesSspTag(prefix)) {
				readFrameHeader(in, i);
			} else {
				readFrameLegacy(in, i);
			}
		}
	}

	public int getFrameWidth(int frameIndex) {
		int frameId = frameIndex % frameSizes.length;
		return (frameSizes[frameId] >> 10) & 0x3ff;
	}

	public int getFrameHeight(int frameIndex) {
		int frameId = frameIndex % frameSizes.length;
		return frameSizes[frameId] & 0x3ff;
	}

	/**
	 * Counts the palette and frame combinations, which is the range of indices the draw methods
	 * accept; 10 frames and 3 palettes give 30.
	 */
	public int getFrameCount() {
		return frameSizes.length * palettes.length;
	}

	/**
	 * Reads an int entry count, skips four bytes, then reads that many ARGB ints.
	 */
	private int[] readPalette(DataInputStream in) throws IOException {
		int pixels[] = new int[in.readInt()];
		in.skip(4L);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = in.readInt();
		}
		return pixels;
	}

	public void readFrameHeader(DataInputStream in, int frameIndex) throws IOException {
		byte flags = in.readByte();
		byte format = in.readByte();
		short width = in.readShort();
		short height = in.readShort();
		int extra = 0;
		if (in.readByte() == 1) {
			extra = in.readInt();
		}
		byte data[] = new byte[in.readInt()];
		in.readFully(data);
		frameData[frameIndex] = data;
		// Width and height are cut to 10 bits, flags to 3 and format to 8; a 48 by 32 frame stores
		// 48 << 10 | 32 = 49184 in the low 20 bits.
		frameSizes[frameIndex] = (flags & 0x7) << 28 | (format & 0xff) << 20 | (width & 0x3ff) << 10
				| height & 0x3ff;
		frameExtras[frameIndex] = extra;
	}

	private void readFrameLegacy(DataInputStream in, int frameIndex) throws IOException {
		// The stored chunk length includes the six bytes of flags, format, width and height, so 6
		// is subtracted to get the pixel data size.
		int dataLength = in.readInt() - 6;
		byte chunkTag[] = new byte[4];
		in.readFully(chunkTag);
		byte flags = in.readByte();
		byte format = in.readByte();
		short width = in.readShort();
		short height = in.readShort();
		int extra = 0;
		if (in.readByte() == 1) {
			extra = in.readInt();
		}
		byte data[] = new byte[dataLength];
		in.readFully(data);
		// As in readHeader, only the second tag byte decides whether the data is inflated.
		if (chunkTag[1] == dataChunkTag[1]) {
			data = GzipInflater.inflate(data);
		}
		frameData[frameIndex] = data;
		frameSizes[frameIndex] = (flags & 0x7) << 28 | (format & 0xff) << 20 | (width & 0x3ff) << 10
				| height & 0x3ff;
		frameExtras[frameIndex] = extra;
	}

	/**
	 * Clamps each channel to 0..255 before packing, so brighten and darken can overshoot without
	 * wrapping.
	 */
	private static final int packArgb(int pa, int pr, int pg, int pb) {
		if (pa > 255) {
			pa = 255;
		}
		if (pa < 0) {
			pa = 0;
		}
		if (pr > 255) {
			pr = 255;
		}
		if (pg > 255) {
			pg = 255;
		}
		if (pb > 255) {
			pb = 255;
		}
		if (pr < 0) {
			pr = 0;
		}
		if (pg < 0) {
			pg = 0;
		}
		if (pb < 0) {
			pb = 0;
		}
		return pa << 24 | pr << 16 | pg << 8 | pb;
	}

	private static final int[] unpackArgb(int color) {
		int a[] = new int[4];
		a[0] = color >> 24 & 0xff;
		a[1] = color >> 16 & 0xff;
		a[2] = color >> 8 & 0xff;
		a[3] = color & 0xff;
		return a;
	}

	/**
	 * Adds three times amount to each colour channel and keeps alpha; with amount 10, a channel of
	 * 240 becomes 270 and is clamped to 255.
	 */
	private static final int brighten(int color, int amount) {
		int a[] = unpackArgb(color);
		a[1] += amount * 3;
		a[2] += amount * 3;
		a[3] += amount * 3;
		return packArgb(a[0], a[1], a[2], a[3]);
	}

	/**
	 * Subtracts three times amount from each colour channel, clamped at 0.
	 */
	private static final int darken(int color, int amount) {
		int a[] = unpackArgb(color);
		a[1] -= amount * 3;
		a[2] -= amount * 3;
		a[3] -= amount * 3;
		return packArgb(a[0], a[1], a[2], a[3]);
	}

	private static final int grayscale(int color) {
		int a[] = unpackArgb(color);
		// Each weighted term is truncated on its own, so white gives 76 + 149 + 29 = 254, not 255.
		int avg = a[1] * 299 / 1000 + a[2] * 587 / 1000 + a[3] * 114 / 1000;
		a[1] = avg;
		a[2] = avg;
		a[3] = avg;
		return packArgb(a[0], a[1], a[2], a[3]);
	}

	/**
	 * A mode set here lasts for one decode only, and a later setter replaces the earlier mode and
	 * value.
	 */
	public void setBrightenMode(int amount) {
		transformMode = 1;
		transformValue = amount;
	}

	public void setDarkenMode(int amount) {
		transformMode = 2;
		transformValue = amount;
	}

	/**
	 * ORs the mask into every palette entry, alpha bits included.
	 */
	public void setOrMode(int mask) {
		transformMode = 3;
		transformValue = mask;
	}

	/**
	 * Replaces palette entries equal to from, compared on the full ARGB value, with to.
	 */
	public void setReplaceMode(int from, int to) {
		transformMode = 4;
		transformValue = from;
		transformValueTwo = to;
	}

	public void setGrayscaleMode() {
		transformMode = 5;
	}

	private int[] applyTransform(int pixels[]) {
		return transformPixels(pixels, true);
	}

	private int[] transformPixels(int pixels[], boolean consume) {
		int result[] = new int[pixels.length];
		for (int i = 0; i < result.length; i++) {
			switch (transformMode) {
				case 1:
					result[i] = brighten(pixels[i], transformValue);
					break;

				case 2:
					result[i] = darken(pixels[i], transformValue);
					break;

				case 3:
					result[i] = pixels[i] | transformValue;
					break;

				case 4:
					if (pixels[i] == transformValue) {
						result[i] = transformValueTwo;
					} else {
						result[i] = pixels[i];
					}
					break;

				case 5:
					result[i] = grayscale(pixels[i]);
					break;
			}
		}
		// the transform applies only once
		if (consume) {
			transformMode = 0;
		}
		return result;
	}
}
