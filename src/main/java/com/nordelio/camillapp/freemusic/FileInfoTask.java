package com.nordelio.camillapp.freemusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track given by its URL and hands it to the listener on the main thread,
 * with "" for every value when the file cannot be read.
 */
public class FileInfoTask extends InfoTask<String, String[]>
{
	private final InfoTask.Listener listener;

	public FileInfoTask(InfoTask.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			release(retriever);
			return new String[] { "", "", "", "" };
		}
	}

	@Override
	protected void onPostExecute(String[] metadata)
	{
		this.listener.onInfoReady(metadata[0], metadata[1], metadata[2], metadata[3]);
	}
}
