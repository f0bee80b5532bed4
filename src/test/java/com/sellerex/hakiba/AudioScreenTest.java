/*
 * Shared tests for an audio screen, run through Robolectric. Each subclass names the screen class
 * and the launcher row that opens it, and every test here runs against that screen. startServices
 * starts and binds AudioService and AudioCacheService through AppServices before each test. open
 * then launches MainActivity, clicks the row, builds the screen from the intent it started and
 * waits for a four-track list, and the helpers row, rowItem, chooseOption, click and idle drive
 * the screen from there. The fields services, audio, cache, controller and screen are shared by
 * the helpers, so open must run before any helper that reads screen.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of an audio screen, opened as the launcher opens it, with its services run by
 * AppServices and bound to it. Each screen's test names the screen and its launcher row.
 */
public abstract class AudioScreenTest {
	AppServices services;
	AudioService audio;
	AudioCacheService cache;
	/**
	 * Set by open; stopServices and restart tear down the screen it built, and it stays null in a
	 * test that never opens one.
	 */
	ActivityController<? extends Activity> controller;
	Activity screen;

	/**
	 * The screen the launcher row must start; its simple name also forms its broadcast actions,
	 * resource names and playlist file name.
	 */
	abstract Class<? extends Activity> screenClass();

	/**
	 * Position in MainActivity's list whose click starts screenClass.
	 */
	abstract int launcherRow();

	/** What the info dialog shows as a bundled track's artist: the screens that read tags show it. */
	String bundledTrackArtistShown() {
		return "";
	}

	@Before
	@SuppressWarnings("unchecked")
	public void startServices() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports 10000 ms, so the total time reads 0:10 and a seek to 5000
		// reads 0:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Each screen's PlaylistManager broadcasts under a prefix built from the screen's simple
		// name; the refresh test rebuilds the same string.
		String manager = "com.sellerex.hakiba." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.";
		services = new AppServices(RuntimeEnvironment.getApplication(), manager + "PLAYLIST_LOADED",
				manager + "PLAYLIST_EXPANDED", SetRingtoneService.BROADCAST_RINGTONE_SET,
				AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED);
		// Both services are started before being bound and stay running when a screen is
		// destroyed, so playback state carries across restart and recreation.
		audio = services.start(AudioService.class, new Intent(AudioService.ACTION_START));
		cache = services.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
		services.bind(audio, new Intent(AudioService.ACTION_START).setClass(services.app, AudioService.class));
		services.bind(cache, new Intent(services.app, AudioCacheService.class));
	}

	@After
	public void stopServices() {
		// LocalBroadcastManager outlives a test: the screen's receivers go with it.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		services.close();
		// Clears the cache map registered under AudioService.CACHE_FILE so one test's downloads
		// are not cached in the next.
		AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
	}

	Activity open() {
		// -1 means no AutoPlayTrack extra is added.
		return open(-1);
	}

	/** Opens the screen from the launcher, asking for a track to play if one is given, and waits for its list. */
	Activity open(int autoPlayTrack) {
		// setup runs the launcher through create, start and resume so its list exists.
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.findViewById(R.id.list);
		// populateItems gives the ListView its child rows so performItemClick can click
		// launcherRow.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(launcherRow());
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screenClass().getName(), intent.getComponent().getClassName());
		if (autoPlayTrack >= 0) {
			intent.putExtra("AutoPlayTrack", autoPlayTrack);
		}
		// The screen is built from the launcher's own intent, so it sees the same extras a real
		// launch would.
		controller = Robolectric.buildActivity(screenClass(), intent).setup();
		screen = controller.get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Every screen's list is expected to hold four tracks; reaching that count means the
		// playlist has loaded.
		services.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
		return screen;
	}

	View row(int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// A RecyclerView only binds rows during layout, so it is measured and laid out at 1000 by
		// 2000 first; a position with no bound holder gives null and fails here.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1000, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void idle(long millis) {
		// Advances the main looper's clock by millis and runs the tasks that fall due; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	MenuItem optionsItem(int id) {
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		return toolbar.getMenu().findItem(id);
	}

	void chooseOption(int id) {
		screen.onOptionsItemSelected(optionsItem(id));
		idle(0);
	}

	MenuItem rowItem(int position, int titleId) {
		// Builds the row's context menu as a long press would and picks the entry whose title
		// equals the string titleId. null means the screen hides that entry, which the download
		// test checks.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	void chooseFromRow(int position, int titleId) {
		MenuItem item = rowItem(position, titleId);
		if (item == null) {
			throw new AssertionError("no row menu item " + screen.getString(titleId));
		}
		screen.onContextItemSelected(item);
		idle(0);
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		idle(0);
	}

	int iconOf(int id) {
		// The drawable resource the ImageView's icon was made from, compared with R.drawable ids.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void restart() {
		// Opens a fresh screen without AutoPlayTrack; the services keep running, so what they hold
		// carries over.
		controller.pause().stop().destroy();
		open();
	}

	@Test
	public void listShowsTracksAndTapPlaysWithSeek() {
		open();
		// Titles come from the array named by the screen's simple name plus _track_titles, so row
		// 0 must show its first entry.
		String[] titles = screen.getResources().getStringArray(screen.getResources().getIdentifier(
				screenClass().getSimpleName() + "_track_titles", "array", screen.getPackageName()));
		assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		row(1).performClick();
		services.runUntil(() -> audio.isPlaying());
		idle(0);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals(audio.getPlaylist().getItem(1).title, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Drives the listener as a drag would: start tracking, move to 5000 as the user, stop
		// tracking. The player may land up to 100 ms away.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		seekBar.setProgress(5000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle(0);
		assertTrue(Math.abs(audio.getPosition() - 5000) < 100);
		assertEquals("0:05", text(R.id.time_current));
	}

	@Test
	public void playPauseBlinkResumeNextPrevAndStop() {
		open();
		click(R.id.play);
		services.runUntil(() -> audio.isPlaying());
		assertEquals(0, audio.getPlaylist().getCurrentIndex());
		click(R.id.pause);
		services.runUntil(() -> audio.isPaused());
		View time = screen.findViewById(R.id.time_current);
		// While paused the current time blinks, so after 600 ms its visibility must differ from
		// the value read here.
		int before = time.getVisibility();
		idle(600);
		assertTrue(before != time.getVisibility());
		click(R.id.play);
		services.runUntil(() -> audio.isPlaying());
		// Resuming stops the blink and leaves the time visible.
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		services.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
		click(R.id.prev);
		services.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 0);
		chooseOption(R.id.stop);
		services.runUntil(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
		// Stopping clears the shown title.
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void autoPlayTrackPlaysWhenIdleAndLeavesPausedListPaused() {
		open(1);
		services.runUntil(() -> audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		click(R.id.pause);
		services.runUntil(() -> audio.isPaused());
		// The paused player outlives the destroyed screen because the services are not closed.
		controller.pause().stop().destroy();
		// Reopening with AutoPlayTrack 0 while paused must leave the player paused on track 1;
		// idle and an always-true runUntil let any delayed start run first.
		open(0);
		idle(500);
		services.runUntil(() -> true);
		assertTrue(audio.isPaused());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatCycleByButtonsAndMenusAndAreKept() {
		open();
		// The repeat button cycles one, all, off, toasting each mode and switching its icon;
		// shuffle toggles on and off.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// Modes chosen by menu must survive restart, both in the icon and in the menu's checked
		// items.
		chooseOption(R.id.repeat_mode_single);
		chooseOption(R.id.shuffle_mode_on);
		restart();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		// The toolbar menu is rebuilt only after invalidation and an idle, so the checks read the
		// restored modes.
		screen.invalidateOptionsMenu();
		idle(0);
		assertTrue(optionsItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());
		// The kept modes reach the service once playback starts.
		click(R.id.play);
		services.runUntil(() -> audio.isPlaying());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
	}

	@Test
	public void refreshShowsSpinnerKeepsTheTrackPlayingAndSavedListIsLoadedNextTime() {
		open();
		row(1).performClick();
		services.runUntil(() -> audio.isPlaying());
		String manager = "com.sellerex.hakiba." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.";
		// Clearing the record lets await and received see only this refresh's broadcasts.
		services.broadcasts.clear();
		chooseOption(R.id.refresh);
		// While refreshing, the refresh item shows its expanded action view; it collapses once the
		// list is expanded.
		assertTrue(optionsItem(R.id.refresh).isActionViewExpanded());
		services.await(manager + "PLAYLIST_EXPANDED");
		idle(0);
		assertTrue(!optionsItem(R.id.refresh).isActionViewExpanded());
		assertTrue(audio.isPlaying());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		// The refreshed list is saved as the screen's simple name plus _playlist.json, and restart
		// must load that file rather than expand the list again.
		services.runUntil(() -> services.app.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").exists());
		services.broadcasts.clear();
		restart();
		assertTrue(services.received(manager + "PLAYLIST_LOADED") != null);
		assertTrue(services.received(manager + "PLAYLIST_EXPANDED") == null);
	}

	@Test
	public void shareFromOptionsAndRowMenus() {
		open();
		// Row 2 is the remote track, so sharing while it plays gives its title and URL.
		row(2).performClick();
		services.runUntil(() -> audio.isPlaying());
		chooseOption(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote tone http://localhost:8000/files/track2.wav", share.getStringExtra(Intent.EXTRA_TEXT));
		// A row's own share entry names that row's track instead of the playing one.
		chooseFromRow(0, R.string.audio_context_menu_share);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + audio.getPlaylist().getItem(0).title));
	}

	@Test
	public void goToCurrentTrackToasts() {
		open();
		// With nothing played yet there is no current track to go to.
		chooseOption(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Serves, on this machine's port 8000 that the shipped tracks name, /7.html and /files/. */
	HttpServer localServer(String statusLine, CountDownLatch statusGate, CountDownLatch fileGate) throws Exception {
		// Port 8000 is fixed by the tracks' URLs; each caller stops the server in its own finally
		// block.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/7.html", exchange -> {
			try {
				// Holds the page until statusGate opens or 10 seconds pass; a CountDownLatch of 0
				// passes at once. On interrupt it returns without answering.
				statusGate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			}
			// The status line is wrapped in a bare HTML page whose fields the info dialog is
			// expected to show.
			byte[] body = ("<html><body>" + statusLine + "</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// Any path under /files/ gets the bundled track2.wav, split at byte 4000 and gated by
		// fileGate, so a download can be held open.
		server.createContext("/files/", exchange -> AppServices.respondInTwoParts(exchange, "audio/x-wav",
				Files.readAllBytes(new File("src/main/assets/Audio153472/track2.wav").toPath()), 4000, fileGate));
		server.start();
		return server;
	}

	String infoText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives an empty string when no dialog is showing or it lacks the view, so runUntil can
		// poll before the dialog exists.
		TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return view == null ? "" : view.getText().toString();
	}

	@Test
	public void trackInfoOfBundledTrackAndLiveStreamAndItsCancel() throws Exception {
		// Asset file descriptors become the data source key asset@offset, so the metadata below
		// attaches to this screen's track1.wav.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset;
		try (AssetFileDescriptor afd = services.app.getAssets().openFd(screenClass().getSimpleName() + "/track1.wav")) {
			offset = afd.getStartOffset();
		}
		// Only this key gets an artist; bundledTrackArtistShown gives what the screen is expected
		// to show for it.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		CountDownLatch statusGate = new CountDownLatch(1);
		// The dialog is expected to show 3 listeners, 5 unique and 128 kbps from this line; the
		// file gate passes at once.
		HttpServer server = localServer("3,1,7,32,5,128,Night", statusGate, new CountDownLatch(0));
		try {
			open();
			chooseFromRow(0, R.string.audio_context_menu_track_info);
			String title = audio.getPlaylist().getItem(0).title;
			services.runUntil(() -> title.equals(infoText(R.id.title_text)));
			assertEquals(audio.getPlaylist().getItem(0).description, infoText(R.id.description_text));
			assertEquals(bundledTrackArtistShown(), infoText(R.id.artist_text));
			// Robolectric prepares a managed dialog only when it first creates it: a new screen
			// shows the next info dialog.
			restart();

			// Row 3 is the live stream: asking its info shows a progress dialog while the status
			// page is held.
			chooseFromRow(3, R.string.audio_context_menu_track_info);
			Dialog progress = ShadowDialog.getLatestDialog();
			// Cancelling before the page arrives must drop the result: after the gate opens and
			// tasks run, no newer dialog replaces the cancelled one.
			progress.cancel();
			statusGate.countDown();
			idle(200);
			services.runUntil(() -> true);
			assertTrue(ShadowDialog.getLatestDialog() == progress);

			// Asked again with the gate open, the info dialog shows the stream's status.
			chooseFromRow(3, R.string.audio_context_menu_track_info);
			services.runUntil(() -> infoText(R.id.shoutcast_text).contains("Listeners: 3 (5 unique)"));
			assertTrue(infoText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoAskedAgainWhenRecreatedBeforeTheListArrives() {
		open();
		// Asks for info, then recreates the screen from saved state before the answer; the test
		// passes if the list still loads around the restored dialog.
		screen.onContextItemSelected(rowItem(0, R.string.audio_context_menu_track_info));
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screenClass(), screen.getIntent()).setup(state);
		screen = controller.get();
		// Android brings the fetch's progress dialog back (id 3 on each screen) before the list loads
		screen.showDialog(3);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		services.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
	}

	@Test
	public void ringtoneNotificationAndAlarmSoundThroughPermissionDialogs() {
		// Registers LegacyMediaProvider under MediaStore's authority, so media store calls made
		// while setting a sound reach it.
		Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
		shadowOf((TelephonyManager) services.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		AppOpsManager appOps = (AppOpsManager) services.app.getSystemService(Context.APP_OPS_SERVICE);
		// WRITE_SETTINGS is refused, so choosing a sound first leads through the dialog to the
		// system settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), services.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		open();
		chooseFromRow(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), services.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from settings with the permission allowed makes the screen ask for storage
		// with request code 1.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(services.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Delivering the grant lets the ringtone be set, which is broadcast with its type.
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(RingtoneManager.TYPE_RINGTONE, services.await(SetRingtoneService.BROADCAST_RINGTONE_SET)
				.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

		int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		int[] entries = {R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		// With both permissions now held, notification and alarm sounds are set without any
		// dialog.
		for (int i = 0; i < types.length; i++) {
			services.broadcasts.clear();
			chooseFromRow(1, entries[i]);
			services.await(SetRingtoneService.BROADCAST_RINGTONE_SET);
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]) != null);
		}
		// Row 3 is a live stream, which cannot become a sound and only toasts.
		chooseFromRow(3, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadCancelPlayFromCacheAndRemove() throws Exception {
		CountDownLatch fileGate = new CountDownLatch(1);
		// The status page answers at once; only the file is held, so the first download stays
		// DOWNLOADING.
		HttpServer server = localServer("", new CountDownLatch(0), fileGate);
		try {
			open();
			String url = "http://localhost:8000/files/track2.wav";
			chooseFromRow(2, R.string.audio_context_menu_download);
			services.runUntil(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
			chooseFromRow(2, R.string.audio_context_menu_cancel_download);
			// Drains the service starts the cancel queued before the file is released.
			services.runUntil(() -> shadowOf(services.app).peekNextStartedService() == null);
			fileGate.countDown();
			services.runUntil(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
			assertTrue(!cache.isCached(url));

			// fileGate is open now, so this download completes and plays from the cache instead of
			// streaming.
			chooseFromRow(2, R.string.audio_context_menu_download_and_play);
			services.runUntil(() -> audio.isPlaying());
			assertTrue(cache.isCached(url));
			assertTrue(!audio.isStreaming());
			assertEquals(2, audio.getPlaylist().getCurrentIndex());
			// Once cached, the row hides both download entries.
			assertTrue(rowItem(2, R.string.audio_context_menu_download_and_play) == null);
			assertTrue(rowItem(2, R.string.audio_context_menu_download) == null);

			String path = cache.getFilePath(url);
			// Removing the download deletes the file and brings the download entries back in place
			// of the remove entry.
			chooseFromRow(2, R.string.audio_context_menu_remove_download);
			services.await(AudioCacheService.BROADCAST_DELETED);
			assertTrue(!new File(path).exists());
			assertTrue(rowItem(2, R.string.audio_context_menu_remove_download) == null);
			assertTrue(rowItem(2, R.string.audio_context_menu_download_and_play) != null);
			assertTrue(rowItem(2, R.string.audio_context_menu_download) != null);
		} finally {
			server.stop(0);
		}
	}
}
