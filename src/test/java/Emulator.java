import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Game in MicroEmulator's Headless host (records in memory), presses keys, and
 * reads and sets the game's fields through the MIDlet's own class loader.
 */
class Emulator {
	static ClassLoader loader;

	static void start() throws Exception {
		Headless.main(new String[] {"Game"});
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A static field of a game class. */
	static Object get(String className, String name) throws Exception {
		return field(loader.loadClass(className), name).get(null);
	}

	static int getInt(String className, String name) throws Exception {
		return ((Number) get(className, name)).intValue();
	}

	static void set(String className, String name, Object value) throws Exception {
		field(loader.loadClass(className), name).set(null, value);
	}

	/** An instance field. */
	static Object get(Object object, String name) throws Exception {
		return field(object.getClass(), name).get(object);
	}

	static int getInt(Object object, String name) throws Exception {
		return ((Number) get(object, name)).intValue();
	}

	static void set(Object object, String name, Object value) throws Exception {
		field(object.getClass(), name).set(object, value);
	}

	/** Calls the method of that name on a class name (static) or an object. */
	static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
		for (Method method : type.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(target instanceof String ? null : target, args);
			}
		throw new NoSuchMethodException(name);
	}

	static void keyDown(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(40);
	}

	static void keyUp(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(40);
	}

	static void press(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			keyDown(keyCode);
			keyUp(keyCode);
		}
	}

	/** Waits up to 10 s for the condition. */
	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++)
			Thread.sleep(20);
		if (!condition.call())
			throw new AssertionError("timed out");
	}

	static void waitState(int state) throws Exception {
		await(() -> getInt("GameScreen", "state") == state);
	}

	static Object player() throws Exception {
		return get("GameScreen", "player");
	}

	static Object entity(String array, int index) throws Exception {
		return ((Object[]) get("GameScreen", array))[index];
	}

	/** Starts a level as the level menu does, and waits for play. */
	static void startLevel(int level) throws Exception {
		set("GameScreen", "savedLevel", (short) level);
		set("GameScreen", "lives", (byte) 3);
		set("Recyclable", "health", 10);
		set("Recyclable", "kills", (short) 0);
		set("Recyclable", "coins", 0);
		set("GameScreen", "needRedraw", true);
		set("GameScreen", "state", 9);
		call("Game", "startLoading", false);
		waitState(2);
	}

	/** Stops the world: state 7 draws it but moves nothing, so a test can step things itself. */
	static void freeze() throws Exception {
		set("GameScreen", "state", 7);
		Thread.sleep(50);
	}
}
