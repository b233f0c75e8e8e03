package com.dradavel.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.TaskExecutor;
import com.selvavik.offload.agent.cache.AccessPointCache;
import com.selvavik.offload.agent.database.ApRepository;
import com.selvavik.offload.agent.database.DatabaseOpenHelper;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.agent.network.wlan.emulator.EmulatorWifiManager;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.statistics.RealTimeStats;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app keeps its state in static singletons, which outlive a test in Robolectric's sandbox. A
 * new process starts without them: this drops them, after the agent's queued tasks have run, and
 * grants the app its permissions as an install does.
 */
public final class AppState {

    private AppState() {
    }

    public static void reset() {
        // Tasks a previous test queued run first, so none of them touches the singletons after
        // they are dropped.
        awaitTasks();
        // The permissions the manifest asks for are granted at install, as below target SDK 23.
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Every permission the manifest requests is granted at once.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        set(AgentConfig.class, "appContext", null);
        set(AgentConfig.class, "prefs", null);
        set(OffloadAgent.class, "instance", null);
        set(OffloadAgent.class, "host", null);
        set(MainActivity.class, "instance", null);
        set(ApRepository.class, "instance", null);
        set(DatabaseOpenHelper.class, "instance", null);
        set(RealTimeStats.class, "instance", null);
        set(WifiConnector.class, "instance", null);
        set(WifiObserver.class, "instance", null);
        // Its periodic rescans end with the process too.
        WlanManager.releaseInstance();
        set(EmulatorWifiManager.class, "instance", null);
        set(AccessPointCache.class, "instance", newInstance(AccessPointCache.class));
    }

    /**
     * Waits until the agent's task executor has run every task queued so far, running the main
     * looper meanwhile, since the tasks wait on broadcasts delivered there.
     */
    public static void awaitTasks() {
        CountDownLatch done = new CountDownLatch(1);
        // This marker task is queued behind every task queued so far; its run releases the latch.
        TaskExecutor.getInstance().execute(done::countDown);
        // The wait gives up after 120000 ms, two minutes of wall-clock time.
        long end = System.currentTimeMillis() + 120000;
        try {
            // The latch is polled every 10 ms, and the main looper is idled between polls so
            // broadcasts the tasks wait on get delivered.
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the agent's tasks did not end");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait without an error and keeps the flag set.
            Thread.currentThread().interrupt();
        }
        // A last idle delivers what the final tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls the no-argument constructor even when it is not public.
     */
    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a static field whatever its access. A renamed or missing field fails with the class and
     * field name in the message.
     */
    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + "." + name, e);
        }
    }
}
