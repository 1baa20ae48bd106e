import javax.microedition.lcdui.Image;

/**
 * The frames of one graphic as readSprite reads them. width and height are the frame box; each
 * frame is drawn at its offset inside it.
 */
class Sprite {
	Image images[];
	short offsetsX[];
	short offsetsY[];
	short width;
	short height;

	void release() {
		images = null;
		offsetsX = null;
		offsetsY = null;
	}
}
