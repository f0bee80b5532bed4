/*
 * Holds fixed switches that the rest of the app reads to turn features on or off.
 */
package com.sellerex.hakiba;

/** Build-time switches of the app's features. */
public final class FeatureFlags {
	private FeatureFlags() {
	}

	/** "Set as wallpaper" is offered in this build. */
	public static boolean isWallpaperDisabled() {
		return false;
	}
}
