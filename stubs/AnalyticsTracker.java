// A stand-in for an outside analytics service that the screens report their life cycle to. It
// records nothing and sends nothing.
package com.mivorio.dev245803.app309264;

import android.app.Activity;

public class AnalyticsTracker {

	public static void onActivityCreate(Activity activity) {
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityRestart() {
	}

	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityBackPressed(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}

	public static void onActivityDestroy(Activity activity) {
	}
}
