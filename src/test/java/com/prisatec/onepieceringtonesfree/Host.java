package com.prisatec.onepieceringtonesfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone's part that Robolectric leaves out: it keeps one instance of each of the app's
 * services, lets the screen bind the player and the cache, and delivers every intent that was
 * started to the service it names (an IntentService's work on its own worker thread).
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host()
    {
        // A track plays as one second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = service(AudioService.class);
        bindable(new Intent("com.prisatec.onepieceringtonesfree.audio.action.START", null, app, AudioService.class), player);
        bindable(new Intent(player.playAction(), null, app, AudioService.class), player);
        bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
    }

    /**
     * Robolectric hands a binding the binder registered for an equal intent.
     */
    private void bindable(Intent intent, Service service)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls)
    {
        Service service = services.get(cls);
        if (service == null)
        {
            service = IntentService.class.isAssignableFrom(cls)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>)cls).create().get()
                    : Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T)service;
    }

    /**
     * Delivers started intents until none is left and the main thread is idle.
     */
    void run()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void deliver(Intent intent)
    {
        try
        {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService)
                shadowOf((Looper)ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
