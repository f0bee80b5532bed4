/*
 * Answers the labelling questions with fixed values: the mode is always 0 and the label is always
 * app_name. getAppLabel resolves whichever string resource id it is handed through the context.
 */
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

	/** The resource of the app's label, which a share names when it has no track to name. */
	public static int getLabelResId(Context context) {
		return R.string.app_name;
	}

	public static String getAppLabel(Context context, int labelResId) {
		return context.getString(labelResId);
	}
}
