package com.nordelio.camillapp.freemusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset track through its file descriptor, which it closes, and
 * hands it to the listener on the main thread, with "" for every value when it cannot be read.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, String[]>
{
	private final InfoTask.Listener listener;

	public AssetInfoTask(InfoTask.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readMetadata(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			release(retriever);
			return new String[] { "", "", "", "" };
		}
		finally
		{
			try
			{
				descriptor.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] metadata)
	{
		this.listener.onInfoReady(metadata[0], metadata[1], metadata[2], metadata[3]);
	}
}
