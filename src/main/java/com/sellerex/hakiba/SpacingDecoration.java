/*
 * Converts a dp spacing to pixels once and gives every item half of it on each side, so neighbours
 * end up a full spacing apart.
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves a gap of the given dp between the items of a grid. */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
	private final int halfSpacing;

	public SpacingDecoration(Context context, float spacingDp) {
		// 8dp at density 2.0 is 16px, so 8px per side; odd results round, so 3dp at density 1.5
		// gives round(2.25) = 2.
		halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
