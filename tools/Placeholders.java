/*
 * Generates placeholder game assets. main sets the shared statics color and lift, then calls sheet
 * for each frame sheet and anim for each animation, and both pass their bytes to save, which
 * writes them into dir. anim writes a .ani file and then its own one-frame sheet, so each
 * animation makes two files. Both methods read color and lift when they run, so the order of
 * assignments and calls in main decides which files are tinted or lifted.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the placeholder art the game loads (the real art is missing), in FrameSheet's and
 * CompositeSprite's own formats (not PNG). Usage: java tools/Placeholders.java [OUTDIR]
 * (default src/main/resources). Sheets are transparent, or one plain colour where a blank frame
 * would hide what the job shows (players, NPCs, battle units).
 */
public class Placeholders {
	static String dir;
	static int color; // palette entry 0 (ARGB)
	static int lift; // parts drawn this many px above the anchor (map actors stand on their feet)

	public static void main(String[] args) throws IOException {
		// The trailing slash lets save append a file name directly. The directory must already
		// exist, since FileOutputStream does not create it.
		dir = (args.length > 0 ? args[0] : "src/main/resources") + "/";
		// Frame 17 sizes the top bar's right panel (GameView.setupLayout caps the panel at its
		// width), so it is wide in both sheets; the code does not tell which one that is.
		int[] hudPanel = { 17, 100, 30 };
		sheet("numsmall.jgp", 17, 6, 8, null); // digits 0-9, then + - ~ % / : =
		sheet("ui.jgp", 96, 12, 12, hudPanel);
		sheet("ui2.jgp", 32, 12, 12, hudPanel);
		sheet("imgFont.jgp", 55, 12, 12, null); // one glyph per char of drawGlyphText's table
		sheet("door.jgp", 5, 16, 24, null);
		sheet("defaultIcon.jgp", 16, 16, 16, null);
		sheet("lv.jgp", 5, 10, 10, null); // level bands 0-4
		sheet("rank.jgp", 10, 12, 12, null);
		anim("e", 20, 16); // emotes and speech; drawn frames 0, 3, 19; battle sequences 6 and 9
		// pets and monsters: walk 0/1, stand 2/3; in battle BattleAction shows 4 + facing, then,
		// with more than 7 sequences, 6 + facing (facing 0-3: up to 9)
		anim("da", 8, 10);
		anim("levelup", 1, 1);
		sheet("petIcons.jgp", 48, 12, 12, null); // races 0-7, battle/rest 8-11, sex 41-42
		sheet("egg.jgp", 4, 32, 32, null); // StoneInsertPanel: the egg item's slotIndex
		anim("mating", 3, 3); // MatingScreen: base pet, helper pet, merge
		// Type 2 is TYPE_INT_ARGB, whose pixels start at zero, so the written PNG is fully
		// transparent.
		java.awt.image.BufferedImage bg = new java.awt.image.BufferedImage(200, 180, 2);
		javax.imageio.ImageIO.write(bg, "png", new java.io.File(dir + "matingbg.png"));
		// Every later sheet, including the ones anim writes, uses this opaque colour until color
		// is reassigned.
		color = 0xFFE08030; // the player (PlayerCharacter.createAnim): walk 0/1, stand 2/3; tinted
		lift = 16;
		anim("male", 1, 4);
		anim("female", 1, 4);
		lift = 0;
		color = 0xFF4080C0; // battle art, tinted so a battle can be seen
		sheet("battle.jgp", 22, 24, 24, new int[] { 21, 100, 30 }); // menu icons (selected, unselected), 21 panel
		sheet("battleNum.jgp", 32, 8, 10, null); // 12 glyphs per style, 24-31 icons
		sheet("battleText.jgp", 14, 24, 12, null); // value kinds 1-12, 12/13 line icons
		String[] casts = { "phycast", "addcast", "magcast", "phyhit", "addhit", "maghit" };
		for (int i = 0; i < casts.length; i++) anim(casts[i], 2, 2);
		lift = 16; // map NPCs stand on their feet too: drawn on their tile, where they talk
		anim("npc", 4, 4); // map NPCs (Npc.createAnim): walk 0/1, stand 2/3; tinted so they can be seen
		color = 0;
	}

	/**
	 * FrameSheet's legacy layout: tag, one palette {count, 4 skipped bytes, ARGB entries}, u8
	 * frame count, then per frame {i32 data length + 6, chunk tag, flags, format, w, h, no extra,
	 * one palette index per pixel}. "DUNZ" data is read raw.
	 */
	static void sheet(String name, int frames, int w, int h, int[] special) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("PIP");
		out.writeByte(1);
		out.writeInt(1);
		out.writeInt(0);
		out.writeInt(color);
		// writeByte keeps only the low 8 bits, so a sheet holds at most 255 frames. Every count
		// used here is below that.
		out.writeByte(frames);
		for (int i = 0; i < frames; i++) {
			int fw = w, fh = h;
			// Only the frame whose index equals special[0] gets the other size. For example, frame
			// 17 of ui.jgp becomes 100x30 while the other 95 frames stay 12x12.
			if (special != null && special[0] == i) {
				fw = special[1];
				fh = special[2];
			}
			// For a 12x12 frame this writes 150: the 144 data bytes plus 6.
			out.writeInt(fw * fh + 6);
			out.writeBytes("DUNZ");
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(fw);
			out.writeShort(fh);
			out.writeByte(0);
			// All-zero bytes point every pixel at palette entry 0, so a frame is either fully
			// transparent (color 0) or solid color.
			out.write(new byte[fw * fh]);
		}
		save(name, bytes.toByteArray());
	}

	/**
	 * A CompositeSprite .ani whose every frame is frame 0 of its one part sheet NAME.jgp (16x16),
	 * and whose sequence s shows frame s % frames for 8 ticks.
	 */
	static void anim(String name, int frames, int sequences) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0); // frame drawn by drawAt
		out.writeShort(0);
		out.writeShort(0);
		out.writeByte(frames);
		out.writeByte(frames);
		for (int i = 0; i < frames; i++) {
			out.writeByte(1);
			// With lift 16, -16 & 0x1FF is 0x1F0, the low nine bits of -16. With lift 0 it is 0,
			// so the part sits on the anchor.
			out.writeInt(-lift & 0x1FF); // part: sheet 0, frame 0, no transform, dx 0, dy -lift
			out.writeInt(16 << 16 | 16);
		}
		out.writeByte(sequences);
		for (int s = 0; s < sequences; s++) {
			out.writeByte(1);
			// For example, sequence 5 with 2 frames puts frame 1 in the top byte, giving
			// 0x01000008.
			out.writeInt((s % frames) << 24 | 8); // frame, dx 0, dy 0, 8 ticks
		}
		out.writeByte(1);
		out.writeUTF(name + ".jgp");
		save(name + ".ani", bytes.toByteArray());
		// Writes the sheet this .ani names, 16x16 to match the size packed above, in the current
		// color, so tinted animations get tinted parts.
		sheet(name + ".jgp", 1, 16, 16, null);
	}

	static void save(String name, byte[] data) throws IOException {
		FileOutputStream f = new FileOutputStream(dir + name);
		f.write(data);
		f.close();
		System.out.println(dir + name + ": " + data.length + " bytes");
	}
}
