/*
 * Handles only SET_DOWNLOADED requests, one at a time on the worker thread: it marks the key as
 * cached at PATH with status DOWNLOADED in the chosen map, writes that map back to the named file,
 * and reports by local broadcast. Like AudioCacheSaver, it goes foreground in onCreate.
 */
package com.zaldaza;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one in that file, else a new one. Broadcasts
 * SAVED with KEY, PATH and the autoplay extras once the file is written, ERROR with KEY when it
 * cannot be.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String cache_file = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
		String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
		// Built as ERROR up front and switched to SAVED only after the save succeeds, so any
		// IOException leaves an ERROR that carries KEY alone.
		Intent broadcast_intent = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
		try {
			File file = getFileStreamPath(cache_file);
			AudioCacheMap cache_map = AudioCacheService.findCacheMap(cache_file);
			if (cache_map == null) {
				try {
					cache_map = AudioCacheMap.load(file);
				} catch (FileNotFoundException e) {
					cache_map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				}
			}
			cache_map.setPath(key, path);
			cache_map.setCached(key, true);
			// On a registered map this also fires its status callback; a loaded or new map has
			// none set.
			cache_map.setStatus(key, CacheItem.Status.DOWNLOADED);
			// The file is written even when the map came from the service, so the file then holds
			// this record too.
			cache_map.save(file);

			broadcast_intent.setAction("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			broadcast_intent.putExtra("com.example.audioplayer.extra.PATH", path);
			broadcast_intent.putExtra("com.example.audioplayer.extra.AUTOPLAY",
					intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
			PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
			broadcast_intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplay_intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
	}
}
