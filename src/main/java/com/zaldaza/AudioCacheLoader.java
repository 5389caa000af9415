/*
 * Runs on the IntentService worker thread, one request at a time: it parses the named private file
 * into a map, hands that map to AudioCacheService, then broadcasts the outcome locally.
 */
package com.zaldaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name
 * with AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME; the
 * MERGE_AND_DELETE extra goes back on each, so the service knows a merge load from a plain one.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		String action;
		try {
			// Registration happens only when the load succeeds; on any exception the service keeps
			// whatever map it already had under that name.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
			action = "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.example.audioplayer.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast_intent = new Intent(action);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		broadcast_intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
	}
}
