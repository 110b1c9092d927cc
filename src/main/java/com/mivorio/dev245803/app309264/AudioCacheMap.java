package com.mivorio.dev245803.app309264;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev245803.app309264.CacheItem.CacheState;

import java.util.LinkedHashMap;

/**
 * The entries of the audio cache, by URI. It goes to AudioCacheSaver and comes back from
 * AudioCacheLoader inside intents, so it is Parcelable; the listener is not part of it.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * Stands for "no cache loaded"; nothing is stored in it.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Guarded by this map's lock, which AudioCacheSaver also takes while it writes. Insertion
	 * order is kept, so saves and parcels write entries in the order they were first added.
	 */
	final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	/**
	 * The app's folder on the external storage (the one Context.getExternalCacheDir names), found
	 * without a Context.
	 */
	@Override
	public String getCacheDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.mivorio.dev245803.app309264/cache";
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		final CacheItem item = entries.get(uri);
		// A fresh item that is not stored, so changing it changes nothing; only the setters add
		// entries.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean isKnown(String uri) {
		return entries.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	/**
	 * The setters add an entry for a URI that is not known yet.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = entries.get(uri);
		if (item == null) {
			item = new CacheItem();
			entries.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized void setCachedFlag(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		// The listener is told outside the lock, and only when the state really changed, so
		// setting the same state again is silent.
		final boolean changed;
		synchronized (this) {
			final CacheItem item = entry(uri);
			changed = item.state != status;
			item.state = status;
		}
		if (changed && listener != null)
			listener.onStatusChanged(uri, status);
	}

	@Override
	public void setProgressStatus(String uri, int progress, CacheState status) {
		// Progress is stored first under the lock; setStatus then takes the lock again and tells
		// the listener outside it.
		synchronized (this) {
			entry(uri).progress = progress;
		}
		setStatus(uri, status);
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	/**
	 * FileDownloader writes to the target path with ".tmp" added until the download is complete.
	 */
	@Override
	public synchronized String getTempPath(String uri) {
		final String path = getPath(uri);
		// An unknown URI has an empty path and gets "" here, not ".tmp".
		return (path.length() > 0) ? path + ".tmp" : "";
	}

	/**
	 * The URI's hash keeps two URIs that end in the same name apart; the last segment of the URI
	 * keeps the file's name and extension recognisable.
	 */
	@Override
	public String createPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1);
		final int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode())
				+ (name.length() > 0 ? "_" + name : "");
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// The fields go in the order that CREATOR reads them; cached is stored as 1 or 0.
		out.writeInt(entries.size());
		for (String uri : entries.keySet()) {
			final CacheItem item = entries.get(uri);
			out.writeString(uri);
			out.writeString(item.path);
			out.writeInt(item.cached ? 1 : 0);
			out.writeInt(item.progress);
			out.writeString(item.state.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			final AudioCacheMap map = new AudioCacheMap();
			final int count = in.readInt();
			for (int i = 0; i < count; ++i) {
				final CacheItem item = new CacheItem();
				final String uri = in.readString();
				item.path = in.readString();
				item.cached = in.readInt() != 0;
				item.progress = in.readInt();
				// A state name that CacheState does not have throws IllegalArgumentException.
				item.state = CacheState.valueOf(in.readString());
				map.entries.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
