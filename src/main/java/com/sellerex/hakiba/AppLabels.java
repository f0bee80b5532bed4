package com.sellerex.hakiba;

import android.content.Context;

/** The app's labelling settings. */
public final class AppLabels {
	private AppLabels() {
	}

	/** The content mode of the screens: this app has only the default one, 0. */
	public static int getMode(Context context) {
		return 0;
	}
}
