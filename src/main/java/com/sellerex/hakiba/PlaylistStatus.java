/*
 * Phases of loading, expanding and saving a playlist with their outcomes, plus UNKNOWN.
 */
package com.sellerex.hakiba;

/** What a playlist manager last did with its playlist. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
