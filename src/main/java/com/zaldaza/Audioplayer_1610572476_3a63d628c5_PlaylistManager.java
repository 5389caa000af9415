/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and records the latest status in shared preferences,
 * so other components can poll it through the static status helpers. onHandleIntent dispatches on
 * the action: load reads a file through a PlaylistLoader and checks its age, expand rebuilds the
 * static current playlist from four string-array resources through a PlaylistBuilder and may then
 * save it, and save writes the current playlist. Cancel requests are caught in onStartCommand on
 * the main thread, which sets flags and cancels the active loader or builder while queued work is
 * still running.
 */
package com.zaldaza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1610572476_3a63d628c5_PlaylistManager extends IntentService {
    /* ********************
      Actions to start loading, expanding, saving, cancelling an operation 
      **********************
    */

    private static final String ACTION_PREFIX = "com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager.";

    /**
     * Request actions; each is handled by the matching branch in onHandleIntent, and ACTION_CANCEL
     * is also handled in onStartCommand.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Result actions sent through broadcastManager; every one carries Intent.CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR =
"com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
"com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
"com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
"com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
"com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Keys of the extras passed via Intents
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
	= "com.acmeaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID
	= "com.acmeaudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.acmeaudio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
	= "com.acmeaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.acmeaudio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
	= "com.acmeaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.acmeaudio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID
	= "com.acmeaudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
	= "com.acmeaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Shared preferences file and key used to store the status of the most recent action
    private static final String SP_FILENAME = "com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager";
    /**
     * Preference key holding PlaylistStatus.name() of the most recent status, written by putStatus
     * and read by getStatus.
     */
    private static final String SP_STATUS = "STATUS";

    /**
     * broadcastManager broadcasts the results of the operations
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status of the working playlist
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Cancelled indicates whether an operation has been cancelled
     */
    private volatile boolean cancelled;

    /**
     * The current playlist
     */
    private static Playlist currentPlaylist = null;

    /**
     * builder will create playlists when running on background thread
     */
    private volatile Playlist.PlaylistBuilder builder = null;

    /**
     * loader will load the playlist when running on background thread
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * PlaylistManager constructor
     */
    public Audioplayer_1610572476_3a63d628c5_PlaylistManager() {
	// IntentService uses this name for its worker thread.
	super("Audioplayer_1610572476_3a63d628c5_PlaylistManager");
    }

    /**
     * Static and unsynchronized; the EXPAND branch reads this value, and successful loads and
     * expands replace it.
     */
    static void setCurrentPlaylist(Playlist mkCurrentPlaylist) {
	currentPlaylist = mkCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    @Override
    public void onCreate() {
         super.onCreate();
	 // Every broadcast helper uses this manager, so no work may run before onCreate has set it.
	 broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
	// A loader that is loading or saving is marked cancelled, except when the status is SAVING, so
	// a save in progress is left to finish.
	if (status != PlaylistStatus.SAVING
	    && loader != null
	    && (loader.isLoading() || loader.isSaving())) {
	    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	}
	if (builder != null
	    && (builder.isPending() || builder.isRunning())) {
	    builder.cancel();
	}
	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// This runs on the main thread before the intent is queued, so a cancel can reach a load or
	// build already running on the worker thread; the intent is still passed to super, and
	// onHandleIntent ignores it.
	if (intent != null
	    && ACTION_CANCEL.equals(intent.getAction())) {
	    cancelled = true;
	    if (loader != null) {
		loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
	    if (builder != null) {
		builder.cancel();
	    }
	    stopSelf();
	}
	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	// Check that the intent is not empty and find out which action is being requested
	if (intent != null) {
	    final String action = intent.getAction();
        
	    /*
	      If called for loading, then extract the filename and maximum age millisecs
	      from the Intent and load the playlist
	    */
	    if (ACTION_LOAD.equals(action)) {
		// The status is stored before any work starts, so isLoadingOrExpanding reports true for
		// the whole load.
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// When the extra is absent the default is one day (24 × 60 × 60 × 1000 ms); a value of 0
		// or less turns the age check in loadPlaylist off.
		final long maxAgeMillisecs =
		    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

		if (filename == null || "".equals(filename)) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		} else {
		    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

		    // Cancellation is checked after the load returns, so a cancel from any of the three
		    // sources turns even a loaded playlist into CANCELLED_LOADING, and currentPlaylist is
		    // left unchanged.
		    if (!cancelled
			&& (loader == null || !loader.isCancelled())
			&& (builder == null || !builder.isCancelled())) {
			if (playlist != null) {
			    if (playlist != null) {
				final Intent broadcaster = new Intent();
				broadcaster.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcaster.putExtra(EXTRA_FILENAME, filename);
				broadcaster.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcaster);
			    }
			} else {
			    // A null result that was not cancelled carries the status loadPlaylist left
			    // behind, such as STALE, NOT_FOUND or ERROR_LOADING.
			    final Intent broadcaster = new Intent();
			    broadcaster.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcaster.putExtra
				(EXTRA_STATUS, status.name());
			    broadcaster.putExtra(EXTRA_FILENAME, filename);
			    broadcastManager.sendBroadcast(broadcaster);
			}
		    } else {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		    }
		}
	    } else if (ACTION_EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// Expanding needs an existing current playlist, from a prior load or from
		// setCurrentPlaylist; its id, title and metadata seed the builder.
		final Playlist skeletal = currentPlaylist;
		Playlist playlist = null;
		if (skeletal != null) {
		    final String currentPlaylistId = skeletal.id;
		    // The IDs default to 0, so callers must supply all four as string-array resources for
		    // getStringArray to succeed.
		    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // Only the empty string disables saving here; a null filename with the flag set still
		    // reaches savePlaylist, which then ends in ERROR_SAVING.
		    final boolean saveAfterExpanding =
			(!"".equals(filename)
			 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    
		    // A cancel that arrived before building starts ends the expand with no builder
		    // created.
		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, skeletal.id);
			return;
		    } else if (skeletal != null) {
			final Resources resources = getResources();
			if (resources != null) {
			    builder =
				new Playlist.PlaylistBuilder(skeletal.id, skeletal.title);
			    if (builder != null) {
				final String[] files = resources.getStringArray(filesResId);
				final String[] titles = resources.getStringArray(titlesResId);
				final String[] descriptions =
				    resources.getStringArray(descriptionsResId);
				final String[] trackTypes =
				    resources.getStringArray(trackTypesResId);
		    
				// Copies the skeletal metadata so the expanded playlist keeps the same type,
				// category, description and source.
				builder.type = skeletal.type;
				builder.category = skeletal.category;
				builder.description = skeletal.description;
				builder.source = skeletal.source;
		    
				playlist =
				    builder
				    .addTracks(files, titles, descriptions, trackTypes)
				    .build();
			    }
			}
		    }

		    // A builder cancelled during build makes the result CANCELLED_EXPANDING, whatever
		    // build returned.
		    if (builder == null || !builder.isCancelled()) {
			if (playlist == null) {
			    setStatus(PlaylistStatus.ERROR_EXPANDING);
			    broadcastError(null, currentPlaylistId);
			} else {
			    setStatus(PlaylistStatus.EXPANDED);
			    // AudioService receives the skeletal playlist, before currentPlaylist is replaced
			    // with the expanded one below.
			    AudioService.onPlaylistExpanded(skeletal);
			    if (playlist != null) {
				final Intent broadcaster = new Intent();
				broadcaster.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcaster.putExtra
				    (EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcaster);
			    }
			    // The save runs after the expanded broadcast, so the status then moves EXPANDED →
			    // SAVING → SAVED or ERROR_SAVING.
			    if (saveAfterExpanding) {
				savePlaylist(playlist, filename);
			    }
			}
		    } else {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylistId);
		    }
		} else {
		    // With no current playlist the error broadcast carries neither a filename nor a
		    // playlist id.
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
	    } else if (ACTION_SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);

		// Saves whatever playlist is current; if none has been set, savePlaylist reports
		// ERROR_SAVING.
		final Playlist playlist = currentPlaylist;
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    
		savePlaylist(playlist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
		// do nothing
	    }
	}
    }
    
    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null,
     * and the status records why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
	Playlist loaded = null;
	loader = new Playlist.PlaylistLoader();
	if (loader != null) {
	    try {
		// The time is taken before loading, so the time spent reading the file does not add to the
		// computed age.
		long now = System.currentTimeMillis();
		loader.load(this, filename);
		if (loader.isCancelled()) {
		    // do nothing
		} else if (loader.hasFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		} else {
		    // Example: a timestamp 1000 ms before now with a one-day limit gives age 1000, which
		    // is fresh; a timestamp later than now gives a negative age, which counts as STALE.
		    final long ageMillisecs =  now - loader.timestamp;

		    if (maxAgeMillisecs > 0
			&& (ageMillisecs < 0
			    || ageMillisecs > maxAgeMillisecs)) {
			setStatus(PlaylistStatus.STALE);
		    } else {
			loaded  = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loaded);
		    }
		}
	    } catch (FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return loaded;
    }

    /**
     * Replaces the loader field with one wrapping the playlist being saved; a null playlist or a
     * null or empty filename reports ERROR_SAVING without touching the file.
     */
    private void savePlaylist(Playlist savable, String filename) {
	if (savable == null
	    || filename == null
	    || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	} else {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(savable);
	    if (loader == null) {
		return;
	    } else {
		try {
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);
		    broadcastSaved(filename);
		} catch (IOException e) {
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	    }
	}
    }

    /**
     * Each status change updates both the in-memory field, used by onDestroy and broadcastError,
     * and the stored copy read by the static helpers.
     */
    private void setStatus(PlaylistStatus mkStatus) {
	status = mkStatus;
	putStatus(SP_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus mkStatus) {
	SharedPreferences sp =
	    getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
	if (sp != null) {
	    SharedPreferences.Editor editor = sp.edit();
	    if (editor != null) {
		editor.putString(key, mkStatus.name());
		// commit writes synchronously, so once setStatus returns, other components reading the
		// preferences see the new status.
		editor.commit();
	    }
	}
    }

    /**
     * Reads the stored preferences instead of the instance field, so it works from any component
     * without a reference to the running service. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	PlaylistStatus mkStatus = PlaylistStatus.UNKNOWN;
	SharedPreferences sp =
	    contextWrapper.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
	if (sp != null) {
	    if (sp.contains(SP_STATUS)) {
		mkStatus = PlaylistStatus.valueOf
		    (sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return mkStatus;
    }

    static boolean isExpanding(ContextWrapper whom) {
	return getStatus(whom) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper whom) {
	PlaylistStatus mkStatus = getStatus(whom);
	return (mkStatus == PlaylistStatus.LOADING
		|| mkStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper whom) {
	PlaylistStatus mkStatus = getStatus(whom);
	return (mkStatus == PlaylistStatus.SAVING
		|| mkStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * A maximum age of 0 disables the staleness check, so a load started from this intent accepts
     * a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
	Intent mkIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610572476_3a63d628c5_PlaylistManager.class);
	mkIntent.putExtra(EXTRA_FILENAME, filename);
	mkIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return mkIntent;
    }

    private void broadcastSaved(String filename) {
	final Intent broadcaster = new Intent();
	broadcaster.setAction(BROADCAST_PLAYLIST_SAVED);
	broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
	broadcaster.putExtra(EXTRA_FILENAME, filename);
	broadcastManager.sendBroadcast(broadcaster);
    }

    /**
     * The status name is read when the broadcast is sent, so callers set the status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
	final Intent broadcaster = new Intent();
	broadcaster.setAction(BROADCAST_ERROR);
	broadcaster.addCategory(Intent.CATEGORY_DEFAULT);
	broadcaster.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    broadcaster.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    broadcaster.putExtra
		(EXTRA_PLAYLIST_ID, playlistId);
	}
	broadcastManager.sendBroadcast(broadcaster);
    }

    /**
     * Exposes the action prefix so other classes can build or recognize these action strings.
     */
    public static String getActionPrefix() {
	return ACTION_PREFIX;
    }
}
