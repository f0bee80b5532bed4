/*
 * Plays a Playlist one track at a time on the main thread. onStartCommand turns the actions into
 * play, resume, pause, stop or a move through the list, while bound screens call the public
 * methods directly. play builds a fresh MediaPlayer for each track and prepares it asynchronously;
 * onPrepared starts it, and onCompletion asks the playlist for the next track. Every state change
 * goes through setState, which mirrors the state into the playlist, broadcasts it and runs the
 * one-second position updates while playing. A PLAY for a list that is not loaded yet waits in
 * pendingPlaylistId until a playlist manager reports that list through the static
 * onPlaylistLoaded.
 */
package com.sellerex.hakiba;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: bundled tracks from the assets under the list's folder,
 * remote files and live streams by URL. Started with the actions below and bound through a
 * LocalBinder; tells the screens what happens with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * setState sends the constant's name() in EXTRA_STATE, so these names are the strings
	 * listeners receive.
	 */
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	public static final String ACTION_PREFIX = "com.sellerex.hakiba.audio.action.";
	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	public static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	public static final String BROADCAST_STATE_CHANGED = "com.sellerex.hakiba.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.sellerex.hakiba.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.sellerex.hakiba.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.sellerex.hakiba.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.sellerex.hakiba.broadcast.ERROR";
	public static final String EXTRA_TRACK_INDEX = "com.sellerex.hakiba.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.sellerex.hakiba.extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = "com.sellerex.hakiba.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.sellerex.hakiba.extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = "com.sellerex.hakiba.extra.STATE";
	public static final String EXTRA_SEEK_POSITION = "com.sellerex.hakiba.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.sellerex.hakiba.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.sellerex.hakiba.extra.ERROR_MESSAGE";
	/**
	 * While Playing, the position broadcast repeats at this interval.
	 */
	private static final long POSITION_INTERVAL_MS = 1000;
	/** The audio cache's map file, which all the audio screens share. */
	static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Lets the static playlist callbacks reach the running service. It is set in onCreate and
	 * cleared in onDestroy, and volatile makes the write visible to every thread.
	 */
	private static volatile AudioService instance;
	/**
	 * Static and bound to the main looper, so list callbacks and position updates all run on the
	 * main thread, as onStartCommand does.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The track index a PLAY without TRACK_INDEX starts from. */
	public int startIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	private boolean streaming;
	/**
	 * Set by a PLAY naming a playlist id other than the current one; takeList consumes it together
	 * with pendingIndex when that list arrives.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	private final Runnable positionUpdater = new Runnable() {
		// Each run re-posts itself only while Playing, so the chain ends by itself after a pause
		// or stop, and releasePlayer also removes it.
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
				mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/** A playlist manager loaded a list: a PLAY waiting for it goes on. Any thread. */
	public static void onPlaylistLoaded(final Playlist list) {
		// Posting moves the handoff onto the main thread, so takeList never races with
		// onStartCommand or the player callbacks. A list that arrives after the service is gone is
		// dropped.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && list != null) {
					service.takeList(list);
				}
			}
		});
	}

	/** A playlist manager expanded a list: the service takes it if it plays that list. Any thread. */
	public static void onPlaylistExpanded(Playlist list) {
		onPlaylistLoaded(list);
	}

	/**
	 * For example, a PLAY for list "b" at index 3 while "a" plays stores ("b", 3); when "b"
	 * arrives it is set and track 3 plays. Otherwise, a reloaded copy of the current list replaces
	 * the old object only while stopped, keeping the current index; every other list is ignored.
	 */
	private void takeList(Playlist list) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id)) {
			pendingPlaylistId = null;
			setPlaylist(list);
			play(pendingIndex);
		} else if (list.isSameAs(playlist) && state == PlaybackState.Stopped) {
			list.setCurrentIndex(playlist.getCurrentIndex());
			playlist = list;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		// The field is cleared only if it still points at this service, so a newer instance's
		// registration is not wiped.
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent produces no action, and START_NOT_STICKY keeps the system from recreating
		// the service after it is killed.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			// -1 means no index was given.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY for a list other than the current one is only recorded here; playback waits
			// for takeList. The load intent, if present, asks for that list to be loaded, and a
			// cancelled intent is reported as an error while the request stays pending.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						broadcastError(e.toString());
					}
				}
			} else if (state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex())) {
				resume();
			} else {
				play(index >= 0 ? index : startIndex);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			// previous and advance move the list's index first, then play starts whatever index
			// results; play ignores an invalid one.
			playlist.previous();
			play(playlist.getCurrentIndex());
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			play(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the list to play. Playback goes on when the new list is the same list at the same
	 * track; it starts at once only with auto play set.
	 */
	public void setPlaylist(Playlist list) {
		if (list != playlist) {
			AudioItem playing = getCurrentItem();
			// Playback is kept only when the new list is the same list on the same track; a null
			// list or any difference stops the player first.
			if (list == null || !list.isSameAs(playlist) || !AudioItem.isSameTrack(playing, list.getCurrentItem())) {
				stop();
			}
			playlist = list;
		}
		// With auto play on, this runs even when the list object is unchanged, and play always
		// releases the current player, so the track starts over.
		if (autoPlay && list != null) {
			play(list.getCurrentIndex() >= 0 ? list.getCurrentIndex() : startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return playlist == null ? null : playlist.getCurrentItem();
	}

	public boolean hasTrack() {
		return getCurrentItem() != null;
	}

	public String getTrackTitle() {
		AudioItem item = getCurrentItem();
		return item == null ? "" : item.title;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
		// does nothing.
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Playing or about to: not stopped. */
	public boolean isActive() {
		return state != PlaybackState.Stopped;
	}

	/** The current track comes over the network, not from the bundle or the audio cache. */
	public boolean isStreaming() {
		// streaming keeps the value from the last play, so it is combined with isActive to report
		// false once stopped.
		return streaming && isActive();
	}

	/** Milliseconds into the track, -1 when unknown. */
	public int getPosition() {
		// The player is queried only while Playing or Paused, states in which MediaPlayer allows
		// these calls; during Preparing the answer is -1.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Length of the track in milliseconds, -1 when unknown (live streams). */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// The requested position is broadcast at once rather than waiting for the next update.
			broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	/** The player holds a prepared track, playing or paused. */
	private boolean isPrepared() {
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	private void play(int index) {
		// An invalid index returns with the current player and state left as they are.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		// The previous player is released before the list's index moves, so only one MediaPlayer
		// ever exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset URLs are relative to the list's folder; for example, folder "music" and
				// url "a.mp3" open "music/a.mp3", and an empty folder uses the url alone.
				String path = playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url;
				// The descriptor is closed when this block ends; MediaPlayer allows that once
				// setDataSource has returned.
				try (AssetFileDescriptor afd = getAssets().openFd(path)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
				// A cached file is used only if the shared cache map marks the URL as downloaded
				// and the file exists. An empty or missing path fails isFile, so the URL itself is
				// streamed.
				String cached = cache != null && cache.isDownloaded(item.url) ? cache.getFilePath(item.url) : "";
				streaming = !new File(cached).isFile();
				player.setDataSource(streaming ? item.url : cached);
			}
			// The state becomes Preparing before prepareAsync, and onPrepared moves it to Playing.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_playing_track, item.title));
		}
	}

	private void resume() {
		// Acts only while Paused, and pause only while Playing; other states make both a no-op.
		if (player != null && state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (player != null && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// An already stopped service sends no second STATE_CHANGED.
		if (state != PlaybackState.Stopped) {
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		// The updater is removed before release, so it never queries a released player.
		mainHandler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// When advance reports a next track, that index plays; otherwise playback stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		AudioItem item = getCurrentItem();
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_playing_track, item == null ? "" : item.title));
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion and skip ahead.
		return true;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// The state is also stored on the playlist, so holders of the list can read it without
			// the service.
			playlist.playbackState = newState;
		}
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, 0));
		if (newState == PlaybackState.Playing) {
			// Removing before posting keeps exactly one update chain running, even when Playing is
			// set again after a resume.
			mainHandler.removeCallbacks(positionUpdater);
			mainHandler.post(positionUpdater);
		}
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast gets the default category and goes through LocalBroadcastManager, so it
		// stays inside the app's process.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
