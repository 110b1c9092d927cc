/*
 * Shows a radio playlist as a list and drives playback through a bound AudioService, with
 * AudioCacheService tracking per-track cache state. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by the Radio47175_PlaylistManager
 * service. That service passes the result back through its static current-playlist slot and a
 * broadcast. onStart binds the audio service and registers three broadcast receivers, and onStop
 * unbinds and unregisters them, so results that arrive while stopped are picked up again in
 * onRestart. Track info follows a fixed order: a context-menu choice sets pendingItem and opens
 * progress dialog 3. onPrepareDialog then starts a fetch task whose listener fills the track
 * fields and opens info dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implementing OnClickListener lets the play, pause and stop buttons wired in onCreate, and any
 * view carrying the prev, next, shuffle or repeat ids, all route through onClick.
 */
public class Radio47175 extends SherlockListActivity implements View.OnClickListener{
	private static boolean loggingEnabled = true;
	/**
	 * Static, so it is shared by every instance; onCreate loads the "list" icon through it for the
	 * action bar logo.
	 */
	private static ThemeHelper.IconLoader themeResolver = new ThemeHelper.IconLoader();

	/**
	 * Handles the manager's load, expand, save and error broadcasts. It is registered in onStart
	 * and unregistered in onStop, so while stopped it misses results and onRestart queries the
	 * manager's status instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent){
			boolean pushToService = true;
			String action = intent.getAction();
			if("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// pushToService stays true only when a service is bound and its playlist is null or
				// matches this activity's playlist; the loaded list is then pushed to the service,
				// otherwise the service keeps playing its own list.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					pushToService = false;
				// repeatModeForLoad returns OFF, so every loaded list starts with repeat off,
				// while the playlist mode comes from the stored preference through
				// getPlaylistMode.
				Playlist.RepeatMode repeatmode = repeatModeForLoad();
				Playlist.PlaylistMode playlistmode = getPlaylistMode();
				// The manager hands the loaded list over through its static slot; null leaves the
				// current screen and service untouched.
				Playlist loadedPlaylist = Radio47175_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null){
					playlist = loadedPlaylist;
					playlist.setRepeatMode(repeatmode);
					playlist.setPlaylistMode(playlistmode);
					// applyPlaylist carries the service's current index and playback state over to
					// the new object before bindList shows it.
					Radio47175.applyPlaylist(Radio47175.this, playlist);
					bindList(getListView());
					// Also places the list back in the manager's static slot and writes it to the
					// playlist file.
					savePlaylist();
					// pushToService can only still be true when audioService is non-null, so these
					// calls do not need a separate null check.
					if(pushToService){
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					cacheSyncEnabled();
					timeDisplayEnabled();
					updateNowPlaying();
					// If the service is paused on this list, the time label resumes blinking as it
					// would after a Paused broadcast.
					if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
						Radio47175.startBlink(Radio47175.this);
					cacheEnabled();
				}
			} else if("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// NOT_LOADED means no usable saved copy, for example one older than the requested
				// maximum age, so the list is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				// Same rule as the loaded branch. This branch does not call savePlaylist because
				// expandPlaylist already asks the manager to save after expanding.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					pushToService = false;
				Playlist.RepeatMode repeatmode = repeatModeForLoad();
				Playlist.PlaylistMode playlistmode = getPlaylistMode();
				Playlist expandedPlaylist = Radio47175_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null){
					playlist = expandedPlaylist;
					playlist.setRepeatMode(repeatmode);
					playlist.setPlaylistMode(playlistmode);
					Radio47175.applyPlaylist(Radio47175.this, playlist);
					bindList(getListView());
					if(pushToService){
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
					}
					cacheEnabled();
				}
				// The refresh progress is hidden whether or not an expanded list came back.
				hideExpandProgress();
			} else if(!"com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.ERROR".equals(action)){
				// Because ERROR differs from SAVED, the condition above holds exactly for ERROR,
				// and PLAYLIST_SAVED takes no action. The status must name a PlaylistStatus
				// constant; any other name makes valueOf throw.
				String status = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.STATUS");
				if(status != null){
					switch(PlaylistStatus.valueOf(status)){
					case ERROR_EXPANDING:
						hideExpandProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(!"com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_SET".equals(action)){
				"com.mivorio.dev245803.app309264.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Drops every broadcast unless the service is playing this activity's playlist, so updates for
	 * another list never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(isPlayingPlaylist()){
				if("com.mivorio.dev245803.app309264.broadcast.STATE_CHANGED".equals(action)){
					String state = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; a missing extra gives
					// null and valueOf then throws.
					switch(AudioService.PlaybackState.valueOf(state)){
					// A new track is being prepared, so the controls switch to playing mode and
					// the position starts from 0.
					case Preparing:
						if(audioService != null)
							setStatusText(audioService.getNowPlayingText());
						showPlayingControls(true);
						showTimeLabel(Radio47175.this);
						if(seekBar != null)
							seekBar.setProgress(0);
						setTime("0:00");
						break;
					// The status line is cleared unless it already shows the no-track text, which
					// is kept.
					case Stopped:
						resetProgress(Radio47175.this);
						showPlayingControls(false);
						showTimeLabel(Radio47175.this);
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setStatusText("");
						break;
					// updateNowPlaying restarts the once-a-second progressUpdater for the playing
					// track.
					case Playing:
						cacheSyncEnabled();
						timeDisplayEnabled();
						updateNowPlaying();
						showPlayingControls(true);
						showTimeLabel(Radio47175.this);
						break;
					case Paused:
						showPlayingControls(false);
						startBlink(Radio47175.this);
						break;
					default:
						break;
					}
					// The rows are redrawn after every state change so their indicators follow the
					// service.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else if("com.mivorio.dev245803.app309264.broadcast.POSITION_CHANGED".equals(action)){
					if(seekBar != null){
						// The position is in milliseconds. seekBar is null after onStop until
						// resetProgress finds it again, so then only the time label is updated.
						int position = intent.getIntExtra("com.mivorio.dev245803.app309264.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTime(formatTime(position));
					} else{
						timeDisplayEnabled();
						int position = intent.getIntExtra("com.mivorio.dev245803.app309264.extra.SEEK_POSITION", 0);
						setTime(formatTime(position));
					}
				} else if("com.mivorio.dev245803.app309264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
					nowPlayingEnabled();
					String text = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.NOW_PLAYING_TEXT");
					// Non-empty text is blanked while the service is stopped, unless the status
					// already shows the no-track text. Null or empty text is replaced by the
					// no-track string.
					if(text != null && text.length() != 0){
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					} else{
						text = getString(R.string.no_track);
					}
					setStatusText(text);
				} else if(!"com.mivorio.dev245803.app309264.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev245803.app309264.broadcast.ERROR".equals(action)){
					// Only ERROR reaches here; TRACK_CHANGED passes the condition's first test and
					// is ignored.
					String message = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.ERROR_MESSAGE");
					if(message != null)
						setStatusText(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver{

		Radio47175 activity;

		@Override
		public void onReceive(Context context, Intent intent){
			cacheEnabled();
		}
	}

	/**
	 * Background task that walks this playlist and brings the cache service's per-URI flags and
	 * states into line with the files on disk, the network and playback. It returns a Boolean that
	 * tells onPostExecute whether the list must be redrawn. Everything is read through the
	 * activity field, which must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask{

		Radio47175 activity;

		@Override
		protected final Object doInBackground(Object[] params){
			boolean changed;
			if(activity.playlist != null && activity.cacheService != null){
				// Network state is sampled once per run, so every row is judged against the same
				// values.
				boolean onWifi = NetworkUtils.isWifi();
				boolean online = NetworkUtils.isConnected();
				if(activity.audioService != null){
					// playingThisList tells whether the service plays this playlist; only then is its
					// current item compared with each row.
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, isCurrent is only read together with
					// playingThisList, so which rows match the empty item has no effect.
					AudioItem currentItem;
					if(playingThisList)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop also checks isCancelled on each step, so onStop's cancel(true) ends
					// a long walk early.
					for(int index = 0; index < count && !isCancelled(); index++){
						AudioItem item = activity.playlist.getItem(index);
						if(item != null){
							String uri = item.getUri();
							boolean isCurrent = item.isSameAs(currentItem);
							if(activity.cacheService.isKnown(uri)){
								CacheItem cacheitem = activity.cacheService.getItem(uri);
								// A cached flag survives only on Wi-Fi with the file present at
								// the cache path. For example, a cached track seen while on mobile
								// data has its flag cleared, because onWifi is false.
								if(cacheitem.isCached() && !(onWifi && Radio47175.isCachedFile(activity, uri))){
									activity.cacheService.setCachedFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState cachestate = cacheitem.getState();
								// Queued rows start downloading while online, but only
								// downloadable items that are not live streams.
								if(online && cachestate == CacheItem.CacheState.QUEUED){
									if(item.isDownloadable() && !item.getType().isLiveStream())
										activity.cacheService.download(item.getUri(), false, false);
								} else if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)){
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current row is then marked STREAMING, PLAYING or
							// PAUSED. A stopped service leaves it as the block above set it.
							if(playingThisList && isCurrent){
								if(activity.audioService.isPlaying()){
									if(activity.audioService.isStreaming()){
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if(activity.audioService.isPaused()){
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else{
					// With no audio service bound, only the cached flags are reconciled and no
					// play states change.
					int count = activity.playlist.size();
					changed = false;
					for(int index = 0; index < count && !isCancelled(); index++){
						AudioItem item = activity.playlist.getItem(index);
						if(item != null){
							String uri = item.getUri();
							if(activity.cacheService.isKnown(uri) && activity.cacheService.getItem(uri).isCached() && !(onWifi && Radio47175.isCachedFile(activity, uri))){
								activity.cacheService.setCachedFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			} else{
				if(activity.playlist != null){
					AudioCacheService audiocacheservice = activity.cacheService;
				}
				// Without a playlist or cache service nothing is checked and the list is not
				// redrawn.
				changed = false;
			}
			// The boolean is boxed as Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result){
			Boolean changed = (Boolean)result;
			// A result that arrives after cancel(true) is dropped, so a stopped activity's adapter
			// is not refreshed.
			if(!isCancelled() && changed.booleanValue()){
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled(){}
	}

	/**
	 * Service positions are milliseconds. Callers treat -1 as "no position" and show 0:00 instead
	 * of passing it here.
	 */
	static String formatTime(int ms) {
		return TimeFormat.format(ms);
	}

	static boolean cacheSyncEnabled() {
		return false;
	}

	/**
	 * True only when a cache service is bound, the URI is non-empty and a file exists at the path
	 * the service maps the URI to. The existence check touches the file system, and CacheSyncTask
	 * makes this call from its background thread.
	 */
	static boolean isCachedFile(Radio47175 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0 && (new File(activity.cacheService.getPath(uri))).exists();
	}

	/**
	 * Gives playlist to the bound service. When the service already holds a list, the service's
	 * current track and playback state are first copied onto the new object. A null service or
	 * playlist makes this a no-op.
	 */
	static void applyPlaylist(Radio47175 activity, Playlist playlist) {
		if(activity.audioService != null && playlist != null){
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if(servicePlaylist != null){
				// Playlist.prepare runs whenever the service already holds a playlist, before the
				// comparison below.
				Playlist.prepare();
				// Both early branches compare against the activity's playlist field, which callers
				// have just set to the same object. A list that is not the service's playlist
				// makes the method return without pushing anything.
				if(!servicePlaylist.matches(activity.playlist)){
					if(!servicePlaylist.isSamePlaylist(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at it is the one playing.
					// Otherwise the playing item is searched for by identity, then by URI; for
					// example, a track at index 4 that moved to 6 in the new list is found at 6.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())){
						AudioItem audioitem = activity.audioService.getCurrentItem();
						if(audioitem != null){
							index = playlist.indexOf(audioitem);
							if(index == -1)
								index = playlist.indexOfUri(audioitem.getUri());
						} else{
							index = -1;
						}
					}
					// An index that is not valid in the new list, such as -1, leaves the list's
					// current index as it was.
					if(playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				playlist.setPlaybackState(activity.audioService.getState());
			}
			// Also reached when the service held no playlist, which simply adopts this one.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.syncPlaylist();
		}
	}

	static boolean timeDisplayEnabled() {
		return true;
	}

	static boolean nowPlayingEnabled() {
		return true;
	}

	/**
	 * Static helpers like this one let the anonymous listeners clear fields; their return values
	 * are ignored by every caller shown.
	 */
	static AudioItem clearPendingItem(Radio47175 activity) {
		activity.pendingItem = null;
		return null;
	}

	static boolean cacheEnabled() {
		return false;
	}

	static int resetTrackScroll(Radio47175 activity) {
		activity.trackScrollY = 0;
		return 0;
	}

	static Playlist.RepeatMode repeatModeForLoad() {
		return Playlist.RepeatMode.OFF;
	}

	static TrackInfoTask clearTrackInfoTask(Radio47175 activity) {
		activity.trackInfoTask = null;
		return null;
	}

	/**
	 * Stops the paused-state blinking and leaves the label shown. Nothing happens until both the
	 * timer and the label exist.
	 */
	static void showTimeLabel(Radio47175 activity) {
		if(activity.blinkTimer != null && activity.timeCurrent != null){
			activity.blinkTimer.stop();
			activity.timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * seekBar is looked up again when it is null, because onStop drops the reference.
	 */
	static void resetProgress(Radio47175 activity) {
		if(activity.seekBar == null)
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		if(activity.seekBar != null)
			activity.seekBar.setProgress(0);
		activity.setTime("0:00");
	}

	static void startBlink(Radio47175 activity) {
		if(activity.blinkTimer != null)
			activity.blinkTimer.start();
	}

	/**
	 * Used when pendingPlay is set at service connection time, then cleared by pendingPlayDone.
	 */
	static void playFirstTrack(Radio47175 activity) {
		activity.playTrack(0);
	}

	static boolean pendingPlayDone(Radio47175 activity) {
		activity.pendingPlay = false;
		return false;
	}

	static AudioCacheStore clearCacheClient(Radio47175 activity) {
		activity.cacheClient = null;
		return null;
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the track-info text. It is saved across recreation and reset to 0
	 * whenever new track info is shown.
	 */
	int trackScrollY;

	/**
	 * This field and the five below hold what dialog 2 shows. They are saved in the bundle so the
	 * dialog can be refilled after recreation.
	 */
	String trackTitle;

	String trackAlbum;

	String trackArtist;

	String trackYear;

	String trackShoutcast;

	String trackDescription;

	/**
	 * The item whose info is being fetched. It is non-null while progress dialog 3 is pending and
	 * is saved as GettingTrackInfo.
	 */
	AudioItem pendingItem;

	/**
	 * The running info fetch. It is cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * True when the playlist comes from the manager rather than being built in place. It decides
	 * whether onStop saves and whether onRestart reloads.
	 */
	private boolean expandable;

	/**
	 * When true, the first track plays at the next service connection or list binding, after which
	 * the flag is cleared.
	 */
	private boolean pendingPlay;

	private boolean retaining;

	/**
	 * List scroll state from the bundle, applied once in onResume and then dropped.
	 */
	private Parcelable listState;

	/**
	 * The refresh menu item, or null before the menu exists or when refresh is removed.
	 * progressPending remembers a progress request until the item exists.
	 */
	private MenuItem refreshItem;

	private boolean progressPending;

	private boolean refreshNeeded;

	/**
	 * True while dialog 2 is meant to be visible; it is cleared by the dialog's OK button or
	 * cancel.
	 */
	boolean showingTrackInfo;

	/**
	 * Added to adapter positions to turn them into playlist indexes in list clicks and context
	 * menus.
	 */
	private int offset;

	/**
	 * The list on screen. Loads and expands replace it, and on service connection it is swapped
	 * for the service's equivalent object.
	 */
	private Playlist playlist;

	private AudioCacheStore cacheClient;

	/**
	 * Found lazily and dropped in onStop.
	 */
	private SeekBar seekBar;

	/**
	 * The time label. progressUpdater posts on it when it is playing without a seek bar.
	 */
	private TextView timeCurrent;

	/**
	 * Nulled in onStop and playTrack so that setStatusText and updateNowPlaying look the view up
	 * again.
	 */
	private TextView trackTitleView;

	private ImageView backgroundImage;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Last status text, saved in the bundle and restored in onCreate.
	 */
	private String statusText;

	/**
	 * Set on connection and nulled in onDestroy. onServiceDisconnected only clears serviceBound
	 * and leaves this reference in place.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	private boolean cacheBound;

	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means the theme color has not been resolved yet; onCreate fills it in.
	 */
	int accentColor = -1;

	/**
	 * Refreshed from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused so that quick mode changes replace each other's text.
	 */
	private Toast toast = null;

	/**
	 * Together with bindPending, this stops onStart from binding twice and tells onStop whether
	 * unbindService is needed.
	 */
	private boolean serviceBound = false;

	private boolean bindPending = false;

	/**
	 * These flags gate the context-menu entries; ringtone, notification and alarm start disabled,
	 * and share starts enabled.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;

	/**
	 * Keeps the share action in the options menu only when true.
	 */
	private boolean shareAvailable = false;

	/**
	 * Visibility phase of the blinking time label.
	 */
	private boolean blinkOn = false;

	/**
	 * Used to post dialog changes to the main thread after onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;

	/**
	 * On connection, an equivalent non-empty list already in the service is adopted. An empty or
	 * missing service list is replaced by this one, and a different non-empty list is left for the
	 * service to keep.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is assumed to be a LocalBinder wrapping an AudioService; any other
			// binder fails the cast.
			audioService = (AudioService)((LocalBinder)binder).getService();
			serviceBound = true;
			timeDisplayEnabled();
			updateNowPlaying();
			if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlink(Radio47175.this);
			if(playlist != null && audioService != null){
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list that is not equivalent is left alone, so the service
				// keeps playing it.
				if(servicePlaylist != null && servicePlaylist.size() != 0){
					if(playlist.isEquivalentTo(servicePlaylist)){
						// Adopting the service's own object means index and mode changes made
						// through either reference affect the same list.
						playlist = servicePlaylist;
						audioService.syncPlaylist();
						// cacheEnabled returns false, so play-from-start is turned off.
						audioService.setPlayFromStart(cacheEnabled());
						cacheEnabled();
						PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
						if(playlistadapter != null)
							playlistadapter.setPlaylist(servicePlaylist);
					}
				} else{
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					audioService.setPlayFromStart(cacheEnabled());
				}
				cacheEnabled();
				// A play requested before the service was bound starts here, at track 0.
				if(pendingPlay){
					playFirstTrack(Radio47175.this);
					pendingPlayDone(Radio47175.this);
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is switched to this screen's cache file before any cache
	 * work.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((LocalBinder)binder).getService();
			cacheBound = true;
			cacheService.switchCache("Radio47175_cache.dat");
			cacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			clearCacheClient(Radio47175.this);
			cacheEnabled();
		}
	};

	// Toggles the current-time label on each tick so it blinks while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if(timeCurrent != null){
				if(blinkOn)
					timeCurrent.setVisibility(View.VISIBLE);
				else
					timeCurrent.setVisibility(View.INVISIBLE);
				// The phase flips on each tick, so the label alternates between visible and
				// invisible.
				blinkOn = !blinkOn;
			}
		}
	});

	// Refreshes the playback position once a second while playing
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Each run reschedules itself one second later only while the service is playing;
			// pausing or stopping ends the chain.
			if(audioService != null){
				if(seekBar != null){
					int position = audioService.getPosition();
					// -1 marks no known position; the label then reads 0:00.
					if(position != -1){
						seekBar.setProgress(position);
						setTime(formatTime(position));
					} else{
						seekBar.setProgress(position);
						setTime("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else{
					// Without a seek bar the chain continues on timeCurrent, so that label must
					// have been found by setTime.
					timeDisplayEnabled();
					int position = audioService.getPosition();
					if(position != -1)
						setTime(formatTime(position));
					else
						setTime("0:00");
					if(audioService.isPlaying())
						timeCurrent.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.audio_list);
		// The controls stub is inflated with the radio control layout before any button lookups
		// below.
		ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
		if(viewstub != null){
			viewstub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated view's own id, so lookups such as R.id.track_title still find
			// its children.
			viewstub.setInflatedId(View.NO_ID);
			View view = viewstub.inflate();
			if(view == null)
				viewstub.setVisibility(View.GONE);
			else{
				TextView textview = (TextView)view.findViewById(R.id.track_title);
				if(textview != null)
					try{
						// A color string the parser rejects is ignored, leaving the layout's color
						// in place.
						textview.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch(IllegalArgumentException illegalargumentexception) { }
			}
		}
		// Each button is looked up only if unset, and clicks go to onClick.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);
		if(accentColor == -1)
			accentColor=ThemeHelper.getActionBarTheme(this);
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null){
			ThemeHelper.setActionBarLogo(actionbar, false, themeResolver.load(this, "list"));
			ThemeHelper.applyActionBarTheme(this, actionbar, accentColor);
		}
		ListView listview = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listview);
		backgroundImage=(ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null)
			ImageLoader.setImageResource(backgroundImage, getResources(), R.drawable.radio47175_background_image);
		View frosting = findViewById(R.id.background_frosting);
		if(frosting != null)
			frosting.setBackgroundColor(2134061875);
		boolean restoringTrackInfo;
		// Values saved by onSaveInstanceState are restored here, before any playlist load decides
		// its age limit.
		if(bundle != null){
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			pendingItem=(AudioItem)bundle.getParcelable("GettingTrackInfo");
			// restoringTrackInfo is true when a track-info request or dialog was active before recreation, so
			// the playlist load is not limited by age.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;
			trackTitle=bundle.getString("TrackInfoTitle");
			trackAlbum=bundle.getString("TrackInfoAlbum");
			trackArtist=bundle.getString("TrackInfoArtist");
			trackYear=bundle.getString("TrackInfoYear");
			trackShoutcast=bundle.getString("TrackInfoShoutcast");
			trackDescription=bundle.getString("TrackInfoDescription");
			trackScrollY=bundle.getInt("TrackInfoScrollY", 0);
			statusText=bundle.getString("StatusText");
			// The saved status is written back into the title view straight away.
			if(statusText != null)
				setStatusText(statusText);
			progressPending=bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded=bundle.getBoolean("NeedRefreshAction");
			expandable=bundle.getBoolean("PlaylistIsExpandable");
		} else{
			restoringTrackInfo = false;
		}
		pendingPlay = false;
		// When the manager is idle, an expandable list is requested from the saved file. A fresh
		// start accepts a copy at most one day old (86,400,000 ms); a track-info restore passes 0.
		// A list that is not expandable is built from the resource arrays and bound at once.
		if(!Radio47175_PlaylistManager.isLoadingOrExpanding(this)){
			expandable = Playlist.isExpandable(this, R.array.Radio47175_track_types, R.array.Radio47175_track_files);
			if(expandable){
				refreshNeeded=true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else{
				playlist = (new Playlist.PlaylistBuilder(this)).setPath("Radio47175/radio_playlist_309264_245803_47175").setResources(this, R.array.Radio47175_track_files, R.array.Radio47175_track_titles, R.array.Radio47175_track_descriptions, R.array.Radio47175_track_types).setBuildMode(Playlist.BuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
				bindList(listview);
			}
		} else{
			// While the manager is still busy, only a first launch sets the flags here; after
			// recreation they come from the bundle. The result arrives through
			// PlaylistManagerReceiver once onStart registers it.
			if(bundle == null){
				boolean canExpand = Playlist.isExpandable(this, R.array.Radio47175_track_types, R.array.Radio47175_track_files);
				expandable=canExpand;
				refreshNeeded=canExpand;
			}
			if(Radio47175_PlaylistManager.isExpanding(this))
				showExpandProgress();
		}
		// The volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AnalyticsTracker.onActivityCreate(this);
		ActivityHelper.setup(this);
		// Rotation of the default display at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation=display.getRotation();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.onActivityStart(this);
		ThemeHelper.applyActionBarBackground(getSupportActionBar(), accentColor);
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending marks a bind in flight, so a second onStart before connection does not bind
		// again.
		if(!serviceBound && !bindPending){
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev245803.app309264.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when onStop has nulled it, so registrations
		// are not doubled.
		if(audioReceiver == null){
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev245803.app309264.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mivorio.dev245803.app309264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mivorio.dev245803.app309264.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mivorio.dev245803.app309264.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mivorio.dev245803.app309264.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
				registerReceiver(audioReceiver, intentfilter);
		}
		if(ringtoneReceiver == null){
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev245803.app309264.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if(playlistReceiver == null){
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		// Before the service connects this has no effect; onServiceConnected repeats it.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Broadcasts sent while stopped were not received, so the manager's status is checked
		// again. EXPANDED triggers a new expand, and SAVED reloads within the one-day limit.
		if(expandable){
			AnalyticsTracker.onActivityRestart();
			PlaylistStatus playliststatus = Radio47175_PlaylistManager.getStatus(this);
			if(playliststatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
			if(playliststatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved list position is applied once and then cleared, so later resumes do not jump
		// back.
		if(listState != null){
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

	@Override
	protected void onPause() {
		AnalyticsTracker.onActivityPause(this);
		super.onPause();
		// The list scroll and playback state are written to preferences, so bindList can restore
		// them later.
		savePosition();
		retaining = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, since that run writes the file itself.
		if(expandable && !Radio47175_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheSyncTask != null){
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even if the connection has not arrived yet, which also cancels the pending bind.
		if(serviceBound || bindPending){
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if(audioReceiver != null){
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null){
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null){
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideExpandProgress();
		AnalyticsTracker.onActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		AnalyticsTracker.onActivityDestroy(this);
		super.onDestroy();
		// Cancelling the fetch stops its listener from opening dialog 2 on a destroyed activity.
		if(trackInfoTask != null){
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		// The background drawable is released so the large image is not held past destruction.
		if(backgroundImage != null){
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retaining = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Also kept in listState so onResume can apply it when the activity is not recreated.
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		if(pendingItem != null)
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the open dialog so onPrepareDialog can restore the same offset.
		if(showingTrackInfo && trackInfoView != null){
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null){
				trackScrollY=view.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", expandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		listState = bundle.getParcelable("listState");
	}

	/**
	 * Seeds the manager's static slot with an empty list that carries only the path and modes,
	 * then asks the manager to fill it from the four resource arrays and save it as the playlist
	 * file. The result comes back as PLAYLIST_EXPANDED. If building fails, the current list is
	 * rebound and a toast is shown.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio47175_PlaylistManager.class);
		Playlist emptyPlaylist = (new Playlist.PlaylistBuilder(this)).setPath("Radio47175/radio_playlist_309264_245803_47175").setBuildMode(Playlist.BuildMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(getClass().getName()).build();
		if(emptyPlaylist != null){
			Radio47175_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio47175_track_files);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio47175_track_titles);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio47175_track_descriptions);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio47175_track_types);
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", "Radio47175_playlist.json");
			intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showExpandProgress();
		} else{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindList(getListView());
		}
	}

	/**
	 * The adapter is created on first use and later only has its playlist swapped. The scroll
	 * position saved by savePosition is then restored from the activity's preferences.
	 */
	private void bindList(ListView list) {
		if(list != null){
			if(getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio47175));
			else{
				PlaylistAdapter playlistadapter = (PlaylistAdapter)getListAdapter();
				if(playlistadapter != null)
					playlistadapter.setPlaylist(playlist);
			}
			SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
			if(sharedpreferences != null){
				int listIndex = sharedpreferences.getInt("listIndex", 0);
				int listTop = sharedpreferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// A pending play starts when the service is stopped, or when it is paused on another
			// list; && binds tighter than ||. For example, paused on this same list gives stopped
			// false || (true && false), so nothing plays and the flag is cleared.
			if(pendingPlay && playlist != null && audioService != null){
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
				pendingPlay = false;
			}
		}
	}

	/**
	 * Starts playback of track index in this playlist through the service; nothing plays when the
	 * adapter has no item at index or no service is bound.
	 */
	private void playTrack(int index) {
		// The playlist index is moved even when nothing plays below.
		if(playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem audioitem = (AudioItem)getListAdapter().getItem(index);
		if(audioitem != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			// Playback starts from the track's beginning, with the index passed in the play
			// intent.
			audioService.setPlayFromStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app309264.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view reference makes updateNowPlaying write the new track's status
			// text.
			trackTitleView = null;
			// The same play intent is used to bind when no binding exists yet.
			if(!serviceBound){
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else{
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listview, View view, int position, long id) {
		// The row position is shifted by offset to become a playlist index; negative results are
		// ignored.
		int index = offset + position;
		if(index >= 0)
			playTrack(index);
		super.onListItemClick(listview, view, position, id);
	}

	/**
	 * The mode goes to the service, the playlist and the shared REPEAT_MODE preference. Loaded
	 * playlists still start from repeatModeForLoad. The toast appears only for a non-empty
	 * message, and menu callers pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatmode);
		if(playlist != null)
			playlist.setRepeatMode(repeatmode);
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev245803.app309264.AudioActivity", Context.MODE_PRIVATE);
		if(sharedpreferences != null){
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both the activity's list and the service's list are updated, and they may be the same object
	 * after onServiceConnected.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistmode, String message) {
		if(playlist != null)
			playlist.setPlaylistMode(playlistmode);
		Playlist servicePlaylist;
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if(servicePlaylist != null)
			servicePlaylist.setPlaylistMode(playlistmode);
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev245803.app309264.AudioActivity", Context.MODE_PRIVATE);
		if(sharedpreferences != null){
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", playlistmode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Starts from the stored mode; with none stored, falls back to the playlist's, the service's, then SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		String storedMode = getSharedPreferences("com.mivorio.dev245803.app309264.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A stored name that is not a PlaylistMode constant makes valueOf throw.
		Playlist.PlaylistMode playlistmode = storedMode != null ? Playlist.PlaylistMode.valueOf(storedMode) : null;
		if(playlistmode == null)
			if(playlist != null)
				playlistmode = playlist.getPlaylistMode();
			else
			if(audioService != null)
				playlistmode = audioService.getPlaylistMode();
			else
				playlistmode = Playlist.PlaylistMode.SEQUENTIAL;
		return playlistmode;
	}

	/**
	 * Saves the first visible row and its top offset in pixels, negative when partly scrolled off;
	 * for example row 12 at -20 restores to the same spot. The list's playback state and current
	 * index are saved as well.
	 */
	private void savePosition() {
		int firstPosition = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top;
		if(view == null)
			top = 0;
		else
			top = view.getTop();
		SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
		if(sharedpreferences != null){
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if(editor != null){
				editor.putInt("listIndex", firstPosition);
				editor.putInt("listTop", top);
				if(playlist != null){
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getSupportMenuInflater();
		menuinflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareAvailable starts false, so the share item is removed unless it is switched on.
		if(shareAvailable){
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null){
				ShareActionProvider shareactionprovider = (ShareActionProvider)shareItem.getActionProvider();
				if(shareactionprovider != null){
					shareactionprovider.setShareHistoryFileName("share_history.xml");
					shareactionprovider.setShareIntent(createShareIntent());
				}
			}
		} else{
			menu.removeItem(R.id.share);
		}
		menuinflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable lists. A progress request made before the
		// menu existed is applied now.
		if(refreshNeeded){
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending)
				showExpandProgress();
		} else{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean handled;
		switch(menuitem.getItemId()){
		case R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so the click also goes on to ThemeHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		// The repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			handled = false;
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if(playlist != null){
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			// isPlayingPlaylist also guarantees that playlist is non-null before its index is
			// read.
			if(isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
				getListView().setSelection(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Unhandled items go to ThemeHelper first and then to the superclass.
		return handled || ThemeHelper.handleMenuItem(this, menuitem) || super.onOptionsItemSelected(menuitem);
	}

	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
		super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
		AdapterView.AdapterContextMenuInfo adaptercontextmenuinfo = (AdapterView.AdapterContextMenuInfo)contextmenuinfo;
		int index = adaptercontextmenuinfo.position + offset;
		if(playlist != null && playlist.isValidIndex(index)){
			AudioItem audioitem = playlist.getItem(index);
			if(audioitem != null){
				contextmenu.setHeaderTitle(audioitem.getTitle());
				// The group id selects the action and the item id carries the row position, which
				// onContextItemSelected decodes. Group 6 is track info.
				contextmenu.add(6, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_track_info);
			} else{
				contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with telephony.
			if(ringtoneAllowed && isPhone())
				contextmenu.add(1, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				contextmenu.add(2, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				contextmenu.add(3, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				contextmenu.add(4, adaptercontextmenuinfo.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuitem) {
		int position = menuitem.getItemId();
		boolean handled;
		// The item id holds the adapter position, shifted by offset into a playlist index; -1 goes
		// straight to the superclass.
		if(position != -1){
			int index = offset + position;
			switch(menuitem.getGroupId()){
			case 1:
				// The ringtone types match the cases handled by getRingtoneTypeName.
				if(ringtoneAllowed)
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(notificationAllowed)
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(alarmAllowed)
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				if(shareAllowed){
					Intent intent;
					if(playlist != null){
						AudioItem item = playlist.getItem(index);
						if(item != null){
							String description = describe(item);
							// Without describable text, the share falls back to the listening-to
							// string with the themed title.
							String shareText = description.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getTitleText(this, accentColor)) : description;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if(intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if(playlist != null){
					AudioItem item = playlist.getItem(index);
					if(item != null){
						item.getType().isLiveStream();
						// Storing the item first lets onPrepareDialog for dialog 3 start the right
						// fetch.
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				if(playlist != null){
					AudioItem item = playlist.getItem(index);
					// Group 11 downloads and autoplays, group 12 downloads only. Without a bound
					// cache service, the download is sent as an intent to AudioCacheService.
					if(item != null && item.isDownloadable() && !item.getType().isLiveStream()){
						if(cacheService != null){
							cacheService.download(item.getUri(), false, true);
						} else{
							Intent downloadIntent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", item.getUri());
							downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 12:
				if(playlist != null){
					AudioItem audioitem = playlist.getItem(index);
					if(audioitem != null && audioitem.isDownloadable() && !audioitem.getType().isLiveStream()){
						if(cacheService != null){
							cacheService.download(audioitem.getUri(), false, false);
						} else{
							Intent downloadIntent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", audioitem.getUri());
							downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				if(playlist != null && cacheService != null){
					AudioItem item = playlist.getItem(index);
					if(item != null)
						cacheService.cancelDownload(item.getUri());
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				// Pause and stop apply only when the row is the current one of the list the
				// service is playing.
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
					audioService.syncPlaylist();
					audioService.setPlayFromStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
					audioService.syncPlaylist();
					audioService.setPlayFromStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if(audioService != null && playlist != null){
					boolean reset;
					// Group 18 resets the saved progress to 0. For the playing row it also
					// releases the player; any other row needs a bound cache service.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){
						audioService.syncPlaylist();
						audioService.setPlayFromStart(false);
						audioService.releasePlayer();
						if(cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					} else if(cacheService != null){
						cacheService.setProgress(playlist.getUri(index), 0);
						reset = true;
					} else{
						reset = false;
					}
					if(reset){
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if(playlist != null){
					AudioItem item = playlist.getItem(index);
					if(item != null){
						if(cacheService != null){
							cacheService.deleteCache(item.getUri());
						} else{
							Intent deleteIntent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", item.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass; every listed group reports handled.
				return super.onContextItemSelected(menuitem);
			}
			handled = true;
		} else{
			handled = super.onContextItemSelected(menuitem);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id){
		default:
			dialog = super.onCreateDialog(id);
			break;
		case DialogFactory.DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int which) {
					// Clearing the flag keeps a later recreation from reopening the dialog.
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					showingTrackInfo = false;
				}

			}).create();
			break;
		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface) {
					// The cancel acts only while a fetch exists. removeDialog makes the next
					// showDialog(3) build a new dialog.
					if(trackInfoTask != null){
						trackInfoTask.cancel(true);
						clearTrackInfoTask(Radio47175.this);
						clearPendingItem(Radio47175.this);
						removeDialog(3);
					}
				}

			});
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2){
			// Each section follows one rule: a non-empty string shows its heading, divider and
			// text, and an empty or null one hides all three.
			if(showingTrackInfo && trackInfoView != null){
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
					if(trackTitle != null && trackTitle.length() > 0)
						titleText.setText(trackTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackArtist != null && trackArtist.length() > 0){
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null){
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackAlbum != null && trackAlbum.length() > 0){
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null){
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackYear != null && trackYear.length() > 0){
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null){
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackShoutcast != null && trackShoutcast.length() > 0){
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null){
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackDescription != null && trackDescription.length() > 0){
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null){
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description's
						// height is known.
						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null)
							scrollview.post(new Runnable() {

								@Override
								public final void run() {
									scrollview.scrollTo(0, trackScrollY);
								}

							});
					}
				} else{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if(id == 3){
			// Starts the fetch for the pending item: live streams via MetadataTask, assets via
			// AssetInfoTask, and others via RemoteInfoTask. Each listener closes dialog 3, clears
			// the pending item and task, fills the fields and opens dialog 2. With no pending
			// item, a posted runnable closes dialog 3 and shows a toast.
			final AudioItem audioitem = pendingItem;
			if(audioitem != null){
				if(audioitem.getType().isLiveStream()){
					pendingItem = audioitem;
					MetadataTask.Listener metadatalistener = new MetadataTask.Listener() {

						@Override
						public final void onMetadata(StreamMetadata streammetadata) {
							removeDialog(3);
							clearPendingItem(Radio47175.this);
							// Null or empty metadata leaves only the item's title and an empty
							// stream section.
							if(streammetadata != null && streammetadata != StreamMetadata.empty()){
								String newline = System.getProperty("line.separator");
								if(streammetadata.getSongTitle().length() > 0)
									trackTitle=audioitem.getTitle() + newline + newline + streammetadata.getSongTitle();
								else
									trackTitle=audioitem.getTitle();
								// A non-zero status reads as online; listener counts and bitrate
								// follow on separate lines.
								trackShoutcast=new StringBuilder()
										.append(streammetadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline)
										.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners()))).append(newline)
										.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streammetadata.getPeakListeners()))).append(newline)
										.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streammetadata.getMaxListeners()))).append(newline)
										.append(getString(R.string.metadata_bitrate, Integer.valueOf(streammetadata.getBitrate())))
										.toString();
							} else{
								trackTitle=audioitem.getTitle();
								trackShoutcast="";
							}
							trackArtist="";
							trackAlbum="";
							trackYear="";
							trackDescription=audioitem.getDescription();
							resetTrackScroll(Radio47175.this);
							showingTrackInfo = true;
							clearTrackInfoTask(Radio47175.this);
							showDialog(2);
						}

					};
					MetadataTask metadatatask = new MetadataTask(metadatalistener);
					trackInfoTask = metadatatask;
					metadatatask.execute(new String[] {
						audioitem.getUri()
					});
				} else{
					pendingItem = audioitem;
					TrackInfoListener trackinfolistener = new TrackInfoListener() {

						@Override
						public final void onTrackInfo(TrackInfo trackinfo) {
							removeDialog(3);
							clearPendingItem(Radio47175.this);
							trackTitle=audioitem.getTitle();
							if(trackinfo != null){
								trackArtist=trackinfo.getArtist();
								trackAlbum=trackinfo.getAlbum();
								trackYear=trackinfo.getYear();
							} else{
								trackArtist="";
								trackAlbum="";
								trackYear="";
							}
							trackShoutcast="";
							trackDescription=audioitem.getDescription();
							resetTrackScroll(Radio47175.this);
							showingTrackInfo = true;
							clearTrackInfoTask(Radio47175.this);
							showDialog(2);
						}

					};
					if(audioitem.isAsset()){
						AssetInfoTask assetinfotask = new AssetInfoTask(trackinfolistener);
						trackInfoTask = assetinfotask;
						try{
							String uri = audioitem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// The asset path is folder/uri when the playlist has a folder; for
							// example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetinfotask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(path)
							});
						}
						catch(IOException ioexception){
							// If opening the asset fails, the dialog switch is posted to run after
							// onPrepareDialog returns, and it shows the track info without tags.
							ioexception.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if(handler != null)
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(3);
										clearPendingItem(Radio47175.this);
										clearTrackInfoTask(Radio47175.this);
										trackTitle=audioitem.getTitle();
										trackArtist="";
										trackAlbum="";
										trackYear="";
										trackShoutcast="";
										trackDescription=audioitem.getDescription();
										resetTrackScroll(Radio47175.this);
										showingTrackInfo = true;
										showDialog(2);
									}

								});
						}
					} else{
						RemoteInfoTask remoteinfotask = new RemoteInfoTask(trackinfolistener);
						trackInfoTask = remoteinfotask;
						remoteinfotask.execute(new String[] {
							audioitem.getUri()
						});
					}
				}
			} else
			if(handler != null)
				handler.post(new Runnable() {

					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Radio47175.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}

				});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean isPhone() {
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service still counts as a phone.
		return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage and a valid row that is not a live stream. A ringtone also
	 * needs telephony. The file is then handed to SetRingtoneService with the item, folder and
	 * type.
	 */
	private void setAsRingtone(int index, int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if(playlist != null){
				AudioItem audioitem;
				if(playlist.isValidIndex(index))
					audioitem = playlist.getItem(index);
				else
					audioitem = null;
				if(audioitem != null){
					if(audioitem.getType().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else
					if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE){
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types passed by the context menu are accepted; any other
	 * value throws.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch(type){
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Uses the service's now-playing text plus the item URI when sharing is allowed. Otherwise it
	 * uses describe on the list's current item, and with neither it uses the listening-to string
	 * with the themed title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if(audioService != null && audioService.hasTrack()){
			String nowPlaying = audioService.getNowPlayingText();
			if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlaying);
			AudioItem audioitem = audioService.getCurrentItem();
			if(audioitem != null && audioitem.shouldShareUri()){
				if(text.length() > 0)
					text = text + " ";
				text = text + audioitem.getUri();
			}
		} else
		if(playlist != null && playlist.getCurrentIndex() != -1)
			text = describe(playlist.getCurrentItem());
		String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getTitleText(this, accentColor)) : text;
		Intent intent = new Intent("android.intent.action.SEND");
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.TEXT", shareText);
		return intent;
	}

	/**
	 * Builds "title (artist, album, year) url" with empty parts left out, then wraps it, unless
	 * empty, in the listening-to string; with no title only the URL is used.
	 */
	private String describe(AudioItem audioitem) {
		String text;
		if(audioitem != null){
			text = audioitem.getTitle();
			if(text != null && text.length() > 0){
				String artist = audioitem.getArtist();
				String album = audioitem.getAlbum();
				String year = audioitem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Tags are joined in artist, album, year order with ", "; for example, title
				// "Song" with only artist "Band" gives "Song (Band)".
				if(hasArtist || hasAlbum || hasYear){
					String withTags = text + " (";
					if(hasArtist){
						withTags = withTags + artist;
						if(hasAlbum)
							withTags = withTags + ", " + album;
						if(hasYear)
							withTags = withTags + ", " + year;
					} else
					if(hasAlbum){
						withTags = withTags + album;
						if(hasYear)
							withTags = withTags + ", " + year;
					} else
					if(hasYear)
						withTags = withTags + year;
					text = withTags + ")";
				}
				if(audioitem.shouldShareUri()){
					if(text.length() > 0)
						text = text + " ";
					text = text + audioitem.getUri();
				}
			} else{
				String uri = audioitem.getUri();
				if(uri != null && uri.length() > 0)
					text = audioitem.getUri();
				else
					text = "";
			}
		} else{
			text = "";
		}
		// A null item or one with no title and no URL gives an empty text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	@Override
	public void onClick(View view) {
		if(view != null){
			int id = view.getId();
			if(id == R.id.play){
				if(audioService != null){
					audioService.setPlaylist(playlist);
					audioService.syncPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play intent carries the list's current index, or 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev245803.app309264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if(id == R.id.pause){
				if(audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if(id == R.id.stop){
				if(audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if(id == R.id.prev){
				// While the service plays this list, prev and next go to the service. Otherwise
				// only the list's current index moves and the rows are redrawn.
				if(isPlayingPlaylist()){
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null){
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next){
				if(isPlayingPlaylist()){
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null){
					playlist.next(Playlist.AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				} else{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle_box){
				// The stored mode is flipped between sequential and shuffle, with a toast naming
				// the new state.
				if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if(id == R.id.indicator_repeat_box){
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when there is no playlist.
				Playlist.RepeatMode repeatmode = playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
				switch(repeatmode){
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Before the menu exists, the request is stored in progressPending and applied in
	 * onCreateOptionsMenu.
	 */
	private void showExpandProgress() {
		if(refreshItem != null){
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else{
			progressPending = true;
		}
	}

	private void hideExpandProgress() {
		if(refreshItem != null)
			refreshItem.setActionView(null);
		progressPending = false;
	}

	private void updateNowPlaying() {
		// Acts only while the service plays this list; otherwise the controls keep their state.
		if(audioService != null && isPlayingPlaylist()){
			if(audioService.hasTrack()){
				// The service's text is written only while the view reference is unset.
				// setStatusText finds the view again, so later updates come from broadcasts.
				if(trackTitleView == null)
					setStatusText(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if(position != -1)
					setTime(TimeFormat.format(position));
				else
					setTime("0:00");
				// One updater at a time: a chain already running is replaced, not doubled.
				if(audioService.isPlaying() && timeCurrent != null){
					timeCurrent.removeCallbacks(progressUpdater);
					timeCurrent.postDelayed(progressUpdater, 1000L);
				}
			} else{
				setTime("0:00");
			}
			showPlayingControls(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only when not older than maxAgeMillis
	 * ms; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.action.LOAD", null, this, Radio47175_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", "Radio47175_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app309264.Radio47175.PlaylistManager.action.SAVE", null, this, Radio47175_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", "Radio47175_playlist.json");
		// The list travels through the manager's static slot rather than the intent, and it is set
		// before the service is started.
		Radio47175_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void showPlayingControls(boolean playing) {
		// Pause is shown only when playing this list; otherwise play is shown.
		boolean showPause = playing && isPlayingPlaylist();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null){
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null){
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void showToast(String text) {
		if(text != null && text.length() > 0){
			// The toast is created once and reused, so a new message replaces the one showing.
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null){
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTime(String time) {
		if(timeCurrent == null)
			timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null)
			timeCurrent.setText(time);
	}

	private void setStatusText(String text) {
		// The text is stored even when the view is missing, so it is saved in the bundle and
		// restored in onCreate.
		statusText = text;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(text);
	}
}
