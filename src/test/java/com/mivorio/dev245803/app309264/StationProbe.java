/*
 * A command-line probe that runs showStation through JUnitCore and exits with 0 on success or 1
 * after printing each failure's trace. showStation starts the stub radio server and binds
 * AudioService. It opens the station screen chosen by the "station" property, waits for its list
 * to fill, and prints the title, each track row, the current title and time, and the visible
 * controls. The server is stopped in a finally block even when the screen fails.
 */
package com.mivorio.dev245803.app309264;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the stub radio server, opens the station screen named by
 * the system property "station" (47174, 47175 or 47177) in Robolectric, and prints what it shows.
 * Named so that surefire does not run it as a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StationProbe {

	public static void main(String[] args) {
		// runClasses honours @RunWith, so the test runs under Robolectric even when started from
		// main.
		Result result = JUnitCore.runClasses(StationProbe.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void showStation() throws Exception {
		StubRadioServer server = AppHost.startRadioServer();
		try {
			AppHost host = new AppHost();
			host.bind(AudioService.class);
			// The class name is "Radio" plus the property, 47174 when it is unset; asSubclass
			// throws if that class is not an Activity.
			Class<? extends Activity> screen = Class.forName("com.mivorio.dev245803.app309264.Radio" + System.getProperty("station", "47174"))
					.asSubclass(Activity.class);
			// The cast gives access to the support action bar and the list adapter used by print.
			SherlockListActivity activity = (SherlockListActivity) Robolectric.buildActivity(screen).setup().get();
			// The result of runUntil is ignored: after 20000 ms the screen is printed anyway,
			// possibly with zero tracks.
			host.runUntil(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() > 0, 20000);
			print(activity);
		} finally {
			if (server != null) {
				server.stop();
			}
		}
	}

	private static void print(SherlockListActivity activity) {
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		ListView list = activity.getListView();
		ListAdapter adapter = activity.getListAdapter();
		// A null adapter counts as zero tracks.
		int count = adapter == null ? 0 : adapter.getCount();
		System.out.println("Tracks: " + count);
		for (int i = 0; i < count; i++) {
			// Rows are numbered from 1, with each row's visible texts joined by " | ".
			System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts(adapter.getView(i, null, list))));
		}
		System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		System.out.println("Time: " + ((TextView) activity.findViewById(R.id.time_current)).getText());
		List<String> buttons = new ArrayList<>();
		// Controls are listed in this fixed order, and only those visible, by content description
		// in brackets.
		for (int id : new int[] { R.id.indicator_shuffle_box, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat_box }) {
			ImageButton button = (ImageButton) activity.findViewById(id);
			if (button.getVisibility() == View.VISIBLE) {
				buttons.add("[" + button.getContentDescription() + "]");
			}
		}
		System.out.println("Controls: " + String.join(" ", buttons));
	}

	/**
	 * Collects texts depth first. A TextView is checked before ViewGroup, so its children are
	 * never searched, and only visible, non-empty TextViews count. A hidden group's children are
	 * still visited.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (view.getVisibility() == View.VISIBLE && text.length() > 0) {
				texts.add(text.toString());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(texts(group.getChildAt(i)));
			}
		}
		return texts;
	}
}
