/*
 * Loads a saved audio cache on the IntentService worker thread, which handles one intent at a
 * time, and reports the outcome as a local broadcast whose action ends in the result word. The
 * broadcast carries the filename and the caller's MERGE_AND_DELETE flag back, so the receiver can
 * tell which load finished and what it asked for.
 */
package com.nordelio.camillapp.freemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with AudioCacheService
 * under that name and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean destroyed;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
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
		String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");
		String result;
		try
		{
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			// A load that finishes after the service was destroyed is never registered.
			if (this.destroyed)
			{
				result = "CANCELLED";
			}
			else
			{
				AudioCacheService.registerCache(filename, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			// IllegalArgumentException comes from a status name in the file that CacheItem.Status
			// does not know.
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.nordelio.camillapp.freemusic.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", filename);
		broadcast.putExtra("com.nordelio.camillapp.freemusic.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.nordelio.camillapp.freemusic.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
