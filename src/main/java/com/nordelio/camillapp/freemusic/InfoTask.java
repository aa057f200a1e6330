package com.nordelio.camillapp.freemusic;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that look up a track's info off the main thread for the track info dialog.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	public interface Listener
	{
		void onInfoReady(String title, String artist, String album, String year);
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set, with "" for
	 * each one the file does not hold, and releases the retriever.
	 */
	static String[] readMetadata(MediaMetadataRetriever retriever)
	{
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
		String[] values = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
		{
			String value = retriever.extractMetadata(keys[i]);
			values[i] = (value != null ? value : "");
		}
		release(retriever);
		return values;
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
