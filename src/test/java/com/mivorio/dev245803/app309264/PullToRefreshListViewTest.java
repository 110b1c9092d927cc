/*
 * Drives PullToRefreshListView with synthetic touches inside a ListActivity. start builds the
 * screen, drag and touch feed it MotionEvents, and idle runs the main looper so posted work and
 * animations finish. The tests read pull labels, the view's scroll offset, the refresh count, and
 * which LoadingLayout shows: the outer header or footer, or the one inside the list's own header
 * or footer. In the cases used, mode 1 pulls down and mode 2 pulls up.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	/**
	 * Set anew by every call to start; refreshes counts listener calls and is reset by hand per
	 * case.
	 */
	private ListActivity activity;
	private PullToRefreshListView view;
	private int refreshes;

	/** A ListActivity whose @android:id/list is the list of a PullToRefreshListView, with an empty view beside it. */
	private void start(int mode, int items) {
		activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		view = new PullToRefreshListView(activity, mode);
		view.setOnRefreshListener(() -> refreshes++);
		TextView empty = new TextView(activity);
		empty.setId(android.R.id.empty);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		// A height of 0 with weight 1 gives the view all the height the empty view leaves; -1 is
		// MATCH_PARENT.
		root.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));
		root.addView(empty);
		activity.setContentView(root);
		// With zero items the adapter leaves the list empty, which the empty-view test relies on.
		activity.setListAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
				new ArrayList<>(Collections.nCopies(items, "track"))));
		idle();
	}

	private void idle() {
		// Advances the main looper by a second of time, enough for the tests' posted steps to
		// complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(int action, float y) {
		// The event times are 0 and x stays at 100; only the action and y matter to the view.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 100, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Presses at y and drags by dy (sign = direction), past the touch slop first; the finger stays down. */
	private float drag(float y, int sign, float dy) {
		touch(MotionEvent.ACTION_DOWN, y);
		// Moving one pixel past the touch slop makes the view treat the gesture as a drag before
		// the measured move. For example, with a slop of 8, y 300 and sign -1, start is 291.
		float start = y + sign * (ViewConfiguration.get(activity).getScaledTouchSlop() + 1);
		touch(MotionEvent.ACTION_MOVE, start);
		touch(MotionEvent.ACTION_MOVE, start + sign * dy);
		// Returns the finger's last y so a caller can keep moving or release there.
		return start + sign * dy;
	}

	private static String label(View loadingLayout) {
		return ((TextView) loadingLayout.findViewById(R.id.pull_to_refresh_text)).getText().toString();
	}

	/** The LoadingLayout that PullToRefreshListView puts in the list's own header (first) or footer (last). */
	private LoadingLayout inList(boolean footer) {
		ListView list = activity.getListView();
		// Because the view adds a header and a footer, the list's adapter is a
		// HeaderViewListAdapter: position 0 is the header and count - 1 the footer. Each is a
		// FrameLayout whose first child is the LoadingLayout.
		FrameLayout frame = (FrameLayout) ((HeaderViewListAdapter) list.getAdapter())
				.getView(footer ? list.getCount() - 1 : 0, null, list);
		return (LoadingLayout) frame.getChildAt(0);
	}

	@Test
	public void pullPastTheHeaderOrFooterRefreshesAndCompletionResets() {
		int[][] cases = { { 1, 1 }, { 2, -1 } }; // mode, drag direction (1 = down)
		for (int[] c : cases) {
			refreshes = 0;
			start(c[0], 3);
			assertSame(view, activity.getListView().getParent().getParent());
			view.setPullLabel("pull");
			view.setReleaseLabel("release");
			view.setRefreshingLabel("refreshing");
			boolean up = c[1] < 0;
			LoadingLayout outer = up ? view.getFooterLayout() : view.getHeaderLayout();
			int height = view.getHeaderHeight();

			// Up drags start low, at 300, and down drags start near the top, at 50.
			float y = drag(up ? 300 : 50, c[1], height);
			assertEquals("pull", label(outer));
			// Moving a further height + 4 past the header flips the label. The scroll is half the
			// finger's travel past the slop: with a height of 60 the travel is 124, giving a
			// scroll of 62 against the pull direction.
			touch(MotionEvent.ACTION_MOVE, y + c[1] * (height + 4));
			assertEquals("release", label(outer));
			assertEquals(-c[1] * (height + 2), view.getScrollY());
			assertEquals(0, refreshes);

			// Releasing past the header fires exactly one refresh. The in-list layout then shows
			// "refreshing" while the outer one hides and the scroll returns to 0.
			touch(MotionEvent.ACTION_UP, y);
			idle();
			assertEquals(1, refreshes);
			assertEquals(View.INVISIBLE, outer.getVisibility());
			assertEquals(View.VISIBLE, inList(up).getVisibility());
			assertEquals("refreshing", label(inList(up)));
			assertEquals(0, view.getScrollY());

			// Completion hides the in-list layout again and restores the outer one with its pull
			// label.
			view.onRefreshComplete();
			idle();
			assertEquals(View.GONE, inList(up).getVisibility());
			assertEquals(View.VISIBLE, outer.getVisibility());
			assertEquals("pull", label(outer));
			assertEquals(0, view.getScrollY());
		}
	}

	@Test
	public void dragsThatDoNotPassTheHeaderOrStartAtAnEdgeDoNotRefresh() {
		start(3, 3);
		int height = view.getHeaderHeight();
		float y = drag(50, 1, height);
		// Half of one header height is not past the header, so the release springs back without a
		// refresh.
		assertEquals(-height / 2, view.getScrollY());
		touch(MotionEvent.ACTION_UP, y);
		idle();
		assertEquals(0, view.getScrollY());

		start(1, 3); // no pull up in mode 1
		touch(MotionEvent.ACTION_UP, drag(300, -1, 3 * height));
		assertEquals(0, view.getScrollY());

		start(3, 100); // a long list scrolled away from both edges
		// Row 50 of 100 is away from both ends, so neither direction may start a pull.
		activity.getListView().setSelection(50);
		idle();
		drag(150, 1, 3 * height);
		assertEquals(0, view.getScrollY());
		// Each drag is released before the next, and none of the three gestures in this test may
		// refresh.
		touch(MotionEvent.ACTION_UP, 100);
		drag(150, -1, 3 * height);
		assertEquals(0, view.getScrollY());
		touch(MotionEvent.ACTION_UP, 100);
		assertEquals(0, refreshes);
	}

	@Test
	public void emptyViewGoesThroughTheOuterViewAndCanBePulled() {
		start(1, 0);
		View empty = activity.findViewById(android.R.id.empty);
		// moved over the list, into the frame that holds it, and handed to the list
		assertSame(view, empty.getParent().getParent());
		assertSame(empty, activity.getListView().getEmptyView());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, activity.getListView().getVisibility());

		// A pull of three header heights is released past the header and refreshes once.
		touch(MotionEvent.ACTION_UP, drag(50, 1, 3 * view.getHeaderHeight()));
		assertEquals(1, refreshes);
		// the list, with its own header, is hidden: the outer header stays in sight while refreshing
		idle();
		assertEquals(View.VISIBLE, view.getHeaderLayout().getVisibility());
		// While the list is hidden, the view holds a scroll of one header height so the outer
		// header stays visible; completion returns it to 0.
		assertEquals(-view.getHeaderHeight(), view.getScrollY());
		view.onRefreshComplete();
		idle();
		assertEquals(0, view.getScrollY());
	}
}
