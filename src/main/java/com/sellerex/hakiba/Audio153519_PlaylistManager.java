/*
 * Loads, expands and saves one playlist on the IntentService worker thread. The latest result is
 * kept in a static field that outlives each service instance. onHandleIntent dispatches on the
 * intent action. Every status change goes through setStatus, which also writes the status name to
 * a private SharedPreferences file, so the static queries can report progress from any context.
 * Outcomes go out as local broadcasts carrying filename, playlist id or status extras. A CANCEL
 * request is handled in onStartCommand on the main thread, which flags the loader and expander and
 * stops the service. An EXPAND request works on whatever playlist a load or setCurrentPlaylist
 * last stored.
 */
package com.sellerex.hakiba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio153519_PlaylistManager extends IntentService {
  /**
   * Only returned by getPrefix; none of the action, broadcast or extra strings below are built
   * from it.
   */
  private static final String PREFIX = "com.sellerex.hakiba.Audio153519.PlaylistManager.";
  private static final String PREFERENCES_FILE_NAME = "com.sellerex.hakiba.Audio153519.PlaylistManager";
  private static final String STATUS_PREFERENCE_KEY = "STATUS";

  private static final String ACTION_LOAD = "com.sellerex.hakiba.Audio153519.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.sellerex.hakiba.Audio153519.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.sellerex.hakiba.Audio153519.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.sellerex.hakiba.Audio153519.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      "com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.sellerex.hakiba.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.sellerex.hakiba.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.sellerex.hakiba.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.sellerex.hakiba.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.sellerex.hakiba.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.sellerex.hakiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.sellerex.hakiba.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.sellerex.hakiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * In-memory copy of the latest status, read when building broadcasts; the static queries read
   * the persisted copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a CANCEL request and never reset, so every later load or expand
   * handled by this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it stays set after the service stops, for as long as the process lives. Load and
   * expand replace it, and save writes it to a file.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * Volatile because onStartCommand and onDestroy read and flag these on the main thread while the
   * worker thread replaces them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio153519_PlaylistManager() {
    super("Audio153519_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(
            EXTRA_FILENAME);
        // Defaults to one day when no maximum age is given.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            86400000L);
        if (playlistFileName == null || "".equals(playlistFileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
        // Checked after loading, so a playlist that was read successfully is still dropped if
        // cancellation arrived meanwhile.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFileName, null);
          return;
        }
        if (playlist != null) {
          {
            Audio153519_PlaylistManager.currentPlaylist = playlist;
            onLoadFinished(playlistFileName, playlist.id);
          }
        } else {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It
          // tells receivers why nothing was loaded.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
          broadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever is in the static field; savePlaylist reports ERROR_SAVING when it is null
        // or the filename is missing or empty.
        savePlaylist(Audio153519_PlaylistManager.currentPlaylist, playlistFileName);
      } else if (Audio153519_PlaylistManager.ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audio153519_PlaylistManager.currentPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          // All four resource ids must be supplied. 0 is not a valid resource id, and
          // getStringArray throws Resources.NotFoundException for it, which is not caught here.
          final int filesResId = intent.getIntExtra(Audio153519_PlaylistManager.EXTRA_FILES_RES_ID,
              0);
          final int titlesResId = intent.getIntExtra(Audio153519_PlaylistManager.EXTRA_TITLES_RES_ID,
              0);
          final int descriptionsResId = intent
              .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
              0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only the empty string is rejected here. A null filename passes this test, and
          // savePlaylist then turns it into ERROR_SAVING.
          final boolean saveAfterExpand = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          // Checked before any resource work, so a cancelled instance never builds an expander.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander keeps the current playlist's id, title, annotation, image, creator
              // and location, and takes its tracks from the four resource arrays.
              expander = new Playlist.PlaylistExpander(
                  playlist.id, playlist.title);
              if (expander != null) {
                String[] fullSongs = resources.getStringArray(filesResId);
                String[] fullTitles = resources.getStringArray(titlesResId);
                String[] fullDescriptions =
                    resources.getStringArray(descriptionsResId);
                String[] fullTrackTypesArray =
                    resources.getStringArray(trackTypesResId);
                expander.annotation = playlist.annotation;
                expander.image = playlist.image;
                expander.creator = playlist.creator;
                expander.location = playlist.location;
                expandedPlaylist = expander.addTracks(fullSongs,
                    fullTitles, fullDescriptions, fullTrackTypesArray).build();
              }
            }
          }
          // onStartCommand can cancel the expander while addTracks runs. Cancellation then wins
          // over any playlist that was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist before the static field is replaced and
            // before the EXPANDED broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Audio153519_PlaylistManager.currentPlaylist = expandedPlaylist;
              onExpandFinished(expandedPlaylist.id);
            }
            // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then SAVED or
            // ERROR.
            if (saveAfterExpand) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // Reached when no playlist has been loaded or set yet.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Returns the read playlist only if the file opened without cancellation or failure and its
   * timestamp is fresh enough. Otherwise it returns null and leaves STALE, NOT_FOUND or
   * ERROR_LOADING as the status. If the loader is cancelled without failing, the status stays
   * LOADING, and the caller's loader.isCancelled() check then takes over.
   */
  private Playlist loadPlaylist(String playlistFileName,
      long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before open, so the time spent opening the file does not count toward the
        // playlist's age.
        final long now = System.currentTimeMillis();
        loader.open(this, playlistFileName);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long ageMillis = now - loader.timestamp;
          // A maxAgeMillis of 0 turns the check off. Example: with the default 86400000 and a
          // timestamp 90000000 ms old, the age exceeds the limit and the result is STALE. A
          // timestamp in the future gives a negative age, which also counts as stale.
          boolean tooStale = (maxAgeMillis > 0 &&
              (ageMillis < 0 || ageMillis > maxAgeMillis));
          if (tooStale) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent checks for cancellation.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fileNotFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String playlistFileName) {
    if (playlist != null && playlistFileName != null
        && !"".equals(playlistFileName)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load loader, so a CANCEL request or onDestroy acts on this writer.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, playlistFileName);
        setStatus(PlaylistStatus.SAVED);
        onSaveFinished(playlistFileName);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    // Reached for null or empty input and for a failed write; a successful save returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFileName, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_PREFERENCE_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences savedState = getSavedState(this);
    if (savedState != null) {
      {
        SharedPreferences.Editor editor = savedState.edit();
        if (editor != null) {
          editor.putString(key, status.name());
          // commit writes synchronously, so the status is stored before the worker thread's next
          // step.
          editor.commit();
        }
      }
    }
  }

  private void onExpandFinished(String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void onSaveFinished(String playlistFileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void onLoadFinished(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fileName,
      String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is always included; filename and playlist id are added only when non-null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is not marked cancelled.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isReading() || loader.isWriting()) {
        loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isStarted() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs on the main thread before super queues the intent, so these flags can reach a load or
      // expand already running on the worker thread.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // super is still called for CANCEL, so that intent is queued too and reaches onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  private static SharedPreferences getSavedState(
      ContextWrapper contextWrapper) {
    SharedPreferences savedState = contextWrapper.getSharedPreferences(
        PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    return savedState;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    // Reads the persisted status, which keeps whatever was last written even after the service
    // stops.
    if (getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }

  static PlaylistStatus getSavedStatus(
      ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences savedState = getSavedState(contextWrapper);
    if (savedState != null) {
      // Values are always stored with name(), so valueOf can map them back. A missing key gives
      // UNKNOWN.
      if (savedState.contains(STATUS_PREFERENCE_KEY)) {
        status = PlaylistStatus.valueOf(savedState.getString(
            STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getPrefix() {
    return PREFIX;
  }

  /**
   * Like isExpanding, these read the stored status, so they reflect the last request's state
   * rather than any live work.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status =
        getSavedStatus(contextWrapper);
    return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status =
        getSavedStatus(contextWrapper);
    return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio153519_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    // A max age of 0 turns off the staleness check, so the file is loaded whatever its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Lets a caller set the playlist that the next EXPAND or SAVE request works on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio153519_PlaylistManager.currentPlaylist = playlist;
  }
}
