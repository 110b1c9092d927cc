package com.mivorio.dev245803.app309264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Builds the dialogs that every screen shares.
 */
public class DialogFactory {

	/**
	 * The id under which the screens show the about dialog.
	 */
	public static final int DIALOG_ABOUT = 0;

	/**
	 * The about dialog: the app's name and version.
	 */
	public static Dialog create(Activity activity) {
		String name = activity.getString(R.string.app_name);
		String version;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves the version empty instead of failing the dialog.
			version = "";
		}
		return new AlertDialog.Builder(activity)
			.setTitle(activity.getString(R.string.about_title, name))
			.setMessage(activity.getString(R.string.about_message, name, version))
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
