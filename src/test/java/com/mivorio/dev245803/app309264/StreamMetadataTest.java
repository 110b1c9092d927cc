/*
 * Checks how Shoutcast status metadata is parsed and fetched. One test parses a status line with a
 * field missing. The other two run the fetch against a one-shot HTTP server on a free local port.
 * answerOnce's thread takes a single connection and records the request line and headers into a
 * shared list. It then writes a canned HTTP/1.0 reply and closes, so the test thread can inspect
 * what the fetch sent or what it returned.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reading a Shoutcast status line (7.html) into StreamMetadata. */
@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTest {

	@Test
	public void aLineWithAFieldShortIsEmpty() {
		// The line carries six comma-separated fields, one fewer than a full status line.
		// assertSame checks that the result is the shared empty instance itself, not just an equal
		// value.
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,1,5,32,4,128</body></html>"));
	}

	@Test
	public void readsSevenHtmlOfTheStreamsServerAsABrowser() throws Exception {
		// Port 0 lets the system pick a free port, which getLocalPort reads back for the URL.
		ServerSocket socket = new ServerSocket(0);
		List<String> request = new ArrayList<>();
		Thread answer = answerOnce(socket, request, "200 OK", "<html><body>2,1,2,16,2,96,Song</body></html>");
		// The stream URL has the path /station/stream and a query, yet the assertions below expect
		// GET /7.html. So only the host and port of the given URL reach the request.
		new MetadataTask(null).doInBackground("http://localhost:" + socket.getLocalPort() + "/station/stream?id=1");
		// Joining makes the server thread's writes to the request list visible before they are
		// read. It waits at most five seconds.
		answer.join(5000);
		assertEquals("GET /7.html HTTP/1.1", request.get(0));
		assertTrue(request.contains("User-Agent: Mozilla/5.0"));
	}

	@Test
	public void unreadableStatusPageIsEmpty() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		// A 404 carrying a well-formed seven-field body checks that the status code alone makes
		// the result empty.
		Thread answer = answerOnce(socket, new ArrayList<String>(), "404 Not Found", "<html><body>2,1,2,16,2,96,Song</body></html>");
		assertSame(StreamMetadata.empty(), new MetadataTask(null).doInBackground("http://localhost:" + socket.getLocalPort() + "/s"));
		answer.join(5000);
	}

	/** Answers one request on the socket, records its request line and headers, and closes the socket. */
	private static Thread answerOnce(final ServerSocket socket, final List<String> request, final String status, final String body) {
		Thread thread = new Thread(() -> {
			// Try-with-resources closes both the client and the listening socket, so the server
			// answers exactly one request.
			try (ServerSocket server = socket; Socket client = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String line;
				// Reading stops at the blank line that ends the headers, or at end of stream; any
				// request body is left unread.
				while ((line = in.readLine()) != null && line.length() > 0) {
					request.add(line);
				}
				OutputStream out = client.getOutputStream();
				// No Content-Length is sent, so the body ends when the socket closes.
				out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
			} catch (Exception e) {
				// The exception ends only this thread and never reaches JUnit. A failure shows up
				// in the test thread as a missing recorded line or a wrong result.
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}
}
