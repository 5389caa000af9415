/*
 * On an IntentService worker thread, looks up the map that AudioCacheService holds under the
 * requested name and serializes it to the private file of the same name. The service goes
 * foreground in onCreate, so the notification is up before any save starts, and every request ends
 * in exactly one broadcast.
 */
package com.zaldaza;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService must call startForeground soon after, or
	 * Android stops the app. The channel is the one AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		// The notification id comes from an id resource, so AudioCacheUpdater, which shares this
		// helper, shows the same notification.
		service.startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setOngoing(true)
						.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
		AudioCacheMap cache_map = AudioCacheService.findCacheMap(filename);
		// ERROR is the default: it stands both when no map is registered under the name and when
		// the write fails.
		String action = "com.example.audioplayer.AudioCacheSaver.broadcast.ERROR";
		if (cache_map != null) {
			try {
				cache_map.save(getFileStreamPath(filename));
				action = "com.example.audioplayer.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast_intent = new Intent(action);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
	}
}
