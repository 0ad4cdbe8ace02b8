package com.mivorio.dev842139.app1074636;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service of this app returns: it hands the client the service itself. The
 * reference is weak, so a client that outlives the service finds null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Weak, so the binder does not keep the service alive; callers have to check get for null.
        serviceRef = new WeakReference<>(service);
    }
}
