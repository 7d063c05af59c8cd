package com.melvetia.lagu_rohani_terbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, which runs no service by itself: each service that the
 * app starts is created once and handed its intents (an IntentService works them off on its own
 * worker thread), and AudioCacheService's binder is handed to the clients that bind to it. close()
 * ends the activities and services, whose receivers would otherwise outlive the test.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    AppHost() {
        // Created up front with its binder registered, so bindService connects without any
        // dispatching.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioCacheService.class.getName(), cacheService);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    <T extends Activity> T launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        activities.add(controller);
        // Hands on the intents that the activity started during setup.
        runServices();
        return controller.get();
    }

    void close() {
        for (ActivityController<?> controller : activities) {
            // Activities end first, so intents they send while stopping still reach services
            // before those are destroyed.
            controller.pause().stop().destroy();
        }
        runServices();
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /**
     * Hands on the started intents until the services have nothing left to do. The workers are
     * not waited on while they run, since one may wait for the main thread in turn.
     */
    void runServices() {
        await(() -> {
            for (Service service : services.values()) {
                // A busy worker may post more work, so the check fails and the loop polls again
                // rather than blocking.
                if (service instanceof IntentService && !shadowOf(workerLooper((IntentService) service)).isIdle()) {
                    return false;
                }
            }
            // Done when no start is queued and the main looper has nothing left.
            return shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /**
     * Runs the main looper and the services until the condition holds; fails after ten seconds.
     */
    void await(BooleanSupplier condition) {
        // Ten seconds, polled about every 30 ms (20 idled plus 10 slept).
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            dispatch();
            // lets the screen's next frame (layout) come
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // Gives worker threads real time to run between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void dispatch() {
        // Runs main-thread posts first, since they may start more services.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent, so each one is delivered once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == cacheService && intent.getAction() == null) {
                continue; // Robolectric lists bindService's intent too; the app starts the service with an action
            }
            if (service == null) {
                // The first intent for a service creates it. Later intents reuse that instance.
                service = Robolectric.buildService(serviceClass(name), intent).create().get();
                services.put(name, service);
            }
            // startId rises by one for each delivery, across all services.
            service.onStartCommand(intent, 0, ++startId);
            // Runs what onStartCommand posted before the next intent goes out.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // IntentService keeps its worker looper in a private field. If that field is absent,
            // the test fails here.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
