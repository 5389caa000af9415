/*
 * Receives a TrackInfo result for one AudioItem and fills the activity's track fields. Title and
 * description always come from the item; artist, album and genre come from the result, or are
 * empty when it is null. It then records history, marks the info ready, advances the progress bar
 * and shows dialog 2.
 */
package com.zaldaza;

final class TrackInfoHandler
	implements
		TrackInfoCallback
{
	final AudioPlayerActivity activity;
	final AudioItem audioItem;
	TrackInfoHandler(	final AudioPlayerActivity activity,
						final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.initializeTrackInfoFields();
		activity.trackTitle = audioItem.title;
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
		activity.addItemToHistory();
		activity.trackInfoReady = true;
		activity.tickProgressBar();
		activity.showDialog(2);
	}
}
