package com.zaldaza;

/**
 * Used when no track info is available; fills the same fields as TrackInfoHandler, with empty
 * strings.
 */
final class TrackInfoFallback
	implements
		Runnable
{
	final AudioPlayerActivity	activity;
	final AudioItem	audioItem;
	
	TrackInfoFallback(	final AudioPlayerActivity activity,
						final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.initializeTrackInfoFields();
		// Unlike TrackInfoHandler, the progress bar advances here before the fields are filled
		// and trackInfoReady is set.
		activity.tickProgressBar();
		activity.trackTitle = audioItem.title;
		activity.trackArtist  = "";
		activity.trackAlbum  = "";
		activity.trackGenre  = "";
		activity.trackComment  = "";
		activity.trackDescription  = audioItem.description;
		activity.addItemToHistory();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
