/*
 * Each entry goes out as URI, path, cached flag, progress and state name after a leading entry
 * count, the order AudioCacheLoader reads back.
 */
package com.mivorio.dev245803.app309264;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to the file FILENAME in the app's files folder and
 * broadcasts SAVED, or ERROR when it cannot, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev245803.app309264.extra.AUDIO_CACHE");

		boolean saved;
		try {
			final DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(getFilesDir(), filename)));
			try {
				// Holds the map's own lock, which its synchronized setters use, so no entry
				// changes while the records are written.
				synchronized (map) {
					out.writeInt(map.entries.size());
					for (String uri : map.entries.keySet()) {
						final CacheItem item = map.entries.get(uri);
						out.writeUTF(uri);
						out.writeUTF(item.path);
						out.writeBoolean(item.cached);
						out.writeInt(item.progress);
						// The state is stored by name for CacheState.valueOf in the loader;
						// renaming a constant makes older files load as ERROR.
						out.writeUTF(item.state.name());
					}
				}
			}
			finally {
				out.close();
			}
			// Reached only after close succeeds, so a failed final write still reports ERROR.
			saved = true;
		}
		catch (IOException e) {
			saved = false;
		}

		final Intent broadcast = new Intent(saved ? "com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.SAVED"
				: "com.mivorio.dev245803.app309264.AudioCacheSaver.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app309264.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
