/*
 * Answers from the context's current resources, so both results follow configuration changes.
 */
package com.zaldaza;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager sizes its spans by.
 */
final class ScreenUtils
{
	private ScreenUtils()
	{
	}

	/**
	 * Large means the large screen-size class or bigger (xlarge).
	 */
	static boolean isLargeScreen(final Context context)
	{
		// The mask keeps only the size bits; the size constants rise with size, so >= LARGE also
		// admits XLARGE.
		final int size = context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The width of the app's window in pixels.
	 */
	static int getWindowWidth(final Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
