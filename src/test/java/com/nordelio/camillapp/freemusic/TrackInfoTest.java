/*
 * Opens a row's track info through its context menu and compares the dialog's visible texts with
 * that track's details. Before each test the local server starts and the activity launches.
 * trackInfo drives the whole path: the menu, the progress dialog, host.run() and then the info
 * dialog, whose hidden rows are skipped. The live-stream row shows the listener figures the server
 * reports for the connections the test holds open, and with the server stopped the dialog shows
 * only the title and description.
 */
package com.nordelio.camillapp.freemusic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info, chosen from a row's context menu of the player started from its launcher intent:
 * the progress dialog, then the info dialog with its empty rows hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final StreamServer server = new StreamServer(AndroidHost.PORT, new File("stubs/www"), 32);
	private AndroidHost host;
	private Audio587775 activity;

	@Before
	public void setUp() throws IOException
	{
		server.start();
		host = new AndroidHost();
		activity = host.launch().get();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Long-presses the row, checks that its context menu offers Track info and Share only, chooses
	 * Track info and returns the visible texts of the info dialog shown once the lookup ends.
	 */
	private List<String> trackInfo(int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		ContextMenu menu = new ContextMenuBuilder(activity);
		// The scroll and host.pass(100) come before the lookup so the row has a view holder;
		// findViewHolderForAdapterPosition returns null for rows that are not laid out.
		list.scrollToPosition(position);
		host.pass(100);
		// Building the menu from the row view fills it as a long press would.
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		assertEquals(2, menu.size());
		MenuItem trackInfo = menu.getItem(0);
		assertEquals("Track info", trackInfo.getTitle().toString());
		assertEquals("Share", menu.getItem(1).getTitle().toString());
		assertTrue(activity.onContextItemSelected(trackInfo));

		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.run();
		// DIALOG_GETTING_INFO (3) is removed.
		assertNull(shadowOf(activity).getDialogById(3));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Rows are the siblings of the title text view; only visible TextViews are collected, so
		// empty fields that are hidden drop out.
		ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.title_text).getParent();
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			View row = rows.getChildAt(i);
			if (row instanceof TextView && row.getVisibility() == View.VISIBLE)
			{
				texts.add(((TextView) row).getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void showsMetadataOfBundledAsset()
	{
		// After the title, label and value alternate.
		assertEquals(List.of("Morning Tone", "Artist", "Camilla Test Ensemble", "Album", "Bundled Tones", "Year", "2017",
				"Description", "A short tone bundled with the app."), trackInfo(0));
	}

	@Test
	public void showsMetadataOfRemoteFile()
	{
		assertEquals(List.of("Remote Tone", "Artist", "Localhost Players", "Album", "Served Tones", "Year", "2019",
				"Description", "A tone downloaded from the server."), trackInfo(2));
	}

	@Test
	public void showsListenerFiguresOfLiveStream() throws IOException
	{
		List<InputStream> listeners = new ArrayList<>();
		try
		{
			// Each connection reads one byte so the server has counted it before the status is
			// fetched; both come from the same address, so current and peak are 2 and unique is 1.
			for (int i = 0; i < 2; i++)
			{
				InputStream in = new URL(AndroidHost.SERVER_URL + "stream").openStream();
				listeners.add(in);
				in.read();
			}
			// Max listeners 32 is the limit passed to the server's constructor.
			assertEquals(List.of("Tone Radio\n\nLive Stream Tone", "Server",
					"Server is online\nListeners: 2 (1 unique)\nPeak listeners: 2\nMax listeners: 32\nBitrate: 26 kbps",
					"Description", "A live stream of tones."), trackInfo(3));
		}
		finally
		{
			// Closing makes the server's write fail, which lowers its listener count in that
			// handler's finally block.
			for (InputStream in : listeners)
			{
				in.close();
			}
		}
	}

	@Test
	public void showsBasicInfoWhenServerIsDown()
	{
		// With the server down the Server row stays hidden, and only the title and description
		// remain.
		server.stop();
		assertEquals(List.of("Tone Radio", "Description", "A live stream of tones."), trackInfo(3));
	}
}
