/*
 * Holds the service weakly, so a client keeping the binder doesn't keep the service alive, and
 * get() can return null.
 */
package com.evretec.coughing.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients; it leads them to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
