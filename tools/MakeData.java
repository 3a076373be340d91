/*
 * Generates every resource the game loads: solid-colour PNG placeholders plus binary tables built
 * with DataOutputStream. main reuses one buffer and stream for the name lists "in" and "i" and the
 * strings "script.s", and save flushes each block to its own file and empties the buffer for the
 * next. writeAnimations and writeMaps build their entries as separate byte arrays, and
 * writeIndexed writes these, like the MIDI songs from song, behind a table of end offsets and
 * redirects. The ids written in one file point into lists written by another, so the order of the
 * arrays here must not change.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files and plain placeholder images into src/main/resources.
 * Run from the project folder: java tools/MakeData.java
 */
public class MakeData
{
	/**
	 * Every file name is appended to this relative path, so the trailing slash is needed and the
	 * tool must run from the project folder.
	 */
	static final String OUT = "src/main/resources/";

	/** Width, height and colour of each image of /in, as their drawing code needs them. */
	static final int[][] IMAGES = { { 120, 16, 0x804000 }, { 120, 16, 0x804000 }, { 110, 13, 0xffffff },
			{ 20, 19, 0xffd700 }, { 64, 64, 0x404040 }, { 160, 60, 0x800000 }, { 8, 8, 0 }, { 64, 32, 0x404040 },
			{ 64, 64, 0x404040 }, { 72, 38, 0x808080 }, { 64, 64, 0x404040 }, { 8, 8, 0 }, { 54, 26, 0x2e8b57 },
			{ 54, 26, 0x3cb371 }, { 54, 26, 0x2e8b57 }, { 54, 26, 0x3cb371 }, { 54, 26, 0x2e8b57 },
			{ 54, 26, 0x3cb371 }, { 54, 26, 0x505050 }, { 10, 10, 0xffd700 }, { 208, 12, 0x202020 },
			{ 18, 3, 0x00ffff }, { 176, 120, 0x203060 }, { 69, 5, 0xff0000 }, { 208, 14, 0x202020 }, { 8, 8, 0 },
			{ 100, 6, 0xff8000 }, { 38, 3, 0x0080ff }, { 16, 14, 0xff8000 }, { 12, 12, 0x808080 } };

	/**
	 * Parallel to SPRITE_SIZES: entry i of each gives the file name and its width, height and
	 * colour, and the position in this list is the sprite number the animations refer to.
	 */
	static final String[] SPRITES = { "logo.png", "ask.png", "hero.png", "enemy.png", "boss.png", "stone.png",
			"npc.png", "exit.png", "fx.png" };
	static final int[][] SPRITE_SIZES = { { 120, 60, 0xc08000 }, { 120, 60, 0x206080 }, { 24, 32, 0x0000ff },
			{ 24, 32, 0xff0000 }, { 40, 48, 0x800080 }, { 12, 12, 0x00ffff }, { 24, 32, 0x00c000 },
			{ 32, 32, 0xffffff }, { 112, 112, 0xffff80 } };
	/**
	 * Parallel to TILE_COLOURS; each tile is drawn 16 × 16.
	 */
	static final String[] TILES = { "ground0.png", "wall.png", "ground1.png" };
	static final int[] TILE_COLOURS = { 0x406020, 0x806040, 0x605040 };

	/**
	 * Every stage is 24 × 20 tiles, which is 384 × 320 pixels at 16 pixels a tile.
	 */
	static final int COLS = 24;
	static final int ROWS = 20;

	public static void main(String[] args) throws Exception {
		// FileOutputStream fails if the folder is missing, so it is created first.
		new File(OUT).mkdirs();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Each list is a short count followed by writeUTF names, each with a two-byte length; here
		// that is 30 names, i0.png to i29.png.
		d.writeShort(IMAGES.length);
		for (int i = 0; i < IMAGES.length; i++) {
			d.writeUTF("i" + i + ".png");
			image("i" + i + ".png", IMAGES[i][0], IMAGES[i][1], IMAGES[i][2]);
		}
		// save empties the shared buffer, so the sprite list below starts a fresh file.
		save("in", bytes);

		d.writeShort(SPRITES.length);
		for (int i = 0; i < SPRITES.length; i++) {
			d.writeUTF(SPRITES[i]);
			image(SPRITES[i], SPRITE_SIZES[i][0], SPRITE_SIZES[i][1], SPRITE_SIZES[i][2]);
		}
		d.writeShort(TILES.length);
		for (int i = 0; i < TILES.length; i++) {
			d.writeUTF(TILES[i]);
			image(TILES[i], 16, 16, TILE_COLOURS[i]);
		}
		// 每关每层的图块图：第 0 层地面，第 1 层墙
		d.writeShort(2);
		// Read against TILES, the four bytes pair up stage by stage: stage 0 gets tiles 0 and 1,
		// stage 1 tiles 2 and 1, so both stages share wall.png.
		d.writeByte(3);
		d.write(new byte[] { 0, 1, 2, 1 });
		save("i", bytes);

		writeAnimations();
		writeMaps();

		// The count must match the four writeUTF calls below, and each string may encode to at
		// most 65535 bytes or writeUTF throws.
		d.writeShort(4);
		d.writeUTF("\u6e05\u6e90\u6751");
		d.writeUTF("\u6751\u6c11");
		d.writeUTF("\u5c11\u4fa0\uff0c\u6751\u5916\u7684\u602a\u7269\u5df2\u7ecf\u95f9\u4e86\u8bb8\u591a\u5929\u3002^"
				+ "\u6309\u201c5\u201d\u6216\u786e\u8ba4\u952e\u653b\u51fb\uff0c\u6309\u201c7\u201d\u201c9\u201d\u201c0\u201d"
				+ "\u91ca\u653e\u6280\u80fd\u3002^\u6253\u8d25\u6240\u6709\u602a\u7269\u540e\uff0c\u51fa\u53e3\u4fbf\u4f1a"
				+ "\u51fa\u73b0\u3002^\u5730\u4e0a\u7684\u80fd\u91cf\u77f3\u53ef\u4ee5\u8865\u5145\u80fd\u91cf\u3002^"
				+ "\u795d\u4f60\u597d\u8fd0\uff01");
		d.writeUTF("\u9752\u9f99\u5c71");
		save("script.s", bytes);

		// Two songs with no redirects: six notes of 240 ticks (half a beat at 480 per beat), then
		// three notes of 120.
		writeIndexed("str.dat", new byte[][] { song(new int[] { 60, 64, 67, 72, 67, 64 }, 240),
				song(new int[] { 72, 76, 79 }, 120) }, null);
	}

	/**
	 * /bin.a: id 0 is an entry that is never drawn, and every unused id redirects to it.
	 */
	static void writeAnimations() throws IOException {
		// Every id starts empty with redirect 0, so any id not filled below resolves to entry 0.
		byte[][] entries = new byte[32][];
		int[] redirects = new int[32];
		for (int i = 0; i < 32; i++) {
			entries[i] = new byte[0];
			redirects[i] = 0;
		}
		// A negative sprite gives entry 0 no image and no actions.
		entries[0] = animation(0, 1, -1, 0, 0, 0, 0);
		entries[1] = animation(1, 8, 3, 24, 32, 12, 32);
		entries[2] = animation(2, 8, 4, 40, 48, 20, 48);
		entries[3] = animation(3, 16, 5, 12, 12, 6, 12);
		entries[4] = animation(4, 32, 6, 24, 32, 12, 32);
		entries[5] = animation(5, 4, 7, 32, 32, 16, 32);
		entries[13] = animation(13, 64, 8, 80, 80, 40, 40);
		entries[14] = animation(14, 64, 8, 64, 64, 32, 32);
		entries[19] = animation(19, 64, 8, 112, 112, 56, 56);
		entries[22] = animation(22, 2, 2, 24, 32, 12, 32);
		// 标志：动作 0 标志，动作 1 询问声音，动作 2 离开
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		// Entry 31 is written by hand because it has two images, 0 and 1 of the sprite list (the
		// two 120 × 60 ones), and three single-frame actions anchored at their centre; the second
		// action uses image 1.
		d.writeShort(31);
		d.writeByte(0);
		d.writeByte(2);
		d.writeShort(0);
		d.writeShort(1);
		d.writeByte(3);
		action(d, 0, 120, 60, 60, 30, 1, 10);
		action(d, 1, 120, 60, 60, 30, 1, 1);
		action(d, 0, 120, 60, 60, 30, 1, 5);
		entries[31] = bytes.toByteArray();
		// Only filled entries get -1, which marks them as having their own data.
		for (int i = 0; i < 32; i++) {
			if (entries[i].length > 0)
				redirects[i] = -1;
		}
		// With 32 entries the header takes 2 + 32 × 6 = 194 bytes before the first entry's data.
		writeIndexed("bin.a", entries, redirects);
	}

	/**
	 * One image; actors have stand, two moves, attack, hurt and die; the others one action.
	 */
	static byte[] animation(int id, int flags, int sprite, int w, int h, int anchorX, int anchorY) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeShort(id);
		d.writeByte(flags);
		// The two zero bytes stand where the image count and action count would be.
		if (sprite < 0) {
			d.writeByte(0);
			d.writeByte(0);
			return bytes.toByteArray();
		}
		d.writeByte(1);
		d.writeShort(sprite);
		// Flags with bit 2 or 8 get six actions: 8 and 2 do, while 16, 32, 4 and 64 fall to the
		// single action, which has 4 frames only when bit 64 is set.
		if ((flags & 10) != 0) {
			d.writeByte(6);
			action(d, 0, w, h, anchorX, anchorY, 1, 4);
			action(d, 0, w, h, anchorX, anchorY, 2, 3);
			action(d, 0, w, h, anchorX, anchorY, 2, 3);
			action(d, 0, w, h, anchorX, anchorY, 2, 2);
			action(d, 0, w, h, anchorX, anchorY, 1, 3);
			action(d, 0, w, h, anchorX, anchorY, 2, 5);
		} else {
			d.writeByte(1);
			action(d, 0, w, h, anchorX, anchorY, (flags & 64) != 0 ? 4 : 1, 2);
		}
		return bytes.toByteArray();
	}

	static void action(DataOutputStream d, int image, int w, int h, int anchorX, int anchorY, int frames, int ticks)
			throws IOException {
		// Each frame is eight shorts, 16 bytes: image, two zeros, width, height, the anchor
		// negated into an offset, and its ticks.
		d.writeByte(frames);
		for (int i = 0; i < frames; i++) {
			short[] frame = { (short) image, 0, 0, (short) w, (short) h, (short) -anchorX, (short) -anchorY, (short) ticks };
			for (int j = 0; j < frame.length; j++)
				d.writeShort(frame[j]);
		}
	}

	/**
	 * /map.dat holds the sprite records of each stage, /s.dat its three layers of tiles.
	 */
	static void writeMaps() throws IOException {
		// Each record holds seven values; the first is the animation id (22, 1, 2, 3, 4 and 5 are
		// all built in writeAnimations) and the rest are written in the order of the loop below.
		int[][][] sprites = {
				{ { 22, 48, 160, 150, 300, 10, 0 }, { 1, 200, 160, 30, 4, 0, 0 }, { 1, 300, 80, 30, 4, 0, 0 },
						{ 1, 300, 260, 30, 4, 0, 0 }, { 3, 120, 260, 100, 0, 0, 0 }, { 4, 48, 96, 1, 2, 0, 0 },
						{ 5, 352, 160, 1, 1, 0, 1 } },
				{ { 22, 48, 160, 150, 300, 10, 0 }, { 1, 200, 100, 30, 4, 0, 0 }, { 1, 200, 220, 30, 4, 0, 0 },
						{ 2, 300, 160, 100, 8, 1, 0 }, { 5, 352, 280, 1, 1, 3, 1 } } };
		// Each wall is column, row, width and height in tiles, e.g. {3, 12, 4, 2} fills rows
		// 12–13, columns 3–6; a block past 24 × 20 would throw in the loop below.
		int[][][] walls = { { { 3, 12, 4, 2 }, { 8, 2, 2, 2 }, { 19, 17, 3, 2 } }, { { 8, 4, 2, 3 }, { 8, 13, 2, 3 } } };
		byte[][] maps = new byte[2][];
		byte[][] stages = new byte[2][];
		for (int s = 0; s < 2; s++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bytes);
			d.writeByte(0);
			d.writeShort(5);
			for (int id = 1; id <= 5; id++)
				d.writeShort(id);
			d.writeShort(sprites[s].length);
			for (int i = 0; i < sprites[s].length; i++) {
				int[] sprite = sprites[s][i];
				// The record is 22 bytes in all: the leading 16, the id, an int 0, two values, a
				// short 0, then the last four values.
				d.writeShort(16);
				d.writeShort(sprite[0]);
				d.writeInt(0);
				d.writeShort(sprite[1]);
				d.writeShort(sprite[2]);
				d.writeShort(0);
				for (int j = 3; j < 7; j++)
					d.writeShort(sprite[j]);
			}
			d.writeByte(0);
			maps[s] = bytes.toByteArray();

			boolean[][] wall = new boolean[ROWS][COLS];
			for (int i = 0; i < walls[s].length; i++) {
				int[] w = walls[s][i];
				for (int r = w[1]; r < w[1] + w[3]; r++)
					for (int c = w[0]; c < w[0] + w[2]; c++)
						wall[r][c] = true;
			}
			bytes = new ByteArrayOutputStream();
			d = new DataOutputStream(bytes);
			// Layer 0 is all ones; layers 1 and 2 are 1 on walls and 0 elsewhere, and layer 2 is
			// written in bytes rather than shorts. Each stage comes to 1 + 2 × (7 + 960) + (7 +
			// 480) = 2422 bytes.
			d.writeByte(3);
			for (int layer = 0; layer < 3; layer++) {
				d.writeByte(0);
				d.writeShort(COLS);
				d.writeShort(ROWS);
				d.writeByte(16);
				d.writeByte(16);
				for (int r = 0; r < ROWS; r++) {
					for (int c = 0; c < COLS; c++) {
						int cell = layer == 0 || wall[r][c] ? 1 : 0;
						if (layer == 2)
							d.writeByte(cell);
						else
							d.writeShort(cell);
					}
				}
			}
			stages[s] = bytes.toByteArray();
		}
		writeIndexed("map.dat", maps, null);
		writeIndexed("s.dat", stages, null);
	}

	static byte[] song(int[] notes, int ticks) throws Exception {
		// 480 ticks per beat; each note is switched on at i × ticks and off at (i + 1) × ticks, so
		// song 1 ends at 360.
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track track = sequence.createTrack();
		for (int i = 0; i < notes.length; i++) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), i * ticks));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), (i + 1) * ticks));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Type 0 puts all the events on one track.
		MidiSystem.write(sequence, 0, bytes);
		return bytes.toByteArray();
	}

	/**
	 * u16 count, count x (u32 end offset, s16 redirect), then the entries.
	 */
	static void writeIndexed(String name, byte[][] entries, int[] redirects) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
		out.writeShort(entries.length);
		int end = 0;
		for (int i = 0; i < entries.length; i++) {
			// Offsets are cumulative ends counted from the start of the data after the header, so
			// an empty entry has the same end as the one before it.
			end += entries[i].length;
			out.writeInt(end);
			// Without a redirect table every entry is written as -1.
			out.writeShort(redirects == null ? -1 : redirects[i]);
		}
		for (int i = 0; i < entries.length; i++)
			out.write(entries[i]);
		out.close();
	}

	static void save(String name, ByteArrayOutputStream bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(OUT + name);
		bytes.writeTo(out);
		out.close();
		// The buffer is emptied but main's DataOutputStream still wraps it, so the next writes
		// start a new file's data.
		bytes.reset();
	}

	static void image(String name, int w, int h, int colour) throws IOException {
		// TYPE_INT_RGB has no alpha, so each image is fully opaque; colour 0 gives black.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(colour));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ImageIO.write(image, "png", new File(OUT + name));
	}
}
