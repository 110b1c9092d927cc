package com.mivorio.dev245803.app309264;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread at once and then every half second, until stopped. The
 * screens use it to blink the time label while playback is paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;
	
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			// The next tick is posted after the runnable returns, so the half second counts from
			// its end.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};
	
	public BlinkTimer(Runnable runnable) {
		this.runnable = runnable;
	}
	
	/**
	 * Starting a running timer restarts it, so it never runs twice over.
	 */
	public void start() {
		handler.removeCallbacks(tick);
		// Posted rather than run here, so even the first tick runs on the main thread.
		handler.post(tick);
	}
	
	public void stop() {
		handler.removeCallbacks(tick);
	}
}
