package com.dev.app.walid.alshami;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service it is bound to; the reference may resolve to null. */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
