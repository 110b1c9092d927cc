package com.mivorio.dev245803.app309264;

import android.content.Context;

/**
 * The playback preferences the screens read when they start.
 */
public final class PodcastPreferences {
	/**
	 * Holds only static methods; the private constructor keeps it from being made.
	 */
	private PodcastPreferences() {
	}
	
	/**
	 * STREAM is the only player type there is, so no setting chooses it.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
