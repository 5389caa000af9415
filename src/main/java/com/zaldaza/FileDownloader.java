/*
 * Downloads one URI per request on the IntentService worker thread, streaming into a sibling .part
 * file that is renamed over the target only after a complete, uncancelled read. Cancels are
 * recorded on the main thread in cancelTimes and checked before the download, between chunks and
 * before the rename.
 */
package com.zaldaza;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one download at a time on the worker thread, replacing the
 * file only once the download is whole. Reports by local broadcast: DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.example.audioplayer.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.example.audioplayer.extra.";

	/**
	 * The time of the last cancel of each URI. A download requested before it is cancelled,
	 * whether it is running or still queued; one requested later is not.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken here, on the main thread: onHandleIntent would see it only after the
		// download it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String from_uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
			if (from_uri != null)
				this.cancelTimes.put(from_uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		// Still passed to IntentService, so the cancel is also queued; onHandleIntent drops it,
		// and the service stops only once all queued intents are done.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String from_uri, long timestamp) {
		Long cancel_time = this.cancelTimes.get(from_uri);
		// A request stamped 900 is cancelled by a cancel at 1000 but not by one at 800; a request
		// without TIMESTAMP defaults to 0, so any recorded cancel of its URI stops it.
		return cancel_time != null && cancel_time >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String from_uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		String to_path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
		// Writing to to_path plus .part means a failed or cancelled download never replaces an
		// existing file.
		File part = new File(to_path + ".part");

		if (isCancelled(from_uri, timestamp)) {
			this.cancelTimes.remove(from_uri);
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(from_uri).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status of 400 or more ends the request with an ERROR naming the code and
			// message; nothing is written.
			if (code >= 400) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String content_type = connection.getContentType();
			// For example, audio/mpeg; charset=binary becomes audio/mpeg; a missing header gives
			// an empty type, rejected only if the list contains it.
			String mime_type = content_type != null ? content_type.split(";")[0].trim() : "";
			if (unacceptable_mime_types != null && unacceptable_mime_types.contains(mime_type)) {
				broadcastError(intent, "Unacceptable content type " + mime_type);
				return;
			}

			long total_bytes = connection.getContentLengthLong();
			long progress_bytes = 0;
			long last_progress_time = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// Checked before each chunk is written, so a cancel stops the transfer within
					// one buffer; the partial file is handled below.
					if (isCancelled(from_uri, timestamp))
						break;
					out.write(buffer, 0, count);
					progress_bytes += count;
					// At most a few updates a second; the notification cannot show more.
					long now = System.currentTimeMillis();
					// last_progress_time starts at 0, so the first chunk always reports; the last
					// chunk reports when the length is known, as in 10000 of 10000 bytes, but with
					// a length of -1 only the 250 ms rule applies.
					if (now - last_progress_time >= 250 || progress_bytes == total_bytes) {
						last_progress_time = now;
						Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress_bytes);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total_bytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			}
			// Checked again after the streams close, which also catches a cancel that arrived
			// after the last chunk was written.
			if (isCancelled(from_uri, timestamp)) {
				this.cancelTimes.remove(from_uri);
				part.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			File file = new File(to_path);
			// The old file is deleted first because renameTo may fail when the target exists.
			file.delete();
			if (!part.renameTo(file))
				throw new IOException("cannot move the download to " + to_path);

			Intent downloaded = broadcastIntent(intent, "DOWNLOADED");
			downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
			PendingIntent autoplay_intent = intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT");
			if (autoplay_intent != null)
				downloaded.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", autoplay_intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
		} catch (IOException | RuntimeException e) {
			part.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private Intent broadcastIntent(Intent request, String name) {
		Intent broadcast_intent = new Intent(BROADCAST_PREFIX + name);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		broadcast_intent.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		broadcast_intent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
		return broadcast_intent;
	}

	private void broadcast(Intent request, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
	}

	private void broadcastError(Intent request, String error_message) {
		Intent error = broadcastIntent(request, "ERROR");
		error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", error_message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}
}
