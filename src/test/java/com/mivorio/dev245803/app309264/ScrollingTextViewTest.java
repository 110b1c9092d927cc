package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {

	/** TextView keeps its marquee in a private field; it is running while the text scrolls. */
	private static boolean marqueeRunning(TextView view) throws Exception {
		// Reflection on a platform-private field; null means no marquee has been made yet, so it
		// counts as not running.
		Field field = TextView.class.getDeclaredField("mMarquee");
		field.setAccessible(true);
		Object marquee = field.get(view);
		if (null == marquee) {
			return false;
		}
		Method isRunning = marquee.getClass().getDeclaredMethod("isRunning");
		isRunning.setAccessible(true);
		return (Boolean) isRunning.invoke(marquee);
	}

	@Test
	public void trackTitleMarqueeRunsAndKeepsRunningWhenFocusLeaves() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.radio_controls);
		TextView title = (TextView) activity.findViewById(R.id.track_title);
		assertTrue(title instanceof ScrollingTextView);
		assertTrue(title.isSingleLine());
		assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());

		// 100 copies make the text far wider than the view, so the marquee has something to
		// scroll.
		title.setText(TextUtils.join(" ", Collections.nCopies(100, "a long track title")));
		shadowOf(Looper.getMainLooper()).idle();
		View other = activity.findViewById(R.id.play);

		// focus is elsewhere: only the focus that the title keeps reporting lets its marquee start.
		// Robolectric keeps the window GONE; onVisibilityAggregated stands in for its being shown.
		assertTrue(other.requestFocus());
		title.onVisibilityAggregated(true);
		// Two seconds of idle time let the marquee's delayed start pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(marqueeRunning(title));

		// losing focus and window focus does not stop it
		title.requestFocus();
		assertTrue(other.requestFocus());
		// Loss of window focus is dispatched from the decor view, as the window would do it.
		activity.getWindow().getDecorView().dispatchWindowFocusChanged(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(marqueeRunning(title));
	}
}
