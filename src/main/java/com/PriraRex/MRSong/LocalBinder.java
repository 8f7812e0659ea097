/*
 * Lets code that binds to a local service reach the service object without keeping a destroyed
 * service alive.
 */
package com.PriraRex.MRSong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to the screens that bind to it. It holds the service only
 * weakly, so a binder kept by the system does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {

    /**
     * get() on this reference gives the service, or null once it has been collected.
     */
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
