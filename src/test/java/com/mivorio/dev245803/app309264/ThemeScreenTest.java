/*
 * Drives the three station screens through Robolectric against a stub radio server started once
 * for the whole class. Each test binds AudioService through a fresh AppHost before building a
 * screen. Tests that need tracks poll with runUntil until the list shows rows beyond its headers.
 * Helpers long-press the first track row and pick a context-menu item after checking its label.
 * Together the tests cover the share intent, the about and current-track menu items, the action
 * bar and background look, and a rotation that must keep the track-info dialog and the status
 * text.
 */
package com.mivorio.dev245803.app309264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Share, about, the action bar's look and rotation, through the station screens. */
@RunWith(RobolectricTestRunner.class)
public class ThemeScreenTest {

	/**
	 * The about and action-bar tests run over these three screens in this order.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Radio47174.class, Radio47175.class, Radio47177.class);

	/** Null while another run's stub server holds the port. */
	private static StubRadioServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		// The returned server may be null, which is why stopServer checks before stopping.
		server = AppHost.startRadioServer();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void shareFromContextMenuSendsTrackText() {
		AppHost host = new AppHost();
		Radio47175 activity = openListed(host, Radio47175.class);
		// Index 0 is the track that chooseFromContextMenu long-presses, the first row after the
		// headers.
		String title = activity.getResources().getStringArray(R.array.Radio47175_track_titles)[0];
		String uri = activity.getResources().getStringArray(R.array.Radio47175_track_files)[0];

		// The share item is the second entry of the context menu.
		chooseFromContextMenu(activity, 1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		// The expected text passes title + " " + uri into the listening_to format string, with no
		// tags in between.
		assertEquals(activity.getString(R.string.listening_to, title + " " + uri), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aboutOpensAboutDialogAndGoToCurrentTrackToasts() {
		for (Class<? extends Activity> screen : SCREENS) {
			// The service is bound anew before each screen is built, since each iteration uses its
			// own AppHost.
			new AppHost().bind(AudioService.class);
			Activity activity = Robolectric.buildActivity(screen).setup().get();

			shadowOf(activity).clickMenuItem(R.id.about);
			AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(screen.getSimpleName(), about.isShowing());
			assertEquals("About Radio", shadowOf(about).getTitle().toString());
			assertTrue(shadowOf(about).getMessage().toString().startsWith("Radio 1.0\n"));

			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			// Nothing has been played on a freshly built screen, so the item only shows a toast.
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void actionBarShowsLogoTitleAndThemeColourOverFrostedBackground() {
		for (Class<? extends Activity> screen : SCREENS) {
			new AppHost().bind(AudioService.class);
			Activity activity = Robolectric.buildActivity(screen).setup().get();

			android.app.ActionBar bar = activity.getActionBar();
			assertEquals(activity.getTitle(), bar.getTitle());
			int shown = android.app.ActionBar.DISPLAY_USE_LOGO | android.app.ActionBar.DISPLAY_SHOW_HOME | android.app.ActionBar.DISPLAY_SHOW_TITLE;
			// DISPLAY_HOME_AS_UP is part of the mask but not of the expected value, so the
			// assertion also requires it to be off.
			assertEquals(screen.getSimpleName(), shown, bar.getDisplayOptions() & (shown | android.app.ActionBar.DISPLAY_HOME_AS_UP));
			ImageView home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
			assertEquals(R.drawable.logo_list, shadowOf(home.getDrawable()).getCreatedFromResId());
			// The container is a framework view found by its name, and its background is read from
			// the private mBackground field.
			View container = activity.getWindow().getDecorView().findViewById(activity.getResources().getIdentifier("action_bar_container", "id", "android"));
			ColorDrawable background = ReflectionHelpers.getField(container, "mBackground");
			assertEquals(activity.getResources().getColor(R.color.action_bar_theme), background.getColor());

			Bitmap image = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.background_image)).getDrawable()).getBitmap();
			// For example, Radio47175 maps to the drawable named radio47175_background_image.
			int imageId = activity.getResources().getIdentifier(screen.getSimpleName().toLowerCase() + "_background_image", "drawable", activity.getPackageName());
			assertEquals(imageId, shadowOf(image).getCreatedFromResId());
			// The alpha byte 0x7F makes the grey frosting about half transparent over the image.
			assertEquals(0x7F333333, ((ColorDrawable) activity.findViewById(R.id.background_frosting).getBackground()).getColor());
		}
	}

	@Test
	public void rotationKeepsTrackInfoDialogAndStatusText() {
		AppHost host = new AppHost();
		host.bind(AudioService.class);
		ActivityController<Radio47175> controller = Robolectric.buildActivity(Radio47175.class).setup();
		Radio47175 activity = controller.get();
		// The context menu needs a track row, so the test waits until the list has loaded.
		assertTrue(host.runUntil(() -> listed(activity), 5000));
		ReflectionHelpers.callInstanceMethod(activity, "setStatusText", ReflectionHelpers.ClassParameter.from(String.class, "Now on air"));
		chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
		assertTrue(host.runUntil(() -> activity.showingTrackInfo, 5000));
		Dialog before = ShadowDialog.getLatestDialog();
		String title = text(before, R.id.title_text);
		assertTrue(title.startsWith(activity.getResources().getStringArray(R.array.Radio47175_track_titles)[0]));
		// The title and status are captured now so they can be compared with the dialog rebuilt
		// after recreate.
		String status = text(before, R.id.shoutcast_text);

		// recreate replaces the activity and passes it the saved state. runStarted then runs the
		// work that restoring queued.
		Radio47175 rotated = controller.recreate().get();
		host.runStarted();
		assertNotSame(activity, rotated);
		assertTrue(rotated.showingTrackInfo);
		// Robolectric's showDialog keeps its own dialogs, so the framework's restore of the managed
		// dialogs does not run: do what it does, create and prepare dialog 2 again and show it.
		rotated.showDialog(2);
		Dialog after = ShadowDialog.getLatestDialog();
		// A different dialog instance proves it was rebuilt from saved state rather than carried
		// over.
		assertNotSame(before, after);
		assertTrue(after.isShowing());
		assertEquals(title, text(after, R.id.title_text));
		assertEquals(status, text(after, R.id.shoutcast_text));
		assertEquals("Now on air", ((TextView) rotated.findViewById(R.id.track_title)).getText().toString());
	}

	private static <T extends Activity> T openListed(AppHost host, Class<T> screen) {
		host.bind(AudioService.class);
		T activity = Robolectric.buildActivity(screen).setup().get();
		assertTrue(host.runUntil(() -> listed(activity), 5000));
		return activity;
	}

	private static boolean listed(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Header rows count as children, so the list counts as loaded only when at least one row
		// exists beyond them.
		return list.getChildCount() > list.getHeaderViewsCount();
	}

	/** Long-presses the first track and picks the context menu's item at index, checking its label. */
	private static void chooseFromContextMenu(Activity activity, int index, int label) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The child at the header count is the first track row.
		activity.openContextMenu(list.getChildAt(list.getHeaderViewsCount()));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the label first makes a change in menu order fail here, instead of silently
		// clicking the wrong item.
		assertEquals(activity.getString(label), menu.getListView().getAdapter().getItem(index).toString());
		shadowOf(menu).clickOnItem(index);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
