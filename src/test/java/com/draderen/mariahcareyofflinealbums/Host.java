package com.draderen.mariahcareyofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part under Robolectric, which only records service starts and binds: it starts
 * each requested service on the running instance of its class, binds AudioCacheService, and runs
 * the main looper.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private int startId;

    Host() {
        // Robolectric keeps the app's and the support library's static state from test to test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
    }

    /** The running instance of the service, created when there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller != null) {
            ShadowService shadow = shadowOf(controller.get());
            // a service that stopped itself after its last start is gone, as on a device
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == lastStartIds.get(type))) {
                controller.destroy();
                controller = null;
            }
        }
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
            lastStartIds.put(type, -1);
        }
        return (T) controller.get();
    }

    /** AudioCacheService, bound for the album screens that ask for it. */
    AudioCacheService bindCacheService() {
        AudioCacheService service = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        return service;
    }

    /** Delivers the start requests made so far. */
    void startServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records each bindService as a start too: the screens bind without action
            boolean bind = (intent.getAction() == null)
                    && intent.getComponent().getClassName().equals(AudioCacheService.class.getName());
            if (!bind) {
                start(intent);
            }
        }
    }

    /** Delivers one start request to the running instance of its service. */
    void start(Intent intent) {
        try {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            startId++;
            lastStartIds.put(type, startId);
            running.get(type).withIntent(intent).startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Collects the local broadcasts of these actions as they arrive. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Waits for a broadcast of the action among those received, and takes the first. */
    Intent next(List<Intent> received, String action) {
        until(() -> received.stream().anyMatch(intent -> action.equals(intent.getAction())));
        Intent first = received.stream().filter(intent -> action.equals(intent.getAction())).findFirst().get();
        received.remove(first);
        return first;
    }

    /** Starts requested services and runs the main looper until done holds, for 10 s at most. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            startServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
