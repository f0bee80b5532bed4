/*
 * Two fixed answers, both false, tell a screen how to set a wallpaper. showFallback wraps
 * ACTION_SET_WALLPAPER in a titled chooser so the user picks which app sets it.
 */
package com.sellerex.hakiba;

import android.app.Activity;
import android.content.Intent;

/** How a photo is made the wallpaper: through the "set picture as" chooser or directly. */
public final class WallpaperHelper {
	private WallpaperHelper() {
	}

	/** The chooser is used on every API level that has it; this build does not force it. */
	public static boolean useChooser() {
		return false;
	}

	/** This build has no fallback screen, so the wallpaper is set directly. */
	public static boolean hasFallback() {
		return false;
	}

	/** Opens the system's wallpaper picker. */
	public static void showFallback(Activity activity) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}
}
