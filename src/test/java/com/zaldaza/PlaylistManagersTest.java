/*
 * Drives three playlist-manager IntentServices, which differ only in their prefixes and the static
 * playlist each holds, through the same save, load, expand, failure and cancel cases. Each step
 * sends intents straight to a freshly created service, runs its worker looper and then the main
 * looper, and collects every local broadcast with one of five known names. Assertions read the
 * last such broadcast, the STATUS string the manager leaves in its shared preferences, its static
 * playlist and AudioService.playlist.
 */
package com.zaldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * What tells the three managers apart: their class, their prefixes and their static playlist.
	 */
	record Manager(	Class<? extends IntentService> type,
					String prefix,
					String extraPrefix,
					Consumer<Playlist> setPlaylist,
					Supplier<Playlist> getPlaylist)
	{
		/**
		 * Actions are the prefix, then action., then the name, and so end in action.LOAD and the
		 * like; extras use the shorter extraPrefix instead.
		 */
		Intent intent(final String action)
		{
			return new Intent(prefix + "action." + action);
		}

		String extra(final String name)
		{
			return extraPrefix + name;
		}

		String status(final Context context)
		{
			// The preferences file is named by the prefix without its trailing dot; null comes
			// back if no STATUS has been written.
			return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
				.getString("STATUS", null);
		}
	}

	static final Manager AUDIOPLAYER = new Manager(	AudioplayerPlaylistManager.class,
		"com.example.audioplayer.Audioplayer_1610572476_b4a2835a29.PlaylistManager.",
		"com.example.audioplayer.PlaylistManager.extra.",
		AudioplayerPlaylistManager::setCurrentPlaylist,
		AudioplayerPlaylistManager::getCurrentPlaylist);
	static final Manager AUDIO = new Manager(	AudioPlaylistManager.class,
		"com.exampleapps.Audioplayer_1610572476_5d0cfb815e.PlaylistManager.",
		"com.exampleapps.PlaylistManager.extra.",
		AudioPlaylistManager::setLoadedPlaylist,
		AudioPlaylistManager::getLoadedPlaylist);
	static final Manager ACME = new Manager(	Audioplayer_1610572476_3a63d628c5_PlaylistManager.class,
		"com.acmeaudio.Audioplayer_1610572476_3a63d628c5.PlaylistManager.",
		"com.acmeaudio.PlaylistManager.extra.",
		Audioplayer_1610572476_3a63d628c5_PlaylistManager::setCurrentPlaylist,
		Audioplayer_1610572476_3a63d628c5_PlaylistManager::getCurrentPlaylist);

	final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Every received broadcast in arrival order; it is never cleared, so it grows across all the
	 * steps of one test.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context c, final Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Before
	public void listen()
	{
		final IntentFilter filter = new IntentFilter();
		for (final Manager m : Arrays.asList(AUDIOPLAYER, AUDIO, ACME))
		{
			// Clears the static playlist so no test inherits one from a test run earlier.
			m.setPlaylist.accept(null);
			for (final String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(m.prefix + "broadcast." + name);
		}
		// All of an intent's categories must appear in the filter, so broadcasts sent with the
		// default category would otherwise not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	@After
	public void stopListening()
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	/**
	 * Starts the service with each intent in turn, as the host does, and lets its worker and then
	 * the main thread run.
	 */
	static void start(final Manager m, final Intent... intents)
	{
		final IntentService service = Robolectric.buildService(m.type, null).create().get();
		// The worker looper is private to IntentService and exists only once create has run, hence
		// reflection at this point.
		final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
		// Pausing queues every intent before any is handled, which is what lets a CANCEL arrive
		// ahead of the LOAD it targets.
		shadowOf(worker).pause();
		for (int i = 0; i < intents.length; i++)
			service.onStartCommand(intents[i], 0, i + 1);
		shadowOf(worker).idle();
		// LocalBroadcastManager delivers on the main thread, so receivers see the broadcasts only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent last(final Manager m, final String broadcast)
	{
		// Keeps the latest match, so an earlier step's broadcast is returned if the current step
		// sent none; null only if none ever matched.
		Intent found = null;
		for (final Intent intent : broadcasts)
			if (intent.getAction().equals(m.prefix + "broadcast." + broadcast))
				found = intent;
		return found;
	}

	static Playlist collapsed(final String id)
	{
		// Has no tracks; assertions rely on the title being Title plus the id and the description
		// About plus the id.
		return new Playlist(id, "Title " + id, "About " + id, "music", "me", "cover.png", "https://example.org", "album", "radio", new ArrayList<>());
	}

	Intent expandIntent(final Manager m, final String filename)
	{
		// The four resource ids name parallel string arrays, so the expanded playlist gets one
		// track per entry, checked by index for title and file.
		return m.intent("EXPAND")
			.putExtra(m.extra("FILES_RES_ID"), R.array.playlist_files)
			.putExtra(m.extra("TITLES_RES_ID"), R.array.playlist_titles)
			.putExtra(m.extra("DESCRIPTIONS_RES_ID"), R.array.playlist_descriptions)
			.putExtra(m.extra("TRACK_TYPES_RES_ID"), R.array.playlist_track_types)
			.putExtra(m.extra("FILENAME"), filename)
			.putExtra(m.extra("SAVE_AFTER_EXPANDING"), true);
	}

	void saveThenLoadFresh(final Manager m)
	{
		m.setPlaylist.accept(collapsed("saved"));
		start(m, m.intent("SAVE").putExtra(m.extra("FILENAME"), "saved.json"));
		assertEquals("saved.json", last(m, "PLAYLIST_SAVED").getStringExtra(m.extra("FILENAME")));
		// Cleared so the playlist seen after LOAD can only come from saved.json.
		m.setPlaylist.accept(null);

		start(m, m.intent("LOAD").putExtra(m.extra("FILENAME"), "saved.json"));
		assertEquals("saved", last(m, "PLAYLIST_LOADED").getStringExtra(m.extra("PLAYLIST_ID")));
		// A file written moments before and loaded with no MAX_AGE_MILLISECS extra is expected to
		// count as FRESH.
		assertEquals("FRESH", m.status(context));
		assertEquals("Title saved", m.getPlaylist.get().title);
		// Loading must also hand the playlist to AudioService's static field.
		assertEquals(m.getPlaylist.get(), AudioService.playlist);
	}

	void expandAndSave(final Manager m)
	{
		final Playlist collapsed = collapsed("built-in");
		m.setPlaylist.accept(collapsed);
		// AudioService is told of the collapsed playlist first so the null check below shows that
		// expanding clears it.
		AudioService.onPlaylistLoaded(collapsed);
		start(m, expandIntent(m, "expanded.json"));

		assertEquals("built-in", last(m, "PLAYLIST_EXPANDED").getStringExtra(m.extra("PLAYLIST_ID")));
		assertNull(AudioService.playlist);
		final Playlist expanded = m.getPlaylist.get();
		final String[] titles = context.getResources().getStringArray(R.array.playlist_titles);
		final String[] files = context.getResources().getStringArray(R.array.playlist_files);
		assertEquals(titles.length, expanded.tracks.size());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], expanded.tracks.get(i).title);
			assertEquals(files[i], expanded.tracks.get(i).file);
		}
		assertEquals(collapsed.description, expanded.description);
		// SAVE_AFTER_EXPANDING is true, so expanding ends in a save: status SAVED and
		// expanded.json on disk.
		assertEquals("SAVED", m.status(context));
		assertTrue(context.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void audioplayerManagerSavesLoadsAndExpands()
	{
		saveThenLoadFresh(AUDIOPLAYER);
		expandAndSave(AUDIOPLAYER);
	}

	@Test
	public void audioManagerSavesLoadsAndExpands()
	{
		saveThenLoadFresh(AUDIO);
		expandAndSave(AUDIO);
	}

	@Test
	public void acmeManagerSavesLoadsAndExpands()
	{
		saveThenLoadFresh(ACME);
		expandAndSave(ACME);
	}

	void write(final String filename, final String text) throws Exception
	{
		try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes("UTF-8"));
		}
	}

	String loadStatus(final Manager m, final String filename, final long maxAge)
	{
		start(m, m.intent("LOAD").putExtra(m.extra("FILENAME"), filename).putExtra(m.extra("MAX_AGE_MILLISECS"), maxAge));
		final Intent notLoaded = last(m, "PLAYLIST_NOT_LOADED");
		// The STATUS extra of PLAYLIST_NOT_LOADED must equal the STATUS stored in preferences;
		// that stored value is returned.
		assertEquals(m.status(context), notLoaded.getStringExtra(m.extra("STATUS")));
		return m.status(context);
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFiles() throws Exception
	{
		// With a 1000 ms max age, a timestamp 60000 ms old and one 60000 ms in the future are both
		// expected to be STALE.
		final long now = System.currentTimeMillis();
		write("old.json", "{\"timestamp\":" + (now - 60000) + ",\"id\":\"old\"}");
		assertEquals("STALE", loadStatus(AUDIOPLAYER, "old.json", 1000));
		write("future.json", "{\"timestamp\":" + (now + 60000) + ",\"id\":\"future\"}");
		assertEquals("STALE", loadStatus(AUDIO, "future.json", 1000));
		assertEquals("NOT_FOUND", loadStatus(ACME, "missing.json", 1000));
		write("garbage.json", "not a playlist");
		assertEquals("ERROR_LOADING", loadStatus(AUDIOPLAYER, "garbage.json", 1000));
		assertNull(AUDIOPLAYER.getPlaylist.get());
	}

	@Test
	public void stepsWithoutTheirInputReportErrors()
	{
		// Each step lacks its input: an empty filename, no playlist to expand, none to save.
		start(AUDIO, AUDIO.intent("LOAD").putExtra(AUDIO.extra("FILENAME"), ""));
		assertEquals("ERROR_LOADING", last(AUDIO, "ERROR").getStringExtra(AUDIO.extra("STATUS")));

		start(ACME, expandIntent(ACME, "x.json"));
		assertEquals("ERROR_EXPANDING", last(ACME, "ERROR").getStringExtra(ACME.extra("STATUS")));

		start(AUDIOPLAYER, AUDIOPLAYER.intent("SAVE").putExtra(AUDIOPLAYER.extra("FILENAME"), "x.json"));
		assertEquals("ERROR_SAVING", last(AUDIOPLAYER, "ERROR").getStringExtra(AUDIOPLAYER.extra("STATUS")));
		assertEquals(false, context.getFileStreamPath("x.json").exists());
	}

	@Test
	public void cancelTurnsAQueuedLoadIntoCancelledLoading()
	{
		AUDIO.setPlaylist.accept(collapsed("kept"));
		start(AUDIO, AUDIO.intent("SAVE").putExtra(AUDIO.extra("FILENAME"), "kept.json"));
		AUDIO.setPlaylist.accept(null);

		// Both intents are queued while the worker is paused, so CANCEL reaches the service before
		// LOAD is handled; no PLAYLIST_LOADED is expected and the playlist stays null.
		start(AUDIO, AUDIO.intent("LOAD").putExtra(AUDIO.extra("FILENAME"), "kept.json"), AUDIO.intent("CANCEL"));
		assertEquals("CANCELLED_LOADING", last(AUDIO, "ERROR").getStringExtra(AUDIO.extra("STATUS")));
		assertNull(last(AUDIO, "PLAYLIST_LOADED"));
		assertNull(AUDIO.getPlaylist.get());
	}
}
