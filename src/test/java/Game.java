import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs Chase3D in MicroEmulator as a phone does (headless, file record stores in a temp home),
 * presses its keys and reads its fields.
 */
final class Game {
	static final int LSOFT = -6, RSOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final File HOME;
	static Chase3D midlet;

	interface Cond {
		boolean ok();
	}

	static {
		try {
			HOME = java.nio.file.Files.createTempDirectory("chase3d").toFile();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		// MicroEmulator keeps the file record stores under user.home/.microemulator
		System.setProperty("user.home", HOME.getPath());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(HOME)));
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}

	/** A new player: no saved records; the MIDlet is started and left at the main menu. */
	static void startFresh() {
		stop();
		wipe();
		relaunch();
	}

	static void wipe() {
		File[] stores = new File(HOME, ".microemulator/suite-null").listFiles();
		for (int i = 0; stores != null && i < stores.length; i++)
			stores[i].delete();
	}

	/** Starts the MIDlet again and skips the intro to the main menu. */
	static void relaunch() {
		launch();
		waitFor("intro", 30000, () -> state() == 5);
		skipIntro();
	}

	/** Fire ends the intro; the main menu follows. */
	static void skipIntro() {
		until("intro skipped", () -> state() != 5, FIRE, 10);
		waitFor("main menu", 10000, () -> state() == 7 && Navigator.getScreen() == 4);
	}

	/** Launches Chase3D as a new process would (statics fresh); returns while it shows the splash. */
	static void launch() {
		set(Navigator.class, "options", new int[10]);
		set(Chase3D.class, "cheatUnlocked", false);
		set(Chase3D.class, "cheatCode", 0);
		final Object old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "Chase3D"});
		waitFor("MIDlet start", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Chase3D
				&& MIDletBridge.getCurrentMIDlet() != old);
		midlet = (Chase3D) MIDletBridge.getCurrentMIDlet();
	}

	static void stop() {
		if (midlet != null && running())
			midlet.exit();
	}

	static boolean running() {
		return (Boolean) get(midlet, "running");
	}

	/** Main menu, Exit: the MIDlet ends (and saves). */
	static void exitFromMenu() {
		until("Exit", () -> Navigator.getScreen() == 4 && Navigator.selection == 5, UP, 8);
		// the MIDlet is gone before the key comes up
		key("keyPressed", FIRE);
		waitFor("exit", 10000, () -> !running() && MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Picks item n of the open list page. */
	static void menu(int n) {
		until("item " + n, () -> Navigator.selection == n, DOWN, 8);
		press(FIRE);
	}

	static int state() {
		return midlet == null ? -1 : (Integer) get(midlet, "state");
	}

	static int[] scores() {
		return ((int[]) get(midlet, "scores")).clone();
	}

	static int total() {
		int[] s = scores();
		return s[0] + s[1] + s[2] + s[3];
	}

	static TrackScene scene() {
		return (TrackScene) get(midlet, "scene");
	}

	/** The pages of the open dialog, each as one line of text. */
	static String[] pages() {
		java.util.Vector<?> v = (java.util.Vector<?>) get(Dialog.class, "pages");
		String[] out = new String[v.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = String.join(" ", (String[]) v.elementAt(i));
		return out;
	}

	/** Taps key until c holds, at most n times; each tap gets a moment to take effect. */
	static void until(String what, Cond c, int key, int n) {
		for (int i = 0; i < n && !c.ok(); i++) {
			press(key);
			for (int t = 0; t < 40 && !c.ok(); t++)
				sleep(5);
		}
		waitFor(what, 10000, c);
	}

	static void waitFor(String what, long ms, Cond c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timeout: " + what + " (state " + state() + ", screen "
						+ Navigator.getScreen() + ")");
			sleep(5);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A key held for a few frames, as a player taps it. */
	static void press(int code) {
		hold(code, 100);
		sleep(50);
	}

	static void hold(int code, long ms) {
		key("keyPressed", code);
		sleep(ms);
		key("keyReleased", code);
	}

	static void key(String name, int code) {
		try {
			Method m = Canvas.class.getDeclaredMethod(name, int.class);
			m.setAccessible(true);
			m.invoke(Display.getDisplay(midlet).getCurrent(), code);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	/** Reaches the level goal with scoring events (the scene's callback); then 0 skips to the finish. */
	static void win(int event, int value) {
		for (int i = 0; i < 30 && !(Boolean) get(midlet, "goalReached"); i++)
			midlet.onGameEvent(event, value);
		if (!(Boolean) get(midlet, "goalReached") || (Integer) get(midlet, "bannerTime") <= 0)
			throw new AssertionError("goal not reached or no banner");
		until("result", () -> state() == 12, '0', 5);
	}

	/** Waits out the camera sweep at the start of a race, until the cars drive. */
	static void go() {
		waitFor("cars drive", 10000, () -> (Integer) get(scene(), "racePhase") == 2);
	}

	/** Pauses the race, puts the car a few lines before the finish and resumes. */
	static void driveToFinish() {
		press(LSOFT);
		waitFor("pause", 5000, () -> state() == 22);
		scene().camera.setStart((Integer) get(scene(), "finishSegment") - 3);
		press(FIRE);
	}

	static int i(String name) {
		return (Integer) get(midlet, name);
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object v) {
		try {
			field(o, name).set(o instanceof Class ? null : o, v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		for (Class<?> k = o instanceof Class ? (Class<?>) o : o.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
