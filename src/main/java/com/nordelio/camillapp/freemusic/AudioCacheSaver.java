package com.nordelio.camillapp.freemusic;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private file and
 * answers SAVED, CANCELLED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private volatile boolean destroyed;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver and the updater, on the channel AudioCacheService
	 * creates.
	 */
	static Notification createNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sdcard)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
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
		String filename = intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
		String result = "ERROR";
		if (this.destroyed)
		{
			result = "CANCELLED";
		}
		else if (map != null)
		{
			try
			{
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// answered as ERROR
			}
		}
		Intent broadcast = new Intent("com.nordelio.camillapp.freemusic.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.nordelio.camillapp.freemusic.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
