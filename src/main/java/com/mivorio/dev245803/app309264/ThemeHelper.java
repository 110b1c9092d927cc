package com.mivorio.dev245803.app309264;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The look of the screens' action bar: its colour (the theme the screens keep), its logo, its title
 * and background, the app's title text, and the menu items that every screen shares.
 */
public class ThemeHelper {

	/**
	 * The action bar colour of the app, as 0xAARRGGBB.
	 */
	public static int getActionBarTheme(Context context) {
		// The same colour every time; it does not depend on the theme value the other methods
		// take.
		return context.getResources().getColor(R.color.action_bar_theme);
	}

	/**
	 * Shows the logo in place of the app icon; homeAsUp adds the up arrow beside it.
	 */
	public static void setActionBarLogo(ActionBar actionBar, boolean homeAsUp, Drawable logo) {
		actionBar.setLogo(logo);
		// The logo shows only when home is shown and the logo replaces the icon, so all three
		// calls are needed.
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	/**
	 * Shows the screen's title on a background of the theme colour.
	 */
	public static void applyActionBarTheme(Activity activity, ActionBar actionBar, int theme) {
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(activity.getTitle());
		applyActionBarBackground(actionBar, theme);
	}

	/**
	 * Paints the action bar in the theme colour. The screens call this from onStart with
	 * getSupportActionBar() as it is, so a screen without an action bar passes null.
	 */
	public static void applyActionBarBackground(ActionBar actionBar, int theme) {
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(theme));
		}
	}

	/**
	 * The app's name, as the share text names it. It is the same for every theme.
	 */
	public static String getTitleText(Context context, int theme) {
		// theme is not read.
		return context.getString(R.string.app_name);
	}

	/**
	 * Handles the items of default_options_menu that a screen leaves to it: the about item opens
	 * the about dialog. Returns whether the item was handled.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			// The activity builds the dialog for this id in its onCreateDialog.
			activity.showDialog(DialogFactory.DIALOG_ABOUT);
			return true;
		}
		return false;
	}

	/**
	 * Loads the action bar icons by name: the icon "list" is the drawable logo_list.
	 */
	public static class IconLoader {
		/**
		 * Returns the icon, or null when the app has no icon of that name.
		 */
		public Drawable load(Context context, String name) {
			// getIdentifier gives 0 when no drawable has that name.
			int id = context.getResources().getIdentifier("logo_" + name, "drawable", context.getPackageName());
			if (id == 0) {
				return null;
			}
			return context.getResources().getDrawable(id);
		}
	}
}
