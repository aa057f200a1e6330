package com.nordelio.camillapp.freemusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running. The caller posts runnable and
 * sets running; stop ends the ticks.
 */
public class BlinkTimer
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable runnable;
	public long interval = 500;
	public boolean running;

	public BlinkTimer(final Runnable task)
	{
		this.runnable = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	public void stop()
	{
		handler.removeCallbacks(runnable);
		running = false;
	}
}
