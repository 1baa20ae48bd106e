/*
 * JUnit tests that play level 0, and level 11 for the ending, in the emulator with held keys,
 * waits and a few hand-driven calls. They cover walking, jumping and the camera, collisions,
 * checkpoints, death and lives, the pause menu, level results, the final score and name entry.
 * GameScreen's state field marks each phase: 1 main menu, 2 play, 3 pause, 5 name entry, 6 game
 * over, 7 results, 8 final results. Lives, scores and the save persist across tests, so each test
 * sets what it needs after startLevel.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Play in level 0, and the rules it rests on. */
public class PlayTest {
	/**
	 * Phone key codes; mapKey maps LEFT_SOFT -6 to 1 and RIGHT -4 to 6.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitState(1);
	}

	static int player(String field) throws Exception {
		return Emulator.getInt(Emulator.player(), field);
	}

	static void placePlayer(int x, int y) throws Exception {
		Emulator.set(Emulator.player(), "x", x);
		Emulator.set(Emulator.player(), "y", y);
	}

	@Test
	public void walkJumpCrouchAndCameraFollows() throws Exception {
		Emulator.startLevel(0);
		// Holding RIGHT for 100 ms moves the player past the start x of 16.
		Emulator.keyDown(RIGHT);
		Thread.sleep(100);
		Emulator.keyUp(RIGHT);
		assertTrue(player("x") > 16);
		Emulator.press(UP);
		Emulator.await(() -> player("y") < 170);
		Emulator.await(() -> player("y") == 184 && (Boolean) Emulator.get(Emulator.player(), "onGround"));
		// Standing after the jump gives cameraY 88, and holding DOWN moves it to 184; at x 280
		// cameraX settles at 156, 124 to the left of the player.
		assertEquals(88, Emulator.getInt("GameScreen", "cameraY"));
		Emulator.keyDown(DOWN);
		Emulator.await(() -> Emulator.getInt("GameScreen", "cameraY") == 184);
		Emulator.keyUp(DOWN);
		placePlayer(280, 184);
		Emulator.await(() -> Emulator.getInt("GameScreen", "cameraX") == 280 - 124);
	}

	@Test
	public void playerLandsOnTilesAndStopsAtWalls() throws Exception {
		Emulator.startLevel(0);
		Emulator.freeze();
		Object player = Emulator.player();
		// From y 100 with onGround false, 40 move calls are enough to land at y 184 with onGround
		// set.
		placePlayer(16, 100);
		Emulator.set(player, "onGround", false);
		for (int i = 0; i < 40; i++)
			Emulator.call(player, "move");
		assertEquals(184, player("y"));
		assertTrue((Boolean) Emulator.get(player, "onGround"));
		Emulator.set("Recyclable", "right", true);
		for (int i = 0; i < 40; i++)
			Emulator.call(player, "move");
		Emulator.set("Recyclable", "right", false);
		// 3 px steps from 16: the bump at x 80 stops the body's right edge, x + 29, at 78
		assertEquals(49, player("x"));
	}

	@Test
	public void checkpointSavesAgainOnlyAfterSixtySeconds() throws Exception {
		Emulator.startLevel(0);
		Emulator.set("Recyclable", "coins", 7);
		placePlayer(240, 184);
		// x 240 reaches checkpoint 1; within 200 ms checkpointTime does not change, and backdating
		// it by 60001 ms, just over sixty seconds, lets it save again.
		Emulator.await(() -> Emulator.getInt("GameScreen", "lastCheckpoint") == 1);
		long saved = (Long) Emulator.get("GameScreen", "checkpointTime");
		Thread.sleep(200);
		assertEquals(saved, Emulator.get("GameScreen", "checkpointTime"));
		Emulator.set("GameScreen", "checkpointTime", saved - 60001L);
		Emulator.await(() -> (Long) Emulator.get("GameScreen", "checkpointTime") > saved);
		Emulator.freeze();
		Emulator.set("Recyclable", "coins", 0);
		// Coins were 7 when that save was made, so loading brings them back from 0 to 7.
		Emulator.call("GameScreen", "loadGame");
		assertEquals(7, Emulator.getInt("Recyclable", "coins"));
	}

	@Test
	public void deathWaitsThreeSecondsThenResumesOrEndsTheGame() throws Exception {
		Emulator.startLevel(0);
		// At health 0 the player's phase becomes 3 while play stays in state 2 for at least 2.5 s;
		// then lives drop 3 to 2 and health returns to 10.
		Emulator.set("Recyclable", "health", 0);
		Thread.sleep(2500);
		assertEquals(3, player("phase"));
		assertEquals(2, Emulator.getInt("GameScreen", "state"));
		Emulator.await(() -> Emulator.getInt("GameScreen", "lives") == 2);
		Emulator.waitState(2);
		assertEquals(10, Emulator.getInt("Recyclable", "health"));
		// falling off the bottom with no lives left opens the game-over menu
		Emulator.set("GameScreen", "lives", (byte) 0);
		Emulator.call("GameScreen", "saveGame");
		// y 300 is below the level; with lives 0 saved, the fall opens state 6, whose menu has two
		// entries.
		placePlayer(380, 300);
		Emulator.waitState(6);
		assertEquals(2, Emulator.getInt(((Object[]) Emulator.get("GameScreen", "menus"))[0], "itemCount"));
	}

	@Test
	public void pauseMenuResumesRestartsAndQuits() throws Exception {
		Emulator.startLevel(0);
		// LEFT_SOFT pauses with state 3 and RIGHT_SOFT resumes; DOWN then FIRE in the pause menu
		// also returns to state 2.
		Emulator.press(LEFT_SOFT);
		assertEquals(3, Emulator.getInt("GameScreen", "state"));
		Emulator.press(RIGHT_SOFT);
		assertEquals(2, Emulator.getInt("GameScreen", "state"));
		Emulator.press(LEFT_SOFT, DOWN, FIRE);
		assertEquals(2, Emulator.getInt("GameScreen", "state"));
		Emulator.set("Recyclable", "health", 4);
		// FIRE on the first entry restarts the level, so health set to 4 is back to 10; UP then
		// FIRE quits to the menus.
		Emulator.press(LEFT_SOFT, FIRE);
		Emulator.waitState(2);
		assertEquals(10, Emulator.getInt("Recyclable", "health"));
		Emulator.press(LEFT_SOFT, UP, FIRE);
		Emulator.waitState(1);
	}

	@Test
	public void levelCompleteShowsResultsThenNextLevel() throws Exception {
		Emulator.startLevel(0);
		// With one kill set, the results read Kills: 1/1, and a run under a minute reads Time:
		// 0:0: and then seconds.
		Emulator.set("Recyclable", "kills", (short) 1);
		placePlayer(704, 184);
		Emulator.waitState(7);
		String[] lines = (String[]) Emulator.get(((Object[]) Emulator.get("GameScreen", "menus"))[0], "labels");
		assertEquals("Kills: 1/1", lines[2]);
		assertTrue(lines[3].startsWith("Time: 0:0:"));
		Emulator.press(FIRE);
		// FIRE moves on to level 1, which is saved as savedLevel, and maxLevel is at least 1.
		Emulator.waitState(2);
		assertEquals(1, Emulator.getInt("GameScreen", "savedLevel"));
		assertTrue(Emulator.getInt("GameScreen", "maxLevel") >= 1);
	}

	@Test
	public void lastLevelLeadsToFinalResultsAndScoreCheck() throws Exception {
		Emulator.startLevel(11);
		placePlayer(704, 184);
		Emulator.waitState(7);
		Emulator.press(FIRE);
		// After the results of level 11, the last level, FIRE opens the final results, state 8.
		Emulator.waitState(8);
		assertEquals("Congratulations", ((String[]) Emulator.get(((Object[]) Emulator.get("GameScreen", "menus"))[0], "labels"))[0]);
		// score: 20 coins + 3 x 5 kills + 2 x (7 - 10) = 29, not above fourth place (32)
		Emulator.set("Recyclable", "coins", 20);
		Emulator.set("Recyclable", "kills", (short) 5);
		Emulator.set("Recyclable", "health", 7);
		Emulator.press(FIRE);
		assertEquals(29, Emulator.getInt("GameScreen", "menuMask"));
		Emulator.waitState(1);
	}

	@Test
	public void nameEntryTypesDeletesAndPutsScoreInTable() throws Exception {
		Emulator.startLevel(11);
		Emulator.set("Recyclable", "coins", 60);
		// 60 coins beat a place in the table, so FIRE in state 8 opens name entry, state 5.
		Emulator.set("GameScreen", "state", 8);
		Emulator.press(FIRE);
		assertEquals(5, Emulator.getInt("GameScreen", "state"));
		// The six presses, including -8, which the test name ties to deleting, leave the name be;
		// FIRE writes be and 60 into the table at index 2 and returns to the menus.
		Emulator.press(50, 50, 51, -8, 51, 51);
		Object box = ((Object[]) Emulator.get("GameScreen", "menus"))[1];
		assertEquals("be", ((String[]) Emulator.get(box, "labels"))[0]);
		Emulator.press(FIRE);
		Emulator.waitState(1);
		assertEquals("be", ((String[]) Emulator.get("GameScreen", "scoreNames"))[2]);
		assertEquals(60, ((int[]) Emulator.get("GameScreen", "scoreValues"))[2]);
	}
}
