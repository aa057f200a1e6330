/*
 * Checks how Playlist's next and previous follow its shuffle and repeat modes, using small
 * in-memory playlists of asset items. playlist(size) builds tracks track0.flac through
 * track(size-1).flac in order, and each test sets the public mode fields directly before stepping.
 */
package com.nordelio.camillapp.freemusic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The play order rules that next and previous follow.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private static Playlist playlist(int size)
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.name = "test";
		expander.items = new ArrayList<>();
		for (int i = 0; i < size; i++)
		{
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.url = "track" + i + ".flac";
			builder.type = AudioItem.Type.ASSET;
			expander.items.add(builder.build());
		}
		return expander.build();
	}

	@Test
	public void shuffleWalksAPermutationOfTheTracks()
	{
		// With six tracks, shuffleOrder must hold each index 0 to 5 exactly once, and next visits
		// them in that order until it returns false.
		Playlist playlist = playlist(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		assertEquals(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), new HashSet<>(playlist.shuffleOrder));
		List<Integer> walked = new ArrayList<>();
		while (playlist.next(Playlist.Trigger.MANUAL))
		{
			walked.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.shuffleOrder, walked);
		// After the last step, previous goes back to entry 4 of shuffleOrder, the fifth.
		assertTrue(playlist.previous());
		assertEquals(playlist.shuffleOrder.get(4), Integer.valueOf(playlist.getCurrentIndex()));
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEnds()
	{
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// With repeat off, a track ending on the last of three stops playback, and the index stays
		// at 2.
		assertFalse(playlist.next(Playlist.Trigger.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the same track when it ends, but a manual next from the last track
		// still fails.
		assertTrue(playlist.next(Playlist.Trigger.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.next(Playlist.Trigger.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 2 to 0 when the track ends, and previous wraps back from 0 to 2.
		assertTrue(playlist.next(Playlist.Trigger.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With repeat off, previous at index 0 fails and leaves the index unchanged.
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}
}
