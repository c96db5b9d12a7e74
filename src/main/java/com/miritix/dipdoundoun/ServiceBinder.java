/*
 * Lets a client reach its bound service without the binder itself keeping the service alive.
 */
package com.miritix.dipdoundoun;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's bound services return from onBind; it holds a weak reference to the
 * service, so a client that outlives the service gets null from reference.get().
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        // The client must check get() for null on every use.
        reference = new WeakReference<T>(service);
    }
}
