/*
 * Repeats a caller's tick on the main thread: start() queues a loop that reposts itself, stop()
 * removes it, and both can be called any number of times in any order.
 */
package com.sellerex.hakiba;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the UI thread every half second from start() until stop(). */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after each tick keeps the chain going, so the first tick comes 500 ms
			// after start(), not at once.
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a timer already running is not doubled. */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(loop);
	}
}
