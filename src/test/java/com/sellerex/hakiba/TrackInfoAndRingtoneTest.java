/*
 * Runs three of the app's background jobs against local resources: StreamInfoTask against a
 * throwaway HTTP server, AssetInfoTask against Robolectric's shadow metadata retriever, and
 * SetRingtoneService copying a track into a public folder and making it a default sound. setUp
 * makes one AppServices per test listening for the service's two broadcasts; tearDown closes it
 * and stops every server the test started.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
	private AppServices services;
	private final List<HttpServer> servers = new ArrayList<>();

	@Before
	public void setUp() {
		services = new AppServices(RuntimeEnvironment.getApplication(),
				SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
	}

	@After
	public void tearDown() {
		services.close();
		for (HttpServer server : servers) {
			server.stop(0);
		}
	}

	/**
	 * Binds loopback on port 0 so the system picks a free port, serves the body only at /7.html
	 * and returns a URL ending in /stream, so a parsed result shows StreamInfoTask reads /7.html
	 * on the stream's host and port.
	 */
	private String statusServer(String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private static final class StreamResult implements StreamInfoTask.TrackInfoListener {
		ShoutcastInfo info;
		String failedUrl;
		int errorCode;

		@Override
		public void onTrackInfo(ShoutcastInfo info) {
			this.info = info;
		}

		@Override
		public void onError(String url, int errorCode) {
			this.failedUrl = url;
			this.errorCode = errorCode;
		}
	}

	private StreamResult fetch(String streamUrl) {
		StreamResult result = new StreamResult();
		new StreamInfoTask(result).execute(streamUrl);
		services.runUntil(() -> result.info != null || result.failedUrl != null);
		return result;
	}

	@Test
	public void liveStreamInfoIsParsedAndFailuresGiveTheirCodes() throws Exception {
		// The six numbers fill the fields in order (3 current listeners, 1 online, 7 peak, 32 max,
		// 5 unique, 128 bitrate), and all after the sixth comma, "Night, live", is the description
		// with its comma kept.
		ShoutcastInfo info = fetch(statusServer("<html><body>3,1,7,32,5,128,Night, live</body></html>")).info;
		assertEquals(Arrays_asList(3, 1, 7, 32, 5, 128), Arrays_asList(info.currentListeners, info.online,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Night, live", info.getDescription());

		String malformed = statusServer("<html><body>Not a stream</body></html>");
		StreamResult bad = fetch(malformed);
		// A page without those fields gives -1, and the URL reported is the stream URL passed in,
		// not the status page's.
		assertEquals(-1, bad.errorCode);
		assertEquals(malformed, bad.failedUrl);

		int closedPort;
		// The socket takes a free port and is closed at once, leaving a port nothing listens on,
		// so the connection fails and the task must report -3.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		StreamResult unreachable = fetch("http://127.0.0.1:" + closedPort + "/stream");
		assertEquals(-3, unreachable.errorCode);
	}

	private static List<Integer> Arrays_asList(Integer... values) {
		return java.util.Arrays.asList(values);
	}

	/**
	 * One-element arrays let the lambda store its result; the done flag tells a finished call with
	 * null metadata from one still running.
	 */
	private TrackMetadata[] tagsOf(String asset) throws Exception {
		TrackMetadata[] result = {null};
		boolean[] done = {false};
		AssetFileDescriptor afd = services.app.getAssets().openFd(asset);
		new AssetInfoTask((TrackInfoCallback) metadata -> {
			result[0] = metadata;
			done[0] = true;
		}).execute(afd);
		services.runUntil(() -> done[0]);
		return result;
	}

	@Test
	public void bundledTrackTagsOrNoInfo() throws Exception {
		// The shadow retriever keys metadata by DataSource; this transform names an asset's
		// descriptor "asset@" plus its start offset, so metadata registered under track1.wav's
		// offset reaches AssetInfoTask, while track2.wav, with nothing registered, must give null.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		long offset;
		try (AssetFileDescriptor afd = services.app.getAssets().openFd("Audio153472/track1.wav")) {
			offset = afd.getStartOffset();
		}
		DataSource source = DataSource.toDataSource("asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		TrackMetadata tags = tagsOf("Audio153472/track1.wav")[0];
		assertEquals("Choir", tags.artist);
		assertEquals("Nights", tags.album);
		assertEquals("2024", tags.year);

		assertNull(tagsOf("Audio153472/track2.wav")[0]);
	}

	private AudioItem track(int index) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(services.app);
		builder.id = "Audio153472/playlist_0";
		return builder.fromResources(services.app, R.array.Audio153472_track_files, R.array.Audio153472_track_titles,
				R.array.Audio153472_track_descriptions, R.array.Audio153472_track_types).build().getItem(index);
	}

	private Intent setAs(AudioItem item, int type) {
		return new Intent(services.app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio153472")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound() throws Exception {
		Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY);
		// The path is relative to the working directory, so the test must run from the module
		// directory.
		byte[] bundled = Files.readAllBytes(new File("src/main/assets/Audio153472/track1.wav").toPath());
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		// For each type the copy must land in the matching public folder under the same name with
		// identical bytes, and the default sound becomes a URI under the media content URI for the
		// copy's path.
		for (int i = 0; i < types.length; i++) {
			services.broadcasts.clear();
			services.start(SetRingtoneService.class, setAs(track(0), types[i]));
			services.await(SetRingtoneService.BROADCAST_RINGTONE_SET);
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track1.wav");
			assertArrayEquals(bundled, Files.readAllBytes(copy.toPath()));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(services.app, types[i]);
			assertNotNull(sound);
			assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()).toString()));
		}

		// Item 2 is a remote track that was never downloaded, so setting it must broadcast an
		// error naming the alarm type and the reason.
		services.start(SetRingtoneService.class, setAs(track(2), RingtoneManager.TYPE_ALARM));
		Intent error = services.await(SetRingtoneService.BROADCAST_ERROR);
		assertEquals("Unable to set the alarm sound: Remote tone has not been downloaded",
				error.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
	}
}
