/*
 * Joins each event's category, action and label with " / " into one info-level line under the
 * Analytics log tag.
 */
package com.sellerex.hakiba;

import android.util.Log;

/** Stand-in for the analytics service: it writes each event to the log. */
public final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}
}
