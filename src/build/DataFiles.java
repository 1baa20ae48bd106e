// Makes the game's data files (paks, sprites, menus, levels, sounds) in the folder it is given.
// The build runs it. Art is a blank placeholder: single-colour frames, a colour for each kind.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class DataFiles {
	static String dir;

	public static void main(String[] args) throws IOException {
		// write prepends this folder to each name, and the names begin with a slash, so it must be
		// set before any write.
		dir = args[0];
		new java.io.File(dir).mkdirs();
		write("/sp0.bin", sprite(176, 208, frame(176, 208, 0x203060, 0, 0)));
		write("/obj.pak", pak(new int[0], new byte[0][]));
		// One entry holding two sprites end to end, the 120 by 40 then the 8 by 8; the index gives
		// only their joint size.
		write("/menu.pak", pak(new int[] {0}, new byte[][] {concat(sprite(120, 40, frame(120, 40, 0x00ff80, 0, 0)), sprite(8, 8, frame(8, 8, 0xffff00, 0, 0)))}));
		byte[][] digits = new byte[10][];
		// Greys lighter with i: 0x1a1a1a / 2 + 0x202020 = 0x2d2d2d for 0, 0x1a1a1a * 5 + 0x202020
		// = 0xa2a2a2 for 9; no byte carries into the next.
		for (int i = 0; i < 10; i++)
			digits[i] = frame(8, 12, 0x1a1a1a * (i + 1) / 2 + 0x202020, 0, 0);
		// Ids pair with sprites by position, so both lists must keep one length and order; the
		// level's entities and layers name these ids.
		write("/gr.pak", pak(new int[] {801, 802, 803, 804, 805, 806, 807, 808, 810, 1030, 1031, 1032}, new byte[][] {
			sprite(18, 19, frame(18, 19, 0xffd700, 0, 0)),
			sprite(8, 12, digits),
			sprite(176, 16, frame(176, 16, 0x202020, 0, 0)),
			sprite(32, 8, frame(32, 8, 0x909090, 0, 0)),
			sprite(16, 16, frame(16, 16, 0x556b2f, 0, 0)),
			sprite(6, 4, frame(6, 4, 0xff8000, 0, 0)),
			sprite(32, 8, frame(32, 8, 0x00c0c0, 0, 0)),
			sprite(12, 12, frame(12, 12, 0xff00ff, 0, 0)),
			sprite(16, 16, frame(16, 16, 0x8b5a2b, 0, 0), frame(16, 16, 0x304070, 0, 0), frame(16, 16, 0x228b22, 0, 0), frame(16, 4, 0x7cfc00, 0, 12)),
			sprite(45, 40, frame(13, 31, 0xf0f0f0, 16, 9), frame(13, 20, 0xf0f0f0, 16, 20)),
			sprite(20, 20, frame(20, 20, 0xd02020, 0, 0)),
			sprite(24, 24, frame(24, 24, 0x8040c0, 0, 0), frame(24, 24, 0x9050d0, 0, 0), frame(24, 24, 0x8040c0, 0, 0), frame(24, 24, 0x7030b0, 0, 0))}));
		byte[] level = level();
		write("/lev.pak", pak(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, new byte[][] {level, level, level, level, level, level, level, level, level, level, level, level}));
		// One buffer serves three files; the reset after each write keeps earlier bytes out of the
		// next file.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		strings(out, "", "", "ANN", "BOB", "CAT", "DAN");
		ints(out, 8, 4, 4, 2, 0, 1, 8);
		strings(out, "Continue", "New game", "Options", "Help", "High scores", "About", "Exit");
		ints(out, 0, 40);
		strings(out, "Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6", "Level 7", "Level 8", "Level 9", "Level 10", "Level 11", "Level 12", "More levels");
		ints(out, 0, 10);
		strings(out, "Music", "Sound effects");
		ints(out, 1, 60);
		strings(out, "4 6 walk, 2 5 jump", "1 3 jump sideways", "8 look down", "Left soft: pause");
		ints(out, 2, 50);
		strings(out);
		ints(out, 4, 50);
		strings(out, "A platform game", "Version 1.0");
		ints(out, 2, 60);
		write("/mn.bin", bytes.toByteArray());
		bytes.reset();
		ints(out, 8, 4, 4, 2, 0, 1, 8);
		strings(out, "Paused", "Your name", "Quit", "Resume", "Restart");
		strings(out, "Level complete", "Well done", "Kills: ", "Time: ", "", "Congratulations", "You have finished", "every level", "", "Press any key");
		write("/gm.bin", bytes.toByteArray());
		bytes.reset();
		// A byte count of 8, then each entry's short length, 4, and that many bytes, here the int
		// i.
		out.writeByte(8);
		for (int i = 0; i < 8; i++) {
			out.writeShort(4);
			out.writeInt(i);
		}
		write("/snd.bin", bytes.toByteArray());
	}

	/**
	 * One level, 48 by 24 tiles of 16 px: deep ground with two bumps, a pit that the platform crosses,
	 * then the intro switch, the turret, the spikes and the end box.
	 */
	static byte[] level() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(0);
		// A short count and a byte a cell value, the form readTiles reads: only value 1, the
		// ground tile, is non-zero.
		out.writeShort(5);
		out.write(new byte[] {0, 1, 0, 0, 0});
		out.writeShort(4);
		byte[] far = new byte[20 * 12];
		// Value 2 in columns 0, 3, ..., 18, on row 9 or 10 by parity: column 3 goes to 10 * 20 + 3
		// = 203.
		for (int column = 0; column < 20; column += 3)
			far[(9 + column % 2) * 20 + column] = 2;
		layer(out, 20, 12, far);
		byte[] near = new byte[48 * 24];
		byte[] mainLayer = new byte[48 * 24];
		byte[] front = new byte[48 * 24];
		for (int column = 0; column < 48; column++) {
			// Walls at columns 0 and 47, and ground from row 14 down except columns 20 to 27, the
			// pit at x 320 to 447.
			for (int row = 0; row < 24; row++)
				if (column == 0 || column == 47 || row >= 14 && (column < 20 || column > 27))
					mainLayer[row * 48 + column] = 1;
			if (column % 7 == 3)
				near[13 * 48 + column] = 3;
			if (column % 5 == 1)
				front[13 * 48 + column] = 4;
		}
		mainLayer[13 * 48 + 5] = 1;
		mainLayer[13 * 48 + 15] = 1;
		layer(out, 48, 24, near);
		layer(out, 48, 24, mainLayer);
		layer(out, 48, 24, front);
		// Every box but the block's ends on y 224, the top of row 14: the player's 40-high box at
		// 184, the 20-high monster at 204; the block's top is at 224, level with the ground.
		entity(out, 0, 16, 184, 1030, -1);
		// A short before each run of entities counts them; the player has none.
		out.writeShort(1);
		entity(out, 1, 128, 204, 1031, -1);
		out.writeShort(1);
		// The 32-wide block turns where solidAt finds the pit's walls, so it shuttles between x
		// 320 and 416.
		entity(out, 2, 336, 224, 804, -1);
		out.writeShort(1);
		entity(out, 3, 640, 200, 1032, -1);
		out.writeShort(1);
		entity(out, 4, 560, 208, 805, -1);
		out.writeShort(2);
		entity(out, 5, 608, 216, 807, -1);
		entity(out, 5, 480, 212, 808, 0);
		out.writeShort(3);
		ints16(out, 256, 160, 16, 64);
		ints16(out, 464, 160, 16, 64);
		ints16(out, 720, 160, 16, 64);
		out.writeInt(0x6080c0);
		return bytes.toByteArray();
	}

	static void layer(DataOutputStream out, int columns, int rows, byte[] cells) throws IOException {
		// Shorts in the Layer constructor's order: columns, rows, tile sprite id, tile width, tile
		// height; cells must hold columns * rows bytes.
		ints16(out, columns, rows, 810, 16, 16);
		out.write(cells);
		ints16(out, 0, 0);
	}

	static void entity(DataOutputStream out, int kind, int x, int y, int sprite, int enemySlot) throws IOException {
		out.writeByte(kind);
		ints16(out, x, y, sprite);
		// The rest of read's record: phase 0, enemySlot, dir 1, visible true; -1 goes out as 0xff
		// and readByte returns -1.
		out.write(new byte[] {0, (byte) enemySlot, 1, 1});
	}

	static void ints16(DataOutputStream out, int... values) throws IOException {
		for (int value : values)
			out.writeShort(value);
	}

	static void ints(DataOutputStream out, int... values) throws IOException {
		for (int value : values)
			out.writeInt(value);
	}

	static void strings(DataOutputStream out, String... values) throws IOException {
		out.writeShort(values.length);
		for (String value : values)
			out.writeUTF(value);
	}

	/** A pak: int count, then an int id, size and offset from the file's start an entry, then the entries. */
	static byte[] pak(int[] ids, byte[][] entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(ids.length);
		// Data starts past the int count and 12 index bytes an entry: one entry gives 16, twelve
		// give 148; entries follow in index order, so the offsets accumulate.
		int offset = 4 + 12 * ids.length;
		for (int i = 0; i < ids.length; i++) {
			ints(out, ids[i], entries[i].length, offset);
			offset += entries[i].length;
		}
		for (byte[] entry : entries)
			out.write(entry);
		return bytes.toByteArray();
	}

	/** A sprite: short box width, height and frame count, then the frames. */
	static byte[] sprite(int width, int height, byte[]... frames) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ints16(out, width, height, frames.length);
		for (byte[] frame : frames)
			out.write(frame);
		return bytes.toByteArray();
	}

	/**
	 * A frame: the rebuilt PNG's length, its packed parts (8-bit palette, one stored deflate
	 * block), the checksums of the mirrored rows, then short offsetX and offsetY.
	 */
	static byte[] frame(int width, int height, int rgb, int offsetX, int offsetY) throws IOException {
		byte[] palette = {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
		// Each row is a filter byte plus a palette index a pixel, all zero, so every pixel is the
		// one colour: 8 by 8 needs 72 bytes.
		byte[] rows = new byte[height * (width + 1)];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The PNG's size: an 8-byte signature and chunks of 12 framing bytes plus data, 13 for
		// IHDR, the palette, the IDAT's 7 head bytes, rows and Adler value, none for IEND: 155 for
		// 8 by 8.
		out.writeInt(8 + 25 + 12 + palette.length + 12 + 7 + rows.length + 4 + 12);
		ints(out, width, height, crc("IHDR", ints(width, height), new byte[] {8, 3, 0, 0, 0}), palette.length);
		out.write(palette);
		out.writeInt(crc("PLTE", palette));
		out.writeBoolean(false);
		out.writeInt(rows.length);
		out.write(rows);
		// the rows of a single-colour frame read the same mirrored: both checksum pairs match
		Adler32 adler = new Adler32();
		adler.update(rows);
		// The stored block's length and complement keep only 16 bits, so rows stay within 65535
		// bytes; the largest here, 176 by 208, is 36816.
		byte[] head = {120, -38, 1, (byte) rows.length, (byte) (rows.length >> 8), (byte) ~rows.length, (byte) (~rows.length >> 8)};
		// The CRC covers the type and every byte the IDAT chunk holds, Adler value included.
		int idatCrc = crc("IDAT", head, rows, ints((int) adler.getValue()));
		ints(out, (int) adler.getValue(), idatCrc, (int) adler.getValue(), idatCrc);
		ints16(out, offsetX, offsetY);
		return bytes.toByteArray();
	}

	static byte[] ints(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ints(new DataOutputStream(bytes), values);
		return bytes.toByteArray();
	}

	static int crc(String type, byte[]... parts) {
		CRC32 crc = new CRC32();
		// CRC32 over the type, then the parts, is PNG's chunk CRC; the cast keeps its 32 bits.
		crc.update(type.getBytes());
		for (byte[] part : parts)
			crc.update(part);
		return (int) crc.getValue();
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] both = new byte[a.length + b.length];
		System.arraycopy(a, 0, both, 0, a.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream file = new FileOutputStream(dir + name)) {
			file.write(data);
		}
	}
}
