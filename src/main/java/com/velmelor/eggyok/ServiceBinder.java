package com.velmelor.eggyok;

import android.os.Binder;

/**
 * The binder a service hands its bound clients, through which they reach the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Bound clients in the service's own process get the service object itself.
     */
    public T getService() {
        return service;
    }
}
