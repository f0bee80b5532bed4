/*
 * Turns a millisecond count into a clock string, truncating to whole seconds.
 */
package com.sellerex.hakiba;

import java.util.Locale;

/** Formats track times. */
public final class TimeFormat {
	private TimeFormat() {
	}

	/** "m:ss", or "h:mm:ss" from an hour on; a negative time (unknown) gives "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			// 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, giving "1:02:05"; 59999 ms
			// truncates to "0:59".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
