/*
 * Shows a playlist of audio tracks with a playback panel. Playback runs through a bound
 * AudioService and downloads through a bound AudioCacheService. Playlist loading, expanding and
 * saving go through Audio153519_PlaylistManager, whose results come back as local broadcasts. The
 * activity and the service can share one Playlist object, and most panel decisions depend on
 * isPlayingThisPlaylist, which compares the local playlist with the service's. onStart binds both
 * services and registers the receivers; onStop saves, cancels the cache sync, unbinds and
 * unregisters. Track info starts with a context-menu choice that opens a progress dialog;
 * preparing it starts a fetch task, and the fetch result opens the info dialog.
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
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Receives clicks from the panel buttons through onClick, and row taps and row context menus from
 * PlaylistAdapter through onItemClick and onCreateItemContextMenu. refreshPlaylistView builds the
 * adapter and passes this activity for three of its arguments.
 */
public class Audio153519 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	// Static variables
	private static boolean defaultEnabled = true;
	
	/**
	 * One static checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
	 * null because it is missing until the first connection.
	 */
	private AudioService audioService; // for binding
	/**
	 * True from the bindService call in onStart or playTrack until onStop, so onStart starts no
	 * second bind while the first is still pending. onStop unbinds when either this flag or
	 * serviceBound is set.
	 */
	private boolean serviceBinding; // service binding started
	/**
	 * Set on connect and cleared on disconnect and in onStop. playTrack binds again when it is
	 * false.
	 */
	private boolean serviceBound; // service is bound
	
	/**
	 * Non-null only between the cache connection's onServiceConnected and onStop. When it is null,
	 * callers fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService; // for binding
	private boolean cacheServiceBound; // service is bound
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Started each time the cache service connects and cancelled in onStop, so its background loop
	 * stops reading the playlist once the activity stops.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private int globalSwatchColor;
	
	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill its fields
	 * and onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/* package */int trackInfoScrollY;
	/* package */String infoTitle;
	/* package */String infoAlbum;
	/* package */String infoArtist;
	/* package */String infoYear;
	/* package */String infoShoutcast;
	/* package */String infoDescription;
	/* package */AudioItem contextItem;
	/* package */TrackInfoTask infoTask;
	/* package */volatile String lastUrl;
	
	/**
	 * True when the playlist comes from the playlist manager by load or expand, not straight from
	 * the resource arrays. It turns on saving in onStop and reloading in onRestart, and it is
	 * saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays once both the playlist and the audio service are ready; it is
	 * cleared after that single use.
	 */
	private boolean playFirstOnConnect;
	private boolean retainingInstance;
	
	// Views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item. It is null before the menu exists or when the refresh item
	 * was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu. onCreate sets it from playlistExpandable.
	 */
	private boolean refreshNeeded;
	
	/* package */boolean showingTrackInfo;
	
	private Playlist playlist;
	private CacheEventListener loadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Resource id of the app label, looked up once in onCreate; -1 means not yet looked up. The
	 * label is the fallback share text.
	 */
	int appLabelId = -1;
	
	/**
	 * Sound type being applied (1 ringtone, 2 notification, 3 alarm) and the row it applies to.
	 * Both are held across the write-settings and storage-permission prompts; -1 in both means
	 * nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One toast is reused, so quick taps on the mode buttons replace its text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	
	/**
	 * The active color tints play, pause, previous, next, the time labels and an enabled mode
	 * indicator. The inactive color tints a disabled indicator. applyToolbarColors replaces both
	 * defaults.
	 */
	private int globalActiveColor = 0xdfffffff;
	private int globalInactiveColor = 0xdfffffff;
	
	/**
	 * Feature switches. The first four decide which entries the row context menu offers;
	 * shareMenuEnabled decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * The visibility the blink runnable applies next; each run flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Last text put into the track title view. It is kept even when the view is missing so it can
	 * be saved, and it is compared with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String trackTitle;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there. It opens
	 * the info dialog and reports fetch errors.
	 */
	private final Handler handler = new Handler();
	
	private int lastRotation = -1;
	
	/**
	 * Row to play once the service and the playlist are ready, taken from the launching intent's
	 * AutoPlayTrack extra; -1 means none. It takes precedence over playFirstOnConnect and is
	 * cleared after use.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * On connect, takes the service from the binder, refreshes the panel, then reconciles
	 * playlists. If the service holds a non-empty playlist that isSameAs the local one, the
	 * activity adopts the service's instance. If the service's playlist is null or empty, the
	 * service gets the local one. If it holds a different playlist, neither side changes. Any
	 * pending auto-play row then starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder is cast to LocalBinder and its reference read; the checks below test
			// audioService for null before using it.
			audioService = (AudioService)((LocalBinder)serviceBinder).serviceReference.get();
			serviceBound = true;
			
			// Runs before the playlist handoff, so the panel first reflects whether the service
			// was already playing this playlist.
			refreshPlayerUi();
			isProgressLoggingEnabled();
			
			// A paused session of this playlist restarts the blinking elapsed time when the screen
			// comes back.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking(Audio153519.this);
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The service already has this playlist, so use its copy.
					if (playlist.isSameAs(servicePlaylist))
					{
						// From here the activity and the service work on one object, so index and
						// state changes made by either one are seen by both.
						playlist = servicePlaylist;
						
						// Every handoff in this file resets startIndex to 0.
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoPlayEnabled());
						isAutoPlayEnabled();
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist or an empty one, so the local playlist becomes
					// the service's.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();
				
				// The intent's row wins over playFirstOnConnect. Both are cleared, so auto-play
				// happens at most once here.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			// Redraws the mode indicators after the handoff so they match getShuffleMode and
			// getRepeatMode.
			updateModeIcons(Audio153519.this);
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * On connect, names the cache file with setCurrentFile and passes the activity-specific file
	 * name to mergeAndDelete. Only then does it start a CacheSyncTask, because the task needs
	 * cacheService set. On disconnect, the bound flag and loadTask are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			cacheService = (AudioCacheService)((LocalBinder)serviceBinder).serviceReference.get();
			cacheServiceBound = true;
			
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio153519_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio153519.this;
			cacheSyncTask.execute();
			isAutoPlayEnabled();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			loadTask = null;
			isAutoPlayEnabled();
		}
	};
	/**
	 * Each run flips the elapsed-time label between visible and invisible, which makes a paused
	 * position blink. stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = ! blinkVisible; // toggle
				}
			}
		});
	
	/**
	 * Copies the service position into the seek bar and the elapsed time. It re-posts itself a
	 * second later only while the service is playing, so the loop ends by itself on pause or stop.
	 * A position of -1 shows "0:00", and a SeekBar clamps the -1 progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(formatTime(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isProgressLoggingEnabled();
			}
		}
	};
	
	static boolean shouldRefreshOnPlaying()
	{
		return true;
	}
	
	static boolean isProgressLoggingEnabled()
	{
		return false;
	}
	
	static boolean isNowPlayingLoggingEnabled()
	{
		return true;
	}
	
	static boolean isAutoPlayEnabled()
	{
		return false;
	}
	
	static String formatTime(int position)
	{
		return TimeFormat.format(position);
	}
	
	// Fills the track info fields for a stream, using the Shoutcast status if there is one.
	static void fillStreamInfo(Audio153519 audio, AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// Only a non-null info that is not the shared ShoutcastInfo.empty() instance counts as
		// status data; the comparison is by identity.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			// The stream description, when there is one, goes under the title after a blank line.
			// For example, title "Radio" and description "Jazz" give "Radio", two line separators,
			// then "Jazz".
			audio.infoTitle = info.getDescription().length() > 0 ? item.title + separator + separator + info.getDescription() : item.title;
			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners and bitrate, each taken from a string resource with its number filled in.
			shoutcastText = new StringBuilder()
					.append(audio.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			audio.infoTitle = item.title;
			shoutcastText = "";
		}
		audio.infoShoutcast = shoutcastText;
		// A stream has no artist, album or year, so these are emptied; onPrepareDialog hides every
		// row whose text is empty.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoDescription = item.description;
	}
	
	/**
	 * Every path counts as unavailable when no cache service is bound. A null or empty path, or a
	 * file that does not exist, also counts as unavailable.
	 */
	static boolean isCachedFileAvailable(Audio153519 audio, String path)
	{
		return audio.cacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}
	
	/**
	 * Static entry point that forwards to showTrackInfoDialog.
	 */
	static void showStreamInfo(Audio153519 audio, AudioItem item, ShoutcastInfo info)
	{
		audio.showTrackInfoDialog(item, info);
	}
	
	// The fetch has ended: forgets the task and its item, as showTrackInfoDialog does.
	static void resetTrackInfoState(Audio153519 audio)
	{
		audio.infoTask = null;
		audio.contextItem = null;
	}
	
	// The fields are new: the dialog shows them from the top, as showTrackInfoDialog does.
	static void updateTrackInfoFields(Audio153519 audio)
	{
		audio.trackInfoScrollY = 0;
	}
	
	// The info dialog is made anew, so that showDialog prepares it with the new fields.
	static void prepareTrackInfoDialog(Audio153519 audio)
	{
		// Dialog 2 is the track info dialog built in onCreateDialog.
		audio.removeDialog(2);
	}
	
	// Brings the service playlist in line with a newly loaded playlist.
	static void syncServicePlaylist(Audio153519 audio, Playlist playlist)
	{
		// When the service's playlist matches the current local one, only the playback state is
		// copied. Otherwise the new playlist is handed over only if it isSameAs the service's. The
		// current row then comes from the service's own index when that still points at the
		// service's current item; if not, it is found in the new playlist by item and then by URL.
		// Example: the service plays URL U at index 3 of its old list and the new list has U at 5,
		// so the index becomes 5.
		if (audio.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(audio.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
					{
						// The service is on another playlist, so it is left alone and not given
						// this one.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audio.audioService.getCurrentItem()))
					{
						AudioItem item = audio.audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist.indexOf(item);
							if (index == -1)
							{
								index = playlist.indexOfUri(item.url);
							}
						}
						else
						{
							// With no current item there is no row to mark; isValidIndex then
							// rejects the -1.
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// Copied so the new playlist carries the service's playing, paused or stopped
				// state.
				playlist.playbackState = audio.audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist; the service then just receives the
			// new one.
			audio.audioService.setPlaylist(playlist);
			audio.audioService.startIndex = 0;
		}
	}
	
	/**
	 * The seek bar is looked up again when missing, because onStop clears the cached reference.
	 */
	static void resetProgress(Audio153519 audio)
	{
		if (audio.seekBar == null)
		{
			audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null)
		{
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTimeText("0:00");
	}
	
	static void startBlinking(Audio153519 audio)
	{
		if (audio.blinker != null)
		{
			audio.blinker.start();
		}
	}
	
	/**
	 * Redraws both mode indicators from the effective shuffle and repeat modes.
	 */
	static void updateModeIcons(Audio153519 audio)
	{
		audio.updateShuffleIcon(audio.getShuffleMode());
		audio.updateRepeatIcon(audio.getRepeatMode());
	}
	
	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its label for error toasts. Any other type throws
	 * IllegalArgumentException; the callers in this file pass only the three handled types.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}
	
	/**
	 * The title is stored before the view lookup, so onSaveInstanceState keeps it even when the
	 * view is not found.
	 */
	private void setTrackTitle(String title)
	{
		this.trackTitle = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio153519_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Builds a playlist from a builder given only the id, the modes and the owner name, and stores
	 * it as the manager's current playlist. It then starts an EXPAND request naming the resource
	 * arrays for files, titles, descriptions and track types, plus the JSON file to save into. The
	 * result returns as PLAYLIST_EXPANDED or ERROR, and the receiver stops the refresh animation
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.sellerex.hakiba.Audio153519.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio153519_PlaylistManager.class);
		
		Playlist.PlaylistBuilder stub = new Playlist.PlaylistBuilder(this);
		// Same id as the playlist onCreate builds from the resources.
		stub.id = "Audio153519/playlist_4";
		stub.expandMode = Playlist.ExpandMode.AUTOMATIC;
		stub.shuffleMode = getShuffleMode();
		stub.repeatMode = getRepeatMode();
		stub.ownerName = getClass().getName();
		Audio153519_PlaylistManager.setCurrentPlaylist(stub.build());
		
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILES_RES_ID", R.array.Audio153519_track_files);
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio153519_track_titles);
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio153519_track_descriptions);
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio153519_track_types);
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153519_playlist.json");
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(serviceIntent);
		
		startRefreshAnimation();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Starts a LOAD request for the saved JSON file with the given maximum age. The answer arrives
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver fall back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.sellerex.hakiba.Audio153519.PlaylistManager.action.LOAD", null, this, Audio153519_PlaylistManager.class);
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153519_playlist.json");
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(serviceIntent);
	}
	
	/**
	 * Clears the fetch state at once, then posts the UI work to the handler. The posted work
	 * removes progress dialog 3, fills the fields, resets the scroll, sets showingTrackInfo and
	 * shows dialog 2, whose onPrepareDialog copies the fields into its views. Removing dialog 3
	 * dismisses the progress dialog before the result appears.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		infoTask = null;
		contextItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillStreamInfo(Audio153519.this, item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentUrl(item.url);
				}
			});
		}
	}
	
	/**
	 * A null URL never counts as different; when lastUrl is null, any non-null URL does.
	 */
	private boolean isDifferentUrl(String url)
	{
		return url != null && !url.equals(lastUrl);
	}
	
	// Sets where it will be used and saves it into the prefs file and playlist.
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// The local playlist is reshuffled each time SHUFFLE is set.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is shuffled on its own only when there is no local playlist,
			// or when isEquivalent reports that it differs from the local one.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isEquivalent(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		// Saved under PLAYLIST_MODE in getPrefs; commit writes the file before returning.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * SEQUENTIAL restores the shuffle icon with the inactive tint. SHUFFLE keeps the icon and uses
	 * the active tint. Any other value falls back to the inactive style and returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = globalInactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = globalActiveColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(globalInactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// Sets where it will be used and saves it into the prefs file and playlist.
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// Unlike shuffle, repeat goes to the service through setRepeatMode rather than into its
		// playlist. It is saved under REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; only
	 * OFF and unknown values end with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = globalInactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = globalActiveColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					
					// Tint the icon now
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = globalActiveColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(globalInactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Returns null only when no preferences object is available; otherwise it returns the stored
	 * name, defaulting to SEQUENTIAL. Enum valueOf throws IllegalArgumentException for a stored
	 * name that is not a constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return mode;
	}
	
	/**
	 * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
	 * when getSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Same rules as getSavedShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return mode;
	}
	
	/**
	 * As with shuffle, the fallback chain applies only when no preferences object exists.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/* package */void refreshPlaylistView()
	{
		// Creates the adapter on first use and otherwise swaps in the current playlist, then
		// restores the saved scroll. With a service and a playlist present, it plays the pending
		// autoPlayTrack row, or row 0 when playFirstOnConnect is set. It plays only if the service
		// is inactive or paused on a different playlist, so it leaves active playback alone. The
		// pending request is cleared whether or not it played.
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio153519);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListScroll();
		
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// Example: the service is playing another playlist, so isActive is true and
				// isPaused false; nothing plays and autoPlayTrack is still reset to -1.
				if (!audioService.isActive() || (audioService.isPaused() && !same))
				{
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstOnConnect)
				{
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (!audioService.isActive() || (audioService.isPaused() && !same))
				{
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}
	
	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(s);
		}
	}
	
	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(s);
		}
	}
	
	/* package */void refreshPlayerUi()
	{
		// Looks the seek bar up on every call, since onStop clears it. The panel is live only
		// while the service plays this playlist: the seek range, elapsed time and total time come
		// from the service. The title is replaced from the service only when none is shown or it
		// is the no_track placeholder, and the progress loop starts while playing. Otherwise the
		// panel is disabled and reset to "0:00" with the placeholder title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int endPos = audioService.getDuration();
					seekBar.setMax(endPos);
					
					// playTrack clears trackTitleView, which forces the service's title in after a
					// new track is chosen.
					if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					
					String timeText;
					int currentPos = audioService.getPosition();
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						timeText = TimeFormat.format(currentPos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					
					int duration = audioService.getDuration();
					// A duration of -1 is shown as "0:00".
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Only user drags seek, and only while this playlist is the service's;
				// programmatic setProgress calls arrive with fromTouch false.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
						{
							if (fromTouch)
							{
								if (audioService != null)
								{
									if (isPlayingThisPlaylist())
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(formatTime(progress));
								}
							}
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				stopBlinking();
				
				// The rows are redrawn to match the idle panel.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * The timer is stopped only when the elapsed-time view has been found. The label is then
	 * forced visible because the last blink may have hidden it.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * False when either the service or the local playlist is missing. The panel, the seek listener
	 * and the service broadcast receiver all depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * When both buttons are found, only one is visible. The playing flag counts only while the
	 * service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than in the
	 * intent, and it is set before the SAVE request starts.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.sellerex.hakiba.Audio153519.PlaylistManager.action.SAVE", null, this, Audio153519_PlaylistManager.class);
		serviceIntent.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153519_playlist.json");
		Audio153519_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * Wires the panel, restores saved state, then picks the playlist source. If the manager is not
	 * already loading or expanding, an expandable playlist is loaded from its saved file, and a
	 * fixed one is built straight from the resource arrays and shown. If the manager is busy, its
	 * pending broadcast delivers the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio153519_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null)
		{
			shuffleMode.setOnClickListener(this);
		}
		ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatMode != null)
		{
			repeatMode.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so adapter changes do not make the
		// RecyclerView re-measure itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appLabelId == -1)
		{
			appLabelId = AppLabels.getLabelResId(this);
		}
		
		// True if track info was showing or being fetched before the restart
		boolean trackInfoRequested;
		// A restored contextItem means a fetch was interrupted, so it counts as a track-info
		// request, as a showing dialog does.
		if (savedInstanceState != null)
		{
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastUrl = savedInstanceState.getString("LastBad7Html");
			contextItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (contextItem != null)
			{
				trackInfoRequested = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null)
			{
				setTrackTitle(trackTitle);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			// Row to auto-play, or -1 when the launcher did not ask for one.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstOnConnect = false;
		
		// When the manager is already working for an earlier instance, no new request starts; that
		// request's broadcast delivers the playlist.
		if (!Audio153519_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio153519_track_types, R.array.Audio153519_track_files);
			
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 86400000 ms is 24 hours; when track info was showing or being fetched, 0 is
				// passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else
			{
				// A fixed playlist is built synchronously from the four resource arrays with the
				// saved modes and is shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio153519/playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio153519_track_files, R.array.Audio153519_track_titles, R.array.Audio153519_track_descriptions, R.array.Audio153519_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; after recreation the restored values stand.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio153519_track_types, R.array.Audio153519_track_files);
			}
			// An expansion still running from before shows the refresh animation again.
			if (Audio153519_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		
		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdBannerLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColors take the active color from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdBannerLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Request codes 1 to 3 are the sound types passed by applySoundWithPermission. On a grant, the
	 * sound is applied to pendingItemIndex with the matching RingtoneManager type; a denial shows
	 * nothing. The pending fields are cleared for every request code, including codes passed on to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * True only when the external storage state is MEDIA_MOUNTED, which means readable and
	 * writable.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = android.os.Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone; only a device reporting PHONE_TYPE_NONE
	 * cannot take a ringtone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Writing system settings needs a user grant only from API 23; earlier versions always allow
	 * it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Play hands the local playlist to the service and asks it to play the current row, or row 0
	 * without a playlist. Pause and stop go straight to the service. Previous and next move the
	 * service when it is on this playlist; otherwise they only move the local cursor and redraw
	 * the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent serviceIntent;
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// The playlist is handed over before the play intent, so the track index
						// refers to this playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						serviceIntent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						
						String eventName = getAnalyticsEvent();
						String viewName = getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio153519");
					}
					return;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					return;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						
						return;
					}
					
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(serviceIntent);
						
						return;
					}
					
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					break;
				}
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						mode = Playlist.ShuffleMode.SHUFFLE;
					}
					else
					{
						mode = Playlist.ShuffleMode.SEQUENTIAL;
					}
					String text;
					if (mode == Playlist.ShuffleMode.SHUFFLE)
					{
						text = getString(R.string.audio_shuffle_is_on);
					}
					else
					{
						text = getString(R.string.audio_shuffle_is_off);
					}
					setShuffleMode(mode, text);
					break;
				}
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
						{
							break;
						}
					}
					
					break;
				}
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Negative positions, such as -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		
		String eventName = getAnalyticsEvent();
		String viewName = getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio153519");
	}
	
	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected reads both back. Info and play are always offered. Download entries
	 * appear only for streamable items that are not live. Pause, stop and back-to-start appear
	 * only when the service holds this playlist and the row is accessible. Sound and share entries
	 * follow the feature switches.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				if (item.isStreamable() && !item.source.isLive())
				{
					// A downloaded track offers its removal and no download; with no cache service bound all show.
					boolean downloaded = cacheService != null && cacheService.isCached(item.url);
					if (!downloaded)
					{
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					if (downloaded || cacheService == null)
					{
						menu.add(19, position, 0, R.string.audio_context_menu_remove_download);
					}
				}
				if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isAccessible(position))
				{
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_back_to_start);
				}
			}
			else
			{
				// When there is no item at a valid index, only the header changes; the sound and
				// share entries below are still added.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// A ringtone needs telephony, so this entry is left out on devices without a phone.
			if (ringtoneEnabled && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Builds "Title (Artist, Album, AlbumArtist)", leaving out empty parts. For example, title
	 * "A", album "B" and no artist give "A (B)". The URL is appended for remote items. With no
	 * title, only the URL is used. A null item gives "".
	 */
	private String buildListeningText(AudioItem item)
	{
		// Title with artist and album info, followed by the URL if it can be shared.
		String title = "";
		// Example: title "A", artist "X", no album and album artist "Z" give "A (X, Z)".
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				title = item.title;
				
				String artist = item.artist;
				String album = item.album;
				String albumArtist = item.albumArtist;
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				
				if (hasArtist || hasAlbum || hasAlbumArtist)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						
						if (hasAlbumArtist)
						{
							title += ", " + albumArtist;
						}
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasAlbumArtist)
							{
								title += ", " + albumArtist;
							}
						}
						else
						{
							if (hasAlbumArtist)
							{
								title += albumArtist;
							}
						}
					}
					title += ")";
				}
				
				// The URL is added only when the item reports itself shareable. An item without a
				// title uses its URL whether or not it is shareable.
				if (item.isShareable())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					title = item.url;
				}
			}
		}
		// The text is wrapped in the listening_to string. An empty result tells the caller to use
		// the app label instead.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
	
	/**
	 * The item id is the row position set by onCreateItemContextMenu, and the group id picks the
	 * action. An id of -1 or an unknown group goes to the superclass, and every handled group
	 * returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem mi)
	{
		int requestCode = mi.getItemId();
		if (requestCode != -1)
		{
			switch (mi.getGroupId())
			{
				case 6:
				{
					// The row becomes contextItem and progress dialog 3 opens; its onPrepareDialog
					// starts the fetch for that item.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(requestCode);
						if (item != null)
						{
							contextItem = item;
							showDialog(3);
						}
					}
					break;
				}
				case 1:
				{
					if (ringtoneEnabled)
					{
						// Setting a sound first needs the write-settings grant, then the storage
						// permission checked in applySoundWithPermission. Without the grant, the
						// user is asked to open the system screen.
						if (canWriteSettings())
						{
							applySoundWithPermission(1, requestCode);
						}
						else
						{
							promptWriteSettings(1, requestCode);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							applySoundWithPermission(2, requestCode);
						}
						else
						{
							promptWriteSettings(2, requestCode);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							applySoundWithPermission(3, requestCode);
						}
						else
						{
							promptWriteSettings(3, requestCode);
						}
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(requestCode);
							if (item != null)
							{
								String text = buildListeningText(item);
								// An item with no usable title or URL gives empty text, which is
								// replaced by the app label.
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 11:
				{
					// Download the track, then play it
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(requestCode);
						if (item != null && item.isStreamable() && !item.source.isLive())
						{
							// The play request names the row, the playlist id and the manager
							// prefix, and the title when there is one. It also carries a
							// PendingIntent that reloads the playlist file, and it is packed into
							// a PendingIntent handed over with the download. PendingIntents with
							// the same request code and equal intents are one token, so each call
							// takes fresh codes from UniqueIds.next; otherwise one download's play
							// request could replace another's.
							int callerId = UniqueIds.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.sellerex.hakiba.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", requestCode);
							playIntent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_MANAGER_PREFIX", Audio153519_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.sellerex.hakiba.extra.TITLE", title);
							}
							Intent loadIntent = Audio153519_PlaylistManager.createLoadIntent(this, "Audio153519_playlist.json");
							playIntent.putExtra("com.sellerex.hakiba.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
							PendingIntent playOperation = PendingIntent.getService(this, callerId, playIntent, 0);
							if (playOperation != null)
							{
								// A bound cache service takes the download call directly.
								// Otherwise a DOWNLOAD intent carries the URL, the auto-play flag
								// and the play request.
								if (cacheService != null)
								{
									cacheService.download(item.url, false, true, playOperation);
								}
								else
								{
									Intent cacheServiceIntent = new Intent("com.sellerex.hakiba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.sellerex.hakiba.extra.FROM_URI", item.url);
									cacheServiceIntent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY", true);
									cacheServiceIntent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY_INTENT", playOperation);
									startService(cacheServiceIntent);
								}
								
								String eventName = getAnalyticsEvent();
								String viewName = getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio153519");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(requestCode);
						if (item != null && item.isStreamable() && !item.source.isLive())
						{
							// Same split as the download-and-play case, without auto-play.
							if (cacheService == null)
							{
								Intent cacheServiceIntent = new Intent("com.sellerex.hakiba.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.sellerex.hakiba.extra.FROM_URI", item.url);
								cacheServiceIntent.putExtra("com.sellerex.hakiba.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
							else
							{
								cacheService.downloadFile(item.url);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; without it this choice does
					// nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem item = playlist.getItem(requestCode);
						if (item != null)
						{
							cacheService.cancelDownload(item.url);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					playTrack(requestCode);
					
					String eventName = getAnalyticsEvent();
					String viewName = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio153519");
					break;
				}
				case 16:
				{
					// Acts only when the row belongs to the playlist the service holds; auto-play
					// is turned off before the pause request.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isAccessible(requestCode))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isAccessible(requestCode))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}
				case 18:
				{
					// When the service holds this playlist, playback seeks to 0 and the row's
					// stored progress is reset. Otherwise only the stored progress is reset, which
					// needs the cache service. The rows are redrawn only when one of these
					// happened.
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isAccessible(requestCode))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(requestCode), 0);
							}
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(requestCode), 0);
							changed = true;
						}
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(requestCode);
						if (item != null)
						{
							// Without a bound cache service, the delete goes as a DELETE intent;
							// with one, deleteCached is called directly.
							if (cacheService == null)
							{
								Intent cacheServiceIntent = new Intent("com.sellerex.hakiba.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.sellerex.hakiba.extra.FROM_URI", item.url);
								startService(cacheServiceIntent);
							}
							else
							{
								cacheService.deleteCached(item.url);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(mi);
				}
			}
			return true;
		}
		return super.onContextItemSelected(mi);
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * Binds both services once per start; serviceBinding stops a second bind while the first
	 * connection is pending. The three receivers are registered with the local broadcast manager
	 * only when not already present, and onStop unregisters them. The final refresh uses whatever
	 * service reference is held; the connection callback refreshes the panel again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent audioIntent = new Intent("com.sellerex.hakiba.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is sent with the start request here and with the play requests in
			// onClick and the download-and-play menu action.
			audioIntent.putExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sellerex.hakiba.broadcast.STATE_CHANGED");
			filter.addAction("com.sellerex.hakiba.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sellerex.hakiba.broadcast.POSITION_CHANGED");
			filter.addAction("com.sellerex.hakiba.broadcast.TRACK_CHANGED");
			filter.addAction("com.sellerex.hakiba.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sellerex.hakiba.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sellerex.hakiba.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		refreshPlayerUi();
	}
	
	/**
	 * The list position is saved on every pause so refreshPlaylistView can restore it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveListScroll();
		
		retainingInstance = false;
	}
	
	/**
	 * For expandable playlists, the manager's saved status decides the reload on return. EXPANDED
	 * expands again, SAVED loads the saved file with a 24-hour maximum age, and any other status
	 * leaves the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdBannerLoader.refresh();
			PlaylistStatus status = Audio153519_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L); // 24 hours
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The dialog's scroll is read from its live view only while it is showing; otherwise no value
	 * is written and the restore defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (contextItem != null)
		{
			outState.putParcelable("GettingTrackInfo", contextItem);
		}
		// Saved even when null.
		outState.putString("LastBad7Html", lastUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", trackTitle);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds both services, unregisters the receivers and stops the
	 * refresh animation. cacheService is nulled here, but audioService is kept until onDestroy.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable &&
			Audio153519_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cleared so the next lookups find the views afresh.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Cancels any fetch and drops the item and service references before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		contextItem = null;
		audioService = null;
		stopBlinking();
		
		super.onDestroy();
	}
	
	/**
	 * Expands the refresh item's action view when the menu item exists.
	 */
	private void startRefreshAnimation()
	{
		boolean restart = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			restart = false;
		}
		// Remembered so the animation starts once the menu item exists
		startProgressWhenReady = restart;
	}
	
	/**
	 * Collapses the action view and drops any pending start.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Records the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50; any other button or a cancel clears the
	 * pending request. The answer comes back in onActivityResult.
	 */
	private void promptWriteSettings(final int requestCode, final int itemIndex)
	{
		pendingRequestType = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent settingsPermissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsPermissionIntent.setData(Uri.parse("package:com.sellerex.hakiba"));
						startActivityForResult(settingsPermissionIntent, 50);
						break;
					}
					default:
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonClickListener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * The settings screen's result code is not used; the grant is checked again instead. When
	 * granted, the pending request goes through applySoundWithPermission, which still checks the
	 * storage permission; when not, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					// Retry the pending request now that the write settings permission was granted.
					if (pendingRequestType != -1 && pendingItemIndex != -1)
					{
						applySoundWithPermission(pendingRequestType, pendingItemIndex);
					}
				}
				else
				{
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Second gate after write settings. Without the storage permission, the request stays pending
	 * and a permission request goes out with the sound type as its code, after an explanation
	 * dialog when the system asks for one; onRequestPermissionsResult finishes it. With the
	 * permission, the sound is applied at once and the pending fields are cleared.
	 */
	private void applySoundWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestType = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio153519.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							}
							default:
							{
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonClickListener, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}
		
		switch (requestCode)
		{
			case 1:
			{
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}
	
	/**
	 * Moves the local cursor first, then takes the item from the adapter, so nothing plays when
	 * the adapter is missing or has no item at that position. The service gets this playlist with
	 * auto-play off, plus a play request for the row. trackTitleView is cleared so refreshPlayerUi
	 * takes the new title from the service. If the service is set but no longer bound, the play
	 * intent also binds it again, and the connection callback refreshes the panel.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.sellerex.hakiba.extra.TRACK_INDEX", position);
			
			startService(serviceIntent);
			
			trackTitleView = null;
			
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}
	
	/* package */void startSetRingtone(int position, int type)
	{
		// Applies a track as ringtone, notification or alarm sound by passing the item, the
		// playlist folder and the type to SetRingtoneService. A toast explains any refusal:
		// external storage not mounted, no playlist, an invalid row or missing item, a live
		// stream, or a ringtone asked for on a device without a phone.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (!item.source.isLive())
					{
						if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.sellerex.hakiba.SetRingtoneService.AUDIO_ITEM", (Parcelable)item);
							intent.putExtra("com.sellerex.hakiba.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.sellerex.hakiba.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Scrolls to the first fully visible row saved by saveListScroll, or to 0 when nothing was
	 * saved. These values live in the activity's own preferences, not in getPrefs.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as with an empty list; 0 is saved instead.
			if (index == -1)
			{
				index = 0; // reset
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					// The playback state name and the current row are saved next to the scroll
					// position.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// A file not named after this activity; it holds the shuffle and repeat modes.
		return getSharedPreferences("com.sellerex.hakiba.AudioActivity", MODE_PRIVATE);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu item matching the effective shuffle mode, then the one matching the
		// repeat mode. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null)
		{
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem shuffle = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffle != null)
				{
					shuffle.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null)
		{
			SubMenu submenu = modeMenuItem.getSubMenu();
			if (submenu != null)
			{
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem repeat = submenu.findItem(id);
				if (repeat != null)
				{
					repeat.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is always shown in the toolbar, with the share icon.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item stays only when refreshNeeded is set. Holding its reference lets a
		// pending animation start now that the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Refresh saves the list position before expanding. Repeat choices are handled only when
		// there is a playlist and otherwise go on to the superclass. Share prefers the service's
		// current track title and shareable URL, then the local current item, then the app label.
		boolean handled = false;
		
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				saveListScroll();
				
				expandPlaylist();
				
				String eventName = getAnalyticsEvent();
				String viewName = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio153519");
				
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				// Always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
			}
			case R.id.share:
			{
				String text = "";
				// Example: the service plays "Song", whose item is shareable at URL u, giving the
				// listening_to text for "Song" followed by a space and u.
				if (audioService != null && audioService.hasTrack())
				{
					String track = audioService.getTrackTitle();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, track);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildListeningText(currentItem);
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				
				handled = true;
				break;
			}
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 is the track info dialog. Its view is kept in trackInfoView for
		// onPrepareDialog, and both OK and cancel clear showingTrackInfo so a saved state does not
		// reopen it. Dialog 3 is an indeterminate progress dialog; its cancel stops the fetch and
		// removes the dialog, so it is built again next time.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				
				dialog = builder.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								contextItem = null;
								removeDialog(3);
							}
						}
					});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 gets the title, or a no-title text. For artist, album, year, stream status and
		// description, the heading, line and text are shown only when the text is not empty.
		// Dialog 3 starts a fetch for contextItem each time it is prepared.
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (infoTitle != null && infoTitle.length() > 0)
						{
							titleView.setText(infoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View heading;
					View line;
					TextView tv;
					
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);
							
							// The scroll is restored in a posted runnable, which runs after the
							// dialog's layout pass has measured the content.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem item = contextItem;
				if (item != null)
				{
					// For a live stream whose URL differs from lastUrl, a stream info task runs;
					// otherwise the info dialog opens at once with empty status data.
					if (item.source.isLive())
					{
						if (isDifferentUrl(item.url))
						{
							contextItem = item;
							StreamInfoCallback callback = new StreamInfoCallback(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							infoTask = streamTask;
							streamTask.execute(new String[] { item.url });
						}
						else
						{
							showTrackInfoDialog(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						contextItem = item;
						FileInfoCallback callback = new FileInfoCallback(this, item);
						// Assets are opened here on the calling thread and their file descriptor
						// is passed to the task; other items are fetched by URL in a
						// RemoteInfoTask.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try
							{
								String url = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "tracks" and URL "a.mp3" give "tracks/a.mp3"; a
								// null or empty folder leaves the URL as the path.
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								
								// A failed open clears the fetch state and posts an error report
								// for the item to the handler.
								infoTask = null;
								contextItem = null;
								if (handler != null)
								{
									handler.post(new TrackInfoErrorRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[] { item.url });
						}
					}
				}
				else
				{
					if (handler != null)
					{
						// With no item there is nothing to fetch, so a no-info message is posted.
						handler.post(new NoTrackInfoRunnable(this));
					}
				}
				break;
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int globalSwatchColor, int textColor)
	{
		// -1 means no swatch color, so the panel background keeps its color; the text color is
		// still applied as the active tint.
		if (globalSwatchColor != -1)
		{
			this.globalSwatchColor = globalSwatchColor;
			
			LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsPanel != null)
			{
				controlsPanel.setBackgroundColor(this.globalSwatchColor);
			}
		}
		
		applyToolbarColors(textColor);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	// -1 derives the active color from the toolbar theme.
	private void applyToolbarColors(int activeColor)
	{
		// With no toolbar theme, the active color keeps its previous value. The inactive color
		// comes from the toolbar theme and the active color, or equals the active color when there
		// is no theme. Example: -1 with no theme on first use leaves both at their 0xdfffffff
		// defaults.
		if (activeColor == -1)
		{
			int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeWrapper(this, toolbarTheme));
				globalActiveColor = activeColor;
			}
		}
		else
		{
			globalActiveColor = activeColor;
		}
		
		globalInactiveColor = globalActiveColor;
		int toolbarTheme = ThemeUtils.getToolbarTheme(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			globalInactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeWrapper(this, toolbarTheme), globalActiveColor);
		}
		
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(globalActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(globalActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(globalActiveColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(globalActiveColor);
		}
		
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(globalActiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(globalActiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Both mode indicators start with the inactive tint; updateShuffleIcon and
		// updateRepeatIcon re-tint them for the current modes.
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(globalInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(globalInactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(globalActiveColor);
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.sellerex.hakiba.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.sellerex.hakiba.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the playlist manager's answers. On LOADED and EXPANDED it takes the manager's
	 * current playlist, applies the current modes, syncs the service, refreshes the list and
	 * icons, and hands the playlist to the service when allowed. LOADED also saves the playlist
	 * and refreshes the panel. NOT_LOADED falls back to expanding. ERROR with ERROR_EXPANDING
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean sendToService = true;
			if (loaded)
			{
				// Decided before the local playlist is replaced, so it compares the service's
				// playlist with the old local one. No service means no send; a service without a
				// playlist, or one on this playlist, gets the new one. When true, audioService is
				// non-null.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					sendToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio153519_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The modes from preferences override whatever the loaded playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio153519.this, playlist);
					refreshPlaylistView();
					updateModeIcons(Audio153519.this);
					savePlaylist();
					if (sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					shouldRefreshOnPlaying();
					refreshPlayerUi();
					isProgressLoggingEnabled();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking(Audio153519.this);
					}
					isAutoPlayEnabled();
				}
				return;
			}
			if ("com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					sendToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio153519_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio153519.this, playlist);
					refreshPlaylistView();
					updateModeIcons(Audio153519.this);
					if (sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoPlayEnabled();
				}
				stopRefreshAnimation();
				return;
			}
			// The combined test reduces to the ERROR action, so PLAYLIST_SAVED gets no handling
			// here.
			if (!"com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.sellerex.hakiba.Audio153519.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.sellerex.hakiba.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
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
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoPlayEnabled();
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignores every broadcast while the service is not playing this playlist.
			// STATE_CHANGED updates the buttons, title, progress and blinking for each state and
			// redraws the rows. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
			// updates the title, and ERROR shows its message in the title view.
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.sellerex.hakiba.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.sellerex.hakiba.extra.STATE");
				intent.getIntExtra("com.sellerex.hakiba.extra.PLAYER_TYPE", 0);
				// valueOf throws a NullPointerException when the state extra is missing, and an
				// IllegalArgumentException when it is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button at once and resets progress to 0; the
					// Playing state later refreshes the whole panel.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped clears a real title but leaves the no_track placeholder as it is.
					case Stopped:
						resetProgress(Audio153519.this);
						updatePlayPauseButtons(false);
						stopBlinking();
						if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						shouldRefreshOnPlaying();
						// A full refresh also restarts the one-second progress loop.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking(Audio153519.this);
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.sellerex.hakiba.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.sellerex.hakiba.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isProgressLoggingEnabled();
				return;
			}
			if ("com.sellerex.hakiba.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingLoggingEnabled();
				String text = intent.getStringExtra("com.sellerex.hakiba.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// Text that arrives after the service has stopped, while a real title is
					// shown, becomes an empty title; empty or missing text shows the placeholder.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& trackTitle != null
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Reduces to the ERROR action; TRACK_CHANGED gets no handling here.
			if (!"com.sellerex.hakiba.broadcast.TRACK_CHANGED".equals(action)
					&& "com.sellerex.hakiba.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.sellerex.hakiba.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache connection before execute.
		 */
		Audio153519 activity;
		
		/**
		 * Runs in the background and walks the playlist, correcting each tracked item's cache
		 * record. A downloaded flag without a readable file is cleared, a DOWNLOADED state is
		 * confirmed or reset to NONE, QUEUED items start downloading, and PLAYING or STREAMING on
		 * any track but the current one becomes STOPPED. With the service on this playlist, its
		 * current track gets STREAMING, PLAYING or PAUSED. The result says whether any record
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// storageReadable must be true for a cached file to count as present;
				// storageWritable must be true before a queued download starts.
				boolean storageReadable = CachePolicy.isAutoCacheEnabled();
				boolean storageWritable = CachePolicy.isWritable();
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another playlist in the service, AudioItem.empty() is compared, and
					// playingThis being false keeps the current-track branch below from running.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each step, so the cancel from onStop ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.url;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// Example: the flag says downloaded but the file is missing,
									// so setItemDownloaded gets false and changed becomes true.
									if (!(storageReadable && isCachedFileAvailable(activity, cacheItem.filePath)))
									{
										activity.cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReadable && isCachedFileAvailable(activity, cacheItem.filePath))
									{
										activity.cacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (storageWritable && status == CacheItem.CacheState.QUEUED)
								{
									if (track.isStreamable() && !track.source.isLive())
									{
										activity.cacheService.downloadFile(track.url);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent))
								{
									// Only the current track of a playlist the service plays may
									// stay PLAYING or STREAMING.
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThis && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// When the service is neither playing nor paused, the current
									// track's state is left as it is.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(url, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the downloaded flags and DOWNLOADED states
					// are reconciled; no queued download starts and no play state changes.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String url = track.url;
							if (activity.cacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (storageReadable && isCachedFileAvailable(activity, cacheItem.filePath))
									{
										continue;
									}
									activity.cacheService.setItemDownloaded(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReadable && isCachedFileAvailable(activity, cacheItem.filePath))
									{
										activity.cacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread; the rows are redrawn only when something changed and the
			// task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
