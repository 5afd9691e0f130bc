/*
 * Lets a bound client reach the local service object through the binder that onBind returns.
 */
package com.prisatec.onepieceringtonesfree;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: clients reach the service itself through serviceReference.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    /**
     * A weak reference, so the binder does not keep the service alive; get() returns null once the
     * service has been collected.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
