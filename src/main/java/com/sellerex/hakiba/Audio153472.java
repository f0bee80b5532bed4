/*
 * Runs a screen that lists one audio playlist and drives its playback, downloads, track-info
 * dialog, ringtone setting and sharing. The list comes either straight from resource arrays in
 * onCreate or, when Playlist.isExpandable says so, from the Audio153472_PlaylistManager service,
 * which loads or expands it and answers with local broadcasts that PlaylistManagerReceiver
 * applies. onStart binds AudioService and AudioCacheService and registers three local receivers,
 * and onStop unbinds and unregisters them. Buttons and context-menu entries send intents to
 * AudioService, whose state broadcasts come back through AudioServiceReceiver to update the seek
 * bar, times and title. Shuffle and repeat modes are stored in shared preferences and applied to
 * both the local playlist and the service's playlist.
 */
package com.sellerex.hakiba;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every player button wired in onCreate, and as the item-click and
 * context-menu listener that setupPlaylistAdapter passes to PlaylistAdapter.
 */
public class Audio153472 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several handlers
     * compare it with R.string.no_track to decide whether a new title may overwrite it. It is
     * saved as "StatusText" and shown again in onCreate after recreation.
     */
    private String statusText;
    /**
     * Track whose info the GET_TRACK_INFO dialog is fetching. The context menu sets it,
     * onPrepareDialog reads it to start the fetch, and onTrackInfoLoaded, hideProgress, a cancel
     * of the progress dialog or onDestroy clear it. It is saved as a Parcelable so a fetch can be
     * restarted after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can call cancel(true) on it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml: a live item whose url equals this value skips the network fetch and
     * gets ShoutcastInfo.empty() instead. It is restored from the "LastBad7Html" bundle key.
     */
    volatile String lastBadHtml;
    /**
     * True while the TRACK_INFO dialog is up; the OK button and cancel clear it. onPrepareDialog
     * fills the dialog only when it is true, and onSaveInstanceState reads the scroll position
     * only then.
     */
    boolean showingTrackInfo;
    /**
     * Set in onCreate from Playlist.isExpandable. It decides whether onStop saves the playlist
     * through the manager and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set by startProgress when the refresh menu item does not exist yet; onCreateOptionsMenu
     * starts the spinner once the item is there, and stopProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so startProgress can only record a
     * pending request.
     */
    private boolean needRefreshAction;
    /**
     * When true, setupPlaylistAdapter or the audio service connection plays the first track once
     * the list and service are both ready, then clear it; onCreate resets it to false.
     */
    private boolean playPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is true, the
     * posted removals of the progress dialog are skipped.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * setupPlaylistAdapter or onServiceConnected runs with both list and service available plays
     * it and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceStarted is set before bindService so a second onStart does not bind again while the
     * first connection is pending; serviceBound becomes true only in onServiceConnected. onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private Toast toast = null;
    /**
     * applyToolbarColors, called from onCreate and onToolbarSwatchReady, may replace both colors;
     * shuffle and repeat icons use inactiveColor when off and activeColor when on.
     */
    private int inactiveColor = -536870913;
    private int activeColor = -536870913;
    private int toolbarColor;
    /**
     * -1 until onCreate reads AppLabels.getLabelResId. It is also passed when building the share
     * fallback text.
     */
    int appLabelId = -1;
    /**
     * Shared by all instances; isParentReachable passes "material" to it.
     */
    private static AndromoActivity.ParentChecker parentChecker
            = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds, and the matching
     * branches of onContextItemSelected check them again. shareInActionBar decides whether the
     * share item is pinned to the action bar or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Flipped on every blinker tick, so the current time is alternately shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its Runnables run on the thread that created the activity;
     * onTrackInfoLoaded and the progress-dialog removals post through it so their dialog calls run
     * there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Set by cacheConnection and set back to null in onStop. Code that uses it falls back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private CacheEventListener metadataTask;
    private boolean cacheBound;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG; onPrepareDialog fills its child views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info dialog's content. Each field is written to the saved state and read back in
     * onCreate, so the dialog can be refilled after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five playback actions and unregistered in onStop. Every
     * broadcast is dropped unless this screen's playlist is the one the service holds, so events
     * about another list never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Enum.valueOf needs the extra to hold the exact name of a PlaybackState constant; a
            // missing extra throws NullPointerException and an unknown name throws
            // IllegalArgumentException.
            if ("com.sellerex.hakiba.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.sellerex.hakiba.extra.STATE");
                intent.getIntExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // refreshPlaybackUi reads duration, position and title from the service and
                    // restarts the once-a-second progress updater; the blink is stopped so the
                    // time stays visible.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time display, which the
                    // Playing, Stopped and Preparing branches stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // An empty title replaces the track name, but a "no track" message already
                        // on screen is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While the service prepares a track, the pause button is shown and the
                    // position is reset to zero before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change rebinds all rows so each row's view of the playback state is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sellerex.hakiba.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The value goes straight into the seek bar, whose max refreshPlaybackUi sets
                    // from getDuration, so both are in the service's units; TimeFormat turns it
                    // into the text shown beside the bar.
                    int position = intent.getIntExtra("com.sellerex.hakiba.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.sellerex.hakiba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.sellerex.hakiba.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the "no track" string. A non-empty text arriving
                // while the service is stopped is blanked, unless the screen currently shows
                // nothing or "no track". For example, stopped with "Song A" on screen, an incoming
                // "Song B" leaves the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.sellerex.hakiba.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.sellerex.hakiba.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String error = intent.getStringExtra("com.sellerex.hakiba.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.sellerex.hakiba.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.sellerex.hakiba.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager service's answers to loadPlaylist and expandPlaylist. The parsed list
     * is not in the intent: it is read from the static
     * Audio153472_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so isSameAs compares the service's list
                // with the old list. It is true when the service is bound and either holds no list
                // or holds one that isSameAs the old one; in those cases the service is given the
                // new list and told to start from index 0.
                boolean restart = (
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || (audioService.getPlaylist() != null
                                && audioService.getPlaylist().isSameAs(playlist)))) ? true : false;

                // Modes are read before the field changes: each comes from the preference, and
                // only without preferences from the old list or the service, so the new list keeps
                // the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist parsedPlaylist = Audio153472_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may carry the service's current track and playback state
                    // into the new list before the adapter shows it.
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is handed back to the manager to be saved with the modes set
                    // here.
                    savePlaylist();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Resuming on this list in the paused state restarts the time blink that a new
                    // adapter and refresh would not restart.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = (
                        audioService != null
                                && (audioService.getPlaylist() == null
                                || (audioService.getPlaylist() != null
                                && audioService.getPlaylist().isSameAs(playlist)))) ? true : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist parsedPlaylist = Audio153472_PlaylistManager.getCurrentPlaylist();
                if (parsedPlaylist != null) {
                    playlist = parsedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion answer even if no parsed list was
                // available.
                stopProgress();
            } else if ("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; other statuses leave the progress state
                // as it is. PlaylistStatus.valueOf throws on a name that is not one of its
                // constants.
                String stringStatus = intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track and playback state when the service already plays an
     * equivalent list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens while the service is unbound or no list is given.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.ensureInitialized();

                // This tests the old list against the playlist field, which in both receiver
                // branches already refers to newList. When they match, the index search is skipped
                // and only the playback state is copied.
                if (!oldList.matches(playlist)) {
                    // A service list that is neither a match nor the same list as newList is left
                    // in the service untouched, and the method returns without calling
                    // setPlaylist.
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    // The old list's index is trusted only if the item at it is the service's
                    // current item; otherwise the current item is looked up in the new list, first
                    // as an item and then by url. For example, old index 3 holding "b.mp3" while
                    // the service plays "b.mp3" keeps index 3, and an item missing from the new
                    // list gives -1.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(oldList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new list cannot hold leaves the new list's own current index as
                    // it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service had no list, when the lists match, or when they are the
            // same list, and starts the service at index 0.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share line. For example, title "T", artist "R", year "Y" gives "T (R, Y)", and
     * with album "A" as well gives "T (A, R, Y)". A shareable item then gets " " plus its uri.
     * With no title only the uri is used, all wrapped in listening_to; a null item gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTag = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String title = itemTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // Shareable items get their url appended after a space, so the text carries a link
                // to the track.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackTag = title;
            } else {
                // Without a title the url alone is used; a null or empty url leaves the tag empty.
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    trackTag = item.url;
                }
            }
        }
        // An empty tag returns "" rather than a bare listening_to sentence, and callers then
        // substitute the app label.
        return trackTag.length() > 0 ? getString(R.string.listening_to, trackTag) : "";
    }

    /**
     * permissionRequestCode holds 1, 2 or 3 for ringtone, notification or alarm, and -1 when
     * nothing is pending. pendingRingtoneType holds the track index the callers pass. Both survive
     * the permission dialog so onRequestPermissionsResult and onActivityResult can resume the
     * request.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Requests WRITE_EXTERNAL_STORAGE if needed, using the 1, 2 or 3 code as the request code, and
     * sets the sound at once if it is already granted. Every path that does not end in a system
     * permission request clears the pending pair.
     */
    private void checkPermissionAndSetRingtone(int permissionRequestIndex, int trackIndex) {
        permissionRequestCode = permissionRequestIndex;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio153472.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, a confirm dialog explains first; only its OK
            // button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (Audio153472.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String string = getString(R.string.file_save_permission_request);
                showConfirmDialog(string, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface theDialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio153472.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // default shares the negative branch, so any button other than
                                    // OK drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(
                        Audio153472.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestIndex);
            }
        } else {
            // The request code picks the RingtoneManager type; any other code sets nothing, and
            // the pending pair is cleared either way.
            switch (permissionRequestIndex) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone; a missing TelephonyManager counts
     * as a phone being present.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }
        return available;
    }

    /**
     * Only MEDIA_MOUNTED counts; a card mounted read-only or absent returns false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isMounted = true;
        }
        return isMounted;
    }

    /**
     * Asks the manager service to read "Audio153472_playlist.json", passing the maximum age of the
     * saved copy it will accept; onCreate and onRestart pass 86400000, one day in milliseconds,
     * and onCreate passes 0 when track info is being restored. The result arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long threshMilliSecs) {
        Intent intent = new Intent("com.sellerex.hakiba.Audio153472.PlaylistManager.action.LOAD",
                null, this, Audio153472_PlaylistManager.class);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153472_playlist.json");
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS", threshMilliSecs);
        startService(intent);
    }

    /**
     * The stored preference wins; with no preferences it falls back to the local list, then to the
     * service, then to OFF. Because loadRepeatModePref defaults a missing key to OFF, the
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode state = loadRepeatModePref();
        if (state == null) {
            if (playlist != null) {
                state = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    state = audioService.getRepeatMode();
                } else {
                    state = Playlist.RepeatMode.OFF;
                }
            }
        }
        return state;
    }

    /**
     * Same order as getRepeatMode: preference, local list, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode state = loadShuffleModePref();
        if (state == null) {
            if (playlist != null) {
                state = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    state = audioService.getShuffleMode();
                } else {
                    state = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return state;
    }

    /**
     * Callback of the info tasks. The task fields are cleared at once, and the dialog work is
     * posted to handler so removeDialog and showDialog run on the handler's thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio153472_Dialog.GET_TRACK_INFO_DIALOG);

                    final String newLine = System.getProperty("line.separator");

                    String trackInfo = "";
                    // The comparison is by reference, so only the exact instance returned by
                    // ShoutcastInfo.empty() counts as no info. An equal but separate object takes the
                    // detail branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // A non-empty station description is appended to the title after a blank
                        // line. For example, title "Radio" and description "Jazz" give "Radio", a
                        // blank line, then "Jazz".
                        trackInfoTitle = info.getDescription().length() > 0
                                ? item.title + newLine + newLine + info.getDescription()
                                : item.title;
                        StringBuilder sb = new StringBuilder();
                        // The stats block lists online status, current and unique listeners, peak
                        // and maximum listeners and bitrate, one per line, using the platform line
                        // separator; online equal to 0 reads as offline.
                        sb.append(getString(info.online == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfo = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackInfo;

                    // Stream info has no artist, album or year, so they are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio153472_Dialog.TRACK_INFO_DIALOG);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The fetch has ended: forgets the task and the item it was for, as onTrackInfoLoaded does.
     */
    void hideProgress() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * The track info fields are new: the dialog shows them from the top, as onTrackInfoLoaded does.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Null ids give false; any other id is new unless it equals lastBadHtml. For example, with
     * lastBadHtml null, any url returns true.
     */
    private boolean hasNewHtml(String contentId) {
        boolean result = false;
        if (contentId != null) {
            if (!contentId.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * False while the cache service is unbound or the path is null or empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * -1 asks for the primary color of the toolbar theme; with no toolbar theme the previous
     * activeColor is kept. The inactive color starts equal to the active one and is then derived
     * from it through the toolbar theme. onCreate calls this with -1 and onToolbarSwatchReady with
     * the swatch's text color.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemeWrapper(this, toolbarTheme);
                activeColor = ThemeUtils.getPrimaryColor(context);
            }
        } else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemeWrapper(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
        }

        // Each control is colored only if present in the inflated controls layout; shuffle and
        // repeat start with the inactive color, and updateShuffleIcon and updateRepeatIcon recolor
        // them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM, and anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }

    /**
     * Checks run in order (external storage mounted, playlist present, valid index, item not live,
     * phone present for ringtones), and each failure shows its own toast. The actual work is done
     * by SetRingtoneService, which receives the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedAudioItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedAudioItem = playlist.getItem(index);
                }
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without one.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.sellerex.hakiba.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                    intent.putExtra("com.sellerex.hakiba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.sellerex.hakiba.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Looks the seek bar up each time because onStop sets it to null. Controls are enabled only
     * when the service is bound and holds this screen's list; otherwise every control is reset and
     * the title shows "no track".
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when no title view has been
                    // found yet, no text has been set, or the text is "no track", so an error or
                    // status message stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position or duration yet, and those times are
                    // shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progress updater, which reschedules itself once a second while
                    // the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Only user drags seek, and
                // they seek the service only when it plays this list; the time text follows the
                // drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when playing is true and the
     * service holds this list. Views are looked up lazily and missing ones are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite the name, this checks only that the service holds a playlist that isSameAs this
     * screen's, not whether audio is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Lazily finds the view and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Leaves the view visible, since the blink may have stopped while it was hidden. It does
     * nothing until currentTimeView has been looked up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The index must be valid for the adapter, which supplies the item. The local list becomes the
     * service's list and the play intent carries the index. trackTitleView is reset so the next
     * setTrackTitle finds the view again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // When not yet bound, binding now leads to onServiceConnected, which refreshes the
                // UI; when bound, the refresh happens at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int view) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (view < 0) return;
        playTrack(view);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio153472");
    }

    /**
     * Each entry uses the track index as its item id and an Audio153472_Menu constant as its
     * group, so onContextItemSelected gets the track from getItemId and the action from
     * getGroupId.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(Audio153472_Menu.CONTEXT_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
                menu.add(Audio153472_Menu.CONTEXT_PLAY_LISTENING_GROUP, index, 0, R.string.audio_context_menu_play);
                // Download entries appear only for streamable, non-live tracks; the cancel entry
                // is always added for them.
                if (trackItem.isStreamable() && !trackItem.source.isLive()) {
                    // A downloaded track offers its removal and no download; with no cache service bound all show.
                    boolean downloaded = cacheService != null && cacheService.isCached(trackItem.url);
                    if (!downloaded) {
                        menu.add(Audio153472_Menu.CONTEXT_DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(Audio153472_Menu.CONTEXT_CACHE_ITEM_GROUP, index, 0, R.string.audio_context_menu_download);
                    }
                    menu.add(Audio153472_Menu.CONTEXT_CACHE_DOWNLOAD_CANCEL_GROUP, index, 0, R.string.audio_context_menu_cancel_download);
                    if (downloaded || cacheService == null) {
                        menu.add(Audio153472_Menu.CONTEXT_REMOVE_DOWNLOAD_GROUP, index, 0, R.string.audio_context_menu_remove_download);
                    }
                }
                // Pause, stop and back-to-start act on the service, so they appear only when the
                // service holds this list and the track is accessible.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isAccessible(index)) {
                    menu.add(Audio153472_Menu.CONTEXT_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
                    menu.add(Audio153472_Menu.CONTEXT_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
                    menu.add(Audio153472_Menu.CONTEXT_SEEK_TO_START_GROUP, index, 0, R.string.audio_context_menu_back_to_start);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // These entries are added even when the item is null, with the generic header.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(Audio153472_Menu.CONTEXT_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Audio153472_Menu.CONTEXT_NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Audio153472_Menu.CONTEXT_ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Audio153472_Menu.CONTEXT_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio153472_activity_title);
        return activityTitle;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Audio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomColor = false;
        return handleCustomColor;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detailActivity = false;
        return detailActivity;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If settings are now writable, the
     * pending request goes on through the storage-permission check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        checkPermissionAndSetRingtone(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this list and asks for its current index, or 0 with no list,
            // so a track chosen with prev/next while stopped is the one that starts.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", index);
                    intent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio153472");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list it moves to the previous track; otherwise only
                // the local list's cursor moves and the rows are redrawn, with no sound.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service advances, or the local list advances in MANUAL
                // mode without playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes and shows a toast naming the new one.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks entries not
        // built there, which go to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case Audio153472_Menu.CONTEXT_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Showing the dialog triggers onPrepareDialog, which starts the fetch for
                        // this item.
                        gettingTrackInfoItem = item;
                        showDialog(Audio153472_Dialog.GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case Audio153472_Menu.CONTEXT_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (playlistItem.isStreamable() && !playlistItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from UniqueIds. Intents
                            // that differ only in extras count as equal, so a reused code with
                            // flags 0 would return an older PendingIntent carrying the previous
                            // track's extras.
                            int tag = UniqueIds.next();
                            String title = playlistItem.title;

                            Intent intent = new Intent("com.sellerex.hakiba.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", index);
                            intent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio153472_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.sellerex.hakiba.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that reloads the saved
                            // playlist through the manager.
                            Intent loadIntent
                                    = Audio153472_PlaylistManager.createLoadIntent(this,
                                    "Audio153472_playlist.json");
                            intent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, UniqueIds.next(),
                                            loadIntent, 0));

                            PendingIntent pendingIntent
                                    = PendingIntent.getService(this, tag, intent, 0);

                            // When the cache service is bound the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY asks the service to fire
                            // the play intent when the file is ready.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(playlistItem.url, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent
                                            = new Intent("com.sellerex.hakiba.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.sellerex.hakiba.extra.FROM_URI", playlistItem.url);
                                    serviceIntent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio153472");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_CACHE_ITEM_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isStreamable() && !audioItem.source.isLive()) {
                            Intent intent;
                            if (cacheService == null) {
                                intent = new Intent("com.sellerex.hakiba.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.sellerex.hakiba.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY", false);
                            } else {
                                // The break leaves the switch so that startService is reached only
                                // on the branch that built the intent.
                                cacheService.downloadFile(audioItem.url);
                                break;
                            }
                            startService(intent);
                        }
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_CACHE_DOWNLOAD_CANCEL_GROUP:
                if (playlist != null) {
                    // Cancelling needs the bound cache service; while it is unbound the entry does
                    // nothing.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_PAUSE_GROUP:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service holds this list and the track
                        // is accessible, matching the menu conditions; auto play is turned off
                        // first.
                        if (isCurrentList && playlist.isAccessible(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_STOP_GROUP:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentList && playlist.isAccessible(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_SEEK_TO_START_GROUP:
                if (audioService != null) {
                    boolean refresh = false;
                    if (playlist != null) {
                        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        // For the list being played, the service seeks to 0 and the cached
                        // progress is reset. For another list only the cached progress is reset,
                        // which needs the cache service, and rows are redrawn only when something
                        // changed.
                        if (isCurrentList && playlist.isAccessible(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_REMOVE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service, deletion is requested with a DELETE
                        // intent; the break in the other branch skips that path.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.sellerex.hakiba.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.sellerex.hakiba.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(audioItem.url);
                            break;
                        }
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_PLAY_LISTENING_GROUP:
            case Audio153472_Menu.CONTEXT_PLAY_DOWNLOAD_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio153472");
                break;
            case Audio153472_Menu.CONTEXT_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // The codes 1, 2 and 3 select ringtone, notification and alarm in
                        // checkPermissionAndSetRingtone and onRequestPermissionsResult. On Android
                        // M and later, the write-settings permission is asked for first.
                        checkPermissionAndSetRingtone(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case Audio153472_Menu.CONTEXT_NOTIFICATION_SOUND_GROUP:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case Audio153472_Menu.CONTEXT_ALARM_SOUND_GROUP:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case Audio153472_Menu.CONTEXT_SHARE_GROUP:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Uses the same text as buildNowPlayingText, falling back to a
                            // listening_to sentence with the app's label. The literal key equals
                            // Intent.EXTRA_TEXT.
                            String trackTitle = buildNowPlayingText(item);
                            String subject = trackTitle;
                            if (subject.length() == 0) {
                                String thisApp = getString(R.string.listening_to,
                                        AppLabels.getAppLabel(this, appLabelId));
                                subject = thisApp;
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            final String EXTRA_TEXT = "android.intent.extra.TEXT";
                            shareIntent.putExtra(EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio153472_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(-1) passes View.NO_ID, so
        // the inflated view keeps the id its layout's root declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is expected in the layout; setHasFixedSize lets RecyclerView skip relayout
        // of the view itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelResId(this);
        }

        // true while track info is shown or still being fetched
        boolean taskFinished = false;

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote. A pending track info fetch also counts, so
            // the reload below is asked for with a maximum age of 0.
            taskFinished = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = taskFinished;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) taskFinished = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchingIntent = getIntent();
        if (launchingIntent != null) {
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }

        playPending = false;
        // While the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; its broadcast will deliver the list.
        if (!Audio153472_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean isBundled = Playlist.isExpandable(this,
                    R.array.Audio153472_track_types,
                    R.array.Audio153472_track_files);

            playlistExpandable = isBundled;
            // Expandable lists go through the manager, with a maximum age of one day, or 0 while
            // track info is being restored; the refresh menu item is kept for them.
            if (playlistExpandable) {
                needRefreshAction = true;
                long threshold = 86400000;
                if (showingTrackInfo || taskFinished) {
                    threshold = 0;
                }

                loadPlaylist(threshold);
            } else {

                // Non-expandable lists are built here from the resource arrays and shown at once.
                // The id matches the one used by expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio153472/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio153472_track_files,
                        R.array.Audio153472_track_titles,
                        R.array.Audio153472_track_descriptions,
                        R.array.Audio153472_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();

                setupPlaylistAdapter();
            }
        } else {
            // On a first launch during a manager operation the flags are computed here; after
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                boolean isBundled = Playlist.isExpandable(this,
                        R.array.Audio153472_track_types,
                        R.array.Audio153472_track_files);
                playlistExpandable = isBundled;
                needRefreshAction = isBundled;
            }
            if (Audio153472_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, bannerLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // a text color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case Audio153472_Dialog.TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView; onPrepareDialog fills it each time the dialog
                // is shown, since onCreateDialog runs only once per id.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case Audio153472_Dialog.GET_TRACK_INFO_DIALOG:
                // Indeterminate, because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next showDialog
                        // creates and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(Audio153472_Dialog.GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned with an icon, or removed entirely when shareInActionBar is
        // false.
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable lists, and starts a spinner that
        // startProgress requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerLoader.load(this, bannerLayout);
    }


    @Override
    public void onDestroy() {
        // Cancels a pending fetch and drops the service reference so callbacks arriving after
        // destruction find no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        stopTimeBlink();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast; no track is located or scrolled to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat items need a loaded list; without one they fall through to the
                // superclass. No toast is shown for menu choices.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // handled stays false, so the superclass also sees the shuffle item after the mode is
            // changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent
                            = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then rebuilds the list from resources through the
                // manager.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio153472");

                handled = true;
                break;

            case R.id.share:
                String trackTag = "";
                // While the service has a track, the share text uses its title (skipping empty or
                // "no track") and the url of a shareable current item. Otherwise it uses the local
                // list's current item, and an empty result falls back to the app label.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackTag = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (trackTag.length() > 0) {
                            trackTag += " ";
                        }
                        trackTag += currentItem.url;
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            trackTag = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                String subject = trackTag;
                if (subject.length() == 0) {
                    String thisApp = getString(R.string.listening_to,
                            AppLabels.getAppLabel(this, appLabelId));
                    subject = thisApp;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                final String EXTRA_TEXT = "android.intent.extra.TEXT";
                intent.putExtra(EXTRA_TEXT, subject);

                startActivity(intent);

                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state to the activity's own preferences;
        // retainingInstance is cleared here.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case Audio153472_Dialog.TRACK_INFO_DIALOG:
                // Runs on every show. Each section (artist, album, year, stream stats,
                // description) is visible only when its text is non-empty, and a missing title
                // shows track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            String title = "";
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            text.setText(title);
                        }

                        View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                        View artistBar = trackInfoView.findViewById(R.id.artist_line);
                        TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.VISIBLE);
                            }
                            if (artistBar != null) {
                                artistBar.setVisibility(View.VISIBLE);
                            }
                            if (artist != null) {
                                artist.setText(trackInfoArtist);
                                artist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeader != null) {
                                artistHeader.setVisibility(View.GONE);
                            }
                            if (artistBar != null) {
                                artistBar.setVisibility(View.GONE);
                            }
                            if (artist != null) {
                                artist.setVisibility(View.GONE);
                            }
                        }

                        View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                        View albumBar = trackInfoView.findViewById(R.id.album_line);
                        TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.VISIBLE);
                            }
                            if (albumBar != null) {
                                albumBar.setVisibility(View.VISIBLE);
                            }
                            if (album != null) {
                                album.setText(trackInfoAlbum);
                                album.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeader != null) {
                                albumHeader.setVisibility(View.GONE);
                            }
                            if (albumBar != null) {
                                albumBar.setVisibility(View.GONE);
                            }
                            if (album != null) {
                                album.setVisibility(View.GONE);
                            }
                        }

                        View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                        View yearBar = trackInfoView.findViewById(R.id.year_line);
                        TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.VISIBLE);
                            }
                            if (yearBar != null) {
                                yearBar.setVisibility(View.VISIBLE);
                            }
                            if (year != null) {
                                year.setText(trackInfoYear);
                                year.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeader != null) {
                                yearHeader.setVisibility(View.GONE);
                            }
                            if (yearBar != null) {
                                yearBar.setVisibility(View.GONE);
                            }
                            if (year != null) {
                                year.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeader != null) {
                                shoutcastHeader.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastBar != null) {
                                shoutcastBar.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setText(trackInfoShoutcast);
                                shoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeader != null) {
                                shoutcastHeader.setVisibility(View.GONE);
                            }
                            if (shoutcastBar != null) {
                                shoutcastBar.setVisibility(View.GONE);
                            }
                            if (shoutcast != null) {
                                shoutcast.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                        TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.VISIBLE);
                            }
                            if (descriptionBar != null) {
                                descriptionBar.setVisibility(View.VISIBLE);
                            }
                            if (description != null) {
                                description.setText(trackInfoDescription);
                                description.setVisibility(View.VISIBLE);
                                final ScrollView scrollView
                                        = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it is applied after the new text is
                                    // set, restoring the position saved in onSaveInstanceState, or
                                    // 0 for fresh info.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeader != null) {
                                descriptionHeader.setVisibility(View.GONE);
                            }
                            if (descriptionBar != null) {
                                descriptionBar.setVisibility(View.GONE);
                            }
                            if (description != null) {
                                description.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case Audio153472_Dialog.GET_TRACK_INFO_DIALOG: {
                // The fetch starts here, so each show of the progress dialog begins a new one.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried with StreamInfoTask unless hasNewHtml rejects the
                    // url; then the result dialog opens at once with no stream stats.
                    if (audioItem.source.isLive()) {
                        boolean shouldGetHtml = hasNewHtml(audioItem.url);
                        if (shouldGetHtml) {
                            gettingTrackInfoItem = audioItem;

                            OnTaskCompleted onInfoLoaded = new OnTaskCompleted() {
                                @Override
                                public void onTaskCompleted(ShoutcastInfo result) {
                                    onTrackInfoLoaded(audioItem, result);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(onInfoLoaded);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        } else {
                            onTrackInfoLoaded(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;

                        OnTaskCompleted onInfoLoaded = new OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(ShoutcastInfo result) {
                                onTrackInfoLoaded(audioItem, result);
                            }
                        };
                        // Assets are read from a file descriptor opened here; other tracks go to
                        // RemoteInfoTask with their url.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onInfoLoaded);
                            trackInfoTask = task;
                            try {
                                String fileName = audioItem.url;

                                // Asset names are relative to the playlist folder. For example
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3", and an empty
                                // or null folder uses the uri alone, as does a playlist not
                                // loaded yet.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is abandoned and the
                                // dialog removal is posted, unless the activity is being
                                // recreated.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!retainingInstance)
                                            removeDialog(Audio153472_Dialog.GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(onInfoLoaded);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // No item to fetch, as after a recreation that saved none: the empty progress
                    // dialog is removed.
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!retainingInstance)
                                removeDialog(Audio153472_Dialog.GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current shuffle and repeat modes, each read
        // through its preference first.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int buttonId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    buttonId = R.id.shuffle_mode_off;
                } else {
                    buttonId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = subMenu.findItem(buttonId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int buttonId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        buttonId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        buttonId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        buttonId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(buttonId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from checkPermissionAndSetRingtone; only a grant sets the sound, and
        // the pending pair is cleared on every path.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences, not the shared file from getPrefs; with nothing
        // saved the list scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and is stored as 0. commit writes synchronously.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and then given each new playlist, so list position and
        // listeners survive a reload.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio153472));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Auto play needs both the list and the service. autoPlayTrack is consumed even when
        // playback is not started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different list, so
                // a paused session of this list is not restarted.
                if (!audioService.isActive() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending play request nothing is started and playPending is left as it
                // is.
                if (!playPending) {
                    return;
                }
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            playPending = false;
        }
    }

    /**
     * The text is remembered even if no title view exists yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so a pause or stop ends
     * the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; backing out
     * calls cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The refresh item's expanded action view serves as the progress indicator. Before the menu
     * exists, the request is recorded and onCreateOptionsMenu applies it.
     */
    void startProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores it under
     * "REPEAT_MODE"; a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The second filter replaces the first, so the icon ends up in activeColor like
                // ONE_TRACK, with the normal repeat drawable.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A named preferences file shared with any other code that opens the same name, separate from
     * the activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = null;
        final String NAME = "com.sellerex.hakiba.AudioActivity";
        prefs = getSharedPreferences(NAME, MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString("REPEAT_MODE", defaultValue);

            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString("PLAYLIST_MODE", defaultValue);

            // valueOf throws if the stored "PLAYLIST_MODE" value is not a ShuffleMode constant
            // name.
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode, but is shuffled only when isEquivalent says it
        // differs from the local list; when onServiceConnected has made both fields the same
        // object, one shuffle covers both.
        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean notEquivalentToServicePlaylist = true;
                if (playlist != null) {
                    notEquivalentToServicePlaylist = !localPlaylist.isEquivalent(playlist);
                }
                if (notEquivalentToServicePlaylist) {
                    localPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only recolors, keeping the drawable currently set.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Opens the system screen where the user lets this package write settings; its result returns
     * to onActivityResult with request code 50, which resumes or drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestIndex, final int trackIndex) {
        permissionRequestCode = requestIndex;
        pendingRingtoneType = trackIndex;

        String string = getString(R.string.write_settings_permission_request);
        showConfirmDialog(string, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface theDialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.sellerex.hakiba"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: an EXPANDED status leads to a new expansion, and
        // SAVED reloads the file if it is at most a day old.
        if (playlistExpandable) {
            AdBannerLoader.refresh();
            PlaylistStatus status = Audio153472_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation, so posted dialog removals leave the progress
        // dialog in place.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is shown; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewContainer = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewContainer != null) {
                    trackInfoScrollY = scrollViewContainer.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start. The audio service is bound with a START action intent,
        // and the cache service is bound as well.
        if (!serviceBound) {
            if (!serviceStarted) {
                serviceStarted = true;

                Intent intent = new Intent("com.sellerex.hakiba.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only if onStop has set it back to null, so
        // receivers are never registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellerex.hakiba.broadcast.STATE_CHANGED");
            filter.addAction("com.sellerex.hakiba.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.sellerex.hakiba.broadcast.POSITION_CHANGED");
            filter.addAction("com.sellerex.hakiba.broadcast.TRACK_CHANGED");
            filter.addAction("com.sellerex.hakiba.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sellerex.hakiba.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.sellerex.hakiba.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the reset controls until the service connects and onServiceConnected refreshes
        // them again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio153472_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted also covers a bind still pending, so it is undone even before
        // onServiceConnected.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached by lazy lookup are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color; the controls background is then left alone, but the text color
        // is still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.sellerex.hakiba.Audio153472.PlaylistManager.action.SAVE",
                null, this, Audio153472_PlaylistManager.class);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153472_playlist.json");
        // The manager reads the list from this static slot, so it must be set before startService.
        Audio153472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.sellerex.hakiba.Audio153472.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio153472_PlaylistManager.class);
        // Seeds the manager with an empty list carrying the id, modes and owner; the manager fills
        // it from the resource arrays named in the extras and reports PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio153472/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio153472_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio153472_track_files);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio153472_track_titles);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio153472_track_descriptions);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio153472_track_types);
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153472_playlist.json");
        intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The binder exposes the service through serviceReference, and null is checked below.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks takes this screen's list; a service already holding the
                // same list becomes the source, so the screen and the service share one Playlist
                // object and its current index.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A launch-time track wins over a pending first-track request, and both flags are
                // cleared once one plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
            // Icons are updated after the connection because the modes may now come from the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Points the cache at "audio_cache.dat", merges in this screen's own cache file, then
            // reconciles every track's cache state on a background task.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio153472_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio153472.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Each tick flips the current time's visibility; stopTimeBlink ends the cycle with the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles the cache service's records with the playlist and the player in the background,
     * returning whether any record changed so onPostExecute can redraw the rows. The loops stop
     * early once the task is cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask<Boolean, Void, Boolean> {

        Audio153472 activity;

        @Override
        protected Boolean doInBackground(Boolean... params) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean enableAutoCache = CachePolicy.isAutoCacheEnabled();
                boolean enableAutoDownload = CachePolicy.isWritable();

                if (activity.audioService != null) {
                    final boolean playingCurrentList
                            = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, currentItem is AudioItem.empty(), so no row counts as
                    // current.
                    AudioItem currentItem = playingCurrentList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                // A download flag is kept only while auto caching is on and the
                                // file exists. For example, a downloaded item whose file was
                                // deleted is reset to not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(enableAutoCache
                                            && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableAutoCache
                                            && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cachedState = cacheItem.state;
                                // Queued items start downloading only when the cache is writable.
                                // Otherwise a PLAYING or STREAMING record that is not the current
                                // item of this list is reset to STOPPED.
                                if (enableAutoDownload
                                        && cachedState == CacheItem.CacheState.QUEUED) {
                                    if (item.isStreamable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else {
                                    if (cachedState == CacheItem.CacheState.PLAYING
                                            || cachedState == CacheItem.CacheState.STREAMING) {
                                        if (!playingCurrentList
                                                || !isCurrentItem) {
                                            activity.cacheService.setItemState(itemUri,
                                                    CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (playingCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setItemState(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the download flags are reconciled; play states
                    // are left alone.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            if (activity.cacheService.isTracked(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                                if (cacheItem.downloaded) {
                                    if (!(enableAutoCache
                                            && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enableAutoCache
                                            && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never touches the list; otherwise rows are redrawn only when a
            // record changed.
            if (!isCancelled()) {
                if (result.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog.
     */
    public static class Audio153472_Dialog {
        public static final int TRACK_INFO_DIALOG = 2;
        public static final int GET_TRACK_INFO_DIALOG = 3;
    }

    /**
     * Context menu group ids: onCreateItemContextMenu tags each entry with one, and
     * onContextItemSelected switches on them.
     */
    public static class Audio153472_Menu {
        protected static final int CONTEXT_TRACK_INFO_GROUP = 6;
        protected static final int CONTEXT_DOWNLOAD_GROUP = 11;
        protected static final int CONTEXT_CACHE_ITEM_GROUP = 12;
        protected static final int CONTEXT_CACHE_DOWNLOAD_CANCEL_GROUP = 13;
        protected static final int CONTEXT_REMOVE_DOWNLOAD_GROUP = 19;
        public static final int CONTEXT_PAUSE_GROUP = 16;
        public static final int CONTEXT_STOP_GROUP = 17;
        public static final int CONTEXT_SEEK_TO_START_GROUP = 18;
        public static final int CONTEXT_RINGTONE_GROUP = 1;
        public static final int CONTEXT_NOTIFICATION_SOUND_GROUP = 2;
        public static final int CONTEXT_ALARM_SOUND_GROUP = 3;
        public static final int CONTEXT_SHARE_GROUP = 4;
        protected static final int CONTEXT_PLAY_LISTENING_GROUP = 14;
        protected static final int CONTEXT_PLAY_DOWNLOAD_GROUP = 15;
    }
}
