/*
 * Describes one playlist track and travels between components as a Parcelable. Source, chosen from
 * the playlist's type string, decides how the track is played and shared: assets are opened from
 * the bundle, while REMOTE and LIVE tracks are played by URL. Tracks are compared by URL plus
 * source rather than by title.
 */
package com.sellerex.hakiba;

import android.os.Parcel;
import android.os.Parcelable;

/** A track of a playlist: its texts, its URL (an asset path for bundled tracks) and its source. */
public class AudioItem implements Parcelable {

	/** Where a track comes from, as the playlist's track types array names it. */
	public enum Source {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/** "file" is a bundled asset, "live" a live stream, anything else a remote file. */
		static Source fromType(String type) {
			if ("file".equals(type)) {
				return ASSET;
			}
			return "live".equals(type) ? LIVE : REMOTE;
		}
	}

	/**
	 * One shared instance: isEmpty recognises it by identity, and empty() always returns this same
	 * object.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String albumArtist = "";
	public String url;
	public Source source;

	public AudioItem(String title, String description, String url, Source source) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** The empty item, or one without a title. */
	public boolean isEmpty() {
		// Also true for any item whose title is "", even one that is not the shared instance.
		return this == EMPTY || title.isEmpty();
	}

	/** A bundled track, whose url is an asset path relative to the playlist's folder. */
	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** Played over the network, so it can be downloaded or streamed. */
	public boolean isStreamable() {
		return source != Source.ASSET;
	}

	/** Its URL means something to another app, so a share names it. */
	public boolean isShareable() {
		return source != Source.ASSET;
	}

	public boolean isSameAs(AudioItem other) {
		// Title and texts are ignored: the same URL with a different Source is a different track.
		return other != null && url.equals(other.url) && source == other.source;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Two nulls count as the same track; a null and a non-null never do.
		return a == null ? b == null : a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order here must match the read order in createFromParcel field by field, or
		// the fields land in the wrong places.
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(albumArtist);
		out.writeString(url);
		out.writeString(source.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// url and source are passed as null to the constructor and filled in after the other
			// texts, because they were written last. An unknown source name makes valueOf throw.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.albumArtist = in.readString();
			item.url = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
