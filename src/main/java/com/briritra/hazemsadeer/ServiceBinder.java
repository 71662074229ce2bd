/*
 * Hands the service object to bound clients; the weak reference means a client must check get()
 * for null once the service is gone.
 */
package com.briritra.hazemsadeer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that the app's services hand to their clients: it holds the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
