package com.selroren.dsfchgktjigbf;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that bound services hand out from onBind. It holds the service weakly, so a client that
 * outlives the service sees null from serviceRef.get().
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Call get() on every use and check for null, because this reference does not keep the service
     * alive.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
