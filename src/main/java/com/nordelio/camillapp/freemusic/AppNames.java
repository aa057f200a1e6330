package com.nordelio.camillapp.freemusic;

import android.content.Context;

/**
 * The app's name, as its string resources hold it.
 */
public final class AppNames
{
	public static int getDefaultId(Context context)
	{
		return R.string.app_name;
	}

	public static String getName(Context context, int id)
	{
		return context.getString(id);
	}
}
