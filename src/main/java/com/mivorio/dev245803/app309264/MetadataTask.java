package com.mivorio.dev245803.app309264;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Reads the status line of a live stream's Shoutcast server: the page /7.html of the stream's
 * host and port. The listener gets StreamMetadata.empty() when the page cannot be read.
 */
public class MetadataTask extends TrackInfoTask<String, StreamMetadata> {

	public interface Listener {
		void onMetadata(StreamMetadata metadata);
	}

	private static final int TIMEOUT_MILLIS = 10000;

	private final Listener listener;

	public MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) URI.create(uris[0]).resolve("/7.html").toURL().openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast answers 7.html only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any status but 200 gives the empty metadata, not an exception.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamMetadata.empty();
			}
			Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			// The cancel flag is checked between 1024-char chunks; a cancelled read still parses
			// the part already read.
			while (!isCancelled() && (count = reader.read(buffer)) != -1) {
				page.append(buffer, 0, count);
			}
			reader.close();
			return StreamMetadata.parse(page.toString());
		} catch (IOException e) {
			return StreamMetadata.empty();
		} catch (IllegalArgumentException e) {
			// not an absolute http URI
			return StreamMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		listener.onMetadata(metadata);
	}
}
