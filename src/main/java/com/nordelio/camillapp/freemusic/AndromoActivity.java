package com.nordelio.camillapp.freemusic;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook and the
 * toolbar up as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	public static class ActivityHelper
	{
		/**
		 * True when the manifest names a parent screen to go up to.
		 */
		public boolean isParentReachable(Activity activity, String themeName)
		{
			return NavUtils.getParentActivityName(activity) != null;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	public abstract String[] getParentClassNamesArray();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId)
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setTitle(titleId);
		}
	}

	/**
	 * Called with the toolbar's colours when they are known; the base has nothing to colour.
	 */
	protected void onToolbarSwatchReady(int primaryColor, int populationCount)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
}
