/*
 * Base of the test classes. A class setup starts the MIDlet headless in MicroEmulator and finds
 * its GameCanvas; static helpers then call the canvas's key handlers and read or write its private
 * fields by reflection. Timing rests on polling: waitUntil checks a condition every 5 ms, and
 * frames are counted by watching frameStartMillis change, so each key tap lasts long enough for
 * the game loop to see it. Saved progress is record 1 of a record store, holding ints high byte
 * first.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, in this JVM (one start a test class: surefire
 * forks a JVM for each), sends keys to its canvas as the emulator does and reads its state back.
 */
public abstract class MidletTest {
	static final int OK = -7, BACK = -6, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int MENU = 0x300, HELP = 0x301, OPTIONS = 0x302, GAME = 0x400, STORY = 0x401,
			LEVEL_LOAD = 0x402, LEVEL_CLEAR = 0x403, GAME_OVER = 0x404, GAME_WIN = 0x405;

	static Main midlet;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "Main" });
		// Polls every 100 ms, up to 100 times (ten seconds), until the current displayable is the
		// GameCanvas; canvas stays null if it never shows.
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(100);
			midlet = (Main) MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas) {
				canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
			}
		}
	}

	/** Waits until the title screen is up, then opens the menu with a key. */
	static void toMenu() {
		waitFor("screenState", 0x200, 10000);
		settle();
		tap(SELECT);
		waitFor("screenState", MENU, 10000);
		settle();
	}

	/** From the main menu at its first item, opens the options. */
	static void openOptions() {
		tap(DOWN);
		tap(DOWN);
		tap(SELECT);
		waitFor("screenState", OPTIONS, 10000);
		settle();
	}

	/** Saves a record as the game does: record 1 of the store, its values as ints. */
	static void save(String name, int... values) throws Exception {
		byte[] data = new byte[values.length * 4];
		for (int i = 0; i < data.length; i++) {
			// Writes each int high byte first: 1000 becomes 0, 0, 3, 232, which readInt in record
			// reads back.
			data[i] = (byte) (values[i / 4] >> (24 - 8 * (i % 4)));
		}
		RecordStore store = RecordStore.openRecordStore(name, true);
		// An empty store gets the data as its first record, id 1; otherwise record 1 is
		// overwritten.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/** Reads record 1 of a store as the game saves it: its values as ints. */
	static int[] record(String name, int count) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readInt();
		}
		store.closeRecordStore();
		return values;
	}

	/** Waits up to ten seconds for a dialogue to open. */
	static void waitForDialogue() {
		waitUntil(() -> (Boolean) get("transitionActive"), 10000);
	}

	/** From the menu, New game; back skips the story; waits for play. */
	static void newGame() {
		tap(SELECT);
		waitFor("screenState", STORY, 10000);
		settle();
		tap(BACK);
		waitFor("screenState", GAME, 10000);
		settle();
	}

	/** Walks until the player stands at or past x, toward it. */
	static void walkTo(int x) {
		// The direction is fixed once, so the wait ends when x reaches or passes the target from
		// that side.
		int key = num("playerX") < x ? RIGHT : LEFT;
		press(key);
		waitUntil(() -> key == RIGHT ? num("playerX") >= x : num("playerX") <= x, 15000);
		release(key);
		frames(3, 200);
	}

	/** Turns the pages of the open dialogues with a key until play goes on. */
	static void pageDialogues() {
		long end = System.currentTimeMillis() + 60000;
		// Taps SELECT every 150 ms while a dialogue is open, for at most a minute, then lets 200
		// ms pass so play goes on.
		while ((Boolean) get("transitionActive") && System.currentTimeMillis() < end) {
			tap(SELECT);
			sleep(150);
		}
		sleep(200);
	}

	/** The first enemy of a type, or null. */
	static int[] enemy(int type) {
		for (Object o : list("enemies")) {
			if (((int[]) o)[0] == type) {
				return (int[]) o;
			}
		}
		return null;
	}

	static void press(int key) {
		canvas.keyPressed(key);
	}

	static void release(int key) {
		canvas.keyReleased(key);
	}

	/** A key pressed and released, each held for two frames of the game loop at least. */
	static void tap(int key) {
		press(key);
		frames(2, 130);
		release(key);
		frames(2, 130);
	}

	/** A key held for as many frames as the time takes at full speed, at least that time. */
	static void hold(int key, long millis) {
		press(key);
		// Counts one frame for each 60 ms, so holding for 600 ms waits for 10 frames and at least
		// 600 ms.
		frames((int) (millis / 60), millis);
		release(key);
		frames(2, 130);
	}

	/** Waits, up to ten seconds, until the game loop has started so many frames and the time has passed. */
	static void frames(int count, long millis) {
		long end = System.currentTimeMillis() + millis;
		BooleanSupplier started = framesStarted(count);
		waitUntil(() -> started.getAsBoolean() & System.currentTimeMillis() >= end, 10000);
	}

	/** Polled, tells when the game loop has started so many frames since this call, or has ended. */
	static BooleanSupplier framesStarted(int count) {
		// The last seen value and the count left live in one-element arrays so the returned lambda
		// can update them between calls.
		Object[] last = { get("frameStartMillis") };
		int[] left = { count };
		return () -> {
			// A frame counts when frameStartMillis differs from the last value seen. Two frames
			// between polls would count as one, so this relies on frequent polling.
			if (!get("frameStartMillis").equals(last[0])) {
				last[0] = get("frameStartMillis");
				left[0]--;
			}
			// Also true once running is false, so waits for frames end when the game loop has
			// stopped.
			return left[0] <= 0 || !(Boolean) get("running");
		};
	}

	/** Waits for the fade or overlay on screen to end and the frame after it: a key then reaches the screen. */
	static void settle() {
		waitUntil(() -> !(Boolean) get("transitionActive"), 10000);
		frames(2, 0);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object target, String name) {
		try {
			// Looks the field up on GameCanvas itself, so only fields that class declares can be
			// read.
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(String name) {
		return get(canvas, name);
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			Field f = GameCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(canvas, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Vector list(String name) {
		return (Vector) get(name);
	}

	/** Waits until an int field holds the value; returns what it holds then. */
	static int waitFor(String name, int value, long millis) {
		waitUntil(() -> num(name) == value, millis);
		return num(name);
	}

	/** Waits until the condition holds; returns whether it did. */
	static boolean waitUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(5);
		}
		// One last check after the deadline, so a condition met at the very end still counts.
		return condition.getAsBoolean();
	}
}
