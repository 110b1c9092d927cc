/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the work from
 * the intent's action string and reporting each outcome as a broadcast. The playlist in use sits
 * in a static field shared by every caller: LOAD and EXPAND replace it on success, EXPAND and SAVE
 * read it, so EXPAND needs an earlier LOAD or setCurrentPlaylist. Each status change is also
 * written to SharedPreferences, which lets other components poll it through the static getStatus
 * helpers. onStartCommand runs on the main thread and can cancel work in flight by flagging the
 * loader and builder, which onHandleIntent checks once that work returns.
 */
package com.mivorio.dev245803.app309264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio47174_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; written by successful LOAD and EXPAND and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread; savePlaylist also replaces the loader with one built for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the persisted status; broadcasts take their STATUS extra from it, so it
	 * must be set before a broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist) {
		Radio47174_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio47174_PlaylistManager() {
		super("Radio47174_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader left over from a save is not cancelled while the status is SAVING, so a write
		// in progress is allowed to finish; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && "com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still handed to super and so reaches onHandleIntent, where it
		// matches no action and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME");
				// Default age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the null test, so a load cancelled late
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// Reached when the load returned nothing without being cancelled; the
						// status extra then carries whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToBeExpanded = currentPlaylist;
				if (playlistToBeExpanded != null) {
					final String playlistToBeExpandedId = playlistToBeExpanded.getId();
					// The four arrays are read in full and handed to addTracks together, one entry
					// per track from each.
					final int filesResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since only the empty string is rejected;
					// savePlaylist then refuses it and reports ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion began stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.getId());
						return;
					} else {
						if (playlistToBeExpanded != null) {

							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistBuilder(playlistToBeExpanded.getId(), playlistToBeExpanded.getTitle());

								if (playlistExpander != null) {
									final String[] filesString = resources.getStringArray(filesResId);
									final String[] titlesString = resources.getStringArray(titlesResId);
									final String[] descriptionsString = resources.getStringArray(descriptionsResId);
									final String[] trackTypesString = resources.getStringArray(trackTypesResId);

									playlist = playlistExpander.setDescription(playlistToBeExpanded.getDescription()).setImage(playlistToBeExpanded.getImage())
											.setAuthor(playlistToBeExpanded.getAuthor()).setDate(playlistToBeExpanded.getDate()).addTracks(filesString, titlesString, descriptionsString, trackTypesString)
											.build();
								}
							}
						}
					}

					// Catches a cancel that the main thread delivered through the builder while
					// build was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpandedId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								playlistExpandedIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
								sendBroadcast(playlistExpandedIntent);
							}

							// Saving comes after the EXPANDED broadcast, so listeners hear of the
							// expansion before the status moves on to SAVING or SAVED.
							if (savePlaylistAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistToBeExpandedId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Opens the file first only to learn its modification time, and reads it only when it is
	 * fresh. Example: with the one-day limit of 86,400,000 ms and a file modified 90,000,000 ms
	 * ago, fileAge exceeds the limit, the status becomes STALE and null is returned. A negative
	 * age, meaning a modification time in the future, is also treated as stale, and a limit of
	 * zero or less turns the age check off. A load that is cancelled without failing leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long filelastmodified = playlistLoader.lastModified;
					final long fileAge = currentTimeMillis - filelastmodified;
					if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only a successful write returns early. Bad input and a failed write both fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loading loader, so during a save onDestroy sees this one and, because
			// of the SAVING status, leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	/**
	 * commit writes synchronously, which is acceptable here because every caller runs on the
	 * worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences mPrefs = getSharedPreferences("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager", Context.MODE_PRIVATE);
		if (mPrefs != null) {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Stored values come only from setStatus
	 * through name(), so valueOf gets back a constant that exists.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences mPrefs = context.getSharedPreferences("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager", Context.MODE_PRIVATE);
		if (mPrefs != null && mPrefs.contains("STATUS")) {
			final String statusName = mPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusName);
		}
		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Filename and playlist id are added only when they are non-null, so receivers must allow for
	 * either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
}
