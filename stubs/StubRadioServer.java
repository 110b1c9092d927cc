/*
 * A stand-in for the stations' Shoutcast servers, for tests and local runs; it is not part of the app.
 * A small HTTP/1.0 server (one thread per connection) that serves:
 *   GET /<station>/<name>.pls  a playlist (audio/x-scpls) whose File1 is http://localhost:<port>/<station>/<name>
 *   GET /<station>/<name>      a live audio/mpeg stream of silent MPEG frames (128 kbit/s) until the client
 *                              closes or two minutes have passed
 *   GET /<station>/<name>.mp3  a finite audio/mpeg file of silent frames, with Content-Length
 *   GET /7.html                the Shoutcast status line, counted from this server's own stream connections:
 *                              currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *                              where the song title is the stream it served last (<station>/<name>)
 *   GET /<anything>.html       a small text/html page; anything else is 404.
 * Run: java stubs/StubRadioServer.java 47170
 */
package com.mivorio.dev245803.app309264;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StubRadioServer {

	private static final int FILE_FRAMES = 192; // about five seconds at 44.1 kHz
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;
	private static final long STREAM_MILLIS = 120000;
	private static final byte[] FRAME = silentFrame();

	private final int port;

	private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;
	private String song = "";
	private volatile ServerSocket serverSocket;

	public StubRadioServer(int port) {
		this.port = port;
	}

	/** Binds the port (a BindException when it is taken) and accepts connections on a thread of its own. */
	public void start() throws IOException {
		final ServerSocket socket = new ServerSocket(port);
		serverSocket = socket;
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						Thread worker = new Thread(new Runnable() {
							public void run() {
								serve(client);
							}
						}, "StubRadioServer-" + client.getPort());
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "StubRadioServer-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Closes the port and every open connection. */
	public void stop() {
		try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
		synchronized (connections) {
			for (Socket s : connections) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
			connections.clear();
		}
	}

	private void serve(Socket client) {
		connections.add(client);
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			// Headers are dropped, so this stub answers the same whatever User-Agent or
			// Icy-MetaData header is sent, unlike a Shoutcast server.
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				// headers are not used
			}
			OutputStream out = client.getOutputStream();
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2 || !parts[0].equals("GET")) {
				respond(out, "400 Bad Request", "text/plain", "bad request\n");
				return;
			}
			String path = parts[1];
			int query = path.indexOf('?');
			if (query >= 0) path = path.substring(0, query);
			String[] segments = path.substring(1).split("/");

			if (path.equals("/7.html")) {
				respond(out, "200 OK", "text/html", "<html><body>" + statusLine() + "</body></html>");
			} else if (path.endsWith(".html")) {
				respond(out, "200 OK", "text/html", "<html><body><h1>Stub radio server</h1></body></html>");
			} else if (segments.length == 2 && segments[1].endsWith(".pls")) {
				String name = segments[1].substring(0, segments[1].length() - 4);
				respond(out, "200 OK", "audio/x-scpls", "[playlist]\n"
						+ "File1=http://localhost:" + port + "/" + segments[0] + "/" + name + "\n"
						+ "Title1=" + segments[0] + " " + name + "\n"
						+ "Length1=-1\n"
						+ "NumberOfEntries=1\n"
						+ "Version=2\n");
			} else if (segments.length == 2 && segments[1].endsWith(".mp3")) {
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: " + (FILE_FRAMES * FRAME.length)
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				for (int i = 0; i < FILE_FRAMES; i++) out.write(FRAME);
				out.flush();
			} else if (segments.length == 2 && segments[1].length() > 0 && segments[1].indexOf('.') < 0) {
				stream(client, out, segments[0] + "/" + segments[1]);
			} else {
				respond(out, "404 Not Found", "text/plain", "not found\n");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			connections.remove(client);
			try {
				client.close();
			} catch (IOException e) {
			}
		}
	}

	/** Sends silent frames at about the stream's own pace while the listener is counted. */
	private void stream(Socket client, OutputStream out, String name) throws IOException {
		synchronized (this) {
			song = name;
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(client.getInetAddress().getHostAddress());
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + BITRATE
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			long start = System.currentTimeMillis();
			long sent = 0; // frames sent; each lasts 1152 samples at 44.1 kHz
			// Each stream ends after two minutes, whereas a Shoutcast server keeps sending for as
			// long as the listener stays.
			while (System.currentTimeMillis() - start < STREAM_MILLIS) {
				out.write(FRAME);
				out.flush();
				sent++;
				long ahead = sent * 1152 * 1000 / 44100 - (System.currentTimeMillis() - start) - 1000;
				if (ahead > 0) Thread.sleep(ahead); // keep about one second buffered at the client
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (SocketException e) {
			// the listener closed the connection
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private synchronized String statusLine() {
		int streamStatus = serverSocket != null && !serverSocket.isClosed() ? 1 : 0;
		return currentListeners + "," + streamStatus + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE + "," + song;
	}

	private static void respond(OutputStream out, String status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	/** One MPEG-1 layer III frame, 128 kbit/s, 44.1 kHz, stereo, no CRC, whose zeroed side info decodes as silence. */
	private static byte[] silentFrame() {
		byte[] frame = new byte[144 * BITRATE * 1000 / 44100];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90; // bitrate index 9: 128 kbit/s; 44.1 kHz
		frame[3] = 0x00;
		return frame;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		StubRadioServer server = new StubRadioServer(Integer.parseInt(args[0]));
		server.start();
		System.out.println("Stub radio server on port " + args[0]);
		Thread.currentThread().join();
	}
}
