/*
 * Runs the Robolectric start as a plain program: main drives the nested Run test through JUnit,
 * prints each failure's trace and exits with 0 on success and 1 otherwise. Run starts the stubs/
 * server first, since the launched app plays and fetches from it, and stops it in finally so the
 * port is freed even when a step throws.
 */
package com.nordelio.camillapp.freemusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric: brings up the stubs/ server, starts
 * Audio587775 from its launcher intent, prints the status line and the list's rows, and saves a
 * picture of the screen to target/start.png.
 */
public class AppStart
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * NATIVE graphics mode makes the views really draw, so the saved PNG holds the screen's
	 * pixels.
	 */
	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Run
	{
		@Test
		public void start() throws Exception
		{
			StreamServer server = new StreamServer(AndroidHost.PORT, new File("stubs/www"), 32);
			server.start();
			try
			{
				AndroidHost host = new AndroidHost();
				Audio587775 activity = host.launch().get();
				System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
				RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
				PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
				// A RecyclerView without an adapter prints no rows instead of failing; rows are
				// numbered from 1.
				for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
				{
					AudioItem item = adapter.getItem(i);
					System.out.println((i + 1) + ". " + item.title + " - " + item.description);
				}
				View screen = activity.getWindow().getDecorView();
				// The bitmap takes the decor view's size after launch; target/ must already exist
				// for the file to open.
				Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream("target/start.png"))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("Screen: target/start.png");
			}
			finally
			{
				server.stop();
			}
		}
	}
}
