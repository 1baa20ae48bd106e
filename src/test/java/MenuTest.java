import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the menus and the music, by key presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Negative phone key codes; mapKey in RulesTest turns UP -1 into 3, DOWN -2 into 4, FIRE -5
	 * into 7 and RIGHT_SOFT -7 into 2.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	/**
	 * No wait for state 1 here, because a_ checks the splash in state 0 first.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	static Object menu(int index) throws Exception {
		return ((Object[]) Emulator.get("GameScreen", "menus"))[index];
	}

	/** Back to the main menu, as quitting a level does. */
	static void toMenus() throws Exception {
		// State 9 is set before startLoading(true), and the wait for state 1 makes sure the next
		// key press lands on the main menu.
		Emulator.set("GameScreen", "state", 9);
		Emulator.call("Game", "startLoading", true);
		Emulator.waitState(1);
	}

	static void select(int entry) throws Exception {
		// Setting selected skips the cursor moves, so one FIRE opens that entry of menu 0.
		Emulator.set(menu(0), "selected", entry);
		Emulator.press(FIRE);
	}

	@Test
	public void a_startShowsSplashLoadsGraphicsThenMenu() throws Exception {
		Emulator.waitState(0);
		Emulator.press(FIRE);
		Emulator.waitState(1);
		// Loading is over: every one of the spriteCount sprites is loaded, and only bit 0, the
		// main menu with six entries, is open.
		assertEquals(0, Emulator.getInt("GameScreen", "introSprite"));
		Object[] sprites = (Object[]) Emulator.get("GameScreen", "loadedSprites");
		assertEquals(Emulator.getInt("GameScreen", "spriteCount"), sprites.length);
		for (Object sprite : sprites)
			assertNotNull(sprite);
		assertEquals(1, Emulator.getInt("GameScreen", "menuMask"));
		assertTrue((Boolean) Emulator.get("GameScreen", "menuOpen"));
		assertEquals(6, Emulator.getInt(menu(0), "itemCount"));
	}

	@Test
	public void b_mainMenuMovesHidesShowsAndOpensEntries() throws Exception {
		// DOWN, DOWN, UP from entry 0 ends on entry 1; RIGHT_SOFT hides the menu, a later DOWN
		// shows it again, and FIRE then opens the options with mask 4.
		Emulator.press(DOWN, DOWN, UP);
		assertEquals(1, Emulator.getInt(menu(0), "selected"));
		Emulator.press(RIGHT_SOFT);
		assertFalse((Boolean) Emulator.get("GameScreen", "menuOpen"));
		Emulator.press(DOWN);
		assertTrue((Boolean) Emulator.get("GameScreen", "menuOpen"));
		Emulator.press(FIRE);
		assertEquals(4, Emulator.getInt("GameScreen", "menuMask"));
		Emulator.press(RIGHT_SOFT);
		assertEquals(1, Emulator.getInt("GameScreen", "menuMask"));
	}

	@Test
	public void c_levelSelectStartsLevelWithFreshStats() throws Exception {
		// With maxLevel 3 the level list has five items; after four DOWNs, FIRE pages to a list of
		// two whose second label is More levels.
		Emulator.set("GameScreen", "maxLevel", (short) 3);
		toMenus();
		select(0);
		assertEquals(2, Emulator.getInt("GameScreen", "menuMask"));
		Object levels = menu(1);
		assertEquals(5, Emulator.getInt(levels, "itemCount"));
		Emulator.press(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(2, Emulator.getInt(levels, "itemCount"));
		assertEquals("More levels", ((String[]) Emulator.get(levels, "labels"))[1]);
		Emulator.press(RIGHT_SOFT);
		assertEquals(1, Emulator.getInt("GameScreen", "menuMask"));
		select(0);
		// UP then FIRE starts level 0 with fresh stats: savedLevel 0, 3 lives, health 10, and no
		// kills or coins.
		Emulator.press(UP, FIRE);
		Emulator.waitState(2);
		assertEquals(0, Emulator.getInt("GameScreen", "savedLevel"));
		assertEquals(3, Emulator.getInt("GameScreen", "lives"));
		assertEquals(10, Emulator.getInt("Recyclable", "health"));
		assertEquals(0, Emulator.getInt("Recyclable", "kills") + Emulator.getInt("Recyclable", "coins"));
	}

	@Test
	public void d_continueResumesSaveWithOneLifeLess() throws Exception {
		toMenus();
		// The level c_ started left a save, so the first main entry reads Continue; continuing
		// costs a life, 3 to 2.
		assertTrue((Boolean) Emulator.get("GameScreen", "hasSaveData"));
		assertEquals("Continue", ((String[]) Emulator.get(menu(0), "labels"))[0]);
		select(0);
		Emulator.waitState(2);
		assertEquals(2, Emulator.getInt("GameScreen", "lives"));
	}

	@Test
	public void e_optionsToggleAndApplyMusic() throws Exception {
		toMenus();
		select(2);
		assertEquals(4, Emulator.getInt("GameScreen", "menuMask"));
		Emulator.press(FIRE);
		assertTrue((Boolean) Emulator.get("GameScreen", "soundOn"));
		// After the options close with sound off, nothing is current; after the next presses sound
		// is on and the menu tune, sounds[0], plays again.
		Emulator.press(RIGHT_SOFT);
		assertFalse((Boolean) Emulator.get("GameScreen", "soundOn"));
		assertNull(Emulator.get("GameCanvasBase", "currentSound"));
		Emulator.press(FIRE, FIRE, DOWN, FIRE, RIGHT_SOFT);
		assertTrue((Boolean) Emulator.get("GameScreen", "soundOn"));
		assertFalse((Boolean) Emulator.get("GameScreen", "autoPlay"));
		assertSame(((Object[]) Emulator.get("GameCanvasBase", "sounds"))[0], Emulator.get("GameCanvasBase", "currentSound"));
		// The second options row sets autoPlay: DOWN, FIRE and close turn it from false to true.
		select(2);
		Emulator.press(DOWN, FIRE, RIGHT_SOFT);
		assertTrue((Boolean) Emulator.get("GameScreen", "autoPlay"));
	}

	@Test
	public void f_pagesAndScoresCloseOnAnyCommand() throws Exception {
		// Entries 3 to 5 open masks 8, 16 and 32; entry 4 is closed with RIGHT_SOFT and the others
		// with FIRE, and each one returns to mask 1.
		for (int entry = 3; entry <= 5; entry++) {
			select(entry);
			assertEquals(1 << entry, Emulator.getInt("GameScreen", "menuMask"));
			Emulator.press(entry == 4 ? RIGHT_SOFT : FIRE);
			assertEquals(1, Emulator.getInt("GameScreen", "menuMask"));
		}
		// Menu 4 keeps the score table as labels of name, " - " and value, highest first, so index
		// 0 holds 80 and index 3 holds 32.
		String[] scores = (String[]) Emulator.get(menu(4), "labels");
		assertEquals("ANN - 80", scores[0]);
		assertEquals("DAN - 32", scores[3]);
	}

	@Test
	public void g_cheatCodeShowsOverlayThenUnlocksPlayKeys() throws Exception {
		// The first sequence differs from the second only in its last key and leaves the cheat
		// locked; the right one sets cheatUnlocked.
		Emulator.press(49, 51, 48, 49, 51, 49);
		assertFalse((Boolean) Emulator.get("GameScreen", "cheatUnlocked"));
		Emulator.press(49, 51, 48, 49, 51, 48);
		assertTrue((Boolean) Emulator.get("GameScreen", "cheatUnlocked"));
		// 65 is bit 6 over bit 0: the overlay shows on top of the main menu, and DOWN clears it
		// back to 1.
		assertEquals(65, Emulator.getInt("GameScreen", "menuMask"));
		Emulator.press(DOWN);
		assertEquals(1, Emulator.getInt("GameScreen", "menuMask"));
		Emulator.startLevel(0);
		// In a level, after key 35 showDebug is false, and key 42 ends the level with state 7, as
		// in h_.
		Emulator.press(35);
		assertFalse((Boolean) Emulator.get("GameScreen", "showDebug"));
		Emulator.press(42);
		Emulator.waitState(7);
	}

	@Test
	public void h_menuMusicStopsInLevelsWhereEffectsPlay() throws Exception {
		toMenus();
		Object[] sounds = (Object[]) Emulator.get("GameCanvasBase", "sounds");
		assertSame(sounds[0], Emulator.get("GameCanvasBase", "currentSound"));
		Emulator.startLevel(0);
		// Entering a level replaces the menu tune with sounds[6]; reaching x 700 after resuming
		// makes sounds[7] current.
		assertSame(sounds[6], Emulator.get("GameCanvasBase", "currentSound"));
		Emulator.press(42);
		Emulator.waitState(7);
		// * ends a level without the level-end sound; the end box plays it
		Emulator.press(FIRE);
		Emulator.waitState(2);
		Object player = Emulator.player();
		Emulator.set(player, "x", 700);
		Emulator.waitState(7);
		assertSame(sounds[7], Emulator.get("GameCanvasBase", "currentSound"));
	}
}
