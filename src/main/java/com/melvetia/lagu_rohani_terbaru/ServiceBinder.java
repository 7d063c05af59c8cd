package com.melvetia.lagu_rohani_terbaru;

import android.os.Binder;

/**
 * Binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients cast the binder and call the service directly, so this works only within the same
     * process.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
