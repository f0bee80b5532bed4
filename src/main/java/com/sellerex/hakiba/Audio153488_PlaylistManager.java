/*
 * An IntentService that loads, expands and saves one shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on its worker thread. Every status change is written to shared
 * preferences, so the static getStatus, isLoading, isSaving and isExpanding methods can read
 * progress from any context without a service instance. A successful load or expand replaces the
 * static current playlist before a local broadcast announces it, so receivers calling
 * getCurrentPlaylist see the new one. CANCEL is acted on in onStartCommand on the main thread,
 * setting flags and cancelling the loader or expander that the worker checks after loading or
 * expanding.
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

public class Audio153488_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared across service instances and callers. It is written by successful
     * LOAD and EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the running loader or expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio153488_PlaylistManager() {
        super("Audio153488_PlaylistManager");
        // This is only the in-memory value. The persisted status is untouched until the first
        // setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.sellerex.hakiba.Audio153488.PlaylistManager.action.LOAD", null, context, Audio153488_PlaylistManager.class);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check, since loadPlaylist only compares ages when
        // maxAgeMillis is above 0.
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, load error, stale file, missing file or read failure. Cancel leaves
     * the status untouched, so it stays LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field so a CANCEL arriving on the main thread can mark this loader
        // cancelled while it opens the file.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist read = null;
        try {
            // The time is taken before open, so the age is measured from the start of the load
            // rather than after the file was read.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // For example, with a file timestamp 1000 ms before now and a max age of 86400000, the
            // age is 1000 and the load goes on. A timestamp in the future gives a negative age and
            // is treated as STALE.
            final long age = currentTimeMillis - this.loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The status becomes FRESH and AudioService is told only after readPlaylist returns
            // without throwing.
            read = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(read);
            return read;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return read;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return read;
        }
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is private mode. If the stored name matches no PlaylistStatus constant, valueOf
        // throws IllegalArgumentException.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.sellerex.hakiba.Audio153488.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
        return "com.sellerex.hakiba.Audio153488.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio153488_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename is still passed to broadcastError, which then leaves the
        // FILENAME extra out when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The field now holds a writer-mode loader. Because onDestroy skips cancelling while the
        // status is SAVING, a write in progress is not cancelled on destroy.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    private void setStatus(final PlaylistStatus status) {
        // The field is set before persisting because broadcastError and the not-loaded broadcast
        // read this.status right after.
        this.status = status;
        this.saveStatus("STATUS", this.status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        // When the preferences or their editor are null, the write is skipped silently, so the
        // persisted status can lag behind the in-memory one.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.sellerex.hakiba.Audio153488.PlaylistManager", 0);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(key, playlistStatus.name());
        // commit writes synchronously, which blocks only the worker thread here.
        edit.commit();
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // The STATUS extra is always sent, so setStatus must run before this call to report the
        // right failure.
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio153488_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading, and isSaving also counts it as saving, so during an expand
        // all three of these checks return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager only exists after onCreate. Each broadcast helper depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked cancelled unless a save is in progress,
        // and an expander that has started or is running is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isStarted() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.sellerex.hakiba.Audio153488.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted first so isLoading reports true for the whole load, including
            // the filename check.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the max age defaults to one day. createLoadIntent always
            // sends 0, which disables the age check.
            final long maxAgeMillis = intent.getLongExtra("com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked before the null result, because loadPlaylist returns null on
            // cancel without changing the status. This turns the still-LOADING status into
            // CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Carries whatever status loadPlaylist left behind, such as ERROR_LOADING, STALE
                // or NOT_FOUND, so receivers can tell why the load failed.
                notLoadedIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is replaced before the broadcast is sent.
                Audio153488_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if ("com.sellerex.hakiba.Audio153488.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static playlist set by an earlier load or expand.
            // If there is none, it fails at once with no filename or id.
            final Playlist currentPlaylist = Audio153488_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String id = currentPlaylist.id;
            // Each of the four resource ids defaults to 0, which is not a valid resource.
            // getStringArray then throws Resources.NotFoundException, so callers must supply all
            // four.
            final int filesResId = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME");
            // A missing filename is null, and !"".equals(null) is true. With the flag set and no
            // filename, a save is attempted and savePlaylist reports ERROR_SAVING.
            final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.sellerex.hakiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            // This check catches a CANCEL that arrived before work began, so no arrays are read
            // and no builder is made.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander expander = this.expander;
                        expander.creator = currentPlaylist.creator;
                        expander.image = currentPlaylist.image;
                        expander.annotation = currentPlaylist.annotation;
                        // The builder starts from the existing tracks. The four arrays are passed
                        // to addTracks in parallel.
                        expander.location = currentPlaylist.location;
                        // The metadata is copied from the current playlist before addTracks, so
                        // the built playlist keeps them alongside the added tracks.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reaches the expander from the main thread during addTracks or build is
            // caught here, after building, and reported ahead of the null check.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            }
            if (expandedPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
                return;
            }
            // EXPANDED is persisted and AudioService is told before the static playlist is swapped
            // and the broadcast goes out.
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                Audio153488_PlaylistManager.currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpand) {
                // The status then moves on through SAVING to SAVED or ERROR_SAVING, so EXPANDED is
                // only briefly visible through getStatus.
                this.savePlaylist(expandedPlaylist, filename);
            }
        }
        else {
            if ("com.sellerex.hakiba.Audio153488.PlaylistManager.action.SAVE".equals(action)) {
                // This saves the static current playlist. If nothing has been loaded, savePlaylist
                // finds it null and reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio153488_PlaylistManager.currentPlaylist, intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME"));
                return;
            }
            // A CANCEL that reaches the worker does nothing here, because onStartCommand has
            // already done the cancelling.
            if ("com.sellerex.hakiba.Audio153488.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy. The intent is still handed to super and later
        // reaches onHandleIntent.
        if (intent != null && "com.sellerex.hakiba.Audio153488.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
