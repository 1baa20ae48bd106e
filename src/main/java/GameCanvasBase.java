/*
 * Runs the frame loop, plays sounds and decodes sprites for its subclass. The thread started by
 * startThread calls render about every 40 ms until stopThread clears loopThread. readPngImage
 * assembles a full image in the shared static buffer, and buildImage then mirrors that same buffer
 * in place, using the size and checksum fields that readPngImage left behind.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class GameCanvasBase extends FullCanvas implements Runnable {
	Thread loopThread;
	static long lastFrameTime;
	static Sound sounds[];
	static Sound currentSound;
	static int imageWidth;
	static int imageHeight;
	static int flippedCrc;
	static int idatLength;
	static int bufferPos;
	static int flippedAdler;
	static byte buffer[] = new byte[1];
	GameCanvasBase(boolean flag) {
		try {
			DataInputStream snd = new DataInputStream("L".getClass().getResourceAsStream("/snd.bin"));
			// The first byte is the sound count, then each sound is a two-byte big-endian length
			// and its data. Any failure is swallowed, leaving sounds null or partly filled.
			sounds = new Sound[snd.read()];
			for (int i = 0; i < sounds.length; i++) {
				byte[] data = new byte[(snd.read() << 8) | snd.read()];
				snd.readFully(data);
				sounds[i] = new Sound(data, 1);
			}
			snd.close();
		} catch (Exception ex) {
		}
	}

	static void updateSound() {
		if (!GameScreen.inMenus || !GameScreen.soundOn) {
			stopSound(0);
		}

		// Both checks run, so with sound on and state not 2, sound 0 restarts on every call.
		if (GameScreen.state != 2 && GameScreen.soundOn) {
			playSound(0);
		}
	}

	static void resetBuffer() {
		buffer = new byte[1];
	}

	/**
	 * A mirrored frame is built from the buffer right after its source frame is read, so the two
	 * calls must stay in this order. The mirrored x offset is width - offsetX - image width: width
	 * 20, offset 4 and image width 10 give 6.
	 */
	static Sprite readSprite(short id, DataInputStream inputstream) throws Exception {
		Sprite sprite = new Sprite();
		sprite.width = inputstream.readShort();
		sprite.height = inputstream.readShort();
		short frameCount = inputstream.readShort();
		// ids from 1024 on also get a horizontally mirrored copy of every frame
		int count;
		if (id >= 1024)
			count = frameCount << 1;
		else
			count = frameCount;
		sprite.images = new Image[count];
		sprite.offsetsX = new short[count];
		sprite.offsetsY = new short[count];
		for (int n = 0; n < frameCount; n++) {
			int imageLength = inputstream.readInt();
			if (imageLength > buffer.length)
				buffer = new byte[imageLength];
			sprite.images[n] = readPngImage(imageLength, inputstream);
			sprite.offsetsX[n] = inputstream.readShort();
			sprite.offsetsY[n] = inputstream.readShort();
			if (id >= 1024) {
				sprite.offsetsX[frameCount + n] = (short) ((sprite.width - sprite.offsetsX[n]) - ((sprite.images[frameCount + n] = ((buildImage(imageLength)))).getWidth()));
				sprite.offsetsY[frameCount + n] = sprite.offsetsY[n];
			}
		}

		return sprite;
	}

	// Rebuilds a complete PNG file in the buffer from the packed chunk data
	static Image readPngImage(int len, DataInputStream inputstream) throws Exception {
		// Stream order: width, height, header checksum, palette length, palette, palette checksum,
		// extra-chunk flag, data length, data, two checksums, then two checksums for the mirrored
		// image.
		bufferPos = 0;
		bufferPos = writeInt(buffer, -1991225785, bufferPos);
		bufferPos = writeInt(buffer, 218765834, bufferPos);
		bufferPos = writeInt(buffer, 13, bufferPos);
		bufferPos = writeInt(buffer, 1229472850, bufferPos);
		imageWidth = inputstream.readInt();
		imageHeight = inputstream.readInt();
		bufferPos = writeInt(buffer, imageWidth, bufferPos);
		bufferPos = writeInt(buffer, imageHeight, bufferPos);
		buffer[bufferPos++] = 8;
		buffer[bufferPos++] = 3;
		buffer[bufferPos++] = 0;
		buffer[bufferPos++] = 0;
		buffer[bufferPos++] = 0;
		bufferPos = writeInt(buffer, inputstream.readInt(), bufferPos);
		int paletteLength = inputstream.readInt();
		bufferPos = writeInt(buffer, paletteLength, bufferPos);
		bufferPos = writeInt(buffer, 1347179589, bufferPos);
		Game.readFully(inputstream, buffer, bufferPos, paletteLength);
		bufferPos += paletteLength;
		bufferPos = writeInt(buffer, inputstream.readInt(), bufferPos);
		if (inputstream.readBoolean()) {
			bufferPos = writeInt(buffer, 1, bufferPos);
			bufferPos = writeInt(buffer, 1951551059, bufferPos);
			buffer[bufferPos++] = 0;
			bufferPos = writeInt(buffer, 1088870502, bufferPos);
		}
		idatLength = inputstream.readInt();
		// The data is wrapped in 11 more bytes: 2 header bytes, 1 block byte, 4 length bytes and a
		// 4-byte trailing checksum. 300 data bytes give 311.
		bufferPos = writeInt(buffer, idatLength + 11, bufferPos);
		bufferPos = writeInt(buffer, 1229209940, bufferPos);
		// zlib header followed by a single stored block
		buffer[bufferPos++] = 120;
		buffer[bufferPos++] = -38;
		buffer[bufferPos++] = 1;
		buffer[bufferPos++] = (byte) (idatLength);
		buffer[bufferPos++] = (byte) (idatLength >> 8);
		// The index is taken first, so bufferPos-3 reaches the low length byte, and -(b+1) equals
		// ~b. A length of 300 (bytes 44, 1) is followed by -45 and -2.
		buffer[bufferPos++] = (byte) (-(buffer[bufferPos - 3] + 1));
		buffer[bufferPos++] = (byte) (-(buffer[bufferPos - 3] + 1));
		Game.readFully(inputstream, buffer, bufferPos, idatLength);
		bufferPos += idatLength;
		bufferPos = writeInt(buffer, inputstream.readInt(), bufferPos);
		bufferPos = writeInt(buffer, inputstream.readInt(), bufferPos);
		bufferPos = writeInt(buffer, 0, bufferPos);
		bufferPos = writeInt(buffer, 1229278788, bufferPos);
		bufferPos = writeInt(buffer, -1371381630, bufferPos);
		flippedAdler = inputstream.readInt();
		flippedCrc = inputstream.readInt();
		// Only len bytes are decoded, so the length stored in the pak must equal the size
		// assembled here.
		return Image.createImage(buffer, 0, len);
	}

	abstract void render(Graphics g);

	/**
	 * Writes big-endian and returns offset + 4: the value 13 at offset 8 fills bytes 0, 0, 0, 13
	 * and returns 12.
	 */
	static int writeInt(byte[] array, int value, int offset) {
		array[offset++] = (byte) (value >> 24);
		array[offset++] = (byte) (value >> 16);
		array[offset++] = (byte) (value >> 8);
		array[offset++] = (byte) (value);
		return offset;
	}

	// Mirrors the last PNG in the buffer horizontally and creates an image from it
	static Image buildImage(int len) {
		// The buffer ends with two checksums and a 12-byte closing chunk, so offsets 20 and 16
		// from the end hold the checksums that get replaced.
		writeInt(buffer, flippedAdler, bufferPos - 20);
		writeInt(buffer, flippedCrc, bufferPos - 16);
		// Each row is a filter byte followed by one byte per pixel, which gives stride = width + 1
		// and explains why left starts one byte past the data.
		bufferPos -= 20 + idatLength;
		int hw = imageWidth >> 1;
		int stride = imageWidth + 1;
		int gap = stride - hw;
		int left = bufferPos + 1;
		// For width 5: hw 2, stride 6, right starts at pixel 4, pixels 0/4 and 1/3 swap, and left
		// moves 2 + 4 to the next row's first pixel.
		for (int y = 0; y < imageHeight; y++) {
			int right = stride + left - 2;

			for (int x = 0; x < hw; x++) {
				byte tmp = buffer[left];
				buffer[left++] = buffer[right];
				buffer[right--] = tmp;
			}

			left += gap;
		}
		return Image.createImage(buffer, 0, len);
	}

	/**
	 * Digit, star and pound keys pass through unchanged, the listed negative codes become action
	 * codes 1..7, and anything else becomes 0.
	 */
	static int mapKey(int key) {
		switch (key) {
		default:
			if (key < KEY_NUM0 || key > KEY_NUM9) {
				switch (key) {
				case KEY_STAR:
				case KEY_POUND:
					break;

				default:
					key = 0;
					break;
				}
			}
			break;

		case -3:
			key = 5;
			break;

		case -4:
			key = 6;
			break;

		case -5:
			key = 7;
			break;

		case -1:
			key = 3;
			break;

		case -2:
			key = 4;
			break;

		case -6:
			key = 1;
			break;

		case -7:
		case -8:
			key = 2;
			break;
		}
		return key;
	}

	public void paint(Graphics g) {
		render(g);
	}

	static void playSound(int index) {
		try {
			if (currentSound != null)
				currentSound.stop();
			currentSound = sounds[index];
			// Index 0 gets a play count of 200 and every other index gets 1. Any exception leaves
			// no current sound.
			currentSound.play(index != 0 ? 1 : 200);
		} catch (Exception exception) {
			currentSound = null;
		}
	}

	public void run() {
		Thread thread = Thread.currentThread();
		try {
			// stopThread, or a new startThread, replaces loopThread, so this loop ends at its next
			// check.
			while (thread == loopThread) {
				lastFrameTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				// a frame takes at least 40 ms, or the emulator runs hundreds a second
				Thread.sleep(Math.max(1L, lastFrameTime + 40L - System.currentTimeMillis()));
				Thread.yield();
			}
		} catch (Exception ignore) {
		}
	}

	public synchronized void startThread() {
		loopThread = new Thread(this);
		loopThread.start();
	}

	public synchronized void stopThread() {
		loopThread = null;
	}

	static void stopSound(int index) {
		try {
			if (currentSound != null)
				currentSound.stop();
		} catch (Exception ignore) {
		}
		currentSound = null;
	}

	static void clearHook() {
	}
}
