package com.dradavel.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.selvavik.offload.agent.MainService;

import es.dradavel.onowifi.R;

import standin.AndsfServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays the parts that Android and the WebView play for the app under Robolectric: launches
 * MainActivity, finishes the page load, creates and starts the services the app starts, hands
 * MainService's binder to the bind, and calls the page's bridge on a thread of its own while the
 * main looper runs.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    /** The URL the activity gave the WebView to load. */
    public final String pageUrl;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;
    private int bindsSeen = 0;

    public AppHost() {
        // This runs before anything of the app is created, so the service and activity below never
        // see statics a previous test left behind.
        AppState.reset();
        // MainService exists before the activity, so a bind made while the activity sets up gets
        // this instance's binder.
        ServiceController<MainService> main = Robolectric.buildService(MainService.class).create();
        services.put(MainService.class.getName(), main);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), main.get().onBind(null));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview_navweb);
        // The URL is read before onPageFinished is sent below.
        pageUrl = webView.getUrl();
        // The page has loaded: the WebView tells its client so.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, pageUrl);
        pump();
    }

    /**
     * Runs what waits on the main looper, one task at a time, starting first the services asked
     * for, as the system starts a service before it hands out its binder. Robolectric lists a bind
     * among the started services too; a bind is not a start.
     */
    public void pump() {
        while (true) {
            // Starting a service can post tasks, so idleness is checked only after the pending
            // starts have run.
            startRequestedServices();
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            startRequestedServices();
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private void startRequestedServices() {
        Intent intent;
        // This drains every start intent recorded so far, not just one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A bindService call shows up here as a started MainService intent. Each bound
            // connection not yet matched accounts for one such intent, which is skipped rather
            // than started.
            int binds = shadowOf(app).getBoundServiceConnections().size();
            if (name.equals(MainService.class.getName()) && binds > bindsSeen) {
                bindsSeen++;
                continue;
            }
            // A service is created on its first start and receives every later start, as one
            // instance per service.
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            // startId rises by one for every start of any service, beginning at 1.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Starts the ANDSF stand-in with the data file given, where the app's URL names it:
     * https://andsf.example/andsf, on port 443 of this machine.
     */
    public static AndsfServer startAndsf(String dataFile) {
        try {
            return new AndsfServer(Paths.get(dataFile)).startHttps(443, Paths.get(System.getProperty("stand-in.keys")), "stand-in");
        } catch (Exception e) {
            throw new IllegalStateException("cannot serve the ANDSF stand-in on port 443", e);
        }
    }

    public boolean isStarted(Class<? extends Service> service) {
        // MainService is always in the map, since the constructor puts it there. It counts as
        // started only once some start has been run.
        return services.containsKey(service.getName()) && (service != MainService.class || startId > 0);
    }

    /**
     * Runs the call on a bridge thread, as the WebView runs JavaScript calls, pumping the main
     * looper until it ends or the time is up.
     */
    public void callBridge(Runnable call, long timeoutMillis) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // A failure on the bridge thread is kept and rethrown on the test thread, where JUnit
        // reports it.
        Thread bridge = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "JavaBridge");
        bridge.start();
        long end = System.currentTimeMillis() + timeoutMillis;
        // Pumping lets work the call posts to the main looper run while the call is still going,
        // every 20 ms of wall-clock time.
        while (bridge.isAlive() && System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
        // One more pump runs what the call posted just before it ended.
        pump();
        if (bridge.isAlive()) {
            throw new IllegalStateException("bridge call still running after " + timeoutMillis + " ms");
        }
        if (failure.get() != null) {
            throw new IllegalStateException(failure.get());
        }
    }

    /**
     * Keeps the main looper and the services running for the given time.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // This is wall-clock time, with the looper pumped about every 20 ms.
        while (System.currentTimeMillis() < end) {
            pump();
            sleep(20);
        }
    }

    public String lastLoadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
