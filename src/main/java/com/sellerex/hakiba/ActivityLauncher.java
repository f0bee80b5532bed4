/*
 * Starts whatever the given intent names from the given context; no flags are added, so the
 * caller's intent alone decides how the screen opens.
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.content.Intent;

/** Starts a screen's detail activity. */
public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	public static void launch(Context context, Intent intent) {
		context.startActivity(intent);
	}
}
