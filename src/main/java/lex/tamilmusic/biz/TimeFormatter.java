/*
 * Turns a millisecond count into a clock string, truncated to whole seconds: 3999 ms gives "0:03".
 * Locale.US keeps the digits ASCII.
 */
package lex.tamilmusic.biz;

import java.util.Locale;

public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss" below an hour ("0:00", "3:07"), "h:mm:ss" from an hour on ("1:00:00").
	 */
	public static String format(final int milliseconds) {
		final int seconds = milliseconds / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			// 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
