/*
 * A Binder that carries a weak reference to a local service, for clients in the same process.
 */
package com.elroto.love.blackpink;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak, so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
