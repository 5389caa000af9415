/*
 * Runs on the activity to close its dialog with id 3 and show a long toast saying track
 * information could not be retrieved.
 */
package com.zaldaza;

import android.widget.Toast;

final class TrackInfoErrorToast
	implements
		Runnable
{
	final AudioPlayerActivity activity;

	TrackInfoErrorToast(final AudioPlayerActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(	activity,
							R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG).show();
	}
}
