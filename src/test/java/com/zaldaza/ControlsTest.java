/*
 * Checks two custom controls under Robolectric. Given a preferred span count of 3,
 * ColumnGridLayoutManager must pick 4 for a 1600-pixel RecyclerView on a large screen. That holds
 * when it is attached before or after layout, and after reattaching. On a normal screen it must
 * keep 3. CustomCheckboxPreference is bound to a row whose title was forced onto one line, and
 * must leave it able to wrap.
 */
package com.zaldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	/**
	 * A RecyclerView 1600 pixels wide on the screen of an activity; the class comment's worked
	 * case has a 1200-pixel window.
	 */
	static RecyclerView recyclerView(final ColumnGridLayoutManager manager)
	{
		// A real activity gives the view a window, so setting the content view and idling the main
		// looper runs measure and layout.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final RecyclerView view = new RecyclerView(activity);
		if (manager != null)
			view.setLayoutManager(manager);
		// The view is 1600 pixels wide, while the w1200dp mdpi qualifiers make the window 1200
		// pixels.
		activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-mdpi")
	public void largeScreenPicksTheSpanCountNearestTheTargetWidth()
	{
		final RecyclerView laidOut = recyclerView(null);
		// Confirms that layout ran before the manager is attached.
		assertEquals(1600, laidOut.getWidth());
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(laidOut.getContext(), 3);
		laidOut.setLayoutManager(manager);
		assertEquals(4, manager.getSpanCount());

		// Attached before layout, the width is 0: the count comes once layout has run.
		final ColumnGridLayoutManager early = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
		final RecyclerView view = recyclerView(early);
		assertEquals(4, early.getSpanCount());

		// Each attach searches from the preferred count again, so reattaching keeps 4.
		final ViewGroup parent = (ViewGroup)view.getParent();
		for (int i = 0; i < 2; i++)
		{
			parent.removeView(view);
			parent.addView(view);
		}
		assertEquals(4, early.getSpanCount());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
	public void normalScreenKeepsThePreferredSpanCount()
	{
		final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
		recyclerView(manager);
		// Same sizes but a normal screen, so the preferred count is kept.
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void checkboxPreferenceLetsItsTitleWrap()
	{
		final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
			android.support.v7.preference.R.style.PreferenceThemeOverlay);
		final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A title long enough to need a second line on a narrow screen");
		final View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
		final TextView title = row.findViewById(android.R.id.title);
		// Forced onto one line first, so the check after binding can pass only if binding lifted
		// that limit.
		title.setSingleLine(true);

		// createInstanceForTests wraps the inflated row without a RecyclerView.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertTrue(title.getMaxLines() > 1);
	}
}
