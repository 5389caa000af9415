/*
 * Holds the last loaded playlist in a static field that the playlist managers set and clear.
 */
package com.zaldaza;

/**
 * The playlist managers' hooks into the audio service: it keeps the playlist that the last load
 * gave, and lets go of it when that playlist is expanded into a new one.
 */
final class AudioService
{
	/**
	 * Volatile because the managers call the hooks on their worker threads.
	 */
	static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(final Playlist loaded)
	{
		playlist = loaded;
	}

	/**
	 * Told of the collapsed playlist before the expanded one replaces it.
	 */
	static void onPlaylistExpanded(final Playlist collapsed)
	{
		// Compared by reference, so a different playlist loaded in the meantime is kept.
		if (playlist == collapsed)
			playlist = null;
	}
}
