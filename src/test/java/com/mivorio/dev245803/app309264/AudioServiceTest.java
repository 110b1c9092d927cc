/*
 * Drives AudioService directly by calling onStartCommand with audio action intents and advancing
 * the main looper's clock, then reads its state and the broadcasts a receiver records in heard.
 * Before the service starts, each URI gets media info of 1000 ms with no preparation delay, so
 * each idle(1000) in trackList covers one track's full length. For each broadcast, heard keeps the
 * STATE, ERROR_MESSAGE or NOW_PLAYING_TEXT extra, chosen by the action's suffix.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The rules AudioService plays by: how it moves on at a track's end under each repeat and
 * playlist mode, what it reports, and TimeFormat. Tracks last one second in the shadow MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivorio.dev245803.app309264.";
	/**
	 * Three stream tracks, with titles T0 to T2 given in the playlist built in setUp.
	 */
	private static final String[] URIS = { "http://localhost:47170/t/0", "http://localhost:47170/t/1", "http://localhost:47170/t/2" };

	private Application app;
	private AudioService service;
	private Playlist playlist;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (String uri : URIS) {
			// MediaInfo(1000, 0) is a duration of 1000 ms with a preparation delay of 0 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		service = Robolectric.setupService(AudioService.class);
		playlist = new Playlist.PlaylistBuilder("Test/list", "Test")
				.addTracks(URIS, new String[] { "T0", "T1", "T2" }, new String[] { "", "", "" },
						new String[] { "stream", "stream", "stream" })
				.build();
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		// An intent that carries CATEGORY_DEFAULT matches only a filter that lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Picks the extra to record from the action suffix; NOW_PLAYING_TEXT is the
				// fallback.
				String extra = intent.getAction().endsWith("STATE_CHANGED") ? "STATE"
						: intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT";
				heard.add(intent.getStringExtra(P + "extra." + extra));
			}
		}, filter);
	}

	@Test
	public void sequentialMovesOnThenStopsAfterTheLastTrackUnlessRepeatingAll() {
		play(0);
		// Playing index 0 first broadcasts the title, then Preparing, then Playing.
		assertEquals(List.of("T0", "Preparing", "Playing"), heard);
		// With repeat off, three ends give T1, T2 and then a stop, after which the playlist index
		// is -1.
		assertEquals("[T1, T2, -]", tracksAfterEnds(3));
		assertEquals(-1, playlist.getCurrentIndex());

		playlist.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(1);
		// With ALL_TRACKS and a start at 1, the end of T2 wraps around to T0.
		assertEquals("[T2, T0, T1]", tracksAfterEnds(3));
	}

	@Test
	public void repeatingOneTrackPlaysItAgainButNextStillMovesOn() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		assertEquals("[T1, T1]", tracksAfterEnds(2));
		send("NEXT", -1);
		assertEquals("T2", service.getCurrentItem().getTitle());
		send("PREVIOUS", -1);
		assertEquals("T1", service.getCurrentItem().getTitle());
	}

	@Test
	public void pauseKeepsThePositionStopForgetsItButKeepsTheTrack() {
		assertEquals(-1, service.getPosition());
		// Index -1 starts from the first track, T0.
		play(-1);
		assertEquals("T0", service.getCurrentItem().getTitle());
		idle(400);
		send("PAUSE", -1);
		// 2000 ms spent paused does not move the position off 400.
		idle(2000);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(400, service.getPosition());
		// PLAY resumes at 400 instead of restarting the track.
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals(400, service.getPosition());
		send("STOP", -1);
		assertTrue(service.isStopped());
		// STOP resets the position to -1 but keeps the track.
		assertEquals(-1, service.getPosition());
		assertTrue(service.hasTrack());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.getPlaybackState());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReportedAfterTheStop() {
		// Makes setting T2 as the data source throw an IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("unreachable"));
		heard.clear();
		send("PLAY", 2);
		assertEquals(List.of("T2", "Stopped", "Unable to play T2"), heard);
		assertFalse(service.isPlaying());
	}

	private void play(int index) {
		send("PLAY", index);
	}

	private void send(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", index);
		// Every action uses start id 1; idle(0) then runs the work the service posted at the
		// current time.
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	private void idle(long millis) {
		// Advances the looper clock by millis, running each delayed message that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** The track playing after each of n track ends, "-" once stopped. */
	private List<String> trackList(int n) {
		List<String> tracks = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			idle(1000);
			// "-" once the service has stopped; otherwise the current title.
			tracks.add(service.isStopped() ? "-" : service.getCurrentItem().getTitle());
		}
		return tracks;
	}

	private String tracksAfterEnds(int n) {
		return trackList(n).toString();
	}
}
