package com.mivorio.dev245803.app309264;

/**
 * One entry of the audio cache: where the download of a URI is kept, whether it is complete,
 * how far it got and what is happening to it now. AudioCacheMap owns and changes the entries.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Starts empty rather than null: getTempPath takes its length and AudioCacheSaver writes it
	 * with writeUTF.
	 */
	String path = "";
	boolean cached;
	int progress;
	CacheState state = CacheState.NONE;

	/**
	 * An entry for a URI the cache does not know: no path, not cached, state NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isCached() {
		return cached;
	}

	public CacheState getState() {
		return state;
	}
}
