/*
 * Keeps a map of audio items keyed by source URI and drives its downloading, saving and loading by
 * starting other services and listening for their local broadcasts. Each outcome is reported to
 * app components through local broadcasts with the same extras. AudioCacheMap reports item changes
 * back through statusCallback and mapCallback, and every status change marks the map as unsaved.
 * Shared state includes the current map and its file name, the names being saved or loaded, and a
 * count of active downloads that holds the foreground notification. A process-wide static registry
 * maps file names to maps. The saver and loader services are given only a file name, and the map
 * is found through that registry.
 */
package com.zaldaza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service whose receivers are registered in onCreate and removed in onDestroy.
 * All receiver callbacks and field updates go through the instance fields below without locking.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	public AudioCacheService() {
	}

	/**
	 * Sets up the notification channel, ensures a current map exists and registers the four local
	 * receivers. Every later broadcast and receiver path depends on the manager obtained first.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26. The id "audio_cache" must match the one used in
		// getNotificationBuilder, or download notifications would have no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a map. It is replaced here only when it is
		// missing or is the EMPTY sentinel.
		if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
			this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapCallback);
		}
		// statusCallback is declared after currentMap, so the initializer cannot attach it. It
		// must be attached here, or status changes would neither broadcast nor mark the map
		// unsaved.
		this.currentMap.statusCallback = this.statusCallback;

		// Each registration is guarded by a null check, so a receiver is registered at most once
		// per instance. onDestroy nulls the field again after unregistering.
		if (this.downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}

		if (this.saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filter);
				// Starts empty, so startSaver's duplicate check treats no save as in progress.
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
				// Starts empty, so startLoader's duplicate check treats no load as in progress.
				this.loadingFileName = "";
			}
		}

		if (this.updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
			// Nothing to do for this action.
		} else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			// With no FILENAME extra the current backing file is used. For example, an empty extra
			// and currentFileName "a.cache" saves to "a.cache". If both are empty, startSaver
			// rejects the call.
			if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
				filename = this.currentFileName;
			// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
			// lastSaveTime.
			boolean only_if_changed = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
			if (!only_if_changed || this.hasUnsavedChanges())
				this.startSave(filename);
		} else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
			// Same fallback as for saving. startLoader then ignores an empty name or one already
			// loading.
			if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
				filename = this.currentFileName;
			this.startLoader(filename);
		} else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
			// Nothing to do for this action.
		} else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
			// The extras are passed straight to enqueueDownload, which handles a null or empty URI
			// by returning false.
			String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
			PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
			this.enqueueDownload(from_uri, overwrite, autoplay, autoplay_intent);
		} else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
			String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
			this.deleteCachedFile(from_uri);
		}

		// Not sticky: if the process is killed, the service is not recreated just to receive a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a new binder wrapping this service, giving in-process clients direct
		// access to the AudioCacheApi methods.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no later broadcast reaches a service being torn
		// down. As a result, the saver started by saveIfChanged below reports to no receiver of
		// this instance.
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		this.saveIfChanged();
		// The map may stay reachable through the static registry. Its callbacks are cleared so it
		// no longer calls into this destroyed service.
		if (this.currentMap != null) {
			this.currentMap.statusCallback = null;
			this.currentMap.deleteCallback = null;
		}
		this.currentMap = null;
		super.onDestroy();
	}

	/**
	 * Optional in-process listener, called after the STATUS_CHANGE broadcast whenever it is
	 * non-null.
	 */
	private AudioCacheApi.StatusCallback statusListener;

	/**
	 * Called by AudioCacheMap with the outcome of removing an item's file. Success becomes a
	 * DELETED broadcast; failure becomes an ERROR broadcast with a formatted message naming the
	 * path.
	 */
	private final AudioCacheMap.DeleteCallback mapCallback = (itemKey, filePath, deleted) -> {
		if (deleted) {
			broadcastDeleted(itemKey, filePath);
		} else {
			String error_message = getString(R.string.unable_to_delete_file, filePath);
			broadcastErrorFor(itemKey, error_message);
		}
	};

	/**
	 * Initial map created at construction time. onCreate later attaches statusCallback.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapCallback);

	/**
	 * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until the next
	 * successful save. It then broadcasts the status by enum name with the item key.
	 */
	private AudioCacheApi.StatusCallback statusCallback = (item_key, status) -> {
		lastChangeTime = System.currentTimeMillis();

		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
		broadcast_intent.putExtra("com.example.audioplayer.extra.FILE", item_key);
		this.broadcastManager.sendBroadcast(broadcast_intent);

		if (this.statusListener != null)
			this.statusListener.onStatusChanged(item_key, status);
	};

	/**
	 * Name of the file backing the current map. While it is empty, saveIfChanged has no target,
	 * because startSaver rejects empty names.
	 */
	private String currentFileName = "";
	/**
	 * Name of a load to start once the current save settles. The saver receiver consumes it, and
	 * startLoader clears it when it starts that name.
	 */
	private String pendingLoadName = "";

	/**
	 * Capacity given to every map this service creates.
	 */
	final private static int DEFAULT_CAPACITY = 1024;
	static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * Translates FileDownloader broadcasts into map updates, notifications and AudioCache
	 * broadcasts. A broadcast counts as for the current file when its AUDIO_CACHE_FILENAME equals
	 * currentFileName. Otherwise it is acted on only if the current map already has an entry for
	 * the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean for_current_file = false;
			// Cleared only on the DOWNLOADED path, for downloads this service never counted.
			boolean decrement_active_downloads = true;
			String cache_file = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
			if (cache_file != null && cache_file.equals(currentFileName))
				for_current_file = true;
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				// Adding the URI to the pending set here also covers downloads that other
				// instances enqueued. Later CANCELLED or ERROR broadcasts for it then decrement
				// the count. The set ignores duplicates.
				if (from_uri != null && from_uri.length() > 0 && (for_current_file || currentMap.hasEntry(from_uri))) {
					String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
					currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(from_uri);
					broadcastDownloading(from_uri, to_path);
				}
			}
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0) {
					if (for_current_file || currentMap.hasEntry(from_uri)) {
						String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");

						// The cached flag is set before the status, so listeners reacting to the
						// DOWNLOADED status see the item already cached.
						currentMap.setCached(from_uri, true);
						currentMap.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
						// The PendingIntent arrives in the broadcast extras. A cancelled one is
						// ignored.
						if (autoplay) {
							PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
							if (autoplay_intent != null) {
								try {
									autoplay_intent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// The count is only lowered for downloads this service tracked. For
						// example, a foreign file's download whose key merely exists in the
						// current map, and which is not pending, leaves activeDownloads unchanged.
						if (!for_current_file && !isPendingDownload(from_uri))
							decrement_active_downloads = false;
						// The set is reset to null when it empties, matching the lazy creation in
						// addPendingDownload.
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(from_uri, to_path);

						// Clamped at zero, so an extra completion cannot push the count negative.
						// For example, with two downloads enqueued the count is 2: the first
						// DOWNLOADED leaves 1, and the second reaches 0, which saves changes and
						// removes the foreground notification.
						if (decrement_active_downloads && --activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

					// A download made for another cache file is handed to AudioCacheUpdater to be
					// recorded in that file. This happens even when the key also exists in the
					// current map. All original extras are copied, so AUTOPLAY and its intent
					// travel along, and the updater's result comes back to
					// AudioCacheUpdaterReceiver.
					if (!for_current_file) {
						String to_path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
						if (cache_file != null && cache_file.length() > 0 && from_uri != null && from_uri.length() > 0 && to_path != null && to_path.length() > 0) {
							Intent update_intent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								update_intent.putExtras(intent.getExtras());
							update_intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", cache_file);
							update_intent.putExtra("com.example.audioplayer.extra.KEY", from_uri);
							update_intent.putExtra("com.example.audioplayer.extra.PATH", to_path);
							ContextCompat.startForegroundService(AudioCacheService.this, update_intent);
						}
					}
				}
			}
			if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (for_current_file || currentMap.hasEntry(from_uri))) {
					long progress_bytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0);
					long total_bytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0);
					String content = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
					if (content != null) {
						// Only the file name is shown. For example, "/data/cache/song.mp3" becomes
						// "song.mp3". Backslash is tried only when no '/' exists.
						int last_sep = content.lastIndexOf('/');
						if (last_sep < 0)
							last_sep = content.lastIndexOf('\\');
						if (last_sep >= 0)
							content = content.substring(last_sep + 1);
					} else
						content = "";

					// The shared builder is reused, so the text and progress set here remain on it
					// for later builds. Byte counts are cast to int for setProgress.
					Notification notification = getNotificationBuilder()
							.setContentText(content)
							.setProgress((int)total_bytes, (int)progress_bytes, false)
							.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification's content rather than adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (for_current_file || currentMap.hasEntry(from_uri))) {
					currentMap.setStatus(from_uri, CacheItem.Status.CANCELLED);

					// Only downloads this service counted, or ones for the current file, release
					// the pending entry and lower the count.
					if (for_current_file || isPendingDownload(from_uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
				if (from_uri != null && from_uri.length() > 0 && (for_current_file || currentMap.hasEntry(from_uri))) {
					currentMap.setStatus(from_uri, CacheItem.Status.ERROR);
					String error_message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
					// The downloader's message is forwarded with the URI when present. Otherwise a
					// generic ERROR with an empty file is sent.
					if (error_message != null && error_message.length() > 0)
						broadcastErrorFor(from_uri, error_message);
					else
						broadcastError();

					if (for_current_file || isPendingDownload(from_uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from_uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	/**
	 * Created once by getNotificationBuilder and shared by enqueueDownload and progress updates.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads holding the foreground notification. It is raised in showForeground and
	 * lowered by the receivers, never below zero.
	 */
	private int activeDownloads;
	/**
	 * Source URIs of downloads in flight. It is null whenever empty, so every access checks for
	 * null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Each call raises the count before entering the foreground. The matching decrement comes from
	 * a DOWNLOADED, CANCELLED or ERROR broadcast, or an updater result.
	 */
	private void showForeground(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves to the current backing file only when a status change is newer than the last save.
	 */
	private void saveIfChanged() {
		if (this.hasUnsavedChanges()) {
			startSaver(this.currentFileName, this.currentMap);
		}
	}

	private void startSave(String filename) {
		startSaver(filename, this.currentMap);
	}

	/**
	 * Rejects empty names, a null map and a save of the same file already running. The map is
	 * registered under the name first because the saver intent carries only the name.
	 * savingFileName blocks duplicates until the saver receiver sees SAVED, CANCELLED or ERROR for
	 * it.
	 */
	private void startSaver(String filename, AudioCacheMap cache_map) {
		if (filename == null || filename.length() <= 0 || cache_map == null || filename.equals(this.savingFileName))
			return;

		Intent saver_intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cache_map);
		saver_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);

		this.savingFileName = filename;
		ContextCompat.startForegroundService(this, saver_intent);
	}

	/**
	 * Rejects empty names and a repeat of the load already running. Unlike saving, the loader is
	 * started as an ordinary service, and no map is registered here.
	 */
	final void startLoader(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(this.loadingFileName))
			return;

		Intent loader_intent = new Intent(this, AudioCacheLoader.class);
		loader_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);

		this.loadingFileName = filename;
		startService(loader_intent);

		if (filename.equals(this.pendingLoadName))
			this.pendingLoadName = "";
	}

	/**
	 * Process-wide registry shared by all instances. A null map removes the name's entry. Both
	 * guards keep null keys and values out, which ConcurrentHashMap would reject.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cache_map) {
		if (filename == null || filename.length() <= 0)
			return;

		// Register new or replacement cache map...
		if (AudioCacheService.cacheMaps == null)
			AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
		if (AudioCacheService.cacheMaps == null)
			return;

		if (cache_map != null)
			AudioCacheService.cacheMaps.put(filename, cache_map);
		else
			AudioCacheService.cacheMaps.remove(filename);
	}

	/**
	 * Returns null for an empty name, before anything is registered, or for an unknown name.
	 */
	public static AudioCacheMap findCacheMap(String filename) {
		if (filename == null || filename.length() <= 0 || AudioCacheService.cacheMaps == null)
			return null;

		return AudioCacheService.cacheMaps.get(filename);
	}

	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Handles AudioCacheSaver results only for the file currently being saved; results for any
	 * other name are ignored. Each outcome clears savingFileName and then starts any deferred
	 * load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Stamping the save time makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);

					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);

					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
	private long lastChangeTime;
	private long lastSaveTime;
	private String savingFileName;

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file's map into the
	 * current one. A normal load is accepted only for the file the service is still using.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge_and_delete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
					// The loaded map absorbs the current map's entries, becomes current and is
					// registered under currentFileName. The source file is then deleted, marked
					// not found so startMergeLoad skips it, and dropped from the registry. The
					// change stamp ensures the merged result is saved later.
					if (merge_and_delete) {
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap cache_map = findCacheMap(filename);
							if (cache_map != null) {
								if (cache_map != null) {
									cache_map.deleteCallback = mapCallback;
									cache_map.statusCallback = statusCallback;
									if (cache_map != currentMap && currentMap != null)
										cache_map.merge(currentMap);
									currentMap = cache_map;
									registerCacheMap(currentFileName, currentMap);
								}
								// Files live in the app's private files directory, as resolved by
								// getFileStreamPath.
								File cache_file = getFileStreamPath(filename);
								String cache_path = cache_file.getAbsolutePath();
								if (cache_file != null && cache_file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onDeleteResult(boolean deleted) {
										}
									});
									task.execute(cache_path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null)
									AudioCacheService.cacheMaps.remove(filename);
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
								// Returns before touching loadingFileName, because merge loads are
								// started by startMergeLoad without setting it.
								return;
							}
						}
					} else if (filename.equals(currentFileName)) {
						activateCache(filename, true);
						if (filename.equals(pendingLoadName))
							pendingLoadName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				// For merge loads the missing file is remembered, so later startMergeLoad calls
				// skip it. A normal load reports an error only if it is still the active load.
				if (merge_and_delete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
				boolean merge_and_delete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not broadcast. Only the active normal load reports
				// one and clears loadingFileName.
				if (!merge_and_delete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFileName;

	/**
	 * Records the name under "notfound_" plus the file name in this service's private preferences.
	 * apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences == null)
			return;

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;

		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void startMergeLoad(String filename) {
		if (filename.length() <= 0)
			return;
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean("notfound_" + filename, false);
		}
		if (!notFound && !filename.equals(this.currentFileName)) {
			Intent loader_intent = new Intent(this, AudioCacheLoader.class);
			loader_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
			loader_intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
			this.startService(loader_intent);
		}
	}

	/**
	 * If the name has a registered map, that map takes over the callbacks and, when merging,
	 * absorbs the current map's entries. Otherwise a fresh map is registered under the name and a
	 * load is started to fill it. Either way the name becomes current.
	 */
	private void activateCache(String filename, boolean merge) {
		AudioCacheMap cache_map = findCacheMap(filename);
		if (cache_map == null) {
			this.currentMap = new AudioCacheMap(getDefaultCapacity(), this.mapCallback);
			this.currentMap.statusCallback = this.statusCallback;
			registerCacheMap(filename, this.currentMap);
			this.startLoader(filename);
		} else {
			cache_map.deleteCallback = this.mapCallback;
			cache_map.statusCallback = this.statusCallback;
			if (merge && this.currentMap != null && cache_map != this.currentMap)
				cache_map.merge(this.currentMap);
			this.currentMap = cache_map;
		}
		this.currentFileName = filename;
	}

	/**
	 * Switching to the same name does nothing. With no current name, the current map is adopted
	 * under the new name by merging. Otherwise the current map is registered and saved under its
	 * old name, and the new file's map is activated without merging.
	 */
	public final void switchCache(String filename) {
		if (filename.length() <= 0)
			return;
		if (this.currentMap != null) {
			if (filename.equals(this.currentFileName))
				return;
			if (this.currentFileName == null || this.currentFileName.length() <= 0) {
				this.activateCache(filename, true);
				return;
			}
			registerCacheMap(this.currentFileName, this.currentMap);
			startSave(this.currentFileName);
		}
		this.activateCache(filename, false);
	}

	/**
	 * Both times start at zero, so a fresh service reports no unsaved changes until some status
	 * changes.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Lazily creates the set. Adding a URI already present has no effect.
	 */
	private void addPendingDownload(String from_uri) {
		if (this.pendingDownloads == null)
			this.pendingDownloads = new ArraySet<>();
		this.pendingDownloads.add(from_uri);
	}

	final boolean isPendingDownload(String from_uri) {
		return (this.pendingDownloads != null && from_uri != null && this.pendingDownloads.contains(from_uri));
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean download(String from_uri) {
		return this.enqueueDownload(from_uri, false, false, null);
	}

	/**
	 * Built once and then reused. Callers change only the content text and progress. The channel
	 * id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(android.app.Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, is already cached with its file present, or
	 * has just been queued. Returns false with no map, an empty URI or no connectivity. The cached
	 * case marks the item READY and broadcasts ALREADY_IN_CACHE without entering the foreground.
	 */
	public final boolean enqueueDownload(String from_uri, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent) {
		if (this.isPendingDownload(from_uri))
			return true;

		if (this.currentMap == null || from_uri == null || from_uri.length() <= 0)
			return false;
		// With overwrite set, the existing file is ignored and downloaded again to a newly
		// generated path.
		if (!overwrite && this.currentMap.isCached(from_uri)) {
			String to_path = this.currentMap.getPath(from_uri);
			File file = new File(to_path);
			if (file.exists()) {
				this.currentMap.setStatus(from_uri, CacheItem.Status.READY);
				broadcastAlreadyCached(from_uri, to_path);
				return true;
			}
		}
		if (!ConnectivityUtil.isConnected())
			return false;
		Notification notification = this.getNotificationBuilder()
			.setContentText("")
			.build();
		// The active-download count and the foreground notification are raised only past the
		// checks above, for a download that FileDownloader will settle.
		this.showForeground(notification);

		this.currentMap.setStatus(from_uri, CacheItem.Status.QUEUED);

		// mkdirs is harmless when the directory already exists.
		File cache_dir = new File(this.currentMap.getCacheDirectory());
		cache_dir.mkdirs();

		String to_path = this.currentMap.generatePath(from_uri);
		this.currentMap.setPath(from_uri, to_path);

		Intent downloader_intent = new Intent(this, FileDownloader.class);
		downloader_intent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
		// TO_PATH is read back from the map, so the downloader writes exactly where the map
		// records the item.
		downloader_intent.putExtra("com.example.audioplayer.extra.TO_PATH", this.currentMap.getPath(from_uri));
		downloader_intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
		downloader_intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
		downloader_intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
		downloader_intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplay_intent != null)
			downloader_intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", autoplay_intent);
		downloader_intent.putExtra("com.example.audioplayer.extra.OVERWRITE", overwrite);
		// The accept header asks for audio, and text/html is listed as unacceptable for the
		// downloader.
		ArrayList<String> unacceptable_mime_types = new ArrayList<>();
		unacceptable_mime_types.add("text/html");
		downloader_intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
		this.startService(downloader_intent);
		// Marking the URI pending lets a later DOWNLOADED, CANCELLED or ERROR broadcast release
		// the count raised above.
		this.addPendingDownload(from_uri);

		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * updates the status and the count.
	 */
	public final void cancelDownload(String from_uri) {
		if (this.currentMap != null && from_uri != null && from_uri.length() > 0) {
			CacheItem.Status status = this.currentMap.getStatus(from_uri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancel_intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
				cancel_intent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
				cancel_intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
				cancel_intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				startService(cancel_intent);
			}
		}
	}

	/**
	 * Returns false for empty keys or items not marked cached. It returns true once deletion is
	 * started, before it finishes. A cached item with no path returns true with nothing changed.
	 */
	public final boolean deleteCachedFile(String item_key) {
		if (this.currentMap == null || item_key == null || item_key.length() <= 0)
			return false;
		if (!this.currentMap.isCached(item_key))
			return false;
		final String path = this.currentMap.getPath(item_key);
		if (path == null || path.length() <= 0)
			return true;

		File file = new File(path);
		if (file != null && file.exists()) {
			// When the asynchronous delete finishes, success unmarks the item, sets it READY and
			// broadcasts DELETED. Failure broadcasts an ERROR naming the path.
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
				@Override
				public void onDeleteResult(boolean deleted) {
					if (deleted) {
						currentMap.setCached(item_key, false);
						currentMap.setStatus(item_key, CacheItem.Status.READY);
						broadcastDeleted(item_key, path);
					} else {
						String error_message = getString(R.string.unable_to_delete_file, path);
						broadcastErrorFor(item_key, error_message);
					}
				}
			});
			task.execute(path);
		} else {
			// A file already gone from disk is unmarked at once, and no DELETED broadcast is sent.
			this.currentMap.setCached(item_key, false);
			this.currentMap.setStatus(item_key, CacheItem.Status.READY);
		}
		return true;
	}

	/**
	 * This accessor and those below delegate to the current map. Without a map they return empty
	 * values or false, and the setters do nothing.
	 */
	public final String getCacheDirectory() {
		if (this.currentMap != null)
			return this.currentMap.getCacheDirectory();
		return "";
	}

	public final CacheItem getCacheItem(String from_uri) {
		if (this.currentMap != null)
			return this.currentMap.getItem(from_uri);
		return CacheItem.empty();
	}

	public final boolean hasEntry(String from_uri) {
		if (this.currentMap != null)
			return this.currentMap.hasEntry(from_uri);
		return false;
	}

	public final boolean isCached(String from_uri) {
		if (this.currentMap != null)
			return this.currentMap.isCached(from_uri);
		return false;
	}

	public final void setItemFlag(String from_uri, boolean flag) {
		if (this.currentMap != null)
			this.currentMap.setCached(from_uri, flag);
	}

	public final void setItemSize(String from_uri, int size) {
		if (this.currentMap != null)
			this.currentMap.setSize(from_uri, size);
	}

	public final void setItemStatus(String from_uri, CacheItem.Status status) {
		if (this.currentMap != null)
			this.currentMap.setStatus(from_uri, status);
	}

	public final void setItemSizeAndStatus(String from_uri, int size, CacheItem.Status status) {
		if (this.currentMap != null)
			this.currentMap.setSizeAndStatus(from_uri, size, status);
	}

	public final String getItemPath(String from_uri) {
		if (this.currentMap != null)
			return this.currentMap.getPath(from_uri);
		return "";
	}

	public final String getItemName(String from_uri) {
		if (this.currentMap != null)
			return this.currentMap.getName(from_uri);
		return "";
	}

	/**
	 * Each broadcast helper sends a local broadcast in the AudioCache namespace with the default
	 * category. Only components in this process can receive it.
	 */
	final void broadcastDownloading(String from_uri, String to_path) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
		broadcast_intent.putExtra("com.example.audioplayer.extra.TO_PATH", to_path);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	final void broadcastDownloaded(String from_uri, String to_path) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
		broadcast_intent.putExtra("com.example.audioplayer.extra.TO_PATH", to_path);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Sent instead of a download when the file is already on disk.
	 */
	private void broadcastAlreadyCached(String from_uri, String to_path) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
		broadcast_intent.putExtra("com.example.audioplayer.extra.TO_PATH", to_path);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	final void broadcastSaved(String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	final void broadcastDeleted(String from_uri, String to_path) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FROM_URI", from_uri);
		broadcast_intent.putExtra("com.example.audioplayer.extra.TO_PATH", to_path);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Generic error with an empty file name and no ERROR_MESSAGE extra.
	 */
	final void broadcastError() {
		this.broadcastErrorFor("", null);
	}

	final void broadcastError(String file) {
		this.broadcastErrorFor(file, null);
	}

	final void broadcastErrorFor(String file, String error_message) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The message extra is omitted rather than set to null, so receivers see it as absent.
		if (error_message != null)
			broadcast_intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", error_message);
		broadcast_intent.putExtra("com.example.audioplayer.extra.FILE", file);
		this.broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Set in onCreate. Every broadcast helper and receiver registration requires onCreate to have
	 * run.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Handles results from AudioCacheUpdater, which records a foreign-file download in that file.
	 * Pending downloads are released and counted down here, mirroring the downloader receiver. A
	 * key already released by the DOWNLOADED handler only gets another DOWNLOADED broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
					// The autoplay extras reach the updater because the downloader receiver copied
					// all of the original extras.
					if (autoplay) {
						PendingIntent autoplay_intent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
						if (autoplay_intent != null) {
							try {
								autoplay_intent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						// Same zero clamp as in the downloader receiver. When the last tracked
						// download settles, changes are saved and the foreground notification is
						// removed.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if (key != null && key.length() > 0) {
					// Cancellation and error only release tracking here. No status or error
					// broadcast is sent.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;
}
