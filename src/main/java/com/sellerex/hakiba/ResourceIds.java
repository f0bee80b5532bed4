/*
 * Re-exports the AspectRatioImageView styleable array from R under this class.
 */
package com.sellerex.hakiba;

/** Resource ids that the views look up. */
public final class ResourceIds {
	private ResourceIds() {
	}

	public static final class Styleable {
		/** Indexes: 0 flags, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
