import javax.microedition.lcdui.Graphics;

/**
 * A drawn instance of a Sprite: one frame at a position, with a hit box relative to that
 * position. The hit box starts as the whole width by height box.
 */
class Disposable {
	Sprite sprite;
	int frame;
	int x;
	int y;
	int hitX;
	int hitY;
	int hitWidth;
	int hitHeight;

	Disposable(Sprite sprite, int width, int height) {
		this.sprite = sprite;
		setHitBox(0, 0, width, height);
	}

	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void setHitBox(int x, int y, int width, int height) {
		hitX = x;
		hitY = y;
		hitWidth = width;
		hitHeight = height;
	}

	/**
	 * Once the cheats are on, showDebug also outlines the hit box.
	 */
	void paint(Graphics g) {
		g.drawImage(sprite.images[frame], x + sprite.offsetsX[frame], y + sprite.offsetsY[frame], Graphics.TOP | Graphics.LEFT);
		if (GameScreen.cheatUnlocked && GameScreen.showDebug) {
			g.setColor(0xff0000);
			g.drawRect(x + hitX, y + hitY, hitWidth - 1, hitHeight - 1);
		}
	}

	void dispose() {
		sprite = null;
	}
}
