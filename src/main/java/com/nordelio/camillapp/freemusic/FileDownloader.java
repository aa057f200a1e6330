package com.nordelio.camillapp.freemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the running or queued
 * downloads of FROM_URI that were requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.nordelio.camillapp.freemusic.FileDownloader.action.CANCEL";
	private static final String EXTRA_PREFIX = "com.nordelio.camillapp.freemusic.extra.";

	/**
	 * Source URI to the time of its latest CANCEL. Written on the main thread, read on the worker.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread, so that a download running on the worker thread sees
		// the cancel at once.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
					intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = this.cancelTimes.get(fromUri);
		return (cancelTime != null) && (timestamp <= cancelTime);
	}

	/**
	 * The request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT)
	 * travel back with every broadcast.
	 */
	private Intent createBroadcast(Intent request, String name)
	{
		Intent broadcast = new Intent("com.nordelio.camillapp.freemusic.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		return broadcast;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp))
		{
			send(createBroadcast(intent, "CANCELLED"));
			return;
		}
		send(createBroadcast(intent, "DOWNLOADING"));

		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			String contentType = connection.getContentType();
			String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if ((unacceptable != null) && unacceptable.contains(mimeType))
			{
				Intent error = createBroadcast(intent, "ERROR");
				error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unacceptable_mime_type, mimeType));
				send(error);
				return;
			}

			long total = Math.max(connection.getContentLength(), 0);
			long progress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					if (isCancelled(fromUri, timestamp))
					{
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progress += count;
					Intent progressIntent = createBroadcast(intent, "PROGRESS");
					progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
					progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
					send(progressIntent);
				}
			}
			if (cancelled)
			{
				file.delete();
				send(createBroadcast(intent, "CANCELLED"));
			}
			else
			{
				send(createBroadcast(intent, "DOWNLOADED"));
			}
		}
		catch (IOException e)
		{
			file.delete();
			send(createBroadcast(intent, "ERROR"));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
