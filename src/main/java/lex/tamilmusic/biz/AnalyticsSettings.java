package lex.tamilmusic.biz;

/**
 * This app collects no analytics.
 */
public final class AnalyticsSettings {

	private AnalyticsSettings() {
	}

	public static boolean isEnabled() {
		return false;
	}
}
