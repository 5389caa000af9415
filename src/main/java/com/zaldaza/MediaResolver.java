/*
 * Each resolve call queues one task that tests, in order, for a stream prefix, an existing file
 * and readable tags, and posts exactly one onLoaded or onError to the main thread.
 */
package com.zaldaza;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds what an audio item plays on a worker thread and reports on the UI thread. A name without
 * a directory is a file in the app's private files; an http(s) URI is a stream, handed on as it
 * is.
 */
final class MediaResolver
{
	static final int	ERROR_NOT_FOUND = -1;
	static final int	ERROR_NOT_AUDIO = -3;

	interface AudioLoadListener
	{
		void onLoaded(ResolvedMedia resolvedMedia);

		void onError(String title, int errorCode);
	}

	private final Context			context;
	private final Handler			mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One worker, so resolving and reading tags never block the UI and run in the order asked.
	 */
	final ExecutorService			worker = Executors.newSingleThreadExecutor();

	MediaResolver(final Context context)
	{
		this.context = context;
	}

	static boolean isStream(final String file)
	{
		// The prefix test is case-sensitive, so an upper-case scheme is treated as a local file
		// name.
		return file.startsWith("http://") || file.startsWith("https://");
	}

	String localPath(final String file)
	{
		final File path = new File(file);
		// For example, song.mp3 becomes the files directory plus /song.mp3, while an absolute
		// /sdcard/music/a.mp3 is kept as it is.
		return (path.isAbsolute() ? path : new File(context.getFilesDir(), file)).getAbsolutePath();
	}

	void resolve(	final AudioItem item,
					final AudioLoadListener listener)
	{
		worker.execute(() -> {
			if (isStream(item.file))
			{
				final ResolvedMedia media = new ResolvedMedia(item.file);
				mainHandler.post(() -> listener.onLoaded(media));
				return;
			}
			final String path = localPath(item.file);
			// isFile is false for directories too, so a directory path is reported as
			// ERROR_NOT_FOUND.
			if (!new File(path).isFile())
			{
				mainHandler.post(() -> listener.onError(item.title, ERROR_NOT_FOUND));
				return;
			}
			// Reading the tags fails for a file that holds no media the device can decode.
			try
			{
				TrackInfo.read(path);
			}
			catch (final RuntimeException e)
			{
				mainHandler.post(() -> listener.onError(item.title, ERROR_NOT_AUDIO));
				return;
			}
			// Only the resolved absolute path is handed on, not the item's original name.
			final ResolvedMedia media = new ResolvedMedia(path);
			mainHandler.post(() -> listener.onLoaded(media));
		});
	}
}
