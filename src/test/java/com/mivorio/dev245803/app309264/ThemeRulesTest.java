/*
 * Checks that every screen builds the same share text, calling each screen's own builder by
 * reflection. The text is "Listening to " plus the title, then the non-empty artist, album and
 * year in parentheses, joined by ", ". The URI is appended only for STREAM and FILE items. When
 * the title is empty, the URI takes its place and the tags are dropped.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules under sharing and the look: the share text's parts and colours. */
@RunWith(RobolectricTestRunner.class)
public class ThemeRulesTest {

	@Test
	public void shareTextHasTitleKnownTagsAndShareableUriOnEveryScreen() {
		// The activities are only built, never created, so no life cycle runs and only the builder
		// methods are used.
		Activity[] screens = {
			Robolectric.buildActivity(Radio47174.class).get(),
			Robolectric.buildActivity(Radio47175.class).get(),
			Robolectric.buildActivity(Radio47177.class).get() };
		// Each builder name is paired by index with the screen at the same position, so both
		// arrays must keep the same order.
		String[] builders = { "buildNowPlayingText", "describe", "describeTrack" };
		for (int i = 0; i < screens.length; i++) {
			Activity s = screens[i];
			String b = builders[i];
			assertEquals("Listening to T (A, B, Y) http://h/s", text(s, b, "http://h/s", "T", "A", "B", "Y", AudioItem.TrackType.STREAM));
			assertEquals("Listening to T (A, Y) http://h/f.mp3", text(s, b, "http://h/f.mp3", "T", "A", "", "Y", AudioItem.TrackType.FILE));
			// A null artist is treated like an empty one. An ASSET item never shows its URI.
			assertEquals("Listening to T (B, Y)", text(s, b, "a.mp3", "T", null, "B", "Y", AudioItem.TrackType.ASSET));
			assertEquals("Listening to T (Y)", text(s, b, "a.mp3", "T", "", "", "Y", AudioItem.TrackType.ASSET));
			assertEquals("Listening to T", text(s, b, "a.mp3", "T", "", "", "", AudioItem.TrackType.ASSET));
			// With an empty title the artist "A" is dropped too, and the stream URI stands in
			// alone.
			assertEquals("Listening to http://h/s", text(s, b, "http://h/s", "", "A", "", "", AudioItem.TrackType.STREAM));
		}
	}

	private static String text(Activity screen, String builder, String uri, String title, String artist, String album, String year, AudioItem.TrackType type) {
		AudioItem item = new AudioItem(uri, title, "", artist, album, year, type);
		// ClassParameter gives AudioItem as the parameter type, so reflection can find the method
		// whatever its visibility.
		return ReflectionHelpers.callInstanceMethod(screen, builder, ClassParameter.from(AudioItem.class, item));
	}
}
