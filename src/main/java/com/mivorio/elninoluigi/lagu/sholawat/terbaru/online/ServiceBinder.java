/*
 * Uses a weak reference, so a binder that a client still holds does not keep the service object
 * alive after it is destroyed.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service's own instance to the client that binds it. get() can yield null once
 * the service is gone.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
