package com.nordelio.camillapp.freemusic;

import android.app.Application;

/**
 * The app: hands its context to NetworkUtils, whose static checks take none.
 */
public class FreeMusicApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkUtils.applicationContext = this;
	}
}
