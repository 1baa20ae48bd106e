import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A thing in a level. kind: 0 the player, 1 monster, 2 block, 3 enemy, 4 turret, 5 trap (one
 * with an enemySlot starts the intro instead of hurting), 6 pickup, 7 bullet. The level lists
 * kinds 0 to 5; pickups and bullets are made in play. A record is: byte kind, short x, short y,
 * short sprite id, byte phase, byte enemySlot, byte dir, boolean visible; the player's saved
 * record goes on with health, coins and kills.
 */
class Recyclable {
	static int health;
	static short kills;
	static int coins;
	static Recyclable carriedItem;
	static Recyclable carriedTool;
	static Recyclable carriedSpare;
	static boolean left;
	static boolean right;
	static boolean up;
	static boolean jump;
	static boolean crouching;
	/** Which tiles of the main layer are solid, by cell value. */
	static boolean solid[];
	int kind;
	int x;
	int y;
	short spriteId;
	/** Player: 0 standing, 1 walking, 3 dying, 8 hurt (ignores input). Enemy: 0 asleep, 1 awake. */
	int phase;
	int animState;
	int enemySlot;
	/** 1 right, -1 left: the way it faces and moves. */
	int dir;
	int vy;
	int counter;
	boolean onGround;
	boolean visible;
	Disposable sprite;

	/**
	 * A different level is about to load: health is full again.
	 */
	static void refreshHud() {
		health = 10;
	}

	/**
	 * A short count, then a byte a cell value: non-zero is solid.
	 */
	static void readTiles(DataInputStream dis) throws Exception {
		solid = new boolean[dis.readShort()];
		for (int i = 0; i < solid.length; i++)
			solid[i] = dis.readByte() != 0;
	}

	static Recyclable readEntity(DataInputStream dis) throws Exception {
		Recyclable entity = new Recyclable();
		entity.read(dis);
		return entity;
	}

	static Recyclable create(int kind, int x, int y, int spriteId, int dir) {
		Recyclable entity = new Recyclable();
		entity.kind = kind;
		entity.x = x;
		entity.y = y;
		entity.spriteId = (short) spriteId;
		entity.dir = dir;
		entity.visible = true;
		entity.attach();
		return entity;
	}

	/**
	 * Outside the level's sides counts as solid, above and below it as empty.
	 */
	static boolean solidAt(int px, int py) {
		Layer layer = GameScreen.mainLayer;
		if (px < 0 || px >= layer.width)
			return true;
		if (py < 0 || py >= layer.height)
			return false;
		int tile = layer.data[py / layer.tileHeight * layer.columns + px / layer.tileWidth] & 0xff;
		return tile < solid.length && solid[tile];
	}

	/**
	 * Costs one health and knocks the player back for 20 frames, in which it ignores input.
	 */
	static void hurt() {
		Recyclable player = GameScreen.player;
		if (player.phase == 3 || player.phase == 8)
			return;
		health--;
		player.phase = 8;
		player.counter = 20;
		player.vy = -4;
		player.onGround = false;
		left = right = up = jump = crouching = false;
	}

	void read(DataInputStream dis) throws Exception {
		kind = dis.readByte();
		x = dis.readShort();
		y = dis.readShort();
		spriteId = dis.readShort();
		phase = dis.readByte();
		enemySlot = dis.readByte();
		dir = dis.readByte();
		visible = dis.readBoolean();
		attach();
	}

	void attach() {
		Sprite frames = GameScreen.findSprite(spriteId);
		sprite = new Disposable(frames, frames.width, frames.height);
		place(0);
	}

	void load(DataInputStream dis) throws Exception {
		read(dis);
		if (kind == 0) {
			health = dis.readShort();
			coins = dis.readShort();
			kills = dis.readShort();
		}
	}

	void save(DataOutputStream dos) throws Exception {
		dos.writeByte(kind);
		dos.writeShort(x);
		dos.writeShort(y);
		dos.writeShort(spriteId);
		dos.writeByte(phase);
		dos.writeByte(enemySlot);
		dos.writeByte(dir);
		dos.writeBoolean(visible);
		if (kind == 0) {
			dos.writeShort(health);
			dos.writeShort(coins);
			dos.writeShort(kills);
		}
	}

	/**
	 * Moves the sprite to x, y and shows the frame, from the mirrored half when facing left.
	 */
	void place(int frame) {
		sprite.setPosition(x, y);
		sprite.frame = frame + (dir < 0 && spriteId >= 1024 ? sprite.sprite.images.length >> 1 : 0);
	}

	boolean touches(Recyclable other) {
		Disposable a = sprite;
		Disposable b = other.sprite;
		return Game.rectOverlap(a.x + a.hitX, a.y + a.hitY, a.x + a.hitX + a.hitWidth, a.y + a.hitY + a.hitHeight, b.x + b.hitX, b.y + b.hitY, b.x + b.hitX + b.hitWidth, b.y + b.hitY + b.hitHeight);
	}

	/**
	 * The player's body is 13 by 31 at 16, 9 in its box: it stands when a solid tile or a block
	 * is right under its feet.
	 */
	boolean standing() {
		if (solidAt(x + 16, y + 40) || solidAt(x + 28, y + 40))
			return true;
		for (int i = GameScreen.blockCount; --i >= 0;)
			if (onBlock(GameScreen.blocks[i]))
				return true;
		return false;
	}

	boolean onBlock(Recyclable block) {
		return y + 40 == block.y && x + 29 > block.x && x + 16 < block.x + block.sprite.sprite.width;
	}

	/**
	 * Whether a solid tile stops the player's body moving dx px sideways.
	 */
	boolean blocked(int dx) {
		int px = dx > 0 ? x + 28 + dx : x + 16 + dx;
		return solidAt(px, y + 9) || solidAt(px, y + 24) || solidAt(px, y + 39);
	}

	/** The first column past the sprite's box in the way it moves. */
	int ahead() {
		return dir > 0 ? x + sprite.sprite.width : x - 1;
	}

	boolean inView() {
		return x + sprite.sprite.width >= GameScreen.cameraX && x <= GameScreen.viewRight;
	}

	/**
	 * The player: walks 3 px a frame with the flags, falls with gravity up to 8 px a frame, lands
	 * on solid tiles and blocks. Health 0 or falling off the bottom starts dying (phase 3) and
	 * GameScreen's 3 s wait.
	 */
	void move() {
		if (phase == 3)
			return;
		if (phase == 8 && --counter < 0)
			phase = 0;
		int dx = phase == 8 ? -dir : crouching ? 0 : left ? -3 : right ? 3 : 0;
		if (dx != 0 && phase != 8)
			dir = dx > 0 ? 1 : -1;
		if (dx != 0 && !blocked(dx))
			x += dx;
		if (!onGround && vy < 8)
			vy++;
		for (int steps = Math.abs(vy); --steps >= 0;) {
			if (vy > 0 ? standing() : solidAt(x + 16, y + 8) || solidAt(x + 28, y + 8)) {
				vy = 0;
				break;
			}
			y += vy > 0 ? 1 : -1;
		}
		onGround = vy >= 0 && standing();
		if (onGround)
			vy = 0;
		if (health <= 0 || y > GameScreen.mainLayer.height) {
			phase = 3;
			GameScreen.timer = GameScreen.lastFrameTime;
		}
		place(crouching ? 1 : 0);
	}

	/**
	 * 4 and 5 jump from the ground, 8 stops walking, 9 and 10 walk.
	 */
	void setInput(int input) {
		switch (input) {
		case 4:
		case 5:
			if (onGround) {
				vy = -10;
				onGround = false;
			}
			break;

		case 8:
			phase = 0;
			break;

		case 9:
		case 10:
			phase = 1;
			break;
		}
	}

	/**
	 * Monsters and awake enemies walk 1 px a frame and turn at a wall or an edge.
	 */
	void walk() {
		int ahead = ahead();
		int feet = y + sprite.sprite.height;
		if (solidAt(ahead, feet - 1) || !solidAt(ahead, feet))
			dir = -dir;
		else
			x += dir;
	}

	/**
	 * A monster hurts the player on touch, unless the player comes down on it from above: then
	 * it dies, counts as a kill and leaves a coin.
	 */
	void update() {
		if (!visible)
			return;
		walk();
		place(0);
		Recyclable player = GameScreen.player;
		if (player.phase == 3 || !touches(player))
			return;
		if (player.vy > 0 && player.y + 40 < y + sprite.sprite.height / 2) {
			visible = false;
			kills++;
			player.vy = -6;
			GameScreen.pickups = GameScreen.appendEntity(GameScreen.pickups, GameScreen.pickupCount++, create(6, x, y, 801, 1));
		} else
			hurt();
	}

	void paint(Graphics g) {
		sprite.paint(g);
	}

	/**
	 * A coin: it turns through its frames, and touching it adds to coins and removes it.
	 */
	void animate() {
		place((int) (GameScreen.lastFrameTime / 150L % sprite.sprite.images.length));
		if (touches(GameScreen.player)) {
			coins++;
			GameScreen.pickupCount = GameScreen.removeEntity(GameScreen.pickups, GameScreen.pickupCount, this);
		}
	}

	/**
	 * A trap hurts on touch. One with an enemySlot starts the intro instead, once: its spawn
	 * hides it.
	 */
	void trigger() {
		if (!visible || !touches(GameScreen.player))
			return;
		if (enemySlot < 0) {
			hurt();
			return;
		}
		GameScreen.activeSprite = this;
		GameScreen.introPhase = 0;
		GameScreen.timer = GameScreen.lastFrameTime;
		GameScreen.state = 10;
	}

	void spawn() {
		visible = false;
	}

	/**
	 * A turret fires a bullet at the player every 60 frames while it is in view.
	 */
	void aim() {
		if (--counter >= 0 || !inView() || GameScreen.player.phase == 3)
			return;
		counter = 60;
		int aimDir = GameScreen.player.x + 22 < x ? -1 : 1;
		GameScreen.bullets = GameScreen.appendEntity(GameScreen.bullets, GameScreen.bulletCount++, create(7, x + sprite.sprite.width / 2, y + 4, 806, aimDir));
	}

	/**
	 * A bullet flies 3 px a frame. It hurts the player it hits, and goes then, or when it leaves
	 * the view or meets a solid tile.
	 */
	void step() {
		x += 3 * dir;
		place(0);
		boolean hit = touches(GameScreen.player);
		if (hit)
			hurt();
		if (hit || !inView() || solidAt(x + sprite.sprite.width / 2, y + sprite.sprite.height / 2))
			GameScreen.bulletCount = GameScreen.removeEntity(GameScreen.bullets, GameScreen.bulletCount, this);
	}

	/**
	 * A block is a platform that moves 1 px a frame between walls and carries the player who
	 * stands on it.
	 */
	void tick() {
		Recyclable player = GameScreen.player;
		boolean carried = player.onGround && player.onBlock(this);
		if (solidAt(ahead(), y + 1))
			dir = -dir;
		x += dir;
		place(0);
		if (carried && !player.blocked(dir)) {
			player.x += dir;
			player.sprite.setPosition(player.x, player.y);
		}
	}

	/**
	 * An enemy sleeps until the intro turns it; awake, it walks. animState 9 << 5 means it is
	 * turning, for 15 frames.
	 */
	void think() {
		if (animState >> 5 == 9) {
			if (--counter < 0)
				animState = 0;
		} else if (phase != 0)
			walk();
		place(x >> 3 & 3);
	}

	/**
	 * facing is 0 or 4, the plain or the mirrored frames of the 4-frame sprite. It wakes the
	 * enemy and turns it.
	 */
	void setFacing(int facing) {
		dir = facing == 0 ? 1 : -1;
		phase = 1;
		animState = 9 << 5;
		counter = 15;
	}

	void recycle() {
		if (sprite != null)
			sprite.dispose();
		sprite = null;
	}
}
