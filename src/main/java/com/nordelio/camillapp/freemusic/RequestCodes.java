package com.nordelio.camillapp.freemusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other PendingIntent of the app uses.
 */
public final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	public static int next()
	{
		return lastCode.incrementAndGet();
	}
}
