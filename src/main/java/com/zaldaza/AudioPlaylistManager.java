/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches by action. Loading goes through
 * loadPlaylist and a PlaylistLoader. Expanding builds a new Playlist from four string-array
 * resources with a PlaylistBuilder. Saving writes the static loadedPlaylist through savePlaylist.
 * That static field is the hand-off between requests: a successful load or expand replaces it, and
 * expand and save read it. Every status change goes through setStatus, which also writes it to
 * shared preferences so the static helpers can read it from any ContextWrapper. Cancel requests
 * are acted on in onStartCommand on the main thread, so they reach a job that is already running.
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

public class AudioPlaylistManager
		extends
		IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read these fields and cancel them on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile			Playlist.PlaylistLoader		playlistLoader;
	private volatile			Playlist.PlaylistBuilder	playlistExpander;
	/**
	 * Set by a cancel request and never reset here, so later load and expand requests handled by
	 * the same service instance end as cancelled.
	 */
	private volatile			boolean						cancelled;
	private						LocalBroadcastManager		broadcastManager;

	/**
	 * Holds the last value passed to setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * send its name, so the status must be set before broadcasting.
	 */
	private volatile			PlaylistStatus				status = PlaylistStatus.UNKNOWN;

	private						static Playlist				loadedPlaylist = null;
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// savePlaylist reuses the playlistLoader field, so while status is SAVING that field holds
		// the saver, and it is left to finish rather than marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
					(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(	final Intent intent,
								final int flags,
								final int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// even while onHandleIntent is busy with an earlier request.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (AudioPlaylistManager.CANCEL_ACTION.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId); 
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (AudioPlaylistManager.LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(	AudioPlaylistManager.PLAYLIST_BASENAME_EXTRA);
				// With no extra, a saved playlist older than 86,400,000 ms (24 hours) is stale;
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				final long freshMilliSecs =
					intent.getLongExtra(	AudioPlaylistManager.PLAYLIST_FRESH_MILLISECS_EXTRA,
											86400000L);
				// A missing or empty name ends with ERROR_LOADING; a null name is simply left out
				// of the error broadcast.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename,null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, freshMilliSecs);
				// Cancellation is checked before the null test because loadPlaylist also returns
				// null for a cancelled load, which would otherwise be reported as not loaded.
				if (cancelled ||
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
						((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename,null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(	AudioPlaylistManager.PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver can read it at once
						// through getLoadedPlaylist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_BASENAME_EXTRA,
													filename);
						broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_ID_EXTRA,
													playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached for stale, missing or failed files; the status set in loadPlaylist tells
				// receivers which case occurred.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(	AudioPlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_STATUS_EXTRA,
											status.name());
				broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_BASENAME_EXTRA,
											filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (AudioPlaylistManager.EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the whole expansion works on one playlist, the one left by
				// the last successful load or expand.
				final Playlist collapsedPlaylist = loadedPlaylist;
				if (collapsedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,null);
					return;
				}
				
				final String collapsedPlaylistId = collapsedPlaylist.id;
				Playlist newPlaylist = null;

				// All four ids must name string-array resources: getStringArray throws
				// Resources.NotFoundException for the default 0 or for any id that does not exist.
				final int filesResId =
					intent.getIntExtra(	AudioPlaylistManager.FILES_RES_ID_EXTRA,
										0);
				final int titlesResId =
					intent.getIntExtra(	AudioPlaylistManager.TITLES_RES_ID_EXTRA,
										0);
				final int descriptionsResId =
					intent.getIntExtra(	AudioPlaylistManager.DESCRIPTIONS_RES_ID_EXTRA,
										0);
				final int trackTypesResId =
					intent.getIntExtra(	AudioPlaylistManager.TRACK_TYPES_RES_ID_EXTRA,
										0);
				final String filename =
					intent.getStringExtra(	AudioPlaylistManager.PLAYLIST_BASENAME_EXTRA);
				// A null filename passes this empty-string test, but savePlaylist then rejects it
				// and reports ERROR_SAVING.
				final boolean saveExpandedPlaylist =
					!"".equals(filename) &&
							intent.getBooleanExtra(	AudioPlaylistManager.SAVE_EXPANDED_PLAYLIST_EXTRA,
							 						false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null,collapsedPlaylist.id);
					return;
				}
				else if (collapsedPlaylist != null)
				{
					final Resources r = this.getResources();
					if (r != null)
					{
						// The builder keeps the collapsed playlist's id and title, and the next
						// steps copy its description, cover image, creator and homepage before the
						// tracks are added.
						playlistExpander =
							new Playlist.PlaylistBuilder(	collapsedPlaylist.id,
															collapsedPlaylist.title);
						if (playlistExpander != null)
						{
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							playlistExpander.description =
								collapsedPlaylist.description;
							playlistExpander.coverImage =
								collapsedPlaylist.coverImage;
							playlistExpander.creator =
								collapsedPlaylist.creator;
							playlistExpander.homepage =
								collapsedPlaylist.homepage;
							newPlaylist =
								playlistExpander.addTracks(	files,
															titles,
															descriptions,
															trackTypes).build();
						}
					}
				}
				// Cancellation wins over a built result: a builder cancelled through
				// onStartCommand or onDestroy reports CANCELLED_EXPANDING even if build returned a
				// playlist.
				if ((playlistExpander != null) && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null,collapsedPlaylistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the collapsed playlist, before loadedPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(collapsedPlaylist);
					if (newPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(	AudioPlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_ID_EXTRA,
													newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs on this worker thread after the expanded broadcast and moves
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) savePlaylist(newPlaylist, filename);
				}
				else
				{
					// Reached when getResources returned null or build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null,collapsedPlaylistId);
				}
			}
			else if (AudioPlaylistManager.SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds, not a playlist from the intent; if
				// nothing has been loaded, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String filename =
					intent.getStringExtra(	AudioPlaylistManager.PLAYLIST_BASENAME_EXTRA);
				savePlaylist(playlist, filename);
			}
			else if (AudioPlaylistManager.CANCEL_ACTION.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status is set
	 * for every outcome except cancel.
	 */
	private Playlist loadPlaylist(	final String filename,
									final long freshMilliSecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) &&
						!(playlistLoader.hasFailed()))
				{
					// A timestamp in the future gives a negative age, which also counts as stale.
					// Example: with a limit of 86,400,000 and a file saved 90,000,000 ms ago, the
					// age exceeds the limit and the status is STALE. With a limit of 0, any age
					// loads.
					final long playlistAge = now - playlistLoader.timestamp;
					if ((freshMilliSecs > 0L) &&
						((playlistAge < 0L) ||
							(playlistAge > freshMilliSecs)))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before the caller stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e)
			{
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass and the later clause would otherwise take it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader held in playlistLoader, so onDestroy sees SAVING and
	 * leaves it running. A null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(	final Playlist playlist,
								final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (final IOException e)
			{
				// just fall through to our error handling:
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename,null);
	}

	/**
	 * Updates the field before persisting it, so a broadcast sent after this call carries the same
	 * status that readers see in preferences.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
	 */
	private void persistStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sharedPrefs =
			getSharedPreferences("com.exampleapps.Audioplayer_1610572476_5d0cfb815e.PlaylistManager",
									Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper whichPrefs)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs =
			whichPrefs.getSharedPreferences("com.exampleapps.Audioplayer_1610572476_5d0cfb815e.PlaylistManager",
											Context.MODE_PRIVATE);
		if (sharedPrefs != null &&
			sharedPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
												PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper whichPrefs)
	{
		return (getStatus(whichPrefs) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper whichPrefs)
	{
		final PlaylistStatus status = getStatus(whichPrefs);
		return ((status == PlaylistStatus.LOADING) ||
					(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper whichPrefs)
	{
		final PlaylistStatus status = getStatus(whichPrefs);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Builds an explicit LOAD intent with a freshness of 0, which disables the staleness check so
	 * a saved playlist of any age loads.
	 */
	static Intent createLoadIntent(	final Context c,
									final String filename)
	{
		final Intent loadIntent = 
			new Intent(	LOAD_ACTION,
						null, // data
						c,
		    		AudioPlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_BASENAME_EXTRA, filename);
		loadIntent.putExtra(PLAYLIST_FRESH_MILLISECS_EXTRA, 0L);
		return loadIntent;
	}

	/**
	 * The string passed to super names the IntentService worker thread.
	 */
	public AudioPlaylistManager()
	{
		super("Audioplayer_1610572476_5d0cfb815e_PlaylistManager");
	}

	private void sendSavedBroadcast(final String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(	AudioPlaylistManager.PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_BASENAME_EXTRA,
									filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status name; the file name and playlist id are added only when
	 * non-null, so receivers must treat both extras as optional.
	 */
	private void sendErrorBroadcast(	final String filename,
										final String playlistid)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(	AudioPlaylistManager.ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_STATUS_EXTRA,
									status.name());
		if (filename != null)
			broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_BASENAME_EXTRA,
										filename);
		if (playlistid != null)
			broadcastIntent.putExtra(	AudioPlaylistManager.PLAYLIST_ID_EXTRA,
										playlistid);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it to other classes.
	 */
	private static final String ACTION_PREFIX =
		"com.exampleapps."
		+ "Audioplayer_1610572476_5d0cfb815e"
		+ ".PlaylistManager.";

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX =
		"com.exampleapps."
		+ "PlaylistManager."
		+ "extra.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	private static final String PLAYLIST_ID_EXTRA =
									EXTRA_PREFIX
									+ "PLAYLIST_ID";

	private static final String PLAYLIST_STATUS_EXTRA =
									EXTRA_PREFIX
									+ "STATUS";

	public static final String PLAYLIST_BASENAME_EXTRA =
									EXTRA_PREFIX
									+ "FILENAME";

	private static final String PLAYLIST_FRESH_MILLISECS_EXTRA =
									EXTRA_PREFIX
									+ "MAX_AGE_MILLISECS";

	private static final String PLAYLIST_LOADED_BROADCAST =
									ACTION_PREFIX
									+ "broadcast."
									+ "PLAYLIST_LOADED";

	private static final String PLAYLIST_EXPANDED_BROADCAST =
									ACTION_PREFIX
									+ "broadcast."
									+ "PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED_BROADCAST =
									ACTION_PREFIX
									+ "broadcast."
									+ "PLAYLIST_SAVED";

	public static final String PLAYLIST_NOT_LOADED_BROADCAST =
									ACTION_PREFIX
									+ "broadcast."
									+ "PLAYLIST_NOT_LOADED";

	private static final String LOAD_ACTION =
									ACTION_PREFIX
									+ "action.LOAD";

	private static final String SAVE_ACTION =
									ACTION_PREFIX
									+ "action.SAVE";

	private static final String CANCEL_ACTION =
									ACTION_PREFIX
									+ "action.CANCEL";

	private static final String EXPAND_ACTION =
									ACTION_PREFIX
									+ "action.EXPAND";

	/**
	 * Sent for empty names, cancellations, expand failures and save failures; a load that ends
	 * stale, missing or failed sends PLAYLIST_NOT_LOADED_BROADCAST instead.
	 */
	public static final String ERROR_BROADCAST =
									ACTION_PREFIX
									+ "broadcast."
									+ "ERROR";

	private static final String TRACK_TYPES_RES_ID_EXTRA =
									EXTRA_PREFIX
									+ "TRACK_TYPES_RES_ID";

	private static final String TITLES_RES_ID_EXTRA =
									EXTRA_PREFIX
									+ "TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID_EXTRA =
									EXTRA_PREFIX
									+ "DESCRIPTIONS_RES_ID";

	private static final String FILES_RES_ID_EXTRA =
									EXTRA_PREFIX
									+ "FILES_RES_ID";

	/**
	 * Read only by the expand branch, where it defaults to false.
	 */
	private static final String SAVE_EXPANDED_PLAYLIST_EXTRA =
									EXTRA_PREFIX
									+ "SAVE_AFTER_EXPANDING";

}
