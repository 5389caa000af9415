/*
 * Wraps one fixed string that is handed to the player as its data source.
 */
package com.zaldaza;

/**
 * What MediaResolver found for an audio item: the path of a local file, or a stream's URI as it
 * was given. Either is a MediaPlayer data source.
 */
final class ResolvedMedia
{
	final String	source;

	ResolvedMedia(final String source)
	{
		this.source = source;
	}
}
