/*
 * Runs playlist work one request at a time on the background queue of an IntentService: LOAD reads
 * a saved playlist file unless it is too old, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes a playlist to a file. CANCEL is handled on the main
 * thread in onStartCommand, which marks the volatile loader, builder and cancelled fields that the
 * worker checks after its steps. Status goes through setStatus into a field and into private
 * shared preferences, where the static query helpers read it. Outcomes go out as broadcasts, and a
 * successfully loaded or expanded playlist is kept in a static field for later EXPAND and SAVE
 * requests.
 */
package com.mivorio.dev245803.app309264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio47177_PlaylistManager extends IntentService {

	/**
	 * Loader of the current load or save; the worker writes it and onStartCommand and onDestroy
	 * read it on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Builder of the latest EXPAND; it is kept afterwards, so a later LOAD also checks it for
	 * cancellation.
	 */
	private volatile Playlist.PlaylistBuilder builder = null;
	/**
	 * Raised by a CANCEL intent and never reset, so later LOAD and EXPAND requests on this
	 * instance end as cancelled at their cancellation check.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last status in memory, used for broadcast extras and by onDestroy; the static helpers read
	 * the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives the service instance and is shared with the static
	 * accessors; successful LOAD and EXPAND requests replace it.
	 */
	private static Playlist currentPlaylist = null;

	public Radio47177_PlaylistManager() {
		super("Radio47177_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not interrupted, as savePlaylist reuses the loader field; only a
		// pending or running load gets marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel the running load
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called on the main thread before queuing, so a CANCEL can interrupt work that
		// onHandleIntent is still doing; the intent is still passed on and later ignored by
		// onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME");
				// One day, 86,400,000 ms, when the extra is absent; zero or less disables the age
				// check.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation may show up in the flag, the loader state or a builder kept
					// from an earlier EXPAND, so all three are tested.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// The file was stale, missing or unreadable; STATUS carries the reason
						// left by loadPlaylist, for example NOT_FOUND.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						// broadcast
						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast, so receivers
							// that call getCurrentPlaylist get the loaded one.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist left by LOAD or setCurrentPlaylist; without one it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.getId();
					// Ids default to 0 when absent; each must name a string-array resource, and
					// the four arrays go to addTracks in this order.
					final int fileResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME");
					// Saving is off for an empty filename; a null filename still lets it run, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the id, title and metadata of the current playlist
							// and appends tracks from the four arrays.
							builder = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getTitle());
							if (builder != null) {
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = builder.setDescription(playlist.getDescription()).setImage(playlist.getImage()).setAuthor(playlist.getAuthor()).setDate(playlist.getDate())
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						} else {
							playlist = null;
						}
					}
					// A CANCEL during the build is caught here via the builder, since the flag was
					// tested only before building.
					if ((builder != null) && builder.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// broadcast
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the EXPANDED
							// broadcast, and the save, if requested, follows that broadcast.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; savePlaylist turns a missing playlist or filename
				// into ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Yields the playlist only if the file opens and is recent enough; otherwise null, with the
	 * reason left in status, such as STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		long currentTimeMillis;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before opening, so opening time does not count toward the
				// file's age.
				currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMilliSecs = currentTimeMillis - loader.lastModified;
					// Example with the default: a file modified 25 hours ago is 90,000,000 ms old,
					// over the 86,400,000 limit, so it is STALE and not read; a negative age, from
					// a future modification time, is stale as well.
					if ((maxAgeMillisecs > 0) && ((fileAgeMilliSecs < 0) || (fileAgeMilliSecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass;
				// otherwise a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Writes through a loader wrapped around the playlist; a null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error tail that all failed paths reach.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is current before the caller broadcasts
	 * anything.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf only accepts constant names, which is
	 * what setStatus writes.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the current status, so callers set the final status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

}
