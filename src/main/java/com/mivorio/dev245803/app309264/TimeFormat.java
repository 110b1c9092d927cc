package com.mivorio.dev245803.app309264;

/**
 * Formats a playback position for the time label.
 */
public final class TimeFormat {
	private TimeFormat() {
	}
	
	/**
	 * Milliseconds as minutes and two-digit seconds, for example 65,000 as "1:05". Minutes are not
	 * wrapped into hours, so an hour and a half reads "90:00".
	 */
	public static String format(int ms) {
		// Integer division drops the milliseconds, so 65,999 ms also reads "1:05".
		int seconds = ms / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
