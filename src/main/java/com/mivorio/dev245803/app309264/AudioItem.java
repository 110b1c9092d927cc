package com.mivorio.dev245803.app309264;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, because it travels in intents and in the saved instance
 * state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track. In the station arrays a type is written as the lower-case name, for
	 * example "stream" or "pls".
	 */
	public enum TrackType {
		/** A file in the app's assets, under the playlist's folder. */
		ASSET,
		/** A remote file of known length, which the cache can download. */
		FILE,
		/** A live stream. */
		STREAM,
		/** A link to a .pls playlist, which expansion replaces by the streams it lists. */
		PLS;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/** Reads a type as the station arrays write it. */
		static TrackType parse(String name) {
			// Locale.US keeps the upper-casing the same everywhere; under Turkish rules "file"
			// would become "FİLE" and match no constant. An unknown name throws
			// IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private final String uri;
	private final String title;
	private final String description;
	private final String artist;
	private final String album;
	private final String year;
	private final TrackType type;

	public AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.type = type;
	}

	/** The item that stands for "no track": it is the same as no track of a playlist. */
	public static AudioItem empty() {
		// Empty strings rather than null, so text taken from it is never null; its type is FILE.
		return new AudioItem("", "", "", "", "", "", TrackType.FILE);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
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

	public TrackType getType() {
		return type;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Only a remote file can be downloaded to the cache; a stream never ends. */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/** The address is worth sharing when others can open it, that is for everything but an asset. */
	public boolean shouldShareUri() {
		return type != TrackType.ASSET;
	}

	/** The same track: same address and same title. */
	public boolean isSameAs(AudioItem other) {
		// Description, artist, album, year and type take no part: two items that differ only in
		// those are the same.
		return other != null && equal(uri, other.uri) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls are the same; a null and an item never are.
		return a == null ? b == null : a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// CREATOR reads these back in exactly this order; the type travels by its name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the reads follow the constructor's
			// parameter order.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
