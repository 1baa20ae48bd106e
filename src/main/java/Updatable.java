import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu box, centred across the screen. Styles: 0 a list, 1 a list of options that OK toggles,
 * 2 a read-only page, 3 text entry into labels[0], 4 plain lines. handleKey takes mapKey's codes
 * and hands OK (keys 1 and 7) and BACK (key 2) on to owner as Commands; in text entry key 2
 * deletes instead.
 */
class Updatable {
	static final Command OK = new Command("OK", Command.OK, 1);
	static final Command BACK = new Command("Back", Command.BACK, 1);
	int style;
	String title;
	String labels[];
	boolean options[];
	int itemCount;
	int selected;
	int scroll;
	/** The box's top, kept on the screen by layout. */
	int top;
	int width;
	int height;
	int padding;
	int margin;
	int gap;
	int cursorGap;
	int maxWidth;
	int highlight = 0xffcc00;
	Font font;
	Disposable cursor;
	String keys[];
	CommandListener owner;
	int lastKey;
	long lastKeyTime;
	int tap;

	Updatable(int style, int capacity, String title, int top, Font font, int padding, int gap, int margin, int cursorGap) {
		this.style = style;
		this.title = title;
		this.top = top;
		this.font = font;
		this.padding = padding;
		this.gap = gap;
		this.margin = margin;
		this.cursorGap = cursorGap;
		labels = new String[capacity];
		options = new boolean[capacity];
	}

	void setStyle(int style) {
		this.style = style;
	}

	/**
	 * When the labels are full they grow by 4.
	 */
	void addItem(String label) {
		if (itemCount == labels.length) {
			String grown[] = new String[itemCount + 4];
			System.arraycopy(labels, 0, grown, 0, itemCount);
			labels = grown;
		}
		labels[itemCount++] = label;
	}

	/**
	 * Sizes the box to its lines (width only grows) and moves it up where it would leave the
	 * screen: the name-entry box at 410 ends up at the bottom.
	 */
	void layout() {
		int textWidth = font.stringWidth(title);
		for (int i = 0; i < itemCount; i++)
			textWidth = Math.max(textWidth, font.stringWidth(labels[i]));
		width = Math.max(width, textWidth + 2 * padding + (style == 1 ? 28 : 0));
		height = (itemCount + (title.length() > 0 ? 1 : 0)) * (font.getHeight() + gap) + 2 * margin;
		top = Math.max(0, Math.min(top, 208 - height));
	}

	void paint(Graphics g) {
		int x = 176 - width >> 1;
		int lineHeight = font.getHeight() + gap;
		int y = top + margin;
		g.setClip(0, 0, 176, 208);
		g.setColor(0x102040);
		g.fillRect(x, top, width, height);
		g.setColor(0xffffff);
		g.drawRect(x, top, width - 1, height - 1);
		g.clipRect(x, top, width, height);
		g.setFont(font);
		if (title.length() > 0) {
			g.setColor(highlight);
			g.drawString(title, 88, y, Graphics.TOP | Graphics.HCENTER);
			y += lineHeight;
		}
		for (int i = scroll; i < itemCount; i++, y += lineHeight) {
			String text = style == 3 ? labels[i] + "_" : labels[i];
			g.setColor(i == selected && style < 2 ? highlight : 0xffffff);
			g.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
			int textLeft = 88 - font.stringWidth(text) / 2;
			if (style == 1) {
				// the option's state: a filled box is on
				g.drawRect(textLeft - 12, y + 2, 7, 7);
				if (options[i])
					g.fillRect(textLeft - 10, y + 4, 4, 4);
			}
			if (i == selected && cursor != null && style < 2) {
				cursor.frame = 0;
				cursor.setPosition(textLeft - cursorGap - cursor.sprite.width, y);
				cursor.paint(g);
				cursor.frame = cursor.sprite.images.length >> 1;
				cursor.setPosition(176 - textLeft + cursorGap, y);
				cursor.paint(g);
			}
		}
	}

	void handleKey(int key) {
		if (style == 3 && (key == 2 || key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)) {
			typeKey(key);
			return;
		}
		switch (key) {
		case 3:
		case 4:
			selected = Math.max(0, Math.min(itemCount - 1, selected + (key == 3 ? -1 : 1)));
			// keep the selected line among those that fit in the box
			int lines = (height - 2 * margin) / (font.getHeight() + gap) - (title.length() > 0 ? 1 : 0);
			if (selected < scroll)
				scroll = selected;
			if (selected >= scroll + lines)
				scroll = selected - lines + 1;
			break;

		case 1:
		case 7:
			if (style == 1)
				options[selected] = !options[selected];
			owner.commandAction(OK, null);
			break;

		case 2:
			owner.commandAction(BACK, null);
			break;
		}
	}

	/**
	 * Multi-tap: the same digit again within a second takes the next letter of keys[digit]
	 * in place of the last one. Key 2 deletes the last letter. The name stays within maxWidth.
	 */
	void typeKey(int key) {
		String name = labels[0];
		long now = System.currentTimeMillis();
		if (key == 2) {
			if (name.length() > 0)
				labels[0] = name.substring(0, name.length() - 1);
			lastKey = 0;
			return;
		}
		String letters = keys[key - Canvas.KEY_NUM0];
		if (key == lastKey && now - lastKeyTime < 1000L && name.length() > 0) {
			tap = (tap + 1) % letters.length();
			name = name.substring(0, name.length() - 1);
		} else
			tap = 0;
		if (font.stringWidth(name + letters.charAt(tap)) <= maxWidth)
			labels[0] = name + letters.charAt(tap);
		lastKey = key;
		lastKeyTime = now;
	}

	void clear() {
		labels = null;
		options = null;
		cursor = null;
		keys = null;
		owner = null;
	}
}
