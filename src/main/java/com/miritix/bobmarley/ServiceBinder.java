/*
 * Hands a local service to its clients. A client reads reference.get() and must handle null once
 * the service has been collected.
 */
package com.miritix.bobmarley;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client that
 * outlives the service gets null from the reference instead of keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
