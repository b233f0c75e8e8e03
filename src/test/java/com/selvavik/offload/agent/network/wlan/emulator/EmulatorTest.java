/*
 * Tests the emulated Wi-Fi manager, which the agent uses when Build reports an emulator model and
 * brand. mockAccessPoint builds MockAccessPoint instances by filling their private scan and
 * configuration fields through reflection with set. One test checks that an open attempt on a PSK
 * point fails to authenticate. The other makes the device look like an emulator and starts the
 * agent. It then checks that WlanManager uses the emulated manager, that a scan reaches the
 * Offload API, and that adding and enabling an open network connects it where WifiObserver sees
 * it.
 */
package com.selvavik.offload.agent.network.wlan.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;

import com.dradavel.wifi.AppState;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.location.MockLocationProvider;
import com.selvavik.offload.agent.network.wlan.ScanResultWrapper;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.agent.network.wlan.manager.mock.MockAccessPoint;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.api.Offload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;

/**
 * On an emulator the agent plays Wi-Fi with the emulated manager's own access points. Robolectric
 * builds no NetworkInfo from a parcel, so the emulated connected network carries none.
 */
@RunWith(RobolectricTestRunner.class)
public class EmulatorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an open point on 2437 MHz (channel 6), with "[ESS]" and KeyMgmt.NONE meaning no
     * security.
     */
    private static MockAccessPoint mockAccessPoint(String ssid, String bssid, int level) throws ReflectiveOperationException {
        ScanResultWrapper scan = new ScanResultWrapper();
        scan.ssid = ssid;
        scan.bssid = bssid;
        scan.level = level;
        scan.frequency = 2437;
        scan.capabilities = "[ESS]";
        WifiConfiguration config = new WifiConfiguration();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        MockAccessPoint ap = new MockAccessPoint();
        set(ap, "accessPoint", scan);
        set(ap, "wifiConfiguration", config);
        return ap;
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        // getDeclaredField searches MockAccessPoint itself only, so the name must be a field
        // declared there; setAccessible is needed because the field is private.
        Field field = MockAccessPoint.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void anOpenAttemptOnAPskAccessPointFailsItsAuthentication() throws Exception {
        MockAccessPoint ap = mockAccessPoint("Emulated-PSK", "02:00:00:00:00:0f", -55);
        WifiConfiguration psk = new WifiConfiguration();
        // The point's configuration is replaced with WPA-PSK, while the attempt below asks for no
        // key management.
        psk.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        psk.preSharedKey = "\"emulated-key\"";
        set(ap, "wifiConfiguration", psk);
        WifiConfiguration open = new WifiConfiguration();
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        assertFalse(ap.authenticate(open));
    }

    @Test
    public void onAnEmulatorTheAgentScansAndJoinsTheEmulatedAccessPoints() throws Exception {
        AppState.reset();
        // Model "sdk" and brand "generic" make the agent pick the emulated manager, as the
        // assertSame check shows; they must be set before the agent is created.
        ShadowBuild.setModel("sdk");
        ShadowBuild.setBrand("generic");
        AgentConfig.init(app);
        OffloadAgent.createInstance(app, new MockLocationProvider());
        EmulatorWifiManager emulator = EmulatorWifiManager.getInstance(app);
        assertSame(emulator, WlanManager.getInstance(app).getWifiManagerApi());

        // The point is made visible before Wi-Fi is enabled and a scan starts; awaitTasks waits
        // until the scan's results have reached the agent.
        emulator.getVisibleAPs().add(mockAccessPoint("Emulated", "02:00:00:00:00:0e", -55));
        emulator.setWifiEnabled(true);
        emulator.startScan();
        AppState.awaitTasks();
        assertEquals("Emulated", new Offload(app).getWifiAccessPointsInRange().get(0).getSSID());

        WifiConfiguration open = new WifiConfiguration();
        // The SSID is given in quotes, as WifiConfiguration expects, while getConnectionInfo
        // reports it without them.
        open.SSID = "\"Emulated\"";
        open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // addNetwork returns the network id that enableNetwork connects with.
        int id = emulator.addNetwork(open);
        assertTrue(emulator.enableNetwork(id, true));
        assertEquals(NetworkInfo.State.CONNECTED, emulator.getNetworkState());
        assertEquals("Emulated", emulator.getConnectionInfo().getSsid());
        assertEquals("Emulated", WifiObserver.getInstance().getConnectedAccessPoint().getSSID());
    }
}
