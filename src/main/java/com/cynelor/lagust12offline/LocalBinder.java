package com.cynelor.lagust12offline;

import android.os.Binder;

/**
 * Hands a service to a client bound in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
