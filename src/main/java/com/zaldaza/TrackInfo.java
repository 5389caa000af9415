/*
 * Reads a local file's artist, album and genre tags with MediaMetadataRetriever and holds them as
 * non-null strings. read sets the path as the data source and extracts the three keys. It then
 * releases the retriever in every case, including when setDataSource throws.
 */
package com.zaldaza;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of one local audio file.
 */
final class TrackInfo
{
	final String	artist;
	final String	album;
	final String	genre;

	TrackInfo(	final String artist,
				final String album,
				final String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Blocks, so it runs off the UI thread. Returns null when the file has none of the tags;
	 * throws a RuntimeException when the file cannot be read as media.
	 */
	static TrackInfo read(final String path)
	{
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// An object is returned if even one of the three tags is present.
			if (artist == null && album == null && genre == null)
				return null;
			// A tag the file lacks shows as empty, like the fields of media with no tags at all.
			return new TrackInfo(	artist != null ? artist : "",
									album != null ? album : "",
									genre != null ? genre : "");
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (final IOException ignored)
			{
				// Nothing is left to free.
			}
		}
	}
}
