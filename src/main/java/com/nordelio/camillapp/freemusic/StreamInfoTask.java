/*
 * Fetches a stream server's status page off the main thread and turns it into ListenerStats for a
 * callback given at construction. doInBackground derives the page's URL from the stream URL, reads
 * the whole response into memory and hands the decoded text to parseStatusPage. onPostExecute
 * passes whatever came back to the listener, so a network failure and a malformed page reach it
 * the same way, as the empty stats.
 */
package com.nordelio.camillapp.freemusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the listener figures of a live stream from its server's SHOUTCAST-style status page,
 * /7.html on the stream's host and port, whose body reads currentListeners,serverStatus,
 * peakListeners,maxListeners,uniqueListeners,bitrate,currentSong. The listener gets
 * ListenerStats.empty() on the main thread when the page cannot be read or parsed.
 */
public class StreamInfoTask extends InfoTask<String, ListenerStats>
{
	public interface Listener
	{
		void onInfoReady(ListenerStats stats);
	}

	private final Listener listener;

	public StreamInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ListenerStats doInBackground(String... urls)
	{
		try
		{
			URL streamUrl = new URL(urls[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try
			{
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) > 0)
				{
					page.write(buffer, 0, count);
				}
				in.close();
			}
			finally
			{
				connection.disconnect();
			}
			return parseStatusPage(page.toString("UTF-8"));
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
			return ListenerStats.empty();
		}
	}

	private static ListenerStats parseStatusPage(String page)
	{
		String lowerCasePage = page.toLowerCase(Locale.US);
		int start = lowerCasePage.indexOf("<body>");
		int end = lowerCasePage.indexOf("</body>");
		if (start < 0 || end < start)
		{
			return ListenerStats.empty();
		}
		// The limit of 7 keeps commas in the song title: "3,1,10,100,5,128,Artist, Song" gives
		// fields[6] = "Artist, Song".
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
		{
			return ListenerStats.empty();
		}
		ListenerStats stats = new ListenerStats(fields[6]);
		// The figures are trimmed, but a non-number throws NumberFormatException, which
		// doInBackground turns into the empty stats.
		stats.currentListeners = Integer.parseInt(fields[0].trim());
		stats.serverStatus = Integer.parseInt(fields[1].trim());
		stats.peakListeners = Integer.parseInt(fields[2].trim());
		stats.maxListeners = Integer.parseInt(fields[3].trim());
		stats.uniqueListeners = Integer.parseInt(fields[4].trim());
		stats.bitrate = Integer.parseInt(fields[5].trim());
		return stats;
	}

	@Override
	protected void onPostExecute(ListenerStats stats)
	{
		this.listener.onInfoReady(stats);
	}
}
