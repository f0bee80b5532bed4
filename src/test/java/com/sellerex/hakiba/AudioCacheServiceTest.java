/*
 * Runs AudioCacheService under Robolectric against an in-process HTTP server on the loopback
 * address. It checks downloads, failures, cancels, deletes, per-item state, and the saving,
 * loading and merging of the cache map. setUp fills the byte pattern TRACK, starts the server with
 * three paths and creates the AppServices helper that runs services and records the broadcasts
 * listed to it. Each test starts the service with intents through download or bind, then waits on
 * those broadcasts or on cache state. tearDown opens the release latch before stopping the server
 * and clears the map registered as audio_cache.dat, so no test meets another's waiting handler or
 * entries.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Served body of 100000 bytes; setUp sets each byte to its index cut to a byte, e.g. index 300
	 * holds 44, so a copy with a missing, doubled or shifted block fails assertArrayEquals.
	 */
	private static final byte[] TRACK = new byte[100000];
	private HttpServer server;
	private String base;
	/**
	 * Handed to the /slow.mp3 handler so the test decides when that response may finish; each test
	 * instance gets a new one.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private AppServices services;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port, read back below for base, so runs never clash
		// over a fixed port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool runs each exchange on its own thread, so a /slow.mp3 handler waiting on
		// release does not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TRACK);
			}
		});
		// Serves TRACK through AppServices.respondInTwoParts, split at byte 20000 and gated by
		// release, so a download can be caught while under way.
		server.createContext("/slow.mp3", exchange ->
				AppServices.respondInTwoParts(exchange, "audio/mpeg", TRACK, 20000, release));
		// Answers 200 with a five-byte HTML body typed text/html; the failure test expects this to
		// end in ERROR just like a missing path.
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, 5);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("<html".getBytes());
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The listed actions are the broadcasts these tests await or look up through services.
		services = new AppServices(RuntimeEnvironment.getApplication(),
				AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
				AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_STATUS_CHANGE);
	}

	@After
	public void tearDown() {
		// Opened before the server stops so a /slow.mp3 handler still waiting on it can return
		// instead of blocking its thread.
		release.countDown();
		server.stop(0);
		services.close();
		// Drops the map registered under audio_cache.dat so the next test does not start from this
		// test's entries.
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/**
	 * The autoplay flag and its PendingIntent are added only when autoplay is non-null, so null
	 * asks for a plain download.
	 */
	private AudioCacheService download(String uri, PendingIntent autoplay) {
		Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		if (autoplay != null) {
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay);
		}
		return services.start(AudioCacheService.class, intent);
	}

	/**
	 * Starts the service with ACTION_START and takes the instance from its LocalBinder, so tests
	 * call its methods as a bound client would. The cast is unchecked because onBind returns a
	 * plain IBinder.
	 */
	@SuppressWarnings("unchecked")
	private AudioCacheService bind() {
		AudioCacheService service = services.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
		return ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).serviceReference.get();
	}

	@Test
	public void downloadStoresFileBroadcastsPathAndSendsAutoplayIntent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		String uri = base + "/track.mp3";
		AudioCacheService service = download(uri, play);
		// The reported path must lie in the service's cache directory and hold exactly TRACK.
		Intent downloaded = services.await(AudioCacheService.BROADCAST_DOWNLOADED);
		String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		// get(0) requires the autoplay PendingIntent's broadcast to be the first one the
		// application records.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void failedDownloadGivesErrorAndKeepsNoFile() {
		// No context is registered for this path, so the JDK HttpServer answers 404, which the
		// error text must contain.
		String uri = base + "/missing.mp3";
		AudioCacheService service = download(uri, null);
		Intent error = services.await(AudioCacheService.BROADCAST_ERROR);
		assertTrue(error.getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
		assertFalse(service.isCached(uri));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
		// Neither the final file nor the partial file may remain after the failure.
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertFalse(new File(service.getPartialPath(uri)).exists());

		String page = base + "/page.mp3";
		download(page, null);
		// The ERROR broadcast from the first uri is still recorded, so the test polls this uri's
		// state instead of awaiting ERROR.
		services.runUntil(() -> service.getCacheItem(page).state == CacheItem.CacheState.ERROR);
		assertFalse(service.isCached(page));
	}

	@Test
	public void cancelDuringDownloadGivesCancelled() {
		String uri = base + "/slow.mp3";
		AudioCacheService service = download(uri, null);
		// The transfer is now under way, and the handler holds back the rest of TRACK until
		// release opens.
		services.await(AudioCacheService.BROADCAST_DOWNLOADING);
		service.cancelDownload(uri);
		// Lets any service start queued by the cancel run before the response is released, so the
		// cancel is in place when the data arrives.
		services.runUntil(() -> shadowOf(services.app).peekNextStartedService() == null);
		release.countDown();
		// Once release opens, the transfer ends and the item must be CANCELLED, with no DOWNLOADED
		// broadcast and no partial file left.
		services.runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(service.isCached(uri));
		assertNull(services.received(AudioCacheService.BROADCAST_DOWNLOADED));
		assertFalse(new File(service.getPartialPath(uri)).exists());
	}

	@Test
	public void secondDownloadOfCachedUrlIsAlreadyInCache() {
		String uri = base + "/track.mp3";
		download(uri, null);
		services.await(AudioCacheService.BROADCAST_DOWNLOADED);
		download(uri, null);
		// A second ACTION_DOWNLOAD for a downloaded uri must answer ALREADY_IN_CACHE naming that
		// uri.
		Intent already = services.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		assertEquals(uri, already.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
	}

	@Test
	public void deleteByIntentAndByMethodRemovesFileAndBroadcastsDeleted() {
		String uri = base + "/track.mp3";
		AudioCacheService service = download(uri, null);
		String path = services.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// First path is ACTION_DELETE by intent; the DELETED broadcast must carry the path that
		// DOWNLOADED reported.
		services.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_DELETE)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
		assertEquals(path, services.await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));

		// Clearing the record makes the next awaits wait for the new DOWNLOADED and DELETED rather
		// than return the earlier ones.
		services.broadcasts.clear();
		download(uri, null);
		services.await(AudioCacheService.BROADCAST_DOWNLOADED);
		// Second path is deleteCached on the bound instance, which returns true for a cached uri
		// and also broadcasts DELETED.
		assertTrue(bind().deleteCached(uri));
		services.await(AudioCacheService.BROADCAST_DELETED);
		assertFalse(new File(path).exists());
	}

	@Test
	public void mapSurvivesServiceAndOlderScreenMapIsMergedAndDeleted() throws Exception {
		String uri = base + "/track.mp3";
		// Binds and names audio_cache.dat as the current map file, then drains queued service
		// starts before the download begins.
		AudioCacheService service = bind();
		service.setCurrentFile("audio_cache.dat");
		services.runUntil(() -> shadowOf(services.app).peekNextStartedService() == null);
		download(uri, null);
		services.await(AudioCacheService.BROADCAST_DOWNLOADED);
		services.broadcasts.clear();
		services.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"));
		services.await(AudioCacheService.BROADCAST_SAVED);
		// a save naming another map file writes the map kept under that name
		AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		other.setState("http://127.0.0.1/other.mp3", CacheItem.CacheState.QUEUED);
		// The file saved under other_cache.dat must hold only the other map's entry, while the
		// service's own map still holds uri.
		AudioCacheService.registerCache("other_cache.dat", other);
		services.broadcasts.clear();
		services.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_SAVE_CACHE)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "other_cache.dat"));
		services.await(AudioCacheService.BROADCAST_SAVED);
		try (InputStream in = new FileInputStream(services.app.getFileStreamPath("other_cache.dat"))) {
			AudioCacheMap saved = AudioCacheMap.read(in);
			assertTrue(saved.contains("http://127.0.0.1/other.mp3"));
			assertFalse(saved.contains(uri));
		}
		assertTrue(service.isCached(uri));

		// Ends the service and drops the registered map, so the next bind must rebuild its map
		// from the saved file.
		services.destroy(AudioCacheService.class);
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		older.setState("http://127.0.0.1/old.mp3", CacheItem.CacheState.QUEUED);
		// A second map file, Audio153472_cache.dat, holding one QUEUED entry, to be merged in
		// below.
		try (OutputStream out = new FileOutputStream(services.app.getFileStreamPath("Audio153472_cache.dat"))) {
			older.write(out);
		}

		services.broadcasts.clear();
		service = bind();
		service.setCurrentFile("audio_cache.dat");
		// Setting the file on the fresh instance loads the saved map, so uri comes back
		// DOWNLOADED.
		services.await(AudioCacheService.BROADCAST_LOADED);
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);

		services.start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_LOAD_CACHE));
		services.broadcasts.clear();
		// mergeAndDelete must add the named file's entries, broadcast LOADED and remove that file,
		// while entries already present, such as uri, stay.
		service.mergeAndDelete("Audio153472_cache.dat");
		services.await(AudioCacheService.BROADCAST_LOADED);
		services.runUntil(() -> !services.app.getFileStreamPath("Audio153472_cache.dat").exists());
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://127.0.0.1/old.mp3").state);
		assertTrue(service.isCached(uri));
	}

	@Test
	public void itemMethodsKeepTheMap() {
		AudioCacheService service = bind();
		String uri = "http://127.0.0.1/a.mp3";
		// An untracked uri still yields a non-null item from getCacheItem.
		assertFalse(service.isTracked(uri));
		assertNotNull(service.getCacheItem(uri));
		// setItemState makes the uri tracked and broadcasts STATUS_CHANGE with the state's name in
		// EXTRA_STATUS and the uri in EXTRA_FILE.
		service.setItemState(uri, CacheItem.CacheState.PAUSED);
		assertTrue(service.isTracked(uri));
		Intent status = services.await(AudioCacheService.BROADCAST_STATUS_CHANGE);
		assertEquals("PAUSED", status.getStringExtra(AudioCacheService.EXTRA_STATUS));
		assertEquals(uri, status.getStringExtra(AudioCacheService.EXTRA_FILE));
		// Setting downloaded and progress changes only those fields; the state stays PAUSED.
		service.setItemDownloaded(uri, true);
		service.setItemProgress(uri, 1234);
		CacheItem item = service.getCacheItem(uri);
		assertTrue(item.downloaded);
		assertEquals(1234, item.progress);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		// No file was ever fetched for this uri, and its file path is expected to be empty.
		assertEquals("", service.getFilePath(uri));
	}

	@Test
	public void downloadsBeforeTheFirstMapFileAreKeptInIt() {
		String uri = base + "/track.mp3";
		// This download runs before any map file has been named.
		download(uri, null);
		services.await(AudioCacheService.BROADCAST_DOWNLOADED);
		AudioCacheService service = bind();
		service.setCurrentFile("audio_cache.dat");
		assertTrue(service.isCached(uri));
		// An ERROR broadcast is expected after the map file is set, and the entry must still be
		// cached once it has come.
		services.await(AudioCacheService.BROADCAST_ERROR);
		assertTrue(service.isCached(uri));
	}
}
