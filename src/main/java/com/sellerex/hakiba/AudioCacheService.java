/*
 * Android service that owns the audio cache map for one named map file and hands the slow work
 * (loading, saving, downloading, updating other map files) to helper services by intent. It learns
 * the outcome of that work only from local broadcasts caught by four inner receivers registered in
 * onCreate. Those receivers update item states, the pending-download set and the foreground
 * counter, then re-announce results as this service's own BROADCAST_* intents. A static registry
 * shares maps by file name. The current map is saved before another is switched in, and a deferred
 * load starts only after a save reports back. Each download start that enters the foreground must
 * be matched by one finish.
 */
package com.sellerex.hakiba;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*  Handles saving and loading audio cache maps to internal storage.
*   Downloads missing audio files.
*   Tracks downloaded state.
*
*  Intents to start service:
*   Start service: com.sellerex.hakiba.AudioCache.action.START
*   Save map: com.sellerex.hakiba.AudioCache.action.SAVE_CACHE
*   Load map: com.sellerex.hakiba.AudioCache.action.LOAD_CACHE
*   Download file: com.sellerex.hakiba.AudioCache.action.DOWNLOAD
*   Delete a file: com.sellerex.hakiba.AudioCache.action.DELETE
*  Result intents:
*   Cached file loaded: com.sellerex.hakiba.AudioCache.broadcast.LOADED
*   Cached file saved: com.sellerex.hakiba.AudioCache.broadcast.SAVED
*   File downloaded: com.sellerex.hakiba.AudioCache.broadcast.DOWNLOADED
*   File deleted: com.sellerex.hakiba.AudioCache.broadcast.DELETED
*   Already in cache: com.sellerex.hakiba.AudioCache.broadcast.ALREADY_IN_CACHE
*   An error has occurred: com.sellerex.hakiba.AudioCache.broadcast.ERROR
*   Intent extras:
*   file name: com.sellerex.hakiba.extra.FILE
*   file path: com.sellerex.hakiba.extra.TO_PATH
*   download URI: com.sellerex.hakiba.extra.FROM_URI
* */


public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Capacity given to each AudioCacheMap this class creates: in the field initializer, in
     * switchToFile and in onCreate.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Process-wide registry of maps keyed by cache file name. It is created lazily by
     * registerCache, so getCache returns null until the first registration. ConcurrentHashMap
     * accepts no null values, so a null map is handled by removing the entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Name of the map file that cacheMap belongs to, or empty until setCurrentFile is called.
     * Download and cancel intents carry it, so receivers can tell whether a result belongs to the
     * current map.
     */
    private String currentFile = "";
    /**
     * Map file whose load waits for the save in progress. The saver receiver starts it once that
     * save ends in any way, and startLoading clears it when it names the file being loaded.
     */
    private String queuedFile = "";
    /**
     * Name of the save in flight. It blocks a second save of the same name and is matched against
     * saver results. It is reset to empty when a save succeeds, is cancelled or fails.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, with the same role for loads. It is cleared by the loader
     * receiver on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFileName;
    
    /**
     * Started downloads that have not yet finished. startForegroundNotification raises it and
     * finishActiveDownload lowers it. Reaching zero takes the service out of the foreground.
     */
    private int activeDownloadCount;
    
    /**
     * The four receivers are created and registered once in onCreate and unregistered and nulled
     * in onDestroy. The null checks there make registration happen only once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * In-process broadcast channel, used both to receive helper results and to send this service's
     * own results.
     */
    LocalBroadcastManager broadcastManager;
    
    /**
     * When non-null, it gets every status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheEventListener.StatusListener externalListener;

    /**
     * Millisecond stamps. The map counts as changed since the last save when the change stamp is
     * the later of the two. Status changes and loads set the change stamp; only a SAVED result
     * from the saver sets the save stamp.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose downloads this service counts as active and whose final result has not been
     * handled yet. It is null whenever empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Creates the set on first use. Adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Removes the URI and drops the set back to null once it is empty, keeping the set's
     * null-when-empty state that isPending checks first.
     */
    private static void removePendingDownload(AudioCacheService service, String fromUri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(fromUri);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null URI or when nothing is pending. download uses this check to avoid starting
     * a second request for the same URI.
     */
    final boolean isPending(String fromUri) {
        return ((pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri));
    }

    /**
     * Counterpart of startForegroundNotification. The count is clamped at zero, so extra calls
     * cannot drive it negative. Example: a count of 2 drops to 1 and stays in the foreground. A
     * count of 1 drops to 0, saves the current map if it changed and removes the notification. A
     * count of 0 becomes -1, is reset to 0, and saves and stops again.
     */
    private static void finishActiveDownload(AudioCacheService service) {
        service.activeDownloadCount --;
        if (service.activeDownloadCount <= 0) {
            service.activeDownloadCount = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last backslash only when there is no '/'.
     * Examples: "a/b/c.mp3" gives "c.mp3", "x\\y.ogg" gives "y.ogg", "plain" is returned
     * unchanged, "dir/" gives "" and null gives "".
     */
    private static String fileNameOf(String fileName) {
        if (fileName != null) {
            int pos;
            pos = fileName.lastIndexOf('/');
            if (pos < 0) {
                pos = fileName.lastIndexOf('\\');
            }
            if (pos >= 0) {
                fileName = fileName.substring(pos+1);
            }
        }
        else {
            return "";
        }
        return fileName;
    }

    /**
     * Given to each map this service creates or adopts, so deletions the map performs itself are
     * reported. Success is sent as a DELETED broadcast; failure is sent as an ERROR broadcast with
     * a localized message that names the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback =
            new AudioCacheMap.DeleteCallback() {
                @Override
                public void onDeleted(
                        String fromUri, String toPath, boolean isSuccess) {

                    if (isSuccess) {
                        broadcastDeleted(fromUri, toPath);
                    } else {
                        broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, toPath));
                    }
                }};

    /**
     * Working map for currentFile. switchToFile and mergeAndDeleteFile replace it, and onDestroy
     * nulls it, which is why every public accessor checks it for null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), mapDeleteCallback);
    
    /**
     * Registers the map first because saveCache finds its map through the registry. An
     * unregistered name would yield null, and startSaving would then silently do nothing.
     */
    private void saveCurrent() {
        registerCache(currentFile, cacheMap);
        saveCache(currentFile);
    }

    /**
     * Saves whatever map is registered under the name. Unknown names pass null to startSaving,
     * which ignores them.
     */
    private void saveCache(String cacheFileName) {
        startSaving(cacheFileName, getCache(cacheFileName));
    }

    /**
     * Saves the current map only when a change is newer than the last confirmed save. It is called
     * on the last download finish and in onDestroy.
     */
    private void saveIfChanged() {

        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so progress updates edit the same ongoing, silent notification. Its
     * channel id matches the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises the count, even though startForeground reuses one notification id and
     * replaces the shown notification. Each call therefore needs exactly one matching
     * finishActiveDownload.
     */
    private void startForegroundNotification(Notification notify) {

        activeDownloadCount ++;

        startForeground(R.id.audio_download_notification, notify);
    }

    /**
     * Receives results from AudioCacheUpdater, the service startSetDownloaded starts to record a
     * finished download in a map file that is not current. SAVED runs autoplay, broadcasts
     * DOWNLOADED and, for a tracked download, ends it. CANCELLED and ERROR only end a tracked
     * download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellerex.hakiba.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // The URI arrives under the KEY extra, the same key startSetDownloaded uses when
                // it builds the updater intent.
                String fromUri = intent.getStringExtra("com.sellerex.hakiba.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    // The autoplay flag and pending intent reach here because startSetDownloaded
                    // copies every extra of the downloader's result intent.
                    boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (isAutoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (playIntent != null) {
                            try {
                                // A cancelled pending intent is ignored, so the DOWNLOADED
                                // broadcast below is still sent.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }

                    // Only a URI in the pending set lowers the foreground counter. An untracked
                    // URI still produces DOWNLOADED so listeners learn the file exists.
                    if (isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        finishActiveDownload(AudioCacheService.this);
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.sellerex.hakiba.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.sellerex.hakiba.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);

                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            } else if ("com.sellerex.hakiba.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.sellerex.hakiba.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);

                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheUpdater to mark a URI as downloaded at toPath inside the named map file. It
     * does nothing if any of the three strings is null or empty. The downloader's extras are
     * copied first and then overwritten by the file name, key and path, so those three always win.
     * ContextCompat uses startForegroundService on Android O and later and plain startService
     * before that.
     */
    private static void startSetDownloaded(
                AudioCacheService service,
                String cacheFileName, String fromUri,
                String toPath,
                Intent downloadIntent) {

        if ((cacheFileName == null) || (cacheFileName.isEmpty())) {
            return;
        }
        if ((fromUri == null) || (fromUri.isEmpty())) {
            return;
        }
        if ((toPath == null) || (toPath.isEmpty())) {
            return;
        }

        // Explicit intent that targets AudioCacheUpdater by class, with a null data URI.
        Intent updaterIntent = new Intent(
                "com.sellerex.hakiba.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, service.getApplicationContext(), AudioCacheUpdater.class);

        if (downloadIntent != null) {
            updaterIntent.putExtras(downloadIntent.getExtras());
        }

        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
        updaterIntent.putExtra("com.sellerex.hakiba.extra.KEY", fromUri);
        updaterIntent.putExtra(EXTRA_PATH, toPath);

        ContextCompat.startForegroundService(service, updaterIntent);

    }

    /**
     * Receives FileDownloader broadcasts. A result counts when it is tagged with currentFile or
     * when its URI is tracked by the current map. DOWNLOADED also forwards results tagged with
     * another map file to the updater, so the file that started the download records the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;

            boolean matchesCurrent;

            String cacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // download tags each request with the currentFile at start time. If setCurrentFile
            // switched maps while the download ran, this is false even though the URI may also be
            // in the new map.
            matchesCurrent = ((cacheFileName != null) && (cacheFileName.equals(currentFile)));

            if ("com.sellerex.hakiba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (matchesCurrent || cacheMap.contains(fromUri))) {

                    toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Sets the state and marks the URI pending, so later CANCELLED or ERROR
                    // results know a counted download ends. Re-adding an existing URI does not
                    // duplicate it.
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.sellerex.hakiba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (matchesCurrent || cacheMap.contains(fromUri)) {
                        toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The downloaded flag is set before the state change, so a status listener
                        // reacting to DOWNLOADED already sees isDownloaded true.
                        cacheMap.setDownloaded(fromUri, true);

                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean isAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (isAutoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }

                        // Read before the URI is removed. A result tagged with currentFile counts
                        // as active even if the URI is no longer in the pending set, so the
                        // foreground counter still drops.
                        boolean pending = (matchesCurrent || isPending(fromUri));
                        removePendingDownload(AudioCacheService.this, fromUri);

                        broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            finishActiveDownload(AudioCacheService.this);
                        }
                    }

                    // The result belongs to another map file. Example: a download starts while "A"
                    // is current, the user switches to "B", and the result arrives tagged "A". B's
                    // map is updated above only if it tracks the URI, and the updater records the
                    // result in "A" either way.
                    if (!matchesCurrent) {

                        toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startSetDownloaded(
                                AudioCacheService.this, cacheFileName, fromUri, toPath, intent);
                    }
                }
            }

            // Progress only redraws the foreground notification. The file name comes from the
            // destination path, and both byte counts default to 0 when missing.
            if ("com.sellerex.hakiba.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (matchesCurrent || cacheMap.contains(fromUri))) {

                    long downloadedBytes = intent.getLongExtra("com.sellerex.hakiba.extra.PROGRESS_BYTES", 0);

                    long totalBytes = intent.getLongExtra("com.sellerex.hakiba.extra.TOTAL_BYTES", 0);

                    toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    String fileName = "";
                    if (toPath != null) {
                        fileName = fileNameOf(toPath);
                    }

                    Notification notify = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)downloadedBytes, false)
                            .build();

                    // Reusing the foreground notification id replaces its content rather than
                    // posting a second notification.
                    notificationManager.notify(R.id.audio_download_notification, notify);
                }
            }

            // Marks the item cancelled, and ends the counted download when the result is current
            // or tracked.
            if ("com.sellerex.hakiba.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (matchesCurrent || cacheMap.contains(fromUri))) {

                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (matchesCurrent || isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri );

                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            }

            // The downloader's message, when present, is sent in EXTRA_FILE of the ERROR
            // broadcast. Otherwise a generic ERROR goes out with an empty EXTRA_FILE.
            if ("com.sellerex.hakiba.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (matchesCurrent || cacheMap.contains(fromUri))) {

                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (matchesCurrent || isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);

                        finishActiveDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. A merge-mode LOADED folds another map file into the
     * current one. A normal LOADED installs the map for currentFile. Failures only matter for the
     * load named in loadingFileName, and merge-mode failures produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.sellerex.hakiba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((loadedFileName != null) && (loadedFileName.length() > 0)) {

                    boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    if (isMergeAndDelete) {
                        // LOADED is reported only if a map is registered under the loaded name.
                        // The change stamp makes the merged result eligible for saveIfChanged.
                        if (mergeAndDeleteFile(AudioCacheService.this, loadedFileName)) {

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(loadedFileName);
                        }
                    } else if (loadedFileName.equals(currentFile)) {

                        switchToFile(loadedFileName, true);

                        if (loadedFileName.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(loadedFileName);

                        loadingFileName = "";
                    }
                }
            }

            // Only a cancel of the load in flight is reported.
            if ("com.sellerex.hakiba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFileName = intent.getStringExtra(EXTRA_FILENAME);

                if (cancelledFileName != null) {

                    if (cancelledFileName.equals(loadingFileName)) {
                        broadcastCancelled(cancelledFileName);

                        loadingFileName = "";
                    }
                }
            }

            // In merge mode the missing file is flagged in preferences, so mergeAndDelete never
            // asks for it again. Otherwise it is reported as an error if it is the load in flight.
            if ("com.sellerex.hakiba.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFileName = intent.getStringExtra(EXTRA_FILENAME);

                boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, loadedFileName);
                } else if ((loadedFileName != null) && loadedFileName.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }
            }

            // Merge-mode errors are dropped without a broadcast and without touching
            // loadingFileName.
            if ("com.sellerex.hakiba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFileName = intent.getStringExtra(EXTRA_FILENAME);

                boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (!isMergeAndDelete) {
                    if (errorFileName != null) {

                        if (errorFileName.equals(loadingFileName)) {

                            broadcastError();

                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Adopts the map registered under fileName as the current map after merging the current
     * entries into it, and registers it under currentFile. It then deletes the source file
     * asynchronously, flags it as not found and unregisters its name. It returns false for an
     * empty name, for the current file, or when no map is registered under that name.
     */
    private static boolean mergeAndDeleteFile(AudioCacheService service, String fileName) {

        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(service.currentFile)) {

            AudioCacheMap map = getCache(fileName);
            if (map != null) {

                if (map != null) {

                    map.deleteCallback = service.mapDeleteCallback;
                    map.statusListener = service.cacheStatusListener;

                    // The current entries are merged into the loaded map, not the other way round,
                    // and the loaded map object becomes the current one.
                    if ((map != service.cacheMap) && (service.cacheMap != null)) {
                        map.merge(service.cacheMap);
                    }

                    service.cacheMap = map;

                    registerCache(service.currentFile, service.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File mapFile = service.getFileStreamPath(fileName);
                String mapPath = mapFile.getAbsolutePath();
                if (mapFile.exists()) {
                    // The delete result is ignored, so the file is flagged not found and
                    // unregistered whether or not the deletion succeeds.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean isSuccess) {
                        }
                    }).execute(mapPath);
                }

                markNotFound(service, fileName);

                // After this the adopted map is reachable only under currentFile, so the next save
                // writes the combined entries to that file.
                registerCache(fileName, null);

                return true;
            }
        }

        return false;
    }

    /**
     * Makes the named map current, with currentFile updated last. A registered map is reused and
     * given this service's callbacks. Otherwise a fresh map is registered and a load is started.
     * With mergeNew, entries of the previous map are merged in. Example: the first setCurrentFile
     * call, with currentFile empty, passes true, so items tracked before any file was chosen are
     * kept.
     */
    private void switchToFile(String cacheFileName, boolean mergeNew) {
        AudioCacheMap map = getCache(cacheFileName);
        if (map == null) {
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(defaultCapacity(), mapDeleteCallback);
            cacheMap.statusListener = cacheStatusListener;
            if (mergeNew && (previousMap != null)) {
                cacheMap.merge(previousMap);
            }

            // Registered before the load starts, so saveCache and getCache find this map while the
            // load is still in flight.
            registerCache(cacheFileName, cacheMap);

            startLoading(cacheFileName);
        } else {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = cacheStatusListener;

            if (mergeNew && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }
        currentFile = cacheFileName;
    }

    /**
     * Receives AudioCacheSaver results for the save named in savingFileName. All three outcomes
     * clear that name and start any deferred load. Only SAVED moves lastSaveTime forward and sends
     * SAVED, so a failed or cancelled save leaves the map counted as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sellerex.hakiba.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Results for other names, such as a save started before a restart reset
                // savingFileName, are ignored.
                if ((savedFileName != null) && savedFileName.equals(savingFileName)) {
                    Intent saveIntent;

                    lastSaveTime = System.currentTimeMillis();

                    saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, savedFileName);
                    broadcastManager.sendBroadcast(saveIntent);

                    savingFileName = "";

                    if ((queuedFile != null) && queuedFile.length() > 0) {
                        startLoading(queuedFile);

                        queuedFile = "";
                    }
                }
            }

            if ("com.sellerex.hakiba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String savedFileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((savedFileName != null) && savedFileName.equals(savingFileName)) {

                    broadcastCancelled(savedFileName);

                    savingFileName = "";

                    if ((queuedFile != null) && queuedFile.length() > 0) {
                        startLoading(queuedFile);

                        queuedFile = "";
                    }
                }
            }

            if ("com.sellerex.hakiba.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((saveFileName != null) && saveFileName.equals(savingFileName)) {

                    broadcastError();

                    savingFileName = "";

                    if ((queuedFile != null) && queuedFile.length() > 0) {
                        startLoading(queuedFile);

                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Public so other components can share maps by file name. Empty or null names are ignored, and
     * a null map removes the entry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Null when the name is empty, nothing is registered yet, or no map exists under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap item = null;

        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {

            item = cacheMaps.get(fileName);
        }

        return item;
    }

    /**
     * Attached to each map made current. It stamps the change time that drives saveIfChanged and
     * the ONLY_IF_CHANGED save, broadcasts the new state, and then forwards it.
     */
    private CacheEventListener.StatusListener cacheStatusListener =
            new CacheEventListener.StatusListener() {
                @Override
                public void onStatusChanged(String fromUri, CacheItem.CacheState state) {

                    lastChangeTime = System.currentTimeMillis();

                    broadcastStatusChange(fromUri, state);

                    if (externalListener != null) {
                        externalListener.onStatusChanged(fromUri, state);
                    }
                }
            };

    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients a binder wrapping this instance, so they can call the public methods
        // directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * This and the next accessors fall back to "", false or CacheItem.empty() when cacheMap is
     * null, which is the case after onDestroy.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final String getPartialPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPartialPath(uri);
        }
        return "";
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String uri) {

        if (cacheMap != null) {
            return cacheMap.getItem(uri);

        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns true once an item marked downloaded is being removed on writable storage, before the
     * asynchronous delete finishes, so the outcome arrives as DELETED or ERROR. A file already
     * gone is just marked not downloaded and READY, with no deletion broadcast. It returns false
     * for an empty URI, unwritable storage or an item not marked downloaded.
     */
    public final boolean deleteCached(String uri) {

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (CachePolicy.isWritable()) {
                if (cacheMap.isDownloaded(uri)) {

                    final String toPath = cacheMap.getFilePath(uri);

                    if ((toPath != null) && (toPath.length() > 0)) {
                        File file = new File(toPath);
                        if (file.exists()) {

                            // The callback changes the map only on success. On failure the item
                            // stays marked downloaded.
                            new FileDeleteTask(
                                    new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean isSuccess) {
                                            if (isSuccess) {
                                                cacheMap.setDownloaded(uri, false);

                                                cacheMap.setState(uri, CacheItem.CacheState.READY);

                                                broadcastDeleted(uri, toPath);
                                            } else {
                                                broadcastErrorMessage(uri,
                                                        getString(R.string.unable_to_delete_file, toPath));
                                            }
                                        }
                                    }).execute(toPath);
                        } else {
                            cacheMap.setDownloaded(uri, false);

                            cacheMap.setState(uri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and nothing changes locally here. The
     * downloader's CANCELLED broadcast, handled by FileDownloaderReceiver, sets the state and ends
     * the counted download.
     */
    public final void cancelDownload(String fromUri) {

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {

            CacheItem.CacheState status = cacheMap.getState(fromUri);

            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {

                Intent downloaderIntent = new Intent("com.sellerex.hakiba.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);

                downloaderIntent.putExtra("com.sellerex.hakiba.extra.TIMESTAMP",
                        System.currentTimeMillis());

                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

                startService(downloaderIntent);
            }
        }
    }

    /**
     * Shortcut for a plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when the file already exists with overwrite
     * off, or when a download request was sent. It returns false when there is no map, the URI is
     * empty, or storage is unwritable. Every path after the foreground start either ends that
     * count itself or leaves the URI pending for the receivers to end.
     */
    public final boolean download(
            String fromUri, boolean overwrite, boolean autoplay, PendingIntent playIntent) {

        // The pending check comes before the foreground start, so a duplicate request does not
        // raise the count.
        if (isPending(fromUri)) {
            return true;
        }

        // The counter is raised before validation, so each early exit below calls
        // finishActiveDownload to balance it.
        startForegroundNotification(getNotificationBuilder().setContentText("")
                .build());

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {

            if (!overwrite && cacheMap.isDownloaded(fromUri)) {

                final String toPath = cacheMap.getFilePath(fromUri);

                // An item marked downloaded whose file has vanished falls through and is
                // downloaded again.
                if ((new File(toPath)).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    finishActiveDownload(this);

                    return true;
                }
            }

            if (CachePolicy.isWritable()) {

                // Set before the request goes out, so cancelDownload accepts the item straight
                // away.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();

                // The new path is stored in the map, and the request reads it back with
                // getFilePath, so the downloader writes where the map expects.
                String toPath = cacheMap.createPath(fromUri);

                cacheMap.setPath(fromUri, toPath);

                Intent downloaderIntent =
                        new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);

                downloaderIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));

                // Audio content types are requested and text/html is listed as unacceptable for
                // this download.
                downloaderIntent.putExtra("com.sellerex.hakiba.extra.ACCEPT_HEADER", "audio/*");

                downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoplay);

                // This tag lets FileDownloaderReceiver match the result to this map even after a
                // later switch.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);

                downloaderIntent.putExtra("com.sellerex.hakiba.extra.TIMESTAMP", System.currentTimeMillis());

                if (playIntent != null) {
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                }

                downloaderIntent.putExtra(EXTRA_OVERWRITE, overwrite);

                ArrayList<String> unacceptableTypes =
                        new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.sellerex.hakiba.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(downloaderIntent);

                // The URI is marked pending only once the request has actually been sent.
                addPending(fromUri);

                return true;
            }
        }

        // Reached for a missing map, an empty URI or unwritable storage, and cancels the increment
        // made above.
        finishActiveDownload(this);

        return false;
    }

    /**
     * Stores a per-file "notfound_" flag in the private "AudioCacheService" preferences; apply
     * writes it in the background. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if ((filename != null) && (filename.length() > 0)) {

            preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or a name never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        SharedPreferences preferences;
        if ((filename != null) && (filename.length() > 0)) {
            preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Asks AudioCacheLoader to load another map file in merge mode; the loader receiver finishes
     * the work. filename must be non-null. Files flagged as not found and the current file are
     * skipped.
     */
    public final void mergeAndDelete(String filename) {

        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                    loaderIntent.putExtra(EXTRA_FILENAME, filename);
                    loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Switches the working map to newFile, which must be non-null. An empty name or the current
     * name does nothing. With a current file set, the old map is saved first and not merged. With
     * none set, the existing entries are merged into the new map. After onDestroy, with cacheMap
     * null, it switches without merging.
     */
    public final void setCurrentFile(String newFile) {
        if (newFile.length() > 0) {

            if (cacheMap != null) {

                if (!newFile.equals(currentFile)) {

                    if ((currentFile != null) && (currentFile.length() > 0)) {

                        saveCurrent();

                        switchToFile(newFile, false);
                    } else {
                        switchToFile(newFile, true);
                    }
                }
            } else {
                switchToFile(newFile, false);
            }
        }
    }

    /**
     * This and the next mutators delegate to the current map and do nothing while it is null.
     */
    public final void setItemState(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(uri, status);
        }
    }

    public final void setItemDownloaded(String uri, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, isDownloaded);
        }
    }

    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void updateItem(String uri, int size, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.update(uri, size, status);
        }
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category for Android's category test to match.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyInCacheIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    /**
     * The state travels as its enum name, so a receiver can restore it with
     * CacheItem.CacheState.valueOf.
     */
    void broadcastStatusChange(String fromUri, CacheItem.CacheState state) {
        Intent statusChangeIntent = new Intent();
        statusChangeIntent.setAction(BROADCAST_STATUS_CHANGE);
        statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusChangeIntent.putExtra(EXTRA_STATUS, state.name());
        statusChangeIntent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(statusChangeIntent);
    }

    void broadcastDownloading(String fromUri, String toPath) {

        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent deletedIntent = new Intent();
        deletedIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * A generic error with an empty EXTRA_FILE, used when no URI or message is known.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorIntent;

        errorIntent = new Intent();
        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * A request for the load already in flight is ignored. The name is recorded before the loader
     * starts so its result broadcasts can be matched.
     */
    final void startLoading(String cacheFileName) {
        if ((cacheFileName != null) && (cacheFileName.length() > 0) &&
                !cacheFileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, cacheFileName);
            loadingFileName = cacheFileName;
            startService(loaderIntent);

            if (cacheFileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * A request for a null map, an empty name or the save already in flight is ignored. Changes
     * made during a save therefore wait for a later save. The map is registered under the name
     * before the saver starts.
     */
    private void startSaving(String cacheFileName, AudioCacheMap cache) {
        if ((cacheFileName != null) && (cacheFileName.length() > 0) &&
                (cache != null) &&
                !cacheFileName.equals(savingFileName)) {
            Intent saverIntent;

            saverIntent = new Intent(this, AudioCacheSaver.class);

            registerCache(cacheFileName, cache);

            saverIntent.putExtra(EXTRA_FILENAME, cacheFileName);
            savingFileName = cacheFileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Actions accepted by onStartCommand. SET_ITEM is matched there but performs no work.
     */
    public static final String ACTION_PREFIX = "com.sellerex.hakiba.AudioCache.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
    public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

    /**
     * Result actions this service sends through the local broadcast manager.
     */
    public static final String BROADCAST_PREFIX = "com.sellerex.hakiba.AudioCache.broadcast.";
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";

    /**
     * Extra keys shared by the requests this service sends and the results it receives.
     */
    public static final String EXTRA_PREFIX = "com.sellerex.hakiba.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    public static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";

    /**
     * Runs each action check in turn, so one intent triggers at most one branch. getAction is
     * called directly, so the intent and its action must be non-null. START_NOT_STICKY means
     * Android does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String mapFileName;
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting the service needs no further work.
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            // Cache-maps are saved based on the filename passed with intent.

            mapFileName = intent.getStringExtra(EXTRA_FILENAME);

            // A save or load without a file name falls back to currentFile. If both are empty,
            // saveCache and startLoading ignore the request.
            if (((mapFileName == null) || (mapFileName.length() == 0)) &&
                    (currentFile != null) && (currentFile.length() > 0)) {

                mapFileName = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveCache(mapFileName);
            }
        }
        if (action.equals(ACTION_LOAD_CACHE)) {

            mapFileName = intent.getStringExtra(EXTRA_FILENAME);

            if (((mapFileName == null) || (mapFileName.length() == 0)) &&
                        (currentFile != null) && (currentFile.length() > 0)) {

                mapFileName = currentFile;
            }

            startLoading(mapFileName);
        }
        if (action.equals(ACTION_SET_ITEM)) {
            // Setting an item through an intent is not handled.
        }
        if (action.equals(ACTION_DOWNLOAD)) {

            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);

            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayAction = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Runs the same path as a bound client's download call, including the foreground
            // start.
            download(fromUri, overwrite, autoplay, autoplayAction);
        }
        if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes Android call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    /**
     * Creates the low-importance "audio_cache" channel on Android O and later, keeping it hidden
     * on the lock screen with no badge, lights or vibration. It then attaches the status listener
     * to the working map and registers the four receivers once, resetting the in-flight save and
     * load names.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter;

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer has normally created a map already. The shared EMPTY sentinel is
        // replaced so the listener is never attached to it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCapacity(), mapDeleteCallback);
        }
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.sellerex.hakiba.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.sellerex.hakiba.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.sellerex.hakiba.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.sellerex.hakiba.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.sellerex.hakiba.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.sellerex.hakiba.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sellerex.hakiba.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sellerex.hakiba.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.sellerex.hakiba.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sellerex.hakiba.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.sellerex.hakiba.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sellerex.hakiba.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.sellerex.hakiba.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.sellerex.hakiba.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.sellerex.hakiba.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent root) {
        super.onTaskRemoved(root);
    }

    /**
     * Unregisters the receivers, saves the current map if it changed, and detaches both callbacks
     * from that map. The map stays in the static registry, so without this it would still call
     * back into the destroyed service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;
        super.onDestroy();
    }
}
