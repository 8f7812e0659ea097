/*
 * Sets up the app's process under Robolectric for each test. The constructor clears static state,
 * sends AsyncTask work to a paused executor, fakes the media decoder, and creates both bound
 * services up front, keeping their controllers in services. Tests then call launch to open a
 * screen and settle to run everything the app queued, on the test thread: main-looper messages,
 * AsyncTask work and started services. A start for a service that already has a controller in
 * services reuses it, so the start reaches the same instance that is bound.
 */
package com.PriraRex.MRSong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Android system's part for the app under Robolectric, the way a device does it: opens a
 * screen as the launcher does, creates the bound services, runs the services the app starts, the
 * background work of its AsyncTasks and the main looper, and decodes media as a device would.
 * Screens keep their managed dialogs as on a device ({@link ManagedDialogs}).
 */
final class AppHost {
    /** Length in ms that the host's "decoder" reports for every data source. */
    static final int MEDIA_DURATION = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * AsyncTask background work waits here until settle calls runAll, so it runs on the test
     * thread in a known order.
     */
    final PausedExecutorService background = new PausedExecutorService();
    /**
     * Holds one controller per service class: the bound services, plus any started service that is
     * not an IntentService.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    AppHost() {
        // Runs before any service is created, so the new services start from cleared statics.
        freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every data source is accepted with a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
        // A bind with the cache's START intent reaches the cache, any other bind the player. The
        // cache comes first: AudioService binds to it when it is created.
        IBinder cache = bindable(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.PriraRex.MRSong.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                bindable(AudioService.class));
    }

    /**
     * Each test runs as a new process would: Robolectric keeps the app's static state between
     * tests, so the statics a process starts without are cleared.
     */
    private static void freshProcess() {
        // LocalBroadcastManager keeps its singleton in mInstance, together with the receivers
        // registered in it.
        clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clear(AudioService.class, "runningService");
        clear(AudioCacheService.class, "cacheMaps");
        clear(Audio524434_PlaylistManager.class, "currentPlaylist");
        clear(Audio524436_PlaylistManager.class, "currentPlaylist");
        clear(Audio524437_PlaylistManager.class, "currentPlaylist");
        clear(Audio524438_PlaylistManager.class, "mPlaylist");
    }

    /**
     * Sets a static field to null. A field that does not exist fails the test at once, rather than
     * leaving its state behind.
     */
    private static void clear(Class<?> cls, String field) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private <S extends Service> IBinder bindable(Class<S> cls) {
        // The service is created once, and the binder from its onBind is returned to every later
        // bind.
        ServiceController<S> controller = Robolectric.buildService(cls).create();
        services.put(cls, controller);
        return controller.get().onBind(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        // Throws a NullPointerException for a class that has no controller.
        return (S) services.get(cls).get();
    }

    /** Opens a screen with the launcher's MAIN intent and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
        // setup takes the screen through create, start, postCreate, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs started services, background tasks and the main looper until nothing is left to do. */
    void settle() {
        // Each round can queue new work for the next one, so rounds repeat until one does nothing.
        // After 100 rounds settle returns even if work is still pending.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // runAll reports how many queued tasks it ran.
            boolean worked = background.runAll() > 0;
            Intent intent;
            // Services started during this round, including those started by background tasks, run
            // before the next round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                worked = true;
                start(intent);
            }
            if (!worked) {
                // A last idle runs the messages posted since the round's first idle.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> running = services.get(cls);
            if (running != null) {
                // A service that is already running gets the intent as a new start command, with
                // startId 1.
                running.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService with no controller runs its intent once, synchronously, and is
                // not kept.
                Robolectric.buildIntentService((Class) cls, intent).create().handleIntent();
            } else {
                // Any other service is created, started, and kept for later starts.
                ServiceController controller = Robolectric.buildService((Class) cls, intent).create();
                services.put(cls, controller);
                controller.startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Managed dialogs as a device runs them: Robolectric's own ShadowActivity prepares a dialog only
     * when it creates it, does not dismiss on removeDialog and leaves the framework nothing to rebuild
     * after a recreate; the framework's own showDialog, dismissDialog and removeDialog do all three.
     * Registered for every test and the start in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return framework().showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            framework().dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            framework().removeDialog(id);
        }

        private Framework framework() {
            return Reflector.reflector(Framework.class, realActivity);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
