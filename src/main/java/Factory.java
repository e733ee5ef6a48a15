/**
 * Each call returns a new instance; nothing is cached.
 */
public final class Factory {
	public static final PrimaryComponent createPrimary() {
		return new PrimaryComponent();
	}

	public static final SecondaryComponent createSecondary() {
		return new SecondaryComponent();
	}

	public static final TertiaryComponent createTertiary() {
		return new TertiaryComponent();
	}
}
