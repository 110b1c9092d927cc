package com.mivorio.dev245803.app309264;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it for its state and
 * send it the play, pause, stop, next and previous actions through startService. Every change is
 * broadcast: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, POSITION_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}
	
	private static final String
		ACTION_PLAY = "com.mivorio.dev245803.app309264.audio.action.PLAY",
		ACTION_PAUSE = "com.mivorio.dev245803.app309264.audio.action.PAUSE",
		ACTION_STOP = "com.mivorio.dev245803.app309264.audio.action.STOP",
		ACTION_NEXT = "com.mivorio.dev245803.app309264.audio.action.NEXT",
		ACTION_PREVIOUS = "com.mivorio.dev245803.app309264.audio.action.PREVIOUS";
	
	private static final String
		BROADCAST_STATE_CHANGED = "com.mivorio.dev245803.app309264.broadcast.STATE_CHANGED",
		BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev245803.app309264.broadcast.NOW_PLAYING_TEXT_CHANGED",
		BROADCAST_TRACK_CHANGED = "com.mivorio.dev245803.app309264.broadcast.TRACK_CHANGED",
		BROADCAST_POSITION_CHANGED = "com.mivorio.dev245803.app309264.broadcast.POSITION_CHANGED",
		BROADCAST_ERROR = "com.mivorio.dev245803.app309264.broadcast.ERROR";
	
	private static final String
		EXTRA_TRACK_INDEX = "com.mivorio.dev245803.app309264.extra.TRACK_INDEX",
		EXTRA_PLAYER_TYPE = "com.mivorio.dev245803.app309264.extra.PLAYER_TYPE",
		EXTRA_STATE = "com.mivorio.dev245803.app309264.extra.STATE",
		EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev245803.app309264.extra.NOW_PLAYING_TEXT",
		EXTRA_SEEK_POSITION = "com.mivorio.dev245803.app309264.extra.SEEK_POSITION",
		EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app309264.extra.ERROR_MESSAGE";
	
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean playFromStart;
	// The player type the screens send with their intents; it goes back with every state change.
	private int playerType;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Without the extra, the player type already known is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new LocalBinder<AudioService>(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_PLAY.equals(action)) {
				// -1 when the sender gives no index; play treats any invalid index as the first
				// track.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			}
			else if (ACTION_PAUSE.equals(action)) {
				pause();
			}
			else if (ACTION_STOP.equals(action)) {
				// Stop keeps the current item, so a later play can start it again.
				releasePlayer();
			}
			else if (ACTION_NEXT.equals(action)) {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
				}
				// Runs even without a playlist, and then only stops playback.
				playCurrent();
			}
			else if (ACTION_PREVIOUS.equals(action)) {
				if (playlist != null) {
					playlist.previous();
				}
				playCurrent();
			}
		}
		// Not restarted by the system after being killed, since every action comes from an
		// explicit intent.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Unlike releasePlayer, no STATE_CHANGED is sent here.
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
	
	public String getPlayAction() {
		return ACTION_PLAY;
	}
	
	public String getPauseAction() {
		return ACTION_PAUSE;
	}
	
	public String getStopAction() {
		return ACTION_STOP;
	}
	
	public String getNextAction() {
		return ACTION_NEXT;
	}
	
	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
	
	public Playlist getPlaylist() {
		return playlist;
	}
	
	/**
	 * The playlist that the next, previous and play actions and a track's end work on. The track
	 * now playing goes on until one of them starts another.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}
	
	/**
	 * Marks the service's playback state on its playlist, so that the list rows show it.
	 */
	public void syncPlaylist() {
		if (playlist != null) {
			// setPlaylist does not mark the state on the new playlist; this call does.
			playlist.setPlaybackState(state);
		}
	}
	
	/**
	 * When false, a play action for the current track lets it go on (a paused one resumes where
	 * it was); when true, the track starts again from its beginning.
	 */
	public void setPlayFromStart(boolean playFromStart) {
		this.playFromStart = playFromStart;
	}
	
	/**
	 * The playlist's mode; SEQUENTIAL while the service holds no playlist.
	 */
	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL;
	}
	
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
	}
	
	public PlaybackState getState() {
		return state;
	}
	
	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}
	
	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}
	
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}
	
	/**
	 * True when the current track comes over the network rather than from the app's assets.
	 */
	public boolean isStreaming() {
		// True for both FILE and STREAM tracks, that is, for anything but an asset.
		return currentItem != null && !currentItem.isAsset();
	}
	
	/**
	 * True once a track has been started; a stopped track stays the current one.
	 */
	public boolean hasTrack() {
		return currentItem != null;
	}
	
	public AudioItem getCurrentItem() {
		return currentItem;
	}
	
	/**
	 * The current track's title, or its URI when it has none; empty without a track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.getTitle();
		// A null or empty title falls back to the URI.
		return title != null && title.length() > 0 ? title : currentItem.getUri();
	}
	
	/**
	 * The position in the current track in milliseconds, or -1 when there is none: while the
	 * track is being prepared and once it has stopped.
	 */
	public int getPosition() {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}
	
	/**
	 * Stops playback and frees the MediaPlayer; the current track stays so that play can start it
	 * again.
	 */
	public void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		setState(PlaybackState.Stopped);
	}
	
	/**
	 * Plays the playlist's track at index; an index that is not in the playlist (-1 when the
	 * playlist has no current track) plays the first track.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		// The index becomes current even when the same track goes on, so the playlist always
		// points at what plays.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		if (player != null && state != PlaybackState.Stopped && !playFromStart && item.isSameAs(currentItem)) {
			// The current track goes on: a paused one resumes, a playing or preparing one is left.
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		}
		else {
			start(item);
		}
	}
	
	private void pause() {
		// A track that is still being prepared is not paused; it starts once onPrepared runs.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// The label shows where the track was paused while it blinks.
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			// Read after the pause, so the value is where the track stopped.
			intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Starts the playlist's current track after next, previous or a track's end moved it; when
	 * the playlist is left with no current track (or there is no playlist), playback stops.
	 */
	private void playCurrent() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item != null) {
			start(item);
		}
		else {
			releasePlayer();
		}
	}
	
	/**
	 * Starts the item from its beginning in a new MediaPlayer, which prepares it in the background
	 * and calls onPrepared when it can play.
	 */
	private void start(AudioItem item) {
		if (player != null) {
			// The old player is released before the new one is made, so at most one holds the
			// audio.
			player.release();
		}
		// Set before the broadcasts, so getNowPlayingText already gives the new track's text.
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		sendBroadcast(intent);
		
		try {
			if (item.isAsset()) {
				// An asset is named relative to the playlist's asset folder, e.g. "audio/a.mp3".
				String fileName = item.getUri();
				// A playlist is always set here, because play and playCurrent only call start with
				// one of its items.
				String folder = playlist.getFolder();
				if (folder != null && folder.length() > 0) {
					fileName = folder + "/" + fileName;
				}
				AssetFileDescriptor fd = getAssets().openFd(fileName);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else {
				player.setDataSource(item.getUri());
			}
			// Preparing is only set once the data source is accepted; a failure goes straight to
			// fail, which sets Stopped.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException e) {
			fail();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The player passed in is the one that became ready.
		mp.start();
		setState(PlaybackState.Playing);
	}
	
	/**
	 * At a track's end the playlist moves on by its repeat and playlist modes; when it has no
	 * track to move to, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null) {
			playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		}
		playCurrent();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// True marks the error as handled, so MediaPlayer does not also call onCompletion.
		return true;
	}
	
	/**
	 * Stops, then reports the track that could not be played. ERROR comes after STATE_CHANGED
	 * Stopped, so a screen that clears its title on the stop still shows the message.
	 */
	private void fail() {
		String message = getString(R.string.audio_error_playing, getNowPlayingText());
		releasePlayer();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}
	
	private void setState(PlaybackState newState) {
		state = newState;
		// Every state change is also marked on the playlist, so its rows follow playback.
		if (playlist != null) {
			playlist.setPlaybackState(newState);
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// The player type goes with every state change, so each screen can tell which player it
		// concerns.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}
	
	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		// Every category of a broadcast must be in a receiver's filter, so receivers have to list
		// DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
