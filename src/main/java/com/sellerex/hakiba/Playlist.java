/*
 * Keeps a fixed list of tracks, set only by the constructor, together with a current index and an
 * order array used for shuffling. Navigation goes through orderPosition() and trackAt(), which
 * read items directly in SEQUENTIAL mode and through order in SHUFFLE mode, so both modes share
 * previous() and advance(). PlaylistBuilder makes a list from resource arrays, PlaylistExpander
 * builds one on a worker thread and can be cancelled, and PlaylistLoader saves and restores a list
 * as JSON through toJson() and fromJson().
 */
package com.sellerex.hakiba;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, repeat and shuffle modes and the playback state it was
 * left in. Its folder, the first part of its id, holds its bundled tracks in the assets.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** AUTOMATIC: the playlist manager expands the list from its arrays. */
	public enum ExpandMode { NONE, AUTOMATIC }

	/**
	 * Created lazily by ensureInitialized() and shared by every list, so all shuffles draw from
	 * one source.
	 */
	private static Random random;

	public String id = "";
	public String title = "";
	/**
	 * Set by the constructor from id; it is not saved to JSON and is recomputed from id on load.
	 */
	public String folder = "";
	public String creator = "";
	public String image = "";
	public String annotation = "";
	public String location = "";
	public ExpandMode expandMode = ExpandMode.NONE;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<>();
	/** The shuffled play order: positions of the items. */
	private int[] order = new int[0];
	/**
	 * -1 means no current track; setCurrentIndex() turns any out-of-range value into -1.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		int slash = id.lastIndexOf('/');
		// Everything before the last slash: an id of "music/rock/list" gives folder "music/rock",
		// and an id with no slash gives an empty folder.
		this.folder = slash < 0 ? "" : id.substring(0, slash);
		this.items.addAll(items);
		// The order starts as 0..n-1 and keeps length n for the life of the list, because items
		// never change after construction.
		sequentialOrder();
	}

	/** Makes the shared random source that shuffling uses. */
	public static synchronized void ensureInitialized() {
		// Synchronized so that two threads shuffling for the first time create only one Random.
		if (random == null) {
			random = new Random();
		}
	}

	/** True when the list's tracks include remote or live ones: such a list is expanded and saved by its manager and can be refreshed. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		// Only indices present in both arrays are checked, so extra types with no matching file
		// never count.
		int count = Math.min(types.length, resources.getStringArray(filesArrayId).length);
		for (int i = 0; i < count; i++) {
			if (AudioItem.Source.fromType(types[i]) != AudioItem.Source.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shorter titles, descriptions or types arrays are padded per item: a missing title becomes
	 * the file name, a missing description "", and a missing type is looked up as "".
	 */
	static List<AudioItem> itemsFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> list = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			list.add(new AudioItem(i < titles.length ? titles[i] : files[i],
					i < descriptions.length ? descriptions[i] : "", files[i],
					AudioItem.Source.fromType(i < types.length ? types[i] : "")));
		}
		return list;
	}

	public boolean isSameAs(Playlist other) {
		// Matches by id only, so a saved copy and a freshly built list with the same id count as
		// the same.
		return other != null && id.equals(other.id);
	}

	/** The very same list: a copy, even an equivalent one, does not match. */
	public boolean matches(Object other) {
		return other == this;
	}

	/** Same tracks in the same play order. */
	public boolean isEquivalent(Playlist other) {
		// Compares the order array even in SEQUENTIAL mode, so a list that was shuffled once no
		// longer matches an unshuffled one.
		if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The index of the current track, the one that pause, stop and back to start act on. */
	public boolean isAccessible(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	private void sequentialOrder() {
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/** A new random play order, starting from the current track. */
	public void shuffle() {
		ensureInitialized();
		List<Integer> positions = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			// The current track is left out here so that it can be put back in front after the
			// shuffle.
			if (i != currentIndex) {
				positions.add(i);
			}
		}
		Collections.shuffle(positions, random);
		// With 4 items and current 2, the others [0,1,3] might shuffle to [3,0,1] and give order
		// [2,3,0,1]; with no current track all positions are shuffled.
		if (isValidIndex(currentIndex)) {
			positions.add(0, currentIndex);
		}
		for (int i = 0; i < order.length; i++) {
			order[i] = positions.get(i);
		}
	}

	/**
	 * In SEQUENTIAL mode the position is the index itself; in SHUFFLE mode it is found by search,
	 * and -1 is returned when there is no current track.
	 */
	private int orderPosition() {
		if (shuffleMode == ShuffleMode.SEQUENTIAL) {
			return currentIndex;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		// Maps a play-order position back to an item index; the caller keeps position within
		// 0..size-1.
		return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order[position];
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		int position = orderPosition();
		// Position 0 and a missing current track both wrap to the last position: with 3 items,
		// current 0 moves to 2.
		currentIndex = trackAt(position <= 0 ? items.size() - 1 : position - 1);
	}

	/**
	 * Moves to the next track in play order. When a track ends, repeat ONE_TRACK keeps it, and at
	 * the end of the list only ALL_TRACKS starts again; a manual advance always wraps around.
	 * Returns false when there is no next track.
	 */
	public boolean advance(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		// A track ending under ONE_TRACK keeps the same index and still reports true, so the
		// caller plays it again.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// With no current track the position becomes 0, so advance starts at the first track in
		// play order.
		int position = orderPosition() + 1;
		if (position >= items.size()) {
			// With 3 items and current 2, an AUTOMATIC advance returns false and leaves the index
			// at 2 unless repeat is ALL_TRACKS; a MANUAL one moves to 0.
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	JSONObject toJson() throws JSONException {
		// folder, expandMode and playbackState are not written, so a loaded list gets folder from
		// its id and the defaults for the other two.
		JSONObject json = new JSONObject()
				.put("id", id).put("title", title).put("creator", creator).put("image", image)
				.put("annotation", annotation).put("location", location)
				.put("currentIndex", currentIndex).put("repeatMode", repeatMode.name())
				.put("shuffleMode", shuffleMode.name()).put("order", new JSONArray(order));
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
					.put("artist", item.artist).put("album", item.album).put("year", item.year)
					.put("url", item.url).put("source", item.source.name()));
		}
		return json.put("items", tracks);
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> list = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
					track.getString("url"), AudioItem.Source.valueOf(track.getString("source")));
			item.artist = track.getString("artist");
			item.album = track.getString("album");
			item.year = track.getString("year");
			list.add(item);
		}
		Playlist playlist = new Playlist(json.getString("id"), list);
		playlist.title = json.getString("title");
		playlist.creator = json.getString("creator");
		playlist.image = json.getString("image");
		playlist.annotation = json.getString("annotation");
		playlist.location = json.getString("location");
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		JSONArray order = json.getJSONArray("order");
		// Copies only as many entries as both arrays hold; any extra places keep the sequential
		// order the constructor set.
		for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
			playlist.order[i] = order.getInt(i);
		}
		return playlist;
	}

	/** Builds a list from a screen's four resource arrays. */
	public static class PlaylistBuilder {
		public String id = "";
		public ExpandMode expandMode = ExpandMode.NONE;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerName = "";
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		/**
		 * Each call appends, so calling it several times joins the arrays of several resources
		 * into one list.
		 */
		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			items.addAll(itemsFrom(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId)));
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, items);
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// Called with no current track, so the whole list is shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/** Expands a list's tracks from the arrays a playlist manager is given, on its worker thread; can be cancelled. */
	public static class PlaylistExpander {
		public String creator = "";
		public String image = "";
		public String annotation = "";
		public String location = "";
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * Volatile because one thread runs addTracks() while others read these flags or call
		 * cancel().
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			for (AudioItem item : itemsFrom(files, titles, descriptions, types)) {
				// Cancellation is checked between items, after itemsFrom() has already made every
				// item, and it stops the copying at that point.
				if (cancelled) {
					break;
				}
				items.add(item);
			}
			running = false;
			return this;
		}

		/** The expanded list, or null when cancelled. */
		public Playlist build() {
			if (cancelled) {
				return null;
			}
			Playlist playlist = new Playlist(id, items);
			playlist.title = title;
			playlist.creator = creator;
			playlist.image = image;
			playlist.annotation = annotation;
			playlist.location = location;
			// A built list is always marked AUTOMATIC, whatever the builder was given.
			playlist.expandMode = ExpandMode.AUTOMATIC;
			return playlist;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Writes a list to a JSON file in the app's internal storage, with the time it was written,
	 * and reads it back. Setting {@code state} to CANCELLED stops a read.
	 */
	public static class PlaylistLoader {
		public enum LoadMode { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the read loop in
		 * open().
		 */
		public volatile LoadMode state = LoadMode.IDLE;
		/** When the file was written, epoch milliseconds. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void write(Context context, String fileName) throws IOException {
			state = LoadMode.WRITING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				// The time is taken after the file is opened and before anything is written, and
				// it is stored both in the field and in the file.
				timestamp = System.currentTimeMillis();
				out.write(new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
						.toString().getBytes("UTF-8"));
				state = LoadMode.DONE;
			} catch (JSONException | IOException e) {
				state = LoadMode.FAILED;
				// A JSONException from toJson() is wrapped so that callers only have to handle
				// IOException; state is FAILED either way.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void open(Context context, String fileName) throws IOException {
			state = LoadMode.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// A cancel seen between reads returns without parsing, leaving the earlier
					// playlist and timestamp unchanged.
					if (state == LoadMode.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				// A cancel that arrives while parsing keeps the state CANCELLED, even though
				// playlist and timestamp have already been replaced.
				if (state != LoadMode.CANCELLED) {
					state = LoadMode.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadMode.FAILED;
				throw new IOException("Unreadable playlist file " + fileName, e);
			}
		}

		public Playlist readPlaylist(Context context) {
			// Gives the list last read by open(), or the one passed to the constructor if nothing
			// has been read.
			return playlist;
		}

		public boolean isCancelled() {
			return state == LoadMode.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadMode.FAILED;
		}

		public boolean isReading() {
			return state == LoadMode.READING;
		}

		public boolean isWriting() {
			return state == LoadMode.WRITING;
		}
	}
}
