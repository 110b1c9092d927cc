/*
 * Exercises the audio cache service under Robolectric by starting it with action intents or
 * calling the bound instance directly, then waiting through AppHost.runUntil until its broadcasts
 * or entry states show the expected result. Setup registers the service with AppHost and also
 * binds through a plain ServiceConnection, which is where the cache field gets its instance. The
 * broadcast helpers copy Robolectric's recorded broadcast list and filter it by full action name
 * and one extra's value. They then count or join the matches, so a test can check both how many
 * broadcasts came and in what order. One stub radio server serves every test in the class.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev245803.app309264.CacheItem.CacheState;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService started by intents and bound through its LocalBinder, with the services it
 * starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) run by AppHost, against the stub radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix from which every action, broadcast and extra name below is built.
	 */
	private static final String P = "com.mivorio.dev245803.app309264.";
	/**
	 * Served by the stub radio server as audio with a non-empty body, which the download tests
	 * rely on.
	 */
	private static final String MP3 = "http://localhost:47170/radio47174/one.mp3";
	private static StubRadioServer server;

	private Application app;
	private AppHost host;
	/**
	 * Filled in only by the connection callback in bind; stays null until the main looper has been
	 * idled.
	 */
	private AudioCacheService cache;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppHost.startRadioServer();
	}

	@AfterClass
	public static void stopServer() {
		// Null when startRadioServer threw, leaving nothing to stop.
		if (server != null) server.stop();
	}

	@Before
	public void bind() {
		app = RuntimeEnvironment.getApplication();
		host = new AppHost();
		host.bind(AudioCacheService.class);
		// As the screens' cacheConnection does.
		app.bindService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				cache = (AudioCacheService) ((LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric delivers onServiceConnected through the main looper, so without this idle
		// cache would still be null when the test body runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void start(String action, String extra, String value) {
		// Robolectric records this start instead of running it, so callers then run it through
		// host or by handing it to onStartCommand.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value));
	}

	/** The broadcasts so far (the services' threads add to the list). */
	private List<Intent> broadcasts() {
		final List<Intent> all = shadowOf(app).getBroadcastIntents();
		// The copy is made while holding the list's monitor and gives callers a snapshot that
		// appends from worker threads cannot change while they iterate.
		synchronized (all) {
			return new ArrayList<>(all);
		}
	}

	/** The service's own broadcasts of this action whose extra has this value. */
	private int sent(String action, String extra, String value) {
		int n = 0;
		for (Intent i : broadcasts()) {
			// Matching the full AudioCache.broadcast prefix keeps hand-sent FileDownloader
			// broadcasts, which use another prefix, out of every count.
			if ((P + "AudioCache.broadcast." + action).equals(i.getAction()) && value.equals(i.getStringExtra(P + "extra." + extra))) n++;
		}
		return n;
	}

	/** The states the service broadcast for a URI, in order. */
	private String statuses(String uri) {
		List<String> out = new ArrayList<>();
		for (Intent i : broadcasts()) {
			if ((P + "AudioCache.broadcast.STATUS_CHANGE").equals(i.getAction()) && uri.equals(i.getStringExtra(P + "extra.FILE"))) {
				out.add(i.getStringExtra(P + "extra.STATUS"));
			}
		}
		// For example "QUEUED DOWNLOADING DOWNLOADED"; an empty string when nothing was broadcast
		// for the URI.
		return String.join(" ", out);
	}

	private void await(String action, String extra, String value, int count) {
		// At least count, so extra later broadcasts do not fail it; the message names the action
		// and value on timeout.
		assertTrue(action + " " + value, host.runUntil(() -> sent(action, extra, value) >= count, 10000));
	}

	private void download(String uri) {
		start("DOWNLOAD", "FROM_URI", uri);
		// Returns once the status has left both QUEUED and DOWNLOADING, so it also ends on ERROR,
		// which the HTML test depends on.
		assertTrue(host.runUntil(() -> cache.getStatus(uri) != CacheState.QUEUED && cache.getStatus(uri) != CacheState.DOWNLOADING, 10000));
	}

	private int pending(Class<?> cls) {
		int n = 0;
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			// Started-service intents carry a ComponentName rather than a Class, so class names
			// are compared.
			if (i.getComponent().getClassName().equals(cls.getName())) n++;
		}
		return n;
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() {
		download(MP3);

		assertEquals("QUEUED DOWNLOADING DOWNLOADED", statuses(MP3));
		assertEquals(1, sent("DOWNLOADING", "FROM_URI", MP3));
		assertEquals(1, sent("DOWNLOADED", "FROM_URI", MP3));
		final File file = new File(cache.getPath(MP3));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		assertTrue(file.length() > 0);
		// Once the download has finished, the temporary file is gone and only the file in the
		// cache directory remains.
		assertFalse(new File(cache.getTempPath(MP3)).exists());
		assertTrue(cache.isCached(MP3));
	}

	@Test
	public void downloadRefusesAnHtmlResponse() {
		final String page = "http://localhost:47170/radio47174/page.html";
		download(page);

		// The HTML response ends in ERROR straight from QUEUED, and the message is built from the
		// URI and the text/html content type.
		assertEquals("QUEUED ERROR", statuses(page));
		assertEquals(1, sent("ERROR", "ERROR_MESSAGE", app.getString(R.string.download_refused, page, "text/html")));
		assertEquals(1, sent("ERROR", "FILE", page));
		assertFalse(new File(cache.getPath(page)).exists());
		assertFalse(new File(cache.getTempPath(page)).exists());
		assertFalse(cache.isCached(page));
	}

	@Test
	public void downloadOfACachedItemUsesItsFileWhileItExists() {
		download(MP3);
		start("DOWNLOAD", "FROM_URI", MP3);
		host.runStarted();

		// A second request for a cached URI gives ALREADY_IN_CACHE and READY, with no second
		// DOWNLOADING.
		assertEquals(1, sent("ALREADY_IN_CACHE", "FROM_URI", MP3));
		assertEquals(CacheState.READY, cache.getStatus(MP3));
		assertEquals(1, sent("DOWNLOADING", "FROM_URI", MP3));

		// Deleting the file outside the service makes the next request fetch again, which shows as
		// a second QUEUED to DOWNLOADED run after READY.
		assertTrue(new File(cache.getPath(MP3)).delete());
		download(MP3);

		assertEquals("QUEUED DOWNLOADING DOWNLOADED READY QUEUED DOWNLOADING DOWNLOADED", statuses(MP3));
		assertTrue(new File(cache.getPath(MP3)).exists());
		assertTrue(cache.isCached(MP3));
	}

	@Test
	public void cancelDownloadStopsARunningDownload() {
		final String stream = "http://localhost:47170/radio47175/one";
		start("DOWNLOAD", "FROM_URI", stream);
		// This stream stays in DOWNLOADING long enough for the cancel to reach a running download.
		assertTrue(host.runUntil(() -> cache.getStatus(stream) == CacheState.DOWNLOADING, 10000));

		cache.cancelDownload(stream);
		assertTrue(host.runUntil(() -> cache.getStatus(stream) == CacheState.CANCELLED, 10000));

		assertFalse(new File(cache.getPath(stream)).exists());
		assertFalse(new File(cache.getTempPath(stream)).exists());
		assertFalse(cache.isCached(stream));
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		download(MP3);
		final String path = cache.getPath(MP3);

		start("DELETE", "FROM_URI", MP3);
		await("DELETED", "FROM_URI", MP3, 1);

		assertFalse(new File(path).exists());
		// DELETE removes only the file; the entry stays known with status READY.
		assertTrue(cache.isKnown(MP3));
		assertFalse(cache.isCached(MP3));
		assertEquals(CacheState.READY, cache.getStatus(MP3));
	}

	@Test
	public void saveLoadAndSwitchRoundTripTheEntries() {
		final String a = "http://localhost:47170/a.mp3", b = "http://localhost:47170/b.mp3";
		// Seeds entry a through the setters so the saved data has a known path, flag and state.
		cache.setPath(a, "/saved");
		cache.setCachedFlag(a, true);
		cache.setStatus(a, CacheState.DOWNLOADED);

		// A second request for the file being saved is dropped.
		start("SAVE_CACHE", "FILENAME", "a.dat");
		start("SAVE_CACHE", "FILENAME", "a.dat");
		final AudioCacheService started = host.service(AudioCacheService.class);
		// The two queued starts are handed over by hand with start ids 1 and 2, so the second
		// arrives while the first save is still pending.
		started.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		started.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertEquals(1, pending(AudioCacheSaver.class));
		await("SAVED", "FILENAME", "a.dat", 1);

		// Changing the path before loading proves that "/saved" comes back from a.dat.
		cache.setPath(a, "/changed");
		start("LOAD_CACHE", "FILENAME", "a.dat");
		start("LOAD_CACHE", "FILENAME", "a.dat");
		started.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		started.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
		assertEquals(1, pending(AudioCacheLoader.class));
		await("LOADED", "FILENAME", "a.dat", 1);
		assertEquals("/saved", cache.getPath(a));
		assertTrue(cache.isCached(a));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(a));

		// Switching saves a.dat first, then loads b.dat (never saved: an empty cache).
		cache.setStatus(b, CacheState.QUEUED);
		cache.switchCache("b.dat");
		await("SAVED", "FILENAME", "a.dat", 2);
		await("LOADED", "FILENAME", "b.dat", 1);
		// b.dat has no file, so loading it leaves no entry for a.
		assertFalse(cache.isKnown(a));

		cache.switchCache("a.dat");
		await("LOADED", "FILENAME", "a.dat", 2);
		assertEquals(1, sent("SAVED", "FILENAME", "b.dat"));
		assertTrue(cache.isCached(a));
		assertEquals(CacheState.QUEUED, cache.getStatus(b));
	}

	@Test
	public void statusChangesReachTheListenerAlsoAfterALoad() {
		final List<String> heard = new ArrayList<>();
		// Records each change as "uri status".
		cache.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		cache.setStatus("u", CacheState.QUEUED);
		// The repeated QUEUED is reported once, both to the listener and as a broadcast.
		cache.setStatus("u", CacheState.QUEUED);
		cache.setProgressStatus("u", 10, CacheState.DOWNLOADING);

		// Loading a missing file replaces the entries; the listener set earlier must still hear
		// the ERROR that follows.
		start("LOAD_CACHE", "FILENAME", "none.dat");
		await("LOADED", "FILENAME", "none.dat", 1);
		cache.setStatus("u", CacheState.ERROR);

		assertEquals("[u QUEUED, u DOWNLOADING, u ERROR]", heard.toString());
		assertEquals("QUEUED DOWNLOADING ERROR", statuses("u"));
	}

	@Test
	public void downloaderBroadcastsForUnknownUrisAreIgnored() {
		final String uri = "http://localhost:47170/unknown.mp3";
		for (String action : new String[] { "DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR" }) {
			// Hand-built downloader broadcasts, carrying CATEGORY_DEFAULT, for a URI the cache
			// never queued.
			app.sendBroadcast(new Intent(P + "FileDownloader.broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", "/x")
					.putExtra(P + "extra.ERROR_MESSAGE", "failed"));
		}
		// Runs the registered receivers for the four broadcasts.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(cache.isKnown(uri));
		assertEquals(0, sent("DOWNLOADING", "FROM_URI", uri) + sent("DOWNLOADED", "FROM_URI", uri)
				+ sent("ERROR", "FILE", "failed"));
	}
}
