package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one station, with the track the player is on and how it moves from one track to
 * the next. Built by PlaylistBuilder, saved and read as JSON by PlaylistLoader.
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum BuildMode {
		AUTOMATIC
	}

	/** MANUAL: the listener asked for another track. AUTOMATIC: the current track has ended. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	private final String id;
	private final String title;
	private final String description;
	private final String image;
	private final String author;
	private final String date;
	private final String owner;
	private final List<AudioItem> items;
	/**
	 * -1 means no current track; getCurrentItem and isCurrentIndex check the index before using
	 * it.
	 */
	private int currentIndex = -1;
	private AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private PlaylistMode playlistMode;
	private RepeatMode repeatMode;
	/** Under SHUFFLE: the tracks played in this round, in order; the last one is the current track. */
	private final List<Integer> shuffled = new ArrayList<Integer>();
	private final Random random = new Random();

	private Playlist(String id, String title, String description, String image, String author, String date,
			String owner, List<AudioItem> items, PlaylistMode playlistMode, RepeatMode repeatMode) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.image = image;
		this.author = author;
		this.date = date;
		this.owner = owner;
		this.items = items;
		this.playlistMode = playlistMode;
		this.repeatMode = repeatMode;
	}

	/**
	 * Nothing in the app says what this prepares, so it does nothing.
	 */
	public static void prepare() {
	}

	/**
	 * True when a track of the station arrays is a playlist link, which only expansion can turn
	 * into playable streams.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			// types must hold at least as many entries as files.
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLS) {
				return true;
			}
		}
		return false;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getAuthor() {
		return author;
	}

	public String getDate() {
		return date;
	}

	/** The asset folder of the tracks: the path given to setPath up to its last '/'. */
	public String getFolder() {
		// Example: "radio/stations.json" gives "radio"; an id without '/' gives "".
		final int slash = id.lastIndexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		// Unlike getItem, no bounds check: an invalid index throws.
		return items.get(index).getUri();
	}

	/** The index of the first item that is the same track, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the first item with this address, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not checked: -1 or an out-of-range index leaves no current track.
		currentIndex = index;
	}

	/** The current item, or null when there is no current track. */
	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioService.PlaybackState getPlaybackState() {
		return playbackState;
	}

	public void setPlaybackState(AudioService.PlaybackState state) {
		playbackState = state;
	}

	public PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	public void setPlaylistMode(PlaylistMode mode) {
		if (mode != playlistMode) {
			// Changing the mode starts a new round, so an old round's history cannot steer
			// previous().
			shuffled.clear();
		}
		playlistMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	/**
	 * Moves to the next track; where there is none, the playlist is left with no current track
	 * (-1), which ends playback. When a track ends (not MANUAL) under ONE_TRACK, the same track is
	 * next. SEQUENTIAL goes to the following index; past the last one it starts again at 0 under
	 * ALL_TRACKS. SHUFFLE picks at random a track not yet played in this round; when all have
	 * been played, ALL_TRACKS starts a new round at once and the others end the round.
	 */
	public void next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return;
		}
		// Only an ended track repeats under ONE_TRACK; a manual next still moves on, and with no
		// current track both start normally.
		if (mode != AdvanceMode.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		if (playlistMode == PlaylistMode.SHUFFLE) {
			// A track chosen from the list, not by next, joins the round here so it is not picked
			// again.
			if (isValidIndex(currentIndex) && !shuffled.contains(currentIndex)) {
				shuffled.add(currentIndex);
			}
			List<Integer> left = unplayed();
			// Example: 3 tracks all played; ALL_TRACKS clears the round and picks from all 3
			// again, which may repeat the track that just ended.
			if (left.isEmpty()) {
				shuffled.clear();
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					currentIndex = -1;
					return;
				}
				left = unplayed();
			}
			// Uniform over the unplayed tracks.
			currentIndex = left.get(random.nextInt(left.size()));
			shuffled.add(currentIndex);
			return;
		}
		// From -1 (no current track) this starts at 0.
		int index = currentIndex + 1;
		if (index >= items.size()) {
			index = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		currentIndex = index;
	}

	/**
	 * Moves to the previous track. SEQUENTIAL goes to the index before; from the first track (or
	 * none) it goes to the last under ALL_TRACKS and to the first otherwise. SHUFFLE goes back
	 * through the tracks played in this round, and stays at the first of them.
	 */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		if (playlistMode == PlaylistMode.SHUFFLE) {
			final int last = shuffled.size() - 1;
			// Needs two entries to step back. Example: round [2, 0, 4] at 4 becomes [2, 0] at 0,
			// so next() may pick 4 again.
			if (last > 0 && shuffled.get(last) == currentIndex) {
				shuffled.remove(last);
				currentIndex = shuffled.get(last - 1);
			} else if (last >= 0 && shuffled.get(last) != currentIndex) {
				// A track picked from the list: back to the last one the round played.
				currentIndex = shuffled.get(last);
			}
			// A round of one entry that is the current track, or an empty round, leaves the
			// current track as it is.
			return;
		}
		// From the first track or from none (-1): ALL_TRACKS wraps to the last, otherwise it stays
		// at 0.
		if (currentIndex > 0) {
			currentIndex--;
		} else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	private List<Integer> unplayed() {
		final List<Integer> left = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (!shuffled.contains(i)) {
				left.add(i);
			}
		}
		return left;
	}

	/** The same playlist: the same id, whatever its items. */
	public boolean isSamePlaylist(Playlist other) {
		// Compares ids only, so two loads of the same station count as the same playlist.
		return other != null && id.equals(other.id);
	}

	/** This very object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same playlist with the same tracks in the same order. */
	public boolean isEquivalentTo(Playlist other) {
		if (!isSamePlaylist(other) || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a playlist from the station arrays. The (id, title) form is the playlist managers':
	 * addTracks there expands every playlist link over HTTP on the manager's worker thread, and
	 * cancel() stops it between tracks.
	 */
	public static class PlaylistBuilder {
		/**
		 * volatile: cancel() is called from another thread while addTracks loops on the worker
		 * thread.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private String id = "";
		private String title = "";
		private String description = "";
		private String image = "";
		private String author = "";
		private String date = "";
		private String owner = "";
		private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		private RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/** The screens' form: they name the playlist with setPath. */
		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** The path is the playlist's id; its folder part is the asset folder. */
		public PlaylistBuilder setPath(String path) {
			id = path;
			return this;
		}

		/** Adds the tracks of the station arrays as they are, without expanding anything. */
		public PlaylistBuilder setResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				// Each array needs at least files.length entries; artist, album and year are left
				// empty.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", AudioItem.TrackType.parse(types[i])));
			}
			return this;
		}

		public PlaylistBuilder setOwner(String owner) {
			this.owner = owner;
			return this;
		}

		public PlaylistBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public PlaylistBuilder setImage(String image) {
			this.image = image;
			return this;
		}

		public PlaylistBuilder setAuthor(String author) {
			this.author = author;
			return this;
		}

		public PlaylistBuilder setDate(String date) {
			this.date = date;
			return this;
		}

		/** AUTOMATIC is the only mode (the tracks are taken as given), so there is nothing to choose. */
		public PlaylistBuilder setBuildMode(BuildMode buildMode) {
			return this;
		}

		public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
			this.playlistMode = playlistMode;
			return this;
		}

		public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
			this.repeatMode = repeatMode;
			return this;
		}

		/**
		 * Adds the tracks, fetching each playlist link (type "pls") over HTTP and adding the
		 * File/Title entries it lists as streams (a missing Title takes the track's title); other
		 * tracks are added as they are. Blocks on the network, so it runs on a worker thread. A
		 * cancel stops it before the next track; a link that cannot be fetched makes it fail, and
		 * build then returns null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only the first call moves PENDING to RUNNING; after a cancel or a failure the loop
			// adds nothing.
			if (state == PlaylistLoader.LoaderState.PENDING) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			// The state is read before each track, so a cancel takes effect between tracks; a link
			// being fetched still finishes.
			for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
				if (type == AudioItem.TrackType.PLS) {
					try {
						for (String[] entry : fetchPls(files[i])) {
							// Example: with Title1 missing or empty, the entry of File1 takes
							// titles[i].
							final String entryTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : titles[i];
							items.add(new AudioItem(entry[0], entryTitle, descriptions[i], "", "", "", AudioItem.TrackType.STREAM));
						}
					} catch (IOException e) {
						e.printStackTrace();
						// FAILED also ends the loop, which runs only while RUNNING; a cancel that
						// came first is kept.
						if (state == PlaylistLoader.LoaderState.RUNNING) {
							state = PlaylistLoader.LoaderState.FAILED;
						}
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
				}
			}
			return this;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * The playlist, or null when a playlist link failed. A cancelled builder still returns
		 * what it has; the caller asks isCancelled first.
		 */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			// CANCELLED and FINISHED are kept as they are.
			if (state == PlaylistLoader.LoaderState.PENDING || state == PlaylistLoader.LoaderState.RUNNING) {
				state = PlaylistLoader.LoaderState.FINISHED;
			}
			// The items are copied, so later addTracks calls do not change a playlist already
			// built.
			return new Playlist(id, title, description, image, author, date, owner,
					new ArrayList<AudioItem>(items), playlistMode, repeatMode);
		}

		private static List<String[]> fetchPls(String link) throws IOException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
			// 15 s each to connect and to read; a timeout is an IOException and fails the build.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				final int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + link);
				}
				final InputStream in = connection.getInputStream();
				try {
					return parsePls(new InputStreamReader(in, StandardCharsets.UTF_8));
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * Reads the FileN/TitleN entries of a .pls file, in the order of N, as {file, title or
		 * null}. Keys are matched without regard to case; other lines are skipped.
		 */
		static List<String[]> parsePls(Reader reader) throws IOException {
			// A TreeMap orders entries by N as a number, so File10 follows File2, not File1.
			final TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			final BufferedReader lines = new BufferedReader(reader);
			String line;
			while ((line = lines.readLine()) != null) {
				final int equals = line.indexOf('=');
				if (equals < 0) {
					continue;
				}
				// Locale.US keeps lower-casing stable; under a Turkish locale "FILE" and "TITLE"
				// would not map to "file" and "title".
				final String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
				final String value = line.substring(equals + 1).trim();
				final int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
				final String number = field == 0 ? key.substring(4) : field == 1 ? key.substring(5) : "";
				// Also skips "File" with no number and keys such as "FileX".
				if (field < 0 || !number.matches("[0-9]+")) {
					continue;
				}
				final Integer n = Integer.valueOf(number);
				// Keys with the same N, such as File1 and File01, share one entry; the later line
				// wins.
				String[] entry = entries.get(n);
				if (entry == null) {
					entry = new String[2];
					entries.put(n, entry);
				}
				entry[field] = value;
			}
			final List<String[]> result = new ArrayList<String[]>();
			for (Map.Entry<Integer, String[]> e : entries.entrySet()) {
				// A Title with no File of the same N is dropped.
				if (e.getValue()[0] != null) {
					result.add(e.getValue());
				}
			}
			return result;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files dir, and reads it back. The managers read
	 * state and lastModified directly, and set state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		/**
		 * volatile: the managers read it and set CANCELLED from other threads.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the opened or saved file was last written, in ms since the epoch. */
		public volatile long lastModified;
		private final Playlist playlist;
		private String filename;

		/** A loader for reading, with open and readPlaylist. */
		public PlaylistLoader() {
			this(null);
		}

		/** A loader for saving this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Finds the file and records when it was last written. Throws FileNotFoundException when
		 * there is no such file. Does nothing once cancelled.
		 */
		public void open(Context context, String filename) throws IOException {
			// Once cancelled, nothing is read and lastModified keeps its old value.
			if (!setState(LoaderState.RUNNING)) {
				return;
			}
			final File file = new File(context.getFilesDir(), filename);
			// Also fails for a directory of that name.
			if (!file.isFile()) {
				setState(LoaderState.FAILED);
				throw new FileNotFoundException(file.getPath());
			}
			// readPlaylist opens this name, so open must have succeeded first.
			this.filename = filename;
			lastModified = file.lastModified();
		}

		/** Reads the opened file; null when cancelled. */
		public Playlist readPlaylist(Context context) throws IOException {
			if (isCancelled()) {
				return null;
			}
			try {
				final InputStream in = context.openFileInput(filename);
				final String text;
				try {
					text = readAll(in);
				} finally {
					in.close();
				}
				final Playlist read = fromJson(new JSONObject(text));
				// A cancel that comes during the read discards the playlist read.
				return setState(LoaderState.FINISHED) ? read : null;
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: a mode or track type that the enums do not name.
				setState(LoaderState.FAILED);
				throw new IOException("Not a playlist: " + filename, e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** Writes the playlist given to the constructor to the file, replacing it. */
		public void save(Context context, String filename) throws IOException {
			// Unlike open, save goes on when cancelled: the file is still written and the state
			// stays CANCELLED.
			setState(LoaderState.RUNNING);
			try {
				final byte[] bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces any file of that name, readable only by this app.
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				// Read back from the file so it matches what open records for the same file.
				lastModified = new File(context.getFilesDir(), filename).lastModified();
				setState(LoaderState.FINISHED);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Cannot write the playlist " + playlist.getId(), e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/** Moves to the new state unless cancelled; returns false when cancelled. */
		private boolean setState(LoaderState newState) {
			if (state == LoaderState.CANCELLED) {
				return false;
			}
			state = newState;
			return true;
		}

		private static String readAll(InputStream in) throws IOException {
			final StringBuilder text = new StringBuilder();
			final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			final char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) > 0) {
				text.append(buffer, 0, n);
			}
			return text.toString();
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			final JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("image", playlist.image);
			json.put("author", playlist.author);
			json.put("date", playlist.date);
			json.put("owner", playlist.owner);
			// Modes and track types are stored by enum name; renaming a constant makes older files
			// fail in readPlaylist.
			json.put("playlistMode", playlist.playlistMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			final JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				final JSONObject jsonItem = new JSONObject();
				jsonItem.put("uri", item.getUri());
				jsonItem.put("title", item.getTitle());
				jsonItem.put("description", item.getDescription());
				jsonItem.put("artist", item.getArtist());
				jsonItem.put("album", item.getAlbum());
				jsonItem.put("year", item.getYear());
				jsonItem.put("type", item.getType().name());
				items.put(jsonItem);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// Every key is required: getString throws JSONException on a missing key, which
			// readPlaylist turns into an IOException. The current index and playback state are not
			// saved, so a read playlist starts at -1 and Stopped.
			final JSONArray jsonItems = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < jsonItems.length(); i++) {
				final JSONObject item = jsonItems.getJSONObject(i);
				items.add(new AudioItem(item.getString("uri"), item.getString("title"), item.getString("description"),
						item.getString("artist"), item.getString("album"), item.getString("year"),
						AudioItem.TrackType.valueOf(item.getString("type"))));
			}
			return new Playlist(json.getString("id"), json.getString("title"), json.getString("description"),
					json.getString("image"), json.getString("author"), json.getString("date"), json.getString("owner"),
					items, PlaylistMode.valueOf(json.getString("playlistMode")), RepeatMode.valueOf(json.getString("repeatMode")));
		}
	}
}
