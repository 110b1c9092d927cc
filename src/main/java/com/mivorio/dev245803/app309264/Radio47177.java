/*
 * Shows a radio playlist as a list, binds to the audio playback service and keeps the on-screen
 * time, title, seek bar and buttons in step with that service. The playlist is either built at
 * once from array resources or obtained from the playlist manager service, which loads a saved
 * JSON copy or expands the track list and reports back through broadcasts. Those broadcasts
 * replace the activity's playlist and hand it on to the audio service. onStart binds the service
 * and registers three receivers, and onStop saves the playlist and undoes both, so results that
 * arrive while the activity is stopped are picked up again in onRestart. Track-info dialogs start
 * background tasks whose results go into fields, which the saved-state bundle carries across
 * recreation.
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
 * Acts as the click listener for its own control buttons: onCreate attaches it to the play, pause
 * and stop buttons, and onClick also branches on the prev, next, shuffle and repeat view ids.
 */
public class Radio47177 extends SherlockListActivity
  implements View.OnClickListener 
{
  private static boolean debugFlag = true;
  /**
   * Static, so one loader is shared by every instance of the activity; onCreate uses it only to
   * load the "list" logo for the action bar.
   */
  private static ThemeHelper.IconLoader iconLoader = new ThemeHelper.IconLoader();

  // Activity state.
  
  private Parcelable listState;
  /**
   * True when the track resources must go through the playlist manager (loaded from the saved JSON
   * or expanded) rather than being built directly. It decides whether onRestart and onStop talk to
   * the manager at all, and it survives recreation through the bundle key PlaylistIsExpandable.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and saved in the bundle so a recreated activity shows the same menu.
   */
  private boolean needRefreshAction;
  /**
   * Remembers a request to show the refresh spinner made before refreshMenuItem existed;
   * onCreateOptionsMenu acts on it once the item is found, and it is saved in the bundle so a
   * spinner requested before recreation reappears.
   */
  private boolean startProgressWhenReady;
  
  private boolean retainingInstance;
  /**
   * When true, the first track is played as soon as either the service connection or refreshList
   * finds both a playlist and the service; onCreate starts it as false and each consumer clears it
   * after acting.
   */
  private boolean playbackStartPending;
  
  // Current UI configuration.
  
  private int displayRotation = -1;
  /**
   * -1 means the theme has not been resolved yet; onCreate resolves it once from ThemeHelper, and
   * onStart and the share text reuse the value.
   */
  int themeId = -1;
  /**
   * Added to list positions to turn them into playlist indexes; with its default of 0 the two are
   * the same.
   */
  private int listOffset;

  /**
   * Created once and reused by showToast, so a new message replaces the text of the current toast
   * instead of queueing another toast behind it.
   */
  private Toast toast = null;
  private TextView currentTimeText;
  private TextView trackTitleView;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * the bundle, and the stop handling compares it with the no_track string.
   */
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  
  private ImageView backgroundImage;
  
  /**
   * The activity's current playlist object; manager broadcasts replace it wholesale, and the
   * service connection may swap it for the service's own equivalent copy.
   */
  private Playlist playlist;
  /**
   * Refreshed from preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  // Main service connection.

  private boolean serviceBound = false;
  /**
   * Set as soon as bindService is called and cleared only in onStop; together with serviceBound it
   * stops onStart binding a second time and lets onStop unbind a request that has not connected
   * yet.
   */
  private boolean bindPending = false;
  private AudioService audioService;
  /**
   * Connection for the audio service; on connect it reconciles the activity's playlist with the
   * one the service already holds before starting any playback that was requested early.
   */
  private ServiceConnection playerConnection = new ServiceConnection() 
  {
    // Respond when a new audio service connection is made.

    @Override
    public final void onServiceConnected(ComponentName comp, IBinder service) 
    {
      // The cast only works for a binder returned in the same process as a LocalBinder; any other
      // binder type throws ClassCastException here.
      LocalBinder binder = (LocalBinder) service;
      audioService = (AudioService) binder.getService();
      serviceBound = true;
      
      // Update the display and blink the time if playback is paused.
      
      updateNowPlaying();
      // A service that is already paused on this playlist gets the blinking time label straight
      // away, matching what the Paused broadcast would have done.
      if (   audioService != null
          && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused
         )
      {
        if (blinkTask != null) { blinkTask.start(); }
      }
      
      // Check playlist state.
      
      if (playlist != null && audioService != null)
      {
        // The service may still be holding a playlist from an earlier visit, since the service
        // outlives this activity's bindings.
        Playlist servicePlaylist = audioService.getPlaylist();
        
        // Hand the activity playlist to the service if the service has none.
        
        if (servicePlaylist != null && servicePlaylist.size() != 0) 
        {
          // Adopt the service copy if it comes from the same source.
          
          if (playlist.isEquivalentTo(servicePlaylist)) 
          {
            // Taking the service's object rather than keeping the activity's means the two share
            // one instance, so the service's current index and playback state carry over into the
            // list without copying.
            playlist = servicePlaylist;
            audioService.syncPlaylist();
            audioService.setPlayFromStart(false);
            
            // Bind the track information.
            
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
            // The adapter must point at the adopted object too, otherwise rows would keep drawing
            // from the discarded playlist.
            if (playlistAdapter != null) { playlistAdapter.setPlaylist(servicePlaylist); }
          }
        } 
        else
        {
          // The service has no playlist or an empty one, so it receives the activity's;
          // setPlayFromStart(false) is applied on both paths.
          audioService.setPlaylist(playlist);
          audioService.syncPlaylist();
          audioService.setPlayFromStart(false);
        }
        
        // Start playback if it was requested before the service connected.
        
        if (playbackStartPending)
        {
          // playTrack reads the item through the list adapter, so this depends on refreshList
          // having already set an adapter.
          playTrack(0);
          playbackStartPending = false;
        }
      }
    }

    // Indicate main service connection is broken.

    @Override
    public final void onServiceDisconnected(ComponentName comp) 
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy, so later calls
      // still reach the old service object.
      serviceBound = false;
    }
  };
  
  // Audio Cache service connection.
  
  private boolean cacheBound;
  /**
   * When it is null, the download and delete actions fall back to sending intents that start
   * AudioCacheService instead of calling it directly.
   */
  private AudioCacheService cacheService;
  
  private AudioCacheStore cacheStore;
  
  /**
   * Connection for the cache service; each connect selects this activity's cache data file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() 
  {
    // Handle a connection to the cache service.

    @Override
    public final void onServiceConnected(ComponentName comp, IBinder service) 
    {
      LocalBinder binder = (LocalBinder) service;
      cacheService = (AudioCacheService) binder.getService();
      cacheBound = true;
      
      // Called on every connect, so the service always works on this activity's cache file,
      // whatever another client selected before.
      cacheService.switchCache("Radio47177_cache.dat");
    }

    // Indicate cache service connection is broken.

    @Override
    public final void onServiceDisconnected(ComponentName comp) 
    {
      cacheBound = false;
      // The store depends on the cache service, so it is dropped with the connection.
      cacheStore = null;
    }
  };
  
  // Receivers.
  
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Each receiver field is non-null exactly while its receiver is registered: onStart creates and
   * registers it, onStop unregisters it and sets it back to null.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  
  // Context menu options.
  
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  
  // Whether sharing is offered in the action bar.
  
  private boolean shareMenuEnabled = false;
  /**
   * Null until onCreateOptionsMenu finds the refresh item; until then showRefreshProgress can only
   * record the request in startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;
  
  // Timer for blinking time labels when audio is paused.
  
  private boolean blinkOn = false;
  /**
   * Started on Paused and stopped on Preparing, Stopped and Playing, each time followed by forcing
   * the label back to visible.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      // The label can be missing if the time view was never looked up, in which case the phase is
      // not flipped either.
      if (currentTimeText != null)
      {
        if (blinkOn) { currentTimeText.setVisibility(View.VISIBLE); }
        else         { currentTimeText.setVisibility(View.INVISIBLE); }
        
        // Example: with blinkOn false the label is hidden and blinkOn becomes true, so the next
        // tick shows it again.
        blinkOn = !blinkOn;
      }
    }
  });
  
  // Timer for updating current playback time.

  private final Handler handler = new Handler();
  /**
   * Copies the service position into the seek bar (if any) and the time label, then reposts itself
   * 1000 ms later only while the service reports it is playing, so the chain ends by itself on
   * pause or stop.
   */
  private Runnable positionUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null)
      {
        // Update seek bar if one exists.
        
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 from getPosition means there is no position to show, so the label falls back to
          // "0:00".
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            // Update current position periodically, once per second.

            seekBar.postDelayed(positionUpdater, 1 * 1000);
          }
        }
        
        // Update player indicators.
        
        else
        {
          // Without a seek bar only the time label is updated.
          int position = audioService.getPosition();
          if (position != -1)
          {
            setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            // Update current position periodically, once per second.

            currentTimeText.postDelayed(positionUpdater, 1 * 1000);
          }
        }
      }
    }
  };
  
  // Receiver for audio cache service messages.

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    // Data.
    
    Radio47177 activity;
    
    // Respond to audio cache service messages.

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    }
  }
  
  /**
   * Reacts to playlist manager results; the playlist itself is not carried in the intent but read
   * from the manager's static getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    // Respond to playlist manager messages.
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // All actions are compared as full strings, so a sender must use exactly these action names.
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Capture active player state.

        boolean playerTracking = 
          (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        
        // Capture the server copy.
        
        Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
        // The new copy gets repeat mode OFF and the mode currentPlaylistMode resolves (stored
        // preference first), read before playlist is replaced so that the fallback still sees the
        // old playlist.
        Playlist.PlaylistMode previousPlaylistMode = currentPlaylistMode();
        // The manager leaves its result in a static slot; null means there is nothing to adopt and
        // the broadcast changes nothing.
        Playlist playlistCopy = Radio47177_PlaylistManager.getCurrentPlaylist();
        if (playlistCopy != null)
        {
          // The whole object is replaced, so the adapter and service must be repointed next or
          // they keep showing the old copy.
          playlist = playlistCopy;
          playlist.setRepeatMode(previousRepeatMode);
          playlist.setPlaylistMode(previousPlaylistMode);
          
          // Sync the new copy.
          
          syncServicePlaylist(playlist);
          // Repoints the adapter at the new object and restores the saved scroll position.
          refreshList(getListView());
          // Writes the loaded copy straight back through the manager, which also refreshes its
          // static slot with this playlist.
          savePlaylist();
          // playerTracking was measured against the old playlist before the swap, so the service
          // is only handed this copy if it was following the old one or had none.
          if (playerTracking)
          {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
          }
          
          // Update field state for media buttons.
          
          updateNowPlaying();
          if (   audioService != null
              && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused
             )
          {
            if (blinkTask != null) { blinkTask.start(); }
          }
        }
      }
      
      // Remote playlist wasn't available.
      
      else if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // When no saved copy could be used, the list is expanded from the resources instead, which
        // shows the refresh spinner.
        expandPlaylist();
      }
      
      // Playlist expansion was successful.
      
      else if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same capture as for a loaded playlist: whether the service follows the current playlist
        // or has none.
        boolean playerTracking = 
          (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        
        // Capture the server copy.

        Playlist.RepeatMode previousRepeatMode = Playlist.RepeatMode.OFF;
        // Computed before the swap so its fallback still reads the old playlist.
        Playlist.PlaylistMode previousPlaylistMode = currentPlaylistMode();
        Playlist playlistCopy = Radio47177_PlaylistManager.getCurrentPlaylist();
        if (playlistCopy != null)
        {
          playlist = playlistCopy;
          playlist.setRepeatMode(previousRepeatMode);
          playlist.setPlaylistMode(previousPlaylistMode);
          
          // Sync the new copy.

          syncServicePlaylist(playlist);
          // No save is requested here, because expandPlaylist asks the manager to save after
          // expanding.
          refreshList(getListView());
          if (playerTracking)
          {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
          }
        }
        
        // Remove the refresh progress indicator.
        
        hideRefreshProgress();
      }
      
      // Playlist was saved. (No action needed.)
      
      else if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        
      }
      
      // Handle playlist manager errors.
      
      else if ("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // Remove the refresh progress indicator if expansion failed.

        String statusText = intent.getStringExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.STATUS");
        // The status extra names a PlaylistStatus constant; a missing extra skips the check, but a
        // name that is not a constant makes valueOf throw.
        if (statusText != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
          switch (playlistStatus)
          {
            // Only a failed expansion clears the spinner; other error statuses leave the indicator
            // as it was.
            case ERROR_EXPANDING:
             hideRefreshProgress();
            break;
          }
        }
      }
    }
  }
    
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    // Respond to messages about ringtone settings.
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      
      // Respond to errors.
      
      else if ("com.mivorio.dev245803.app309264.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Every audio service broadcast is ignored unless the service is playing this activity's
   * playlist, so playback of another playlist does not change this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    // Respond to audio service messages.
   
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingPlaylist())
      {
        if ("com.mivorio.dev245803.app309264.broadcast.STATE_CHANGED".equals(action))
        {
          // Update the player state.
          
          String stateText = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.STATE");
          intent.getIntExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws for a missing (null) or unknown state name, so senders must always
          // include a valid constant name.
          AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
          switch (newState)
          {
            // Show the track title and reset the time while preparing.

            case Preparing:
              // Preparing shows the service's now-playing text even before playback starts.
              if (audioService != null)
              {
                setTrackTitle(audioService.getNowPlayingText());
              }
              
              // Passing true shows the pause button during preparation, provided the service is on
              // this playlist.
              updatePlaybackButtons(true);
                
              // Restore button indicator.
              
              if (blinkTask != null && currentTimeText != null)
              {
                blinkTask.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              
              setCurrentTime("0:00");
            break;
            
            // When a player is stopped, reset the current time.

            case Stopped:
              if (seekBar == null)
              {
                // onStop clears seekBar, so it is looked up again here before the reset.
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              
              updatePlaybackButtons(false);
              
              // Restore button indicator.
              
              if (blinkTask != null && currentTimeText != null)
              {
                blinkTask.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              
              // Clears the title on stop unless it already shows the no-track text, so that
              // message stays after stopping.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }
            break;
            
            // When a player is playing, update the display.
            
            case Playing:
              // updateNowPlaying also restarts the once-a-second position updates.
              updateNowPlaying();
              updatePlaybackButtons(true);

              // Restore button indicator.
              
              if (blinkTask != null && currentTimeText != null)
              {
                blinkTask.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
            break;
            
            // When a player is paused, blink the current play time.
            
            case Paused:
              // Paused shows the play button again while the blinking time label marks the pause.
              updatePlaybackButtons(false);
              
              // Set button indicator.
              
              if (blinkTask != null) { blinkTask.start(); }
            break;
          }
          
          // Refresh the list.
          
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          // Rows are redrawn after every state change, since their appearance can depend on the
          // playback state.
          if (adapter != null) 
          { 
            adapter.notifyDataSetChanged();
          }
        }
        
        else if ("com.mivorio.dev245803.app309264.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            // A missing extra counts as position 0.
            int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app309264.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormat.format(seekPosition));
          }
          
          else
          {
            int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app309264.extra.SEEK_POSITION", 0);
            setCurrentTime(TimeFormat.format(seekPosition));
          }
        }
        
        // Set the text in the Now Playing section based on resources and the
        // current playback state.
        
        else if ("com.mivorio.dev245803.app309264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String assignedText = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.NOW_PLAYING_TEXT");
          
          // Fall back to the no-track text when there's no text.
          
          if (assignedText == null || assignedText.length() == 0)
          {
            // An empty or missing text becomes the no-track string.
            assignedText = getString(R.string.no_track);
          }
          
          // If the player is stopped, clear the title unless it shows the
          // no-track text.
          
          else if (   audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                   && statusText != null && !statusText.equals(getString(R.string.no_track))
                  )
          {
            // With the service stopped, any other text is blanked unless the title already shows
            // the no-track text.
            assignedText = "";
          }
          
          // Set the text.
          
          setTrackTitle(assignedText);
        }
        
        else if ("com.mivorio.dev245803.app309264.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        
        // Set the status description text if there's an error.
        
        else if ("com.mivorio.dev245803.app309264.broadcast.ERROR".equals(action))
        {
          // A missing message leaves the title unchanged.
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.ERROR_MESSAGE");
          if (errorMessage != null)
          {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
  
  // Track info dialog state.

  String trackInfoTitle;
  /**
   * The track-info fields hold the last fetched values; onPrepareDialog(2) renders them, and they
   * are saved in the bundle so a recreated activity can show the same dialog again.
   */
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's scroll view; saved on state save and restored by a
   * posted scrollTo when the dialog is prepared.
   */
  int trackInfoScrollY;
  /**
   * True from the moment fetched info is stored until the dialog's OK button or cancel clears it;
   * it also lowers the playlist load age to 0 in onCreate.
   */
  boolean showingTrackInfo;
  /**
   * Item whose info is being fetched; it is non-null between choosing Track info and the fetch
   * result, and it is bundled so a recreated progress dialog can fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null until
   * the info dialog has been created.
   */
  private View trackInfoView;
  /**
   * Holds whichever background fetch (metadata, asset or remote) is running so that cancel and
   * onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * Builds the layout, restores bundled state and then chooses where the playlist comes from: if
   * the manager is idle, expandable resources trigger a load of the saved copy whose result
   * arrives later by broadcast, and other resources are built immediately; if the manager is busy,
   * the activity waits for its broadcasts.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);

    // Inflate the radio controls.
    
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls layout is optional: without the stub, the later button lookups return null and
    // each use is guarded.
    if (stub != null) 
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID keeps the inflated layout's own root id instead of replacing it with one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null)
      {
        // Hides the stub when inflation returned nothing.
        stub.setVisibility(View.GONE);
      }
      else
      {
        TextView titleView = (TextView) inflatedView.findViewById(R.id.track_title);
        if (titleView != null)
        {
          try
          {
            // If ColorParser rejects the string, the catch leaves the layout's default text color
            // in place.
            titleView.setTextColor(ColorParser.parseColor("#bebebe"));
          }
          catch (IllegalArgumentException e)
          {
          }
        }
      }
    }
    
    // Initialize the play and pause buttons.

    if (playButton == null)
    {
      // Buttons are looked up only while their fields are null; each null check lets a layout
      // without that button work.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }
    
    // Apply the theme.
    
    if (themeId == -1) { themeId = ThemeHelper.getActionBarTheme(this); }
    // The bar can be null, in which case the logo and theme steps are skipped.
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null)
    {
      ThemeHelper.setActionBarLogo(supportActionBar, false, iconLoader.load(this, "list"));
      ThemeHelper.applyActionBarTheme(this, supportActionBar, themeId);
    }
    
    // Set up the list and the background.
    
    ListView list = getListView();
    // Long-pressing a row opens onCreateContextMenu for that row.
    registerForContextMenu(list);
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) 
    {
      ImageLoader.setImageResource(backgroundImage, getResources(), R.drawable.radio47177_background_image);
    }
    View backgroundFrostingView = findViewById(R.id.background_frosting);
    if (backgroundFrostingView != null) 
    {
      backgroundFrostingView.setBackgroundColor(2134061875);
    }
    
    // Restore application state.
    
    boolean configChange = false;
    // A bundle is present only when the activity is being recreated, for example after rotation.
    if (savedInstanceState != null)
    {
      // Note whether track info was shown or being retrieved before.
      
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // Example: rotating while the progress dialog is fetching info bundles pendingTrackItem, so
      // configChange becomes true and the playlist load below uses age 0.
      configChange = pendingTrackItem != null || showingTrackInfo;
      
      // Get track info.
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Playback status.
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // Puts the last title back on screen at once, before any service broadcast arrives.
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // Load the playlist.
    
    playbackStartPending = false;
    // Only an idle manager gets a new request; a load or expansion already under way is left to
    // finish and report back by broadcast.
    if (!Radio47177_PlaylistManager.isLoadingOrExpanding(this))
    {
      // If the playlist can be loaded from the last saved copy, do so.
      
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio47177_track_types,R.array.Radio47177_track_files);
      if (playlistExpandable)
      {
        // Example of the age passed below: on a fresh start both flags are false, so any saved
        // copy up to DAY_IN_MILLIS (86,400,000 ms) old is accepted; with track info being restored
        // the limit is 0.
        needRefreshAction = true;

        // Accept a saved copy up to a day old, or use a zero max age while
        // track info is being restored.
        
        loadPlaylist((!showingTrackInfo && !configChange) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      
      // Otherwise the playlist must be created manually.
      
      else
      {
        // Built synchronously from the resource arrays, so no manager broadcast is needed and the
        // list appears at once.
        playlist =
          new Playlist.PlaylistBuilder(this)
            .setPath("Radio47177/radio_playlist_309264_245803_47177")
            .setResources(this, R.array.Radio47177_track_files, R.array.Radio47177_track_titles, R.array.Radio47177_track_descriptions, R.array.Radio47177_track_types)
            .setBuildMode(Playlist.BuildMode.AUTOMATIC)
            .setPlaylistMode(currentPlaylistMode())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();

        refreshList(list);
      }
    }
    
    // The playlist manager is already working on the playlist.
    
    else
    {
      // Only a fresh start recomputes these; a recreated activity keeps the bundled values.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio47177_track_types, R.array.Radio47177_track_files);
        needRefreshAction = playlistExpandable;
      }
      // When the menu does not exist yet, showRefreshProgress only records the request for
      // onCreateOptionsMenu.
      if (Radio47177_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    
    // Audio is delivered by the media stream.

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // Report the lifecycle event.
    
    AnalyticsTracker.onActivityCreate(this);
    
    ActivityHelper.setup(this);
    
    // Capture display orientation.
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The rotation is only recorded here.
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Binds the audio service and registers all three receivers on every start; onStop undoes each
   * step, so the two must stay paired.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    
    AnalyticsTracker.onActivityStart(this);

    // Update the action bar for the theme.
    
    ThemeHelper.applyActionBarBackground(getSupportActionBar(), themeId);

    // Retrieve the audio player type.

    playerType = PodcastPreferences.getPlayerType(this);
    
    // Bind to the playback service if it's not already bound.

    if (!serviceBound && !bindPending)
    {
      // Set before bindService so a second onStart before the connection arrives does not bind
      // again.
      bindPending = true;
      {
        // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
        // type travel with the binding intent.
        Intent playerIntent = new Intent("com.mivorio.dev245803.app309264.audio.action.START", null, this, AudioService.class);
        playerIntent.putExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 3);
        bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Set up the audio service receiver.
    
    if (audioServiceReceiver == null)
    {
      // Receivers exist only between onStart and onStop, so broadcasts sent while stopped are
      // missed; the updateNowPlaying call at the end of onStart and the check in onRestart catch
      // up.
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev245803.app309264.broadcast.STATE_CHANGED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.broadcast.NOW_PLAYING_TEXT_CHANGED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.broadcast.POSITION_CHANGED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.broadcast.TRACK_CHANGED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) { registerReceiver(audioServiceReceiver, receiverFilter); }
    }

    // Register for ringtone notifications.
    
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev245803.app309264.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, ringtoneFilter); }
    }
    // Attach the playlist manager receiver.
    
    if (playlistReceiver == null)
    {
      // Receives load, expand, save and error results from the playlist manager.
      IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_LOADED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_SAVED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      receiverFilter.addAction("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.broadcast.ERROR");
      receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) { registerReceiver(playlistReceiver, receiverFilter); }
    }
    
    // Update display state.
    
    updateNowPlaying();
  }
  
  /**
   * Catches up on playlist manager results that finished while the receiver was unregistered, but
   * only for expandable playlists.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Pick up the playlist manager's progress made while stopped.

    if (playlistExpandable)
    {
      AnalyticsTracker.onActivityRestart();
      
      PlaylistStatus status = Radio47177_PlaylistManager.getStatus(this);
      // An EXPANDED status starts expandPlaylist, which sends a new expand request.
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      
      // Reload the saved playlist.

      else if (status == PlaylistStatus.SAVED)
      {
        // A SAVED status reloads the saved copy, accepting one up to a day old.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    
    // Restore the list position.

    if (listState != null)
    {
      // The list state captured by onRestoreInstanceState is applied once and then dropped, so
      // later resumes keep the user's current scroll.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    
    AnalyticsTracker.onActivityResume(this);
  }
  
  @Override
  public void onBackPressed() 
  {
    AnalyticsTracker.onActivityBackPressed(this);
    
    super.onBackPressed();
  }
  
  /**
   * Saves the list scroll position and the playlist's current index and playback state to
   * preferences before the activity leaves the front.
   */
  @Override
  protected void onPause()
  {
    AnalyticsTracker.onActivityPause(this);
    super.onPause();
    
    // Save the list position so it can be restored later.

    savePlaybackPosition();

    retainingInstance = false;
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Saves the playlist, then stops the cache task, unbinds the service, unregisters the receivers
   * and drops view references, reversing onStart.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    
    // Save the playlist unless the playlist manager is busy with it.
    
    if (playlistExpandable && !Radio47177_PlaylistManager.isSavingOrExpanding(this))
    {
      // Skipped while the manager is saving or expanding so that this save does not overlap the
      // manager's own write of the same file.
      savePlaylist();
    }
    
    // Stop updating the audio cache.

    if (cacheSyncTask != null)
    {
      // cancel(true) may interrupt the worker; the task's loops also check isCancelled between
      // items.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Disconnect from the service.

    if (serviceBound || bindPending)
    {
      // Unbinds even if the connection has not arrived yet, since bindService has already
      // registered playerConnection.
      unbindService(playerConnection);
      serviceBound = false;
      bindPending = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    // Stop listening for ringtone success messages.
    
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    
    // Stop listening for playlist expansion results.
    
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    
    // Release views.

    trackTitleView = null;
    // Cleared so the next lookup fetches the view again; hiding the spinner also resets
    // startProgressWhenReady.
    seekBar = null;
    hideRefreshProgress();
    
    AnalyticsTracker.onActivityStop(this);
  }

  /**
   * Stops any running track-info fetch, drops the service reference and blink timer and releases
   * the background image.
   */
  @Override
  protected void onDestroy()
  {
    AnalyticsTracker.onActivityDestroy(this);
    super.onDestroy();
    
    // Stop loading metadata.
    
    if (trackInfoTask != null)
    {
      // Cancelling stops the task from delivering a result to the destroyed activity's fields and
      // dialogs.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    // Stops the blink timer so it no longer toggles this activity's label.
    blinkTask.stop();
   
    // Release the background image.
    
    if (backgroundImage != null)
    {
      // Clearing both drawables lets the background bitmap be released with the activity.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }
  
  @Override
  public Object onRetainNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause resets it.
    retainingInstance = true;
    
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Every key written here is read back under the same name in onCreate or onRestoreInstanceState,
   * so renaming one requires changing both sides.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    
    // Save the current list state.

    listState = getListView().onSaveInstanceState();
    // The list state is also kept in listState and is applied in onResume.
    savedInstanceState.putParcelable("listState", listState);
    
    // Save any active track info dialog.
    
    if (pendingTrackItem != null)
    {
      // Written only while a fetch is pending, so a missing key reads back as null.
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is saved.
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Save the status.
    
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  
  /**
   * Only the list state is restored here; everything else is restored in onCreate.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
    
    // Remember the list state for onResume.

    listState = savedInstanceState.getParcelable("listState");
  }
  
  // Expand the playlist.
  
  private void expandPlaylist()
  {
    // Asks the playlist manager to expand the track resources into a playlist and save it as JSON.
    // The skeleton playlist carries only the path and modes; the resources travel as array ids in
    // the intent, and the outcome returns as a PLAYLIST_EXPANDED or ERROR broadcast.
    Intent playlistManagerIntent = new Intent("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio47177_PlaylistManager.class);
    Playlist playlist =
      new Playlist.PlaylistBuilder(this)
        .setPath("Radio47177/radio_playlist_309264_245803_47177")
        .setBuildMode(Playlist.BuildMode.AUTOMATIC)
        .setPlaylistMode(currentPlaylistMode())
        .setRepeatMode(Playlist.RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();

    // If no playlist could be built, the user gets a toast and the list is redrawn from whatever
    // playlist the activity already has.
    if (playlist != null)
    {
      // Set the playlist in the playlist manager for expansion.

      Radio47177_PlaylistManager.setCurrentPlaylist(playlist);

      // Pass the array resources to expand and save the JSON playlist
      // afterwards.

      playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILES_RES_ID",           R.array.Radio47177_track_files);
      playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TITLES_RES_ID",          R.array.Radio47177_track_titles);
      playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",    R.array.Radio47177_track_descriptions);
      playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.TRACK_TYPES_RES_ID",     R.array.Radio47177_track_types);
      playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME",               "Radio47177_playlist.json");
      playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",   true);
      // The skeleton is placed in the manager's static slot before the service starts, because the
      // manager reads it from there.
      startService(playlistManagerIntent);

      // Show a progress meter.

      showRefreshProgress();
    }
    else
    {
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      refreshList(getListView());
    }
  }
  
  // Manage the playlist.

  private void refreshList(ListView list)
  {
    // Binds the adapter on first call and repoints it afterwards, restores the saved scroll
    // position, then starts playback if that was requested before the service connected.
    if (list != null)
    {
      // Bind the list control.
      
      if (getListAdapter() == null)
      {
        // The first call creates the adapter; later calls reuse it so the list view keeps its
        // state.
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio47177));
      }
      else
      {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
        if (playlistAdapter != null) { playlistAdapter.setPlaylist(playlist); }
      }
      
      // Restore the saved list position.

      SharedPreferences extraPrefs = getPreferences(MODE_PRIVATE);
      if (extraPrefs != null)
      {
        // Index and pixel offset written by savePlaybackPosition; defaults of 0 scroll to the top
        // of the list.
        int position = extraPrefs.getInt("listIndex", 0);
        int top = extraPrefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(position, top);
      }

      // If playback start is pending, start playback now.
      
      if (playbackStartPending && playlist != null && audioService != null)
      {
        // && binds tighter than ||, so playback starts when the service is stopped, or when it is
        // paused on a different playlist; paused on this same playlist does nothing.
        boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !synced)
        {
          playTrack(0);
        }
        // Cleared whether or not playback started, so the request is handled only once.
        playbackStartPending = false;
      }
    }
  }
  
  // Play the track at the given index.

  private void playTrack(int selectedTrackIndex)
  {
    // Set the playlist at the selected track.

    if (playlist != null) { playlist.setCurrentIndex(selectedTrackIndex); }
    // The item comes from the adapter, so an adapter must already be set; a null item skips
    // playback.
    AudioItem item = (AudioItem) getListAdapter().getItem(selectedTrackIndex);
    if (item != null)
    {
      // Start a new player using the selected track.

      if (audioService != null)
      {
        // The service is handed this playlist before the play intent so that the track index in
        // the intent refers to it.
        audioService.setPlaylist(playlist);
        audioService.syncPlaylist();
        audioService.setPlayFromStart(false);

        // Uses the service's own play action and class so the same code works for whichever
        // service type is bound.
        Intent playerIntent = new Intent(audioService.getPlayAction(), null, Radio47177.this, audioService.getClass());
        playerIntent.putExtra("com.mivorio.dev245803.app309264.extra.TRACK_INDEX", selectedTrackIndex);
        startService(playerIntent);

        // Let the track title view be looked up again.

        trackTitleView = null;
        
        // Bind to the service if it's not connected.

        if (!serviceBound)
        {
          // Binds with the play intent when not connected; the connection callback then updates
          // the display.
          bindPending = true;
          bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Otherwise just update the display.

        else
        {
          // Already connected, so the display is refreshed now; the null title view makes
          // updateNowPlaying fetch the new title.
          updateNowPlaying();
        }
      }
    }
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    // Example: with listOffset 0, tapping row 3 plays playlist index 3.
    int selectedTrackIndex = listOffset + position;
    if (selectedTrackIndex >= 0)
    {
      playTrack(selectedTrackIndex);
    }
    
    super.onListItemClick(l, v, position, id);
  }
  
  // Manage playback modes.
  
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
  {
    // Applies the repeat mode to the service, the activity's playlist and the shared preferences,
    // then optionally shows a toast.
    if (audioService != null)
    {
      audioService.setRepeatMode(newMode);
    }
    
    if (playlist != null)
    {
      playlist.setRepeatMode(newMode);
    }

    // Store the new mode in the preferences.

    SharedPreferences repeatPreferences = getSharedPreferences("com.mivorio.dev245803.app309264.AudioActivity", Context.MODE_PRIVATE);
    if (repeatPreferences != null)
    {
      SharedPreferences.Editor repeatPrefsEditor = repeatPreferences.edit();
      if (repeatPrefsEditor != null)
      {
        // Stored as the enum name so that the name can be turned back into the constant with
        // valueOf.
        repeatPrefsEditor.putString("REPEAT_MODE", newMode.name());
        // commit writes synchronously before returning.
        repeatPrefsEditor.commit();
      }		              
    }
    
    // Display a toast indicating the new mode.

    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }
  
  /**
   * Applies the shuffle mode to the activity's playlist and separately to the service's playlist
   * object, then stores it under PLAYLIST_MODE, which currentPlaylistMode reads first.
   */
  private void setShuffleMode(Playlist.PlaylistMode newMode, String toastText)
  {
    if (playlist != null)
    {
      playlist.setPlaylistMode(newMode);
    }

    // Manage the service playlist if it's available.
    
    Playlist servicePlayList = null;
    if (audioService != null)
    {
      servicePlayList = audioService.getPlaylist();
    }
    if (servicePlayList != null)
    {
      servicePlayList.setPlaylistMode(newMode);
    }
    
    // Store the new mode in the preferences.

    SharedPreferences mainPreferences = getSharedPreferences("com.mivorio.dev245803.app309264.AudioActivity", Context.MODE_PRIVATE);
    if (mainPreferences != null)
    {
      SharedPreferences.Editor mainPrefsEditor = mainPreferences.edit();
      if (mainPrefsEditor != null)
      {
        mainPrefsEditor.putString("PLAYLIST_MODE", newMode.name());
        mainPrefsEditor.commit();
      }             
    }
    
    // Display a toast indicating the new mode.
    
    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }
  
  // Return the current mode of the playlist.

  private Playlist.PlaylistMode currentPlaylistMode()
  {
    // Resolution order is the stored preference, then the activity's playlist, then the service,
    // then SEQUENTIAL; a stored string that is not a constant name makes valueOf throw.
    String storedMode = getSharedPreferences("com.mivorio.dev245803.app309264.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
    Playlist.PlaylistMode mode = storedMode != null ? Playlist.PlaylistMode.valueOf(storedMode) : null;
    
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.getPlaylistMode();
      }
      else
      {
        if (audioService != null)
        {
          mode = audioService.getPlaylistMode();
        }
        else
        {
          mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
      }
    }
    
    return mode;
  }

  // Save the position of the music list when pausing.

  private void savePlaybackPosition()
  {
    // Records the first visible row and the pixel offset of its top edge; with no visible child,
    // as in an empty list, the offset is 0.
    int position = getListView().getFirstVisiblePosition();
    View child = getListView().getChildAt(0);
    int top = (child == null) ? 0 : child.getTop();
    
    // getPreferences is private to this activity, so these keys do not clash with the shared
    // AudioActivity preferences.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    { 
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", position);
        editor.putInt("listTop", top);
        if (playlist != null)
        {
          // Saved only when a playlist exists; the state is stored as its enum name.
          editor.putString("playerState", playlist.getPlaybackState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  // Set up the share and refresh actions.

  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    // Builds the share item from the radio menu and the refresh item from the default menu, each
    // kept or removed according to its flag.
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null)
        {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          // The share intent is built when the menu is created, from whatever track is current at
          // that moment.
          shareActionProvider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
      // With sharing disabled the item is removed instead of being hidden.
      menu.removeItem(R.id.share);
    }
    
    inflater.inflate(R.menu.default_options_menu, menu);
    if (needRefreshAction)
    {
      // Captures the refresh item so later spinner calls can attach to it.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        // Carries out a spinner request made before the menu existed.
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      // Null tells showRefreshProgress that no item exists to take the spinner.
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  // Handle options menu requests.

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    // Items handled here set result; anything left unhandled goes to ThemeHelper and then to the
    // superclass.
    boolean result = false;
    switch (item.getItemId()) 
    {
      // Stop playback.

      case R.id.stop:
        result = true;
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      break;

      // Save the list position and expand the playlist again.

      case R.id.refresh:
        // The scroll position is saved first because the expanded list is rebound later, and
        // refreshList restores from the saved values.
        savePlaybackPosition();
        result = true;
        expandPlaylist();
      break;

      // Share the current track with another application.

      case R.id.share:
        result = true;
        startActivity(createShareIntent());
      break;

      // Shuffle the playlist.

      case R.id.shuffle_mode_on:
        // The shuffle cases leave result false, so these items are also offered to
        // ThemeHelper.handleMenuItem and the superclass.
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
      break;
      
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      break;

      // Repeat mode for the current track.

      case R.id.repeat_mode_off:
        // Repeat cases only apply when there is a playlist; without one they fall through to the
        // later handlers.
        if (playlist != null) { result = true; setRepeatMode(Playlist.RepeatMode.OFF, null); }
      break;

      case R.id.repeat_mode_single:
        if (playlist != null) { result = true; setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); }
      break;

      // Repeat mode for all tracks in the playlist.

      case R.id.repeat_mode_all:
        if (playlist != null) { result = true; setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); }
      break;
      
      // Report that there's no current track to move to.
      
      case R.id.goto_current_track:
        result = true;
        // isPlayingPlaylist is checked first and guarantees playlist is non-null before its
        // methods are called.
        if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
        {
          getListView().setSelection(playlist.getCurrentIndex());
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      break;
    }
    
    // Short-circuit order: ThemeHelper is consulted only if this method did not handle the item,
    // and the superclass only if neither did.
    if (   result
        || ThemeHelper.handleMenuItem(this, item)
        || super.onOptionsItemSelected(item)
       )
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * True only when this activity's playlist is the one the service is playing; most display
   * updates depend on it.
   */
  private boolean isPlayingPlaylist()
  {
    return (   audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist())
           );
  }
  
  /**
   * Encodes each action as a menu group id (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
   * info) with the list position as item id, which onContextItemSelected decodes.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    
    // The menu info is cast as an adapter-view info, which is what a long press on a list row
    // supplies.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int selectedTrackIndex = info.position + listOffset;
    if (playlist != null && playlist.isValidIndex(selectedTrackIndex))
    {
      AudioItem audioItem = playlist.getItem(selectedTrackIndex);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.getTitle());
        // Track info is offered only when the item exists.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone also requires telephony, so devices without a phone radio do not see it.
      if (ringtoneMenuEnabled && hasTelephony())
      {
        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled)
      {
        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled)
      {
        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * Decodes the group id as the action and the item id as the list position, and returns true for
   * every group it handles.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) 
  {
    boolean result = false;
    
    // Handle context menu selections.
    
    int position = item.getItemId();
    // An item id of -1 marks an item without a position, which goes to the superclass instead.
    if (position != -1)
    {
      // Example: item id 2 with offset 0 acts on playlist index 2.
      int selectedTrackIndex = listOffset + position;
      switch (item.getGroupId()) 
      {
        case 1: // Ringtone
          if (ringtoneMenuEnabled)
          {
            setAsSound(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
          }
        break;

        case 2: // Notification Sound
          if (notificationSoundEnabled)
          {
            setAsSound(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          }
        break;

        case 3: // Alarm Sound
          if (alarmSoundEnabled)
          {
            setAsSound(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
          }
        break;

        case 4: // Share
          if (shareEnabled)
          {
            Intent intent = null;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(selectedTrackIndex);
              if (audioItem != null)
              {
                // An empty description falls back to the app title text.
                String description = describeTrack(audioItem);
                if (description.length() == 0)
                {
                  description = getString(R.string.listening_to, ThemeHelper.getTitleText(this, themeId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
        break;

        case 6: // Track info
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(selectedTrackIndex);
            if (trackItem != null)
            {
              trackItem.getType().isLiveStream();

              // Remember the track reference and open the dialog.
              
              pendingTrackItem = trackItem;
              // showDialog(3) makes onPrepareDialog start the fetch for pendingTrackItem.
              showDialog(3);
            }
          }
        break;

        // Live streams and non-downloadable items are skipped, so a download is only ever
        // requested for a finite file.
        case 11: // Download the track and play it
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(selectedTrackIndex);
            if (trackItem != null)
            {
              if (trackItem.isDownloadable())
              {
                if (!trackItem.getType().isLiveStream())
                {
                  if (cacheService != null)
                  {
                    // The third argument is true here, matching the AUTOPLAY extra of true in the
                    // fallback intent.
                    cacheService.download(trackItem.getUri(), false, true);
                  }

                  else
                  {
                    // Without a connected cache service the request is sent as an intent that
                    // starts the service.
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", trackItem.getUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                  }
                }
              }
            }
          }
        break;

        case 12: // Download the track
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(selectedTrackIndex);
            if (trackItem != null)
            {
              if (trackItem.isDownloadable())
              {
                if (!trackItem.getType().isLiveStream())
                {
                  if (cacheService != null)
                  {
                    // The third argument is false here, matching the AUTOPLAY extra of false in
                    // the fallback intent.
                    cacheService.download(trackItem.getUri(), false, false);
                  }

                  else
                  {
                    Intent downloadIntent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", trackItem.getUri());
                    downloadIntent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                  }
                }
              }
            }
          }
        break;

        case 13: // Cancel download
          if (playlist != null)
          {
            if (cacheService != null)
            {
              AudioItem trackItem = playlist.getItem(selectedTrackIndex);
              if (trackItem != null)
              {
                // Cancelling requires a connected cache service; there is no intent fallback for
                // it.
                cacheService.cancelDownload(trackItem.getUri());
              }
            }
          }
        break;

        // Play the selected track.

        case 14:
          // Groups 14 and 15 both play the selected track.
          playTrack(selectedTrackIndex);
        break;

        case 15:
          playTrack(selectedTrackIndex);
        break;
        
        // Pauses only when the selected row is the current track of the playlist the service is
        // playing.
        case 16: // Pause the current track
          if (audioService != null)
          {
            if (playlist != null)
            {
              if (isPlayingPlaylist())
              {
                if (playlist.isCurrentIndex(selectedTrackIndex))
                {
                  audioService.syncPlaylist();
                  audioService.setPlayFromStart(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                }
              }
            }
          }
        break;
        
        case 17: // Stop the current track
          if (audioService != null)
          {
            if (playlist != null)
            {
              if (   isPlayingPlaylist()
                  && playlist.isCurrentIndex(selectedTrackIndex)
                 )
              {
                // Stops only when the selected row is the current track of the playlist the
                // service is playing.
                audioService.syncPlaylist();
                audioService.setPlayFromStart(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
              }
            }
          }
        break;
        
        case 18: // Reset playback position
          if (audioService != null)
          {
            if (playlist != null)
            {
              boolean update = false;
              if (   
                     isPlayingPlaylist()
                     && playlist.isCurrentIndex(selectedTrackIndex)
                  )
              {
                audioService.syncPlaylist();
                audioService.setPlayFromStart(false);
                // For the playing track the player is released before its stored progress is reset
                // to 0.
                audioService.releasePlayer();
                if (cacheService != null)
                {
                  cacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                }
                update = true;
              }
              else if (cacheService != null)
              {
                // For any other track only the stored progress is reset, which needs the cache
                // service.
                cacheService.setProgress(playlist.getUri(selectedTrackIndex), 0);
                update = true;
              }
              
              if (update)
              {
                // Rows are redrawn only when a reset actually took place.
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
              }
            }
          }
        break;

        case 19: // Delete the cached file
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(selectedTrackIndex);
            if (trackItem != null)
            {
              if (cacheService != null)
              {
                // Without a connected cache service the delete is sent as an intent.
                cacheService.deleteCache(trackItem.getUri());
              }

              else
              {
                Intent deleteIntent = new Intent("com.mivorio.dev245803.app309264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", trackItem.getUri());
                startService(deleteIntent);
              }
            }
          }
        break;
        
        default:
          // Returns right away, skipping the result = true that follows the switch.
          return super.onContextItemSelected(item);
      }
      result = true;
    }
    
    // Let the superclass handle items without a position.
    
    else
    {
      result = super.onContextItemSelected(item);
    }
    
    return result;
  }
  
  /**
   * Dialogs are created once per id and reused until removeDialog is called; onPrepareDialog runs
   * before every show and fills in the contents.
   */
  @Override
  protected Dialog onCreateDialog(int id) 
  {
    Dialog dialog = null;
    switch(id) 
    {
      case DialogFactory.DIALOG_ABOUT:
        dialog = DialogFactory.create(this);
      break;
      
      case 2: // Track metadata dialog.
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the dialog's
        // views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialogInterface, int which) 
            {
              // Both OK and cancel clear the flag, so a recreated activity will not reopen the
              // dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      break;
      
      case 3: // Track info progress indicator.
        // Indeterminate, because the fetch reports no progress.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling drops the task and pending item and removes the dialog so a later request
            // creates a fresh one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
      break;
      
      default:
        return super.onCreateDialog(id);
    }
    return dialog;
  }
  
  /**
   * Id 2 renders the stored track info; id 3 starts a fetch for pendingTrackItem and shows dialog
   * 2 when the result arrives.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) 
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Renders only when there is info to show and the view exists.
      if (showingTrackInfo && trackInfoView != null)
      {
        // Title.

        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null)
        {
          // An empty title shows the track_has_no_title string instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            title.setText(trackInfoTitle);
          }
          else
          {
            title.setText(getString(R.string.track_has_no_title));
          }
        }
        
        // Artist.
        
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Each section shows its heading, rule and text only when its value is non-empty;
        // otherwise all three are GONE so no empty heading is left.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        
        // Album.
        
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        
        // Year.
        
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        
        // Shoutcast.
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        
        // Description.
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so that it runs after layout; scrolling before layout would
            // have no content height to scroll through.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable() 
              { 
                public void run() 
                { 
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Copied into a final local so that the listeners below can reach the item after the field
      // has been cleared.
      final AudioItem item = pendingTrackItem;
      if (item != null)
      {
        // Live streams get stream metadata; other items get tag info from an asset or remote task.
        if (item.getType().isLiveStream())
        {
          pendingTrackItem = item;
          MetadataTask task = new MetadataTask(new MetadataTask.Listener()
          {
            public void onMetadata(StreamMetadata metadata)
            {
              // The progress dialog is removed before dialog 2 is shown, so both are never on
              // screen together.
              removeDialog(3);
              pendingTrackItem = null;
              String newline = System.getProperty("line.separator");
              // Compared by reference with StreamMetadata.empty(), so only that exact object
              // counts as no data.
              if (metadata != null && metadata != StreamMetadata.empty())
              {
                if (metadata.getSongTitle().length() > 0)
                { 
                  // Example: item "R" with song "S" gives "R", two line breaks, then "S".
                  trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle(); 
                }
                else
                {
                  trackInfoTitle = item.getTitle();
                }
                trackInfoShoutcast = new StringBuilder()
                  .append(metadata.getStatus() == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online))
                  .append(newline)
                  .append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
                  .append(newline)
                  .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
                  .append(newline)
                  .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
                  .append(newline)
                  .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                  .toString();
              }
              else
              {
                trackInfoTitle = item.getTitle();
                trackInfoShoutcast = "";
              }
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.getDescription();
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              trackInfoTask = null;
              
              // Fields are filled before showDialog(2), which prepares the dialog from them.
              showDialog(2);
            }
          });
          // Stored before execute so that cancel and onDestroy can reach the task.
          trackInfoTask = task;
          task.execute(item.getUri());
        }
        else
        {
          pendingTrackItem = item;
          TrackInfoListener listener = new TrackInfoListener()
          {
            public void onTrackInfo(TrackInfo trackInfo)
            {
              removeDialog(3);
              pendingTrackItem = null;
              trackInfoTitle = item.getTitle();
              // A null result leaves artist, album and year blank, so those sections are hidden.
              if (trackInfo != null)
              {
                trackInfoArtist = trackInfo.getArtist();
                trackInfoAlbum = trackInfo.getAlbum();
                trackInfoYear = trackInfo.getYear();
              }
              else
              {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
              }
              trackInfoShoutcast = "";
              trackInfoDescription = item.getDescription();
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              trackInfoTask = null;
              showDialog(2);
            }
          };
          
          // Assets are read through a file descriptor; everything else is fetched by URI.
          if (item.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;

            try
            {
              AssetFileDescriptor fileDescriptor;

              // Get the file from the asset folder for the selected track.

              String fileName = item.getUri();
              // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty folder
              // uses the URI as it is.
              String audioFolder = playlist != null ? playlist.getFolder() : null;
              if (   audioFolder != null
                  && !"".equals(audioFolder)
                  )
              {
                fileName = audioFolder + "/" + fileName;
              }

              // openFd throws IOException when the asset is missing or cannot be opened as a file
              // descriptor.
              fileDescriptor = getAssets().openFd(fileName);
              task.execute(fileDescriptor);
            }
            catch (IOException e)
            {
              e.printStackTrace(); 
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null)
              {
                // Posted so that removeDialog and showDialog run after the current prepare call
                // returns rather than inside it; the user still sees the dialog with title and
                // description only.
                handler.post(new Runnable()
                {
                  public void run()
                  {
                    removeDialog(3);
                    pendingTrackItem = null;
                    trackInfoTask = null;
                    trackInfoTitle = item.getTitle();
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.getDescription();
                    trackInfoScrollY  = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            trackInfoTask = task;

            task.execute(item.getUri());
          }
        }
      }
      else
      {
        if (handler != null)
        {
          // Posted for the same reason: the dialog being prepared is removed only after
          // preparation finishes.
          handler.post(new Runnable()
          {
            public void run()
            {
              removeDialog(3);
              Toast.makeText(Radio47177.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
    
  // Check if the device can make phone calls before enabling ringtone options.
  
  private boolean hasTelephony()
  {
    // True unless a telephony manager exists and reports PHONE_TYPE_NONE, so a missing manager
    // counts as having telephony.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean result = true;
    if (telephonyManager != null  && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    {
      result = false;
    }
    return result;
  }
  
  // Set a ringtone, alarm, or notification sound.
  
  private void setAsSound(int index, int type)
  {
    // Requires mounted external storage, then a playlist and a valid, non-live item; each failure
    // shows its own toast, and the storage toast appears only when storage is not mounted.
    boolean canSaveAudio = false;
    String storageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(storageState))
    {
      canSaveAudio = true;
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        if (item != null)
        {
          if (item.getType().isLiveStream())
          {
            // A live stream cannot be saved as a sound file, so it is rejected with a toast that
            // names the sound type.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            // Ringtones need telephony; notification and alarm sounds do not.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The item, folder and sound type travel as extras to SetRingtoneService, which
            // reports back through SetRingtoneReceiver.
            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_ITEM", item);
            setRingtoneIntent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            setRingtoneIntent.putExtra("com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setRingtoneIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }

    if (!canSaveAudio)
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }
  
  // Get the type name for an audio category constant.
  
  private String getSoundTypeName(int type)
  {
    // Throws for any type other than the three RingtoneManager constants; every caller in this
    // class passes one of those three.
    String name = null;
    switch (type)
    {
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
  // Create an intent to share the current track with another mobile app.

  private Intent createShareIntent() 
  {
    // Prefers the service's now-playing text plus a shareable URI, then the playlist's current
    // item, then the app title.
    Intent shareIntent = null;
    String description = "";
    if (audioService != null && audioService.hasTrack())
    {
      // Get the description.
      
      String title = audioService.getNowPlayingText();
      // The no-track placeholder is not shared as a title.
      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
      {
        description = getString(R.string.listening_to, title);
      }

      // Append the track address if it can be shared.
      
      AudioItem item = audioService.getCurrentItem();
      if (item != null && item.shouldShareUri())
      {
        // Example: title text "T" with a shareable URI "u" gives the listening-to text for "T", a
        // space, then "u".
        if (description.length() > 0) { description += " "; }
        description += item.getUri();
      }
    }
    else if (playlist != null)
    {
      // -1 means the playlist has no current item, so the app title fallback is used.
      if (playlist.getCurrentIndex() != -1)
      {
        description = describeTrack(playlist.getCurrentItem());
      }
    }

    if (description.length() == 0)
    {
      description = getString(R.string.listening_to, ThemeHelper.getTitleText(this, themeId));
    }
    
    // Create the share intent.

    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
    return shareIntent;
  }
  
  /**
   * Builds a share line from the title, artist, album, year and shareable URI; without a title it
   * uses just the URI, or an empty string when there is none.
   */
  private String describeTrack(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      description = item.getTitle();
      if (description != null && description.length() > 0)
      {
        // Get tag information.

        String artist = item.getArtist();
        String album = item.getAlbum();
        String year =  item.getYear();
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Create the description.

        if (hasArtist || hasAlbum || hasYear)
        {
          // Example: title "T" with album "B" only gives "T (B)".
          description += " (";
          if (hasArtist)
          {
            description += artist;
            if (hasAlbum)
            {
              description += ", " + album;
            }
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            description += album;
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasYear)
          {
            description += year;
          }
          description += ")";
        }

        // Append the track address if it can be shared.

        if (item.shouldShareUri())
        {
          // A space separates the URI from any text before it.
          if (description.length() > 0) 
          { 
            description += " "; 
          }
          description += item.getUri();
        }
      }
      else
      {
        // With no title the URI alone is used, and with no URI either the result stays empty.
        String url = item.getUri();
        if (url != null && url.length() > 0)
        {
          description = item.getUri();
        }
        else
        {
          description = "";
        }
      }
    }
    // A non-empty result is wrapped in the listening-to text; an empty one stays empty. For
    // example, a title "T" with artist "A" and year "Y" gives listening-to "T (A, Y)".
    if (description.length() > 0)
    {
      description = getString(R.string.listening_to, description);
    }
    return description;
  }
  
  // Support onClick events.

  @Override
  public void onClick(View v) 
  {
    // The play, pause and stop buttons go to the service; prev and next go to the service only
    // when it plays this playlist and otherwise move the local cursor; the shuffle and repeat
    // boxes toggle modes.
    if (v != null)
    {
      // Manage player state.

      int id = v.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Hand the playlist to the service.
          
          audioService.setPlaylist(playlist);
          // The service is handed the playlist before the play intent so the index refers to it.
          audioService.syncPlaylist();
          
          // Defaults to 0 when there is no playlist.
          int recentlyViewedTrackIndex = 0;
          if (playlist != null)
          {
            recentlyViewedTrackIndex = playlist.getCurrentIndex();
          }

          // Start a new player using the current track.

          Intent playerIntent = new Intent(audioService.getPlayAction(), null, Radio47177.this, audioService.getClass());
          playerIntent.putExtra("com.mivorio.dev245803.app309264.extra.TRACK_INDEX", recentlyViewedTrackIndex);
          playerIntent.putExtra("com.mivorio.dev245803.app309264.extra.PLAYER_TYPE", 3); 
          startService(playerIntent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio47177.this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio47177.this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev)
      {
        // When the service is not on this playlist, the local cursor moves and the rows are
        // redrawn without playing anything.
        if (isPlayingPlaylist())
        {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio47177.this, audioService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingPlaylist())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio47177.this, audioService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null)
        {
          // MANUAL marks this as a user-driven advance.
          playlist.next(Playlist.AdvanceMode.MANUAL);
          BaseAdapter adapter = (BaseAdapter) getListAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }

      // Toggle shuffle mode.

      else if (id == R.id.indicator_shuffle_box)
      {
        // Example: SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
        Playlist.PlaylistMode playlistMode = currentPlaylistMode();
        if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }

      // Toggle repeat mode.

      else if (id == R.id.indicator_repeat_box)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
        // starts from OFF.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
        switch(repeatMode)
        {
          // Switch to repeating the current song.
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

          // Switch to repeating all songs.
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

          // Switch repeat off.
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }
  
  // Display a short toast message.

  private void showToast(String messageText)
  {
    // Empty or null text shows nothing.
    if (messageText != null && messageText.length() > 0)
    {
      if (toast == null) 
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      
      if (toast != null)
      {
        toast.setText(messageText);
        toast.show();
      }
    }
  }
  
  // Manage the indeterminate refresh progress indicator in the action bar.
  
  private void showRefreshProgress()
  {
    // If the menu item isn't available yet, indicate when the action
    // becomes available that it should be visually set to a progress
    // indicator.
    
    if (refreshMenuItem != null)
    {
      // Swapping the action view for a progress layout turns the refresh item into a spinner.
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      // Clearing the action view puts back the normal refresh icon.
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }
  
  // Sync the playback display with the current Now Playing text.
  
  private void updateNowPlaying()
  {
    {
      // Brings the title, time, updater chain and buttons in line with the service, but only when
      // the service is playing this playlist.
      if (   audioService != null
          && isPlayingPlaylist()
         )
      {
        // Get the current play time, falling back to the default time.

        if (audioService.hasTrack())
        {
          // The title is refreshed only when the view has to be looked up again; playTrack and
          // onStop clear the field to force this.
          if (trackTitleView == null)
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1)
          {
            setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            // Update current position periodically, once per second.
            if (currentTimeText != null)
            {
              // One updater at a time: a chain already running is replaced, not doubled.
              currentTimeText.removeCallbacks(positionUpdater);
              // Example: calling this twice while playing still leaves one update per second,
              // because the pending run is removed first.
              currentTimeText.postDelayed(positionUpdater, 1 * 1000);
            }
          }
        }
        else
        {
          setCurrentTime("0:00");
        }
        // The buttons follow isPlaying whether or not there is a track.
        updatePlaybackButtons(audioService.isPlaying());
      }
    }
  }
  
  // Retrieve a playlist from the playlist manager's cache.

  private void loadPlaylist(long ageLimitMilliseconds)
  {
    // The age limit controls how old a saved copy may be; the result comes back as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent playlistManagerIntent = new Intent("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.LOAD", null, this, Radio47177_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", "Radio47177_playlist.json");
    playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMilliseconds);
    startService(playlistManagerIntent);
  }
  
  // Save the playlist to cache for loading at startup without expanding the
  // url list.

  private void savePlaylist()
  {
    // The playlist goes into the manager's static slot before the service starts, because the
    // manager saves whatever is in that slot.
    Intent playlistManagerIntent = new Intent("com.mivorio.dev245803.app309264.Radio47177.PlaylistManager.action.SAVE", null, this, Radio47177_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.mivorio.dev245803.app309264.PlaylistManager.extra.FILENAME", "Radio47177_playlist.json");
    Radio47177_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistManagerIntent);
  }
  
  // Show either the play or the pause button.
  
  private void updatePlaybackButtons(boolean playing)
  {
    // Play and pause are mutually exclusive; pause shows only when playing is true and the service
    // is playing this playlist.
    boolean playlistPlaying = playing && isPlayingPlaylist();
    
    // Update the inline play button.
    
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playlistPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    // Update the pause button.
    
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playlistPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  // Refresh the current time.
  
  private void setCurrentTime(String text)
  {
    // Looked up lazily so that views cleared elsewhere are found again; without the view the text
    // is dropped.
    if (currentTimeText == null)
    {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeText != null)
    {
      currentTimeText.setText(text);
    }
  }
  
  // Refresh the track title.
  
  private void setTrackTitle(String text)
  {
    // statusText is updated even when the view is missing, so the bundle still saves the latest
    // title.
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }
  
  // Task that syncs the cache state with the playlist.

  private CacheSyncTask cacheSyncTask;
  
  // Bring the given playlist in line with the service's playlist and hand it
  // to the service.
  
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Carries the service's current track and state into newPlaylist and hands it to the service;
    // returns early, without handing anything over, when the service plays a different playlist.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // Both callers pass the playlist field, so here playlist and newPlaylist are the same
        // object.
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          
          // Carry the service's current track over to the new playlist.
          
          int trackIndex = servicePlaylist.getCurrentIndex();
          // Example: when the service's stored index no longer points at its current item, the
          // index is found again by item and then by URI; -1 leaves newPlaylist's own index in
          // place.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1)
              {
                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex))
          {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // The playback state is copied whenever the service already has a playlist.
        newPlaylist.setPlaybackState(audioService.getState());
      }
      // Reached either with no service playlist or after the checks above; the early return skips
      // it.
      audioService.setPlaylist(newPlaylist);
      audioService.syncPlaylist();
    }
  }
  
  /**
   * Walks the playlist in the background, reconciling the cache service's flags and states with
   * the files and the current playback, and returns whether anything changed so onPostExecute can
   * redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
  {
    @Override
    protected final Boolean doInBackground(Object... args)
    {
      // Create a flag to track whether any items were updated.
      
      boolean updatedAny = false;
      
      if (playlist != null && cacheService != null)
      { 
        boolean wifi = NetworkUtils.isWifi();
        boolean autoDownload = NetworkUtils.isConnected();
        if (audioService != null)
        {
          boolean serviceSynced = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, serviceItem is AudioItem.empty() rather than
          // the service's current item.
          AudioItem serviceItem = (serviceSynced) ? audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          for (int i = 0; i < size; i++)
          {
            // Allow asynchronous termination.
            if (isCancelled()) { break; }
            
            AudioItem listItem = playlist.getItem(i);
            if (listItem != null)
            {
              String uri = listItem.getUri();
              boolean current = listItem.isSameAs(serviceItem);
              if (cacheService.isKnown(uri))
              { 
                CacheItem cacheItem = cacheService.getItem(uri);
                boolean cached = cacheItem.isCached();
                if (cached)
                {
                  // An item marked cached whose file no longer exists at getPath(uri) has its
                  // cached flag cleared.
                  boolean fileIsCached = (wifi && cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists());
                  if (!fileIsCached)
                  {
                    // File was deleted from the cache.  Update the
                    // track list.

                    cacheService.setCachedFlag(uri, false);
                    updatedAny = true;
                  }
                }

                // Get the item's status.

                CacheItem.CacheState trackState = cacheItem.getState();
                // A queued item resumes downloading when the network is connected, provided it is
                // downloadable and not live.
                if (autoDownload && trackState == CacheItem.CacheState.QUEUED)
                {
                  // Resume downloading if auto download is on.

                  if (listItem.isDownloadable() && !listItem.getType().isLiveStream())
                  {
                    cacheService.download(listItem.getUri(), false, false);
                  }
                }
                
                // Update cache status.

                else if (    trackState == CacheItem.CacheState.PLAYING
                          || trackState == CacheItem.CacheState.STREAMING
                        )
                {
                  // A playing or streaming status is reset to STOPPED unless the item is the
                  // current track of this playlist.
                  if (!serviceSynced || !current)
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updatedAny = true;
                  }
                }
              }

              // Only call for items that are currently playing or being
              // streamed.
              
              if (   serviceSynced
                  && current
                 )
              {
                // The current track's status follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused.
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    updatedAny = true;
                  }
                  else
                  {
                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    updatedAny = true;
                  }
                }
                else if (audioService.isPaused())
                {
                  cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  updatedAny = true;
                }
              }
            }
          }
        }
        else
        {
          // Without an audio service only the cached-file check runs.
          int size = playlist.size();
          for (int i = 0; i < size; i++)
          {
            // Allow asynchronous termination.
            if (isCancelled()) { break; }
            
            AudioItem listItem = playlist.getItem(i);
            if (listItem != null)
            {
              String uri = listItem.getUri();
              if (cacheService.isKnown(uri))
              { 
                CacheItem cacheItem = cacheService.getItem(uri);
                boolean cached = cacheItem.isCached();
                if (cached)
                {
                  boolean fileIsCached = (wifi && cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists());
                  if (!fileIsCached)
                  {
                    // File was deleted from the cache.  Update the
                    // track list.

                    cacheService.setCachedFlag(uri, false);
                    updatedAny = true;
                  }
                }
              }
            }
          }
        }
      }
      
      return updatedAny;
    }
    
    @Override
    protected final void onPostExecute(Boolean updatedAny)
    {
      // Handle asynchronous cancellation.

      boolean cancelled = isCancelled();
      // Redraws only when the task finished uncancelled and changed something.
      if (!cancelled && updatedAny)
      {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() 
    {
    }
  }
}
