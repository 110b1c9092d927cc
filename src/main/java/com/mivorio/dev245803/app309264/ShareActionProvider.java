package com.mivorio.dev245803.app309264;

import android.content.Context;
import android.content.Intent;

/**
 * The share action of radio_list_options_menu. The screens call its two setters by the short
 * names a(String) and a(Intent).
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	/**
	 * Sets the file that keeps the history of share targets.
	 */
	public void a(String shareHistoryFileName) {
		setShareHistoryFileName(shareHistoryFileName);
	}

	/**
	 * Sets the intent that is shared.
	 */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}
}
