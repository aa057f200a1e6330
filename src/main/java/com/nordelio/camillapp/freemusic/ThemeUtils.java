/*
 * Resolves theme attributes to colours or resource ids. Every colour getter goes through getColor,
 * which reads one attribute from a one-element TypedArray and returns the caller's default when
 * the theme leaves it unset.
 */
package com.nordelio.camillapp.freemusic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils
{
	public static int getThemeColor(Context context, int attr)
	{
		// A default of 0 is a fully transparent colour.
		return getColor(context.getTheme(), attr, 0);
	}

	/**
	 * 0 when the theme does not set the attribute to a resource.
	 */
	public static int getThemeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId names the resource the attribute finally
		// points at.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Resources.Theme createTheme(Context context, int themeId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	public static int getForegroundColor(Resources.Theme theme)
	{
		// The default -1 is 0xFFFFFFFF, opaque white.
		return getColor(theme, android.R.attr.textColorPrimary, -1);
	}

	public static int getSecondaryColor(Resources.Theme theme, int defaultColor)
	{
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor)
	{
		TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
		try
		{
			return array.getColor(0, defaultColor);
		}
		finally
		{
			array.recycle();
		}
	}
}
