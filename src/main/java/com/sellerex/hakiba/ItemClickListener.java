/*
 * Callback type for a tap on a list item, given its position.
 */
package com.sellerex.hakiba;

/** Told the adapter position of a tapped item. */
public interface ItemClickListener {
	void onItemClick(int position);
}
