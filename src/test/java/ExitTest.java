/*
 * Runs the game in the emulator, sets maxLevel to 5 and adds a 90 score for ZED, presses keys
 * until soundOn is off, picks item 5 of the first menu and checks that instance and currentSound
 * are cleared, then reloads the settings and checks what came back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit keeps max level, options and scores in the settings record, and ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitSavesSettingsAndEndsMidlet() throws Exception {
		Emulator.start();
		Emulator.waitState(1);
		Emulator.set("GameScreen", "maxLevel", (short) 5);
		Emulator.call("GameScreen", "insertScore", "ZED", 90);
		Object[] menus = (Object[]) Emulator.get("GameScreen", "menus");
		Emulator.set(menus[0], "selected", 1);
		Emulator.press(-5, -5, -7);
		assertFalse((Boolean) Emulator.get("GameScreen", "soundOn"));
		Emulator.set(menus[0], "selected", 5);
		Emulator.press(-5);
		assertNull(Emulator.get("Game", "instance"));
		assertNull(Emulator.get("GameCanvasBase", "currentSound"));

		// maxLevel and soundOn are first set away from the saved values, so the checks pass only
		// if loadSettings restores them from the record.
		Emulator.set("GameScreen", "maxLevel", (short) 0);
		Emulator.set("GameScreen", "soundOn", true);
		Emulator.call("GameScreen", "loadSettings", (Object) new String[6]);
		assertEquals(5, Emulator.getInt("GameScreen", "maxLevel"));
		assertFalse((Boolean) Emulator.get("GameScreen", "soundOn"));
		assertTrue((Boolean) Emulator.get("GameScreen", "autoPlay"));
		assertArrayEquals(new String[] {"ZED", "ANN", "BOB", "CAT"}, (String[]) Emulator.get("GameScreen", "scoreNames"));
		assertArrayEquals(new int[] {90, 80, 68, 55}, (int[]) Emulator.get("GameScreen", "scoreValues"));
	}
}
