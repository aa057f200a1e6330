/*
 * Checks playback end to end: each test starts a stubs/ server and an AndroidHost, launches the
 * player screen and acts on it through clicks, row taps and menu items, then reads the service's
 * state and the screen's texts. tap() and click() run the host and let 100 ms pass, so preparing
 * finishes and the screen has caught up before an assert. states holds the STATE extra of every
 * STATE_CHANGED broadcast, which is how the order of states is checked.
 */
package com.nordelio.camillapp.freemusic;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the player screen, started from its launcher intent: a tapped row plays, the
 * controls, shuffle and repeat, what the service does when a track ends, and a failing source.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/**
	 * Recorded after the host exists, as its constructor resets the broadcast manager, and before
	 * launch, so the first states are not missed.
	 */
	private List<String> states;
	private StreamServer server;
	private AndroidHost host;
	private Audio587775 activity;
	private AudioService service;

	@Before
	public void setUp() throws Exception
	{
		server = new StreamServer(AndroidHost.PORT, new File("stubs/www"), 32);
		server.start();
		host = new AndroidHost();
		states = AndroidHost.record(intent -> intent.getStringExtra("com.nordelio.camillapp.freemusic.extra.STATE"),
				"com.nordelio.camillapp.freemusic.broadcast.STATE_CHANGED");
		// launch() already runs the host, so the service is bound and the rows are shown.
		activity = host.launch().get();
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void tappedRowPlays()
	{
		tap(0);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals("Morning Tone", service.getCurrentItem().title);
		assertEquals(service.getNowPlayingText(), text(R.id.track_title));
		// Morning Tone lasts 3000 ms: the seek bar's maximum, shown as 0:03.
		assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:03", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// 100 ms from tap() plus 1000 ms makes 1.1 s, shown as 0:01.
		host.pass(1000);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void liveStreamKeepsPlaying()
	{
		// Row 3 is the live stream, which the host set up never to complete, so it still plays
		// after 5 s and shows no total time.
		tap(3);
		host.pass(5000);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Tone Radio", service.getCurrentItem().title);
		assertEquals(true, service.isStreaming());
		assertNotEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void playIntentLoadsThePlaylistThatTheServiceDoesNotHold()
	{
		Context app = RuntimeEnvironment.getApplication();
		// With another playlist in the service, the PLAY intent names one it lacks, so the service
		// must use PLAYLIST_LOAD_INTENT to load the JSON file before playing row 1.
		service.setPlaylist(new Playlist.PlaylistExpander("other", null).build());
		Intent load = Audio587775_PlaylistManager.createLoadIntent(app, "Audio587775_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.nordelio.camillapp.freemusic.extra.TRACK_INDEX", 1)
				.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYLIST_ID", "Audio587775/playlist_0")
				.putExtra("com.nordelio.camillapp.freemusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		app.startService(play);
		host.run();
		host.pass(100);
		assertEquals("Audio587775/playlist_0", service.getPlaylist().id);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());

		// Without the file the screen expands the playlist again, and the service plays from that.
		app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
		// After the stop, the service again gets another playlist, so the second PLAY once more
		// names one it lacks.
		service.setPlaylist(new Playlist.PlaylistExpander("other", null).build());
		app.deleteFile("Audio587775_playlist.json");
		app.startService(play);
		host.run();
		host.pass(100);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void controls()
	{
		tap(0);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		View time = activity.findViewById(R.id.time_current);
		// While paused the current time blinks, off after 500 ms and on again after another 500;
		// once playing it stays shown.
		host.pass(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.pass(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.play);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
		host.pass(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag, which seeks the service to 2000
		// ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));

		click(R.id.next);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		// Back from Evening to Morning Tone, which starts again at 0, so 1.1 s later the time
		// reads 0:01.
		click(R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);
		host.pass(1000);
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));

		tap(1);
		// The options menu's stop does the same as the button.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void shuffleAndRepeat()
	{
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		// The play button's colour filter is the look of an active control, against which the
		// indicators are compared.
		Object active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = activity.getSharedPreferences("com.nordelio.camillapp.freemusic.AudioActivity", 0);

		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(active, repeat.getColorFilter());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
		assertNotEquals(active, repeat.getColorFilter());

		// Shuffle toggles on and off, each with its own toast.
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(active, shuffle.getColorFilter());
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertNotEquals(active, shuffle.getColorFilter());

		// Menu items set a mode directly, whatever the mode was before.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(active, repeat.getColorFilter());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
	}

	/**
	 * ONE_TRACK plays the finished track again, ALL_TRACKS wraps from the last to the first, OFF
	 * stops after the last, and SHUFFLE moves on in the shuffle order.
	 */
	@Test
	public void trackEndFollowsRepeatAndShuffle()
	{
		// The first repeat click gives ONE_TRACK, so Evening Tone ends within the 2.2 s that pass
		// and is prepared and played again.
		click(R.id.indicator_repeat);
		tap(1);
		host.pass(2100);
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
		assertEquals("Evening Tone", service.getCurrentItem().title);

		// The second click gives ALL_TRACKS: the last row's end wraps to row 0.
		click(R.id.indicator_repeat);
		Playlist playlist = service.getPlaylist();
		int last = playlist.size() - 1;
		tap(last);
		host.pass(service.getDuration());
		assertEquals(0, playlist.getCurrentIndex());

		click(R.id.indicator_shuffle);
		List<Integer> order = playlist.shuffleOrder;
		int k = 0;
		// A track that the order follows with another than the row below it, and not the stream.
		while (k < order.size() - 1 && (order.get(k) == 3 || order.get(k + 1) == order.get(k) + 1))
		{
			k++;
		}
		// With order [0, 1, 3, 2, 4], k stops at 1, as 0 is followed by 1; tapping row 1 must then
		// lead to row 3. If no k qualifies, the last of the order is tapped and its end wraps to
		// the first.
		tap(order.get(k));
		host.pass(service.getDuration());
		assertEquals(order.get((k + 1) % order.size()).intValue(), playlist.getCurrentIndex());

		// Shuffle off and a third repeat click, back to OFF, so play stops after the last row.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		tap(last);
		host.pass(service.getDuration());
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	/**
	 * A source that cannot be set, and one that fails while preparing, both show the ERROR text.
	 */
	@Test
	public void failingSourceShowsError()
	{
		// setDataSource on remote.flac now throws, so row 2, Remote Tone, fails at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource(AndroidHost.SERVER_URL + "remote.flac"), new IOException());
		tap(2);
		assertEquals(activity.getString(R.string.error_playing_track, "Remote Tone"), text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());

		// remote2.flac, row 4, lasts 2000 ms and fails 500 ms in: after tap()'s 100 ms it still
		// plays, and 500 ms later the error has fired.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 100);
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AndroidHost.SERVER_URL + "remote2.flac"), info);
		tap(4);
		assertEquals(AudioService.State.Playing, service.getState());
		host.pass(500);
		assertEquals(activity.getString(R.string.error_playing_track, "Playlist Tone"), text(R.id.track_title));
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	private void tap(int row)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Measured and laid out at 480 by 2000 px so the RecyclerView binds view holders for the
		// rows; a row not laid out would have none to click.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.run();
		host.pass(100);
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.run();
		host.pass(100);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
