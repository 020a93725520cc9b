/*
 * A fresh Services per test first clears shared static state and registers the binders of the
 * bound services. Tests then call launch, runUntil or run, which alternate between idling the main
 * looper and delivering each started intent to its service's single live instance in running. run
 * also idles each IntentService's worker looper and destroys services that stopped themselves and
 * are not bound. lastStartId numbers start commands across all services. startServer must be
 * called before the app makes HTTP requests, because it sets the proxy they go through.
 */
package com.miritix.bobmarley;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.RadioServer;

/**
 * Does the system's part for the app's services under Robolectric, where startService and
 * bindService are only recorded: it creates each service, answers bindService with the service's
 * own binder, and hands each started service its intents in order. The tests and the start
 * command share it.
 */
final class Services {
    /** How long each track plays under Robolectric's media player, in milliseconds. */
    static final int TRACK_MILLIS = 3000;

    /**
     * BOUND and BIND_ACTIONS are parallel: BIND_ACTIONS[i] lists the actions used to bind
     * BOUND[i]. isBound also uses BOUND to keep these services alive after they stop themselves.
     */
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};
    /** The actions of the intents the screens bind each service with. */
    private static final String[][] BIND_ACTIONS = {
        {"com.miritix.bobmarley.audio.action.START", "com.miritix.bobmarley.audio.action.PLAY"},
        {"com.miritix.bobmarley.AudioCache.action.START"}};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds at most one live instance per service class, as the system does.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Never reset within one Services, so start ids rise across all services, from 1.
     */
    private int lastStartId;

    /**
     * Creates the services the screens bind and registers their binders; call it before a screen
     * starts. Every track the media player is given plays for TRACK_MILLIS. Each Services stands
     * for a new process: the process-wide LocalBroadcastManager and AudioCacheService's registry
     * of cache maps, which the JVM keeps from test to test, start empty.
     */
    Services() {
        // With the field cleared, the next getInstance builds a new manager, so receivers from
        // earlier tests no longer get broadcasts.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "caches");
        for (int i = 0; i < BOUND.length; i++) {
            Class<?> type = BOUND[i];
            for (String action : BIND_ACTIONS[i]) {
                // One registration per action, because the shadow answers bindService by matching
                // the intent. Both of AudioService's actions get the same instance, because
                // service() returns the one already in running.
                Intent intent = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, type), service(type, intent).onBind(intent));
            }
        }
        // Every data source is reported with a duration of TRACK_MILLIS and a preparation delay of
        // 0.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Starts the stand-in radio and file server on a free port and points the app's HTTP at it,
     * through the proxy settings, for every http://radio.localhost/ address.
     */
    static RadioServer startServer() throws IOException {
        // Port 0 lets the server pick a free port, which getPort reads back for the proxy setting.
        RadioServer server = RadioServer.start(new File("stubs/radio"), 0);
        // With these JDK proxy properties set, plain http requests go to the local server,
        // whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /**
     * @return the intent a phone's launcher starts the screen with
     */
    static Intent launchIntent(Class<? extends Activity> type) {
        // setClassName sets an explicit component, so the intent resolves to this screen only.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.miritix.bobmarley", type.getName());
    }

    /**
     * Starts the screen from its launcher entry and runs the app until the screen shows its list.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        return launch(type, launchIntent(type));
    }

    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent launch) {
        // The screen reaches resumed before the wait, so its bindings and first requests are
        // already made.
        ActivityController<T> controller = Robolectric.buildActivity(type, launch).setup();
        waitForList(controller.get());
        return controller;
    }

    /**
     * Runs the app until the screen shows its list.
     */
    void waitForList(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        // Returns null for a class that was never started or has been destroyed.
        return (T) running.get(type);
    }

    /**
     * Runs the UI thread and hands out every started intent, waiting for the services' worker
     * threads, until nothing is left to do.
     */
    void run() {
        // Repeats while finishWork reports new work, such as a task a worker posted to the main
        // looper or a service it started.
        do {
            handOut();
        } while (finishWork());
    }

    /**
     * Runs the UI thread and hands every started intent to its service, without waiting for the
     * worker threads of the IntentServices, which may still be handling them when it returns.
     */
    void handOut() {
        Intent intent;
        do {
            // Idling first runs any UI tasks that start services, so their intents are queued
            // before polling. The loop ends only when no started intent is left, because
            // delivering one may start others.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    /**
     * Waits until every IntentService's worker has handled its intents, and destroys the services
     * that stopped themselves, as the system does.
     *
     * @return true when that left something for the UI thread or the services to do
     */
    private boolean finishWork() {
        // Iterates over a copy because services are removed from running inside the loop.
        for (Service service : new ArrayList<>(running.values())) {
            if (service instanceof IntentService) {
                // IntentService works on its own thread.
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            // A bound service that stopped itself is kept, since the screens still hold its
            // binder.
            if (shadowOf(service).isStoppedBySelf() && !isBound(service.getClass())) {
                service.onDestroy();
                running.remove(service.getClass());
            }
        }
        // True when the main looper has tasks waiting or a started intent is still queued.
        return !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
    }

    /**
     * Runs the app, background threads included, until the condition holds. The services' worker
     * threads may still be busy when it returns; run() waits for them.
     *
     * @throws AssertionError when it does not hold within ten seconds
     */
    void runUntil(BooleanSupplier condition) {
        // Worker threads run in real time, so the condition is polled every 20 ms, with handOut in
        // between, until a ten-second wall-clock deadline.
        long end = System.currentTimeMillis() + 10000;
        handOut();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            handOut();
        }
    }

    private void deliver(Intent intent) {
        Class<?> type;
        try {
            // Requires an explicit component; the class is loaded by the name it holds.
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Flags are always 0; each start gets the next start id.
        service(type, intent).onStartCommand(intent, 0, ++lastStartId);
    }

    private Service service(Class<?> type, Intent intent) {
        Service service = running.get(type);
        // Only an unbound service that stopped itself is replaced; a bound one keeps getting
        // intents.
        if (service != null && shadowOf(service).isStoppedBySelf() && !isBound(type)) {
            // It stopped itself since its last intent (from its own thread or a posted task):
            // the system has destroyed it, and the next intent goes to a new one.
            service.onDestroy();
            service = null;
        }
        if (service == null) {
            // create() runs onCreate only; deliver calls onStartCommand itself.
            service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
            running.put(type, service);
        }
        return service;
    }

    private static boolean isBound(Class<?> type) {
        for (Class<?> bound : BOUND) {
            if (bound == type) {
                return true;
            }
        }
        return false;
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // Passing null as the object sets the static field.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // Reads IntentService's private mServiceLooper, the looper of the worker thread it
            // starts in onCreate, so that looper can be idled here.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
