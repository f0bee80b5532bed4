/*
 * Background service that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in
 * a field and in private shared preferences, so other components can check progress through the
 * static status helpers without binding. The loaded or expanded playlist is kept in a static field
 * that the expand and save actions read. A cancel intent is acted on in onStartCommand on the main
 * thread, so it can flag a loader or expander already at work.
 */
package com.sellerex.hakiba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

public class Audio153472_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read or change these on the main thread while
     * onHandleIntent changes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance. It is set by a successful load or expand and by
     * setCurrentPlaylist, and read by the expand and save actions.
     */
    static private Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never reset here, so later loads and expands on the same
     * instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static private final String actionPrefix = "com.sellerex.hakiba.Audio153472.PlaylistManager.";
    static private final String extraPrefix = "com.sellerex.hakiba.PlaylistManager.";
    /**
     * Preferences file where the status is mirrored under the STATUS key.
     */
    static private final String PREFS_NAME = "com.sellerex.hakiba.Audio153472.PlaylistManager";
    static private final String STATUS = "STATUS";
    static private final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    static private final String ACTION_LOAD = actionPrefix + "action.LOAD";
    static private final String ACTION_SAVE = actionPrefix + "action.SAVE";
    static private final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    static private final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    static private final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    public Audio153472_PlaylistManager() {
        super("Audio153472_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio153472_PlaylistManager.ACTION_LOAD, null, context, Audio153472_PlaylistManager.class);
        intent.putExtra(Audio153472_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio153472_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING. The write runs
     * synchronously on the calling thread, and the status is set before each broadcast, so
     * receivers that call getStatus see the outcome.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns the playlist or null. A null result leaves a status saying why: ERROR_LOADING,
     * STALE, NOT_FOUND, or LOADING still in place when the loader was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is taken before the file is opened, so the age is measured from the start
            // of the load.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, fileName);

            // On cancel the method returns null without changing the status, which stays LOADING;
            // a failure sets ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long millisSinceTimeStamp = now - playlistLoader.timestamp;

            // Example: with maxAge 1000, a timestamp 1500 ms before now is STALE, and a timestamp
            // in the future, giving a negative difference, is STALE too. A maxAge of 0 or less
            // skips both checks.
            if ((maxAgeMilliseconds > 0) &&
                    ((millisSinceTimeStamp < 0) || (millisSinceTimeStamp > maxAgeMilliseconds))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist here; the static currentPlaylist is set later, in
            // broadcastPlaylistLoaded, and only if the load was not cancelled.
            AudioService.onPlaylistLoaded(playlist);
        } catch (java.io.FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * commit writes synchronously, so a getStatus call right after this sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the copy in preferences rather than the instance field, so it works from any context
     * even when the service is not running. It returns UNKNOWN when nothing is stored, and valueOf
     * throws if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((settings != null) && (settings.contains(Audio153472_PlaylistManager.STATUS))) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(Audio153472_PlaylistManager.STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Every status change goes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Audio153472_PlaylistManager.STATUS, this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() { return actionPrefix; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish. Otherwise a reading or writing loader is cancelled
     * through its state, and a started or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) &&
                (playlistLoader.isReading() || playlistLoader.isWriting())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = "";

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String fileName = "";
                // LOADING is stored before the name is checked, so a missing name moves straight
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(Audio153472_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to 86400000 ms, but intents from createLoadIntent carry
                // 0 and so skip the staleness check.
                long maxAgeMilliseconds = intent.getLongExtra(Audio153472_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000);

                if ((filename != null) && (!"".equals(filename))) {
                    fileName = filename;
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                    // The result is broadcast only if nothing cancelled it: not the service flag,
                    // the loader, or an expander left from an earlier expand on this instance. The
                    // not-loaded case covers STALE, NOT_FOUND and ERROR_LOADING.
                    if (!cancelled &&
                            ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    } else {
                        // Cancellation replaces whatever status loadPlaylist set and is reported
                        // as an error carrying the file name.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the static current playlist, so it needs a prior load, expand or
                // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no extras.
                Playlist src = getCurrentPlaylist();
                if (src != null) {
                    Playlist dst = null;
                    boolean saveAfterExpanding = false;
                    String fileName = "";
                    String srcId = src.id;
                    int filesResId = intent.getIntExtra(Audio153472_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio153472_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio153472_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio153472_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(Audio153472_PlaylistManager.EXTRA_FILENAME);

                    // An empty file name leaves saveAfterExpanding false, so no save follows the
                    // expansion.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audio153472_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        android.content.res.Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the source id and title and copies its
                            // creator, image, annotation and location. The track data comes from
                            // four string-array resources whose ids arrive as extras.
                            playlistExpander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.creator = src.creator;
                                playlistExpander.image = src.image;
                                playlistExpander.annotation = src.annotation;
                                playlistExpander.location = src.location;

                                dst = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build wins over a built result. Otherwise a
                    // non-null result becomes EXPANDED, goes to AudioService, is broadcast, and is
                    // then saved if asked, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcId);
                    } else if (dst != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(dst);
                        broadcastPlaylistExpanded(fileName, dst);

                        if (saveAfterExpanding) {
                            savePlaylist(dst, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, which fails with ERROR_SAVING
                // when there is no current playlist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(Audio153472_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can
        // flag a load or expand already running on the worker thread. The intent still goes to
        // super and is queued, where onHandleIntent takes no action for it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf without a start id stops the service even while intents are still queued,
            // and onDestroy then cancels the loader and expander again.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            // The static current playlist is replaced only here and in broadcastPlaylistExpanded,
            // so only a load that was not cancelled changes it.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both extras are optional: load and save errors pass the file name, expand errors pass the
     * source playlist id, and the status extra gives the cause.
     */
    private void broadcastError(String fileName, String srcId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (srcId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, srcId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
