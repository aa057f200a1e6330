package com.nordelio.camillapp.freemusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track, a bundled asset or a remote file, to the shared storage folder of a sound type,
 * registers it with the media store and makes it the default ringtone, notification or alarm
 * sound. The outcome is broadcast locally as RINGTONE_SET, or as ERROR with ERROR_MESSAGE when the
 * track cannot be read or written.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.nordelio.camillapp.freemusic.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String ACTION_ERROR = PREFIX + "ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			InputStream in = openTrack(item, folder);
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url)));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Since Android 10 the media store names the file in the folder and writes it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
			}
			else
			{
				File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
				directory.mkdirs();
				file = new File(directory, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
			{
				in.close();
				throw new IOException("The media store did not register " + name);
			}
			if (file == null)
			{
				copy(in, getContentResolver().openOutputStream(uri));
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(ACTION_RINGTONE_SET);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static String getDirectoryType(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * A bundled asset lies at folder + "/" + url, or at url with no folder, as the player opens
	 * it; any other track is fetched from its url.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			String filename = item.url;
			if (folder != null && !"".equals(folder))
				filename = folder + "/" + item.url;
			return getAssets().open(filename);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, count);
			}
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
