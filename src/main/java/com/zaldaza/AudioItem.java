/*
 * An immutable value holding one track's file or URI, display title, description and track type,
 * all set once by the constructor.
 */
package com.zaldaza;

/**
 * One track of a playlist: the file or stream it plays, what the player screen shows of it, and
 * its track type.
 */
final class AudioItem
{
	final String	file;
	final String	title;
	final String	description;
	final String	trackType;

	AudioItem(	final String file,
				final String title,
				final String description,
				final String trackType)
	{
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
