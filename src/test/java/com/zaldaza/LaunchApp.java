/*
 * Boots the app's launcher activity under Robolectric and prints each laid-out row of its track
 * list as its text1 and text2.
 */
package com.zaldaza;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: launches the launcher activity from its launcher
 * intent, runs the services it starts and prints what the screen lists. Run with
 * mvn -B test -Dtest=LaunchApp (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
	@Test
	public void launch() throws Exception
	{
		final Host host = new Host();
		final Intent launcher = host.application.getPackageManager().getLaunchIntentForPackage(host.application.getPackageName());
		// The activity class is named only as a string, so it is loaded by reflection; asSubclass
		// throws if that class is not an Activity.
		final Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
		// Runs only after setup, so services the activity started while being created are
		// delivered before the list is read.
		host.deliverStartedServices();

		System.out.println("Launched " + type.getSimpleName() + ": " + activity.getTitle());
		final RecyclerView tracks = activity.findViewById(R.id.tracks);
		// Counts only the rows laid out, not every adapter item.
		for (int i = 0; i < tracks.getChildCount(); i++)
			System.out.println("  " + ((TextView)tracks.getChildAt(i).findViewById(android.R.id.text1)).getText()
				+ " - " + ((TextView)tracks.getChildAt(i).findViewById(android.R.id.text2)).getText());
	}
}
