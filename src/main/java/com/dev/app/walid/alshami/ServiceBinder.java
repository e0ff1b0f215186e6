package com.dev.app.walid.alshami;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a local service: it hands the service itself to the client. */
public class ServiceBinder<T> extends Binder
{
    /** The binder's reference may resolve to null once the service is gone. */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
