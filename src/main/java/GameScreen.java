/*
 * Runs a tile-based side-scrolling game screen as a state machine held in the static state field:
 * splash images, graphics-pack loading, the main menu and its submenus, level loading, play,
 * in-game menus, level results and high-score name entry. render is called each frame and branches
 * on state; during play it updates every entity list, moves the camera, tests the player's box
 * against the level's boxes and then draws through drawWorld. keyPressed, keyReleased and
 * commandAction only change state, menus and input flags, and loading goes through loadStep one
 * small step per frame. Settings live in record "albo2cfg" and the save in "albo2sv", written and
 * read in matching field order. menuMask is shared: it is a submenu bitmask in state 1, a score
 * before name entry, the next state for state 11 and a loop index in loadStep.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameScreen extends GameCanvasBase implements CommandListener
{
	/**
	 * In state 1, menus[i] is the one shown when bit i of menuMask is set. Level loading replaces
	 * this with two menus: 0 is a plain list and 1 is the text entry.
	 */
	static Updatable menus[];
	/**
	 * Current screen mode; every callback and render branch on it, and state 11 copies its next
	 * value from menuMask.
	 */
	static int state;
	/**
	 * Meaning depends on state: submenu bits 0 to 5 plus 64 for the overlay in state 1, a computed
	 * score before states 5 and 11, and a sprite index in loadStep cases 7, 8 and 102.
	 */
	static int menuMask;
	/**
	 * Right end in pixels of the red progress line at y 206, from 0 up to 174.
	 */
	static int progress;
	/**
	 * Step index for loadStep, where 1024 means finished; state 12 also uses it to count sprites
	 * read from gr.pak.
	 */
	static int loadState;
	/**
	 * Index of the current level: the entry read from /lev.pak and the first short of the save
	 * record.
	 */
	static short savedLevel;
	/**
	 * Highest level reached; the level-select menu lists entries up to this index.
	 */
	static short maxLevel;
	static boolean hasSaveData;
	static String menuLabels[];
	static String messages[];
	/**
	 * Kept in descending order, so index 3 holds the lowest score to beat.
	 */
	static int scoreValues[] = new int[4];
	static String scoreNames[] = new String[4];
	static short startKills;
	static long levelStartTime;
	static long elapsedTime;
	/**
	 * Open stream shared across loading steps; it is closed and set to null when its pack has been
	 * read.
	 */
	static DataInputStream dataStream;
	static boolean soundOn;
	static boolean cameraLocked;
	static boolean autoPlay;
	static boolean showHints;
	/**
	 * Parallel to loadedSprites: the first spriteCount entries come from gr.pak and the later ones
	 * belong to the level.
	 */
	static short resourceIds[];
	static Sprite loadedSprites[];
	/**
	 * Set while a key is down in state 1; it also blocks a second OK from toggling an option while
	 * one toggle is still running.
	 */
	static boolean keyHeld;
	static boolean needRedraw = true;
	static boolean menuOpen;
	static boolean inMenus;
	/**
	 * Number of the next splash file /spN.bin to try. introSprite keeps the last one shown so the
	 * menus can reuse it as their backdrop.
	 */
	static byte nextSprite;
	static byte introSprite;
	/**
	 * The entity the camera follows in cameraMode 0, and the entity the intro sequence in state 10
	 * advances.
	 */
	static Recyclable activeSprite;
	/**
	 * Three images whose use depends on context. In play, 0 is the digit strip, 1 the HUD bar and
	 * 2 a 18 by 19 image. In menus, 0 is the backdrop, 1 the overlay image and 2 the cursor of
	 * menus[0].
	 */
	static Disposable layers[] = new Disposable[3];
	static boolean cheatUnlocked = false;
	static boolean showDebug = true;
	static Recyclable traps[];
	static Recyclable enemies[];
	static Recyclable pickups[];
	/**
	 * Bullets and pickups start with capacity 24 and can grow through appendEntity, so their
	 * counts, not their lengths, bound the live entries.
	 */
	static Recyclable bullets[];
	static Recyclable blocks[];
	static Recyclable monsters[];
	static Recyclable turrets[];
	static Recyclable player;
	static byte introPhase;
	static byte cheatIndex;
	/**
	 * 0 centres on activeSprite at once; 1 follows the player and moves at most 16 px per frame on
	 * each axis.
	 */
	static byte cameraMode;
	static byte lives;
	static long checkpointTime;
	/**
	 * Time reference used by the splash delay, the intro pacing and the delay after the player
	 * dies.
	 */
	static long timer;
	static int trapCount;
	static int enemyCount;
	static int pickupCount;
	// key codes of the sequence that unlocks the cheats in the main menu
	static int cheatCode[] = {KEY_NUM1, KEY_NUM3, KEY_NUM0, KEY_NUM1, KEY_NUM3, KEY_NUM0};
	static int bulletCount;
	static int spriteCount;
	static int blockCount;
	/**
	 * Checkpoint number last saved (box index plus one); -1 after a level load, so the first
	 * checkpoint touched always saves.
	 */
	static int lastCheckpoint;
	/**
	 * 0xffffff means no fill: the far layer is then drawn without clearing behind it.
	 */
	static int backgroundColor;
	static int monsterCount;
	static int turretCount;
	static int cameraX;
	/**
	 * Right and bottom world edges of the 176 by 192 view, recomputed from the camera each frame.
	 */
	static int viewRight;
	static int cameraY;
	static int viewBottom;
	/**
	 * Flat x1, y1, x2, y2 quadruples. The last box is the level exit and the others are
	 * checkpoints.
	 */
	static short hitBoxes[];
	static Layer nearLayer;
	static Layer frontLayer;
	static Layer mainLayer;
	static Layer farLayer;

	GameScreen() throws Exception
	{
		super(false);

		// The string array in /mn.bin supplies the default high-score names when no settings
		// record exists.
		DataInputStream dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
		String defaults[] = Game.readStringArray(dis);
		dis.close();

		loadSettings(defaults);
		state = 0;
	}

	/**
	 * Puts the score before the first entry it beats, shifts the rest down and drops the old
	 * fourth. Example: 80, 68, 55, 32 with 60 gives 80, 68, 60, 55. A tie is placed after the
	 * existing entry, and a score that beats none is discarded.
	 */
	static void insertScore(String playerName, int score)
	{
		for (int i = 0; i < 4; i++)
		{
			if (score > scoreValues[i])
			{
				System.arraycopy(scoreValues, i, scoreValues, i + 1, 3 - i);
				System.arraycopy(scoreNames, i, scoreNames, i + 1, 3 - i);
				scoreNames[i] = playerName;
				scoreValues[i] = score;
				break;
			}
		}
	}

	/**
	 * Grows the array by four slots when it is full. The caller must keep the returned array and
	 * raise its own count, because the count is passed by value.
	 */
	static Recyclable[] appendEntity(Recyclable arr[], int count, Recyclable entity)
	{
		if (count == arr.length)
		{
			Recyclable temp[] = new Recyclable[count + 4];
			System.arraycopy(arr, 0, temp, 0, count);
			arr = temp;
		}
		arr[count] = entity;
		return arr;
	}

	/**
	 * The save record starts with the level short and then the lives byte; a positive lives byte
	 * marks a usable save. Any read failure, including a missing record, clears the flag.
	 */
	static void readSaveFlag()
	{
		try
		{
			DataInputStream dis = Game.readRecordStream("albo2sv");
			dis.readShort();
			hasSaveData = dis.readByte() > 0;
			dis.close();
		}
		catch (Exception e)
		{
			hasSaveData = false;
		}
	}

	public void commandAction(Command cmd, Displayable disp)
	{
		try
		{
			int cmdType = cmd.getCommandType();
			switch (state)
			{
			case 0:
				// Moves the timer back past the 1500 ms wait, so the next render shows the next
				// splash at once.
				timer = lastFrameTime - 1500L - 1L;
				break;
			case 1:
				if ((menuMask & 1) != 0)
				{
					// The first command only opens the menu over the backdrop.
					if (!menuOpen)
					{
						menuOpen = true;
						break;
					}
					if (cmdType == Command.BACK)
					{
						menuOpen = false;
						break;
					}
					if (cmdType == Command.OK)
					{
						// Without a save the continue entry is not listed, so the index is shifted
						// by one and case 0 always means continue.
						int sel = 0;
						if (!hasSaveData)
							sel = 1;
						switch (menus[0].selected + sel)
						{
						case 0:
							state = 4;
							DataInputStream dis = Game.readRecordStream("albo2sv");
							savedLevel = dis.readShort();
							needRedraw = true;
							stopSound(0);
							Game.startLoading(false);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							// Entries 1 to 5 each open the submenu with the same index by setting
							// its bit alone.
							menuMask = 1 << (menus[0].selected + sel);
							break;
						case 6:
							Game.exitGame();
							break;
						}
						break;
					}
					break;
				}
				if ((menuMask & 2) != 0)
				{
					if (cmdType == Command.BACK)
					{
						menuMask = 1;
						break;
					}
					if (cmdType == Command.OK)
					{
						int sel = menus[1].selected;
						// Every entry except the last starts that level with three lives, full
						// health and zero kills and coins.
						if (sel < menus[1].itemCount - 1)
						{
							savedLevel = (short)menus[1].selected;
							lives = 3;
							Recyclable.health = 10;
							Recyclable.kills = 0;
							Recyclable.coins = 0;
							stopSound(0);
							state = 9;
							needRedraw = true;
							Game.startLoading(false);
							break;
						}
						// The last entry is not a level. Choosing it collapses the list to the
						// first entry plus this one, with the cursor on it.
						menus[1].labels[1] = menus[1].labels[sel];
						menus[1].itemCount = 2;
						menus[1].selected = 1;
						menus[1].scroll = 0;
						break;
					}
				}
				// Bits 3 to 5 are display-only submenus, so any command returns to the main menu.
				if ((menuMask & 56) != 0)
				{
					menuMask = 1;
					break;
				}
				if ((menuMask & 4) != 0)
				{
					if (cmdType == Command.BACK)
					{
						// Leaving the options menu copies its toggles into the settings and
						// applies the sound setting.
						soundOn = menus[2].options[0];
						autoPlay = menus[2].options[1];
						if (menus[2].options.length > 2)
							showHints = menus[2].options[2];
						menuMask = 1;
						updateSound();
						break;
					}
					if (cmdType != Command.OK || keyHeld)
						break;
					keyHeld = true;
					menus[2].handleKey(1);
					keyHeld = false;
				}
				break;
			case 2:
				// A command during play opens the in-game menu over the frozen world.
				buildMenu();
				state = 3;
				break;
			case 3:
				if (cmdType == Command.BACK)
				{
					state = 2;
					break;
				}
				// fall through
			case 6:
				// States 3 and 6 share the OK handling of menus[0].
				if (cmdType == Command.OK)
					handleTitleSelect();
				break;
			case 5:
				if (cmdType == Command.BACK)
					menus[1].handleKey(2);
				if (cmdType == Command.OK)
				{
					// menuMask still holds the score computed before name entry. Through state 11
					// and menuMask 9, one more frame is drawn and then loading starts.
					insertScore(menus[1].labels[0], menuMask);
					state = 11;
					menuMask = 9;
					Game.startLoading(true);
				}
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rebuilds menus[0] as a four-line text panel: either the level results or the four
	 * end-of-game messages.
	 */
	static void showResults(boolean completed)
	{
		Updatable resultMenu = menus[0];
		resultMenu.setStyle(4);
		resultMenu.itemCount = 0;
		resultMenu.title = "";
		resultMenu.gap = 2;
		resultMenu.top = 90;
		if (completed)
		{
			// Example: 3725000 ms gives 3725 s, then "1:" with 125 left, "2:" with 5 left and "5",
			// so the time reads 1:2:5 with no zero padding.
			int totalSeconds = (int)(elapsedTime / 1000L);
			String timeStr = messages[3];
			timeStr = timeStr + totalSeconds / 3600 + ":";
			totalSeconds %= 3600;
			timeStr = timeStr + totalSeconds / 60 + ":";
			totalSeconds %= 60;
			timeStr = timeStr + totalSeconds;
			resultMenu.addItem(messages[0]);
			resultMenu.addItem(messages[1]);

			// Kills count only from the start of this level, because startKills is taken when the
			// level finishes loading.
			resultMenu.addItem(messages[2] + (Recyclable.kills - startKills) + "/" + monsterCount);
			resultMenu.addItem(timeStr);
		}
		else
		{
			resultMenu.addItem(messages[5]);
			resultMenu.addItem(messages[6]);
			resultMenu.addItem(messages[7]);
			resultMenu.addItem(messages[8]);
		}
		resultMenu.layout();
	}

	/**
	 * Items are menuLabels 2 and 4, plus 3 except in state 6, where the cursor stays on item 0 or
	 * 1. handleTitleSelect reads the choice by index.
	 */
	static void buildMenu()
	{
		readSaveFlag();
		Updatable titleMenu = menus[0];
		titleMenu.itemCount = 0;
		titleMenu.selected = 1;
		titleMenu.addItem(menuLabels[2]);
		titleMenu.addItem(menuLabels[4]);
		if (state != 6)
			titleMenu.addItem(menuLabels[3]);
		titleMenu.layout();
		if (titleMenu.height > 208)
			titleMenu.height = 208;
	}

	void render(Graphics g)
	{
		try
		{
			g.setClip(0, 0, 176, 208);
			switch (state)
			{
			case 0:
				// The first frame only records the start time of the splash.
				if (timer == 0L)
				{
					timer = lastFrameTime;
					return;
				}
				if (lastFrameTime - timer > 1500L)
				{
					try
					{
						// A missing file gives a null stream, so the read throws and control drops
						// into the catch that starts the graphics-pack load.
						DataInputStream dis = new DataInputStream("L".getClass().getResourceAsStream("/sp" + nextSprite + ".bin"));
						Sprite sprite = readSprite((short)0, dis);
						dis.close();
						layers[0] = new Disposable(sprite, sprite.width, sprite.height);
						// The subtraction binds before the shift, so this centres the image: a 120
						// px wide image goes to x 28.
						layers[0].setPosition(176 - sprite.width >> 1, 208 - sprite.height >> 1);
						introSprite = nextSprite;
						nextSprite++;
						g.setColor(0);
						g.fillRect(0, 0, 176, 208);
						drawProgressBar(g);
						timer = System.currentTimeMillis();
						return;
					}
					catch (Exception e)
					{
						// no more splash screens: start loading the graphics pack
						dataStream = new DataInputStream("L".getClass().getResourceAsStream("/gr.pak"));
						// gr.pak header: a sprite count, then for each sprite an int id followed
						// by 8 skipped bytes; the sprite data follows and is read in state 12.
						resourceIds = new short[spriteCount = dataStream.readInt()];
						loadedSprites = new Sprite[spriteCount];
						for (loadState = 0; loadState < spriteCount; loadState++)
						{
							resourceIds[loadState] = (short)dataStream.readInt();
							dataStream.skip(8L);
						}

						state = 12;
						loadState = 0;
						return;
					}
				}
				return;

			case 1:
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				layers[0].paint(g);
				if (menuOpen)
				{
					// Only the highest set bit among 0 to 5 is painted, so an open submenu hides
					// the main menu.
					for (int i = 6; --i >= 0;)
						if ((menuMask & 1 << i) != 0)
						{
							menus[i].paint(g);
							break;
						}

				}
				if ((menuMask & 64) != 0)
					layers[1].paint(g);
				return;

			case 2:
				break;

			case 3:
			case 6:
			case 7:
			case 8:
				// The world is drawn without updates as a frozen backdrop under the menu.
				drawWorld(g);
				menus[0].paint(g);
				if (state == 8)
				{
					g.setColor(menus[0].highlight);
					g.setClip(0, 0, 176, 208);
					g.drawString(messages[9], 88, 208 - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
				}
				return;

			case 4:
			case 9:
				loadStep(g);
				drawProgressBar(g);
				return;

			case 5:
				menus[1].paint(g);
				return;

			case 10:
				// Odd phases wait 1000 ms and then step to the next even phase; even phases act
				// once and restart the timer. The break below lets the world keep updating during
				// the intro.
				if (lastFrameTime - timer > 1000L)
					if ((introPhase & 1) == 1)
						introPhase++;
				switch (introPhase)
				{
				case 0:
					activeSprite.spawn();
					introPhase++;
					timer = lastFrameTime;
					break;

				case 2:
					activeSprite = enemies[activeSprite.enemySlot];
					cameraMode = 0;
					introPhase++;
					timer = lastFrameTime;
					break;

				case 4:
					activeSprite.setFacing(activeSprite.phase != 0 ? 0 : 4);
					introPhase++;
					timer = lastFrameTime;
					break;

				case 6:
					state = 2;
					activeSprite = null;
					cameraMode = 1;
					cameraX = cameraTargetX();
					break;

				case 5:
					// While this holds, the timer is pulled back each frame so the wait never
					// ends; once it stops holding, the phase ends about 667 ms later.
					if (((activeSprite.animState >> 5) == 9) & (activeSprite.phase != 0))
						timer = lastFrameTime - 333L;
					break;
				}
				break;

			case 11:
				drawWorld(g);
				// One frame of the world is drawn before the state stored in menuMask takes over,
				// for example 9 to load or 4 to continue.
				state = menuMask;
				return;

			case 12:
				if (loadState < spriteCount)
				{
					loadedSprites[loadState] = readSprite(resourceIds[loadState], dataStream);
					// One sprite per frame. Example: with 10 sprites, after the third one the bar
					// reaches 3 * 174 / 10 = 52.
					progress = (loadState += 1) * 174 / spriteCount;
					drawProgressBar(g);
					return;
				}
				dataStream.close();
				dataStream = null;
				state = 9;
				Game.startLoading(true);
				return;

			default:
				return;
			}
			// Only states 2 and 10 reach this point. They run the world update and then draw the
			// frame.
			int i = enemyCount;
			while (--i >= 0)
				enemies[i].think();
			player.move();
			switch (cameraMode)
			{
			case 0:
				// Centres horizontally on the target, clamped to 0 and to mainLayer.width - 176.
				cameraX = activeSprite.x - 88;
				cameraX = cameraX <= 0 ? 0 : cameraX;
				cameraX = cameraX + 176 <= mainLayer.width ? cameraX : mainLayer.width - 176;
				cameraY = cameraTargetY(activeSprite.y);
				break;
			case 1:
				i = player.x;
				int prev = cameraX;
				cameraX = cameraTargetX();
				// Limits the camera to 16 px per frame: prev 100 with target 140 gives 116.
				if (Math.abs(cameraX - prev) > 16)
					cameraX = prev + (prev < cameraX ? 16 : -16);
				if (!cameraLocked)
				{
					prev = cameraY;
					cameraY = cameraTargetY(player.y);
					if (Math.abs(cameraY - prev) > 16)
						cameraY = prev + (prev < cameraY ? 16 : -16);
				}
				break;
			}
			viewRight = cameraX + 176;
			viewBottom = cameraY + 192;
			// Must match the box built below from player.x + 16, player.y + 9 and a size of 13 by
			// 31.
			player.sprite.setHitBox(16, 9, 13, 31);
			i = monsterCount;
			while (--i >= 0)
				monsters[i].update();
			i = pickupCount;
			while (--i >= 0)
				pickups[i].animate();
			i = trapCount;
			while (--i >= 0)
				traps[i].trigger();
			i = turretCount;
			while (--i >= 0)
				turrets[i].aim();
			i = blockCount;
			while (--i >= 0)
				blocks[i].tick();
			i = bulletCount;
			while (--i >= 0)
				bullets[i].step();
			int left = player.x + 16;
			int top = player.y + 9;
			int right = left + 13;
			int bottom = top + 31;
			int box = 0;
			while (box < hitBoxes.length)
			{
				// Each test advances box by four, so after a hit box points just past the box that
				// was hit.
				if (!Game.rectOverlap(left, top, right, bottom, hitBoxes[box++], hitBoxes[box++], hitBoxes[box++], hitBoxes[box++]))
					continue;
				// the last box ends the level, the others are checkpoints
				if (box == hitBoxes.length)
				{
					elapsedTime += lastFrameTime - levelStartTime;
					showResults(true);
					state = 7;
					if (autoPlay)
					{
						stopSound(0);
						playSound(7);
					}
				}
				else
				{
					// box is past the hit box, so this is the box index plus one: a hit on the
					// second box gives 8 >> 2 = 2.
					int checkpoint = box >> 2;
					// The same checkpoint saves again only after 60 s, so standing on it does not
					// rewrite the record every frame.
					if (lastCheckpoint != checkpoint || lastFrameTime - checkpointTime > 60000L)
					{
						lastCheckpoint = checkpoint;
						checkpointTime = lastFrameTime;
						saveGame();
					}
				}
				// Only the first overlapping box is handled each frame.
				break;
			}
			drawWorld(g);
			// Three seconds after the player enters phase 3, play continues from the save if one
			// exists; otherwise the game-over menu (state 6) opens.
			if (player.phase == 3 && lastFrameTime - timer > 3000L)
			{
				readSaveFlag();
				if (hasSaveData)
				{
					continueGame();
					return;
				}
				state = 6;
				buildMenu();
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * The HUD is drawn first at y 192. The world is then clipped to the top 176 by 192 px, so it
	 * never covers the HUD. The draw order sets the depth: enemies sit behind the main layer,
	 * and the front layer sits over everything.
	 */
	static void drawWorld(Graphics g)
	{
		layers[1].paint(g);
		// The HUD shows lives + 1. Each number is drawn right-aligned by drawNumber, ending at the
		// given x.
		drawNumber(g, lives + 1, 45);
		drawNumber(g, Recyclable.coins, 97);
		drawNumber(g, Recyclable.health, 166);
		if (backgroundColor != 0xffffff)
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, 176, 192);
		}
		// The far layer scrolls in proportion. For example, with a main layer 1000 wide, a far layer
		// 500 wide and cameraX 412: 412 * 324 / 824 = 162.
		int farX = mainLayer.width - 176 == 0 ? 0 : cameraX * (farLayer.width - 176) / (mainLayer.width - 176);
		int farY = mainLayer.height - 192 == 0 ? 0 : cameraY * (farLayer.height - 192) / (mainLayer.height - 192);
		g.translate(0 - farX, 0 - farY);
		g.clipRect(farX, farY, 176, 192);
		farLayer.paint(g);
		// Undoes the far-layer offset before the camera offset for the nearer layers is applied.
		g.translate(0 + farX, 0 + farY);
		g.translate(0 - cameraX, 0 - cameraY);
		g.clipRect(cameraX, cameraY, 176, 192);
		nearLayer.paint(g);
		Recyclable entity;
		int i = enemyCount;
		while (--i >= 0)
			if ((entity = enemies[i]).visible)
				entity.sprite.paint(g);

		mainLayer.paint(g);
		i = monsterCount;
		while (--i >= 0)
			if ((entity = monsters[i]).visible)
				entity.paint(g);

		i = blockCount;
		while (--i >= 0)
			if ((entity = blocks[i]).visible)
				entity.sprite.paint(g);

		i = trapCount;
		while (--i >= 0)
			if ((entity = traps[i]).visible)
				entity.sprite.paint(g);

		// Pickups and bullets have no visibility test and are always painted.
		i = pickupCount;
		while (--i >= 0)
			pickups[i].sprite.paint(g);
		i = bulletCount;
		while (--i >= 0)
			bullets[i].sprite.paint(g);
		player.sprite.paint(g);
		i = turretCount;
		while (--i >= 0)
			if ((entity = turrets[i]).visible)
				entity.sprite.paint(g);

		frontLayer.paint(g);
		// Restores the origin for the caller, but not the clip, which stays the 176 by 192 world
		// area.
		g.translate(0 + cameraX, 0 + cameraY);
	}

	static void drawProgressBar(Graphics g)
	{
		if (layers != null && layers[0] != null)
			layers[0].paint(g);
		// In state 0 only the splash image is drawn, with no bar.
		if (state != 0)
		{
			g.setColor(0);
			g.fillRect(0, 205, 176, 3);
			g.setColor(0xff0000);
			g.drawLine(1, 206, progress, 206);
		}
	}

	/**
	 * Draws the digits from right to left with the layers[0] digit strip, 8 px apart. 305 at x 97
	 * puts 5 at 97, 0 at 89 and 3 at 81. The do-while makes 0 still draw one digit.
	 */
	static void drawNumber(Graphics g, int num, int x)
	{
		Disposable digit = layers[0];
		do
		{
			digit.frame = num % 10;
			digit.setPosition(x, 194);
			digit.paint(g);
			num /= 10;
			x -= 8;
		}
		while (num > 0);
	}

	/**
	 * Searches from the end, so the last matching id wins. The id must be present, because a miss
	 * leaves i at -1.
	 */
	static Sprite findSprite(int resId)
	{
		int i;
		for (i = resourceIds.length; --i >= 0 && resId != resourceIds[i];);
		return loadedSprites[i];
	}

	/**
	 * The returned camera x is player.x - left, so left is the player's screen x while scrolling.
	 * Example on the ground: left 124, player.x 500, width 1000: 500 < 948 gives 376. Near either
	 * edge the camera is clamped to 0 or to width - 176.
	 */
	static int cameraTargetX()
	{
		int left = 131;
		int right = 45;
		if (Recyclable.crouching)
		{
			if (!player.onGround)
			{
				left = 0;
				right = 176;
			}
		}
		else
		if (player.onGround)
		{
			left = 124;
			right = 52;
		}
		else
		{
			left = 7;
			right = 169;
		}
		if (player.x <= left)
			return 0;
		return player.x < mainLayer.width - right ? player.x - left : mainLayer.width - 176;
	}

	/**
	 * Keeps the player 96 px from the top once past y 96, clamped to height - 192. Example: y 300
	 * and height 600 give 204. Crouching adds 96 so the view shifts down.
	 */
	static int cameraTargetY(int y)
	{
		if (Recyclable.crouching && y > 0)
			y += 96;
		int camY = y <= 96 ? 0 : y > 0 ? -(y - 96) : 0;
		return mainLayer.height - 96 > y ? -camY : mainLayer.height - 192;
	}

	protected void keyPressed(int keyCode)
	{
		try
		{
			keyCode = mapKey(keyCode);
			switch (state)
			{
			case 0:
				timer = lastFrameTime - 1500L - 1L;
				break;

			case 1:
				keyHeld = true;
				if (!menuOpen)
				{
					menuOpen = true;
					break;
				}
				if (!menuOpen)
					break;
				// A wrong key resets the sequence to 0 without counting itself as a new start, so
				// 1, 3, 0, 1, 1 does not leave a partial match of 1.
				if (!cheatUnlocked)
				{
					if (cheatCode[cheatIndex] == keyCode)
						cheatIndex++;
					else
						cheatIndex = 0;
					if (cheatIndex == cheatCode.length)
					{
						menuMask |= 64;
						cheatUnlocked = true;
						break;
					}
				}
				// The key that closes the overlay is not passed on to the menu.
				if ((menuMask & 64) != 0)
				{
					menuMask &= -65;
					break;
				}
				for (int i = 6; --i >= 0;)
					if ((menuMask & 1 << i) != 0)
					{
						menus[i].handleKey(keyCode);
						break;
					}

				break;

			case 3:
			case 6:
				menus[0].handleKey(keyCode);
				break;

			case 5:
				menus[1].handleKey(keyCode);
				break;

			case 8:
				needRedraw = true;
				// Score: coins plus 3 per kill plus 2 per health point above 10. Example: 20
				// coins, 10 kills and health 7 give 20 + 30 - 6 = 44.
				menuMask = Recyclable.coins + 3 * Recyclable.kills + 2 * (Recyclable.health - 10);
				if (menuMask > scoreValues[3])
				{
					state = 5;
					break;
				}
				state = 9;
				Game.startLoading(true);
				break;

			case 7:
				// Levels 0 to 11 exist. Past the last one the final results are shown in state 8.
				savedLevel++;
				if (savedLevel < 12)
				{
					state = 9;
					needRedraw = true;
					// y 208 is the bottom edge of the screen, so layers[0] is moved out of view.
					layers[0].setPosition(0, 208);
					Game.startLoading(false);
				}
				else
				{
					showResults(false);
					state = 8;
				}
				break;

			case 2:
				// Inputs are ignored while the player is in phase 3 or 8.
				if (player.phase == 3 || player.phase == 8 || state == 10)
					break;
				switch (keyCode)
				{
				case KEY_POUND:
					if (cheatUnlocked)
						showDebug = !showDebug;
					break;

				// Each control accepts a mapped game code and a digit key.
				case 7:
				case KEY_NUM5:
					Recyclable.jump = true;
					player.setInput(4);
					break;

				case 3:
				case KEY_NUM2:
					Recyclable.up = true;
					player.setInput(5);
					break;

				case 4:
				case KEY_NUM8:
					Recyclable.crouching = true;
					break;

				case 5:
				case KEY_NUM4:
					Recyclable.left = true;
					player.setInput(10);
					break;

				case 6:
				case KEY_NUM6:
					Recyclable.right = true;
					player.setInput(9);
					break;

				case 1:
					buildMenu();
					state = 3;
					break;

				case KEY_NUM1:
					Recyclable.left = true;
					Recyclable.up = true;
					player.setInput(5);
					break;

				case KEY_NUM3:
					Recyclable.right = true;
					Recyclable.up = true;
					player.setInput(5);
					break;

				// Ends the level at once, as if the exit box had been touched.
				case KEY_STAR:
					if (cheatUnlocked)
					{
						elapsedTime += lastFrameTime - levelStartTime;
						showResults(true);
						state = 7;
					}
					break;
				}
				break;

			default:
				break;
			}
		}
		catch (Exception e)
		{
		}
	}

	protected void keyReleased(int keyCode)
	{
		try
		{
			keyCode = mapKey(keyCode);
			switch (state)
			{
			case 1:
				keyHeld = false;
				break;

			case 2:
				if (player.phase == 3 || player.phase == 8 || state == 10)
					break;
				// Releasing any key clears every direction flag. A player moving in phase 1 first
				// gets input 8.
				if ((Recyclable.left || Recyclable.right) && player.phase == 1)
					player.setInput(8);
				Recyclable.right = false;
				Recyclable.left = false;
				Recyclable.crouching = false;
				Recyclable.up = false;
				Recyclable.jump = false;
				break;

			default:
				break;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the settings record in the order saveSettings writes it, with scores from index 3 down
	 * to 0. On any failure all values fall back to defaults, with names from the mn.bin strings 2
	 * to 5.
	 */
	static void loadSettings(String defaults[])
	{
		try
		{
			DataInputStream dis = Game.readRecordStream("albo2cfg");
			maxLevel = dis.readShort();
			autoPlay = dis.readBoolean();
			showHints = dis.readBoolean();
			soundOn = dis.readBoolean();
			for (int i = 4; --i >= 0;)
			{
				scoreNames[i] = dis.readUTF();
				scoreValues[i] = dis.readInt();
			}

		}
		catch (Exception e)
		{
			maxLevel = 0;
			autoPlay = true;
			showHints = true;
			soundOn = true;
			scoreNames[0] = defaults[2];
			scoreNames[1] = defaults[3];
			scoreNames[2] = defaults[4];
			scoreNames[3] = defaults[5];
			scoreValues[0] = 80;
			scoreValues[1] = 68;
			scoreValues[2] = 55;
			scoreValues[3] = 32;
		}
	}

	/**
	 * Each call does one step so the progress bar can redraw between steps. States 0 to 8 release
	 * the previous content. From 100 up, inMenus chooses between building the menus and building
	 * a level. 1024 matches no case and ends loading.
	 */
	static void loadStep(Graphics g) throws Exception
	{
		switch (loadState)
		{
		case 0:
			drawProgressBar(g);
			resetBuffer();
			hitBoxes = null;
			Game.releaseArray(menus, 3);
			menus = null;
			Game.releaseArray(layers, 1);
			progress = 1;
			loadState++;
			break;

		case 1:
			Game.releaseArray(messages, 0);
			messages = null;
			Game.releaseArray(menuLabels, 0);
			menuLabels = null;
			progress = 3;
			loadState++;
			break;

		case 2:
			// On the first load there is no level to release, so the release steps are skipped and
			// the jump goes straight to 6.
			if (player == null)
			{
				progress = 10;
				loadState = 6;
				return;
			}
			player.recycle();
			player = null;
			mainLayer.release();
			nearLayer.release();
			farLayer.release();
			if (frontLayer != null)
				frontLayer.release();
			frontLayer = null;
			farLayer = null;
			nearLayer = null;
			mainLayer = null;
			progress = 5;
			loadState++;
			break;

		case 3:
			Game.releaseArray(monsters, 2);
			monsters = null;
			Game.releaseArray(enemies, 2);
			enemies = null;
			progress = 6;
			loadState++;
			break;

		case 4:
			Game.releaseArray(traps, 2);
			traps = null;
			Game.releaseArray(bullets, 2);
			bullets = null;
			Game.releaseArray(blocks, 2);
			blocks = null;
			progress = 8;
			loadState++;
			break;

		case 5:
			Game.releaseArray(turrets, 2);
			turrets = null;
			Game.releaseArray(pickups, 2);
			pickups = null;
			if (Recyclable.carriedItem != null)
				Recyclable.carriedItem.recycle();
			if (Recyclable.carriedTool != null)
				Recyclable.carriedTool.recycle();
			if (Recyclable.carriedSpare != null)
				Recyclable.carriedSpare.recycle();
			Recyclable.carriedSpare = null;
			Recyclable.carriedTool = null;
			Recyclable.carriedItem = null;
			progress = 10;
			loadState++;
			break;

		case 6:
			if (needRedraw)
				Recyclable.refreshHud();
			progress = 34;
			// Going straight to 100 skips cases 7 and 8. Returning here, as cases 2 and 8 do, also
			// skips the gc and sleep at the end.
			loadState = 100;
			return;

		case 7:
			if (!needRedraw || loadedSprites == null)
			{
				progress = 34;
				loadState = 100;
			}
			else
			{
				// Cases 7 and 8 free the sprites after the first spriteCount, those loaded for a
				// level, one per call, with menuMask as the index.
				menuMask = spriteCount;
				loadState++;
			}
			break;

		case 8:
			if (menuMask < resourceIds.length)
			{
				if (loadedSprites[menuMask] != null)
					loadedSprites[menuMask].release();
				loadedSprites[menuMask] = null;
				menuMask++;
				// Maps freeing onto 8 to 20 percent of the 174 px bar. Example: 10 level sprites
				// with 5 freed gives (8 + 6) * 174 / 100 = 24.
				progress = (8 + 12 * (menuMask - spriteCount) / (resourceIds.length - spriteCount)) * 174 / 100;
			}
			else
			{
				progress = 34;
				loadState = 100;
			}
			return;
		}
		if (inMenus)
			switch (loadState)
			{
			case 100:
				readSaveFlag();
				menuOpen = false;
				DataInputStream dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp" + introSprite + ".bin"));
				Sprite sprite = readSprite((short)0, dis);
				dis.close();
				layers[0] = new Disposable(sprite, sprite.width, sprite.height);
				layers[0].setPosition(176 - sprite.width >> 1, 208 - sprite.height >> 1);
				progress = 62;
				loadState++;
				break;

			case 101:
				// Entry 0 of menu.pak holds two images: the menu backdrop and the cursor, read
				// with id 1024.
				dis = Game.seekEntry("/menu.pak", 0);
				sprite = readSprite((short)0, dis);
				layers[1] = new Disposable(sprite, sprite.width, sprite.height);
				layers[1].setPosition(176 - sprite.width >> 1, 208 - sprite.height >> 1);
				sprite = readSprite((short)1024, dis);
				layers[2] = new Disposable(sprite, sprite.width, sprite.height);
				dis.close();
				progress = 90;
				loadState++;
				break;

			case 102:
				dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
				// Skips the default-name strings, which the constructor already read.
				Game.releaseArray(Game.readStringArray(dis), 0);
				int spaceH = dis.readInt();
				int spaceV = dis.readInt();
				int gapH = dis.readInt();
				int gapV = dis.readInt();
				Font font = Font.getFont(dis.readInt(), dis.readInt(), dis.readInt());
				menus = new Updatable[6];
				for (int i = 0; i < 6; i++)
				{
					String entries[] = Game.readStringArray(dis);
					// Submenu titles come from the main menu's labels, shifted by one when the
					// continue entry is absent.
					menus[i] = new Updatable(dis.readInt(), entries.length, i != 0 ? menus[0].labels[hasSaveData ? i : i - 1] : "", dis.readInt(), font, spaceH, gapV, spaceV, gapH);
					if (i == 1)
					{
						int j;
						// Lists levels up to maxLevel plus the closing entry. Example: with
						// maxLevel 2 and 13 entries, the list holds entries 0, 1, 2 and 12.
						for (j = 0; j < entries.length & j <= maxLevel;)
							menus[i].addItem(entries[j++]);

						menus[i].addItem(entries[entries.length - 1]);
					}
					else
					{
						// Without a save the main menu leaves out its first entry.
						int offset = i != 0 || hasSaveData ? 0 : 1;
						for (int j = offset; j < entries.length;)
							menus[i].addItem(entries[j++]);

					}
					if (i == 0)
					{
						menus[0].padding = 4;
						menus[0].width = 188;
						menus[0].cursor = layers[2];
					}
					menus[i].layout();
					menus[i].owner = Game.screen;
					if (menus[i].height > 208)
						menus[i].height = 208;
				}

				dis.close();
				menus[3].maxWidth = 176;
				menus[1].maxWidth = 176;
				menus[2].options[0] = soundOn;
				menus[2].options[1] = autoPlay;
				if (menus[2].options.length > 2)
					menus[2].options[2] = showHints;
				progress = 118;
				loadState++;
				break;

			case 103:
				dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
				// Skips the seven layout and font ints, and then the label array, which only level
				// loading needs.
				dis.skip(28L);
				Game.readStringArray(dis);
				messages = Game.readStringArray(dis);
				dis.close();
				int i = 0;
				menus[4].setStyle(4);
				for (; i < 4; i++)
				{
					menus[4].addItem(scoreNames[i] + " - " + scoreValues[i]);
				}

				menus[4].layout();
				progress = 146;
				loadState++;
				break;

			case 104:
				menuMask = 1;
				menuOpen = true;
				// Enters the main menu, unless loading was started while still in state 0.
				if (state != 0)
					state = 1;
				loadState = 1024;
				progress = 174;
				break;
			}
		else
			switch (loadState)
			{
			case 100:
				if (savedLevel > maxLevel)
					maxLevel = savedLevel;
				DataInputStream dis = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
				int spaceH = dis.readInt();
				int spaceV = dis.readInt();
				int gapH = dis.readInt();
				int gapV = dis.readInt();
				Font font = Font.getFont(dis.readInt(), dis.readInt(), dis.readInt());
				menuLabels = Game.readStringArray(dis);
				messages = Game.readStringArray(dis);
				dis.close();
				menus = new Updatable[2];
				menus[0] = new Updatable(0, menuLabels.length - 2, menuLabels[0], 90, font, spaceH, gapV, spaceV, gapH);
				menus[0].owner = Game.screen;
				Updatable textMenu = menus[1] = new Updatable(3, 1, menuLabels[1], 410, font, spaceH, gapV, spaceV, gapH);
				textMenu.addItem(menuLabels[1]);
				// Phone keypad letter groups for the name-entry menu, indexed by digit.
				textMenu.keys = new String[] {
					" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
					"wxyz9"
				};
				textMenu.layout();
				// The label was used only to size the layout; the entered name starts empty.
				textMenu.labels[0] = "";
				textMenu.maxWidth = 168;
				textMenu.owner = Game.screen;
				progress = 41;
				loadState++;
				break;

			case 101:
				dataStream = Game.seekEntry("/lev.pak", savedLevel);
				// The entry begins with a count of shorts, which are skipped; the next step then
				// jumps to 104.
				dataStream.skip(dataStream.readShort() << 1);
				progress = 128;
				loadState = 104;
				break;

			case 102:
				if (menuMask < resourceIds.length)
				{
					short resId;
					resourceIds[menuMask] = resId = dataStream.readShort();
					while (resId != Game.currentId)
						Game.skipEntry();
					loadedSprites[menuMask] = readSprite(resId, Game.nextEntry());
					menuMask++;
					progress = (25 + 48 * (menuMask - spriteCount) / (resourceIds.length - spriteCount)) * 174 / 100;
				}
				else
				{
					loadState++;
				}
				break;

			case 103:
				Game.closePak();
				resetBuffer();
				progress = 128;
				loadState++;
				break;

			case 104:
				Sprite sprite = findSprite(802);
				// Fixed ids 801 to 803 come from the graphics pack: the digit strip in 8 by 12
				// frames for drawNumber, and the 176 by 16 HUD bar placed at y 192.
				layers[0] = new Disposable(sprite, 8, 12);
				layers[0].setPosition(176, 208);
				sprite = findSprite(803);
				layers[1] = new Disposable(sprite, 176, 16);
				layers[1].setPosition(0, 192);
				sprite = findSprite(801);
				layers[2] = new Disposable(sprite, 18, 19);
				progress = 132;
				loadState++;
				break;

			case 105:
				Recyclable.readTiles(dataStream);
				progress = 135;
				loadState++;
				break;

			case 106:
				short layerCount = dataStream.readShort();
				for (int i = 0; i < layerCount; i++)
				{
					// The constructor's data array is filled next with exactly its own length from
					// the stream.
					Layer layer = new Layer(dataStream.readShort(), dataStream.readShort(), findSprite(dataStream.readShort()), dataStream.readShort(), dataStream.readShort());
					Game.readFully(dataStream, layer.data, 0, layer.data.length);
					layer.scrollX = dataStream.readShort();
					layer.scrollY = dataStream.readShort();
					// The layers come in a fixed order: far, near, main and an optional front
					// layer.
					switch (i)
					{
					case 0:
						farLayer = layer;
						break;

					case 1:
						nearLayer = layer;
						break;

					case 2:
						mainLayer = layer;
						break;

					case 3:
						frontLayer = layer;
						break;
					}
				}

				progress = 147;
				loadState++;
				break;

			case 107:
				player = Recyclable.readEntity(dataStream);
				monsterCount = dataStream.readShort();
				monsters = new Recyclable[monsterCount];
				for (int i = 0; i < monsterCount; i++)
					monsters[i] = Recyclable.readEntity(dataStream);

				bulletCount = 0;
				pickupCount = 0;
				// Pickups and bullets start empty; they are filled during play by appendEntity.
				pickups = new Recyclable[24];
				bullets = new Recyclable[24];
				progress = 153;
				loadState++;
				break;

			case 108:
				blockCount = dataStream.readShort();
				blocks = new Recyclable[blockCount];
				for (int i = 0; i < blockCount; i++)
					blocks[i] = Recyclable.readEntity(dataStream);

				progress = 158;
				loadState++;
				break;

			case 109:
				enemyCount = dataStream.readShort();
				enemies = new Recyclable[enemyCount];
				for (int i = 0; i < enemyCount; i++)
					enemies[i] = Recyclable.readEntity(dataStream);

				progress = 163;
				loadState++;
				break;

			case 110:
				turretCount = dataStream.readShort();
				turrets = new Recyclable[turretCount];
				for (int i = 0; i < turretCount; i++)
					turrets[i] = Recyclable.readEntity(dataStream);

				trapCount = dataStream.readShort();
				traps = new Recyclable[trapCount];
				for (int i = 0; i < trapCount; i++)
					traps[i] = Recyclable.readEntity(dataStream);

				progress = 168;
				loadState++;
				break;

			case 111:
				// each box is stored as x, y, width, height and kept as two corners
				int boxCount = dataStream.readShort() << 2;
				hitBoxes = new short[boxCount];
				for (int i = 0; i < boxCount;)
				{
					hitBoxes[i] = dataStream.readShort();
					hitBoxes[i + 1] = dataStream.readShort();
					hitBoxes[i + 2] = (short)(hitBoxes[i] + dataStream.readShort());
					hitBoxes[i + 3] = (short)(hitBoxes[i + 1] + dataStream.readShort());
					i += 4;
				}

				backgroundColor = dataStream.readInt();
				dataStream.close();
				dataStream = null;
				elapsedTime = 0L;
				// State 4 (continue) overwrites the level's start values with the saved ones
				// before the fresh save below.
				if (state == 4)
					loadGame();
				lastCheckpoint = -1;
				levelStartTime = lastFrameTime;
				cameraLocked = false;
				// Writes a save at once, so dying before the first checkpoint resumes at the start
				// of the level.
				saveGame();
				cameraMode = 1;
				cameraX = cameraTargetX();
				viewRight = cameraX + 176;
				viewBottom = cameraY + 192;
				startKills = Recyclable.kills;
				state = 2;
				loadState = 1024;
				progress = 174;
				if (autoPlay)
				{
					stopSound(0);
					playSound(6);
				}
				break;
			}
		// Gives the VM a collection and a short pause between steps.
		System.gc();
		Thread.sleep(20L);
		Thread.yield();
	}

	/**
	 * Takes the level from the save record. Through state 11 and menuMask 4, the next frame enters
	 * state 4, whose load ends with loadGame. needRedraw is raised only when the saved level
	 * differs from the current one.
	 */
	static void continueGame() throws Exception
	{
		state = 11;
		menuMask = 4;
		short savedLevel = Game.readRecordStream("albo2sv").readShort();
		needRedraw = savedLevel != GameScreen.savedLevel;
		GameScreen.savedLevel = savedLevel;
		Game.startLoading(false);
	}

	void handleTitleSelect() throws Exception
	{
		int selected = menus[0].selected;
		if (selected == 0)
		{
			// Same score formula as the results key in keyPressed; beating the lowest entry leads
			// to name entry.
			menuMask = Recyclable.coins + 3 * Recyclable.kills + 2 * (Recyclable.health - 10);
			if (menuMask > scoreValues[3])
			{
				state = 5;
			}
			else
			{
				state = 11;
				menuMask = 9;
				needRedraw = true;
				Game.startLoading(true);
			}
		}
		else
		if (selected == 1)
		{
			// Restarts with three lives and cleared stats, leaving savedLevel unchanged.
			state = 11;
			menuMask = 9;
			needRedraw = false;
			lives = 3;
			Recyclable.health = 10;
			Recyclable.kills = 0;
			Recyclable.coins = 0;
			Game.startLoading(false);
		}
		else
		if (state != 6)
			state = 2;
	}

	/**
	 * Recycles the entity, closes the gap and clears the freed last slot. Example: count 5 with a
	 * match at 1 moves 2..4 down to 1..3, clears slot 4 and returns 4. With no match, count comes
	 * back unchanged.
	 */
	static int removeEntity(Recyclable arr[], int count, Recyclable entity)
	{
		int i;
		for (i = count; --i >= 0;)
			if (arr[i] == entity)
			{
				arr[i].recycle();
				System.arraycopy(arr, i + 1, arr, i, count - i - 1);
				count--;
				arr[count] = null;
				break;
			}

		return count;
	}

	static void saveSettings() throws Exception
	{
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		DataOutputStream settings = new DataOutputStream(temp);
		settings.writeShort(maxLevel);
		settings.writeBoolean(autoPlay);
		settings.writeBoolean(showHints);
		settings.writeBoolean(soundOn);
		for (int i = 4; --i >= 0;)
		{
			settings.writeUTF(scoreNames[i]);
			settings.writeInt(scoreValues[i]);
		}

		Game.writeRecord("albo2cfg", temp);
	}

	/**
	 * Must read in saveGame's order: level, lives, then monsters, enemies and turrets in
	 * descending index, traps as a count plus full entities, the player, and the elapsed time.
	 */
	static void loadGame() throws Exception
	{
		DataInputStream dis = Game.readRecordStream("albo2sv");
		dis.readShort();
		// Resuming costs one life; a save holding lives 0 is already treated as absent by
		// readSaveFlag.
		lives = (byte)(dis.readByte() - 1);
		int count = monsterCount;
		while (--count >= 0)
			monsters[count].load(dis);
		count = enemyCount;
		while (--count >= 0)
			enemies[count].load(dis);
		count = turretCount;
		while (--count >= 0)
			turrets[count].load(dis);
		Game.releaseArray(traps, 2);
		trapCount = dis.readShort();
		// Traps are rebuilt from the record because their number can change during play.
		if (trapCount > traps.length)
			traps = new Recyclable[trapCount];
		count = trapCount;
		while (--count >= 0)
			traps[count] = Recyclable.readEntity(dis);
		player.load(dis);
		elapsedTime = dis.readLong();
		levelStartTime = lastFrameTime;
		// Set directly because follow mode would otherwise move the camera only 16 px per frame
		// from the old position.
		cameraY = cameraTargetY(player.y);
		dis.close();
	}

	static void saveGame() throws Exception
	{
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(temp);
		dos.writeShort(savedLevel);
		dos.writeByte(lives);
		int i = monsterCount;
		while (--i >= 0)
			monsters[i].save(dos);
		i = enemyCount;
		while (--i >= 0)
			enemies[i].save(dos);
		i = turretCount;
		while (--i >= 0)
			turrets[i].save(dos);
		dos.writeShort(trapCount);
		i = trapCount;
		while (--i >= 0)
			traps[i].save(dos);
		player.save(dos);
		// Adds the running time of this attempt. Example: 60000 stored plus 30000 since the level
		// start gives 90000.
		dos.writeLong(elapsedTime + lastFrameTime - levelStartTime);
		Game.writeRecord("albo2sv", temp);
	}
}
