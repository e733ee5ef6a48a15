import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource at a time. Callers synchronise on the instance.
 */
public final class SoundPlayer {
	/**
	 * Set from option 3; while false, play starts nothing.
	 */
	public boolean enabled;
	private Player player;

	/**
	 * Stops the current tune and starts raw resource id; loops -1 repeats it endlessly. A player
	 * that cannot start (no audio device) is dropped.
	 */
	public final void play(int id, int loops) {
		stop();
		if (!enabled)
			return;
		try {
			player = Manager.createPlayer(ResourceLoader.openStream(id), "audio/midi");
			player.setLoopCount(loops);
			player.start();
		} catch (Throwable t) {
			stop();
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable t) {
			}
			player = null;
		}
	}

	public final void setEnabled(boolean on) {
		enabled = on;
		if (!on)
			stop();
	}
}
