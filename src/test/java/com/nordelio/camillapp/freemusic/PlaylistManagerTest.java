/*
 * Starts the playlist manager service directly with LOAD, SAVE, EXPAND and CANCEL intents and
 * checks the status it stores and the broadcast it sends for each. The handle method queues every
 * intent of a step on the paused worker looper before the worker runs any of them, so a CANCEL
 * sent second is already queued when the first action starts. Each broadcast is recorded as the
 * last part of its action and its STATUS extra, joined by a space. The playlist file lives in the
 * app's private files under FILENAME, and writeFile replaces it between steps to set up missing,
 * stale, unreadable and fresh files.
 */
package com.nordelio.camillapp.freemusic;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist manager's actions and the status each one reports.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions and broadcasts share this prefix, while extras use EXTRA, which lacks the
	 * Audio587775 part.
	 */
	private static final String PREFIX = "com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.";
	private static final String EXTRA = "com.nordelio.camillapp.freemusic.PlaylistManager.extra.";
	private static final String FILENAME = "Audio587775_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private List<String> broadcasts;
	private ServiceController<Audio587775_PlaylistManager> manager;

	@Before
	public void setUp() throws Exception
	{
		new AndroidHost();
		// The cut skips PREFIX and the ten characters of "broadcast.", leaving for example
		// "PLAYLIST_LOADED"; a missing STATUS extra is joined in as the text null.
		broadcasts = AndroidHost.record(intent -> intent.getAction().substring(PREFIX.length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"),
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.ERROR");
		// Only create() runs here, so the service handles no command until handle starts one.
		manager = Robolectric.buildService(Audio587775_PlaylistManager.class).create();
	}

	private Intent action(String name)
	{
		// An explicit intent whose action names the command; every command carries the playlist
		// file name.
		Intent intent = new Intent(PREFIX + "action." + name, null, app, Audio587775_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		return intent;
	}

	private Intent load(long maxAge)
	{
		// Tests pass 86400000 ms, which is one day, so a file stamped two days back is older than
		// the limit.
		return action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Hands the intents to the manager one after another, as Android would, while its worker waits,
	 * then lets the worker run them.
	 */
	private void handle(Intent... intents)
	{
		ShadowLooper worker = shadowOf(AndroidHost.workerLooper(manager.get()));
		worker.pause();
		for (Intent intent : intents)
		{
			manager.withIntent(intent).startCommand(0, 1);
		}
		worker.unPause();
		worker.idle();
		// Idling the main looper last runs anything the worker posted there before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void writeFile(String text) throws Exception
	{
		try (FileOutputStream out = app.openFileOutput(FILENAME, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes("UTF-8"));
		}
	}

	/**
	 * A minimal saved playlist with one asset item; only the timestamp varies, so the same content
	 * can be made fresh or stale.
	 */
	private String playlistJson(long timestamp)
	{
		return "{\"id\":\"Audio587775/playlist_0\",\"timestamp\":" + timestamp
				+ ",\"items\":[{\"url\":\"track1.flac\",\"title\":\"Morning Tone\",\"type\":\"ASSET\"}]}";
	}

	@Test
	public void loadsAFreshFileAndReportsWhyOtherFilesDoNotLoad() throws Exception
	{
		// The first load finds no file (NOT_FOUND), the second a two-day-old file against a
		// one-day limit (STALE), the third non-JSON text (ERROR_LOADING), and the fourth a current
		// file, which loads with no status extra.
		handle(load(86400000L));
		writeFile(playlistJson(System.currentTimeMillis() - 2 * 86400000L));
		handle(load(86400000L));
		writeFile("not a playlist");
		handle(load(86400000L));
		writeFile(playlistJson(System.currentTimeMillis()));
		handle(load(86400000L));
		assertEquals("Morning Tone", Audio587775_PlaylistManager.getCurrentPlaylist().getItem(0).title);
		assertEquals(PlaylistStatus.FRESH, Audio587775_PlaylistManager.readStatus(app));
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED ERROR_LOADING",
				"PLAYLIST_LOADED null"), broadcasts);
	}

	@Test
	public void savingWithoutAPlaylistIsAnError()
	{
		// The current playlist is static, so it is cleared first in case another test set it.
		Audio587775_PlaylistManager.setCurrentPlaylist(null);
		handle(action("SAVE"));
		assertEquals(List.of("ERROR ERROR_SAVING"), broadcasts);
		// A failed save must leave no file behind.
		assertFalse(app.getFileStreamPath(FILENAME).exists());
	}

	@Test
	public void cancelStopsALoadAndAnExpansionThatHaveNotFinished() throws Exception
	{
		writeFile(playlistJson(System.currentTimeMillis()));
		// The fresh file would load, but the queued CANCEL stops the load, and the status ends as
		// CANCELLED_LOADING.
		handle(load(86400000L), action("CANCEL"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio587775_PlaylistManager.readStatus(app));

		// A new service instance for the expansion case.
		manager = Robolectric.buildService(Audio587775_PlaylistManager.class).create();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = "Audio587775/playlist_0";
		// The current playlist carries the id used in the saved file before EXPAND runs over the
		// track-files array resource.
		Audio587775_PlaylistManager.setCurrentPlaylist(expander.build());
		handle(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587775_track_files), action("CANCEL"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio587775_PlaylistManager.readStatus(app));
		assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts);
	}
}
