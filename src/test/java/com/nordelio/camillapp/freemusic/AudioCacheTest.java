/*
 * Drives AudioCacheService and the activity's cache menu through intents against a running stubs/
 * server, then checks broadcasts, files on disk and the cache's item states. Each test gets a new
 * server and AndroidHost in setUp. start() and select() send work and let host.run() carry it to
 * the end, and last() reads the newest recorded broadcast of an action. Cancelling needs a second
 * thread, because host.run() blocks while the downloader works.
 */
package com.nordelio.camillapp.freemusic;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache jobs, started as their callers start them: AudioCacheService by its intents,
 * and the cache options of Audio587775's context menu, with the stubs/ server serving the files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final String PREFIX = "com.nordelio.camillapp.freemusic.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String URL = AndroidHost.SERVER_URL + "remote.flac";
	private static final String SLOW = AndroidHost.SERVER_URL + "slow/remote.flac";
	private static final String SHARED = "audio_cache.dat";
	private static final String MERGED = "Audio587775_cache.dat";
	/**
	 * Row of the remote track in the launched playlist; used as the PLAY intent's TRACK_INDEX and
	 * as the context menu item's id.
	 */
	private static final int REMOTE_TRACK = 2;
	/**
	 * Group ids that select() puts on the menu item to pick a context menu option.
	 */
	private static final int OPTION_PLAY_FROM_CACHE = 11;
	private static final int OPTION_DOWNLOAD_TO_CACHE = 12;
	private static final int OPTION_CANCEL_DOWNLOAD = 13;
	private static final int OPTION_REWIND = 18;
	private static final int OPTION_DELETE_FROM_CACHE = 19;

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;
	private StreamServer server;
	private AndroidHost host;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		server = new StreamServer(AndroidHost.PORT, new File("stubs/www"), 32);
		server.start();
		host = new AndroidHost();
		service = host.service(AudioCacheService.class);
		String broadcast = PREFIX + "AudioCache.broadcast.";
		// Recorded after the host is built, because its constructor clears the
		// LocalBroadcastManager instance, and a receiver registered before would sit on the
		// dropped manager.
		broadcasts = AndroidHost.record(intent -> intent, broadcast + "DOWNLOADED", broadcast + "ALREADY_IN_CACHE", broadcast + "ERROR",
				broadcast + "DELETED", broadcast + "SAVED", broadcast + "LOADED");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void downloadCachesAndAutoplaysThenAnswersInCacheRejectsPagesAndDeletes() throws IOException
	{
		host.launch();
		// Told before the download so that the autoplay that follows finds the cached file's
		// duration and tags.
		String path = tellCachedFile(URL);
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", REMOTE_TRACK);
		// The PendingIntent is what AUTOPLAY fires once the file is cached; the asserts below show
		// the track then plays from the file, not as a stream.
		start(cacheIntent("DOWNLOAD", URL).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
		assertEquals(path, last("DOWNLOADED", "TO_PATH"));
		assertEquals(service.getCacheDirectory(), new File(path).getParent());
		assertArrayEquals(Files.readAllBytes(new File("stubs/www/remote.flac").toPath()), Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isItemCached(URL));
		AudioService audioService = host.service(AudioService.class);
		assertEquals(URL, audioService.getCurrentItem().url);
		assertFalse(audioService.isStreaming());

		// A second download of a cached URL answers with the same path and takes the service out
		// of the foreground.
		start(cacheIntent("DOWNLOAD", URL));
		assertEquals(path, last("ALREADY_IN_CACHE", "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());

		String page = AndroidHost.SERVER_URL + "page.html";
		// An HTML page is refused by its MIME type and the item is left in ERROR.
		start(cacheIntent("DOWNLOAD", page));
		assertEquals(app.getString(R.string.error_unacceptable_mime_type, "text/html"), last("ERROR", "FILE"));
		assertEquals(CacheItem.Status.ERROR, service.currentCache.getItemState(page));

		// Deleting needs no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start(cacheIntent("DELETE", URL));
		assertEquals(path, last("DELETED", "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isItemCached(URL));
	}

	@Test
	public void cancelStopsARunningDownload()
	{
		// Sent without running the host: the cancel thread must be set up before host.run() blocks
		// on the download.
		app.startService(cacheIntent("DOWNLOAD", SLOW));
		String path = cancelOnceStarted(SLOW);
		host.run();
		assertEquals(CacheItem.Status.CANCELLED, service.currentCache.getItemState(SLOW));
		// A cancelled download leaves no partial file behind.
		assertFalse(new File(path).exists());
	}

	@Test
	public void cacheFilesAreSavedLoadedMergedAndUpdated() throws IOException
	{
		// Gives the saved file a PAUSED item at 5000 ms to look for after the reload.
		service.setItemStatusAt(URL, 5000, CacheItem.Status.PAUSED);
		start(cacheIntent("SAVE_CACHE", MERGED));
		assertEquals(MERGED, last("SAVED", "FILENAME"));

		restart();
		AudioCacheService.registerCache(MERGED, null);
		start(cacheIntent("LOAD_CACHE", MERGED));
		CacheItem loaded = AudioCacheService.getRegisteredCache(MERGED).getItem(URL);
		assertEquals(5000, loaded.position);
		assertEquals(CacheItem.Status.PAUSED, loaded.state);

		// The activity binds the service to the shared file and merges its own file into it.
		host.launch();
		assertEquals(MERGED, last("LOADED", "FILENAME"));
		assertEquals(5000, service.getCacheItem(URL).position);
		// LOADED reports MERGED, its item keeps its 5000 ms position, and the file itself is gone
		// afterwards.
		assertFalse(app.getFileStreamPath(MERGED).exists());

		// The download ends after the service that asked for it is gone.
		service.download(URL, false, false, null);
		// The service that was asked to download is replaced before the host runs anything; the
		// finished download is then checked by loading SHARED from disk.
		restart();
		host.run();
		assertTrue(new File(last("DOWNLOADED", "TO_PATH")).exists());
		assertTrue(AudioCacheMap.load(app, SHARED).isItemCached(URL));
	}

	@Test
	public void contextMenuCacheOptionsReachTheCache() throws IOException
	{
		Audio587775 activity = host.launch().get();
		String path = tellCachedFile(URL);
		AudioService audioService = host.service(AudioService.class);
		select(activity, OPTION_PLAY_FROM_CACHE);
		assertEquals(URL, audioService.getCurrentItem().url);
		assertFalse(audioService.isStreaming());

		// Lets playback move past 0 so that REWIND has something to undo.
		host.pass(600);
		select(activity, OPTION_REWIND);
		assertEquals(0, audioService.getCurrentPosition());

		select(activity, OPTION_DELETE_FROM_CACHE);
		assertFalse(new File(path).exists());

		// A slow download keeps the downloader busy, so the track's download is still queued.
		service.download(SLOW, false, false, null);
		cancelOnceStarted(SLOW);
		// select() sends DOWNLOAD and CANCEL before the host runs anything, so the track's CANCEL
		// arrives while its download still waits behind SLOW.
		select(activity, OPTION_DOWNLOAD_TO_CACHE, OPTION_CANCEL_DOWNLOAD);
		assertEquals(CacheItem.Status.CANCELLED, service.currentCache.getItemState(URL));
		assertFalse(new File(path).exists());
	}

	/**
	 * A fresh service in the same process, as Android makes one once the last one is destroyed.
	 */
	private void restart()
	{
		service = host.restart(AudioCacheService.class);
	}

	private static Intent cacheIntent(String action, String value)
	{
		// Cache-file actions such as SAVE_CACHE and LOAD_CACHE take a FILENAME, the others a
		// FROM_URI; DELETE with a URL gives FROM_URI = that URL.
		String extra = action.endsWith("CACHE") ? "FILENAME" : "FROM_URI";
		return new Intent(PREFIX + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
				.putExtra(EXTRA + extra, value);
	}

	private void start(Intent intent)
	{
		app.startService(intent);
		host.run();
	}

	/**
	 * Selects the options on the remote track's context menu, then runs what they started.
	 */
	private void select(Audio587775 activity, int... options)
	{
		for (int option : options)
		{
			// The item's id is the row and its group id the option, the two things
			// onContextItemSelected is given here.
			RoboMenuItem item = new RoboMenuItem(REMOTE_TRACK);
			item.setGroupId(option);
			activity.onContextItemSelected(item);
		}
		// The host runs once after all options, so several options reach the services before any
		// of their work is done.
		host.run();
	}

	private String last(String action, String extra)
	{
		for (int i = broadcasts.size() - 1; i >= 0; i--)
		{
			// Matching on "." plus the action keeps LOADED from matching DOWNLOADED; null comes
			// back when no such broadcast was recorded.
			if (broadcasts.get(i).getAction().endsWith("." + action))
			{
				return broadcasts.get(i).getStringExtra(EXTRA + extra);
			}
		}
		return null;
	}

	/**
	 * Tells the media shadows the track that the cache will hold, and returns its path.
	 */
	private String tellCachedFile(String url) throws IOException
	{
		// The path is the one the cache will give the downloaded file, so the player can be told
		// about it before the file exists.
		String path = service.currentCache.createItemFilePath(url);
		AndroidHost.tell(DataSource.toDataSource(path), FlacInfo.read(new File("stubs/www/remote.flac")));
		return path;
	}

	/**
	 * The host waits on the downloader's thread, so this thread sends the activity's CANCEL to the
	 * running downloader once the first bytes of url are on disk, as Android's main thread would.
	 */
	private String cancelOnceStarted(String url)
	{
		File partial = new File(service.currentCache.createItemFilePath(url));
		Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", service.currentFileName);
		new Thread(() ->
		{
			// Busy-waits up to 5 s for the first bytes; after that the cancel is sent anyway.
			for (long end = System.currentTimeMillis() + 5000; partial.length() == 0 && System.currentTimeMillis() < end;)
			{
				Thread.yield();
			}
			// TIMESTAMP is set at sending time; onStartCommand is called straight on the running
			// FileDownloader from this thread.
			host.service(FileDownloader.class).onStartCommand(cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 0);
		}).start();
		return partial.getPath();
	}
}
