package com.mivorio.dev245803.app309264;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file does not have is null. */
public class TrackInfo {

	private final String artist;
	private final String album;
	private final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags from a retriever whose data source is set. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		// extractMetadata gives null for a missing tag. The year stays the text the file holds and
		// is not parsed.
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
