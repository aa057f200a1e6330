/*
 * Handles SET_DOWNLOADED on the IntentService worker thread, one intent at a time. It takes the
 * map registered for the named cache file, else loads that file, else starts an empty map with the
 * default capacity. It then marks the key as a downloaded local file, saves unless the service was
 * destroyed, and broadcasts the result. The broadcast echoes KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT, so the receiver can carry on with playback of that track.
 */
package com.nordelio.camillapp.freemusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: SET_DOWNLOADED marks KEY
 * as cached at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, or the file) and
 * saves that file. Answers SAVED, CANCELLED or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start goes to the foreground with the saver's notification content under the
		// updater's own notification id.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		this.destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.nordelio.camillapp.freemusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			// Any other action gets no broadcast at all.
			return;
		}
		String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.KEY");
		String path = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.PATH");
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
			if (map == null)
			{
				// A missing file yields a fresh map rather than FileNotFoundException, so the
				// first download recorded for a cache file still gets saved.
				map = this.getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
						: new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			}
			// Only the file name of path is kept, so path must lie in the cache directory for
			// getItemFilePath to find the file again.
			map.setItemFilePath(key, path);
			map.setItemCached(key, true);
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			// The map is changed even when destroyed; a registered map then keeps the change in
			// memory, but the file is not written.
			if (this.destroyed)
			{
				result = "CANCELLED";
			}
			else
			{
				map.save(this, filename);
				result = "SAVED";
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			// answered as ERROR
		}
		Intent broadcast = new Intent("com.nordelio.camillapp.freemusic.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.nordelio.camillapp.freemusic.extra.KEY", key);
		broadcast.putExtra("com.nordelio.camillapp.freemusic.extra.PATH", path);
		broadcast.putExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY",
				intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY", false));
		broadcast.putExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY_INTENT",
				(PendingIntent) intent.getParcelableExtra("com.nordelio.camillapp.freemusic.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
