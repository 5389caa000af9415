/*
 * Drives the player screen under Robolectric. launch builds and shows the activity, delivers the
 * service intents it starts, and finds the track list. The tests check the list against the
 * built-in playlist and its saved copy. They tap a track to play it or record a load error, and
 * long-press one to show its tags in a dialog. Local tracks are empty files in the app's files
 * directory, with media info and metadata faked through Robolectric's shadows. forgetPlaylist
 * clears the shared current playlist before each test, so every test starts from resources.
 */
package com.zaldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest
{
	final Host	host = new Host();
	ActivityController<AudioPlayerActivity> controller;
	AudioPlayerActivity	activity;
	RecyclerView		tracks;

	/**
	 * Launches the screen as its launcher intent does; the built-in playlist is expanded the
	 * first time, and the saved one loaded after.
	 */
	AudioPlayerActivity launch()
	{
		controller = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
		host.deliverStartedServices();
		activity = controller.get();
		tracks = activity.findViewById(R.id.tracks);
		return activity;
	}

	@Before
	public void forgetPlaylist()
	{
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void close()
	{
		controller.destroy();
	}

	String listed(final int position)
	{
		// getChildAt counts laid-out rows only, so this reads rows that are on screen.
		return ((TextView)tracks.getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
	}

	String localFile(final String name) throws IOException
	{
		// The activity is launched first, because the files directory comes from it; an empty file
		// is enough once the shadows fake its media.
		final File file = new File(launch().getFilesDir(), name);
		file.createNewFile();
		return file.getAbsolutePath();
	}

	@Test
	public void listsTheBuiltInPlaylistThenTheSavedOne()
	{
		launch();
		final String[] titles = activity.getResources().getStringArray(R.array.playlist_titles);
		assertEquals(titles.length, tracks.getChildCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], listed(i));
		// The first launch leaves the expanded playlist saved under PLAYLIST_FILENAME.
		assertTrue(activity.getFileStreamPath(AudioPlayerActivity.PLAYLIST_FILENAME).exists());
		controller.destroy();

		// Cleared again, so the second launch must read the saved file, which is reported as
		// FRESH.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		launch();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(activity));
		assertEquals(titles[2], listed(2));
	}

	@Test
	public void tapPlaysALocalTrack() throws Exception
	{
		final String path = localFile("rain.ogg");
		// Registers a 1000 ms duration with no preparation delay for the path, so the shadow
		// player can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		tracks.getChildAt(0).performClick();
		Host.waitFor(() -> activity.player != null && activity.player.isPlaying());
		assertEquals(DataSource.toDataSource(path), shadowOf(activity.player).getDataSource());
	}

	@Test
	public void tapOnAMissingOrBrokenFileRecordsItsTitle() throws Exception
	{
		launch();
		// Row 1 is the Piano track; tapping it records its title as the load error.
		tracks.getChildAt(1).performClick();
		Host.waitFor(() -> "Piano".equals(activity.loadErrorTitle));

		final String path = localFile("rain.ogg");
		// Once the retriever throws for rain.ogg, that track is refused too, and no player is
		// kept.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("not audio"));
		tracks.getChildAt(0).performClick();
		Host.waitFor(() -> "Rain".equals(activity.loadErrorTitle));
		assertEquals(null, activity.player);
	}

	static String shownTrackInfo()
	{
		return ((TextView)ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception
	{
		final String path = localFile("rain.ogg");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Clouds");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
		tracks.getChildAt(0).performLongClick();
		Host.waitFor(() -> activity.trackInfoReady);
		String shown = shownTrackInfo();
		// The missing album shows as empty after its label, as TrackInfo.read maps it.
		assertTrue(shown, shown.contains("Title: Rain\nArtist: The Clouds\nAlbum: \nGenre: Ambient"));

		// A stream has no tags to read here; the dialog is made once and shows the new fields.
		tracks.getChildAt(2).performLongClick();
		Host.waitFor(() -> activity.trackInfoReady && "Radio".equals(activity.trackTitle));
		shown = shownTrackInfo();
		assertTrue(shown, shown.contains("Title: Radio\nArtist: \n"));
		// Both successful lookups are counted, in the progress bar and in history.
		assertEquals(2, ((ProgressBar)activity.findViewById(R.id.progress)).getProgress());
		assertEquals(2, activity.history.size());

		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
		tracks.getChildAt(0).performLongClick();
		Host.waitFor(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
		// A failed read shows a toast and adds nothing to history.
		assertEquals(2, activity.history.size());
	}
}
