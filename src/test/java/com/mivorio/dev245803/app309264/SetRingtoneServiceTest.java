/*
 * Starts SetRingtoneService with an AudioItem, a folder and a ringtone type, and collects the
 * result actions it broadcasts. It then checks the shadow content resolver's insert and delete
 * records, the bytes written to the media entry, and the default sound for that type. The
 * successful case expects the track's bytes copied into a notification entry that becomes the
 * default; the missing asset expects ERROR, one deletion and no default alarm.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService copies a track into the media store and makes it the default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Shared prefix of the service's action and extra names.
	 */
	private static final String SERVICE = "com.mivorio.dev245803.app309264.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Actions in arrival order; run returns once the first is present.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Test
	public void setsNotificationSoundAndBroadcastsRingtoneSet() throws Exception {
		File track = File.createTempFile("bell", ".mp3");
		track.deleteOnExit();
		byte[] bytes = "ID3 a short bell".getBytes("UTF-8");
		Files.write(track.toPath(), bytes);
		// The first entry in the external audio store; registering an output stream for it
		// captures what the service writes there.
		Uri stored = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		shadowOf(app.getContentResolver()).registerOutputStream(stored, copy);

		// A FILE item addressed by the temp file's URI, set as the notification sound.
		run(new AudioItem(track.toURI().toString(), "Bell", "", "", "", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0));
		assertArrayEquals(bytes, copy.toByteArray());
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Bell", values.getAsString(MediaStore.MediaColumns.TITLE));
		// For TYPE_NOTIFICATION the entry goes under the Notifications directory and is flagged as
		// a notification and not as a ringtone.
		assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertEquals(stored, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void missingTrackBroadcastsErrorAndLeavesNoMediaEntry() {
		// An ASSET item whose name is not among the assets.
		run(new AudioItem("missing.mp3", "Gone", "", "", "", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM);
		assertEquals(SERVICE + "ERROR", broadcasts.get(0));
		// One deleted URI: the failed copy leaves no media entry behind.
		assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Starts the service as the screens do, and waits for its answer on the screens' filter. */
	private void run(AudioItem item, int type) {
		// The filter matches both result actions and carries the DEFAULT category.
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Each call registers another receiver on the application; both tests call run only once.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", item);
		intent.putExtra(SERVICE + "AUDIO_FOLDER", "audio");
		intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
		app.startService(intent);
		// runUntil returns false when no broadcast arrives within 5000 ms, which fails the test.
		assertTrue(new AppHost().runUntil(() -> !broadcasts.isEmpty(), 5000));
	}
}
