package com.melroria.sweepslankanew;

import android.os.Binder;

/**
 * Binder of a service that runs in the app's own process: a bound client gets the service itself.
 */
public class LocalServiceBinder<S> extends Binder {

    private final S service;

    public LocalServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
