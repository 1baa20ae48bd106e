import javax.microedition.lcdui.Graphics;

/**
 * A tile map: one byte a cell, row by row. Cell value 0 is empty, and value n draws frame n - 1
 * of the tile sprite.
 */
class Layer {
	byte data[];
	Sprite tiles;
	int columns;
	int rows;
	int tileWidth;
	int tileHeight;
	int width;
	int height;
	int scrollX;
	int scrollY;

	Layer(short columns, short rows, Sprite tiles, short tileWidth, short tileHeight) {
		this.columns = columns;
		this.rows = rows;
		this.tiles = tiles;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		width = columns * tileWidth;
		height = rows * tileHeight;
		data = new byte[columns * rows];
	}

	/**
	 * Draws only the cells that the clip touches.
	 */
	void paint(Graphics g) {
		int left = Math.max(0, g.getClipX() / tileWidth);
		int right = Math.min(columns, (g.getClipX() + g.getClipWidth() + tileWidth - 1) / tileWidth);
		int bottom = Math.min(rows, (g.getClipY() + g.getClipHeight() + tileHeight - 1) / tileHeight);
		for (int row = Math.max(0, g.getClipY() / tileHeight); row < bottom; row++)
			for (int column = left; column < right; column++) {
				int tile = (data[row * columns + column] & 0xff) - 1;
				if (tile >= 0)
					g.drawImage(tiles.images[tile], column * tileWidth + tiles.offsetsX[tile], row * tileHeight + tiles.offsetsY[tile], Graphics.TOP | Graphics.LEFT);
			}
	}

	void release() {
		data = null;
		tiles = null;
	}
}
