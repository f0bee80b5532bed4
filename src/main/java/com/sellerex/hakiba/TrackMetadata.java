/*
 * Four tag strings, each "" rather than null when unset, which readTags relies on.
 */
package com.sellerex.hakiba;

/** A track's tags. */
public class TrackMetadata {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
