package com.mivorio.dev245803.app309264;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. Started with the track
 * (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and the sound type (RINGTONE_TYPE:
 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM), it copies the track into the
 * media store, in the shared folder for that type, makes the copy the default sound of the type
 * and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String
		AUDIO_ITEM = "com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_ITEM",
		AUDIO_FOLDER = "com.mivorio.dev245803.app309264.SetRingtoneService.AUDIO_FOLDER",
		RINGTONE_TYPE = "com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_TYPE",
		RINGTONE_SET = "com.mivorio.dev245803.app309264.SetRingtoneService.RINGTONE_SET",
		ERROR = "com.mivorio.dev245803.app309264.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing type gives -1. getDirectory then throws IllegalArgumentException, which ends
		// in the ERROR broadcast.
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, -1);
		String result = ERROR;
		try {
			Uri sound = copyToMediaStore(item, folder, type);
			// Set only after all bytes are copied, so the default never points at an empty entry.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = RINGTONE_SET;
		}
		catch (IOException | IllegalArgumentException | SecurityException e) {
			// Without the right to write system settings (SecurityException) the default sound cannot be changed.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// Only receivers whose filters list CATEGORY_DEFAULT get this broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * Adds the track to the media store as a sound of the type and copies its bytes there. A
	 * copy that fails is taken out of the media store again.
	 */
	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		String directory = getDirectory(type);
		// The URI's last segment, e.g. a.mp3, names the media store entry and gives the extension.
		String fileName = Uri.parse(item.getUri()).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		// A file whose extension has no known type is stored as audio/mpeg.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// Only the flag for the chosen type is true; the track is never marked as music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// From API 29 (Android 10) the media store places the file itself under the relative path.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		}
		else {
			// Before Android 10 the media store is told where the file is to be written.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
		}

		ContentResolver resolver = getContentResolver();
		Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// The media store gives null when it refuses the entry; there is nothing to clean up yet.
		if (sound == null) {
			throw new IOException("The media store did not take " + fileName);
		}
		try {
			InputStream in = openTrack(item, folder);
			try {
				OutputStream out = resolver.openOutputStream(sound);
				try {
					// Copies in 8 KB chunks; read gives -1 only at the end of the stream.
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				}
				finally {
					// Closed even when a write fails, before the entry is deleted below.
					out.close();
				}
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			// Removes the half-written entry so no broken sound stays in the media store; the
			// error still reaches onHandleIntent.
			resolver.delete(sound, null, null);
			throw e;
		}
		return sound;
	}

	/**
	 * An asset is read from the playlist's folder ("audio" + "/" + "a.mp3"), like the screens
	 * read it; any other track is fetched from its address.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			String fileName = item.getUri();
			// With a null or empty folder the asset is read from the root of the assets.
			if (folder != null && !"".equals(folder)) {
				fileName = folder + "/" + fileName;
			}
			return getAssets().open(fileName);
		}
		// A malformed address also ends here as an IOException.
		return new URL(item.getUri()).openStream();
	}

	/**
	 * The shared folder for sounds of the type. Throws IllegalArgumentException for any other
	 * type.
	 */
	private static String getDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return Environment.DIRECTORY_RINGTONES;
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
}
