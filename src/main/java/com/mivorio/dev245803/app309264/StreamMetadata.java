package com.mivorio.dev245803.app309264;

import java.util.Locale;

/**
 * The figures of a Shoutcast server's status line (its /7.html page):
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * empty() is the one value for a line that could not be read.
 */
public class StreamMetadata {

	/**
	 * Every unreadable line gives this one shared instance.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads the status line from the body of a 7.html page. The song title is the rest of the
	 * line after the sixth comma, so it may hold commas itself. A page without a body, with fewer
	 * than seven fields or with a figure that is not a number gives empty().
	 */
	static StreamMetadata parse(String page) {
		// The tags are searched for without regard to case, but the fields are cut from the page
		// as sent.
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// Searched from start, so a closing tag that comes before <body> is not taken. With start
		// -1 the search runs from 0, but the check below still rejects it.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return EMPTY;
		}
		// Limit 7 keeps the title's commas. "12,1,40,100,30,128,Artist, Song" gives the title
		// "Artist, Song", and a trailing comma gives an empty title.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		int[] figures = new int[6];
		try {
			for (int i = 0; i < figures.length; i++) {
				// trim allows spaces around a figure; a blank figure is not a number.
				figures[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		return new StreamMetadata(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5],
				fields[6].trim());
	}

	public int getCurrentListeners() {
		return currentListeners;
	}

	/** 1 while the server has a stream source, 0 when it has none. */
	public int getStatus() {
		return status;
	}

	public int getPeakListeners() {
		return peakListeners;
	}

	public int getMaxListeners() {
		return maxListeners;
	}

	public int getUniqueListeners() {
		return uniqueListeners;
	}

	public int getBitrate() {
		return bitrate;
	}

	/** The song now playing; empty when the server names none. */
	public String getSongTitle() {
		return songTitle;
	}
}
