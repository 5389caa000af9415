/*
 * Shows the current playlist as a one-column list; a tap resolves the track through MediaResolver
 * and plays it with one reused MediaPlayer, and a long press reads its tags on the resolver's
 * worker while progress dialog 3 shows. On creation it registers for the playlist manager's
 * broadcasts and asks the manager to load PLAYLIST_FILENAME. NOT_LOADED triggers expanding the
 * built-in resource arrays, and LOADED or EXPANDED fills the list. Results of background work come
 * back on the UI thread through handler objects.
 */
package com.zaldaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks, plays the one tapped and shows the
 * tags of the one long-pressed. The playlist comes from AudioplayerPlaylistManager; when no saved
 * one loads, the built-in playlist is expanded and saved.
 */
public class AudioPlayerActivity
	extends Activity
{
	static final String			PLAYLIST_FILENAME = "playlist.json";

	/**
	 * Filled by the track info callbacks before dialog 2 shows them.
	 */
	String						trackTitle;
	String						trackArtist;
	String						trackAlbum;
	String						trackGenre;
	String						trackComment;
	String						trackDescription;
	boolean						trackInfoReady;
	/**
	 * The title of the last item that could not be played because it is missing or not audio.
	 */
	String						loadErrorTitle;

	/**
	 * Appended to by addItemToHistory with the item last passed to showTrackInfo.
	 */
	final List<AudioItem>		history = new ArrayList<>();
	private AudioItem			trackInfoItem;
	private ProgressBar			progressBar;
	private final TrackAdapter	adapter = new TrackAdapter();
	private MediaResolver		mediaResolver;
	MediaPlayer					player;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Any other action it is registered for, LOADED or EXPANDED, shows the manager's
			// current playlist.
			if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
				expandBuiltInPlaylist();
			else
				showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);
		progressBar = findViewById(R.id.progress);
		final RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		tracks.setAdapter(adapter);
		mediaResolver = new MediaResolver(this);

		final IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so the result broadcast cannot arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered first so no playlist broadcast reaches the activity while it tears down;
		// shutdown refuses new work on the worker but lets queued tasks finish.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		mediaResolver.worker.shutdown();
		if (player != null)
		{
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	private void expandBuiltInPlaylist()
	{
		// An empty placeholder becomes current first; when EXPANDED arrives, the list shows
		// whatever the manager then holds as current.
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(	getString(R.string.playlist_id),
																	getString(R.string.playlist_title),
																	null, null, null, null, null, null, null,
																	new ArrayList<AudioItem>()));
		startService(new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class)
			.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
			.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
			.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
			.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
			.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
			.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private void showPlaylist(final Playlist playlist)
	{
		if (playlist == null)
			return;
		// The adapter holds the playlist's own list, not a copy, so changes to it appear on the
		// next refresh.
		adapter.items = playlist.tracks;
		adapter.notifyDataSetChanged();
		// The bar counts in tracks: with 12 tracks it runs from 0 to 12, one step per
		// tickProgressBar call.
		progressBar.setMax(playlist.tracks.size());
		progressBar.setProgress(0);
	}

	void playTrack(final AudioItem item)
	{
		// The handler is told on the UI thread, because the resolver posts its results through the
		// main looper.
		mediaResolver.resolve(item, new AudioLoadHandler(this, item));
	}

	void onAudioItemLoaded(	final AudioItem item,
							final ResolvedMedia media)
	{
		if (player == null)
			player = new MediaPlayer();
		// reset returns a reused player to the idle state, which setDataSource needs whatever
		// state the last track left it in.
		player.reset();
		try
		{
			player.setDataSource(media.source);
		}
		catch (final IOException e)
		{
			// After a failed setDataSource the player stays idle and nothing plays; only the title
			// is kept.
			loadErrorTitle = item.title;
			return;
		}
		player.setOnPreparedListener(MediaPlayer::start);
		// Preparing asynchronously keeps the UI thread free while a stream buffers; playback
		// starts from the prepared callback.
		player.prepareAsync();
	}

	void showTrackInfo(final AudioItem item)
	{
		trackInfoItem = item;
		// Shown before the worker task is queued, so it is already up while the tags are read.
		showDialog(3);
		mediaResolver.worker.execute(() -> {
			if (MediaResolver.isStream(item.file))
			{
				runOnUiThread(new TrackInfoFallback(this, item));
				return;
			}
			try
			{
				final TrackInfo info = TrackInfo.read(mediaResolver.localPath(item.file));
				runOnUiThread(() -> new TrackInfoHandler(this, item).onTrackInfo(info));
			}
			catch (final RuntimeException e)
			{
				runOnUiThread(new TrackInfoErrorToast(this));
			}
		});
	}

	void initializeTrackInfoFields()
	{
		// showDialog keeps a dialog once made; dropping it lets the next one show the new fields.
		removeDialog(2);
		// trackInfoReady starts false and every field starts empty, so a dialog made before the
		// callbacks fill them shows blanks rather than the last track's values.
		trackInfoReady = false;
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackGenre = "";
		trackComment = "";
		trackDescription = "";
	}

	void addItemToHistory()
	{
		history.add(trackInfoItem);
	}

	void tickProgressBar()
	{
		progressBar.incrementProgressBy(1);
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// The message is formatted only when the dialog is created, from the fields as they stand
		// at that moment.
		if (id == 2)
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(getString(	R.string.track_info_text,
										trackTitle,
										trackArtist,
										trackAlbum,
										trackGenre,
										trackComment,
										trackDescription))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		if (id == 3)
		{
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter
		extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		List<AudioItem> items = new ArrayList<>();

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(	final ViewGroup parent,
															final int viewType)
		{
			final View view = LayoutInflater.from(parent.getContext())
				.inflate(android.R.layout.simple_list_item_2, parent, false);
			return new RecyclerView.ViewHolder(view)
			{
			};
		}

		@Override
		public void onBindViewHolder(	final RecyclerView.ViewHolder holder,
										final int position)
		{
			final AudioItem item = items.get(position);
			((TextView)holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
			((TextView)holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
			// Listeners are set on every bind because recycled views are reused for other
			// positions.
			holder.itemView.setOnClickListener(v -> playTrack(item));
			holder.itemView.setOnLongClickListener(v -> {
				showTrackInfo(item);
				// Returning true consumes the long press, so no click and no playback follow it.
				return true;
			});
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}
	}
}
