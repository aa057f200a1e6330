package com.nordelio.camillapp.freemusic;

/**
 * Listener figures of a live stream's server, read from its status page. empty() is one shared
 * instance that stands for "no figures", and callers compare against it by reference.
 */
public class ListenerStats
{
	private static final ListenerStats EMPTY = new ListenerStats("");

	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String currentSong;

	ListenerStats(String currentSong)
	{
		this.currentSong = currentSong;
	}

	public String getCurrentSong()
	{
		return this.currentSong;
	}

	public static ListenerStats empty()
	{
		return EMPTY;
	}
}
