/*
 * Checks rules the game relies on, each test starting at the main menu of one MIDlet that is
 * started once. A career briefing turns one dialog page per fire press. Which track sprites are
 * active follows their variant, the scene's mode and the sign stars. Steering hard keeps the car
 * on the road. Each test ends back at the main menu for the next one.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the jobs rest on: dialog pages, which sprites race, the car kept on the road. */
public class RulesTest {
	@BeforeClass
	public static void start() {
		Game.startFresh();
	}

	/** Career's first visit: level 1's briefing and slot summary, or on into the race. */
	static void career(boolean race) {
		Game.waitFor("main menu", 5000, () -> Navigator.getScreen() == 4);
		Game.menu(0);
		Game.waitFor("briefing", 5000, () -> Game.state() == 11);
		if (race)
			Game.until("race", () -> Game.state() == 8, Game.FIRE, 10);
	}

	static void pause() {
		Game.press(Game.LSOFT);
		Game.waitFor("pause", 5000, () -> Game.state() == 22);
	}

	@Test
	public void dialogPagesTurnAtBackslashP() {
		career(false);
		String[] pages = Game.pages();
		assertTrue(pages.length >= 2);
		assertEquals(ResourceLoader.getString(95), pages[0]);
		assertEquals(ResourceLoader.getString(92), pages[1]);
		for (int k = 0; k < pages.length; k++) {
			final int page = k;
			// Each fire press must advance exactly one page, and isAtEnd must be true only on the
			// last page.
			Game.waitFor("page " + k, 5000, () -> (Integer) Game.get(Dialog.class, "page") == page);
			assertEquals(k == pages.length - 1, Dialog.isAtEnd());
			Game.press(Game.FIRE);
		}
		Game.waitFor("closed after the last page", 5000, () -> Game.state() == 13);
		assertFalse((Boolean) Game.get(Game.midlet, "messageShowing"));
		Game.press(Game.RSOFT);
	}

	@Test
	public void spritesRaceByVariantCostAndBlock() {
		career(true);
		pause();
		TrackScene scene = Game.scene();
		// no stars yet: every cost is 0, so only variant 0 takes part
		int n = 0;
		for (TrackSection section : (TrackSection[]) Game.get(scene, "sections"))
			for (Sprite s : section.sprites) {
				assertEquals("type " + s.type + " variant " + s.variant, s.variant == 0, s.active);
				n++;
			}
		assertTrue(n > 50);
		int mode = scene.mode;
		// Mode bit 4 and one sign star are set only for this check. The finally block restores
		// both and reruns initObjects, so the paused race goes on with its own sprite states.
		try {
			scene.mode = mode | 4;
			scene.signStars = 1;
			for (TrackSection section : (TrackSection[]) Game.get(scene, "sections"))
				for (Sprite s : section.sprites) {
					s.reset(scene);
					if (s.type == 2)
						assertFalse("mode 4 blocks pads", s.active);
					else if (s.type == 0)
						assertEquals("signs cost the sign stars", s.variant <= 1, s.active);
				}
		} finally {
			scene.mode = mode;
			scene.signStars = 0;
			scene.initObjects();
		}
		QuickRaceTest.pauseMenuQuit();
	}

	/** How far the car is inside the left and right edge of the span it drives in. */
	static float[] inside(TrackScene scene) {
		Camera c = scene.camera;
		TrackSegment s = scene.segments[c.segIndex];
		// Each value is a dot product of the car's offset with a direction. The first offset is
		// measured from x1, y1 along joinX, joinY, and the second from x2, y2 along the join
		// normal. The test counts both at zero or more as on the road.
		return new float[]{(c.posX - s.x1) * s.joinX + (c.posY - s.y1) * s.joinY,
				(c.posX - s.x2) * s.joinNormalX + (c.posY - s.y2) * s.joinNormalY};
	}

	@Test
	public void carStaysOnRoadWhenSteeringHard() {
		career(true);
		Game.go();
		TrackScene scene = Game.scene();
		int[] keys = {Game.LEFT, Game.RIGHT};
		for (int k = 0; k < keys.length; k++) {
			// Each direction is held for three seconds. in[k % 2] picks the left value (0) for
			// LEFT and the right value (1) for RIGHT, and that value must be under 200 at the side
			// steered toward.
			Game.hold(keys[k], 3000);
			pause();
			float[] in = inside(scene);
			assertTrue("on the road: " + in[0] + ", " + in[1], in[0] >= 0 && in[1] >= 0);
			assertTrue("at the steered edge: " + in[k % 2], in[k % 2] < 200);
			Game.press(Game.FIRE);
			Game.waitFor("resume", 5000, () -> Game.state() == 8);
		}
		pause();
		QuickRaceTest.pauseMenuQuit();
	}
}
