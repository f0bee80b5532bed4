/*
 * Drives AudioService under Robolectric through intents and its bound instance, playing the
 * Audio153472 resource playlist with every source reporting 1000 ms. send starts the service with
 * an action and track index and runs the main looper, and the recorded broadcasts, such as the
 * state names stateNames collects, show what the service did. Tests cover play, pause, resume,
 * skips and stop, the move made when a track ends under each repeat and shuffle mode, loading a
 * playlist it does not hold before playing, and a source that fails to open.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AppServices services;
	private AudioService service;
	private final List<String> states = new ArrayList<>();

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		// Every source lasts 1000 ms, so idling 1100 ms ends the current track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		services = new AppServices(RuntimeEnvironment.getApplication(), AudioService.BROADCAST_STATE_CHANGED,
				AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR,
				AudioService.BROADCAST_TRACK_CHANGED);
		// Takes the running instance from its LocalBinder to set playlists and read state
		// directly.
		service = ((LocalBinder<AudioService>) services.start(AudioService.class, new Intent(AudioService.ACTION_START))
				.onBind(new Intent())).serviceReference.get();
	}

	@After
	public void tearDown() {
		services.close();
	}

	private Playlist screenList() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(services.app);
		// The load test's EXTRA_PLAYLIST_ID must match this id.
		builder.id = "Audio153472/playlist_0";
		return builder.fromResources(services.app, R.array.Audio153472_track_files, R.array.Audio153472_track_titles,
				R.array.Audio153472_track_descriptions, R.array.Audio153472_track_types).build();
	}

	private void send(String action, int index) {
		// Tests pass -1 where the action takes no track; ACTION_PLAY with -1 resumes the paused
		// track.
		services.start(AudioService.class, new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
		// Running the main looper lets the service finish handling the intent before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> stateNames() {
		// States in broadcast order, read from EXTRA_STATE of the STATE_CHANGED intents only.
		List<String> names = new ArrayList<>();
		for (Intent intent : services.broadcasts) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				names.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return names;
	}

	@Test
	public void playsPausesResumesStopsAndSkips() {
		service.setPlaylist(screenList());
		send(AudioService.ACTION_PLAY, 1);
		// Playing index 1 goes through Preparing then Playing, and the now-playing text is that
		// track's title.
		assertEquals(java.util.Arrays.asList("Preparing", "Playing"), stateNames());
		assertEquals("Evening tone", services.received(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
		assertEquals(1000, service.getDuration());

		send(AudioService.ACTION_PAUSE, -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		send(AudioService.ACTION_PLAY, -1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		// Next from 1 reaches track 2, Remote tone; two prevs then return to 0.
		send(AudioService.ACTION_NEXT, -1);
		assertEquals("Remote tone", service.getTrackTitle());
		send(AudioService.ACTION_PREV, -1);
		send(AudioService.ACTION_PREV, -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		send(AudioService.ACTION_STOP, -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals("Stopped", stateNames().get(stateNames().size() - 1));
	}

	private int indexAfterTrackEnds() {
		// 1100 ms passes the 1000 ms length, so completion and the move to the next track both
		// happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void trackEndMovesOnByRepeatAndShuffleModes() {
		Playlist list = screenList();
		service.setPlaylist(list);
		send(AudioService.ACTION_PLAY, 2);
		// With no repeat, track 2 ends into 3, and the end of track 3, the last, stops playback.
		assertEquals(3, indexAfterTrackEnds());
		indexAfterTrackEnds();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		// ONE_TRACK replays index 1; ALL_TRACKS then wraps from 3 back to 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 1);
		assertEquals(1, indexAfterTrackEnds());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(AudioService.ACTION_PLAY, 3);
		assertEquals(0, indexAfterTrackEnds());
		assertTrue(service.isPlaying());

		// After shuffling, four track ends must visit all four indices once each; sorting makes
		// the check blind to order.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		List<Integer> seen = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			seen.add(indexAfterTrackEnds());
		}
		seen.sort(null);
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3), seen);
	}

	@Test
	public void playForAListItDoesNotHoldLoadsItFirst() throws Exception {
		// Saves the list to Audio153472_playlist.json through the manager, then clears the
		// manager's current list so the service has to load it.
		Audio153472_PlaylistManager.setCurrentPlaylist(screenList());
		services.start(Audio153472_PlaylistManager.class,
				new Intent("com.sellerex.hakiba.Audio153472.PlaylistManager.action.SAVE")
						.putExtra("com.sellerex.hakiba.PlaylistManager.extra.FILENAME", "Audio153472_playlist.json"));
		services.runUntil(() -> services.app.getFileStreamPath("Audio153472_playlist.json").exists());
		Audio153472_PlaylistManager.setCurrentPlaylist(null);

		// The PendingIntent asks the manager to load that file; ACTION_PLAY naming a playlist id
		// the service does not hold must use it, then play index 1.
		PendingIntent load = PendingIntent.getService(services.app, UniqueIds.next(),
				Audio153472_PlaylistManager.createLoadIntent(services.app, "Audio153472_playlist.json"), PendingIntent.FLAG_IMMUTABLE);
		services.start(AudioService.class, new Intent(AudioService.ACTION_PLAY)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio153472/playlist_0")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));
		services.runUntil(() -> service.isPlaying());
		assertEquals("Audio153472/playlist_0", service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void unplayableTrackGivesErrorWithMessage() {
		// Opening the remote track's URL throws, so playing index 2 must broadcast an error naming
		// the track and leave playback stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/files/track2.wav"), new IOException("refused"));
		service.setPlaylist(screenList());
		send(AudioService.ACTION_PLAY, 2);
		Intent error = services.received(AudioService.BROADCAST_ERROR);
		assertNotNull(error);
		assertEquals("Unable to play Remote tone", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}
}
