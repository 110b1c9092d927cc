/*
 * Checks the playlist rules under Robolectric. It loads saved JSON files against an age limit
 * through the Radio47174 playlist manager, and saves and reads a playlist back with
 * PlaylistLoader. It expands "pls" links served by a local HTTP server and moves through tracks
 * with previous and next in sequential and shuffle modes under each repeat mode. It also compares
 * playlists for identity and equivalence. Each test builds its own playlists, mostly through
 * streams, and all of them share the application context held in the one field.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules under the playlist jobs. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	/**
	 * Robolectric's application, whose getFilesDir() is where PlaylistLoader.save writes and where
	 * the age test finds the file again.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** A playlist of streams, whose titles are their addresses. */
	private static Playlist streams(String id, String... uris) {
		// addTracks takes four parallel arrays: addresses, titles, descriptions and types. Passing
		// uris three times makes each title and description equal its address, so streams("s",
		// "0", "1") gives two stream tracks titled "0" and "1".
		String[] types = new String[uris.length];
		Arrays.fill(types, "stream");
		return new Playlist.PlaylistBuilder(id, "Title").addTracks(uris, uris, uris, types).build();
	}

	@Test
	public void loadReadsOnlyAFileWithinTheAgeLimit() throws IOException {
		// heard gathers in order what the Radio47174 listener reports; each LOAD below must add
		// exactly one entry before the next one starts.
		List<String> heard = PlaylistJobsTest.listen("Radio47174");
		AppHost host = new AppHost();
		Radio47174_PlaylistManager manager = host.service(Radio47174_PlaylistManager.class);
		new Playlist.PlaylistLoader(streams("Radio47174/p", "http://a/1")).save(context, "age.json");
		File file = new File(context.getFilesDir(), "age.json");
		// The L keeps the product in long arithmetic before it is multiplied by the case values.
		long hour = 3600 * 1000L;
		long now = System.currentTimeMillis();
		// {age of the file, age limit} in hours: older, in the future, no limit, within the limit
		long[][] cases = { { 2, 1 }, { -1, 1 }, { 2, 0 }, { 0, 1 } };
		// Each case sets the file's time to now minus the age, so an age of -1 puts it an hour in
		// the future. The limit goes in as limit × hour milliseconds. For example {2, 1} leaves a
		// file two hours old against a one-hour limit, and the first expected entry is STALE.
		for (int i = 0; i < cases.length; i++) {
			file.setLastModified(now - cases[i][0] * hour);
			android.content.Intent load = PlaylistJobsTest.managerIntent("LOAD", "age.json");
			load.putExtra(PlaylistJobsTest.PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", cases[i][1] * hour);
			// Each call gets its own start id, i + 1.
			manager.onStartCommand(load, 0, i + 1);
			// The lambda needs an effectively final copy of the index; runUntil returns false
			// after 10000 ms without the new entry, which fails the test.
			final int count = i + 1;
			assertTrue(host.runUntil(() -> heard.size() == count, 10000));
		}
		// Truncated JSON that a fresh timestamp and no age limit let through to parsing, so this
		// fifth load reports ERROR_LOADING rather than STALE.
		try (FileWriter out = new FileWriter(file)) {
			out.write("{\"id\":");
		}
		manager.onStartCommand(PlaylistJobsTest.managerIntent("LOAD", "age.json"), 0, 9);
		assertTrue(host.runUntil(() -> heard.size() == 5, 10000));
		// In case order: older than the limit, in the future, no limit, within the limit, then the
		// broken file.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_LOADED",
				"PLAYLIST_NOT_LOADED:ERROR_LOADING"), heard);
	}

	@Test
	public void jsonRoundTripKeepsThePlaylist() throws IOException {
		// The path's part before the slash comes back as the folder, "Radio47174", in the check
		// below.
		Playlist saved = new Playlist.PlaylistBuilder(context).setPath("Radio47174/radio_playlist")
				.setResources(context, R.array.Radio47174_track_files, R.array.Radio47174_track_titles,
						R.array.Radio47174_track_descriptions, R.array.Radio47174_track_types)
				.setDescription("D").setImage("I").setAuthor("A").setDate("2024").setOwner("O")
				.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE).setRepeatMode(Playlist.RepeatMode.ALL_TRACKS).build();
		new Playlist.PlaylistLoader(saved).save(context, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(context, "round.json");
		// open records the file's own modification time on the loader.
		assertEquals(new File(context.getFilesDir(), "round.json").lastModified(), loader.lastModified);
		Playlist read = loader.readPlaylist(context);
		assertTrue(read.isEquivalentTo(saved));
		// isEquivalentTo alone does not cover these metadata fields, so each is read back
		// separately.
		assertEquals(Arrays.asList("D", "I", "A", "2024", "Radio47174"),
				Arrays.asList(read.getDescription(), read.getImage(), read.getAuthor(), read.getDate(), read.getFolder()));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, read.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.getRepeatMode());
		// The second resource track is read back as a PLS type with its description taken from the
		// resource array.
		assertEquals(AudioItem.TrackType.PLS, read.getItem(1).getType());
		assertEquals("Second channel of station 47174", read.getItem(1).getDescription());

		Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
		try {
			// A missing file throws FileNotFoundException and leaves the loader in its failed
			// state.
			missing.open(context, "missing.json");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(missing.hasFailed());
		}
		Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
		// The state is forced to CANCELLED before open. Opening still succeeds, but readPlaylist
		// then returns null and the loader stays cancelled.
		cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		cancelled.open(context, "round.json");
		assertNull(cancelled.readPlaylist(context));
		assertTrue(cancelled.isCancelled());
	}

	@Test
	public void playlistLinksExpandToTheirEntriesAndOtherTracksStay() throws IOException {
		// Port 0 lets the system choose a free port, read back into base below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The entries come out of order, one key is lower case ("file1"), and entries 1 and 3
			// have no usable title. The checks expect entries sorted by number, the lower-case key
			// accepted, and untitled entries given the link's title "One".
			byte[] body = ("[playlist]\n; two of three entries have a title\nFile2=http://h/b\nTitle2=Bee\n"
					+ "file1=http://h/a\nNumberOfEntries=3\nFile3=http://h/c\nTitle3=\nVersion=2\n").getBytes(StandardCharsets.UTF_8);
			boolean found = exchange.getRequestURI().getPath().equals("/list.pls");
			// Only /list.pls answers 200 with the body; any other path gets 404, and a length of
			// -1 sends no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "T");
			// The link is replaced in place by its three entries, so the direct stream becomes the
			// fourth track.
			Playlist p = builder.addTracks(new String[] { base + "/list.pls", "http://h/direct" }, new String[] { "One", "Two" },
					new String[] { "D1", "D2" }, new String[] { "pls", "stream" }).build();
			assertEquals(4, p.size());
			assertEquals(Arrays.asList("http://h/a", "http://h/b", "http://h/c", "http://h/direct"),
					Arrays.asList(p.getUri(0), p.getUri(1), p.getUri(2), p.getUri(3)));
			assertEquals(Arrays.asList("One", "Bee", "One", "Two"),
					Arrays.asList(p.getItem(0).getTitle(), p.getItem(1).getTitle(), p.getItem(2).getTitle(), p.getItem(3).getTitle()));
			// Expanded entries keep the link's description.
			assertEquals("D1", p.getItem(2).getDescription());
			assertTrue(p.getItem(1).getType().isLiveStream());
			// Once build returns, the builder is neither running, pending nor cancelled.
			assertFalse(builder.isRunning() || builder.isPending() || builder.isCancelled());

			// A link that answers 404 makes build return null for the whole playlist, not a
			// playlist without that track.
			assertNull(new Playlist.PlaylistBuilder("id", "T").addTracks(new String[] { base + "/gone.pls" }, new String[] { "G" },
					new String[] { "" }, new String[] { "pls" }).build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sequentialPreviousFollowsTheRepeatMode() {
		// Without a repeat mode, previous stops at the first track.
		Playlist p = streams("s", "0", "1", "2");
		p.previous(); // from no track, to the first
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(0, p.getCurrentIndex());

		// With ALL_TRACKS, previous from index 0 wraps to the last index, 2.
		p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.previous();
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOncePerRoundAndGoesBackTheSameWay() {
		Playlist p = streams("s", "0", "1", "2", "3");
		p.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
		Set<Integer> round = new HashSet<Integer>();
		// Four automatic steps over four tracks must visit all four indexes once.
		for (int i = 0; i < 4; i++) {
			p.next(Playlist.AdvanceMode.AUTOMATIC);
			round.add(p.getCurrentIndex());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3)), round);
		p.next(Playlist.AdvanceMode.AUTOMATIC); // the round is over
		assertEquals(-1, p.getCurrentIndex());

		int[] order = new int[3];
		// Three steps into a new round; previous must walk back through order[1] and order[0] and
		// not go past the round's first track.
		for (int i = 0; i < 3; i++) {
			p.next(Playlist.AdvanceMode.AUTOMATIC);
			order[i] = p.getCurrentIndex();
		}
		p.previous();
		assertEquals(order[1], p.getCurrentIndex());
		p.previous();
		assertEquals(order[0], p.getCurrentIndex());
		p.previous(); // the first of the round stays
		assertEquals(order[0], p.getCurrentIndex());

		p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// After stepping back, current is order[0]; the three next steps must reach the other
		// three indexes.
		round.clear();
		round.add(order[0]);
		for (int i = 0; i < 3; i++) {
			p.next(Playlist.AdvanceMode.AUTOMATIC);
			round.add(p.getCurrentIndex());
		}
		assertEquals(4, round.size());
		p.next(Playlist.AdvanceMode.AUTOMATIC); // a new round at once
		// With repeat on, the step after a full round lands on a valid track instead of -1.
		assertTrue(p.isValidIndex(p.getCurrentIndex()));
	}

	@Test
	public void samePlaylistAndEquivalence() {
		Playlist p = streams("Radio47174/p", "http://a/1", "http://a/2");
		Playlist copy = streams("Radio47174/p", "http://a/1", "http://a/2");
		Playlist shorter = streams("Radio47174/p", "http://a/1");
		Playlist other = streams("Radio47177/p", "http://a/1", "http://a/2");

		// isSamePlaylist goes by the id even when the track counts differ; isEquivalentTo also
		// needs the same tracks, so both shorter and other fail it.
		assertTrue(p.isSamePlaylist(shorter));
		assertFalse(p.isSamePlaylist(other));
		assertTrue(p.isEquivalentTo(copy));
		assertFalse(p.isEquivalentTo(shorter));
		assertFalse(p.isEquivalentTo(other));
	}
}
