package com.music.SalmanKhanSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the system's part for services under Robolectric and no more: a started service is built once and
 * gets onStartCommand (an IntentService's worker runs on its own thread), a bind gets the real service's
 * binder, and the main looper is idled so that local broadcasts arrive.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    ServiceHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Hands the real service's binder to a bindService with this intent (or, for the last one bound, any intent). */
    @SuppressWarnings("unchecked")
    <S extends Service> S bind(Intent intent) {
        Service service = service(intent);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        binds.add(intent);
        return (S) service;
    }

    AudioService audio() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    /** Ends every service, as when the process goes away. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    private Service service(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }).get();
    }

    /** Runs the services that were started and delivers what the main looper holds. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue; // Robolectric lists a bind among the started services
            }
            service(intent).onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the condition holds, for work that runs on other threads. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
