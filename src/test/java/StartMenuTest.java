/*
 * Checks the start-up sequence and the main and options menus. The tests run in name order, and
 * atMenu starts a fresh MIDlet when an earlier test has exited it. job01 samples the state as fast
 * as it can while the MIDlet loads. job12 switches the language, checks that the choice outlasts a
 * relaunch, and switches back to English.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 11, 12: the start, the menus and the options (which survive a restart). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMenuTest {
	static String[] items() {
		return (String[]) Game.get(Dialog.class, "items");
	}

	static void atMenu() {
		// After an exit such as job02's, midlet still points at the ended instance, so running()
		// is false and a fresh start follows.
		if (Game.midlet == null || !Game.running())
			Game.startFresh();
		Game.waitFor("main menu", 5000, () -> Navigator.getScreen() == 4);
	}

	@Test
	public void job01Start() {
		// Stop, wipe and launch are called one by one instead of startFresh, which would wait past
		// the splash and loading states this loop must see.
		Game.stop();
		Game.wipe();
		Game.launch();
		Set<Integer> seen = new LinkedHashSet<Integer>();
		int progress = 0;
		long end = System.currentTimeMillis() + 30000;
		// Polls with only a yield between reads so the short splash and loading states are not
		// missed; the set keeps the states in the order first seen.
		while (Game.state() != 5 && System.currentTimeMillis() < end) {
			seen.add(Game.state());
			if (Game.state() == 4)
				progress = Math.max(progress, Game.i("progressPercent"));
			Thread.yield();
		}
		assertTrue("splash, loading, intro: " + seen, seen.contains(3) && seen.contains(4) && Game.state() == 5);
		assertTrue("progress bar filled to " + progress, progress >= 40);
		assertEquals("the intro flies over track 3", 3, Game.scene().loadedTrack);
		long fire = System.currentTimeMillis();
		Game.skipIntro();
		assertTrue("fire skips the 12 s intro", System.currentTimeMillis() - fire < 5000);
		assertEquals(ResourceLoader.getString(25), Game.get(Dialog.class, "title"));
		// The main menu's six items are strings 15 to 20, in order.
		String[] expected = new String[6];
		for (int i = 0; i < 6; i++)
			expected[i] = ResourceLoader.getString(15 + i);
		assertArrayEquals(expected, items());
	}

	@Test
	public void job02Menus() {
		atMenu();
		assertEquals(0, Navigator.selection);
		Game.press(Game.DOWN);
		Game.waitFor("down", 5000, () -> Navigator.selection == 1);
		Game.press(Game.UP);
		Game.waitFor("up", 5000, () -> Navigator.selection == 0);
		Game.press(Game.UP);
		Game.waitFor("up wraps round", 5000, () -> Navigator.selection == 5);
		// The down press leaves item 5, and menu then taps down until item 4 is selected.
		Game.press(Game.DOWN);
		Game.menu(4);
		Game.waitFor("options", 5000, () -> Navigator.getScreen() == 5);
		assertEquals(ResourceLoader.getString(19), Game.get(Dialog.class, "title"));
		Game.press(Game.RSOFT);
		Game.waitFor("back", 5000, () -> Navigator.getScreen() == 4);
		Game.menu(1);
		Game.waitFor("track choice", 5000, () -> Navigator.getScreen() == 7);
		assertEquals(3, items().length);
		Game.press(Game.RSOFT);
		Game.waitFor("back", 5000, () -> Navigator.getScreen() == 4);
		Chase3D old = Game.midlet;
		Game.exitFromMenu();
		assertFalse("Exit ends the MIDlet", old == org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void job11Sound() {
		atMenu();
		Game.menu(4);
		Game.waitFor("options", 5000, () -> Navigator.getScreen() == 5);
		// Option 3 is 0 while sound is on. Fire on item 0 sets it to 1, turns the player off and
		// changes the item text from string 21 to string 22.
		assertEquals(0, Navigator.getOption(3));
		assertTrue(Game.midlet.soundPlayer.enabled);
		assertEquals(ResourceLoader.getString(21), items()[0]);
		Game.press(Game.FIRE);
		Game.waitFor("sound off", 5000, () -> Navigator.getOption(3) == 1 && !Game.midlet.soundPlayer.enabled);
		Game.waitFor("item text", 5000, () -> ResourceLoader.getString(22).equals(items()[0]));
		Game.press(Game.FIRE);
		Game.waitFor("sound on", 5000, () -> Navigator.getOption(3) == 0 && Game.midlet.soundPlayer.enabled);
		Game.press(Game.RSOFT);
		Game.waitFor("back", 5000, () -> Navigator.getScreen() == 4);
	}

	@Test
	public void job12Language() {
		atMenu();
		// Saves the 140 texts in the language in use at the start, to compare with the texts after
		// the switch.
		String[] english = new String[140];
		for (int i = 0; i < 140; i++)
			english[i] = ResourceLoader.getString(i);
		Game.menu(4);
		Game.waitFor("options", 5000, () -> Navigator.getScreen() == 5);
		Game.menu(1);
		Game.waitFor("languages", 5000, () -> Navigator.getScreen() == 8);
		assertEquals(Arrays.asList(ResourceLoader.getLocaleNames()), Arrays.asList(items()));
		assertTrue(items().length >= 2);
		Game.menu(1);
		Game.waitFor("options again", 5000, () -> Navigator.getScreen() == 5);
		assertEquals(1, Navigator.getOption(2));
		int same = 0;
		// Counts the non-empty texts that are unchanged in the second language; the assertion
		// allows at most five.
		for (int i = 0; i < 140; i++)
			if (english[i].length() > 0 && english[i].equals(ResourceLoader.getString(i)))
				same++;
		assertTrue(same + " texts unchanged (OK, Pause, ...)", same <= 5);
		assertEquals(ResourceLoader.getString(19), Game.get(Dialog.class, "title"));
		// The main menu title in the new language, compared with the title shown after the
		// relaunch.
		String german = ResourceLoader.getString(25);
		// the option survives a restart
		Game.press(Game.RSOFT);
		Game.waitFor("back", 5000, () -> Navigator.getScreen() == 4);
		Game.exitFromMenu();
		Game.relaunch();
		assertEquals(1, Navigator.getOption(2));
		// The title after the relaunch is still in the chosen language, which shows that option 2
		// was read back from storage.
		assertEquals(german, Game.get(Dialog.class, "title"));
		Game.menu(4);
		Game.waitFor("options", 5000, () -> Navigator.getScreen() == 5);
		Game.menu(1);
		Game.waitFor("languages", 5000, () -> Navigator.getScreen() == 8);
		// Switching back to English restores the texts read at the start, as the next check
		// confirms.
		Game.menu(0);
		Game.waitFor("english", 5000, () -> Navigator.getOption(2) == 0);
		assertEquals(english[25], ResourceLoader.getString(25));
		Game.press(Game.RSOFT);
		Game.waitFor("back", 5000, () -> Navigator.getScreen() == 4);
	}
}
