package com.ixlerel.dev2092.app92505;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder handed to the activities that bind a local service; it gives them the service itself.
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(final T service) {
        serviceRef = new WeakReference<>(service);
    }
}
