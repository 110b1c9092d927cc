/*
 * Shows a list of radio tracks from a playlist and drives an AudioService from it, reflecting that
 * service's state back onto the screen. onCreate either builds the playlist straight from resource
 * arrays or asks Radio47174_PlaylistManager to load or expand it; the manager's broadcasts reach
 * PlaylistManagerReceiver, which swaps the result into the list adapter and the service. onStart
 * binds the service and registers three receivers, and onStop unbinds and unregisters them, so
 * service-driven updates only happen between those two calls. Playback commands go to the service
 * as intents through startService, while serviceConnection and AudioServiceReceiver update the
 * title, elapsed time, seek bar and play/pause buttons. A long-press menu and two dialogs fetch
 * and show per-track info, and the dialog state is kept in the instance Bundle across recreation.
 */
package com.mivorio.dev245803.app309264;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Extends SherlockListActivity, so getListView and getListAdapter come from the list activity.
 * Implements View.OnClickListener so every control button inflated into the controls stub routes
 * to the single onClick below, which dispatches on the view id.
 */
public class Radio47174 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Group ids for long-press menu items. onContextItemSelected switches on the group to choose
	 * the action, while the item id carries the row position, so the values only need to differ
	 * from each other and from the cache groups below.
	 */
	private static final int
		REMOVE_RINGTONE_MENU_GROUP = 1,
		REMOVE_NOTIFICATION_MENU_GROUP = 2,
		REMOVE_ALARM_MENU_GROUP = 3,
		REMOVE_SHARE_MENU_GROUP = 4,
		REMOVE_TRACK_INFO_MENU_GROUP = 6;
	
	/**
	 * Context menu groups for download and cache actions, each handled by its own case in
	 * onContextItemSelected; they share the same row-position-as-item-id scheme as the groups
	 * above.
	 */
	private static final int
		REMOVE_DOWNLOAD_MENU_GROUP = 11,
		REMOVE_DOWNLOAD_ONLY_MENU_GROUP = 12,
		REMOVE_CANCEL_DOWNLOAD_MENU_GROUP = 13,
		REMOVE_PLAY_CACHED_MENU_GROUP = 14,
		REMOVE_PLAY_CACHING_MENU_GROUP = 15,
		REMOVE_PAUSE_CACHING_MENU_GROUP = 16,
		REMOVE_STOP_CACHING_MENU_GROUP = 17,
		REMOVE_RESET_CACHING_MENU_GROUP = 18,
		REMOVE_DELETE_CACHING_MENU_GROUP = 19;
	
	/**
	 * PLAYLIST_NAME is the path given to every playlist builder here, PLAYLIST_FILENAME is the
	 * file name sent to the playlist manager for load, expand and save requests, and CACHE_NAME_1
	 * is the cache chosen when the cache service connects.
	 */
	private static final String
		PLAYLIST_NAME = "Radio47174/radio_playlist_309264_245803_47174",
		PLAYLIST_FILENAME = "Radio47174_playlist.json",
		CACHE_NAME_1 = "Radio47174_cache.dat";
	
	/**
	 * Shared preferences file for the repeat and shuffle choices. Scroll position and playback
	 * state go to getPreferences instead, so the two groups live in separate files.
	 */
	private static final String
		PREFERENCES_NAME = "com.mivorio.dev245803.app309264.AudioActivity";
	
	/**
	 * Both keys hold enum name() strings; getPlaylistMode turns the shuffle one back into a
	 * PlaylistMode with valueOf.
	 */
	private static final String
		PREFERENCES_REPEAT_MODE = "REPEAT_MODE",
		PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Keys under getPreferences: the first visible row and its pixel offset, written by
	 * savePlaybackState and read by updateListAdapter, plus the playlist's playback state name and
	 * current index.
	 */
	private static final String
		LIST_SCROLL_INDEX = "listIndex",
		LIST_SCROLL_TOP = "listTop",
		PLAYER_STATE = "playerState",
		CURRENT_TRACK = "currentTrack";
	
	/**
	 * Ringtone kinds passed to SetRingtoneService and to getRingtoneTypeName, which throws for any
	 * value not listed here.
	 */
	private static final int
		RINGTONE = 1,
		NOTIFICATION_SOUND = 2,
		ALARM_SOUND = 4;
	
	/**
	 * Dialog ids for showDialog. GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog
	 * starts the info fetch; DIALOG_TRACK_INFO shows the fetched result.
	 */
	private static final int
		DIALOG_ABOUT = 0,
		DIALOG_TRACK_INFO = 2,
		GETTING_TRACK_INFO = 3;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper once, and onStart and the
	 * share text reuse it.
	 */
	int actionBarTheme = -1;
	
	/**
	 * Inflated body of the info dialog. onPrepareDialog fills its fields and onSaveInstanceState
	 * reads its scroll view, so it must be set before either runs.
	 */
	private View trackInfoView;
	
	/**
	 * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	private TextView trackTitleView;
	
	/**
	 * Info dialog content kept in fields rather than views, so onSaveInstanceState can store it
	 * and onCreate can put it back for the rebuilt dialog after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's scroll view, saved with the dialog and reapplied after
	 * its description text is set.
	 */
	int trackInfoScrollY;
	
	private static boolean sFirstRun = true;
	
	/**
	 * Static, so every instance of the activity shares one icon loader.
	 */
	private static ThemeHelper.IconLoader iconLoader = new ThemeHelper.IconLoader();
	
	/**
	 * The list's playlist. It can be replaced by the manager's loaded or expanded playlist, or by
	 * the service's own playlist when the two are equivalent on connect.
	 */
	private Playlist playlist;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. It stays null until the bind completes,
	 * so each use checks it first.
	 */
	private AudioService audioService;
	
	/**
	 * Added to adapter positions to get playlist indexes. Nothing here assigns it, so it keeps its
	 * default 0 and a row position equals its playlist index.
	 */
	private int listOffset;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Set when the activity is being kept across a configuration change; onPause resets it to
	 * false.
	 */
	private boolean retainingConfig;
	/**
	 * When true, the next adapter update or service connection starts track 0 and then clears it;
	 * onCreate starts it as false.
	 */
	private boolean resumePending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	/**
	 * ListView state captured in onRestoreInstanceState or onSaveInstanceState and applied once in
	 * onResume, then cleared.
	 */
	private Parcelable listState;
	private boolean cacheBound;
	private AudioCacheStore cacheStore;
	/**
	 * True when the track resources describe a playlist that the manager must load or expand,
	 * rather than one built directly from the arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle. It is saved across restarts and compared with the
	 * no_track string when deciding whether to blank the title.
	 */
	private String statusText;
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBinding marks a bindService call still waiting for its callback, serviceBound a live
	 * connection. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Which optional long-press entries appear. onContextItemSelected checks the same flags again
	 * before acting on a selection.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = false;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across restarts.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * shows it as soon as it finds the item.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * True while the info dialog is meant to be up; its OK and cancel handlers clear it, and the
	 * load in onCreate uses it to force a fresh copy.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It survives recreation in the Bundle, so showing the
	 * progress dialog again restarts the fetch for the same track.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Visibility the blink runnable applies next to the elapsed time view; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Main-thread handler used to defer dialog removal and display until onPrepareDialog has
	 * returned.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	/**
	 * Display rotation read at the end of onCreate; stays -1 when no display is available.
	 */
	private int rotation = -1;

	/**
	 * Builds the UI, restores the saved dialog and status state, then either starts an
	 * asynchronous playlist load or expand, or builds the playlist from resources and fills the
	 * list at once. The restore must come before the load decision, because the restored
	 * showingTrackInfo and pendingTrackInfoItem choose the maximum age sent with the load request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// The controls layout is swapped into the stub at runtime; setInflatedId(View.NO_ID)
		// leaves the inflated layout's own root id in place, so the ids looked up below still
		// resolve.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A color string that fails to parse is swallowed, leaving the text color the
					// layout gave it.
					try {
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException ex) {
					}
				}
			}
		}

		// Each button may be absent from the inflated layout, so it is looked up only when not
		// already cached and wired to onClick only when found.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (actionBarTheme == -1) {
			actionBarTheme = ThemeHelper.getActionBarTheme(this);
		}
		
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ThemeHelper.setActionBarLogo(actionBar, false, iconLoader.load(this, "list"));
			ThemeHelper.applyActionBarTheme(this, actionBar, actionBarTheme);
		}
		
		ListView listView = getListView();
		// Enables long-press menus on list rows; onCreateContextMenu builds them.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.setImageResource(backgroundImage, getResources(), R.drawable.radio47174_background_image);
		}
		
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333); // Alpha / Color
		}

		// Reads back the values onSaveInstanceState wrote; the key strings must match the ones
		// used there exactly.
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Pushes the restored title into the view; a null value means no title had been set
			// before.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		resumePending = false;
		
		// While the manager is already loading or expanding, no new request is sent, since its
		// broadcast will deliver the playlist. Expandability is computed here only on a fresh
		// start, because after a restart the saved flag was already restored.
		if (Radio47174_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Radio47174_track_types,
						R.array.Radio47174_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Re-shows the spinner for an expand already in progress. The menu does not exist yet
			// at this point, so showRefreshProgress records the request in progressPending for
			// onCreateOptionsMenu.
			if (Radio47174_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio47174_track_types,
					R.array.Radio47174_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 1 * 24 * 60 * 60 * 1000 = 86,400,000, sent as the
				// maximum age with the load request.
				long maxAgeMillis = 1 * 24 * 60 * 60 * 1000;
				// Load a fresh copy when the track info dialog is being restored.
				if (showingTrackInfo || pendingTrackInfoItem != null) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays with the saved shuffle mode, and repeat always starts OFF regardless of
				// any stored repeat preference.
				playlist = new Playlist.PlaylistBuilder(this)
					.setPath(PLAYLIST_NAME)
					.setResources(this, R.array.Radio47174_track_files, 
							R.array.Radio47174_track_titles, 
							R.array.Radio47174_track_descriptions, 
							R.array.Radio47174_track_types)
					.setBuildMode(Playlist.BuildMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				
				updateListAdapter(listView);
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AnalyticsTracker.onActivityCreate(this);
		ActivityHelper.setup(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	
	/**
	 * Binds the service and registers the three receivers each time the activity becomes visible;
	 * onStop undoes all of it. The null checks stop a receiver from being registered twice if
	 * onStart runs again before onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		AnalyticsTracker.onActivityStart(this);

		ThemeHelper.applyActionBarBackground(getSupportActionBar(), actionBarTheme);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding is raised before bindService so a second onStart, or playTrackAt, before
		// the callback arrives does not bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioServiceIntent = 
				new Intent("com.mivorio.dev245803.app309264.audio.action.START", 
						null, this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the AudioServiceReceiver so we are informed of state changes.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app309264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app309264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app309264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app309264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app309264.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
        	if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, filter);
        	}
        }
        
        // Register the SetRingtoneReceiver so we are informed of state changes.
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app309264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register the PlaylistManagerReceiver so we are informed of state changes.
        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
            }
        }

		// Updates the screen right away when the service is already bound; otherwise it returns at
		// once and onServiceConnected calls it later.
		updateNowPlaying();
	}
	
	/**
	 * When the activity comes back from being stopped, an expandable playlist is refreshed
	 * according to the manager's status: EXPANDED starts a new expand, and SAVED reloads the saved
	 * file with the one-day maximum age. Other statuses leave the current playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			
			AnalyticsTracker.onActivityRestart();
			
			PlaylistStatus status = Radio47174_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1 * 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}
	
	/**
	 * Applies the list state captured before recreation exactly once; clearing it stops a later
	 * resume from jumping back to that old scroll position.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AnalyticsTracker.onActivityResume(this);
	}
	
	@Override
	public void onBackPressed() {
		
		AnalyticsTracker.onActivityBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * Persists scroll position and the current track so updateListAdapter in a later instance can
	 * restore them.
	 */
	@Override
	protected void onPause() {
		
		AnalyticsTracker.onActivityPause(this);
		
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			
		}
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
	 * cache sync, unbinds the service and unregisters every receiver. Each field is cleared after
	 * its teardown step so onStart can redo it cleanly.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio47174_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind from the audio service and unregister our receivers.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
		if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
		if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
		}
		
		// updateNowPlaying writes the title only when trackTitleView is null, so clearing it makes
		// the title refresh after the next start; the seek bar is likewise looked up again later.
		trackTitleView = null;
		seekBar = null;
		
		// Removes the spinner and any pending spinner request so neither reappears on the next
		// menu.
		hideRefreshProgress();
		
		AnalyticsTracker.onActivityStop(this);
	}

	/**
	 * Cancels any running info fetch, stops the blink timer and drops the background image.
	 */
	@Override
	protected void onDestroy() {
		
		AnalyticsTracker.onActivityDestroy(this);
		
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		blinkHelper.stop();

		// Clears both drawable slots before dropping the view reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Records that the activity is being rebuilt for a configuration change before deferring to
	 * the superclass.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores the list state plus everything needed to rebuild the info dialogs; the key names must
	 * match those read in onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Stored only while a fetch is running, so after restoring, a null item means there is no
		// fetch to restart.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog. When the dialog isn't showing nothing is
		// written, and onCreate's default of 0 applies on restore.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * onRestoreInstanceState runs after onStart, so the list state is only captured here and
	 * applied by onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/**
	 * Builds an empty playlist with the current shuffle mode, hands it to the manager through
	 * setCurrentPlaylist, and starts the manager's EXPAND action with the resource array ids so
	 * the manager can fill it and save it afterwards. The result arrives as a PLAYLIST_EXPANDED
	 * broadcast, and the spinner stays up until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio47174_PlaylistManager.class);
		
		// Unlike the builder in onCreate, no resources are set here; the track arrays travel in
		// the intent extras instead.
		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
			.setPath(PLAYLIST_NAME)
			.setBuildMode(Playlist.BuildMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(Playlist.RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		// If the build returns null, an error toast is shown and the list is redrawn with the
		// existing playlist instead of starting the manager.
		if (newPlaylist != null) {
			Radio47174_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio47174_track_files);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio47174_track_titles);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio47174_track_descriptions);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio47174_track_types);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the current playlist into it,
	 * then restores the saved scroll position. When resumePending is set and the service is
	 * connected, playback starts from track 0 if the service is stopped, or paused on a different
	 * playlist.
	 */
	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio47174));
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			// Index and offset come from savePlaybackState; with nothing saved both default to 0,
			// the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(LIST_SCROLL_INDEX, 0);
				int top = prefs.getInt(LIST_SCROLL_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}

			// For example, a service paused on this same playlist gives samePlaylist true, so the
			// paused track is left alone; paused on a different playlist, track 0 starts. The flag
			// is cleared either way.
			if (resumePending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						((audioService.isPaused()) &&
						(!samePlaylist))) {
					playTrackAt(0);
				}
				resumePending = false;
    		}
		}
	}
	
	/**
	 * Selects the position in the local playlist, hands that playlist to the service and starts
	 * the service's play action with the index. If the service isn't bound yet it binds with the
	 * same intent; otherwise it refreshes the now-playing display at once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter lookup confirms the position has an item before anything is sent; a null
		// item skips playback.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.syncPlaylist();
				audioService.setPlayFromStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev245803.app309264.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes the next updateNowPlaying rewrite the title for
				// the new track.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}
	
	/**
	 * Maps the row to a playlist index through listOffset; with listOffset at 0, tapping row 3
	 * plays track 3.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Applies the mode to the service and the local playlist, stores its name under
	 * PREFERENCES_REPEAT_MODE, and shows the message when it is non-empty; the menu callers pass
	 * null, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

	    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_REPEAT_MODE, mode.name());
				// commit writes synchronously, so the stored mode is on disk when this method
				// returns.
				editor.commit();
			}
		}
		
		showToast(message);
	}

	/**
	 * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
	 * separate objects, then stores it so getPlaylistMode returns it in later instances.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor !=null) {
				editor.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		showToast(message);
	}
	
	/**
	 * Looks first at the stored preference, then the local playlist, then the service, and falls
	 * back to SEQUENTIAL. A stored name that is not a PlaylistMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		String storedMode = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).getString(PREFERENCES_PLAYLIST_MODE, null);
		Playlist.PlaylistMode mode = storedMode != null ? Playlist.PlaylistMode.valueOf(storedMode) : null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else {
				if (audioService != null) {
					mode = audioService.getPlaylistMode();
				}
				else {
					mode = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * Records the first visible row and its pixel top so setSelectionFromTop can restore the exact
	 * scroll; for example, row 5 scrolled 20 px above the top stores index 5 and top -20.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// No child view means an empty list, so the offset is stored as 0.
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(LIST_SCROLL_INDEX, index);
				editor.putInt(LIST_SCROLL_TOP, top);
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.getPlaybackState().name());
					editor.putInt(CURRENT_TRACK,  playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Inflates the radio menu and then the default menu into the same Menu. The share action
	 * provider is set up only when shareActionEnabled is true; otherwise the share item is
	 * removed. The refresh item is kept only when needRefreshAction is set, and its reference is
	 * stored so showRefreshProgress can put a spinner on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflaterSherlock = getSupportMenuInflater();
		inflaterSherlock.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
				if (actionProvider != null) {
					// The action provider keeps its record of chosen share targets in this file to
					// rank recent ones.
					actionProvider.setShareHistoryFileName("share_history.xml");
					// The share text is built once, from the service state at menu creation.
					final Intent shareIntent = createShareIntent();
					actionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		inflaterSherlock.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that the refresh item is
			// known.
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the stop, refresh, share, shuffle, repeat and go-to-current items. Anything not
	 * marked handled goes to ThemeHelper, then to the superclass; the shuffle cases leave handled
	 * false, so ThemeHelper also sees those items after the mode changes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    
	    switch (item.getItemId()) {
	    
	    	// Controls
	    	
	    	case R.id.stop: {
	    		if (audioService != null) {
	    			startService((new Intent(audioService.getStopAction(), null, this, audioService.getClass())));
	    		}
	    		handled = true;
	    	    break;
	    	}

	    	// Options
	    	
	    	case R.id.refresh: {
				// Saves the scroll position before the expand replaces the playlist, so
				// updateListAdapter can restore it once the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
	    	    handled = true;
	    	    break;
	    	}

	    	case R.id.share: {
    			startActivity(createShareIntent());
	    		handled = true;
	    	    break;
	    	}

	    	case R.id.shuffle_mode_on: {
	    		setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
	    	    break;
	    	}

	    	case R.id.shuffle_mode_off: {
	    		setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
	    	    break;
	    	}

	    	case R.id.repeat_mode_off: {
	    		// Without a playlist the repeat items are left unhandled and fall through to
	    		// ThemeHelper.
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			handled = true;
	    		}
	    	    break;
	    	}

	    	case R.id.repeat_mode_single: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			handled = true;
	    		}
	    	    break;
	    	}

	    	case R.id.repeat_mode_all: {
	    		if (playlist != null) {
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			handled = true;
	    		}
	    	    break;
	    	}

	    	case R.id.goto_current_track: {
	    		// Jumps only when the service is playing this playlist and its current index is in
	    		// range; otherwise a toast says there is no current track.
	    		if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
	    			getListView().setSelection(playlist.getCurrentIndex());
	    		}
	    		else {
	    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
    			handled = true;
	    	    break;
	    	}
	    	    
	    	default: {
	    		break;
	    	}
	    }
	    
	    if (handled || ThemeHelper.handleMenuItem(this, item)) {
	    	return true;
	    }

		if (super.onOptionsItemSelected(item)) {
			return true;
		}
	    
	    return false;
	}
	
	/**
	 * True only when the service is bound and holds the same playlist as this screen. Most
	 * service-driven updates check it, so playback of a different playlist leaves this screen's
	 * controls alone.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Builds the long-press menu for a valid row. Each item's id is the adapter position, and
	 * onContextItemSelected adds listOffset back to find the track. The ringtone entry appears
	 * only when ringtoneMenuEnabled is set and the device has a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int position = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The group selects the action and the item id carries the row position for
				// onContextItemSelected.
				menu.add(REMOVE_TRACK_INFO_MENU_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled) {
				if (hasPhoneService()) {
					menu.add(REMOVE_RINGTONE_MENU_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(REMOVE_NOTIFICATION_MENU_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(REMOVE_ALARM_MENU_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(REMOVE_SHARE_MENU_GROUP, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Decodes the menu item as group = action and id = row position, converts the row to a
	 * playlist index, and runs the action. An id of -1 or an unknown group goes to the superclass;
	 * every known group reports handled, even when its guard skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled;
		AudioItem item = null;
		
		int selected = menuItem.getItemId();
		if (selected == -1) {
			handled = super.onContextItemSelected(menuItem);
		}
		else {
			selected += listOffset;
			switch (menuItem.getGroupId()) {
				case REMOVE_RINGTONE_MENU_GROUP: {
					if (ringtoneMenuEnabled) {
						setRingtone(selected, RINGTONE);
					}
					break;
				}
				case REMOVE_NOTIFICATION_MENU_GROUP: {
					if (notificationMenuEnabled) {
						setRingtone(selected, NOTIFICATION_SOUND);
					}
					break;
				}
				case REMOVE_ALARM_MENU_GROUP: {
					if (alarmMenuEnabled) {
						setRingtone(selected, ALARM_SOUND);
					}
					break;
				}
				case REMOVE_SHARE_MENU_GROUP: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(selected);
							if (trackItem != null) {
								String nowPlaying = buildNowPlayingText(trackItem);
								// Text is empty only when the item has neither title nor URI; it
								// is then replaced with the listening-to line built from the theme
								// title.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ThemeHelper.getTitleText(this, actionBarTheme));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case REMOVE_TRACK_INFO_MENU_GROUP: {
					if (playlist != null) {
						item = playlist.getItem(selected);
						if (item != null) {
							item.getType().isLiveStream();
							pendingTrackInfoItem = item;
							// onPrepareDialog for the progress dialog reads pendingTrackInfoItem
							// and starts the fetch, so the field must be set before showDialog.
							showDialog(GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case REMOVE_DOWNLOAD_MENU_GROUP: {
					// The two download cases differ only in autoplay. Both skip live streams and
					// items that are not downloadable, and send a DOWNLOAD intent to the cache
					// service when it isn't bound.
					final boolean autoplay = true;

					if (playlist != null) {
						item = playlist.getItem(selected);
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.getUri(), false, autoplay);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", autoplay);
								startService(intent);
							}
						}
					}
					break;
				}
				case REMOVE_DOWNLOAD_ONLY_MENU_GROUP: {
					final boolean autoplay = false;

					if (playlist != null) {
						item = playlist.getItem(selected);
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.getUri(), false, autoplay);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", autoplay);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case REMOVE_CANCEL_DOWNLOAD_MENU_GROUP: {
					if (playlist != null) {
						if (cacheService != null) {
							item = playlist.getItem(selected);
							if (item != null) {
								cacheService.cancelDownload(item.getUri());
							}
						}
					}
					break;
				}
				case REMOVE_PLAY_CACHED_MENU_GROUP: {
					playTrackAt(selected);
					break;
				}
				case REMOVE_PLAY_CACHING_MENU_GROUP: {
					playTrackAt(selected);
					break;
				}
				// Pause and stop act only when the selected row is the service's current track on
				// this same playlist.
				case REMOVE_PAUSE_CACHING_MENU_GROUP: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selected)) {
						audioService.syncPlaylist();
						audioService.setPlayFromStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case REMOVE_STOP_CACHING_MENU_GROUP: {
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(selected)) {
						audioService.syncPlaylist();
						audioService.setPlayFromStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				// When the row is the one currently playing, the player is released before its
				// cache progress is reset to 0; for any other row only the progress is reset, and
				// only if the cache service is bound. The list redraws whenever a reset happened.
				case REMOVE_RESET_CACHING_MENU_GROUP: {
					if (audioService != null && playlist != null) {
						boolean showRequeuedDownloads;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(selected)) {
							audioService.syncPlaylist();
							audioService.setPlayFromStart(false);
							audioService.releasePlayer();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(selected), 0);
							}
							showRequeuedDownloads = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(selected), 0);
							showRequeuedDownloads = true;
						}
						else {
							showRequeuedDownloads = false;
						}
						if (showRequeuedDownloads) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes through the bound cache service, or sends a DELETE intent to the cache
				// service when it isn't bound.
				case REMOVE_DELETE_CACHING_MENU_GROUP: {
					if (playlist != null) {
						item = playlist.getItem(selected);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCache(item.getUri()); 
							}
							else {
								Intent intent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", item.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Creates each dialog once per id; onPrepareDialog fills it each time it is shown. The info
	 * dialog's OK and cancel both clear showingTrackInfo, so a closed dialog is not rebuilt after
	 * recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ABOUT: {
			return DialogFactory.create(this);
		}
		case DIALOG_TRACK_INFO: {
			LayoutInflater li = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog and onSaveInstanceState both reach into this
			// view.
			trackInfoView = li.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
	    }
		case GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling aborts a running fetch and removes the dialog so the next showDialog
			// builds a fresh one; when no fetch is running, cancel only dismisses it.
			dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO);
						}
					}
				}
			);
			return dialog;
		}
	    }
	    return super.onCreateDialog(id);
	}
	
	/**
	 * For the info dialog, copies the stored fields into the view, hiding each heading, divider
	 * and text whose value is null or empty. For the progress dialog, starts the fetch that suits
	 * the item: stream metadata for live streams, file info for assets, remote info otherwise.
	 * Each fetch callback fills the fields, removes the progress dialog and shows the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// The view is filled only while showingTrackInfo is set; otherwise it keeps whatever
			// it showed before.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title falls back to the track_has_no_title string, so the title
					// line is never hidden.
					if (trackInfoTitle != null && 
							trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
	
				// Each optional section toggles its heading, divider and text together, so no
				// label is left showing without a value.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && 
						trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && 
						trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && 
						trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && 
						trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && 
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Only when a description exists is the saved scroll offset restored; the
						// scroll is posted so it runs after the view has laid out the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								@Override
						        public void run() { 
						        	scrollView.scrollTo(0, trackInfoScrollY); 
						        	} 
						    });
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		// Runs each time the progress dialog is shown, including after recreation, so a restored
		// pendingTrackInfoItem restarts its fetch for the same track.
		case GETTING_TRACK_INFO: {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingTrackInfoItem = item;
					// The callback describes the item captured in the final local, so later
					// changes to pendingTrackInfoItem don't change which track it reports on.
					MetadataTask loader = new MetadataTask(new MetadataTask.Listener() {
							@Override
							public void onMetadata(StreamMetadata metadata) {
								removeDialog(GETTING_TRACK_INFO);
								pendingTrackInfoItem = null;
								// A null or empty result keeps only the station title and an empty
								// status section, which onPrepareDialog then hides.
								if (metadata == null || metadata == StreamMetadata.empty()) {
									trackInfoTitle = item.getTitle();
									trackInfoShoutcast = "";
								}
								else {
									// With station title "S" and song title "X", the title becomes
									// S, two line breaks, then X; an empty song title leaves just
									// "S".
									String nl = System.getProperty("line.separator");
									if (metadata.getSongTitle().length() > 0) {
										trackInfoTitle = item.getTitle() + nl + nl + metadata.getSongTitle();
									}
									else {
										trackInfoTitle = item.getTitle();
									}
									StringBuilder status = new StringBuilder();
									// A non-zero status reads as online. Listener counts, peak,
									// maximum and bitrate follow on separate lines, with no line
									// break after the last entry.
									status.append(metadata.getStatus() != 0 ?
											getString(R.string.metadata_status_online) : 
											getString(R.string.metadata_status_offline)).append(nl);
									status.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(nl);
									status.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(nl);
									status.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(nl);
									status.append(getString(R.string.metadata_bitrate, metadata.getBitrate()));
									trackInfoShoutcast = status.toString();
								}
								// Fields that don't apply to a stream are emptied, so values from
								// a previously shown track don't reappear.
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
								trackInfoDescription = item.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoLoader = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						});
					trackInfoLoader = loader;
					loader.execute(item.getUri());
				}
				else {
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo result) {
								removeDialog(GETTING_TRACK_INFO);
								pendingTrackInfoItem = null;
								trackInfoTitle = item.getTitle();
								if (result != null) {
									trackInfoArtist = result.getArtist();
									trackInfoAlbum = result.getAlbum();
									trackInfoYear = result.getYear();
								}
								else {
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = item.getDescription();
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoLoader = null;
								showDialog(DIALOG_TRACK_INFO);
							}
						};
					// Asset items are opened from the app's assets, under the playlist's folder
					// when it has one: folder "f" and uri "a.mp3" open "f/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;
						try {
							String fileName = item.getUri();
							String assetFolder = playlist != null ? playlist.getFolder() : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								fileName = assetFolder + "/" + fileName;
							}
							assetTask.execute(getAssets().openFd(fileName));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GETTING_TRACK_INFO);
										pendingTrackInfoItem = null;
										trackInfoLoader = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoLoader = remoteTask;
						remoteTask.execute(item.getUri());
					}
				}
			}
			else {
				// With no pending item, the progress dialog is removed after this prepare step
				// finishes and a toast reports the failure.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO);
							Toast.makeText(Radio47174.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns true unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as having a phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Requires mounted external storage, a valid index, an item that isn't a live stream, and a
	 * phone radio when the kind is RINGTONE; it then sends the item, its folder and the kind to
	 * SetRingtoneService. Each failed check shows its own toast instead.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { 
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() &&
							type == RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a ringtone kind to its display name for the toast messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch (type) {
		case RINGTONE: {
			name = getString(R.string.ringtone);
			break;
		}
		case NOTIFICATION_SOUND: {
			name = getString(R.string.notification_sound);
			break;
		}
		case ALARM_SOUND: {
			name = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return name;
	}
	
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
            if ("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev245803.app309264.SetRingtoneService.ERROR".equals(action)) {
            }
		}
	}
	
	// Carries the service's current track selection over to a newly loaded playlist.
	private void syncWithService(Playlist newPlaylist) {
		// If the service playlist differs from the activity's playlist field but is the same
		// playlist as newPlaylist, the selection is copied from the service. The service index is
		// used while it still points at the service's current item; otherwise the index is looked
		// up in newPlaylist by item, then by URI. A service playlist different from both returns
		// without changes. In other cases newPlaylist takes the service's playback state and is
		// handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int selection = servicePlaylist.getCurrentIndex();
					// -1 means no selection. For example, service index 4 whose item no longer
					// equals the service's current item is replaced by that item's index in
					// newPlaylist, or stays -1 and is not applied.
					if (selection == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(selection),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							selection = newPlaylist.indexOf(current);
							if (selection == -1) {
								selection = newPlaylist.indexOfUri(current.getUri());
							}
						}
						else {
							selection = -1;
						}
					}
					if (newPlaylist.isValidIndex(selection)) {
						newPlaylist.setCurrentIndex(selection);
					}
				}
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
	
	/**
	 * Reacts to the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current
	 * playlist with repeat OFF and the stored shuffle mode, sync it with the service and refresh
	 * the list; NOT_LOADED falls back to expanding, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean selectCurrent = true;
    		String action = intent.getAction();
            if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// selectCurrent stays true only when the service is bound and either has no
            	// playlist or holds the same playlist as the current local one; only then is the
            	// new playlist handed to the service here.
            	if (audioService == null || 
            			audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            		selectCurrent = false;
            	}
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.PlaylistMode playlistMode = getPlaylistMode();
            	Playlist newPlaylist = Radio47174_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.setRepeatMode(repeatMode);
            		playlist.setPlaylistMode(playlistMode);
            		syncWithService(playlist);
            		updateListAdapter(getListView());
            		// A freshly loaded playlist is written back right away through the manager.
            		savePlaylist();
            		if (selectCurrent) {
            			audioService.setPlaylist(playlist);
            			audioService.syncPlaylist();
            		}
            		updateNowPlaying();
            		// A service paused on this playlist restarts the elapsed-time blink so the
            		// paused state stays visible.
            		if (audioService != null && 
            				isPlayingPlaylist() &&
            				audioService.getState() == AudioService.PlaybackState.Paused) {
            			if (blinkHelper != null) {
            				blinkHelper.start();
            			}
            		}
            	}
            }
            else if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// Nothing could be loaded from the saved file, so the playlist is built by
    			// expanding instead.
    			expandPlaylist();
            }
            else if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	if (audioService == null || 
            			audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            		selectCurrent = false;
            	}
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.PlaylistMode playlistMode = getPlaylistMode();
            	Playlist newPlaylist = Radio47174_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.setRepeatMode(repeatMode);
            		playlist.setPlaylistMode(playlistMode);
            		syncWithService(playlist);
            		updateListAdapter(getListView());
            		if (selectCurrent) {
            			audioService.setPlaylist(playlist);
            			audioService.syncPlaylist();
            		}
            	}
            	// The spinner is hidden whether or not the manager returned a playlist.
            	hideRefreshProgress();
            }
            else if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	
            }
            else if ("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusStr = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.STATUS");
            	if (statusStr != null) {
        			// valueOf throws if the extra is not a PlaylistStatus name; only
        			// ERROR_EXPANDING changes the UI.
        			PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
        			switch (status) {
        			case ERROR_EXPANDING:
        				hideRefreshProgress();
        				break;
        			default:
        				break;
        			}
        		}
            }
		}
	}

	/**
	 * Builds the plain-text share content. It uses the service's now-playing text, unless that
	 * equals no_track, plus the item URI when the item allows sharing it. Without a service track
	 * it describes the local current item, and with nothing at all it falls back to a listening-to
	 * line built from the theme title.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.hasTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0) {
				String noTrack = getString(R.string.no_track);
				if (!trackTitle.equals(noTrack)) {
					nowPlaying = getString(R.string.listening_to, trackTitle);
				}
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) { 
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to,
					ThemeHelper.getTitleText(this, actionBarTheme));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}
	
	/**
	 * Formats a title with its known details in parentheses. For example, title "T" with artist
	 * "A" and year "Y" gives "T (A, Y)". An item without a title falls back to its URI. A non-empty
	 * result is wrapped in the listening-to string; an empty one stays empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasTextArtist;
				boolean hasTextAlbum;
				boolean hasTextYear;
				hasTextArtist = artist != null &&
						artist.length() > 0;
				hasTextAlbum = album != null &&
						album.length() > 0;
				hasTextYear = year != null &&
						year.length() > 0;
				// Commas join only the parts present: a title "T" with only album "B" gives "T
				// (B)", and with only a year "Y" gives "T (Y)".
				if (hasTextArtist || hasTextAlbum || hasTextYear) {
					nowPlaying += title + " (";
					if (hasTextArtist) {
						nowPlaying += artist;
						if (hasTextAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasTextYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasTextAlbum) {
						nowPlaying += album;
						if (hasTextYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasTextYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying += title;
				}
				// A shareable URI is appended after a single space.
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.getUri();
				}
			}
			else {
				title = item.getUri();
				if (title != null && title.length() > 0) {
					nowPlaying = item.getUri();
				}
			}
		}

		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}
	
	/**
	 * Dispatches the control buttons. Play hands the local playlist to the service and starts its
	 * current index, or index 0 without a playlist. Previous and next go through the service only
	 * while it plays this playlist; otherwise they move the local selection and redraw the list.
	 * The shuffle and repeat indicators cycle modes and show a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
    	if (id == R.id.play) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.syncPlaylist();
    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev245803.app309264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 3);
				startService(intent);
    		}
    	}
    	else if (id == R.id.pause) {
    		if (audioService != null) {
    			startService((new Intent(audioService.getPauseAction(), null, this, audioService.getClass())));
    		}
    	}
    	else if (id == R.id.stop) {
    		if (audioService != null) {
    			startService((new Intent(audioService.getStopAction(), null, this, audioService.getClass())));
    		}
    	}
    	else if (id == R.id.prev) {
    		if (isPlayingPlaylist()) {
    			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    		}
    		else {
    			if (playlist != null) {
    				playlist.previous();
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    	}
    	else if (id == R.id.next) {
    		if (isPlayingPlaylist()) {
    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    		}
    		else {
    			if (playlist != null) {
    				playlist.next(Playlist.AdvanceMode.MANUAL);
    				BaseAdapter adapter = (BaseAdapter)getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    		}
    	}
    	else if (id == R.id.indicator_shuffle_box) {
    		if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
    			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		}
    		else {
    			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	}
    	else if (id == R.id.indicator_repeat_box) {
    		Playlist.RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
    		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist counts as
    		// OFF, so the first tap sets ONE_TRACK.
    		switch (repeatMode) {
        	case OFF: {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        		break;
        	}
        	case ONE_TRACK: {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        		break;
        	}
        	case ALL_TRACKS: {
        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        		break;
        	}
        	default: {
        		break;
        	}
        	}
    	}
	}

	/**
	 * Puts an indeterminate spinner in the refresh item when it exists; otherwise it records the
	 * request in progressPending for onCreateOptionsMenu to carry out.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Clears the spinner and any pending request, even when the menu item does not exist yet.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	// Toggles the elapsed time text on and off while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
	    public void run() {
	    	if (timeCurrentView != null) {
	    		if (blinkVisible) {
	    			timeCurrentView.setVisibility(View.VISIBLE);
	    		}
	    		else {
	    			timeCurrentView.setVisibility(View.INVISIBLE);
	    		}
	    		// Flips after each tick, so the view alternates between visible and invisible on
	    		// successive runs; BlinkTimer controls the tick rate.
	    		blinkVisible = !blinkVisible;
    		}
	    }
	});

	/**
	 * Reads title, position and play state from the service, but only when it is playing this
	 * screen's playlist. The title is written only while trackTitleView is null, which callers
	 * arrange by clearing it. A playing service starts the one-second progress updater.
	 */
	private void updateNowPlaying() {
		if (audioService == null || !isPlayingPlaylist()) {
    		return;
    	}
        if (audioService.hasTrack()) {
        	if (trackTitleView == null) {
            	String trackTitle = audioService.getNowPlayingText();
            	setTrackTitle(trackTitle);
        	}
            int seekPos = audioService.getPosition();
            // A position of -1 means none yet, shown as 0:00.
            if (seekPos != -1) {
            	setTimeText(TimeFormat.format(seekPos));
        	}
            else {
            	setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
            	// One updater at a time: a chain already running is replaced, not doubled.
            	timeCurrentView.removeCallbacks(progressUpdater);
        		timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else {
        	setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
	}
	
	/**
	 * Asks the manager to load the saved playlist file; onCreate passes 0 as the maximum age when
	 * it needs a fresh copy for the info dialog. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.action.LOAD", null, this, Radio47174_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Hands the current playlist to the manager through its static slot before starting SAVE, so
	 * the save request acts on this playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app309264.Radio47174.PlaylistManager.action.SAVE", null, this, Radio47174_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio47174_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Shows exactly one of the play and pause buttons: pause only when isPlaying is true and the
	 * service holds this playlist. The buttons are looked up lazily since the layout may not have
	 * them.
	 */
	private void updatePlayButtons(boolean isPlaying) {
    	boolean playing = isPlaying && isPlayingPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playing) {
    			playButton.setVisibility(View.GONE);
    		}
    		else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (playing) {
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}
	
	/**
	 * On connect, stores the service, refreshes the display, starts the blink when paused, and
	 * reconciles playlists. An equivalent non-empty service playlist replaces the local one, so
	 * both sides share one object; an empty or missing service playlist is replaced by the local
	 * one. A pending resume then starts track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) { 
			// The binder can be cast to LocalBinder and unwrapped because the service runs in this
			// process.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.getService();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingPlaylist() && 
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's object means later index changes on either side are
					// visible to both.
					if (playlist.isEquivalentTo(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.syncPlaylist();
			            audioService.setPlayFromStart(false);
			            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					servicePlaylist = playlist;
					audioService.setPlaylist(servicePlaylist);
	            	audioService.syncPlaylist();
	            	audioService.setPlayFromStart(false);
				}
				if (resumePending) {
	                playTrackAt(0);
	                resumePending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, stores the cache service and selects CACHE_NAME_1 as its active cache; on
	 * disconnect, the bound flag and store are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.getService();
			cacheBound = true;
			
			cacheService.switchCache(CACHE_NAME_1);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheStore = null;
		}
	};
	
	/**
	 * Background pass that reconciles cache entries with the playlist and player. It clears cached
	 * flags it cannot confirm, queues downloads, and sets each entry's state to match the player;
	 * onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio47174 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refreshRequired = false;
			Playlist play = activity.playlist;
			AudioCacheService service = activity.cacheService;
			if (play != null && service != null) {
				boolean allowMobileDownload = NetworkUtils.isWifi();
				boolean allowAutoDownload = NetworkUtils.isConnected();
				if (activity.audioService != null) {
					boolean isPlaying = play.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current;
					if (isPlaying) {
						current = activity.audioService.getCurrentItem();
					}
					else {
						// When the service isn't playing this playlist, an empty item is used so
						// no entry counts as the current one.
						current = AudioItem.empty();
					}
					int count = play.size();
					// Checks isCancelled on every iteration so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = play.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							boolean isCurrent = item.isSameAs(current);
							if (service.isKnown(uri)) {
								CacheItem cacheItem = service.getItem(uri);
								if (cacheItem.isCached()) {
									boolean found = allowMobileDownload;
									if (found) {
										found = service != null && uri != null && uri.length() > 0 &&
												new File(service.getPath(uri)).exists();
									}
									if (found == false) {
										service.setCachedFlag(uri, false);
										refreshRequired = true;
									}
								}
								CacheItem.CacheState state = cacheItem.getState();
								// QUEUED entries start downloading, without autoplay, only when
								// the network is connected and the item is a downloadable
								// non-stream.
								if (allowAutoDownload &&
										state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.getType().isLiveStream()) {
										service.download(item.getUri(), false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									if (isPlaying == false || isCurrent == false) {
										service.setStatus(uri, CacheItem.CacheState.STOPPED);
										refreshRequired = true;
									}
								}
							}
							// The current track's entry is then set to STREAMING, PLAYING or
							// PAUSED from the player's state.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service.setStatus(uri, CacheItem.CacheState.STREAMING);
										refreshRequired = true;
									}
									else {
										service.setStatus(uri, CacheItem.CacheState.PLAYING);
										refreshRequired = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									service.setStatus(uri, CacheItem.CacheState.PAUSED);
									refreshRequired = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the cached-flag check runs for each item.
					int count = play.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = play.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (service.isKnown(uri) && service.getItem(uri).isCached()) {
								boolean found = allowMobileDownload;
								if (found) {
									found = service != null && uri != null && uri.length() > 0 &&
											new File(service.getPath(uri)).exists();
								}
								if (found == false) {
									service.setCachedFlag(uri, false);
									refreshRequired = true;
								}
							}
						}
					}
				}
			}
			else {
				if (play != null) {
					AudioCacheService cache = activity.cacheService;
				}
			}
			return Boolean.valueOf(refreshRequired);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The result is the Boolean from doInBackground; a cancelled task never redraws.
			boolean refreshRequired = ((Boolean)result).booleanValue();
			if (!isCancelled() && refreshRequired) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio47174 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			Radio47174 act = activity;
		}
	}
	
	/**
	 * Turns the service's broadcasts into UI updates and ignores all of them unless the service
	 * plays this screen's playlist. STATE_CHANGED drives the buttons, the blink and position
	 * resets; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the
	 * title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	            if (isPlayingPlaylist()) {
	            	if ("com.mivorio.dev245803.app309264.broadcast.STATE_CHANGED".equals(action)) {
	    				String stateStr = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.STATE");
	    				intent.getIntExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 0);
	    				// A missing STATE extra makes valueOf throw NullPointerException, and a
	    				// name that isn't a PlaybackState throws IllegalArgumentException.
	    				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
	    				switch (state) {
	    					// Preparing shows the pause button early and resets the position to
	    					// 0:00 before playback begins.
	    					case Preparing: {
	    						if (audioService != null) {
					    			setTrackTitle(audioService.getNowPlayingText());
	    						}
		    					updatePlayButtons(true);
	    		            	if (blinkHelper != null && timeCurrentView != null) {
	    			                blinkHelper.stop();
	    			        	    timeCurrentView.setVisibility(View.VISIBLE);
	    			        	}
	    		            	if (seekBar != null) {
	    		            		seekBar.setProgress(0);
	    		            	}
		    			        setTimeText("0:00");
		    			        break;
	    					}
	    					case Playing: {
	    						updateNowPlaying();
		    			        updatePlayButtons(true);
	    		            	if (blinkHelper != null && timeCurrentView != null) {
	    			                blinkHelper.stop();
	    			        	    timeCurrentView.setVisibility(View.VISIBLE);
	    			        	}
	    		            	break;
	    					}
	    					// Paused starts the blink; preparing, playing and stopped stop it and
	    					// force the time visible, since the blink may have left it hidden.
	    					case Paused: {
	    						updatePlayButtons(false);
	    		            	if (blinkHelper != null) {
	    			                blinkHelper.start();
	    			        	}
	    		            	break;
	    					}
	    					case Stopped: {
	    			        	if (seekBar == null) {
	    			    			seekBar = (SeekBar)findViewById(R.id.seekbar);
	    			        	}
	    			        	if (seekBar != null) {
	    			        		seekBar.setProgress(0);
	    			        	}
	    			        	setTimeText("0:00");
	    			        	updatePlayButtons(false);
		    	            	if (blinkHelper != null && timeCurrentView != null) {
		    		                blinkHelper.stop();
		    		        	    timeCurrentView.setVisibility(View.VISIBLE);
		    		        	}
		    	            	// Stopped blanks the title unless it already reads no_track.
		    	            	if (statusText != null &&
		    	            			!statusText.equals(getString(R.string.no_track))) {
		    	            		setTrackTitle("");
		    	            	}
	    			        	break;
	    					}
	    					default: {
	    						break;
	    					}
	    				}
	    	            // Rows depend on playback state, so the list redraws after every state
	    	            // change.
	    	            BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    				if (adapter != null) {
	    					adapter.notifyDataSetChanged();
	    				}
	            	}
	            	else if ("com.mivorio.dev245803.app309264.broadcast.POSITION_CHANGED".equals(action)) {
		            	// Without a seek bar only the time text moves.
		            	if (seekBar != null) {
		        	    	int seekPos = intent.getIntExtra("com.mivorio.dev245803.app309264.extra.SEEK_POSITION", 0);
		    	        	seekBar.setProgress(seekPos);
		                	setTimeText(TimeFormat.format(seekPos));
		            	}
		            	else {
		            		int seekPos = intent.getIntExtra("com.mivorio.dev245803.app309264.extra.SEEK_POSITION", 0);
		            		setTimeText(TimeFormat.format(seekPos));
		                }
	            	}
	    			else if ("com.mivorio.dev245803.app309264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		            	String trackTitle = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.NOW_PLAYING_TEXT");
		            	// Empty text becomes no_track. Real text is blanked while stopped unless
		            	// the title already reads no_track; for example, stopped with title
		            	// "Song", a new "Song 2" leaves an empty title.
		            	if (trackTitle == null || trackTitle.length() == 0) {
		            		trackTitle = getString(R.string.no_track);
		            	}
		            	else {
		                	if (audioService != null && audioService.getState() == 
		                			AudioService.PlaybackState.Stopped && 
		                			statusText != null &&
		                			!statusText.equals(getString(R.string.no_track))) {
		                		trackTitle = "";
		                	}
		            	}
		            	setTrackTitle(trackTitle);
	    			}
	    			else if ("com.mivorio.dev245803.app309264.broadcast.TRACK_CHANGED".equals(action)) {
	    				
	    			}
	    			else if ("com.mivorio.dev245803.app309264.broadcast.ERROR".equals(action)) {
	    				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.ERROR_MESSAGE");
	            		if (errorMessage != null) {
	            			setTrackTitle(errorMessage);
	            		}
	        		}
	            }
		}
	}
	
	/**
	 * Reuses a single Toast so quick mode changes replace its text instead of stacking; null or
	 * empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Refreshes the position once, then reposts itself every 1000 ms while the service plays, so
     * the chain ends on its own when playback stops. It posts on the seek bar when there is one,
     * otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
        public void run() {
        	if (audioService == null) {
        		return;
        	}
        	if (seekBar != null) {
        		int seekPos = audioService.getPosition();
	        	if (seekPos != -1) {
	            	seekBar.setProgress(seekPos);
	            	setTimeText(TimeFormat.format(seekPos));
            	}
	        	else {
	        		seekBar.setProgress(seekPos);
	        		setTimeText("0:00");
	        	}
	        	if (audioService.isPlaying()) {
	        		seekBar.postDelayed(progressUpdater, 1000);
	        	}
        	}
        	else {
        		int seekPos = audioService.getPosition();
        		if (seekPos != -1) {
                	setTimeText(TimeFormat.format(seekPos));
            	}
                else {
                	setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
            		timeCurrentView.postDelayed(progressUpdater, 1000);
                }
        	}
        }
    };
	
	/**
	 * Finds the time view on first use; if the layout has none it stays null and the text is
	 * dropped.
	 */
	private void setTimeText(String time) {
        if (timeCurrentView == null) {
        	timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
        	timeCurrentView.setText(time);
        }
	}

	/**
	 * Records the title in statusText even when no view exists, so it is still saved and compared
	 * later.
	 */
	private void setTrackTitle(String trackTitle) {
    	statusText = trackTitle;
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(trackTitle);
        }
	}
}
