package com.selvavik.offload.agent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dradavel.wifi.AppState;
import com.dradavel.wifi.TestDevice;
import com.selvavik.offload.agent.location.SystemLocationProvider;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.api.Offload;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;

import standin.AndsfServer;
import standin.MobileData;
import standin.WifiDevice;

/**
 * An agent that has synced the offload policies from the ANDSF stand-in, on a device with the Wi-Fi
 * and mobile data stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WifiDevice.class, MobileData.class})
public abstract class AgentTestBase {

    // This is Robolectric's application for the current test.
    protected final Application app = RuntimeEnvironment.getApplication();
    protected AndsfServer server;
    protected OffloadAgent agent;
    protected Offload offload;

    @Before
    public void setUp() throws Exception {
        // The reset comes first, so the agent created below is a new one rather than one left over
        // from the last test.
        AppState.reset();
        WifiDevice.reset();
        MobileData.reset();
        // Config is initialised with the app before any of the setString calls below.
        AgentConfig.init(app);
        TestDevice.install(app);
        // The page's notification settings, as MainService stores them.
        AgentConfig.setString("notification_type", Offload.NotificationType.PERMANENT_ON_OFFLOAD_WIFI.name());
        AgentConfig.setString("notification_title", "Connected to Wi-Fi");
        AgentConfig.setString("notification_text", "Offloading");
        AgentConfig.setString("notification_icon", "17301543");
        AgentConfig.setString("notification_icon_offload", "17301543");
        // The agent syncs from offload.txt, which defines the policies the subclasses rely on,
        // such as policy 2 for Cafe-Open.
        server = new AndsfServer(Paths.get("src/test/resources/andsf/offload.txt")).startHttp();
        agent = OffloadAgent.createInstance(app, new SystemLocationProvider(app));
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        agent.setEnabled(true);
        // A successful policy request is a precondition of every test, so a failed sync stops the
        // test here.
        assertTrue(agent.requestNewPolicies());
        offload = new Offload(app);
    }

    /** What the agent set going still runs while this test's looper does. */
    @After
    public void tearDown() {
        // A second wait covers any tasks queued while the first one was running.
        AppState.awaitTasks();
        AppState.awaitTasks();
        server.stop();
    }

    /** The radio scans; its results reach the agent, which evaluates its rules. */
    protected void scan() {
        // startScan goes to the WifiManager that the agent's WlanManager wraps, here the
        // WifiDevice shadow. Idling the main looper delivers the results, and awaitTasks lets the
        // agent's rule evaluation finish.
        WlanManager.getInstance(app).getWifiManagerApi().startScan();
        shadowOf(Looper.getMainLooper()).idle();
        AppState.awaitTasks();
    }

    protected WifiConfiguration configured(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // SSIDs are stored in quotes, so the name is quoted before the comparison. The method
            // returns null if no configured network matches.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    /** A network the user configured on the device, open or with a WPA key. */
    protected void userNetwork(String ssid, String key) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        // A null key gives an open network. Otherwise the network uses WPA-PSK with a quoted
        // passphrase.
        if (key != null) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + key + "\"";
        }
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
    }

    protected void add(String uri, Item.Format format, String value) {
        // Adds one node through the agent's ANDSF API and fails the test unless the node is
        // accepted. Parent nodes must be added first, as behindPortal does.
        assertTrue(agent.getAndsfApi().execute(new Command(Command.CommandType.ADD, 1, null, new Item(uri, format, value))).isSuccess());
    }
}
