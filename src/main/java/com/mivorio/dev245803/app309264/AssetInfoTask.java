package com.mivorio.dev245803.app309264;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file; the listener gets null when the file cannot be read. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read; the finally block closes it whether or not the tags
		// could be read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick this asset's bytes out of the file that the descriptor
			// opens.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// not an audio file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
			}
			try {
				file.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
