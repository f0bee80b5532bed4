/*
 * Holds one parsed status reply. parse splits a line into six numeric fields and a free-text
 * title, and empty() returns one shared instance with every number 0 and an empty title, for when
 * no status could be read.
 */
package com.sellerex.hakiba;

/**
 * A live stream server's status, as its Shoutcast status line gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** 1 when the stream is on the air, 0 when not. */
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one "no status" value; callers compare by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getDescription() {
		return songTitle;
	}

	/** Parses a status line; the song title may itself hold commas. */
	static ShoutcastInfo parse(String line) {
		// The limit of 7 keeps every comma after the sixth inside the title:
		// "3,1,5,100,4,128,Song, Live" gives the title "Song, Live".
		String[] fields = line.trim().split(",", 7);
		if (fields.length < 7) {
			throw new IllegalArgumentException("Not a status line: " + line);
		}
		ShoutcastInfo info = new ShoutcastInfo();
		// A non-numeric field throws NumberFormatException, which is itself an
		// IllegalArgumentException.
		info.currentListeners = Integer.parseInt(fields[0].trim());
		info.online = Integer.parseInt(fields[1].trim());
		info.peakListeners = Integer.parseInt(fields[2].trim());
		info.maxListeners = Integer.parseInt(fields[3].trim());
		info.uniqueListeners = Integer.parseInt(fields[4].trim());
		info.bitrate = Integer.parseInt(fields[5].trim());
		info.songTitle = fields[6];
		return info;
	}
}
