/*
 * Drives the music player activity under Robolectric against a local StreamServer that serves the
 * stubs/www folder. It checks the playlist rows, the share intents, the refresh spinner, how the
 * selection moves and the state saved across stops. Each test gets a fresh server and AndroidHost
 * from setUp, launches the activity through host.launch(), and calls host.run() before checks that
 * depend on work the activity or playlist manager hands off. Playlist manager broadcasts are
 * recorded in arrival order with their common prefix cut off, so tests compare short names such as
 * PLAYLIST_SAVED.
 */
package com.nordelio.camillapp.freemusic;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen started from its launcher intent: the list, sharing, refresh and the state
 * kept across stops.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
	/**
	 * Common prefix of the recorded broadcast actions; the recorder cuts exactly this many
	 * characters from each action.
	 */
	private static final String BROADCAST = "com.nordelio.camillapp.freemusic.Audio587775.PlaylistManager.broadcast.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests clear this list before a step so that an assertion sees only the broadcasts of that
	 * step.
	 */
	private List<String> broadcasts;
	private StreamServer server;
	private AndroidHost host;

	@Before
	public void setUp() throws Exception
	{
		// Third argument is the server's limit on concurrent /stream listeners.
		server = new StreamServer(AndroidHost.PORT, new File("stubs/www"), 32);
		server.start();
		host = new AndroidHost();
		// Only these four actions are recorded, and each entry is its action minus BROADCAST; for
		// example BROADCAST + "PLAYLIST_SAVED" is stored as "PLAYLIST_SAVED".
		broadcasts = AndroidHost.record(intent -> intent.getAction().substring(BROADCAST.length()), BROADCAST + "PLAYLIST_LOADED",
				BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Reads titles from the adapter rather than from laid-out views, so rows that are off screen
	 * are included too.
	 */
	private static List<String> rows(Audio587775 activity)
	{
		List<String> rows = new ArrayList<>();
		PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
		{
			rows.add(adapter.getItem(i).title);
		}
		return rows;
	}

	private static String status(Audio587775 activity)
	{
		return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
	}

	/**
	 * Takes the next activity intent started through the application, so each call uses up one
	 * share, and it fails unless that intent is ACTION_SEND.
	 */
	private String sharedText()
	{
		Intent shared = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTheExpandedPlaylistAndReloadsTheSavedOneOnTheNextStart()
	{
		// On the first launch no saved file exists, so loading reports PLAYLIST_NOT_LOADED; the
		// list is then expanded to five rows and saved to the app's files.
		ActivityController<Audio587775> controller = host.launch();
		Audio587775 activity = controller.get();
		assertEquals("Music", activity.getSupportActionBar().getTitle());
		assertTrue(activity.findViewById(R.id.music_controls) != null && activity.findViewById(R.id.play) != null);
		assertEquals("No track selected", status(activity));
		assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Remote Tone", "Tone Radio", "Playlist Tone"), rows(activity));
		assertEquals(AndroidHost.SERVER_URL + "remote2.flac", ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(4).url);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertTrue(app.getFileStreamPath("Audio587775_playlist.json").exists());

		// The server is stopped before the second launch, so its five rows and the leading
		// PLAYLIST_LOADED can only come from the file saved on the first run.
		controller.pause().stop().destroy();
		host.run();
		broadcasts.clear();
		server.stop();
		activity = host.launch().get();
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
		assertEquals(5, rows(activity).size());
	}

	@Test
	public void sharesTheTrackFromTheOptionsMenuAndTheContextMenu()
	{
		Audio587775 activity = host.launch().get();
		// The options-menu share sends a fixed text, while the context-menu share below names a
		// track.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Free Music", sharedText());

		// A context item built by hand and passed straight to the handler, so no row view or long
		// press is involved.
		RoboMenuItem share = new RoboMenuItem(1);
		share.setGroupId(4);
		activity.onContextItemSelected(share);
		assertEquals("Listening to Evening Tone", sharedText());
	}

	@Test
	public void refreshShowsTheSpinnerUntilThePlaylistIsExpandedAgain()
	{
		Audio587775 activity = host.launch().get();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Drops the startup broadcasts so that only those caused by the refresh remain.
		broadcasts.clear();
		activity.onOptionsItemSelected(refresh);
		// The spinner shows at once as the expanded action view, and it collapses only after the
		// new expansion and save.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
	}

	@Test
	public void nextAndPreviousMoveOnlyTheSelectionWhileTheServiceHoldsAnotherPlaylist()
	{
		Audio587775 activity = host.launch().get();
		AudioService service = host.service(AudioService.class);
		// A separate playlist for the service; the equals check below proves the clicks did not
		// replace it.
		Playlist other = new Playlist.PlaylistExpander("other", null).build();
		service.setPlaylist(other);
		// Starting from no selection, next, next, next and prev move the selection 0, 1, 2, 1, so
		// row 1 alone should end up bold.
		for (int id : new int[]{R.id.next, R.id.next, R.id.next, R.id.prev})
		{
			activity.findViewById(id).performClick();
		}
		host.run();
		assertEquals(other, service.getPlaylist());
		assertTrue(service.isStopped());
		RecyclerView list = activity.recyclerView;
		// A fixed 480x2000 measure and layout gives the first rows view holders, since
		// findViewHolderForAdapterPosition returns null for rows that are not laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		for (int row = 0; row < 3; row++)
		{
			TextView title = (TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
			// A null typeface counts as not bold.
			assertEquals(row == 1, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD);
		}
	}

	@Test
	public void keepsItsStateAcrossStopsAndRecreation()
	{
		ActivityController<Audio587775> controller = host.launch();
		// No track is playing, so going to the current track only shows a toast.
		shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		broadcasts.clear();
		// Stopping stores the player state in the activity's preferences and saves the playlist,
		// with no load broadcast.
		controller.pause().stop();
		host.run();
		assertEquals("Stopped", controller.get().getPreferences(0).getString("playerState", null));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts);

		broadcasts.clear();
		// Restarting reloads the saved playlist, so loading is the first broadcast.
		controller.restart().resume();
		host.run();
		assertEquals("PLAYLIST_LOADED", broadcasts.get(0));

		// Recreation replaces the activity instance, and controller.get() returns the new one,
		// which must still have five rows and no selection.
		controller.recreate();
		host.run();
		assertEquals("No track selected", status(controller.get()));
		assertEquals(5, rows(controller.get()).size());
	}
}
