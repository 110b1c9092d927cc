// A stand-in for an outside activity-setup service that the screens hand themselves to once they
// are created. It sets up nothing.
package com.mivorio.dev245803.app309264;

import android.app.Activity;

public class ActivityHelper {

	public static void setup(Activity activity) {
	}
}
