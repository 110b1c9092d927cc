package com.mivorio.dev245803.app309264;

import com.mivorio.dev245803.app309264.CacheItem.CacheState;

/**
 * The audio cache as its users see it: one CacheItem per URI, found by the URI. AudioCacheMap
 * holds the entries; AudioCacheService hands these calls on to the map it has loaded.
 */
public interface AudioCacheStore {

	/**
	 * Told of every change of an entry's state.
	 */
	interface StatusListener {
		/**
		 * AudioCacheMap calls this outside its lock, on the thread that set the state, and only
		 * when the state differs from the old one.
		 */
		void onStatusChanged(String uri, CacheState status);
	}

	String getCacheDirectory();

	/**
	 * The entry for the URI, or CacheItem.empty() when the URI is not known.
	 */
	CacheItem getItem(String uri);

	boolean isKnown(String uri);

	boolean isCached(String uri);

	/**
	 * The setters add an entry for an unknown URI, so isKnown is true after any of them.
	 */
	void setCachedFlag(String uri, boolean cached);

	void setProgress(String uri, int progress);

	CacheState getStatus(String uri);

	void setStatus(String uri, CacheState status);

	void setProgressStatus(String uri, int progress, CacheState status);

	void setPath(String uri, String path);

	String getPath(String uri);

	/**
	 * Where FileDownloader writes the download of the URI until it is complete.
	 */
	String getTempPath(String uri);

	/**
	 * A file name in the cache directory for the download of the URI.
	 */
	String createPath(String uri);

	void setStatusListener(StatusListener listener);
}
