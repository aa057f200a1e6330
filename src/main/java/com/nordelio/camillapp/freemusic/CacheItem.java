package com.nordelio.camillapp.freemusic;

/**
 * One entry of an AudioCacheMap. filename is the name of the cached file in the cache directory,
 * isLocal tells that the file is in the cache, position is the stored playback position.
 */
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public String filename = "";
	public boolean isLocal;
	public Status state = Status.NONE;
	public int size;
	public int position;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
