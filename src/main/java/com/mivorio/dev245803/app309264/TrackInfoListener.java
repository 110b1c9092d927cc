package com.mivorio.dev245803.app309264;

/** Receives the tags read by AssetInfoTask or RemoteInfoTask; null when they could not be read. */
public interface TrackInfoListener {
	/**
	 * Called on the main thread once per lookup that is not cancelled.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
