/*
 * Hands a bound client its service through a weak reference, so the binder alone never keeps the
 * service alive and get() can return null.
 */
package com.sellerex.hakiba;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: it holds the service itself. */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
