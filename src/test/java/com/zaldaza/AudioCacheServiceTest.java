/*
 * Exercises the audio cache service end to end under Robolectric, against a local HTTP server. The
 * server answers every path with zero bytes: 100 as text/html for .html paths and 20000 as
 * audio/mpeg otherwise, sent in two halves. setUp also registers a receiver that records every
 * cache and progress broadcast, then binds to the service through Host. Each test picks its own
 * cache file with switchTo, starts intents built by cacheIntent, drains them through Host, and
 * checks the newest broadcasts with last.
 */
package com.zaldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Every action and extra name in these tests starts with this prefix.
	 */
	static final String	PREFIX = "com.example.audioplayer.";
	static final String	FROM_URI = PREFIX + "extra.FROM_URI";

	final Host				host = new Host();
	/**
	 * The receiver fills this on the main thread; last scans it for the newest match.
	 */
	final List<Intent>		broadcasts = new ArrayList<>();
	/**
	 * Counted down once to let the /slow response send its second half. tearDown also counts it
	 * down, so an unreleased response does not keep the server thread waiting.
	 */
	final CountDownLatch	release = new CountDownLatch(1);
	final BroadcastReceiver	receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	HttpServer				server;
	String					base;
	AudioCacheService		cache;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back into base; backlog 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			// Zero-filled bodies are enough, since the checks look only at length and content
			// type.
			final byte[] body = new byte[path.endsWith(".html") ? 100 : 20000];
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is announced before any byte is sent, so a client cut off after the
			// first half sees a short body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				// The first half is flushed so the client sees progress before the slow path
				// blocks; for an audio body that is 10000 bytes.
				out.write(body, 0, body.length / 2);
				out.flush();
				// The slow track holds its second half back until the test lets it go.
				if (path.startsWith("/slow"))
					release.await(10, TimeUnit.SECONDS);
				// body.length - body.length / 2 sends the rest even when the length is odd.
				out.write(body, body.length / 2, body.length - body.length / 2);
			}
			catch (final IOException | InterruptedException e)
			{
				// The client went away mid-download.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// One receiver hears the downloader's progress and five cache results, so every test can
		// look any of them up with last.
		final IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
		for (final String name : new String[] {"DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// tearDown unregisters it, so receivers do not pile up across tests.
		LocalBroadcastManager.getInstance(host.application).registerReceiver(receiver, filter);

		// Host creates the service once and keeps it, so cache and every intent started later
		// share the same instance.
		final AudioCacheService service = host.service(AudioCacheService.class);
		@SuppressWarnings("unchecked")
		final ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service.onBind(new Intent());
		cache = binder.getService();
	}

	@After
	public void tearDown()
	{
		// A held slow response is released first, so the server thread can end before stop.
		release.countDown();
		host.destroyServices();
		LocalBroadcastManager.getInstance(host.application).unregisterReceiver(receiver);
		server.stop(0);
	}

	Intent last(final String action)
	{
		// Keeps the latest match rather than the first, because a test may cause the same
		// broadcast more than once; null if none came.
		Intent found = null;
		for (final Intent intent : broadcasts)
			if (intent.getAction().equals(PREFIX + action))
				found = intent;
		return found;
	}

	Intent cacheIntent(final String action)
	{
		// An explicit component is required, because Host.start finds the service class from it.
		return new Intent(PREFIX + "AudioCache.action." + action, null, host.application, AudioCacheService.class);
	}

	void switchTo(final String filename)
	{
		// Any intents that switchCache starts are delivered at once, so the cache is ready before
		// the test goes on.
		cache.switchCache(filename);
		host.deliverStartedServices();
	}

	@Test
	public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception
	{
		switchTo("downloads.json");
		final String uri = base + "song.mp3";
		// The 'autoplay' action is checked below among the application's broadcasts, showing that
		// the intent was fired after the download.
		final PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		host.start(cacheIntent("DOWNLOAD")
			.putExtra(FROM_URI, uri)
			.putExtra(PREFIX + "extra.AUTOPLAY", true)
			.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
		host.deliverStartedServices();

		final File file = new File(cache.getItemPath(uri));
		assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
		// 20000 is the server's audio body length, so the whole body was written.
		assertEquals(20000, file.length());
		assertTrue(cache.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
		assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
		assertEquals(20000, last("FileDownloader.broadcast.PROGRESS").getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
		assertEquals("autoplay", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
		assertEquals("downloads.json", last("AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
		// Reading the file afresh shows that a real write came with the SAVED broadcast.
		assertTrue(AudioCacheMap.load(host.application.getFileStreamPath("downloads.json")).isCached(uri));

		// Asked again, the file on disk is kept: nothing is fetched, counted or shown.
		host.start(cacheIntent("DOWNLOAD").putExtra(FROM_URI, uri));
		assertTrue(shadowOf(cache).isForegroundStopped());
		// Asked to overwrite it, the downloader is told to.
		host.start(cacheIntent("DOWNLOAD").putExtra(FROM_URI, uri).putExtra(PREFIX + "extra.OVERWRITE", true));
		assertTrue(shadowOf(host.application).getNextStartedService().getBooleanExtra(PREFIX + "extra.OVERWRITE", false));

		host.start(cacheIntent("DELETE").putExtra(FROM_URI, uri));
		// Deletion ends on another thread, so the test polls for its broadcast.
		Host.waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void htmlInsteadOfAudioIsAnError()
	{
		switchTo("errors.json");
		final String uri = base + "page.html";
		host.start(cacheIntent("DOWNLOAD").putExtra(FROM_URI, uri));
		host.deliverStartedServices();

		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
		final Intent error = last("AudioCache.broadcast.ERROR");
		assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
		// The message names the content type the server sent, text/html; charset=utf-8.
		assertTrue(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getItemPath(uri)).exists());
	}

	@Test
	public void cancelStopsARunningDownloadAndDropsItsPart() throws Exception
	{
		switchTo("cancel.json");
		final String uri = base + "slow.mp3";
		host.start(cacheIntent("DOWNLOAD").putExtra(FROM_URI, uri));
		// Only start is called, not deliverStartedServices, so the download runs on its worker
		// while the test goes on. Draining it would wait on the held second half.
		host.start(shadowOf(host.application).getNextStartedService());
		// A progress broadcast means the first 10000 bytes have arrived and the server is now
		// holding the rest.
		Host.waitFor(() -> last("FileDownloader.broadcast.PROGRESS") != null);

		cache.cancelDownload(uri);
		// The intent that cancelDownload starts is delivered the same way, while the download is
		// still blocked.
		host.start(shadowOf(host.application).getNextStartedService());
		// The rest is sent only now, after the cancel, and the download must still end as
		// CANCELLED.
		release.countDown();
		Host.waitFor(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);

		final String path = cache.getItemPath(uri);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void saveLoadAndSwitchKeepTheEntries()
	{
		switchTo("saved.json");
		final String uri = base + "kept.mp3";
		// This changes the entry in memory only; SAVE_CACHE then writes it to saved.json.
		cache.setItemSizeAndStatus(uri, 1234, CacheItem.Status.DOWNLOADED);
		host.start(cacheIntent("SAVE_CACHE"));
		host.deliverStartedServices();
		assertEquals("saved.json", last("AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

		host.start(cacheIntent("LOAD_CACHE"));
		host.deliverStartedServices();
		assertEquals("saved.json", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertEquals(1234, cache.getCacheItem(uri).size);

		// Another cache, then back to the saved one as after a restart: read from its file.
		switchTo("other.json");
		assertFalse(cache.hasEntry(uri));
		AudioCacheService.registerCacheMap("saved.json", null);
		switchTo("saved.json");
		assertEquals(1234, cache.getCacheItem(uri).size);
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
	}

	@Test
	public void mergeLoadTakesTheOtherFileInAndDeletesIt() throws Exception
	{
		// A map with capacity 10 and no deletion listener, saved as the other file to merge.
		final AudioCacheMap other = new AudioCacheMap(10, null);
		other.setSize(base + "merged.mp3", 77);
		final File otherFile = host.application.getFileStreamPath("merge.json");
		other.save(otherFile);
		switchTo("main.json");
		cache.setItemSize(base + "own.mp3", 5);

		cache.startMergeLoad("merge.json");
		host.deliverStartedServices();
		assertEquals(77, cache.getCacheItem(base + "merged.mp3").size);
		assertEquals(5, cache.getCacheItem(base + "own.mp3").size);
		// The merged file is deleted on another thread, so the test polls until it is gone.
		Host.waitFor(() -> !otherFile.exists());

		// A merged file is not asked for again.
		other.save(otherFile);
		cache.startMergeLoad("merge.json");
		// No service intent is started for the second request, even though the file exists again.
		assertNull(shadowOf(host.application).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception
	{
		switchTo("first.json");
		final String uri = base + "late.mp3";
		host.start(cacheIntent("DOWNLOAD").putExtra(FROM_URI, uri));
		// The cache changes before the download ends.
		cache.switchCache("second.json");
		host.deliverStartedServices();

		assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(FROM_URI));
		// The switched-to map has no entry, while first.json holds the finished download with all
		// 20000 bytes.
		assertFalse(cache.hasEntry(uri));
		final AudioCacheMap first = AudioCacheMap.load(host.application.getFileStreamPath("first.json"));
		assertTrue(first.isCached(uri));
		assertEquals(20000, new File(first.getPath(uri)).length());
	}

	@Test
	public void fullMapEvictsTheLeastRecentlyUsedFile() throws Exception
	{
		final List<String> deleted = new ArrayList<>();
		final AudioCacheMap map = new AudioCacheMap(2, (key, path, gone) -> deleted.add(key + " " + gone));
		final File[] files = new File[3];
		for (int i = 0; i < 3; i++)
		{
			// Reading a0's status just before the third entry makes a1 the least recently used of
			// the two. So a1, not a0, is evicted when a2 arrives in the 2-entry map.
			if (i == 2)
				map.getStatus("a0");
			files[i] = File.createTempFile("evict", ".mp3");
			map.setPath("a" + i, files[i].getPath());
			map.setCached("a" + i, true);
		}
		// The listener saw a1 once with gone true, and its file was deleted from disk.
		assertEquals(List.of("a1 true"), deleted);
		assertFalse(files[1].exists());
		assertTrue(files[0].exists() && map.hasEntry("a0") && !map.hasEntry("a1"));
	}
}
