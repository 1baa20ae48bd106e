/*
 * JUnit tests of the rules under the menus: score insertion, the phone key map, reading pak
 * entries and sprites, and readFully. insertScore and mapKey are called directly on the statics;
 * the pak and sprite test first starts the emulator and waits for the main menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules that the menus rest on: the score table, the key map, paks and sprites. */
public class RulesTest {
	@Test
	public void insertScoreKeepsFourInOrderAndEqualGoesBelow() {
		// Inserting 60 gives 80, 68, 60, 55; 68 ties with b and goes below it, which drops 55; 10
		// does not beat 60 and is left out.
		GameScreen.scoreValues = new int[] {80, 68, 55, 32};
		GameScreen.scoreNames = new String[] {"a", "b", "c", "d"};
		GameScreen.insertScore("x", 60);
		GameScreen.insertScore("y", 68);
		GameScreen.insertScore("z", 10);
		assertArrayEquals(new int[] {80, 68, 68, 60}, GameScreen.scoreValues);
		assertArrayEquals(new String[] {"a", "b", "y", "x"}, GameScreen.scoreNames);
	}

	@Test
	public void mapKeyTurnsPhoneKeysIntoActions() {
		// Each key maps to the action at the same index: soft keys -6 and -7 to 1 and 2, -8 also
		// to 2, -1 to -5 to 3 to 7, and 48, 57, 42 and 35 to themselves, while 47, 58 and -9 map
		// to 0.
		int[] keys = {-6, -7, -8, -1, -2, -3, -4, -5, 48, 57, 42, 35, 47, 58, -9};
		int[] actions = {1, 2, 2, 3, 4, 5, 6, 7, 48, 57, 42, 35, 0, 0, 0};
		for (int i = 0; i < keys.length; i++)
			assertEquals(actions[i], GameCanvasBase.mapKey(keys[i]));
	}

	@Test
	public void paksAndSpritesReadWithMirroredFrames() throws Exception {
		Emulator.start();
		Emulator.waitState(1);
		// lev.pak has 12 entries, levels 0 to 11, and entry 11 begins with the shorts 0 and 5.
		assertEquals(12, ((short[]) ((Hashtable<?, ?>) Emulator.get("Game", "pakIds")).get("/lev.pak")).length);
		DataInputStream level = (DataInputStream) Emulator.call("Game", "seekEntry", "/lev.pak", 11);
		assertEquals(0, level.readShort());
		assertEquals(5, level.readShort());
		DataInputStream menu = (DataInputStream) Emulator.call("Game", "seekEntry", "/menu.pak", 0);
		Object overlay = Emulator.call("GameCanvasBase", "readSprite", (short) 0, menu);
		assertEquals(1, ((Image[]) Emulator.get(overlay, "images")).length);
		// Sprite id 0 gives one image and 1024 gives two, from the same menu.pak stream read in
		// turn.
		Object cursor = Emulator.call("GameCanvasBase", "readSprite", (short) 1024, menu);
		assertEquals(2, ((Image[]) Emulator.get(cursor, "images")).length);
		// the player: 45 x 40 box, frames 13 wide at x 16; mirrored x offset 45 - 16 - 13
		Object player = Emulator.call("GameScreen", "findSprite", 1030);
		Image[] images = (Image[]) Emulator.get(player, "images");
		// Four images pair two frames with their mirrors, so offsetsY repeats 9, 20 and offsetsX,
		// 45 - 16 - 13, is also 16.
		assertEquals(4, images.length);
		assertEquals(13, images[2].getWidth());
		assertArrayEquals(new short[] {16, 16, 16, 16}, (short[]) Emulator.get(player, "offsetsX"));
		assertArrayEquals(new short[] {9, 20, 9, 20}, (short[]) Emulator.get(player, "offsetsY"));
	}

	@Test
	public void readFullyFillsTheBufferFromAStreamThatGivesOneByteAtATime() throws Exception {
		// read returns at most one byte per call, so readFully must keep reading until all three
		// bytes are in.
		ByteArrayInputStream oneByte = new ByteArrayInputStream(new byte[] {1, 2, 3}) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
		byte[] data = new byte[3];
		Game.readFully(new DataInputStream(oneByte), data, 0, 3);
		assertArrayEquals(new byte[] {1, 2, 3}, data);
	}
}
