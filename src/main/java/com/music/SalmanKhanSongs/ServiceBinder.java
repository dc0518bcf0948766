package com.music.SalmanKhanSongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A local binder that hands a bound client the service itself. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
