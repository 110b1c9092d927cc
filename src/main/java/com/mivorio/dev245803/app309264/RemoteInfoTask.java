package com.mivorio.dev245803.app309264;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URI; the listener gets null when it cannot. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	public RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that accepts a network URI.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// unreachable, or not an audio file the retriever can read
			return null;
		} finally {
			try {
				// A failed release is ignored; the tags, or null, are already decided.
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		// Runs on the main thread, and is not called at all when the task was cancelled.
		listener.onTrackInfo(trackInfo);
	}
}
