package com.mivorio.dev245803.app309264;

import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev245803.app309264.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the file FILENAME that AudioCacheSaver wrote in the app's files folder and broadcasts
 * LOADED with the map in AUDIO_CACHE, or ERROR when the file cannot be read, with FILENAME. A file
 * that was never saved loads as an empty map, so a new cache file can start.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");

		final File file = new File(getFilesDir(), filename);
		AudioCacheMap map = new AudioCacheMap();
		if (file.exists()) {
			try {
				final DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					// The layout must match AudioCacheSaver field for field: an int count, then
					// for each entry the URI, path, cached flag, progress and state name.
					final int count = in.readInt();
					for (int i = 0; i < count; ++i) {
						final String uri = in.readUTF();
						final CacheItem item = new CacheItem();
						item.path = in.readUTF();
						item.cached = in.readBoolean();
						item.progress = in.readInt();
						// A state name that CacheState no longer has throws
						// IllegalArgumentException, which fails the whole load rather than just
						// this entry.
						item.state = CacheState.valueOf(in.readUTF());
						map.entries.put(uri, item);
					}
				}
				finally {
					in.close();
				}
			}
			catch (IOException | IllegalArgumentException e) {
				// Not a file AudioCacheSaver wrote, or cut short.
				map = null;
			}
		}

		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app309264.extra.FILENAME", filename);
		// Null only after a failed read; a missing file still counts as LOADED.
		if (map != null) {
			broadcast.setAction("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.mivorio.dev245803.app309264.extra.AUDIO_CACHE", map);
		}
		else {
			broadcast.setAction("com.mivorio.dev245803.app309264.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
