package com.nordelio.camillapp.freemusic;

import android.content.Context;

/**
 * Playback preferences. No setting chooses another player type, so it is always STREAM.
 */
public class PodcastPreferences
{
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
