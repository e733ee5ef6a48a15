/**
 * The calls a TrackScene and its cars make on the game.
 */
public interface SceneListener {
	// returns false when the loading step must be abandoned
	public boolean updateLoadProgress(int percent);

	public void onGameEvent(int event, int value);

	public int scaleBySpeed(int points);
}
