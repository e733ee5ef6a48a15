import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3, 4, 8, 9, 10, 13 along one player's career. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
	@BeforeClass
	public static void start() {
		Game.startFresh();
	}

	static boolean showing() {
		return (Boolean) Game.get(Game.midlet, "messageShowing");
	}

	static String text(int id) {
		// Matches a literal backslash followed by n or p in the resource text and turns it into a
		// space, then collapses runs of spaces. The result then compares with shown().
		return ResourceLoader.getString(id).replaceAll("\\\\[np]", " ").replaceAll(" +", " ").trim();
	}

	static String shown() {
		// Joins the dialog's pages with spaces, so a message split over several pages equals one
		// text(id) string.
		return String.join(" ", Game.pages()).replaceAll(" +", " ").trim();
	}

	/** Main menu, Career: waits for the briefing (11) or the slot selection (10). */
	static void career(int state) {
		// Item 0 of the main menu is Career. Navigator.choose maps it to start(13), so the wait is
		// for screen 13 in the given game state.
		Game.menu(0);
		Game.waitFor("career", 5000, () -> Navigator.getScreen() == 13 && Game.state() == state);
	}

	static void race() {
		Game.until("race", () -> Game.state() == 8, Game.FIRE, 10);
	}

	static void toSlotSelection() {
		Game.until("slot selection", () -> Game.state() == 10, Game.FIRE, 15);
	}

	static void backToMenu() {
		// The right soft key holds the second command added, which is Back on Navigator's own
		// pages.
		Game.until("main menu", () -> Navigator.getScreen() == 4, Game.RSOFT, 3);
	}

	static byte[] record(String name) throws Exception {
		// openRead returns null when the store has no record, so the store must already exist.
		// available() on the byte-array stream is the whole record length.
		DataInputStream in = Navigator.openRead(name);
		byte[] b = new byte[in.available()];
		in.readFully(b);
		return b;
	}

	@Test
	public void job03Career() {
		career(11);
		assertTrue(showing());
		assertEquals(text(95), Game.pages()[0]);
		Game.until("slot summary", () -> Game.state() == 13, Game.FIRE, 5);
		race();
		Game.win(1, 0);
		assertTrue(showing());
		assertEquals(text(57), shown());
		Game.press(Game.FIRE);
		Game.waitFor("stars", 5000, () -> Game.state() == 17);
		Game.press(Game.FIRE);
		Game.waitFor("score count", 5000, () -> Game.state() == 14);
		Game.until("total picture", () -> Game.state() == 15, Game.FIRE, 3);
		toSlotSelection();
		// slot 1 (its level needs level 2) is locked: fire does nothing, the cursor skips it
		assertEquals(1, Game.i("selectedSlot"));
		Game.press(Game.FIRE);
		Game.sleep(200);
		assertEquals(10, Game.state());
		Game.press(Game.DOWN);
		Game.waitFor("down skips the locked slot 2", 5000, () -> Game.i("selectedSlot") == 3);
		Game.press(Game.UP);
		Game.waitFor("cleared level 1 unlocks slot 0's next", 5000, () -> Game.i("selectedSlot") == 0);
		// progress survives closing and restarting
		backToMenu();
		// Progress must come back from the record stores after relaunch: level 0 cleared, and slot
		// 0 at index 1 with its first level at 1.
		Game.exitFromMenu();
		Game.relaunch();
		assertTrue(((boolean[]) Game.get(Game.midlet, "levelCleared"))[0]);
		assertEquals(1, ((int[]) Game.get(Game.midlet, "slotIndex"))[0]);
		assertEquals(1, ((int[][]) Game.get(Game.midlet, "slotLevels"))[0][0]);
		// With progress saved, Career goes straight to the slot selection (10) rather than the
		// briefing (11).
		career(10);
		backToMenu();
	}

	@Test
	public void job04Race() {
		career(10);
		Game.press(Game.UP);
		Game.waitFor("slot 0", 5000, () -> Game.i("selectedSlot") == 0);
		Game.press(Game.FIRE);
		Game.waitFor("briefing", 5000, () -> Game.state() == 11);
		assertEquals(1, Game.i("selectedLevel"));
		race();
		// during the opening camera sweep (cars still) each event adds to its category:
		// 1 signs, 2 pickups (power flash), 4/5 charge, 6/8 hits (popup)
		int[] s = Game.scores();
		Game.midlet.onGameEvent(1, 0);
		assertTrue(Game.scores()[1] > s[1]);
		Game.midlet.onGameEvent(2, 0);
		assertTrue(Game.scores()[0] > s[0]);
		assertTrue(Game.i("flashTime") > 0);
		Game.midlet.onGameEvent(4, 0);
		// Event 4 starts a charge. Waiting for 1000 charge ticks before event 5 ends it makes the
		// charge score grow.
		Game.waitFor("charge", 3000, () -> Game.i("chargeTicks") >= 1000);
		Game.midlet.onGameEvent(5, 0);
		assertTrue(Game.scores()[3] > s[3]);
		s = Game.scores();
		Game.midlet.onGameEvent(6, 100);
		assertTrue(Game.scores()[2] >= s[2] + 100);
		assertEquals("popup", 100, Game.i("displayValue"));
		assertTrue(Game.i("fadeTime") > 0);
		Game.midlet.onGameEvent(8, 70);
		// s was taken before event 6, so the two hits together add at least 100 + 70 = 170.
		assertTrue(Game.scores()[2] >= s[2] + 170);
		assertEquals(70, Game.i("displayValue"));
		Game.go();
		Camera car = Game.scene().camera;
		Game.key("keyPressed", Game.LEFT);
		// Holding left must push lateralSpeed above 100, and holding right must push it below
		// -100.
		Game.waitFor("steer left", 3000, () -> car.lateralSpeed > 100);
		Game.key("keyReleased", Game.LEFT);
		Game.key("keyPressed", Game.RIGHT);
		Game.waitFor("steer right", 3000, () -> car.lateralSpeed < -100);
		Game.key("keyReleased", Game.RIGHT);
		// level 2's goal: 250 in hits; then the banner shows and 0 ends the run
		assertEquals(Game.scores()[2] >= 250, Game.get(Game.midlet, "goalReached"));
		Game.win(6, 100);
		assertTrue(Game.scores()[2] >= 250);
		// Winning the race leaves no charge running.
		assertFalse((Boolean) Game.get(Game.midlet, "chargeActive"));
		toSlotSelection();
		assertEquals("cleared level 2 unlocks slot 1", 1, Game.i("selectedSlot"));
		Game.press(Game.FIRE);
		Game.waitFor("slot 1 briefing", 5000, () -> Game.state() == 11 && Game.i("selectedLevel") == 3);
		Game.until("slot summary", () -> Game.state() == 13, Game.FIRE, 5);
		Game.press(Game.RSOFT);
		Game.waitFor("slot selection", 5000, () -> Game.state() == 10);
		backToMenu();
	}

	static boolean load(TrackScene scene, byte[] data, int length, int track) {
		return scene.loadTrack(new DataInputStream(new ByteArrayInputStream(data, 0, length)), track, 0);
	}

	/** A track that fills its segment array ends 15 segments before its end; a cut-off one fails. */
	@Test
	public void job04TrackLoad() throws Exception {
		TrackScene scene = Game.scene();
		// The header edits below are made on this copy.
		byte[] data = ResourceLoader.loadBytes(0x80000032).clone();
		// track 0's header: after the type byte and its offset, counted from just past the offset
		int at = 5 + new DataInputStream(new ByteArrayInputStream(data, 1, 4)).readInt();
		assertTrue(load(scene, data, data.length, 0));
		int filled = 0;
		while (scene.segments[filled] != null)
			filled++;
		assertTrue(load(scene, data, data.length, 3));
		// Adds filled - 1 to the big-endian short at at + 2 and writes the sum as the big-endian
		// short at at. For example, filled 120 and a short of 16 give 135. The track then loads
		// with exactly filled segments, and the finish lies 15 before the end.
		int count = filled + data[at + 2] * 256 + (data[at + 3] & 255) - 1;
		data[at] = (byte) (count >> 8);
		data[at + 1] = (byte) count;
		assertTrue(load(scene, data, data.length, 0));
		assertEquals(filled, scene.segments.length);
		assertEquals(filled - 15, Game.get(scene, "finishSegment"));
		// Only the first at + 100 bytes are given, so loadTrack must report failure.
		assertFalse("a cut-off track does not load", load(scene, data, at + 100, 0));
		// Marks no track as loaded, since the scene now holds the edited data.
		scene.loadedTrack = -1;
	}

	@Test
	public void job08Ranking() {
		HighScoreScreen hs = Game.midlet.highScores;
		int bonus = Game.i("bonus");
		career(10);
		// Down is pressed at most 4 times to reach slot 3, the ranking entry.
		Game.until("ranking entry", () -> Game.i("selectedSlot") == 3, Game.DOWN, 4);
		Game.press(Game.FIRE);
		Game.waitFor("ranking message", 5000, () -> Game.state() == 18);
		assertEquals(text(82), shown());
		// Row 3 of the high-score table holds the combined score that the ranking screen shows.
		String combined = String.valueOf(hs.getScoreRow(3, 0)[0]);
		Game.press(Game.FIRE);
		Game.waitFor("ranking screen", 5000, () -> Navigator.getScreen() == 6);
		assertTrue(shown().contains(combined));
		Game.until("bonus", () -> Game.state() == 19, Game.FIRE, 5);
		// Confirming the ranking screen shows its returnScreen, which is back in the career (13).
		// The bonus grows by exactly 1.
		assertEquals(13, Navigator.getScreen());
		assertEquals(bonus + 1, Game.i("bonus"));
		assertEquals(text(84), shown());
		int sum = hs.getScoreRow(0, 0)[0] + hs.getScoreRow(1, 0)[0] + hs.getScoreRow(2, 0)[0];
		// The combined row is the three single rows plus the bonus after this ranking.
		assertEquals(sum + bonus + 1, hs.getScoreRow(3, 0)[0]);
		Game.until("totals", () -> Game.state() == 15, Game.FIRE, 3);
		toSlotSelection();
		backToMenu();
	}

	@Test
	public void job09TotalPicture() {
		int[] best = (int[]) Game.get(Game.midlet, "bestScores");
		// The total picture adds the three best scores and the bonus, and it needs earlier jobs to
		// have left a non-zero sum.
		int sum = best[0] + best[1] + best[2] + Game.i("bonus");
		assertTrue(sum > 0);
		Game.menu(2);
		Game.waitFor("total picture", 5000, () -> Navigator.getScreen() == 16 && Game.state() == 15);
		assertEquals(ResourceLoader.getFormattedString(69, new String[]{"" + sum}), Game.get(Game.midlet, "scoreText"));
		Game.until("leave", () -> Navigator.getScreen() == 4, Game.FIRE, 3);
		assertEquals(sum, Game.i("totalScore"));
	}

	@Test
	public void job10ResetProgress() throws Exception {
		// Earlier jobs left a non-zero first byte in the "gt" record.
		assertNotEquals(0, record("gt")[0]);
		Game.menu(4);
		Game.waitFor("options", 5000, () -> Navigator.getScreen() == 5);
		// In the options list item 2 is start(10), which resets the progress.
		Game.menu(2);
		Game.waitFor("main menu", 5000, () -> Navigator.getScreen() == 4);
		for (boolean b : (boolean[]) Game.get(Game.midlet, "levelCleared"))
			assertFalse(b);
		assertArrayEquals(new int[3], (int[]) Game.get(Game.midlet, "bestScores"));
		assertArrayEquals(new int[3], (int[]) Game.get(Game.midlet, "slotIndex"));
		for (int[] stars : (int[][]) Game.get(Game.midlet, "slotLevels"))
			assertArrayEquals(new int[4], stars);
		DataInputStream gt = Navigator.openRead("gt");
		// As read here, "gt" holds three bytes, then two equal ints for the bonus, then three
		// ints, and all the bytes and the last three ints are 0 after the reset.
		assertEquals(0, gt.readByte() + gt.readByte() + gt.readByte());
		int bonus = gt.readInt();
		assertEquals(bonus, gt.readInt());
		assertEquals(0, gt.readInt() + gt.readInt() + gt.readInt());
		// After the reset, Career opens with the briefing again, as on the first start in job03.
		career(11);
		assertEquals(text(95), Game.pages()[0]);
		Game.until("slot summary", () -> Game.state() == 13, Game.FIRE, 5);
		backToMenu();
	}

	@Test
	public void job13Cheat() throws Exception {
		try {
			Game.menu(2);
			Game.waitFor("total picture", 5000, () -> Game.state() == 15);
			Game.type("37483327");
			Game.waitFor("cheat message", 5000, () -> showing());
			assertEquals(text(71), shown());
			Game.until("leave", () -> Navigator.getScreen() == 4, Game.FIRE, 3);
			// The records are copied before the cheated race so that the race can be shown to
			// change neither.
			byte[] gt = record("gt");
			byte[] hof = record("HoF");
			career(11);
			Game.until("slot summary", () -> Game.state() == 13, Game.FIRE, 5);
			race();
			int[] s = Game.scores();
			// Typed during the race, "13" adds at least 200 to hits and 7 then 9 add to the charge
			// score. 2 is then pressed until the goal is reached, and 0 ends the run at the result
			// (12).
			Game.type("13");
			Game.waitFor("hits", 3000, () -> Game.scores()[2] >= s[2] + 200);
			Game.press('7');
			Game.sleep(500);
			Game.press('9');
			Game.waitFor("charge", 3000, () -> Game.scores()[3] > s[3]);
			Game.until("goal by signs", () -> (Boolean) Game.get(Game.midlet, "goalReached"), '2', 20);
			Game.until("result", () -> Game.state() == 12, '0', 5);
			assertArrayEquals("no save", gt, record("gt"));
			assertArrayEquals("no high score", hof, record("HoF"));
			toSlotSelection();
			backToMenu();
		} finally {
			// Clears the flag even when an assert fails, so no later run starts with the cheat on.
			Game.set(Chase3D.class, "cheatUnlocked", false);
		}
	}
}
