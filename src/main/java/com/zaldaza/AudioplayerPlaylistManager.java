/*
 * Background worker that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, choosing the work by each intent's action. A load reads a file
 * through a PlaylistLoader and can reject it as stale by age. An expand builds a full Playlist
 * from the shared static current playlist plus four string-array resources, and a save writes a
 * playlist through a PlaylistLoader. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, which the static status helpers read back for other
 * components. Results go out as local broadcasts, and a cancel intent acts at once on the main
 * thread by flagging the running tasks and stopping the service.
 */
package com.zaldaza;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager
		extends IntentService
{
	/**
	 * Playlist shared with other components through the static accessors; load and expand replace
	 * it when they succeed, and expand and save read it as their source.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last status set by setStatus; the error and not-loaded broadcasts report its name, so it
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these fields on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for the last load or, during a save, the loader used for writing, since
	 * savePlaylist stores its writer here too.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public AudioplayerPlaylistManager() {
		// The name given to the superclass names the IntentService worker thread.
		super("Audioplayer_1610572476_b4a2835a29_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained here so every broadcast sent later from onHandleIntent has a manager to go
		// through.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save keeps its writer in loadTask, so the loader's state is left alone while SAVING;
		// otherwise a running or pending load is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING && this.loadTask != null && (this.loadTask.isRunning() || this.loadTask.isPending())) {
			this.loadTask.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expandTask != null && (this.expandTask.isRunning() || this.expandTask.isPending())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent,
	                          int flags,
	                          int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread as soon as it arrives, instead of waiting
			// behind the request running in onHandleIntent, which then sees the flag and task
			// states.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loadTask != null) {
					this.loadTask.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expandTask != null) {
					this.expandTask.cancel();
				}
				stopSelf();
			}
		}

		// Every intent, cancel included, is still queued for onHandleIntent, which does nothing
		// for the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
				// passes 0, which turns the age check off in loadPlaylist.
				long maxAgeMilliseconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Null and empty names end at once with ERROR_LOADING and an error broadcast; a
				// null name adds no file name extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// A cancel seen after loading overrides the result, so CANCELLED_LOADING is
				// reported even when a playlist was read.
				if (this.cancelled ||
					(this.loadTask != null &&  this.loadTask.isCancelled()) ||
					(this.expandTask != null &&  this.expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else if (playlist != null) {
					sendLoadedBroadcast(playlist, filename);
				} else {
					// Reached after STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries the
					// status that loadPlaylist set.
					sendNotLoadedBroadcast(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null,
					collapsedPlaylist = currentPlaylist;
				if (collapsedPlaylist != null) {
					boolean saveAfterExpanding = false;
					playlistId = collapsedPlaylist.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName =
						intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the extra set to true and a name that is not empty;
					// a null name passes this test and then ends in ERROR_SAVING inside
					// savePlaylist.
					saveAfterExpanding = !"".equals(playlistFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
					// The flag is checked only before building; a cancel that arrives later is
					// seen through expandTask.isCancelled().
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, collapsedPlaylist.id);
						return;
					} else {
						if (collapsedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.expandTask =
									new Playlist.PlaylistBuilder(collapsedPlaylist.id, collapsedPlaylist.title);
								if (this.expandTask != null) {
									String[] files = resources.getStringArray(filesResourceId),
										titles = resources.getStringArray(titlesResourceId),
										descriptions = resources.getStringArray(descriptionsResourceId),
										trackTypes = resources.getStringArray(trackTypesResourceId);
									// The builder copies the collapsed playlist's id, title,
									// description, category, creator and cover image, so only the
									// tracks come from the resources.
									Playlist.PlaylistBuilder builder=this.expandTask;
									builder.description=collapsedPlaylist.description;
									builder.category=collapsedPlaylist.category;
									builder.creator=collapsedPlaylist.creator;
									builder.coverImage=collapsedPlaylist.coverImage;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (this.expandTask != null && this.expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (playlist != null) {
						// Order is status, the AudioService hook with the collapsed playlist, the
						// broadcast that replaces currentPlaylist with the expanded one, then the
						// optional save to playlistFileName.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(collapsedPlaylist);
						sendExpandedBroadcast(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this request runs; a null playlist or
				// a missing name ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only for a load that is neither cancelled nor failed and is young enough;
	 * otherwise it sets STALE, ERROR_LOADING or NOT_FOUND, or leaves LOADING when the loader was
	 * cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename,
	                              long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		this.loadTask = new Playlist.PlaylistLoader();
		if (this.loadTask != null) {
			try {
				// Taken before load runs, so the age is measured from the moment reading began.
				long now = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				if (!this.loadTask.isCancelled() && !this.loadTask.hasFailed()) {
					// With the one-day limit of 86400000 ms, a timestamp 90000000 ms old gives an
					// age over the limit and STALE; a timestamp in the future gives a negative
					// age, also STALE.
					long milliseconds = now - this.loadTask.timestamp;
					if (maxAgeMilliseconds > 0L &&
						(milliseconds < 0L || milliseconds > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loadTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built from it, ending either in SAVED with a
	 * saved broadcast or in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,
	                          String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in loadTask, which is why onDestroy does not mark it cancelled while the status is
		// SAVING.
		this.loadTask = new Playlist.PlaylistLoader(playlist);
		if (this.loadTask == null) {
			return;
		}
		try {
			this.loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException exc) {
			exc.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Every change is also written to preferences so readStatus, called from other components,
	 * sees the latest step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String keyName,
	                           PlaylistStatus status)
	{
		final String PERSISTENCE_NAME =
			"com.example.audioplayer.Audioplayer_1610572476_b4a2835a29.PlaylistManager";
		SharedPreferences preferences =
			getSharedPreferences(PERSISTENCE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit() writes synchronously, so the stored status is persisted before the next
				// step or broadcast runs.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the status last stored by persistStatus, or UNKNOWN when none was ever stored; the
	 * preference name and key must match those used there.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PERSISTENCE_NAME =
			"com.example.audioplayer.Audioplayer_1610572476_b4a2835a29.PlaylistManager",
			KEY_NAME = "STATUS";
		SharedPreferences preferences =
			context.getSharedPreferences(PERSISTENCE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_NAME)) {
			status = PlaylistStatus.valueOf(
				preferences.getString(KEY_NAME, status.name()));
		}
		return status;
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(
		android.content.ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the max age to 0, so the loaded file is accepted whatever its timestamp.
	 */
	static android.content.Intent createLoadIntent(Context context,
	                                               String playlistFileName)
	{
		android.content.Intent intent = new android.content.Intent(
			ACTION_LOAD,
			null,
			context,
			AudioplayerPlaylistManager.class
		)
			.putExtra(EXTRA_FILENAME, playlistFileName)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L)
		;
		return intent;
	}

	private void sendLoadedBroadcast(Playlist playlist,
	                                 String filename)
	{
		if (playlist == null) {
			return;
		}
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that call getCurrentPlaylist get the newly loaded
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendNotLoadedBroadcast(String filename) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Replaced before sending, so receivers read the expanded playlist and not the collapsed
		// one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String filename) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(String filename,
	                                String playlistId)
	{
		android.content.Intent intent = new android.content.Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// All failures share one action, so the status name tells receivers which step failed.
		intent.putExtra(AudioplayerPlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Common prefix for every action and broadcast name below; extras use their own fixed prefix
	 * instead.
	 */
	public static String getActionPrefix() {
		return "com.example.audioplayer.Audioplayer_1610572476_b4a2835a29.PlaylistManager.";
	}

	public static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";
	public static final String EXTRA_FILENAME =
		"com.example.audioplayer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.example.audioplayer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
}
