/*
 * Drives the three per-screen playlist IntentServices through AppServices, which starts a service
 * with an intent and records the broadcasts it sends; each test sends an action and awaits the
 * broadcast that answers it, reading its STATUS extra where the outcome is not success. Actions
 * and broadcasts carry the screen name, while extras share one prefix. Each manager's current
 * playlist is static state, set and read reflectively so one helper serves all three classes.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.sellerex.hakiba.PlaylistManager.extra.";
	private AppServices services;

	/**
	 * Closes only the helper made by the last servicesFor call; because the per-screen helpers
	 * close their own, the tests end with one more servicesFor call to leave an open one here.
	 */
	@After
	public void tearDown() {
		services.close();
	}

	private AppServices servicesFor(String screen) {
		String prefix = "com.sellerex.hakiba." + screen + ".PlaylistManager.broadcast.";
		return services = new AppServices(RuntimeEnvironment.getApplication(), prefix + "PLAYLIST_LOADED",
				prefix + "PLAYLIST_NOT_LOADED", prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
	}

	/**
	 * A null file name leaves the FILENAME extra out entirely, which is how the no-name error
	 * cases are produced.
	 */
	private static Intent action(String screen, String action, String fileName) {
		Intent intent = new Intent("com.sellerex.hakiba." + screen + ".PlaylistManager.action." + action);
		return fileName == null ? intent : intent.putExtra(EXTRA + "FILENAME", fileName);
	}

	/**
	 * Looked up by name because the names are built from the screen string; an unknown name gives
	 * 0.
	 */
	private static int array(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "array", "com.sellerex.hakiba");
	}

	/**
	 * One EXPAND with SAVE_AFTER_EXPANDING must broadcast PLAYLIST_EXPANDED, carrying the playlist
	 * id, and then PLAYLIST_SAVED, leaving the file in the app's files directory.
	 */
	private void expandSaveAndLoad(String screen, Class<? extends IntentService> manager, String id) throws Exception {
		String prefix = "com.sellerex.hakiba." + screen + ".PlaylistManager.broadcast.";
		servicesFor(screen);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(services.app);
		builder.id = id;
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
		services.start(manager, action(screen, "EXPAND", screen + "_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", array(screen + "_track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array(screen + "_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen + "_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen + "_track_types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(id, services.await(prefix + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		services.await(prefix + "PLAYLIST_SAVED");
		assertTrue(services.app.getFileStreamPath(screen + "_playlist.json").exists());

		// Clearing the static playlist means the following LOAD can only succeed by reading the
		// saved file back.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
		services.start(manager, action(screen, "LOAD", screen + "_playlist.json"));
		services.await(prefix + "PLAYLIST_LOADED");
		Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
		// Each screen's arrays must give four items, the first pointing at track1.wav, the fourth
		// a live source, with the folder set to the screen name.
		assertEquals(4, loaded.size());
		assertEquals("track1.wav", loaded.getItem(0).url);
		assertEquals(screen, loaded.folder);
		assertTrue(loaded.getItem(3).source.isLive());
		services.close();
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsScreensArrays() throws Exception {
		expandSaveAndLoad("Audio153472", Audio153472_PlaylistManager.class, "Audio153472/playlist_0");
		expandSaveAndLoad("Audio153488", Audio153488_PlaylistManager.class, "Audio153488/playlist_1");
		expandSaveAndLoad("Audio153519", Audio153519_PlaylistManager.class, "Audio153519/playlist_4");
		servicesFor("Audio153472");
	}

	@Test
	public void loadRulesStaleMissingNoNameAndCancel() throws Exception {
		String prefix = "com.sellerex.hakiba.Audio153472.PlaylistManager.broadcast.";
		servicesFor("Audio153472");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(services.app);
		builder.id = "Audio153472/playlist_0";
		Audio153472_PlaylistManager.setCurrentPlaylist(builder.fromResources(services.app,
				R.array.Audio153472_track_files, R.array.Audio153472_track_titles,
				R.array.Audio153472_track_descriptions, R.array.Audio153472_track_types).build());
		services.start(Audio153472_PlaylistManager.class, action("Audio153472", "SAVE", "list.json"));
		services.await(prefix + "PLAYLIST_SAVED");
		// Makes the file at least 20 ms old, past the 5 ms MAX_AGE_MILLISECS below, so that load
		// must report STALE.
		Thread.sleep(20);

		services.start(Audio153472_PlaylistManager.class, action("Audio153472", "LOAD", "list.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		assertEquals("STALE", services.await(prefix + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// Clears recorded broadcasts so the next await cannot be met by the NOT_LOADED just seen.
		services.broadcasts.clear();
		services.start(Audio153472_PlaylistManager.class, action("Audio153472", "LOAD", "missing.json"));
		assertEquals("NOT_FOUND", services.await(prefix + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertNull(services.received(prefix + "PLAYLIST_LOADED"));

		services.start(Audio153472_PlaylistManager.class, action("Audio153472", "LOAD", null));
		assertEquals("ERROR_LOADING", services.await(prefix + "ERROR").getStringExtra(EXTRA + "STATUS"));
		services.broadcasts.clear();
		services.start(Audio153472_PlaylistManager.class, action("Audio153472", "SAVE", null));
		assertEquals("ERROR_SAVING", services.await(prefix + "ERROR").getStringExtra(EXTRA + "STATUS"));

		services.broadcasts.clear();
		// CANCEL applies to the request after it: the LOAD that follows reports CANCELLED_LOADING
		// instead of loading, and the playlist set earlier stays current.
		services.start(Audio153472_PlaylistManager.class, action("Audio153472", "CANCEL", null));
		services.start(Audio153472_PlaylistManager.class, action("Audio153472", "LOAD", "list.json"));
		assertEquals("CANCELLED_LOADING", services.await(prefix + "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(services.received(prefix + "PLAYLIST_LOADED"));
		assertNotNull(Audio153472_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAfterCancelReportsOnlyTheCancel() throws Exception {
		expandAfterCancel("Audio153472", Audio153472_PlaylistManager.class);
		expandAfterCancel("Audio153488", Audio153488_PlaylistManager.class);
		expandAfterCancel("Audio153519", Audio153519_PlaylistManager.class);
		servicesFor("Audio153472");
	}

	/**
	 * An IntentService handles CANCEL, EXPAND without a file name and SAVE one at a time in order,
	 * so once PLAYLIST_SAVED arrives the earlier broadcasts have been sent. Exactly one ERROR is
	 * expected: the cancel is used up by EXPAND, which reports only CANCELLED_EXPANDING and
	 * nothing for its missing name, and SAVE then runs normally.
	 */
	private void expandAfterCancel(String screen, Class<? extends IntentService> manager) throws Exception {
		String prefix = "com.sellerex.hakiba." + screen + ".PlaylistManager.broadcast.";
		servicesFor(screen);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(services.app);
		builder.id = screen + "/playlist";
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, builder.build());
		services.start(manager, action(screen, "CANCEL", null));
		services.start(manager, action(screen, "EXPAND", null));
		services.start(manager, action(screen, "SAVE", "list.json"));
		services.await(prefix + "PLAYLIST_SAVED");
		List<String> errors = new ArrayList<>();
		for (Intent intent : services.broadcasts) {
			if ((prefix + "ERROR").equals(intent.getAction())) {
				errors.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
		services.close();
	}
}
