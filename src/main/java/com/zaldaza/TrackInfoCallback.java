package com.zaldaza;

/**
 * Receives the tags read from a track on the UI thread.
 */
interface TrackInfoCallback
{
	/**
	 * @param trackInfo null when the media has no tags
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
