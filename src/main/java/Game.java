/*
 * Loads packed archives from the JAR into memory, starts the game canvas, and serves archive
 * entries to callers either in stored order or by id. Each archive is kept as four tables keyed by
 * its resource name: the data block, entry ids, sizes and offsets. selectPak opens a shared cursor
 * (currentStream, entryIndex, currentId), nextEntry and skipEntry advance it, and closePak
 * releases it. seekEntry uses its own fields, so a lookup leaves that cursor alone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
	static byte pakData[];
	static short currentIds[];
	static short currentId;
	static String currentPak;
	static DataInputStream currentStream;
	static Hashtable pakBytes;
	static Hashtable pakOffsets = new Hashtable();
	static Hashtable pakIds = new Hashtable();
	static int entryIndex;
	static int seekOffset;
	static int seekIndex;
	static Game instance;
	static GameScreen screen;
	static short seekIds[];
	static int currentSizes[];
	static Hashtable pakSizes = new Hashtable();
	public Game() throws Exception {
		// instance must be set before the first loadPak, because loadPak looks up resources
		// through instance.getClass().
		instance = this;
		pakBytes = new Hashtable();
		loadPak("/lev.pak");
		loadPak("/obj.pak");
		loadPak("/menu.pak");
		// Both graphics archives share one try, so if gr0 fails, gr1 is never attempted, and the
		// game continues without them.
		try {
			loadPak("/gr0.pak");
			loadPak("/gr1.pak");
		} catch (Exception ignore) {
		}
		screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
		screen.startThread();
	}

	public void startApp() {
	}

	public void destroyApp(boolean unconditional) {
		try {
			// Any exception is swallowed, so destruction completes even if saving fails.
			GameScreen.saveSettings();
			GameScreen.state = 9;
		} catch (Exception ignore) {
		}
	}

	public void pauseApp() {
	}

	static void exitGame() {
		GameCanvasBase.stopSound(0);
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	static void readFully(DataInputStream inputstream, byte data[], int off, int len) throws Exception {
		inputstream.readFully(data, off, len);
	}

	static int[] readIntArray(DataInputStream inputstream) throws Exception {
		int values[] = null;
		short count = inputstream.readShort();
		// A count of zero or less returns null rather than an empty array.
		if (count > 0) {
			values = new int[count];
			for (int x = 0; x < count; x++)
				values[x] = inputstream.readInt();

			return values;
		} else {
			return values;
		}
	}

	static String[] readStringArray(DataInputStream inputstream) throws Exception {
		short count = inputstream.readShort();
		// Unlike readIntArray, a zero count gives an empty array here.
		String strings[] = new String[count];
		for (int x = 0; x < count; x++)
			strings[x] = inputstream.readUTF();

		return strings;
	}

	/**
	 * type picks the element type: 0 strings, 1 Disposable, 2 Recyclable, 3 Updatable; other values
	 * do nothing. Null slots are skipped but still cleared.
	 */
	static void releaseArray(Object obj, int type) {
		if (obj == null)
			return;
		switch (type) {
		case 0:
			String strings[] = (String[]) obj;
			for (int idx = strings.length; --idx >= 0;)
				strings[idx] = null;

			break;

		case 1:
			Disposable releasable[] = (Disposable[]) obj;
			for (int idx = releasable.length; --idx >= 0;) {
				if (releasable[idx] != null)
					releasable[idx].dispose();
				releasable[idx] = null;
			}

			break;

		case 2:
			Recyclable recycleable[] = (Recyclable[]) obj;
			for (int idx = recycleable.length; --idx >= 0;) {
				if (recycleable[idx] != null)
					recycleable[idx].recycle();
				recycleable[idx] = null;
			}

			break;

		case 3:
			Updatable updatable[] = (Updatable[]) obj;
			for (int idx = updatable.length; --idx >= 0;) {
				if (updatable[idx] != null)
					updatable[idx].clear();
				updatable[idx] = null;
			}

			break;
		}
	}

	static DataInputStream readRecordStream(String s) throws Exception {
		// The store must already exist. Only the first enumerated record is read, and its bytes
		// are held by the returned stream, so closing the store first is fine.
		RecordStore recordstore = RecordStore.openRecordStore(s, false);
		RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
		DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordenumeration.nextRecord()));
		recordstore.closeRecordStore();
		return datainputstream;
	}

	static void writeRecord(String s, ByteArrayOutputStream bytearrayoutputstream) throws Exception {
		RecordStore recordstore = RecordStore.openRecordStore(s, true);
		RecordEnumeration recordenumeration = null;
		// Overwrites the first record; on an empty store nextRecordId throws, and the catch adds
		// the record instead.
		try {
			recordenumeration = recordstore.enumerateRecords(null, null, false);
			int id = recordenumeration.nextRecordId();
			recordstore.setRecord(id, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
		} catch (Exception ex) {
			recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
		}
		recordstore.closeRecordStore();
	}

	static void startLoading(boolean menus) {
		GameScreen.inMenus = menus;
		if (GameScreen.inMenus) {
			GameScreen.updateSound();
		}
		GameScreen.loadState = 0;
		GameScreen.progress = 0;
	}

	static boolean rectOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges are exclusive. For (0,0,10,10) and (10,0,20,10), left2 10 >= right1 10, so
		// rectangles that only touch return false.
		if (left2 >= right1 || top2 >= bottom1 || right2 <= left1 || bottom2 <= top1)
			return false;
		return true;
	}

	static void selectPak(String s) throws Exception {
		currentPak = s;
		currentIds = (short[]) pakIds.get(s);
		currentSizes = (int[]) pakSizes.get(s);
		entryIndex = 0;
		// An archive with no entries, or a name never loaded, makes this lookup throw.
		currentId = currentIds[entryIndex];
		// The stream starts at the first byte of the data block, so entries come out in stored
		// order.
		currentStream = new DataInputStream(new ByteArrayInputStream((byte[]) pakBytes.get(s)));
	}

	static void closePak() throws Exception {
		currentStream.close();
		currentStream = null;
		currentIds = null;
		currentSizes = null;
		System.gc();
		Thread.sleep(50L);
	}

	static DataInputStream nextEntry() throws Exception {
		entryIndex++;
		// Only the index moves; the caller must already have read the previous entry from the
		// stream. Past the end, currentId keeps its last value.
		if (entryIndex < currentIds.length)
			currentId = currentIds[entryIndex];
		return currentStream;
	}

	static DataInputStream seekEntry(String s, int id) throws Exception {
		seekIds = (short[]) pakIds.get(s);
		seekIndex = -1;
		// The search is linear. An absent id leaves seekIndex at -1, and the offsets lookup below
		// then throws.
		for (seekOffset = 0; seekOffset < seekIds.length; seekOffset++)
			if (id == seekIds[seekOffset]) {
				seekIndex = seekOffset;
				break;
			}

		seekOffset = ((int[]) pakOffsets.get(s))[seekIndex];
		pakData = (byte[]) pakBytes.get(s);
		// The stream runs on to the end of the data block, so the caller must stop after the
		// entry's own size.
		return new DataInputStream(new ByteArrayInputStream(pakData, seekOffset, pakData.length - seekOffset));
	}

	static void loadPak(String s) throws Exception {
		DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream(s));
		// The header is an int count, then count records of three ints each: id (narrowed to
		// short), size and offset.
		int count = datainputstream.readInt();
		short ids[] = new short[count];
		int offsets[] = new int[count];
		int sizes[] = new int[count];
		int total = 0;
		for (int idx = 0; idx < count; idx++) {
			ids[idx] = (short) datainputstream.readInt();
			sizes[idx] = datainputstream.readInt();
			total += sizes[idx];
			offsets[idx] = datainputstream.readInt();
		}

		// The block is sized to the sum of the entry sizes and read in one piece right after the
		// header.
		byte data[] = new byte[total];
		readFully(datainputstream, data, 0, total);
		// offsets in the file are relative to its start; make them relative to the data block
		int headerSize = 4 + count * 12;
		// With 3 entries the header is 4 + 36 = 40 bytes, so a stored offset of 40 becomes 0.
		for (int idx = 0; idx < count; idx++)
			offsets[idx] -= headerSize;

		pakBytes.put(s, data);
		pakIds.put(s, ids);
		pakOffsets.put(s, offsets);
		pakSizes.put(s, sizes);
		datainputstream.close();
	}

	static void skipEntry() throws Exception {
		try {
			// When the increment passes the last id, the ArrayIndexOutOfBoundsException marks the
			// end of the archive.
			currentStream.skip(currentSizes[entryIndex]);
			entryIndex++;
			currentId = currentIds[entryIndex];
		} catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
			// A finished graphics archive moves the cursor on to the next gr name; any other
			// archive is just closed.
			closePak();
			if (currentPak.equals("/gr0.pak"))
				selectPak("/gr1.pak");
			else if (currentPak.equals("/gr1.pak"))
				selectPak("/gr2.pak");
		}
	}

	static void unloadPak(String s) throws Exception {
		// Once all four tables are dropped, later selectPak or seekEntry calls on this name fail.
		pakIds.remove(s);
		pakOffsets.remove(s);
		pakSizes.remove(s);
		pakBytes.remove(s);
		System.gc();
		Thread.sleep(50L);
	}
}
