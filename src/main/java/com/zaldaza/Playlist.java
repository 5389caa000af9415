/*
 * Holds an immutable playlist, plus two helpers that produce one while another thread may cancel
 * them. PlaylistLoader's load reads a JSON file from app-private storage into a JSONObject, and
 * createPlaylist then turns that object into a Playlist. Built around a playlist, the loader's
 * save writes the same JSON shape back. PlaylistBuilder collects tracks through addTracks and
 * copies them into a Playlist in build. Each helper keeps a volatile state that a canceller on
 * another thread also writes, and synchronized methods stop a completion from overwriting a
 * cancellation that races it.
 */
package com.zaldaza;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. A collapsed playlist has the metadata only; the managers expand it
 * into a full one from string-array resources, and save and load it as a JSON file in the app's
 * private files.
 */
final class Playlist
{
	/**
	 * Any metadata field may be null: createPlaylist reads each with optString(name, null), and a
	 * builder's optional fields start unset.
	 */
	final String			id;
	final String			title;
	final String			description;
	final String			category;
	final String			creator;
	final String			coverImage;
	final String			homepage;
	final String			type;
	final String			source;
	/**
	 * The constructor wraps this read-only, but the wrapper is only a view, so the list passed in
	 * must not change afterwards; build hands over a fresh copy for this reason.
	 */
	final List<AudioItem>	tracks;

	Playlist(	final String id,
				final String title,
				final String description,
				final String category,
				final String creator,
				final String coverImage,
				final String homepage,
				final String type,
				final String source,
				final List<AudioItem> tracks)
	{
		this.id = id;
		this.title = title;
		this.description = description;
		this.category = category;
		this.creator = creator;
		this.coverImage = coverImage;
		this.homepage = homepage;
		this.type = type;
		this.source = source;
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Reads a playlist file, or writes one when built around a playlist. The managers cancel it
	 * from the main thread by setting loadState, so the worker checks it before it finishes.
	 */
	static final class PlaylistLoader
	{
		enum LoadState
		{
			PENDING,
			LOADING,
			SAVING,
			DONE,
			CANCELLED,
			FAILED
		}

		/**
		 * Written by the worker and by a canceller on another thread, and volatile so that each
		 * sees the other's last write.
		 */
		volatile LoadState	loadState = LoadState.PENDING;
		/**
		 * The saved time in milliseconds that load reads back; it stays 0 until a load succeeds.
		 */
		long				timestamp;
		private Playlist	playlist;
		/**
		 * Set only by a successful load, so createPlaylist must not run before one.
		 */
		private JSONObject	json;

		PlaylistLoader()
		{
		}

		/**
		 * Only this constructor sets playlist, which save needs; the no-argument loader is for
		 * load.
		 */
		PlaylistLoader(final Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * A missing file throws FileNotFoundException, content that is not a playlist an
		 * IOException.
		 */
		void load(	final Context context,
					final String filename) throws IOException
		{
			// A loader cancelled before it starts does no work, and its state stays CANCELLED.
			if (loadState == LoadState.CANCELLED)
				return;
			loadState = LoadState.LOADING;
			// Try-with-resources closes the stream on every path, including the rethrows below.
			try (InputStream in = context.openFileInput(filename))
			{
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
					bytes.write(buffer, 0, count);
				// Decoded as UTF-8 to match save. Content that is not a JSON object, or has no
				// numeric timestamp, throws JSONException.
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			}
			catch (final IOException e)
			{
				// A missing file arrives here as FileNotFoundException; the state becomes FAILED
				// before the rethrow.
				loadState = LoadState.FAILED;
				throw e;
			}
			catch (final JSONException e)
			{
				loadState = LoadState.FAILED;
				throw new IOException(filename + " is not a playlist", e);
			}
			// Reached only on success; finish leaves a cancellation in place.
			finish();
		}

		Playlist createPlaylist(final Context context)
		{
			final List<AudioItem> tracks = new ArrayList<>();
			// A file with no tracks array gives a playlist with no tracks rather than failing.
			final JSONArray items = json.optJSONArray("tracks");
			for (int i = 0; items != null && i < items.length(); i++)
			{
				final JSONObject item = items.optJSONObject(i);
				tracks.add(new AudioItem(	item.optString("file", null),
											item.optString("title", null),
											item.optString("description", null),
											item.optString("trackType", null)));
			}
			return new Playlist(	json.optString("id", null),
									json.optString("title", null),
									json.optString("description", null),
									json.optString("category", null),
									json.optString("creator", null),
									json.optString("coverImage", null),
									json.optString("homepage", null),
									json.optString("type", null),
									json.optString("source", null),
									tracks);
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		void save(	final Context context,
					final String filename) throws IOException
		{
			// Unlike load, save does not check for an earlier cancellation.
			loadState = LoadState.SAVING;
			// MODE_PRIVATE replaces any file of that name rather than appending to it.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				final JSONArray items = new JSONArray();
				for (final AudioItem track : playlist.tracks)
					items.put(new JSONObject()
						.put("file", track.file)
						.put("title", track.title)
						.put("description", track.description)
						.put("trackType", track.trackType));
				// The keys match those that load and createPlaylist read. JSONObject.put removes a
				// key whose value is null, so null fields are left out and read back as null.
				final JSONObject saved = new JSONObject()
					.put("timestamp", System.currentTimeMillis())
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("description", playlist.description)
					.put("category", playlist.category)
					.put("creator", playlist.creator)
					.put("coverImage", playlist.coverImage)
					.put("homepage", playlist.homepage)
					.put("type", playlist.type)
					.put("source", playlist.source)
					.put("tracks", items);
				out.write(saved.toString().getBytes("UTF-8"));
			}
			catch (final IOException e)
			{
				loadState = LoadState.FAILED;
				throw e;
			}
			catch (final JSONException e)
			{
				loadState = LoadState.FAILED;
				throw new IOException("cannot write " + filename, e);
			}
			finish();
		}

		/**
		 * Holds the loader's lock, so a CANCELLED written under the same lock is never replaced by
		 * DONE.
		 */
		private synchronized void finish()
		{
			if (loadState != LoadState.CANCELLED)
				loadState = LoadState.DONE;
		}

		boolean isPending()
		{
			return loadState == LoadState.PENDING;
		}

		boolean isRunning()
		{
			// DONE, FAILED, CANCELLED and PENDING all count as not running.
			return isLoading() || isSaving();
		}

		boolean isLoading()
		{
			return loadState == LoadState.LOADING;
		}

		boolean isSaving()
		{
			return loadState == LoadState.SAVING;
		}

		boolean isCancelled()
		{
			return loadState == LoadState.CANCELLED;
		}

		boolean hasFailed()
		{
			return loadState == LoadState.FAILED;
		}
	}

	/**
	 * Builds an expanded playlist from a collapsed one's metadata and the tracks given to
	 * addTracks. cancel() may come from the main thread; a cancelled build gives null.
	 */
	static final class PlaylistBuilder
	{
		private enum BuildState
		{
			PENDING,
			BUILDING,
			BUILT,
			CANCELLED
		}

		/**
		 * id and title are fixed at construction; the other fields are assigned directly before
		 * build and may stay null.
		 */
		final String	id;
		final String	title;
		String			description;
		String			category;
		String			creator;
		String			coverImage;
		String			homepage;
		String			type;
		String			source;
		/**
		 * Grows across addTracks calls; build copies it, so later additions never change a built
		 * playlist.
		 */
		private final List<AudioItem>		tracks = new ArrayList<>();
		/**
		 * Goes from PENDING to BUILDING on the first addTracks, then to BUILT or CANCELLED.
		 */
		private volatile BuildState			buildState = BuildState.PENDING;

		PlaylistBuilder(	final String id,
							final String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * The four arrays are read by the same index, one track each.
		 */
		PlaylistBuilder addTracks(	final String[] files,
									final String[] titles,
									final String[] descriptions,
									final String[] trackTypes)
		{
			// Only the first call changes the state; after BUILT or CANCELLED, the loop below adds
			// nothing.
			if (buildState == BuildState.PENDING)
				buildState = BuildState.BUILDING;
			// The state is checked again for each track, so a cancel stops the loop partway. For
			// example, with 3 files and a cancel after the second, 2 tracks are kept. The files
			// array sets the count: a shorter titles, descriptions or trackTypes array throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && buildState == BuildState.BUILDING; i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		/**
		 * Synchronized with cancel, so either the cancel wins and this returns null, or build wins
		 * and a later cancel is ignored. Called with no tracks added, it gives an empty playlist.
		 */
		synchronized Playlist build()
		{
			if (buildState == BuildState.CANCELLED)
				return null;
			buildState = BuildState.BUILT;
			return new Playlist(	id,
									title,
									description,
									category,
									creator,
									coverImage,
									homepage,
									type,
									source,
									new ArrayList<>(tracks));
		}

		synchronized void cancel()
		{
			// A cancel after build is ignored, so isCancelled stays false for a delivered
			// playlist.
			if (buildState != BuildState.BUILT)
				buildState = BuildState.CANCELLED;
		}

		boolean isPending()
		{
			return buildState == BuildState.PENDING;
		}

		boolean isRunning()
		{
			return buildState == BuildState.BUILDING;
		}

		boolean isCancelled()
		{
			return buildState == BuildState.CANCELLED;
		}
	}
}
