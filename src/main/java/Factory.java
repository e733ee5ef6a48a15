/**
 * Static methods that each build and return a new Navigator, HighScoreScreen or RankingScreen.
 */
public final class Factory {
	public static final Navigator createNavigator() {
		return new Navigator();
	}

	public static final HighScoreScreen createHighScoreScreen() {
		return new HighScoreScreen();
	}

	public static final RankingScreen createRankingScreen() {
		return new RankingScreen();
	}
}
