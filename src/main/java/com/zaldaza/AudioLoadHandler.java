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
		// Only a file that is not audio or is missing records the title; other codes are ignored.
		if (errorCode == MediaResolver.ERROR_NOT_AUDIO || errorCode == MediaResolver.ERROR_NOT_FOUND)
			activity.loadErrorTitle = title;
	}
}
