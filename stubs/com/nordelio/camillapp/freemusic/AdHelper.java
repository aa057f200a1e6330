package com.nordelio.camillapp.freemusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public final class AdHelper
{
	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart()
	{
	}
}
