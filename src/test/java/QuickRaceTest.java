/*
 * Checks the quick race from the main menu: the pause menu, pausing when another screen is shown,
 * the retry loop whose target is the best total so far, and the high score table after a relaunch.
 * The tests share one MIDlet, started once, and run in name order. job07 reads the best score that
 * job06 left in table 0, so each test must end back at the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5, 6, 7: pause, quick race and the high score tables (kept across a restart). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest {
	@BeforeClass
	public static void start() {
		Game.startFresh();
	}

	/** Main menu, Quick race, track n: through the briefing into the race. */
	static void quickRace(int track) {
		Game.menu(1);
		Game.waitFor("track choice", 5000, () -> Navigator.getScreen() == 7);
		Game.menu(track);
		Game.waitFor("briefing", 5000, () -> Navigator.getScreen() == 15 && Game.state() == 11);
		// Fire is tapped until state 8, at most ten times, so every briefing page before the race
		// is passed.
		Game.until("race", () -> Game.state() == 8, Game.FIRE, 10);
	}

	static void pauseMenu(int item) {
		Game.press(Game.LSOFT);
		Game.waitFor("pause", 5000, () -> Game.state() == 22);
		// At most three presses down, which is enough for the three items the pause menu shows in
		// job05.
		Game.until("item " + item, () -> Navigator.selection == item, Game.DOWN, 3);
		Game.press(Game.FIRE);
	}

	/** Drives over the finish and counts the score through to the retry dialog (16). */
	static int finishToRetry() {
		Game.go();
		Game.driveToFinish();
		// The scores are summed in state 14, before the fire presses that move on to the total
		// picture and the retry dialog.
		Game.waitFor("score count", 20000, () -> Game.state() == 14);
		int total = Game.total();
		Game.until("total picture", () -> Game.state() == 15, Game.FIRE, 3);
		Game.until("retry", () -> Game.state() == 16, Game.FIRE, 3);
		return total;
	}

	@Test
	public void job05Pause() {
		quickRace(0);
		// Scoring before the pause lets the check after resuming show that the pause kept the
		// score.
		Game.midlet.onGameEvent(6, 100);
		Game.press(Game.LSOFT);
		Game.waitFor("pause", 5000, () -> Game.state() == 22);
		assertArrayEquals(new String[]{ResourceLoader.getString(38), ResourceLoader.getString(39),
				ResourceLoader.getString(40)}, (String[]) Game.get(Dialog.class, "items"));
		Game.press(Game.DOWN);
		Game.waitFor("down", 5000, () -> Navigator.selection == 1);
		// Up brings the selection back to item 0, which fire picks to resume the race.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor("resume", 5000, () -> Game.state() == 8);
		assertTrue(Game.scores()[2] >= 100);
		pauseMenu(1);
		// Item 1 restarts the race: it is back in state 8 with all four scores summing to 0.
		Game.waitFor("restart from 0", 5000, () -> Game.state() == 8 && Game.total() == 0);
		// hiding the MIDlet (another screen comes up) pauses the race
		Display display = Display.getDisplay(Game.midlet);
		Displayable canvas = display.getCurrent();
		// Any other displayable, here an empty form, hides the canvas.
		display.setCurrent(new Form("call"));
		Game.waitFor("pause on hide", 5000, () -> Game.state() == 22);
		display.setCurrent(canvas);
		Game.waitFor("shown", 5000, () -> display.getCurrent() == canvas);
		// The race is still paused when the canvas returns, so the quit item is picked straight
		// from the pause menu.
		pauseMenuQuit();
	}

	static void pauseMenuQuit() {
		Game.until("item 2", () -> Navigator.selection == 2, Game.DOWN, 3);
		Game.press(Game.FIRE);
		Game.waitFor("main menu", 5000, () -> Navigator.getScreen() == 4);
	}

	@Test
	public void job06QuickRace() {
		HighScoreScreen hs = Game.midlet.highScores;
		quickRace(0);
		assertEquals(3, Navigator.getOption(9));
		assertEquals(0, Game.i("targetScore"));
		Game.midlet.onGameEvent(6, 100);
		assertNotNull("rating message", Game.get(Game.midlet, "messageLines"));
		int first = finishToRetry();
		// The first total becomes the top row of table 0.
		assertEquals("the total enters table 0", first, hs.getScoreRow(0, 0)[0]);
		// retry: the target is now that best score, the HUD counts down to it
		Game.press(Game.LSOFT);
		Game.waitFor("race again", 5000, () -> Game.state() == 8);
		assertEquals(first, Game.i("targetScore"));
		// Adds 100 at a time while one more event would not pass the target, checking each time
		// that the flag stays false. For example, with a target of 250 the events raise the total
		// from 0 to 100 and then to 200. The loop stops there because 300 > 250, and the next
		// event reaches 300 and sets the flag.
		while (Game.total() + 100 <= first) {
			Game.midlet.onGameEvent(6, 100);
			assertFalse((Boolean) Game.get(Game.midlet, "targetReached"));
		}
		Game.midlet.onGameEvent(6, 100);
		assertTrue("target beaten", (Boolean) Game.get(Game.midlet, "targetReached"));
		int second = finishToRetry();
		// Table 0 keeps the better of the two totals in its top row.
		assertEquals(Math.max(first, second), hs.getScoreRow(0, 0)[0]);
		int tops = hs.getScoreRow(0, 0)[0] + hs.getScoreRow(1, 0)[0] + hs.getScoreRow(2, 0)[0];
		// The top row of table 3 must equal the top rows of tables 0 to 2 plus the MIDlet's bonus
		// field.
		assertEquals(tops + Game.i("bonus"), hs.getScoreRow(3, 0)[0]);
		// Right soft leaves the retry dialog for the track choice, and a second press leaves that
		// for the main menu.
		Game.press(Game.RSOFT);
		Game.waitFor("track choice", 5000, () -> Navigator.getScreen() == 7);
		Game.press(Game.RSOFT);
		Game.waitFor("main menu", 5000, () -> Navigator.getScreen() == 4);
	}

	/** Main menu, High scores, table n: the text shown. */
	static String table(int n) {
		Game.menu(3);
		// Screen 2 with items set is the selector of the four tables. Items becomes null while a
		// table's text is shown, which is how these waits tell the two apart.
		Game.waitFor("table selector", 5000, () -> Navigator.getScreen() == 2 && Game.get(Dialog.class, "items") != null);
		assertEquals(4, ((String[]) Game.get(Dialog.class, "items")).length);
		Game.menu(n);
		Game.waitFor("table", 5000, () -> Game.get(Dialog.class, "items") == null);
		// Spaces pad both ends, so a contains check for " n " matches only a whole number.
		String text = " " + String.join(" ", Game.pages()) + " ";
		// the table's only soft key, Back, sits on the left
		Game.press(Game.LSOFT);
		Game.waitFor("table selector", 5000, () -> Game.get(Dialog.class, "items") != null);
		Game.press(Game.RSOFT);
		Game.waitFor("main menu", 5000, () -> Navigator.getScreen() == 4);
		return text;
	}

	@Test
	public void job07HighScores() {
		int best = Game.midlet.highScores.getScoreRow(0, 0)[0];
		assertTrue(best > 0);
		assertTrue(table(0).contains(" " + best + " "));
		// Exit and relaunch run the MIDlet again from its saved records, so an unchanged top row
		// shows that the table was stored.
		Game.exitFromMenu();
		Game.relaunch();
		assertEquals(best, Game.midlet.highScores.getScoreRow(0, 0)[0]);
		assertTrue(table(0).contains(" " + best + " "));
	}
}
