/*
 * Checks the playlist managers behind the station screens. Screens are built with Robolectric;
 * manager services are fetched from AppHost and given intents through onStartCommand. Outcomes are
 * read from the managers' broadcasts, which listen records in arrival order. Station 47175 lists
 * its resource arrays directly, while 47174 and 47177 expand .pls links from the stub server, save
 * the result as a JSON file and load that file on a later start. Slow answers and refused
 * connections are staged by pointing the JVM's http proxy properties at a local HttpServer or a
 * closed port for the length of one job. A refresh item with an action view set means the spinner
 * is showing.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The playlist jobs (load, expand the .pls links, refresh, errors), through the station screens and their playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
	static final String PKG = "com.mivorio.dev245803.app309264.";
	private static StubRadioServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = AppHost.startRadioServer();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Fresh per test instance, so each test binds AudioService through its own AppHost.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();

	@Before
	public void bindAudioService() {
		host.bind(AudioService.class);
	}

	/** Records the station manager's broadcasts as "ACTION" or "ACTION:STATUS". */
	static List<String> listen(String station) {
		final List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		// Listens for the five manager broadcasts under the station-specific prefix.
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PKG + station + ".PlaylistManager.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so ".broadcast.ERROR" with status
				// CANCELLED_EXPANDING is recorded as "ERROR:CANCELLED_EXPANDING".
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				// The status extra uses the shared PlaylistManager prefix, not the station one.
				String status = intent.getStringExtra(PKG + "PlaylistManager.extra.STATUS");
				heard.add(status == null ? action : action + ":" + status);
			}
		}, filter);
		// Filled as receivers run on the main looper, so callers read it after runUntil.
		return heard;
	}

	/** An intent to the 47174 manager, with the station's arrays. */
	static Intent managerIntent(String action, String filename) {
		Intent intent = new Intent(PKG + "Radio47174.PlaylistManager.action." + action);
		intent.putExtra(PKG + "PlaylistManager.extra.FILES_RES_ID", R.array.Radio47174_track_files);
		intent.putExtra(PKG + "PlaylistManager.extra.TITLES_RES_ID", R.array.Radio47174_track_titles);
		intent.putExtra(PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio47174_track_descriptions);
		intent.putExtra(PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio47174_track_types);
		intent.putExtra(PKG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// A null filename leaves the extra out, which the SAVE tests use to reach the
		// missing-file-name error.
		if (filename != null) {
			intent.putExtra(PKG + "PlaylistManager.extra.FILENAME", filename);
		}
		return intent;
	}

	/** Sends the app's HTTP (localhost too) through a proxy on this port while the job runs. */
	static void throughProxy(int port, Runnable job) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// An empty nonProxyHosts makes localhost requests use the proxy too.
		System.setProperty("http.nonProxyHosts", "");
		try {
			job.run();
		} finally {
			// Cleared in finally, so a failing assertion inside the job does not leave later tests
			// going through the proxy.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
	}

	/** Creates the screen's options menu as the window does (Robolectric keeps none of ABS screens). */
	private static Menu optionsMenu(Activity screen) {
		Menu menu = new MenuBuilder(screen);
		// The screen inflates its items into the new menu, as the window would.
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	private static boolean spinning(Menu menu) {
		return menu.findItem(R.id.refresh).getActionView() != null;
	}

	private static String uri(ListAdapter rows, int i) {
		return ((AudioItem) rows.getItem(i)).getUri();
	}

	@Test
	public void station47175ListsItsArraysWithoutManagerOrRefresh() {
		List<String> heard = listen("Radio47175");
		Radio47175 screen = Robolectric.buildActivity(Radio47175.class).setup().get();
		host.runStarted();
		ListAdapter rows = screen.getListAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("http://localhost:47170/radio47175/one", uri(rows, 0));
		assertEquals("Radio 47175 Two", ((AudioItem) rows.getItem(1)).getTitle());
		assertTrue(((AudioItem) rows.getItem(1)).getType().isLiveStream());
		// This station has no refresh item, and no manager broadcast is heard.
		assertNull(optionsMenu(screen).findItem(R.id.refresh));
		assertEquals(Collections.emptyList(), heard);
	}

	@Test
	public void firstStartExpandsFromTheServerAndALaterStartLoadsTheSavedFile() {
		List<String> heard = listen("Radio47174");
		ActivityController<Radio47174> first = Robolectric.buildActivity(Radio47174.class).setup();
		Menu menu = optionsMenu(first.get());
		assertTrue(heard.toString(), host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000));
		// First start: no saved file (NOT_FOUND), then the links are expanded and the result
		// saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		ListAdapter rows = first.get().getListAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("http://localhost:47170/radio47174/one", uri(rows, 0));
		assertEquals("http://localhost:47170/radio47174/two", uri(rows, 1));
		assertTrue(((AudioItem) rows.getItem(0)).getType().isLiveStream());
		assertFalse(spinning(menu));
		// The saved playlist is written to the app's files directory under the station's name.
		assertTrue(new File(app.getFilesDir(), "Radio47174_playlist.json").isFile());

		first.pause().stop().destroy(); // saves once more on stop
		// Two saves in all once the stop has saved again.
		assertTrue(host.runUntil(() -> Collections.frequency(heard, "PLAYLIST_SAVED") == 2, 20000));
		heard.clear();
		Radio47174 later = Robolectric.buildActivity(Radio47174.class).setup().get();
		assertTrue(heard.toString(), host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000));
		// loaded (FRESH), then written back by the screen: nothing expanded, nothing fetched
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals("http://localhost:47170/radio47174/two", uri(later.getListAdapter(), 1));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShowingWhileTheManagerWorks() {
		List<String> heard = listen("Radio47177");
		Radio47177 screen = Robolectric.buildActivity(Radio47177.class).setup().get();
		Menu menu = optionsMenu(screen);
		assertTrue(heard.toString(), host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000));
		assertEquals("http://localhost:47170/radio47177/one", uri(screen.getListAdapter(), 0));
		assertFalse(spinning(menu));
		heard.clear();

		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The spinner shows straight after the click, before the manager has finished.
		assertTrue(spinning(menu));
		assertTrue(heard.toString(), host.runUntil(() -> heard.contains("PLAYLIST_SAVED"), 20000));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertFalse(spinning(menu));
		assertEquals(2, screen.getListAdapter().getCount());
	}

	@Test
	public void cancelEndsExpandingAndLoadingAsCancelled() throws Exception {
		List<String> heard = listen("Radio47174");
		Radio47174_PlaylistManager manager = host.service(Radio47174_PlaylistManager.class);
		final CountDownLatch asked = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		final AtomicInteger requests = new AtomicInteger();
		// holds the first playlist link until the CANCEL has been sent
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Counts the request, signals that it was asked, holds for up to 10 s until released, then
		// answers with a .pls file of one entry.
		proxy.createContext("/", exchange -> {
			requests.incrementAndGet();
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = "[playlist]\nFile1=http://localhost:47170/radio47174/one\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		try {
			throughProxy(proxy.getAddress().getPort(), () -> {
				// The manager expands into this empty playlist.
				Radio47174_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Radio47174/p", "P").build());
				manager.onStartCommand(managerIntent("EXPAND", "cancelled.json"), 0, 1);
				try {
					// The first link request is in flight when CANCEL is sent.
					assertTrue(asked.await(10, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				manager.onStartCommand(new Intent(PKG + "Radio47174.PlaylistManager.action.CANCEL"), 0, 2);
				// Releases the held request only after the cancel.
				answer.countDown();
				assertTrue(host.runUntil(() -> !heard.isEmpty(), 10000));
			});
		} finally {
			proxy.stop(0);
		}
		assertEquals(1, requests.get()); // the second link is never fetched
		// the flag stays set: a LOAD in the same manager ends cancelled too
		manager.onStartCommand(managerIntent("LOAD", "cancelled.json"), 0, 3);
		assertTrue(host.runUntil(() -> heard.size() == 2, 10000));
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"), heard);
		// The cancelled jobs wrote nothing to the file.
		assertFalse(new File(app.getFilesDir(), "cancelled.json").exists());
	}

	@Test
	public void anExpandAfterACancelEndsCancelledOnce() {
		List<String> heard = listen("Radio47174");
		Radio47174_PlaylistManager manager = host.service(Radio47174_PlaylistManager.class);
		Radio47174_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Radio47174/p", "P").build());
		// CANCEL arrives before any job; the EXPAND that follows ends cancelled, and the SAVE
		// without a filename then fails on its own.
		manager.onStartCommand(new Intent(PKG + "Radio47174.PlaylistManager.action.CANCEL"), 0, 1);
		manager.onStartCommand(managerIntent("EXPAND", "late.json"), 0, 2);
		manager.onStartCommand(managerIntent("SAVE", null), 0, 3); // its error comes after all of the EXPAND's
		assertTrue(host.runUntil(() -> heard.contains("ERROR:ERROR_SAVING"), 10000));
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_SAVING"), heard);
	}

	@Test
	public void anUnreachableServerEndsInErrorExpandingAndTheScreenHidesItsSpinner() throws IOException {
		List<String> heard = listen("Radio47174");
		int closedPort;
		// The socket is closed at once, so connections to its port are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// the spinner as the error arrives, seen before the screen's receiver (registered later) hides it
		final Menu[] menu = new Menu[1];
		final List<Boolean> spinningAtError = new ArrayList<Boolean>();
		IntentFilter error = new IntentFilter(PKG + "Radio47174.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				spinningAtError.add(spinning(menu[0]));
			}
		}, error);
		menu[0] = optionsMenu(Robolectric.buildActivity(Radio47174.class).setup().get());
		throughProxy(closedPort, () -> assertTrue(host.runUntil(() -> heard.size() == 2, 20000)));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_EXPANDING"), heard);
		// One error came, and the spinner was showing when it did.
		assertEquals(Arrays.asList(true), spinningAtError);
		assertFalse(spinning(menu[0]));
	}

	@Test
	public void saveWithoutPlaylistOrFileNameEndsInErrorSaving() {
		List<String> heard = listen("Radio47174");
		// With no playlist, SAVE fails even when it has a filename; the second SAVE has a playlist
		// but no filename.
		Radio47174_PlaylistManager.setCurrentPlaylist(null);
		host.service(Radio47174_PlaylistManager.class).onStartCommand(managerIntent("SAVE", "nothing.json"), 0, 1);
		assertTrue(host.runUntil(() -> heard.size() == 1, 10000));
		Radio47174_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Radio47174/p", "P").build());
		host.service(Radio47174_PlaylistManager.class).onStartCommand(managerIntent("SAVE", null), 0, 2);
		assertTrue(host.runUntil(() -> heard.size() == 2, 10000));
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), heard);
		assertFalse(new File(app.getFilesDir(), "nothing.json").exists());
	}

	@Test
	public void rowsShowTitleAndDescriptionAndMarkTheCurrentTrackWithItsState() {
		Radio47175 screen = Robolectric.buildActivity(Radio47175.class).setup().get();
		// The tap makes row 1 the current track, so its state text is shown while row 0 hides its
		// own.
		shadowOf(screen.getListView()).performItemClick(1);
		ListAdapter rows = screen.getListAdapter();
		View current = rows.getView(1, null, screen.getListView());
		View other = rows.getView(0, null, screen.getListView());
		assertEquals("Radio 47175 Two", ((TextView) current.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Second channel of station 47175", ((TextView) current.findViewById(R.id.row_description)).getText().toString());
		assertEquals(View.VISIBLE, current.findViewById(R.id.row_state).getVisibility());
		assertEquals("Stopped", ((TextView) current.findViewById(R.id.row_state)).getText().toString());
		assertEquals(View.GONE, other.findViewById(R.id.row_state).getVisibility());
		assertEquals("Radio 47175 One", ((TextView) other.findViewById(R.id.row_title)).getText().toString());
	}
}
