/*
 * Leaves the banner area untouched: load and refresh both return at once without doing anything,
 * so callers may invoke them freely.
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it loads and shows no ad and leaves the banner area as it is.
 */
public final class AdBannerLoader {
	private AdBannerLoader() {
	}

	public static void load(Context context, LinearLayout bannerLayout) {
	}

	public static void refresh() {
	}
}
