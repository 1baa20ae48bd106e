/*
 * JUnit tests that run level 0 inside the emulator and check the monster, trap, turret and bullet,
 * the moving platform, the switch that starts the intro, and what a save keeps. Every step goes
 * through Emulator, which reads and writes fields and calls methods by name on entities, the
 * player, and the statics of GameScreen and Recyclable. These statics are shared by all tests in
 * the class, so each test calls startLevel(0) first instead of relying on what an earlier test
 * left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** What lives in level 0, and the intro scene; and the rules they rest on. */
public class InhabitantsTest {
	/**
	 * Starts the game once for the class and waits for state 1, the main menu, so that startLevel
	 * can be called from any test.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		Emulator.waitState(1);
	}

	/**
	 * x and y are set before place is called with 0, so place works from the new position; it is
	 * used for the player and for a block.
	 */
	static void place(Object thing, int x, int y) throws Exception {
		Emulator.set(thing, "x", x);
		Emulator.set(thing, "y", y);
		Emulator.call(thing, "place", 0);
	}

	static int health() throws Exception {
		return Emulator.getInt("Recyclable", "health");
	}

	@Test
	public void monsterDiesUnderPlayerAndLeavesCoin() throws Exception {
		Emulator.startLevel(0);
		Object monster = Emulator.entity("monsters", 0);
		Emulator.freeze();
		Object player = Emulator.player();
		// falling, feet (y + 40) above the monster's middle
		place(player, Emulator.getInt(monster, "x") - 12, 166);
		// vy 3 with the feet above the monster's middle is the falling case: the monster is
		// killed, while the second test stands level with it and loses health instead.
		Emulator.set(player, "vy", 3);
		Emulator.call(monster, "update");
		assertFalse((Boolean) Emulator.get(monster, "visible"));
		assertEquals(1, Emulator.getInt("Recyclable", "kills"));
		// The kill adds one pickup; setting state 2 lets play run until it is collected, which
		// takes pickupCount to 0 and coins to 1.
		assertEquals(1, Emulator.getInt("GameScreen", "pickupCount"));
		Emulator.set("GameScreen", "state", 2);
		Emulator.await(() -> Emulator.getInt("GameScreen", "pickupCount") == 0);
		assertEquals(1, Emulator.getInt("Recyclable", "coins"));
	}

	@Test
	public void monsterTrapAndBulletHurtTurretFiresBulletsGo() throws Exception {
		Emulator.startLevel(0);
		Emulator.freeze();
		Object player = Emulator.player();
		Object monster = Emulator.entity("monsters", 0);
		place(player, Emulator.getInt(monster, "x") - 12, 184);
		Emulator.call(monster, "update");
		// Standing at y 184 beside the monster, not falling, costs one point, 10 to 9, and sets
		// the player's phase to 8.
		assertEquals(9, health());
		assertEquals(8, Emulator.getInt(player, "phase"));
		// phase goes back to 0 before the trap and before the bullet, so each hit is checked from
		// the same player phase as the first.
		Emulator.set(player, "phase", 0);
		place(player, 600, 184);
		Emulator.call(Emulator.entity("traps", 0), "trigger");
		assertEquals(8, health());
		Emulator.set(player, "phase", 0);
		// A view from x 500 to 676 holds the turret; no bullet is asserted after the first aim,
		// and after the second there is exactly one, heading right with dir 1.
		Emulator.set("GameScreen", "cameraX", 500);
		Emulator.set("GameScreen", "viewRight", 676);
		Object turret = Emulator.entity("turrets", 0);
		Emulator.call(turret, "aim");
		Emulator.call(turret, "aim");
		assertEquals(1, Emulator.getInt("GameScreen", "bulletCount"));
		Object bullet = Emulator.entity("bullets", 0);
		assertEquals(1, Emulator.getInt(bullet, "dir"));
		// Ten pixels left of the bullet, one step hits the player, 8 to 7, and removes the bullet.
		place(player, Emulator.getInt(bullet, "x") - 10, 184);
		Emulator.call(bullet, "step");
		assertEquals(7, health());
		assertEquals(0, Emulator.getInt("GameScreen", "bulletCount"));
		// one that leaves the view goes without hurting
		Emulator.set(turret, "counter", 0);
		Emulator.call(turret, "aim");
		bullet = Emulator.entity("bullets", 0);
		place(player, 16, 184);
		Emulator.set(bullet, "x", 675);
		Emulator.call(bullet, "step");
		assertEquals(0, Emulator.getInt("GameScreen", "bulletCount"));
		assertEquals(7, health());
	}

	@Test
	public void platformCarriesPlayerAndTurnsAtWalls() throws Exception {
		Emulator.startLevel(0);
		Emulator.freeze();
		Object player = Emulator.player();
		Object block = Emulator.entity("blocks", 0);
		// Starting at x 320 heading left with dir -1, one tick turns the block to dir 1 and moves
		// it to 321; the grounded player at 310 is carried the same pixel to 311.
		place(block, 320, 224);
		Emulator.set(block, "dir", -1);
		place(player, 310, 184);
		Emulator.set(player, "onGround", true);
		Emulator.call(block, "tick");
		assertEquals(1, Emulator.getInt(block, "dir"));
		assertEquals(321, Emulator.getInt(block, "x"));
		assertEquals(311, Emulator.getInt(player, "x"));
	}

	@Test
	public void switchStartsIntroOnceThatTurnsEnemyThenPlayResumes() throws Exception {
		Emulator.startLevel(0);
		Object enemy = Emulator.entity("enemies", 0);
		Object trap = Emulator.entity("traps", 1);
		// Putting the player at (470, 184) starts the intro, state 10, which makes the enemy the
		// active sprite and hides trap 1.
		Emulator.set(Emulator.player(), "x", 470);
		Emulator.set(Emulator.player(), "y", 184);
		Emulator.waitState(10);
		Emulator.await(() -> Emulator.get("GameScreen", "activeSprite") == enemy);
		assertFalse((Boolean) Emulator.get(trap, "visible"));
		Emulator.waitState(2);
		// Back in state 2 the enemy has phase 1 and dir -1 and its x drops within 300 ms; 500 ms
		// later the state is still 2, so the intro ran once.
		assertEquals(1, Emulator.getInt(enemy, "phase"));
		assertEquals(-1, Emulator.getInt(enemy, "dir"));
		int x = Emulator.getInt(enemy, "x");
		Thread.sleep(300);
		assertTrue(Emulator.getInt(enemy, "x") < x);
		Thread.sleep(500);
		assertEquals(2, Emulator.getInt("GameScreen", "state"));
	}

	@Test
	public void thingsSurviveSaveAndLoad() throws Exception {
		Emulator.startLevel(0);
		Emulator.freeze();
		Object monster = Emulator.entity("monsters", 0);
		Object enemy = Emulator.entity("enemies", 0);
		Emulator.set(monster, "visible", false);
		// setFacing(4) is the call whose saved result, checked after loading, is phase 1 and dir
		// -1.
		Emulator.call(enemy, "setFacing", 4);
		Emulator.set(Emulator.entity("traps", 1), "visible", false);
		Emulator.set("Recyclable", "health", 6);
		// Every value changed after saveGame must return from loadGame: the monster and trap 1
		// stay hidden, trapCount is 2, health is 6, and the player's x is 16, its value at the
		// save.
		Emulator.call("GameScreen", "saveGame");
		Emulator.set(monster, "visible", true);
		Emulator.set(enemy, "phase", 0);
		Emulator.set(enemy, "dir", 1);
		Emulator.set(Emulator.player(), "x", 99);
		Emulator.set("Recyclable", "health", 10);
		Emulator.call("GameScreen", "loadGame");
		assertFalse((Boolean) Emulator.get(monster, "visible"));
		assertEquals(1, Emulator.getInt(enemy, "phase"));
		assertEquals(-1, Emulator.getInt(enemy, "dir"));
		assertEquals(2, Emulator.getInt("GameScreen", "trapCount"));
		assertFalse((Boolean) Emulator.get(Emulator.entity("traps", 1), "visible"));
		assertEquals(16, Emulator.getInt(Emulator.player(), "x"));
		assertEquals(6, Emulator.getInt("Recyclable", "health"));
	}
}
