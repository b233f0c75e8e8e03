/*
 * Runs the public Offload API end to end under Robolectric, against a local ANDSF server read from
 * offload.txt and with Wi-Fi shadowed by WifiDevice. The single test follows one Offload object
 * through its whole life. It checks the empty state before any start, then starting the service
 * with Wi-Fi enforcement and notification settings, then credentials and the sync they trigger,
 * then offloading once a policy's access point shows up. It ends by checking how dispose and a
 * second start unbind and bind the service. The server field is shared only so that the @After
 * method can stop it.
 */
package com.selvavik.offload.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.dradavel.wifi.AppHost;
import com.dradavel.wifi.AppState;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.MainService;
import com.selvavik.offload.agent.OffloadAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.file.Paths;
import java.util.List;

import standin.AndsfServer;
import standin.WifiDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDevice.class)
public class OffloadSettingsTest {

    private AndsfServer server;

    @After
    public void stopServer() {
        // Stops with no delay and sets the server to null, so a second stop call does nothing.
        server.stop();
    }

    @Test
    public void theApiSettingsAreKeptAndTakeEffectInTheService() throws Exception {
        // startHttp binds the loopback address on a free port (port 0), so server.url() only has a
        // port once this call returns.
        server = new AndsfServer(Paths.get("src/test/resources/andsf/offload.txt")).startHttp();
        WifiDevice.reset();
        AppHost host = new AppHost();
        Offload offload = new Offload(host.app);
        // A new Offload object, before any service start, reports DOWN, has no update time and has
        // an empty blacklist.
        assertEquals(Offload.Status.DOWN, offload.getStatus());
        assertNull(offload.getLastUpdateTime());
        assertTrue(offload.getBlackList().isEmpty());

        // Wi-Fi is off; the service switches it on when it starts, as allowed.
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned off first, so the isWifiEnabled check after the start shows that the
        // service itself switched it on.
        wifi.setWifiEnabled(false);
        offload.setAllowWiFiEnforcement(true);
        // Only the first group (PERMANENT, title, text, activity, 1, 2) is filled; the other slots
        // get null or 0. The title comes back later through AgentConfig's notification_title.
        offload.setNotifications(Offload.NotificationType.PERMANENT, "Offload", "On", "com.dradavel.wifi.MainActivity", 1, 2,
                null, null, 0, null, null, 0, null, null, 0, null, null, 0, null, null, 0);
        // The status and Wi-Fi checks that follow assume the start has finished by the time
        // callBridge returns.
        host.callBridge(offload::startOffloadService, 30000);
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Offload", AgentConfig.getString("notification_title"));
        assertEquals(Offload.Status.READY, offload.getStatus());

        offload.setCredentials(server.url(), "md5", "alice", "secret");
        // The stored credentials are read back only after the queued tasks finish, and so is the
        // sync they trigger; that sync sets the update time and the tree's Name.
        AppState.awaitTasks();
        assertEquals(server.url(), offload.getServerURL());
        assertEquals("alice", offload.getUsername());
        assertEquals("secret", offload.getPassword());
        assertEquals("md5", offload.getAuthMethod());
        assertNotNull(offload.getLastUpdateTime());
        assertEquals("Example operator", offload.getAndsfParam("./ANDSF/Name"));

        // Joining a policy's access point is the last offload event.
        assertNull(offload.getLastOffloadEventTime());
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        wifi.startScan();
        // pump runs what the scan queued on the main looper; awaitTasks then waits for the
        // background work that this starts.
        host.pump();
        AppState.awaitTasks();
        assertNotNull(offload.getLastOffloadEventTime());
        assertEquals(Offload.Status.OFFLOADING, offload.getStatus());

        offload.dispose();
        // Disposing twice still leaves exactly one unbound connection, so the second call does not
        // unbind again.
        offload.dispose();
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        // The agent singleton outlives the dispose.
        assertNotNull(OffloadAgent.getInstance());

        // Started again, it binds again although the service still runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, MainService.class);
        ShadowActivityManager activityManager = shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE));
        // The ActivityManager shadow now lists MainService as running, so startOffloadService sees
        // a live service.
        activityManager.setServices(List.of(running));
        offload.startOffloadService();
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

        // Started on the main thread, it does not wait for the bind that thread delivers.
        offload.dispose();
        activityManager.setServices(List.of());
        offload.startOffloadService();
        // The earlier connection was unbound by dispose, so a count of one means that this start
        // bound anew.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }
}
