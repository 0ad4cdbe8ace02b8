package com.mivorio.dev842139.app1074636;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part for the app under Robolectric: a started service is created once and
 * handed its intents, and stops when it stops itself; bindService reaches the real service; the
 * media player knows every track (a second long); external storage is mounted; background work
 * runs when the app waits for it; a foreground service's notification goes when the service ends.
 */
public final class Device {

    /**
     * Every track lasts this long to the media player.
     */
    public static final int TRACK_MILLIS = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Queued background work runs only inside run().
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Counts start commands, so the first one delivered gets 1.
     */
    private int startId;
    /** Robolectric lists a bind among the started services; a device does not start a service to bind it. */
    private final List<Intent> bindIntents = new ArrayList<>();

    public Device() {
        // A fresh process: Robolectric keeps the app's static fields from test to test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every data source reports TRACK_MILLIS and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind the player with its START action, and the cache service with its plain
        // intent.
        ComponentName player = new ComponentName(app, AudioService.class);
        // Binding hands out the binder of the instance service() keeps, so bound calls and start
        // commands reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(player,
                service(AudioService.class).onBind(new Intent().setComponent(player)));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        // These match the two registrations above by filterEquals, which compares action, data,
        // type, class and categories but not extras.
        bindIntents.add(new Intent("com.mivorio.dev842139.app1074636.audio.action.START").setComponent(player));
        bindIntents.add(cache);
    }

    /** The running instance of a service, created when needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Only created; start commands come later, from deliverStartedServices.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            if (controller.get() instanceof IntentService) {
                // The worker runs only when the app is waited for, so what happens meanwhile is known.
                shadowOf(worker(controller)).pause();
            }
        }
        return (T) controller.get();
    }

    /** Hands the services the intents started so far, without waiting for their work. */
    public boolean deliverStartedServices() {
        boolean delivered = false;
        // Each queued intent is taken once; the loop empties the queue.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            if (isBind(intent)) {
                continue;
            }
            try {
                // A started intent needs an explicit component, because its class name picks the
                // service.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            delivered = true;
        }
        return delivered;
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the app until it has nothing left to do now: messages, started services, background work. */
    public void run() {
        // Each round idles the main looper, delivers starts, runs background work and drains
        // workers. The first round that does nothing ends the run; after 1000 busy rounds the
        // method throws. idle() does not move the clock, so delayed posts such as a blinker's do
        // not keep the app busy.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliverStartedServices();
            busy |= background.runAll() > 0;
            // Iterates over a copy because finishWork removes destroyed services from the map.
            for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                busy |= finishWork(entry.getKey(), entry.getValue());
            }
            if (!busy) {
                return;
            }
        }
        throw new IllegalStateException("The app did not settle");
    }

    private static Looper worker(ServiceController<? extends Service> controller) {
        // Reads IntentService's private looper field by name.
        return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    /** Lets an IntentService's worker finish its queue, and ends the service once it stops itself. */
    private boolean finishWork(Class<?> serviceClass, ServiceController<? extends Service> controller) {
        if (!(controller.get() instanceof IntentService)) {
            return false;
        }
        Looper worker = worker(controller);
        // Measured before idling, so a queue that had work counts as a busy round.
        boolean busy = !shadowOf(worker).isIdle();
        shadowOf(worker).idle();
        // Only a service that stopped itself is ended. Removing it from the map makes the next
        // service() call create a new instance.
        if (shadowOf(controller.get()).isStoppedBySelf()) {
            // The notification is cancelled only when the service is still in the foreground.
            if (shadowOf(controller.get()).getLastForegroundNotification() != null
                    && !shadowOf(controller.get()).isForegroundStopped()) {
                // A foreground service's notification goes with the service.
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(shadowOf(controller.get()).getLastForegroundNotificationId());
            }
            controller.destroy();
            services.remove(serviceClass);
            busy = true;
        }
        return busy;
    }
}
