/*
 * Runs each playback scenario once per station screen. The parameter names both the Radio class
 * that open loads by reflection and the radio path segment of its stream URIs on the stub server.
 * open waits until the list adapter holds two rows; the test then taps rows and clicks buttons and
 * menu items. Each action and each clock advance is followed by host.runStarted, so intents sent
 * to AudioService are handled before any assertion. Streams get 600000 ms of media with a
 * PREPARE_MS preparation delay, so idling PREPARE_MS takes a tapped row from Connecting… to
 * Playing.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The playback jobs (play, pause, stop, prev and next, modes, errors, the controls and menu) on each
 * station screen, with AudioService bound and its actions run by AppHost, the stations' streams
 * played by the shadow MediaPlayer, and the stub radio server serving the .pls links that 47174 and
 * 47177 expand.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreensTest {
	/**
	 * Preparation delay of every stream's media info; tests idle this long for a prepare to
	 * finish.
	 */
	private static final int PREPARE_MS = 100;
	private static StubRadioServer server;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each id forms both the Radio class name suffix and the radio path segment on the server.
		return Arrays.asList(new Object[][] { { "47174" }, { "47175" }, { "47177" } });
	}

	private final String station;
	private AppHost host;
	private AudioService service;
	private ActivityController<? extends Activity> controller;
	private SherlockListActivity activity;

	public PlaybackScreensTest(String station) {
		this.station = station;
	}

	/**
	 * Tried before each test until this class holds the port: another test class that serves
	 * there (BindException) may stop its server while this class still needs one.
	 */
	private static void startServer() throws Exception {
		// Stays null if startRadioServer threw, so the next setUp tries again.
		if (server == null) {
			server = AppHost.startRadioServer();
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
		// Reset so that a later startServer creates a new server instead of keeping the stopped
		// one.
		server = null;
	}

	@Before
	public void setUp() throws Exception {
		startServer();
		for (String name : new String[] { "one", "two" }) {
			// Registered for the two stream names before the screen opens, so playback sees 600000
			// ms tracks.
			media(streamUri(name), new ShadowMediaPlayer.MediaInfo(600000, PREPARE_MS));
		}
		host = new AppHost();
		service = host.bind(AudioService.class);
	}

	@Test
	public void tappingARowPlaysIt() {
		open();
		tap(1);
		assertEquals(title(1), text(R.id.track_title));
		// The row shows Connecting… and the pause button appears before the preparation delay has
		// passed.
		assertEquals("Connecting…", rowState(1));
		assertPauseShown(true);
		idle(PREPARE_MS);
		assertEquals("Playing", rowState(1));
		// 65500 ms of play; the pattern accepts 1:00 to 1:05.
		idle(65500);
		// The screen's once-a-second update drifts a little behind the clock.
		String time = text(R.id.time_current);
		assertTrue(time, time.matches("1:0[0-5]"));
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		open();
		tap(0);
		// Five seconds of playback after preparing, so the paused time reads 0:05.
		idle(PREPARE_MS + 5000);
		click(R.id.pause);
		assertPauseShown(false);
		assertEquals("0:05", text(R.id.time_current));
		int shown = timeVisibility();
		idle(500);
		// While paused, the time's visibility flips within 500 ms.
		assertNotEquals(shown, timeVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertPauseShown(true);
		// Resuming shows the time again, whatever phase the blink was in.
		assertEquals(View.VISIBLE, timeVisibility());
		idle(3500);
		// 3500 ms more after 0:05 shows 0:08; the time spent paused is not counted.
		assertEquals("0:08", text(R.id.time_current));
	}

	@Test
	public void stopFromTheButtonAndTheMenu() {
		open();
		tap(0);
		idle(PREPARE_MS + 3000);
		click(R.id.stop);
		assertStopped();
		tap(1);
		idle(PREPARE_MS + 3000);
		// The same stop, this time through the options menu item.
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.runStarted();
		assertStopped();
	}

	@Test
	public void prevAndNextGoThroughTheServiceOnlyWhileItPlaysThisPlaylist() {
		Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other")
				.addTracks(new String[] { "http://localhost:47170/other/one" }, new String[] { "Other" },
						new String[] { "" }, new String[] { "stream" })
				.build();
		// The service plays another playlist, so the screen's prev and next must leave it alone.
		service.setPlaylist(other);
		open();
		click(R.id.next);
		click(R.id.next);
		click(R.id.prev);
		// Neither prev nor next started anything: row 0 stays Stopped and the service keeps the
		// other playlist.
		assertEquals("Stopped", rowState(0));
		assertSame(other, service.getPlaylist());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		tap(0);
		idle(PREPARE_MS);
		// Once this screen's playlist is playing, next moves the service to row 1, which shows
		// Connecting… until another PREPARE_MS has passed.
		click(R.id.next);
		assertEquals(title(1), service.getCurrentItem().getTitle());
		assertEquals("Connecting…", rowState(1));
		idle(PREPARE_MS);
		click(R.id.prev);
		idle(PREPARE_MS);
		assertEquals(title(0), service.getCurrentItem().getTitle());
		assertEquals("Playing", rowState(0));
	}

	@Test
	public void modesFromTheMenuAndTheBoxesAreStored() {
		open();
		Playlist playlist = service.getPlaylist();
		menu(R.id.shuffle_mode_on);
		// A repeat mode is stored only once one has been chosen, so it reads null after the
		// shuffle choice alone.
		assertModes("SHUFFLE", null);
		menu(R.id.repeat_mode_all);
		assertModes("SHUFFLE", "ALL_TRACKS");
		menu(R.id.repeat_mode_single);
		assertModes("SHUFFLE", "ONE_TRACK");
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_off);
		assertModes("SEQUENTIAL", "OFF");
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, playlist.getPlaylistMode());

		// Each press of the shuffle box flips the mode and shows a toast; repeat stays OFF.
		String[][] presses = {
			{ "Shuffle is on", "SHUFFLE", "OFF" },
			{ "Shuffle is off", "SEQUENTIAL", "OFF" } };
		for (String[] press : presses) {
			click(R.id.indicator_shuffle_box);
			assertEquals(press[0], ShadowToast.getTextOfLatestToast());
			assertModes(press[1], press[2]);
			assertEquals(press[1], playlist.getPlaylistMode().name());
		}
		// The repeat box cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
		String[][] repeats = {
			{ "Repeating the current song", "ONE_TRACK" },
			{ "Repeating all songs", "ALL_TRACKS" },
			{ "Repeat is off", "OFF" } };
		for (String[] press : repeats) {
			click(R.id.indicator_repeat_box);
			assertEquals(press[0], ShadowToast.getTextOfLatestToast());
			assertModes("SEQUENTIAL", press[1]);
			assertEquals(press[1], playlist.getRepeatMode().name());
		}
	}

	@Test
	public void aMediaPlayerErrorShowsItsMessage() {
		open();
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(600000, PREPARE_MS);
		// The player reports MEDIA_ERROR_SERVER_DIED 2000 ms into playback.
		failing.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		// Registered for the URI that row 0 holds, which is the one the service opens.
		media(item(0).getUri(), failing);
		tap(0);
		// Idles past the error's offset.
		idle(PREPARE_MS + 2500);
		assertEquals(activity.getString(R.string.audio_error_playing, title(0)), text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertPauseShown(false);
	}

	@Test
	public void aNewScreenTakesOverThePausedPlaylistOfTheService() {
		open();
		tap(1);
		idle(PREPARE_MS + 2000);
		click(R.id.pause);
		Playlist playing = service.getPlaylist();
		// The screen is destroyed while paused, so the next open must find the paused track in the
		// service.
		controller.pause().stop().destroy();
		host.runStarted();

		open();
		assertEquals("Paused", rowState(1));
		assertEquals(title(1), text(R.id.track_title));
		assertPauseShown(false);
		int shown = timeVisibility();
		idle(500);
		assertNotEquals(shown, timeVisibility());
		if (station.equals("47175")) {
			// Its playlist exists before the bind, so the bind adopts the service's own object.
			assertSame(playing, service.getPlaylist());
		}
	}

	/** At Robolectric's 320 dp width the six controls of a playing row share the row, none cut off. */
	@Test
	public void allSixControlsFitANarrowScreen() {
		open();
		tap(0);
		idle(PREPARE_MS);
		// The controls row is the parent of the prev button.
		View row = (View) activity.findViewById(R.id.prev).getParent();
		int left = 0;
		for (int id : new int[] { R.id.indicator_shuffle_box, R.id.prev, R.id.pause, R.id.stop, R.id.next,
				R.id.indicator_repeat_box }) {
			View control = activity.findViewById(id);
			assertTrue(control.getWidth() >= row.getWidth() / 6 && control.getLeft() >= left && control.getRight() <= row.getWidth());
			// left carries the previous control's right edge, so any overlap fails the next check.
			left = control.getRight();
		}
	}

	@Test
	public void anActionOnARowOutsideThePlaylistToastsThatItCouldNotGetIt() {
		open();
		// A context menu item that carries no row's menu info.
		RoboMenuItem share = new RoboMenuItem(2);
		share.setGroupId(4);
		activity.onContextItemSelected(share);
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void goToCurrentTrackSelectsThePlayingRowAndToastsWithNothingPlaying() {
		open();
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		tap(1);
		idle(PREPARE_MS);
		menu(R.id.goto_current_track);
		// Lets the posted list selection run before the position is read.
		idle(0);
		assertEquals(1, activity.getListView().getSelectedItemPosition());
		// The first goto showed the only toast; the second, with a track playing, showed none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Position -1 (a stopped track) is shown as 0:00 when the screen comes back. */
	@Test
	public void anUnknownPositionShowsAsZero() {
		open();
		tap(0);
		idle(PREPARE_MS + 5500);
		controller.pause().stop();
		host.runStarted();
		// Releasing the player while the screen is stopped leaves position -1; the screen still
		// shows its last 0:05.
		service.releasePlayer();
		assertEquals(-1, service.getPosition());
		assertEquals("0:05", text(R.id.time_current));
		controller.restart().resume();
		host.runStarted();
		// After restart and resume the screen reads position -1 and shows 0:00.
		assertEquals("0:00", text(R.id.time_current));
	}

	private String streamUri(String name) {
		return "http://localhost:47170/radio" + station + "/" + name;
	}

	private static void media(String uri, ShadowMediaPlayer.MediaInfo info) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
	}

	private void open() {
		try {
			// Loads the station's Radio class by name; a missing class fails the test as an
			// IllegalStateException.
			controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + ".Radio" + station)
					.asSubclass(Activity.class)).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		activity = (SherlockListActivity) controller.get();
		// Up to 60000 ms, since the 47174 and 47177 lists come from .pls links fetched from the
		// server.
		assertTrue(host.runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() == 2, 60000));
	}

	private AudioItem item(int row) {
		return (AudioItem) activity.getListAdapter().getItem(row);
	}

	private String title(int row) {
		return item(row).getTitle();
	}

	/** The state the row shows, "Stopped" also for a row that is the current track but stopped. */
	private String rowState(int row) {
		ListAdapter adapter = activity.getListAdapter();
		// Builds a fresh row view from the adapter instead of reading an on-screen child.
		TextView state = adapter.getView(row, null, activity.getListView()).findViewById(R.id.row_state);
		// "" when the state text is hidden.
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	private void tap(int row) {
		// A null view, with the row as both position and id.
		activity.getListView().performItemClick(null, row, row);
		host.runStarted();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.runStarted();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.runStarted();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		// Runs the intents that the clock advance caused the screen to send.
		host.runStarted();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int timeVisibility() {
		return activity.findViewById(R.id.time_current).getVisibility();
	}

	private void assertPauseShown(boolean shown) {
		// The play and pause buttons swap, so exactly one of them is visible.
		assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	private void assertStopped() {
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertPauseShown(false);
	}

	/** The modes as the screens store them: by name, in the shared AudioActivity preferences. */
	private void assertModes(String playlistMode, String repeatMode) {
		// Mode 0 is Context.MODE_PRIVATE; the file name is the one the screens share.
		SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev245803.app309264.AudioActivity", 0);
		assertEquals(playlistMode, prefs.getString("PLAYLIST_MODE", null));
		assertEquals(repeatMode, prefs.getString("REPEAT_MODE", null));
	}
}
