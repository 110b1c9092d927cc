package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Long-press a station, "Track info": the lookup of the stream's status line on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * The dialog's lines are split on the platform separator, which is what this test expects them
	 * to be joined with.
	 */
	private static final String NL = System.getProperty("line.separator");

	@Test
	public void trackInfoShowsStationStatusOrJustTitleWhenServerIsDown() throws Exception {
		StubRadioServer server = startServer();
		try {
			AppHost host = new AppHost();
			Radio47175 activity = openScreen(host);
			String title = activity.getResources().getStringArray(R.array.Radio47175_track_titles)[0];
			String description = activity.getResources().getStringArray(R.array.Radio47175_track_descriptions)[0];
			// a listener of the first stream: the server reports it as the song now playing
			String uri = activity.getResources().getStringArray(R.array.Radio47175_track_files)[0];
			// Reading one byte is enough: the stub names the song before sending headers, and that
			// name stays after this stream closes.
			try (InputStream stream = new URL(uri).openStream()) {
				stream.read();
			}

			chooseTrackInfo(activity);
			// The progress dialog shows while the lookup runs, before the info dialog.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			Dialog info = awaitInfoDialog(host, activity);
			// The title, a blank line, then the song from the status line.
			assertEquals(title + NL + NL + "radio47175/one", text(info, R.id.title_text));
			String[] status = text(info, R.id.shoutcast_text).split(NL);
			// Five status lines; online, 32 and 128 are the stub's stream status, maximum
			// listeners and bitrate.
			assertEquals(5, status.length);
			assertEquals(activity.getString(R.string.metadata_status_online), status[0]);
			assertEquals(activity.getString(R.string.metadata_max_listeners, 32), status[3]);
			assertEquals(activity.getString(R.string.metadata_bitrate, 128), status[4]);
			assertEquals(description, text(info, R.id.description_text));

			// a fresh screen: Robolectric prepares a managed dialog only when it creates it
			server.stop();
			// With the server down the lookup fails, so only the title shows and the status view
			// is gone.
			activity = openScreen(host);
			chooseTrackInfo(activity);
			info = awaitInfoDialog(host, activity);
			assertEquals(title, text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(description, text(info, R.id.description_text));
		} finally {
			// Runs even after the stop above; closing an already closed server socket does
			// nothing.
			server.stop();
		}
	}

	@Test
	public void cancellingProgressCancelsLookup() {
		// The lookup is held before it runs, so the cancel surely comes first.
		final List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		AppHost host = new AppHost();
		Radio47175 activity = openScreen(host);

		chooseTrackInfo(activity);
		// Kept before the cancel, which clears the screen's field.
		TrackInfoTask lookup = activity.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.runStarted();
		assertTrue(lookup.isCancelled());
		assertNull(activity.trackInfoTask);
		assertFalse(progress.isShowing());

		// The held lookup runs only after the cancel, so it must show no info dialog and leave the
		// progress dialog as the latest.
		for (Runnable task : held) {
			task.run();
		}
		host.runStarted();
		assertFalse(activity.showingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anAssetLookupRestoredBeforeTheListIsBackEndsInItsInfoDialog() {
		new AppHost().bind(AudioService.class);
		Bundle state = new Bundle();
		// The key must match what the screen saves; the asset file does not exist, and the lookup
		// needs only the item's own fields.
		state.putParcelable("GettingTrackInfo", new AudioItem("absent.mp3", "An asset", "Its description", "", "", "", AudioItem.TrackType.ASSET));
		// recreated with the lookup pending: the expandable playlist is only asked for again
		Radio47174 activity = Robolectric.buildActivity(Radio47174.class).setup(state).get();
		activity.showDialog(3); // as the restored progress dialog is prepared again
		// Runs the main looper's pending work so the lookup's result reaches the screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.showingTrackInfo);
		assertEquals("An asset", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	private static Radio47175 openScreen(AppHost host) {
		host.bind(AudioService.class);
		Radio47175 activity = Robolectric.buildActivity(Radio47175.class).setup().get();
		assertTrue(host.runUntil(() -> activity.getListView().getChildCount() > activity.getListView().getHeaderViewsCount(), 5000));
		return activity;
	}

	/** Long-presses the first track and picks "Track info" from its context menu. */
	private static void chooseTrackInfo(Radio47175 activity) {
		ListView list = activity.getListView();
		activity.openContextMenu(list.getChildAt(list.getHeaderViewsCount()));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Index 0 must be "Track info"; a reordered menu fails here.
		assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	private static Dialog awaitInfoDialog(AppHost host, Radio47175 activity) {
		assertTrue(host.runUntil(() -> activity.showingTrackInfo, 5000));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	/**
	 * Starts the stub server on the stations' port. The test stops it midway, so it waits out
	 * another run's server there rather than share it.
	 */
	private static StubRadioServer startServer() throws Exception {
		// Gives another run up to 60 s to free the port, retrying every 100 ms.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			StubRadioServer server = new StubRadioServer(47170);
			try {
				server.start();
				return server;
			} catch (BindException e) {
				// Fails only once the deadline has passed.
				assertTrue("port 47170 stays taken", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
