/**
 * Each call returns a new instance; nothing is cached.
 */
public final class Factory {
	public static final Navigator createPrimary() {
		return new Navigator();
	}

	public static final HighScoreScreen createSecondary() {
		return new HighScoreScreen();
	}

	public static final RankingScreen createTertiary() {
		return new RankingScreen();
	}
}
