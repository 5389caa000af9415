package com.zaldaza;

/**
 * Forwards results of loading one audio item to the activity.
 */
final class AudioLoadHandler
	implements
		MediaResolver.AudioLoadListener
{
	final AudioPlayerActivity		activity;
	final AudioItem	audioItem;
	
	AudioLoadHandler(	final AudioPlayerActivity activity,
						final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(final ResolvedMedia resolvedMedia)
	{
		activity.onAudioItemLoaded(audioItem, resolvedMedia);
	}
	
	@Override
	public final void onError(final String title,
						final int errorCode)
	{
		// Only error codes -3 and -1 record the title; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) activity.loadErrorTitle = title;
	}
}
