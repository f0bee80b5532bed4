package com.sellerex.hakiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The jobs of an audio screen, opened as the launcher opens it, with its services run by
 * AppServices and bound to it. Each screen's test names the screen and its launcher row.
 */
public abstract class AudioScreenTest {
	AppServices services;
	AudioService audio;
	AudioCacheService cache;
	ActivityController<? extends Activity> controller;
	Activity screen;

	abstract Class<? extends Activity> screenClass();

	abstract int launcherRow();

	@Before
	@SuppressWarnings("unchecked")
	public void startServices() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		String manager = "com.sellerex.hakiba." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.";
		services = new AppServices(RuntimeEnvironment.getApplication(), manager + "PLAYLIST_LOADED",
				manager + "PLAYLIST_EXPANDED", SetRingtoneService.BROADCAST_RINGTONE_SET,
				AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED);
		audio = services.start(AudioService.class, new Intent(AudioService.ACTION_START));
		cache = services.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
		services.bind(audio, new Intent(AudioService.ACTION_START).setClass(services.app, AudioService.class));
		services.bind(cache, new Intent(services.app, AudioCacheService.class));
	}

	@After
	public void stopServices() {
		services.close();
		AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
	}

	/** Opens the screen from the launcher and waits for its list. */
	Activity open() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = launcher.findViewById(R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(launcherRow());
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screenClass().getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(screenClass(), intent).setup();
		screen = controller.get();
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		services.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1000, 2000);
		return screen;
	}

	View row(int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void idle(long millis) {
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

	void chooseFromRow(int position, int titleId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
				screen.onContextItemSelected(menu.getItem(i));
				idle(0);
				return;
			}
		}
		throw new AssertionError("no row menu item " + screen.getString(titleId));
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		idle(0);
	}

	int iconOf(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	void restart() {
		controller.pause().stop().destroy();
		open();
	}

	@Test
	public void listShowsTracksAndTapPlaysWithSeek() {
		open();
		assertEquals("Morning tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		row(1).performClick();
		services.runUntil(() -> audio.isPlaying());
		idle(0);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		assertEquals(audio.getPlaylist().getItem(1).title, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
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
		int before = time.getVisibility();
		idle(600);
		assertTrue(before != time.getVisibility());
		click(R.id.play);
		services.runUntil(() -> audio.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		services.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 1);
		click(R.id.prev);
		services.runUntil(() -> audio.isPlaying() && audio.getPlaylist().getCurrentIndex() == 0);
		chooseOption(R.id.stop);
		services.runUntil(() -> audio.getPlaybackState() == AudioService.PlaybackState.Stopped);
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatCycleByButtonsAndMenusAndAreKept() {
		open();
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

		chooseOption(R.id.repeat_mode_single);
		chooseOption(R.id.shuffle_mode_on);
		restart();
		assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
		screen.invalidateOptionsMenu();
		idle(0);
		assertTrue(optionsItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsItem(R.id.shuffle_mode_on).isChecked());
		click(R.id.play);
		services.runUntil(() -> audio.isPlaying());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
	}

	@Test
	public void refreshShowsSpinnerAndSavedListIsLoadedNextTime() {
		open();
		String manager = "com.sellerex.hakiba." + screenClass().getSimpleName() + ".PlaylistManager.broadcast.";
		services.broadcasts.clear();
		chooseOption(R.id.refresh);
		assertTrue(optionsItem(R.id.refresh).isActionViewExpanded());
		services.await(manager + "PLAYLIST_EXPANDED");
		idle(0);
		assertTrue(!optionsItem(R.id.refresh).isActionViewExpanded());
		services.runUntil(() -> services.app.getFileStreamPath(screenClass().getSimpleName() + "_playlist.json").exists());
		services.broadcasts.clear();
		restart();
		assertTrue(services.received(manager + "PLAYLIST_LOADED") != null);
		assertTrue(services.received(manager + "PLAYLIST_EXPANDED") == null);
	}

	@Test
	public void shareFromOptionsAndRowMenus() {
		open();
		row(2).performClick();
		services.runUntil(() -> audio.isPlaying());
		chooseOption(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote tone http://localhost:8000/files/track2.wav", share.getStringExtra(Intent.EXTRA_TEXT));
		chooseFromRow(0, R.string.audio_context_menu_share);
		assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + audio.getPlaylist().getItem(0).title));
	}

	@Test
	public void goToCurrentTrackToasts() {
		open();
		chooseOption(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
