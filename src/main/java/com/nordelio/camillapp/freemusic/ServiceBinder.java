package com.nordelio.camillapp.freemusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client a weak reference to the service itself.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		this.serviceReference = new WeakReference<>(service);
	}
}
