import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A page that runs on its own while Navigator shows it (2 high scores, 6 ranking). The MIDlet
 * calls checkResume once when it is shown, then handleKey, paintScreen and flushPending on every
 * frame.
 */
public interface Screen {
	public void initialize(GameMIDlet midlet, Navigator navigator, CommandHandler handler);

	// carries out navigation queued during the frame
	public void flushPending();

	public void checkResume();

	// called every frame with the elapsed time and the held keys; applies a pending state
	public void handleKey(int elapsed, int keyState);

	public void paintScreen(Graphics g, boolean paused);

	public void handleKeyDown(int key, int gameAction);

	public void handleKeyRelease(int key, int gameAction);

	public void onCommand(Command command);

	public String getTitle();
}
