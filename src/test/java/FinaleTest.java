/*
 * Plays the last level of a career to its end. It writes a career record while the MIDlet is
 * stopped and relaunches so the game reads it. It then picks the one open slot, wins the race and
 * presses fire through the ending text, the finale and the stars back to the main menu.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;

import org.junit.Test;

/** Job 14: clearing the last level shows the finale, then the stars. */
public class FinaleTest {
	@Test
	public void job14Finale() throws Exception {
		Game.startFresh();
		// Exiting first means the MIDlet's save on exit happens before this record is written, so
		// the save cannot replace it.
		Game.exitFromMenu();
		// a saved career with every level cleared but the last (third slot, level 9)
		DataOutputStream gt = Navigator.openWrite("gt");
		gt.write(new byte[]{3, 3, 2});
		gt.writeInt(0);
		gt.writeInt(1500);
		for (int i = 0; i < 3; i++)
			gt.writeInt(500);
		gt.write(new byte[]{2, 1, 2, 2, 2, 2, 1, 1, 1});
		gt.write(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 0});
		Navigator.closeRecord();
		Game.relaunch();
		Game.menu(0);
		Game.waitFor("slot selection", 5000, () -> Game.state() == 10);
		assertEquals("the only open slot", 2, Game.i("selectedSlot"));
		Game.press(Game.FIRE);
		Game.waitFor("briefing", 5000, () -> Game.state() == 11 && Game.i("selectedLevel") == 8);
		Game.until("race", () -> Game.state() == 8, Game.FIRE, 10);
		Game.midlet.onGameEvent(6, 300);
		Game.win(1, 0);
		// The dialog's pages, joined by single spaces, must equal string 58 with its runs of
		// spaces collapsed, so the page breaks may fall anywhere.
		assertEquals(ResourceLoader.getString(58).replaceAll(" +", " "), String.join(" ", Game.pages()));
		Game.press(Game.FIRE);
		Game.waitFor("finale", 5000, () -> Game.state() == 23);
		Game.press(Game.FIRE);
		Game.waitFor("stars", 5000, () -> Game.state() == 17);
		Game.until("main menu", () -> Navigator.getScreen() == 4, Game.FIRE, 8);
	}
}
