package com.mivorio.dev245803.app309264;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time. The bytes go to TO_PATH with ".tmp" added
 * and are moved to TO_PATH once complete, so TO_PATH only ever holds a whole file. It broadcasts
 * DOWNLOADING when the data starts, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and
 * TO_PATH (DOWNLOADING gives the temporary path).
 */
public class FileDownloader extends IntentService {

	/**
	 * Volatile because onStartCommand runs on the main thread while the download runs on the
	 * worker thread.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because the worker thread is busy with the download it has to
		// stop; only the download running for that URI is cancelled.
		if ("com.mivorio.dev245803.app309264.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
			// A CANCEL for a URI that is only queued does nothing, and that download still runs
			// later.
			if (uri != null && uri.equals(currentUri))
				cancelled = true;
		}
		// The CANCEL still goes to the queue, where onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.mivorio.dev245803.app309264.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;

		final String uri = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.FROM_URI");
		final String path = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.mivorio.dev245803.app309264.extra.ACCEPT_HEADER");
		// AUTOPLAY is only passed on to the broadcasts; ERROR does not carry it.
		final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", false);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
				"com.mivorio.dev245803.app309264.extra.UNACCEPTABLE_MIME_TYPES");

		// Reset before currentUri is set, so a CANCEL that arrives once the URI is visible is not
		// wiped out by this reset.
		cancelled = false;
		currentUri = uri;
		final File file = new File(path);
		final File temp = new File(path + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			// Thirty seconds each for the connection and for any single read; a timeout is an
			// IOException and ends as ERROR.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			// Only 200 counts. Any other code, including other 2xx codes, ends as ERROR without a
			// file.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				broadcastError(uri, path, getString(R.string.download_failed, uri));
				return;
			}

			// The type without its parameters ("text/html; charset=utf-8" is text/html).
			String type = connection.getContentType();
			// A response with no Content-Type gives "", which is checked against the list like any
			// other type.
			type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			if (unacceptable != null && unacceptable.contains(type)) {
				broadcastError(uri, path, getString(R.string.download_refused, uri, type));
				return;
			}

			broadcast("com.mivorio.dev245803.app309264.FileDownloader.broadcast.DOWNLOADING", uri, temp.getPath(), autoplay);

			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// The flag is checked between reads, so a cancel takes effect after at most one
				// more 8192-byte buffer or one read timeout.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
				in.close();
			}

			if (cancelled) {
				// Only the partial temporary file is removed; TO_PATH is left as it was.
				temp.delete();
				broadcast("com.mivorio.dev245803.app309264.FileDownloader.broadcast.CANCELLED", uri, path, autoplay);
			}
			else if (!temp.renameTo(file)) {
				// A failed move leaves any earlier file at TO_PATH as it was.
				temp.delete();
				broadcastError(uri, path, getString(R.string.download_failed, uri));
			}
			else {
				broadcast("com.mivorio.dev245803.app309264.FileDownloader.broadcast.DOWNLOADED", uri, path, autoplay);
			}
		}
		catch (IOException e) {
			// Also reached before the temporary file exists; deleting a missing file just returns
			// false.
			temp.delete();
			broadcastError(uri, path, getString(R.string.download_failed, uri));
		}
		finally {
			if (connection != null)
				connection.disconnect();
			// Cleared so that a late CANCEL for this URI finds nothing to stop.
			currentUri = null;
		}
	}

	private void broadcast(String action, String uri, String path, boolean autoplay) {
		final Intent intent = new Intent(action);
		// Receivers must list the DEFAULT category to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void broadcastError(String uri, String path, String message) {
		final Intent intent = new Intent("com.mivorio.dev245803.app309264.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.TO_PATH", path);
		intent.putExtra("com.mivorio.dev245803.app309264.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
