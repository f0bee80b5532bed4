package com.sellerex.hakiba;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand on the main thread while work may be running, which is why the flags and
 * workers are volatile. Each status change is persisted so other components can read it through
 * getStatus.
 */
public class Audio153488_PlaylistManager extends IntentService
{
    /**
     * Static and shared with callers. A successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    public Audio153488_PlaylistManager() {
        super("Audio153488_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because only a positive age is
     * enforced. Without the extra the default is 86400000 ms (24 h).
     */
    static Intent createLoadIntent(final Context context, final String s) {
        final Intent intent = new Intent("com.sellerex.hakiba.Audio153488.PlaylistManager.action.LOAD", null, context, (Class)Audio153488_PlaylistManager.class);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null on cancel, load error, stale file, missing file or read failure. Cancel leaves
     * the status untouched, so it stays LOADING for the caller to resolve.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        Playlist read = null;
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.open((Context)this, s);
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Age of the stored file. Example: modified one hour ago gives 3600000, within a
            // 86400000 limit, so it is read. A negative age (timestamp in the future) also counts
            // as stale.
            final long n2 = currentTimeMillis - this.loader.timestamp;
            if (n > 0L && (n2 < 0L || n2 > n)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            read = this.loader.readPlaylist((Context)this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(read);
            return read;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return read;
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return read;
        }
    }
    
    /**
     * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored string
     * is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus valueOf = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.sellerex.hakiba.Audio153488.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return valueOf;
    }
    
    public static String getPreferencesName() {
        return "com.sellerex.hakiba.Audio153488.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio153488_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist, or a null or "" filename, writes nothing and reports ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String s) {
        if (playlist == null || s == null || "".equals(s)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, (String)null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write((Context)this, s);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(s);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, (String)null);
        }
    }
    
    /**
     * Every change is committed synchronously, so a getStatus from another component sees it at
     * once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", this.status);
    }
    
    private void broadcastPlaylistSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatus(final String s, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.sellerex.hakiba.Audio153488.PlaylistManager", 0);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        edit.putString(s, playlistStatus.name());
        edit.commit();
    }
    
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio153488_PlaylistManager.currentPlaylist;
    }
    
    /**
     * isLoading and isSaving also return true while EXPANDING.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance((Context)this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while status is SAVING.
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
            this.setStatus(PlaylistStatus.LOADING);
            final String stringExtra = intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME");
            final long longExtra = intent.getLongExtra("com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (stringExtra == null || "".equals(stringExtra)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(stringExtra, (String)null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
            // Checked even when a playlist came back. A cancelled result is discarded and reported
            // as CANCELLED_LOADING, not as loaded.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(stringExtra, (String)null);
                return;
            }
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if (playlist == null) {
                final Intent intent2 = new Intent();
                intent2.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.sellerex.hakiba.PlaylistManager.extra.STATUS", this.status.name());
                intent2.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent2);
                return;
            }
            if (playlist != null) {
                final Intent intent3 = new Intent();
                intent3.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                // Set before broadcasting, so receivers calling getCurrentPlaylist see the new
                // playlist.
                Audio153488_PlaylistManager.currentPlaylist = playlist;
                intent3.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", stringExtra);
                intent3.putExtra("com.sellerex.hakiba.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(intent3);
            }
        }
        else if ("com.sellerex.hakiba.Audio153488.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // EXPAND works on the playlist already loaded. With none loaded it fails with
            // ERROR_EXPANDING.
            final Playlist currentPlaylist = Audio153488_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError((String)null, (String)null);
                return;
            }
            final String id = currentPlaylist.id;
            // A missing id extra defaults to 0, and getStringArray(0) then throws
            // Resources.NotFoundException.
            final int intExtra = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.FILES_RES_ID", 0);
            final int intExtra2 = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int intExtra3 = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int intExtra4 = intent.getIntExtra("com.sellerex.hakiba.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String stringExtra2 = intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME");
            // Saving afterwards needs both the flag and a filename other than "". A null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean b = !"".equals(stringExtra2) && intent.getBooleanExtra("com.sellerex.hakiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist build = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError((String)null, currentPlaylist.id);
                build = null;
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.expander != null) {
                        final String[] stringArray = resources.getStringArray(intExtra);
                        final String[] stringArray2 = resources.getStringArray(intExtra2);
                        final String[] stringArray3 = resources.getStringArray(intExtra3);
                        final String[] stringArray4 = resources.getStringArray(intExtra4);
                        final Playlist.PlaylistExpander expander = this.expander;
                        expander.creator = currentPlaylist.creator;
                        expander.image = currentPlaylist.image;
                        expander.annotation = currentPlaylist.annotation;
                        // The builder starts from the existing tracks. The four arrays are passed
                        // to withTracks in parallel.
                        expander.location = currentPlaylist.location;
                        build = expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                    }
                }
            }
            // Cancellation is checked before the null result, so a cancelled build is reported as
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError((String)null, id);
                return;
            }
            if (build == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError((String)null, id);
                return;
            }
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(build);
            if (build != null) {
                final Intent intent4 = new Intent();
                intent4.setAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intent4.addCategory("android.intent.category.DEFAULT");
                // Replaced before the broadcast and before the optional save, which writes the
                // expanded playlist.
                Audio153488_PlaylistManager.currentPlaylist = build;
                intent4.putExtra("com.sellerex.hakiba.PlaylistManager.extra.PLAYLIST_ID", build.id);
                this.broadcastManager.sendBroadcast(intent4);
            }
            if (b) {
                this.savePlaylist(build, stringExtra2);
            }
        }
        else {
            if ("com.sellerex.hakiba.Audio153488.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself.
                this.savePlaylist(Audio153488_PlaylistManager.currentPlaylist, intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Nothing to do here: CANCEL has already been acted on in onStartCommand before it was
            // queued.
            if ("com.sellerex.hakiba.Audio153488.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // Runs on the main thread before the intent is queued, so it can stop a load or expansion
        // in progress. The CANCEL intent is still handed to super and later reaches
        // onHandleIntent, where it is ignored.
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
        return super.onStartCommand(intent, n, n2);
    }
}
