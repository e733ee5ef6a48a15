import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 6: shows message, the combined score, until the player confirms it (fire or OK) or
 * leaves it (Back); then it shows returnScreen, which hands control back to the game.
 */
public final class RankingScreen implements Screen {
	public String message;
	public int returnScreen = 4;

	private Navigator navigator;
	private boolean done;
	// set once the player has answered; flushPending then goes back
	private boolean leaving;

	public final void initialize(GameMIDlet midlet, Navigator navigator, CommandHandler handler) {
		this.navigator = navigator;
	}

	public final void checkResume() {
		done = false;
		leaving = false;
		Dialog.open(null, getTitle(), 1, 0, 0, -1, -1, message);
		navigator.open(1, 1, new Command[]{new Command(ResourceLoader.getString(8), Command.OK, 1),
				new Command(ResourceLoader.getString(11), Command.BACK, 1)});
	}

	public final boolean isDone() {
		return done;
	}

	public final void flushPending() {
		if (leaving) {
			leaving = false;
			Navigator.show(returnScreen);
		}
	}

	public final void handleKey(int elapsed, int keyState) {
		navigator.update(elapsed, keyState);
	}

	public final void paintScreen(Graphics g, boolean paused) {
		Dialog.paint(g);
	}

	/**
	 * Fire or 5 turns the page, and on the last page confirms; other keys go to the navigator.
	 */
	public final void handleKeyDown(int key, int gameAction) {
		if (key != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
			navigator.keyPressed(key, gameAction);
		} else if (Dialog.isAtEnd()) {
			done = true;
			leaving = true;
		} else {
			Dialog.scroll(1);
		}
	}

	public final void handleKeyRelease(int key, int gameAction) {
	}

	public final void onCommand(Command command) {
		done = command.getCommandType() == Command.OK;
		leaving = true;
	}

	public final String getTitle() {
		return ResourceLoader.getString(53);
	}
}
