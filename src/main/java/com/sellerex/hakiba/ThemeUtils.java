/*
 * Theme lookups for tinting: one resolves an attribute to a theme resource, one wraps a context in
 * another theme, and one reads colour attributes with black as the default. getPrimaryColor and
 * getInactiveColor give a control's active and inactive tints.
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Looks up the colours and themes the screens tint their controls with. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The theme resource an attribute of the context's theme names, 0 when none. */
	public static int getToolbarTheme(Context context, int attrId) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, chained attribute references are followed to the final resource
		// id.
		return context.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
	}

	public static Context getThemeWrapper(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of the theme's primary text: what controls on the toolbar colour are drawn in. */
	public static int getPrimaryColor(Context context) {
		return getThemeColor(context, android.R.attr.textColorPrimary);
	}

	/** The active colour at half strength. */
	public static int getInactiveColor(Context context, int activeColor) {
		// Only alpha changes, halved by integer division: opaque 255 becomes 127.
		return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor),
				Color.blue(activeColor));
	}

	public static int getThemeColor(Context context, int attrId) {
		// Reads from the context's current theme, so a wrapper from getThemeWrapper gives that
		// theme's value. The array is recycled in finally even if getColor throws.
		TypedArray array = context.obtainStyledAttributes(new int[]{attrId});
		try {
			return array.getColor(0, Color.BLACK);
		} finally {
			array.recycle();
		}
	}
}
