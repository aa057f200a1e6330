package com.nordelio.camillapp.freemusic;

/**
 * The audio cache as its clients see it; Listener hears of every status change of a cache item.
 */
public interface CacheApi
{
	interface Listener
	{
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
