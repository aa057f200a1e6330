/*
 * Asks the system's ConnectivityManager, through a statically held context, whether an active
 * network exists and is available or connected.
 */
package com.nordelio.camillapp.freemusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The system's connectivity state. FreeMusicApplication hands it the application context.
 */
public final class NetworkUtils
{
	/**
	 * Must be set before either check runs, as both reach getSystemService through it.
	 */
	static Context applicationContext;

	private static NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager manager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable()
	{
		// A null info means there is no active network, so the check returns false.
		NetworkInfo info = getActiveNetworkInfo();
		return (info != null) && info.isAvailable();
	}

	public static boolean isConnected()
	{
		NetworkInfo info = getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
