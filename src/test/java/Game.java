import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Chase3D in MicroEmulator (headless, file RMS in a temp home), presses keys, reads fields. */
final class Game {
	static final int LSOFT = -6, RSOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final File HOME;
	static Chase3D midlet;

	static {
		try {
			HOME = java.nio.file.Files.createTempDirectory("chase3d").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// MicroEmulator keeps file record stores under user.home/.microemulator
		System.setProperty("user.home", HOME.getPath());
	}

	/** Launches a new Chase3D; returns once it runs (still in the splash). */
	static Chase3D launch() {
		Object old = midlet;
		Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "Chase3D"});
		waitFor("MIDlet started", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Chase3D
				&& MIDletBridge.getCurrentMIDlet() != old);
		midlet = (Chase3D) MIDletBridge.getCurrentMIDlet();
		return midlet;
	}

	static void waitFor(String what, long ms, BooleanSupplier c) {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timeout: " + what + " (state " + state() + ", screen " + Navigator.getScreen() + ")");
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

	static int state() {
		return midlet == null ? -1 : (Integer) get(midlet, "state");
	}

	static Object get(Object o, String name) {
		try {
			return field(o instanceof Class ? (Class<?>) o : o.getClass(), name).get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object v) {
		try {
			field(o instanceof Class ? (Class<?>) o : o.getClass(), name).set(o instanceof Class ? null : o, v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Displayable canvas() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static void key(String method, int code) {
		try {
			Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(method, int.class);
			m.setAccessible(true);
			m.invoke(canvas(), code);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A key held for a few frames, as a player taps it. */
	static void press(int code) {
		key("keyPressed", code);
		sleep(100);
		key("keyReleased", code);
		sleep(50);
	}
}
