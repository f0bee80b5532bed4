/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek and track changes to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. onStart binds both services and registers three local
 * broadcast receivers; onStop saves the playlist, cancels the cache task, unbinds the services and
 * unregisters the receivers. The playlist is either built from resource arrays in onCreate or
 * delivered by Audio153488_PlaylistManager broadcasts, and each delivery is synced into the
 * service. Shuffle and repeat modes are kept in shared preferences and drive the indicators, menus
 * and playlist, while row context menus add track info dialogs, downloads and ringtone setting
 * behind a write-settings and storage permission chain.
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.sellerex.hakiba.Playlist.AdvanceMode;
import com.sellerex.hakiba.Playlist.RepeatMode;
import com.sellerex.hakiba.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements PlaylistAdapter's click and context-menu listener interfaces, so the adapter created
 * in refreshPlaylistView calls back into onItemClick and onCreateItemContextMenu with a row
 * position.
 */
@SuppressWarnings("unused")
public class Audio153488 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	//
	// ----- Constants -----
	//

	private static final int MENU_CONTEXT_RINGTONE = 1;
	/**
	 * The MENU_CONTEXT values are menu group ids: onCreateItemContextMenu passes one as the group
	 * and the row position as the item id, and onContextItemSelected switches on getGroupId.
	 * RINGTONE, NOTIFICATION and ALARM are also the request codes for the storage permission,
	 * which onRequestPermissionsResult switches on.
	 */
	private static final int MENU_CONTEXT_NOTIFICATION = 2;
	private static final int MENU_CONTEXT_ALARM = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_STREAM = 11;
	private static final int MENU_CONTEXT_DOWNLOAD = 12;
	private static final int MENU_CONTEXT_CANCEL = 13;
	private static final int MENU_CONTEXT_PLAY = 14;
	/**
	 * Handled the same as PLAY in onContextItemSelected, although onCreateItemContextMenu here
	 * never adds an item in this group.
	 */
	private static final int MENU_CONTEXT_PLAY_ALTERNATE = 15;
	private static final int MENU_CONTEXT_PAUSE = 16;
	private static final int MENU_CONTEXT_STOP = 17;
	private static final int MENU_CONTEXT_RESET = 18;
	private static final int MENU_CONTEXT_DELETE = 19;

	/**
	 * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls. Preparing
	 * GETTING_TRACK_INFO starts the fetch, and TRACK_INFO shows the fetched fields.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission,
	 * matched in onActivityResult. Its value is kept apart from the MENU_CONTEXT codes so the two
	 * permission paths do not collide.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	//
	// ----- Member variables -----
	//

	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private MenuItem refreshItem;

	/**
	 * URL of the last live stream whose info fetch gave nothing usable. isNewHtml compares against
	 * it so that stream is not fetched again, and it is saved under "LastBad7Html" across
	 * recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means not yet looked up. onCreate fills it from AppLabels, and both share paths pass it
	 * to AppLabels.getAppLabel when no track text is available.
	 */
	int fallbackNameId = -1;
	private int toolbarColor;
	/**
	 * True when the playlist comes from Playlist.isExpandable resource arrays and is loaded or
	 * expanded through the manager instead of being built in place. onRestart and onStop act only
	 * when it is true.
	 */
	private boolean playlistExpandable;
	private boolean startPlayback;
	private boolean retainingInstance;
	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation once it has the item, and the flag is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The activity's own playlist. onServiceConnected can replace it with the service's instance,
	 * and after that the two share one object, so a mode change made here also changes what the
	 * service holds.
	 */
	private Playlist playlist;
	/**
	 * Copy of the last text passed to setTrackTitle. It is saved and restored across recreation
	 * and compared with R.string.no_track to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * The menu action and row waiting on a permission answer, with -1 meaning none. The permission
	 * request paths set them, and a decline, a cancel or a delivered result clears them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast reused by showToast, so a new message replaces the text of the shown toast instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting tint, kept until applyToolbarTheme replaces it with the toolbar theme's primary
	 * color or the swatch's title color.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * Set from the LocalBinder in playerConnection and cleared only in onDestroy, so it can
	 * outlive the binding.
	 */
	private AudioService audioService;
	/**
	 * Follows the connection callbacks. bindRequested records that bindService was called, so
	 * onStart does not bind twice, and onStop unbinds even when the connection has not arrived
	 * yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Set when cacheConnection connects and cleared in onStop. Download, delete and reset handlers
	 * fall back to intents sent to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Started on each cache connection and cancelled in onStop so it stops touching the activity's
	 * lists.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private CacheEventListener loader;

	/**
	 * These flags decide which context-menu items appear and whether their handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;

	/**
	 * Toggled on each blinkTask tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, it is
	 * saved across recreation so onPrepareDialog refills the dialog, and while it is true onCreate
	 * loads the playlist with an age limit of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the description, taken from the dialog in onSaveInstanceState and reapplied
	 * in onPrepareDialog. showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by fillTrackInfo, shown by onPrepareDialog, and saved in
	 * onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it stays non-null while a fetch is pending. It is saved as
	 * a parcelable, and onCreate treats a restored one as track info showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, held so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * onServiceConnected or refreshPlaylistView consumes it once, whichever first has both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	//
	// ----- ServiceConnection instances -----
	//

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed from the service before the playlist hand-off below, so the seek
			// bar and title show the service's state at once.
			updatePlayerUi();
			//
			// If the activity is created (or recreated) while audio is paused, blink the current time.
			//
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			// Three cases: a service with no list is given ours with autoplay off; a service
			// holding the same playlist is adopted, and the adapter is pointed at that instance so
			// its order and position carry over; a service on another list is left as it is, and
			// ours stays local.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					//
					// Let the service know what we want to present
					//
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					//
					// Use the service's copy of the playlist since it might have previous playback settings
					//
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending AutoPlayTrack wins over startPlayback. Both are cleared after one use,
				// so a later reconnection does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayback = false;
				}
				else if (startPlayback) {
					playTrack(0);
					startPlayback = false;
				}
			}
			// The indicators are redrawn once the service is known, because the mode getters fall
			// back to the playlist and then to the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy, so code
			// that checks only for null can still call it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// setCurrentFile and mergeAndDelete run with the two file names before the update task
			// starts, so the task sees the cache state after both calls.
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio153488_cache.dat");
			// The task reaches the activity through this field rather than a constructor, and
			// onStop cancels it.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio153488.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService itself is cleared in onStop, not here.
			cacheBound = false;
			loader = null;
		}
	};

	//
	// ----- Other anonymous classes -----
	//

	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view's visibility, producing the blink started while
			// paused. stopBlinking stops the timer and forces the view visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater =  new Runnable() {
		@Override
		public void run() {
			// Polls the service once a second. updatePlayerUi posts it, and it reposts itself only
			// while isPlaying, so a pause or stop ends the loop after the current tick. A position
			// of -1 is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	//
	// ----- Local BroadcastReceivers -----
	//

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles four actions from the playlist manager. PLAYLIST_SAVED is in the filter
		 * registered in onStart but matches no branch here, so it has no effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService is decided before the playlist field is replaced. The service is
				// repointed only if it had no list or its list matched the old one, so a service
				// playing some other list is not switched.
				boolean updateService;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					updateService = (serviceList == null) || serviceList.isSameAs(playlist);
				}
				else {
					updateService = false;
				}
				// The current modes are read before the swap and copied onto the loaded list, so
				// modes stored in the file do not override the user's choice.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio153488_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing comes before the view refresh, so when the service holds the same
					// list its current track and state carry into the new one first.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager with the current modes
					// applied.
					savePlaylist();
					//
					// Might need to update the service's playlist
					//
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// As in onServiceConnected, a paused service on this list restarts the time
					// blink after the reload.
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			}
			else if ("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				//
				// Playlist file doesn't exist.  Expand the playlist ourselves.
				//
				expandPlaylist();
			}
			else if ("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					updateService = (serviceList == null) || serviceList.isSameAs(playlist);
				}
				else {
					updateService = false;
				}
				//
				// Refresh playlist view with expanded list.  Keep repeat and shuffle settings.
				//
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio153488_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					//
					// Might need to update the service's playlist
					//
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh animation ends when expansion reports back, whether or not it
				// produced a playlist.
				stopRefreshAnimation();
			}
			else if ("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as a PlaylistStatus name, and valueOf rejects an unknown
				// name. Only ERROR_EXPANDING has an effect, and that effect is to stop the refresh
				// animation.
				String statusName = intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, but only while the service's list is this
	 * screen's playlist. Broadcasts about any other list are dropped at the top of onReceive.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//
			// Make sure the service corresponds to this playlist
			//
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.sellerex.hakiba.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.sellerex.hakiba.extra.STATE");
				intent.getIntExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
				// STATE must hold a PlaybackState name; valueOf throws on null or on an unknown
				// name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						//
						// Update status text
						//
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						// Preparing shows the pause button and zeroes the progress and time before
						// the new track reports a position.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						//
						// Update play time
						//
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the time blink. Preparing, Playing
					// and Stopped all stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					case Stopped:
						// The seek bar is found again here because onStop clears the reference.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, unless it already shows the no-track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// All rows are redrawn after each state change, so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.sellerex.hakiba.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.sellerex.hakiba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.format(progress));
				}
			}
			else if ("com.sellerex.hakiba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.sellerex.hakiba.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// service is stopped, unless the title already shows no-track, which matches the
				// Stopped case above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if (!"com.sellerex.hakiba.broadcast.TRACK_CHANGED".equals(action)
					&& "com.sellerex.hakiba.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch; TRACK_CHANGED is registered in
				// onStart but changes nothing here. A null message leaves the title as it is.
				String message = intent.getStringExtra("com.sellerex.hakiba.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, but takes
	 * no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//
	// ----- ItemClickListener implementation -----
	//

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored before anything is played or logged.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio153488");
	}

	//
	// ----- ItemContextMenuListener implementation -----
	//

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu is built per row: each item carries the row position as its id and the action
		// as its group, and onContextItemSelected decodes both. An invalid index or a missing
		// playlist yields an empty menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				menu.add(MENU_CONTEXT_PLAY, position, 0, R.string.audio_context_menu_play);
				// Download actions apply only to streamable items that are not live.
				if (item.isStreamable() && !item.source.isLive()) {
					// A downloaded track offers its removal and no download; with no cache service bound all show.
					boolean downloaded = cacheService != null && cacheService.isCached(item.url);
					if (!downloaded) {
						menu.add(MENU_CONTEXT_STREAM, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(MENU_CONTEXT_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
					// Cancel download is offered for every such item, whether or not a download is
					// running.
					menu.add(MENU_CONTEXT_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
					if (downloaded || cacheService == null) {
						menu.add(MENU_CONTEXT_DELETE, position, 0, R.string.audio_context_menu_remove_download);
					}
				}
				// Pause, stop and back-to-start are offered only when the service holds this same
				// playlist and the row is accessible.
				if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isAccessible(position)) {
					menu.add(MENU_CONTEXT_PAUSE, position, 0, R.string.audio_context_menu_pause);
					menu.add(MENU_CONTEXT_STOP, position, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_CONTEXT_RESET, position, 0, R.string.audio_context_menu_back_to_start);
				}
			}
			else {
				// A null item at a valid index still gets a generic header and the sound and share
				// actions below.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs a phone radio. hasPhoneRadio counts a missing TelephonyManager
			// as having one.
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(MENU_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//
	// ----- Analytics hooks -----
	//

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio153488_activity_title);
	}

	//
	// ----- AndromoActivity abstract methods and hooks -----
	//

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means the palette gave no swatch, and the control background keeps its layout color.
		// The title color still goes to applyToolbarTheme either way.
		if (swatchColor != -1) {
			//
			// Set the main controls background to the toolbar color determined by
			// the palette.
			//
			this.toolbarColor = swatchColor;
			LinearLayout mainControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mainControls != null) {
				mainControls.setBackgroundColor(this.toolbarColor);
			}
		}
		//
		// Set the accent color appropriate for the toolbar's theme
		//
		applyToolbarTheme(titleColor);
	}

	/**
	 * Applies the control colors.
	 *
	 * @param themeColor The color to use for the controls, or -1 to take it
	 *      from the toolbar theme.
	 */
	private void applyToolbarTheme(int themeColor) {
		// With -1 and no toolbar theme, accentColor keeps its previous value. Otherwise it becomes
		// the theme's primary color, or the given color.
		if (themeColor == -1) {
			int themeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, themeId));
				this.accentColor = themeColor;
			}
		}
		else {
			this.accentColor = themeColor;
		}
		//
		// Set the colors of child views according to the new theme.
		//
		iconColor = accentColor;
		int themeId = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeWrapper(this, themeId), accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static checker shared by all instances with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//
	// ----- Event handlers -----
	//

	@Override
	public void onClick(View view) {
		// Each control is routed here by id. Null views and ids outside the switch are ignored.
		if (view == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.play:
				// Play hands this playlist to the service before starting, so pressing play
				// switches the service to this screen's list even if it held another. The index is
				// the playlist's current one, or 0 without a playlist.
				if (audioService != null) {
					//
					// Make sure the service knows we got a new playlist before we start playing
					//
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Commands are sent as startService intents built from the service's own
					// action getters, not as direct method calls.
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX",
							(playlist != null)? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio153488");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the local playlist's current index moves and the rows are redrawn, and
				// nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					//
					// No current playlist.  Nothing to do.
					//
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					//
					// No current playlist.  Nothing to do.
					//
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so one tap from that state turns
				// shuffle off.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	//
	// ----- Lifecycle events and methods -----
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio153488_activity_title);
		// The controls placeholder is a ViewStub inflated with music_controls. NO_ID leaves the
		// inflated root with the id from its own layout.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(ViewStub.NO_ID);
			View controlsView = controls.inflate();
			if (controlsView == null) {
				controls.setVisibility(View.GONE);
			}
		}
		// Button references are looked up only if not already cached, and every control sends its
		// clicks to onClick.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		boolean savedShowingTrackInfo = false;
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView must be present in audio_main, because it is used below without a null
		// check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackNameId == -1) {
			fallbackNameId = AppLabels.getLabelResId(this);
		}
		// A restored trackInfoItem means a fetch was in progress, so it counts as showing track
		// info when the age limit is chosen below.
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				savedShowingTrackInfo = true;
			}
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startedIntent = getIntent();
		if (startedIntent != null) {
			// -1 when the extra is absent, which leaves autoplay off.
			autoPlayTrack = startedIntent.getIntExtra("AutoPlayTrack", -1);
			startedIntent.getBooleanExtra("fromNotification", false);
		}
		startPlayback = false;
		// While the manager is already loading, this activity waits for its broadcasts instead of
		// starting another load. On a fresh start it still works out whether a refresh item is
		// needed, and it shows the animation if an expansion is under way.
		if (Audio153488_PlaylistManager.isLoading(this)) {
			//
			// Playlist is (probably) being loaded.  Wait for messages from the PlaylistManager.
			//
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio153488_track_types,
						R.array.Audio153488_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio153488_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			//
			// Get playlist ourselves, either by loading if it already exists or by expanding it.
			//
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio153488_track_types,
					R.array.Audio153488_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age
				// passed to the manager. The limit is 0 while track info is showing or was being
				// fetched.
				long expiryTime = (!showingTrackInfo && !savedShowingTrackInfo)? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(expiryTime);
			}
			else {
				//
				// Playlist is hardcoded.  Create it now.
				//
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.id = "Audio153488/playlist_1";
				Playlist.PlaylistBuilder trackExpander = expander.fromResources(this,
						R.array.Audio153488_track_files,
						R.array.Audio153488_track_titles,
						R.array.Audio153488_track_descriptions,
						R.array.Audio153488_track_types);
				// The built playlist expands automatically and starts with the saved shuffle and
				// repeat modes.
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		}
		//
		// Let volume control apply to this app
		//
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			lastRotation = currentDisplay.getRotation();
		}
		// -1 takes the control colors from the toolbar theme, since the palette swatch may not be
		// ready yet.
		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs are built once per id until removeDialog, and the next showDialog then
	 * builds a fresh one. The info dialog's view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its children.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface d) {
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog gettingDialog = new ProgressDialog(this);
				dialog = gettingDialog;
				gettingDialog.setMessage(getString(R.string.getting_track_info));
				gettingDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, forgets the item, and
				// removes the dialog so a later request builds it again.
				gettingDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								Audio153488.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it refills the fields; for the progress dialog
	 * it starts the fetch whose result later shows the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each optional field follows one pattern: a non-empty value shows its heading,
			// divider and text, and an empty one hides all three. Only the title falls back to a
			// placeholder string.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							//
							// Use post since the scroll view may not be laid out yet
							//
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog is what starts the fetch: onContextItemSelected sets
			// trackInfoItem and then calls showDialog.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					// Live streams use StreamInfoTask unless the URL is the one that last failed,
					// in which case empty info is shown straight away.
					if (isNewHtml(item.url)) {
						//
						// Keep track of currently fetching stream information
						//
						trackInfoItem = item;
						StreamInfoTask.StreamInfoListener listener = new StreamInfoTask.StreamInfoListener() {
							@Override
							public void onStreamInfo(final String html, final ShoutcastInfo streamInfo, boolean isCanceled) {
								// Dialog changes are posted to handler rather than made inside the
								// callback. A failed result records the URL in lastBadHtml, and a
								// good one clears it.
								trackInfoTask = null;
								if (!isCanceled) {
									// Empty means null html, null info, or the shared
									// ShoutcastInfo.empty() instance, which is compared by
									// identity.
									if ((html == null) || (streamInfo == null) || (streamInfo == ShoutcastInfo.empty())) {
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													trackInfoItem = null;
													Audio153488.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
													lastBadHtml = item.url;
													showTrackInfo(item, ShoutcastInfo.empty());
												}
											});
										}
									}
									else {
										lastBadHtml = null;
										if (handler != null){
											handler.post(new Runnable() {
												@Override
												public void run() {
													trackInfoItem = null;
													Audio153488.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
													showTrackInfo(item, streamInfo);
												}
											});
										}
									}
								}
								else {
									// A cancelled fetch only forgets the item. The dialog was
									// already removed by its cancel listener.
									trackInfoItem = null;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					//
					// Keep track of currently fetching track information
					//
					trackInfoItem = item;
					final AudioItem downloadItem = item;
					TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
						@Override
						public void onTrackInfo(AudioItem trackItem, boolean isCanceled) {
							trackInfoTask = null;
							if (!isCanceled) {
								Audio153488.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								// An empty result falls back to the original item, so the dialog
								// still shows its title and description.
								if ((trackItem == null) || trackItem.isEmpty()) {
									showTrackInfo(downloadItem, null);
								}
								else {
									showTrackInfo(trackItem, null);
								}
							}
						}
					};
					// Bundled assets are read through an AssetFileDescriptor, with the playlist
					// folder prefixed when one is set; other items go through RemoteInfoTask by
					// URL. For example, folder "a" and url "b.mp3" open "a/b.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filePath = item.url;
							String folder = (playlist != null) ? playlist.folder : null;
							if ((folder != null) && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						}catch (IOException ioe) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog shows the item's own fields.
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio153488.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(downloadItem, null);
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else {
				// With no item to fetch, the progress dialog is removed on a later pass of the
				// handler rather than during preparation.
				if (handler != null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio153488.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * With real stream info, the title gains the station description after a blank line, and the
	 * shoutcast text lists status, current and unique listeners, peak, maximum and bitrate, one
	 * per line. Artist, album and year are always blanked, so only the title, shoutcast text and
	 * item description can appear.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// Worked example: title "X" and description "Y" give "X", two line separators, then
			// "Y"; an empty description leaves just "X".
			if (info.getDescription().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
			}
			else {
				trackInfoTitle = item.title;
			}
			StringBuilder sb = new StringBuilder();
			sb.append(getString((info.online != 0)? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(lineSeparator);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = sb.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once and defers the dialog swap to the handler. The posted step
	 * removes the progress dialog, fills the fields, resets the scroll and shows the info dialog,
	 * which onPrepareDialog then fills from those fields.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio153488.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio153488.this.showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Static entry to the same display for callers that hold only an activity reference.
	 */
	static void showTrackInfo(Audio153488 owner, AudioItem item, ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	/** The fetch has ended: forgets the task and its item, as showTrackInfo does. */
	static void resetTrackInfoState(Audio153488 owner) {
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
	}

	/** The fields are new: the dialog shows them from the top, as showTrackInfo does. */
	static void updateTrackInfoFields(Audio153488 owner) {
		owner.trackInfoScrollY = 0;
	}

	/** The info dialog is made anew, so that showDialog prepares it with the new fields. */
	static void prepareTrackInfoDialog(Audio153488 owner) {
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * The share item is pinned to the action bar with its icon when shareOnActionBar is set, and
	 * removed otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOnActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. A pending progressWhenReady
		// starts its animation now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is about to open.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem shuffleModeSetting = shuffleModeMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeSetting != null) {
					shuffleModeSetting.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatModeSetting = repeatModeMenu.findItem(repeatModeId);
				if (repeatModeSetting != null) {
					repeatModeSetting.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		// processed stays false for the shuffle entries and unknown ids, which then also go to the
		// superclass after any local action.
		boolean processed = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the list, so
				// refreshPlaylistView can restore it.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio153488");
				processed = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries do nothing without a playlist and are then passed to the
				// superclass.
				if (playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				processed = true;
				break;
			case R.id.share:
				String title = "", nowPlaying = "";
				// The service's current track is preferred: its title becomes "listening to" text,
				// followed by its URL when shareable. Next comes the local playlist's current
				// item, and last the app label.
				if ((audioService != null) && audioService.hasTrack()) {
					title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isShareable()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = getNowPlayingText(currentItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppLabels.getAppLabel(this, fallbackNameId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				processed = true;
				break;
		}
		if (!processed) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the row position as their item id, and -1 marks an options-menu item
		// routed here, which goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			//
			// This item came from the activity menu, not a context menu
			//
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_CONTEXT_PLAY:
			case MENU_CONTEXT_PLAY_ALTERNATE:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio153488");
				break;
			case MENU_CONTEXT_PAUSE:
				// Pause and stop act only when the service holds this list and the row is
				// accessible, and they act on the service as a whole rather than on that row.
				if ((audioService != null) && (playlist != null) && isPlayingCurrentPlaylist() && playlist.isAccessible(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_CONTEXT_STOP:
				if ((audioService != null) && (playlist != null) && isPlayingCurrentPlaylist() && playlist.isAccessible(position)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_CONTEXT_RESET:
				if ((audioService != null) && (playlist != null)) {
					boolean dataSetChanged = false;
					// Back-to-start seeks the service's current track to 0, which need not be the
					// chosen row, and clears the row's saved progress. For a list the service is
					// not playing, only the saved progress is cleared, and only with a bound cache
					// service.
					if (isPlayingCurrentPlaylist() && playlist.isAccessible(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						dataSetChanged = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						dataSetChanged = true;
					}
					if (dataSetChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_CONTEXT_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isStreamable() && !audioItem.source.isLive()) {
						// Without a bound cache service the request is sent as a DOWNLOAD intent
						// to AudioCacheService with autoplay off.
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.sellerex.hakiba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sellerex.hakiba.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CONTEXT_STREAM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isStreamable() && !audioItem.source.isLive()) {
						// Builds a play intent for the row, wraps it in a PendingIntent, and hands
						// it to the cache download call with autoplay set. A second PendingIntent
						// carries the manager's load intent for the playlist file, and each gets
						// its own request code from UniqueIds so one does not replace the other.
						int requestCode = UniqueIds.next();
						Intent playIntent = new Intent("com.sellerex.hakiba.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_MANAGER_PREFIX", Audio153488_PlaylistManager.getActionPrefix());
						String title = audioItem.title;
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.sellerex.hakiba.extra.TITLE", title);
						}
						Intent playlistIntent = Audio153488_PlaylistManager.createLoadIntent(this, "Audio153488_playlist.json");
						PendingIntent playlistPendingIntent = PendingIntent.getService(this,
								UniqueIds.next(), playlistIntent, 0);
						playIntent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
						// A null PendingIntent means nothing can be scheduled, so an error toast
						// is shown instead of starting the download.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent("com.sellerex.hakiba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.sellerex.hakiba.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY", true);
								intent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio153488");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case MENU_CONTEXT_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.sellerex.hakiba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.sellerex.hakiba.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			case MENU_CONTEXT_CANCEL:
				// Cancelling needs a bound cache service; without one this item does nothing.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case MENU_CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Setting the item before showDialog lets onPrepareDialog find it and
						// start the fetch.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_CONTEXT_RINGTONE:
				if (ringtoneEnabled) {
					// Each sound type first needs write-settings access, granted at runtime on API
					// 23 and later, and then storage permission. The chain ends in
					// startSetRingtone.
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(MENU_CONTEXT_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(MENU_CONTEXT_RINGTONE, position);
					}
				}
				break;
			case MENU_CONTEXT_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(MENU_CONTEXT_NOTIFICATION, position);
					}
					else {
						requestWriteSettingsPermission(MENU_CONTEXT_NOTIFICATION, position);
					}
				}
				break;
			case MENU_CONTEXT_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(MENU_CONTEXT_ALARM, position);
					}
					else {
						requestWriteSettingsPermission(MENU_CONTEXT_ALARM, position);
					}
				}
				break;
			case MENU_CONTEXT_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying;
							nowPlaying = getNowPlayingText(audioItem);
							// getNowPlayingText already wraps its result in the listening-to
							// string, so only the empty case is wrapped here, around the app
							// label.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppLabels.getAppLabel(this, fallbackNameId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							//
							// No current track.  Nothing to do.
							//
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						//
						// No current playlist.  Nothing to do.
						//
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * For example, title "T", artist "A" and year "Y" give "T (A, Y)". A URL is appended when
	 * isShareable() is true. An untitled item uses its URL alone.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String mainLine = item.title;
			if ((mainLine != null) && (mainLine.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Worked example: no artist, album "B" and year "2000" give "T (B, 2000)". With
				// none of the three, the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					mainLine += " (";
					if (hasArtist) {
						mainLine += artist;
						if (hasAlbum) {
							mainLine += ", " + album;
						}
						if (hasYear) {
							mainLine += ", " + year;
						}
					}
					else if (hasAlbum) {
						mainLine += album;
						if (hasYear) {
							mainLine += ", " + year;
						}
					}
					else if (hasYear) {
						mainLine += year;
					}
					mainLine += ")";
				}
				if (item.isShareable()) {
					if (mainLine.length() > 0) {
						mainLine += " ";
					}
					mainLine += item.url;
				}
				nowPlaying = mainLine;
			}
			else if ((item.url != null) && (item.url.length() > 0)) {
				nowPlaying = item.url;
			}
		}
		// An empty result stays empty, so the callers fall back to the app label.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		AudioItem item = trackInfoItem;
		if (item != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", item);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View stub = trackInfoView.findViewById(R.id.scrollview);
			if (stub != null) {
				trackInfoScrollY = stub.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on each pause so restoreListIndex can return to it.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is expanded again or reloaded with a one-day age limit, depending
		// on the manager's last status. Other statuses leave the list as it is.
		if (playlistExpandable) {
			AdBannerLoader.refresh();
			PlaylistStatus status = Audio153488_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both services are bound once per start, because bindRequested blocks repeats until
		// onStop clears it. Each receiver is created only when null, and onStop nulls them, so
		// every start registers a fresh set.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				// The START action and the player type extra travel on the bind intent.
				Intent startIntent = new Intent("com.sellerex.hakiba.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.sellerex.hakiba.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.sellerex.hakiba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.sellerex.hakiba.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.sellerex.hakiba.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.sellerex.hakiba.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.sellerex.hakiba.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.sellerex.hakiba.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sellerex.hakiba.Audio153488.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// An expandable playlist is saved unless the manager is already saving it.
			if (!(Audio153488_PlaylistManager.isSaving(this))) {
				savePlaylist();
			}
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived, so the
		// binding does not outlive the stop.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Cached views are dropped here and looked up again on next use.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled so its callback does not post dialogs to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		stopBlinking();
		super.onDestroy();
	}

	//
	// ----- Private methods -----
	//

	/**
	 * Brings the cache state of the playlist items up to date.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Set by cacheConnection before execute. doInBackground reads its fields from the
		 * background thread.
		 */
		Audio153488 activity;

		/**
		 * Returns whether any cache entry changed. With a service bound, it also marks the current
		 * item as PLAYING, STREAMING or PAUSED and moves stale PLAYING or STREAMING entries to
		 * STOPPED; without one, it only matches download flags against files on disk. Both loops
		 * stop early once the task is cancelled.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean dataSetChanged = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// A downloaded flag survives only when auto-cache is on and its file exists.
				// Otherwise the item is reset.
				boolean retainCacheFiles = CachePolicy.isAutoCacheEnabled();
				boolean queueDownload = CachePolicy.isWritable();
				if (activity.audioService != null) {
					boolean playbackLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands as the current
					// item, so no item in this list counts as current.
					AudioItem currentItem = playbackLoaded? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < itemCount) && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(url)) {
								//
								// Update the playlist item with cache information if needed
								//
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// For example, a downloaded item whose file is gone loses the
								// flag; an item in DOWNLOADED state without the flag gets it back
								// when its file exists, or drops to NONE.
								if (cacheItem.downloaded) {
									boolean needUpdate = !(retainCacheFiles && activity.cacheFileExists(cacheItem.filePath));
									if (needUpdate) {
										activity.cacheService.setItemDownloaded(url, false);
										dataSetChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean needUpdate = retainCacheFiles && activity.cacheFileExists(cacheItem.filePath);
									if (needUpdate) {
										activity.cacheService.setItemDownloaded(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									dataSetChanged = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;
								// QUEUED items are sent to downloadFile again when CachePolicy
								// reports storage as writable and the item is a non-live stream.
								if (queueDownload && (currentState == CacheItem.CacheState.QUEUED)) {
									//
									// Queue the download
									//
									if (item.isStreamable() && !item.source.isLive()) {
										activity.cacheService.downloadFile(item.url);
									}
								}
								else if (((currentState == CacheItem.CacheState.PLAYING) ||
										(currentState == CacheItem.CacheState.STREAMING)) && (!playbackLoaded || !isCurrent)) {
									//
									// The item is not the current track, so it is no longer playing or streaming
									//
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									dataSetChanged = true;
								}
							}
							if (playbackLoaded && isCurrent) {
								CacheItem.CacheState currentState;
								// The current item's state comes from the service: streaming or
								// local playback, or paused. In any other state it is skipped, so
								// its entry keeps its state.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										currentState = CacheItem.CacheState.STREAMING;
									}
									else {
										currentState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									currentState = CacheItem.CacheState.PAUSED;
								}
								else {
									//
									// Not currently playing - don't interfere with any
									// other state
									//
									continue;
								}
								activity.cacheService.setItemState(url, currentState);
								dataSetChanged = true;
							}
						}
					}
				}
				else {
					int itemCount = activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < itemCount) && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (retainCacheFiles && activity.cacheFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (retainCacheFiles && activity.cacheFileExists(cacheItem.filePath)) {
										activity.cacheService.setItemDownloaded(url, true);
									}
									else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								dataSetChanged = true;
							}
						}
					}
				}
			}
			return dataSetChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean dataSetChanged) {
			// onPostExecute runs on the UI thread, and rows are redrawn only when a change was
			// made and the task was not cancelled.
			if (!isCancelled() && dataSetChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Also needs a bound cache service besides a non-empty path, so with no service every cache
	 * file counts as missing.
	 */
	private boolean cacheFileExists(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0)
				&& new File(path).exists();
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current
	 * track and playback state where the lists correspond.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				// Playlist.ensureInitialized() runs first on every call. When the service holds
				// another copy of the new list, the service's current track is carried into it.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newList)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only if its item there is the track the
					// service reports as current. Otherwise that track is looked up in the new
					// list by item, then by URL.
					if ((serviceIndex == -1) || !AudioItem.isSameTrack(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						//
						// Search for the service's current track in the new list
						//
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = newList.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = newList.indexOfUri(currentItem.url);
							}
						}
						else {
							serviceIndex = -1;
						}
					}
					// A track that is not found gives -1, which leaves the new list's current
					// index unchanged.
					if (newList.isValidIndex(serviceIndex)) {
						newList.setCurrentIndex(serviceIndex);
					}
				}
				// The new list also takes on the service's playback state before it is handed to
				// the service.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.sellerex.hakiba.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: saved preference, then playlist, then service, then OFF. Because
	 * loadSavedRepeatMode falls back to the OFF name, the preference always decides whenever
	 * getPrefs returns non-null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = RepeatMode.OFF;
		RepeatMode savedRepeatMode = loadSavedRepeatMode();
		if (savedRepeatMode != null) {
			repeatMode = savedRepeatMode;
		}
		else if (playlist != null) {
			repeatMode = playlist.repeatMode;
		}
		else if (audioService != null) {
			repeatMode = audioService.getRepeatMode();
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		ShuffleMode savedPlaylistMode = loadSavedShuffleMode();
		if (savedPlaylistMode != null) {
			shuffleMode = savedPlaylistMode;
		}
		else if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
		}
		else if (audioService != null) {
			shuffleMode = audioService.getShuffleMode();
		}
		return shuffleMode;
	}

	/**
	 * A stored name that is not a RepeatMode makes valueOf throw. The shuffle loader below has the
	 * same rule for ShuffleMode.
	 */
	private RepeatMode loadSavedRepeatMode() {
		RepeatMode savedRepeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultRepeatMode = RepeatMode.OFF.name();
			String repeatModeString = prefs.getString("REPEAT_MODE", defaultRepeatMode);
			savedRepeatMode = RepeatMode.valueOf(repeatModeString);
		}
		return savedRepeatMode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode savedShuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultPlaylistMode = ShuffleMode.SEQUENTIAL.name();
			String shuffleModeString = prefs.getString("PLAYLIST_MODE", defaultPlaylistMode);
			savedShuffleMode = ShuffleMode.valueOf(shuffleModeString);
		}
		return savedShuffleMode;
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state keeps the last title
		// asked for.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView!= null) {
			titleView.setText(title);
		}
	}

	private void stopBlinking() {
		// Acts only once the time view has been found. The blink may have left the view hidden, so
		// it is forced visible.
		if ((blinkTask != null) && (currentTimeView != null)) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayerUi() {
		// Finds the seek bar on each call. With the service on this list, it sets the maximum to
		// the duration, sets position and times, starts the one-second poll while playing and
		// installs the seek listener; otherwise it disables and zeroes everything and shows
		// no-track.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			//
			// Initialize seek bar and time display
			//
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when nothing meaningful is showing, so text set
					// by broadcasts is kept.
					if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					final int position = audioService.getPosition();
					String position_html;
					if (position != -1) {
						seekBar.setProgress(position);
						position_html = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						position_html = "0:00";
					}
					setCurrentTime(position_html);
					String duration_html;
					final int duration = audioService.getDuration();
					if (duration != -1) {
						duration_html = TimeFormat.format(duration);
					}
					else {
						duration_html = "0:00";
					}
					setTotalTime(duration_html);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek, and only while the service still plays
								// this list. The time label follows the thumb either way.
								if (fromUser && (audioService != null)) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormat.format(progress));
								}
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this list; otherwise play shows.
		boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int tintColor;
			// SHUFFLE keeps the current drawable and tints it with the accent. Every other mode
			// resets to the shuffle icon tinted with iconColor.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = iconColor;
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					tintColor = accentColor;
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		int tintColor;
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one icon. The final tint is the accent for
			// ONE_TRACK and ALL_TRACKS, and iconColor for OFF.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = iconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					tintColor = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		// The mode is set on both lists. Turning shuffle on reshuffles the local list, and also
		// the service's list unless isEquivalent holds against ours.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			//
			// Shuffle the service playlist unless it already has the same order as ours
			//
			if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isEquivalent(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the preference synchronously, so the mode getters called right
				// after read the new value. A toast appears only for non-empty text, and the menu
				// paths pass null.
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// Repeat goes to the service through its setter but to the playlist through the field.
		// Both are set before the preference is stored.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	//
	// Load playlist.  The PlaylistManager reports when it can't be loaded.
	//
	private void loadPlaylist(long ageLimit) {
		// Asks the manager to load the JSON playlist file with ageLimit in milliseconds. The
		// outcome arrives through PlaylistManagerReceiver as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.sellerex.hakiba.Audio153488.PlaylistManager.action.LOAD",
				null, this, Audio153488_PlaylistManager.class);
		intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME",
				"Audio153488_playlist.json");
		intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.sellerex.hakiba.Audio153488.PlaylistManager.action.SAVE",
				null, this, Audio153488_PlaylistManager.class);
		intent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME",
				"Audio153488_playlist.json");
		// The playlist is placed in the manager's static current-playlist slot before the SAVE
		// intent is sent, so it is in place when the service starts.
		Audio153488_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent loadIntent = new Intent("com.sellerex.hakiba.Audio153488.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio153488_PlaylistManager.class);
		// A playlist built with only id, modes and owner goes into the manager's slot, and the
		// intent carries the resource arrays to expand from, with a request to save afterwards.
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio153488/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio153488_PlaylistManager.setCurrentPlaylist(expander.build());
		loadIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio153488_track_files);
		loadIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio153488_track_titles);
		loadIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio153488_track_descriptions);
		loadIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio153488_track_types);
		loadIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153488_playlist.json");
		loadIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call, with this activity as both listeners; later
		// calls only swap its playlist. The saved scroll position is restored either way.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio153488));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts when the service is stopped, or paused on a different list. A
				// service paused on this same list is left paused.
				if (!audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startPlayback) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isActive() || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			}
			else {
				// With nothing queued to play, the method returns before clearing startPlayback.
				return;
			}
			startPlayback = false;
		}
	}

	private void restoreListIndex() {
		// Uses the activity's own getPreferences file, separate from the shared file that holds
		// the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 from findFirstCompletelyVisibleItemPosition, when no row is fully visible, is
			// saved as 0.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item the request is deferred through progressWhenReady until
		// onCreateOptionsMenu runs.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			//
			// Start the animation once the menu item exists
			//
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	private void playTrack(int position) {
		// The local index is set first, then the item is taken from the adapter at the same
		// position. With no adapter, no item or no service, nothing is sent.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			PlaylistAdapter playListAdapter = (PlaylistAdapter)adapter;
			item = (AudioItem)playListAdapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				//
				// Make sure the service knows we got a new playlist before we start playing
				//
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", position);
				startService(playIntent);
				// titleView is dropped so setTrackTitle finds the view again.
				titleView = null;
				if (!serviceBound) {
					bindRequested = true;
					// If the connection was lost, binding again with the play intent lets the
					// connection callback refresh the UI. When still bound, the UI is refreshed
					// directly.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23, writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
		// Stores the pending action, then asks the user before opening the system write-settings
		// screen for this package. The answer returns to onActivityResult under
		// PERMISSION_REQUEST_WRITE_SETTINGS, and a decline clears the pending state.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.sellerex.hakiba"));
								startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// The request code is the action's MENU_CONTEXT value, mapped here to its RingtoneManager
		// type. The pending fields are cleared afterwards in every case.
		switch (requestCode) {
			case MENU_CONTEXT_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_CONTEXT_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_CONTEXT_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				// The write-settings screen gives no grant result, so access is checked again
				// directly before the storage step.
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					//
					// Could not get required permission to write settings.
					//
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void checkStoragePermissionAndSet(int requestCode, int trackIndex) {
		// Storage step: without WRITE_EXTERNAL_STORAGE it explains first when the platform says a
		// rationale is due, then requests the permission with the action as the code. With the
		// permission, it starts the sound job and clears the pending state.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio153488.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			int soundType;
			switch (requestCode) {
				case MENU_CONTEXT_RINGTONE:
					soundType = RingtoneManager.TYPE_RINGTONE;
					startSetRingtone(trackIndex, soundType);
					break;
				case MENU_CONTEXT_NOTIFICATION:
					soundType = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtone(trackIndex, soundType);
					break;
				case MENU_CONTEXT_ALARM:
					soundType = RingtoneManager.TYPE_ALARM;
					startSetRingtone(trackIndex, soundType);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void startSetRingtone(int position, int ringtoneType) {
		//
		// Set ringtone, notification, or alarm for the track
		//
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position)? playlist.getItem(position) : null;
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						// A device without a phone radio can still set notification and alarm
						// sounds, but not a ringtone.
						boolean isWiFi = !hasPhoneRadio();
						if (isWiFi && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							//
							// The device has no phone radio
							//
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sellerex.hakiba.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.sellerex.hakiba.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.sellerex.hakiba.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				//
				// No playlist, so nothing to do.
				//
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			//
			// No external storage, so nothing to do.
			//
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio, so the ringtone item stays
		// available.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private static String getAnalyticsEventName() {
		String eventName = "Audio";
		// Returns "audio_event".
		return eventName.toLowerCase() + "_event";
	}

	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// The first call creates the toast, and later calls reuse it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String url) {
		// False for null and for the URL that last failed. After one failed fetch, that stream
		// shows empty info without fetching until a successful fetch of any stream clears
		// lastBadHtml.
		return ((url != null) && !url.equals(lastBadHtml));
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener that switches on which button was pressed. Dismissing
		// by back or by touching outside goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(Audio153488.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is set, a local playlist exists, and isSameAs matches it
		// against the service's list. Most transport and broadcast handlers depend on this check.
		return (audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}
}
