import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the game: builds the parts, shows a full-screen canvas and runs the loop on its own
 * thread. The loop first steps the startup (stepState) until it is done, then runs one frame
 * about every 40 ms: the game (screens 10, 13, 15, 16), a Screen (2, 6) or a Navigator page, each
 * with its keys, commands and painting. Frames are drawn into an off-screen image on the loop
 * thread; the canvas only copies it and queues key and visibility events for the loop.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * The shorter screen side.
	 */
	public static int displaySize;
	/**
	 * The running MIDlet; a loop whose MIDlet is no longer this one ends.
	 */
	static GameMIDlet instance;

	public SoundPlayer soundPlayer;
	public SoftKeys softkeys;
	public Navigator menuList;
	public HighScoreScreen highScores;
	public RankingScreen ranking;

	private View view;
	private Image buffer;
	private Graphics bufferGraphics;
	private boolean started;
	private boolean running;
	// true until stepState has finished the startup
	private boolean loading;
	private long lastFrame;
	// game actions held down, bit (1 << action)
	private int keyState;
	// int[] {kind, key, game action}: 1 pressed, 2 released, 3 hidden, 4 shown
	private Vector events = new Vector();

	/**
	 * Builds everything on the first call only; a later call (after a pause) shows the canvas
	 * again.
	 */
	protected final void startApp() {
		if (started) {
			Display.getDisplay(this).setCurrent(view);
			return;
		}
		started = true;
		instance = this;
		Navigator.readOptions();
		ResourceLoader.init();
		soundPlayer = new SoundPlayer();
		soundPlayer.setEnabled(Navigator.getOption(3) == 0);
		softkeys = new SoftKeys();
		menuList = Factory.createNavigator();
		highScores = Factory.createHighScoreScreen();
		ranking = Factory.createRankingScreen();
		view = new View();
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
		highScores.initialize(this, menuList, softkeys);
		ranking.initialize(this, menuList, softkeys);
		startLoading();
		loading = true;
		running = true;
		Display.getDisplay(this).setCurrent(view);
		new Thread(this).start();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		running = false;
		soundPlayer.stop();
		saveGame();
		ResourceLoader.closeStreams();
	}

	/**
	 * Exit from the main menu.
	 */
	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public final void run() {
		while (running && instance == this && stepState(0, 0)) {
			dispatchEvents();
			paintFrame();
			pause(20);
		}
		loading = false;
		releaseResources();
		menuList.exitTo(1);
		lastFrame = System.currentTimeMillis();
		while (running && instance == this) {
			long now = System.currentTimeMillis();
			int elapsed = (int) (now - lastFrame);
			lastFrame = now;
			dispatchEvents();
			Screen screen = menuList.current;
			if (menuList.inGame()) {
				tick(elapsed, keyState);
				applyPendingMenu();
				paintFrame();
			} else if (screen != null) {
				addFrameTime(elapsed, 0);
				screen.handleKey(elapsed, keyState);
				paintFrame();
				screen.flushPending();
			} else {
				addFrameTime(elapsed, 0);
				menuList.update(elapsed, keyState);
				paintFrame();
			}
			pause(40 - (int) (System.currentTimeMillis() - now));
		}
	}

	private void pause(int ms) {
		try {
			Thread.sleep(ms < 5 ? 5 : ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Paints the frame at once, on the calling thread (the loading and intro loops).
	 */
	public final void repaintNow() {
		// during the startup the keys are taken here, so that fire can end the intro
		if (loading)
			dispatchEvents();
		paintFrame();
	}

	/**
	 * The next frame counts its time from now.
	 */
	public final void resetFrameTimer() {
		lastFrame = System.currentTimeMillis();
	}

	private void paintFrame() {
		Graphics g = bufferGraphics;
		g.setClip(0, 0, screenWidth, screenHeight);
		if (loading) {
			paintScreen(g);
		} else {
			if (menuList.inGame()) {
				paintView(g, Navigator.repaintAll);
			} else {
				drawBackground(g);
				if (menuList.current != null)
					menuList.current.paintScreen(g, false);
				else
					Dialog.paint(g);
			}
			softkeys.paint(g);
			Navigator.repaintAll = false;
		}
		view.repaint();
		view.serviceRepaints();
	}

	private void dispatchEvents() {
		while (true) {
			int[] e;
			synchronized (events) {
				if (events.size() == 0)
					return;
				e = (int[]) events.elementAt(0);
				events.removeElementAt(0);
			}
			switch (e[0]) {
				case 1:
					keyState |= 1 << e[2];
					keyDown(e[1], e[2]);
					break;
				case 2:
					keyState &= ~(1 << e[2]);
					if (loading || menuList.inGame())
						onKeyReleased(e[1], e[2]);
					else if (menuList.current != null)
						menuList.current.handleKeyRelease(e[1], e[2]);
					break;
				case 3:
					pauseGame();
					break;
				case 4:
					resumeGame();
					break;
			}
		}
	}

	/**
	 * A soft key fires its command, any other key goes to whoever is shown: the game, the Screen
	 * or the Navigator page.
	 */
	private void keyDown(int key, int action) {
		if (loading) {
			onKeyPressed(key, action);
			return;
		}
		Command c = softkeys.getCommand(key);
		Screen screen = menuList.current;
		if (c != null) {
			if (menuList.inGame())
				onCommand(c);
			else if (screen != null)
				screen.onCommand(c);
			else
				menuList.onCommand(c);
		} else if (menuList.inGame()) {
			onKeyPressed(key, action);
		} else if (screen != null) {
			screen.handleKeyDown(key, action);
		} else {
			menuList.keyPressed(key, action);
		}
	}

	private void queue(int kind, int key, int action) {
		synchronized (events) {
			events.addElement(new int[]{kind, key, action});
		}
	}

	/**
	 * The full-screen canvas: copies the last frame and hands its events to the loop.
	 */
	private final class View extends Canvas {
		View() {
			setFullScreenMode(true);
			screenWidth = getWidth();
			screenHeight = getHeight();
			displaySize = Math.min(screenWidth, screenHeight);
		}

		protected final void paint(Graphics g) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected final void keyPressed(int key) {
			queue(1, key, getGameAction(key));
		}

		protected final void keyReleased(int key) {
			queue(2, key, getGameAction(key));
		}

		protected final void hideNotify() {
			queue(3, 0, 0);
		}

		protected final void showNotify() {
			queue(4, 0, 0);
		}
	}

	// the hooks the game fills in, called at their moments by the loop above

	protected abstract void startLoading();

	// one startup step; false once the startup is over
	protected abstract boolean stepState(int a, int b);

	protected abstract void paintScreen(Graphics g);

	protected abstract void releaseResources();

	protected abstract void addFrameTime(int ms, int d);

	protected abstract void drawBackground(Graphics g);

	public abstract void tick(int elapsed, int keyState);

	public abstract void applyPendingMenu();

	public abstract void paintView(Graphics g, boolean repaintAll);

	public abstract void onKeyPressed(int key, int gameAction);

	public abstract void onKeyReleased(int key, int gameAction);

	public abstract void onCommand(Command command);

	// Navigator shows screen 10, 13, 15 or 16
	public abstract void onMenuEvent();

	// the canvas was hidden: abort loading, pause a race
	protected abstract void pauseGame();

	// the canvas is shown again
	protected abstract void resumeGame();

	// option 3 changed
	protected abstract void updateSound();

	protected abstract void saveGame();

	public abstract int[][] getScoreTables();

	public abstract String formatNumber(int table, int column, int value);
}
