/*
 * Tests the agent's end-to-end behaviour on policy networks: which access point it joins and how
 * it configures it, the status notification, bans after failed joins, rule priority, the user's
 * own networks, time windows, ISRP routing over mobile and a few edge cases of the Wi-Fi and
 * mobile state. Most tests show access points, call scan and then check the connected SSID, the
 * active policy and the stored Wi-Fi configuration.
 */
package com.selvavik.offload.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.dradavel.wifi.AppState;
import com.selvavik.offload.agent.activator.MobilePolicyActivator;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.api.BlacklistEntry;
import com.selvavik.offload.api.Offload;
import com.selvavik.offload.api.WifiAccessPoint;
import com.selvavik.syncml.model.Item;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.MobileData;
import standin.WifiDevice;

/**
 * Each test builds its device state through the shown helpers, runs one or more scans and reads
 * the result back through the agent, the Offload facade and the system service shadows.
 */
public class OffloadTest extends AgentTestBase {

    @Test
    public void aPolicysAccessPointInRangeIsJoined() {
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        scan();

        assertEquals("Home-WPA", WifiDevice.connected.ssid);
        assertEquals(Offload.Status.OFFLOADING, offload.getStatus());
        assertEquals("./ANDSF/Policy/1", agent.getPolicyManager().getActivePolicy().getUri());
        assertTrue(configured("Home-WPA").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with ID 1236 is the one this test and the next use to follow
        // offloading.
        assertNotNull(shadowOf(notifications).getNotification(1236));
        assertTrue(offload.isAndsfConfiguredAccessPoint("Home-WPA"));
        boolean listed = false;
        for (WifiAccessPoint ap : offload.getAndsfConfiguredAccessPoints()) {
            // The SSID only has to appear somewhere in the list; order and other entries are not
            // checked.
            listed |= ap.getSSID().equals("Home-WPA");
        }
        assertTrue(listed);
    }

    @Test
    public void theStatusNotificationFollowsTheOffload() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        scan();
        assertNotNull(shadowOf(notifications).getNotification(1236));
        // Offloading ends with the account, and so does its notification.
        agent.setCredentials(server.url(), "basic", "bob", "other", null);
        AppState.awaitTasks();
        assertNull(shadowOf(notifications).getNotification(1236));

        // The permanent notification takes the offload icon while offloading.
        AgentConfig.setString("notification_type", Offload.NotificationType.PERMANENT_UPDATE_ICON.name());
        // The icon is stored as a string and read back as the integer resource ID compared below.
        AgentConfig.setString("notification_icon_offload", "17301544");
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        // New credentials need a fresh policy download before a scan can join again.
        assertTrue(agent.requestNewPolicies());
        scan();
        assertEquals(Offload.Status.OFFLOADING, offload.getStatus());
        Notification shown = shadowOf(notifications).getNotification(1230);
        assertEquals(17301544, shown.getSmallIcon().getResId());
        // FLAG_NO_CLEAR is a bit in flags, so it is tested by masking rather than equality.
        assertTrue((shown.flags & Notification.FLAG_NO_CLEAR) != 0);
    }

    @Test
    public void accessPointsInRangeAndConfiguredNetworksAreListed() {
        userNetwork("Office", null);
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        WifiDevice.show("Neighbour", "02:00:00:00:00:09", -70, "WPA", "theirs");
        scan();

        // Office is only a configured network, not shown as in range, so the two in range are
        // Home-WPA and Neighbour.
        assertEquals(2, offload.getWifiAccessPointsInRange().size());
        assertTrue(offload.getConfiguredAccessPoints().contains("Office"));
        // A network joined from a policy is not listed among the configured access points.
        assertFalse(offload.getConfiguredAccessPoints().contains("Home-WPA"));
        assertEquals("Home-WPA", offload.getConnectedAccessPoint().getSSID());
        assertTrue(offload.getConnectedAccessPoint().isConnected());
    }

    @Test
    public void eachSecurityOfTheConnMoIsJoined() {
        offload.setPeapCredentials("peap-user", "peap-pass");
        String[][] cases = {
                {"Cafe-Open", "OPEN", null},
                {"Old-WEP", "WEP", "wepk1"},
                {"Corp-PEAP", "EAP", "peap-user:peap-pass"},
                {"Corp-TTLS", "EAP", "peap-user:peap-pass"},
                {"Corp-SIM", "EAP", "SIM"},
        };
        // Holds the expected EAP method of the three EAP rows in order; eap advances only after an
        // EAP row.
        int[] eapMethods = {WifiEnterpriseConfig.Eap.PEAP, WifiEnterpriseConfig.Eap.TTLS, WifiEnterpriseConfig.Eap.SIM};
        int eap = 0;
        for (String[] c : cases) {
            // Since eap moves only after an EAP row, Cafe-Open, Old-WEP and Corp-PEAP all get the
            // BSSID ending 00, and TTLS and SIM get 01 and 02; each access point is hidden before
            // the next is shown.
            WifiDevice.AccessPoint ap = WifiDevice.show(c[0], "02:00:00:00:01:0" + eap, -50, c[1], c[2]);
            scan();
            // Reads the SSID null-safely so a failed join shows as an assertion failure rather
            // than a NullPointerException.
            assertEquals(c[0], WifiDevice.connected == null ? null : WifiDevice.connected.ssid);
            assertEquals(Offload.Status.OFFLOADING, offload.getStatus());
            WifiConfiguration config = configured(c[0]);
            if (c[1].equals("EAP")) {
                // SIM has no phase 2 method, so the MSCHAPV2 check is skipped for it.
                if (eapMethods[eap] != WifiEnterpriseConfig.Eap.SIM) {
                    assertEquals(WifiEnterpriseConfig.Phase2.MSCHAPV2, config.enterpriseConfig.getPhase2Method());
                }
                assertEquals(eapMethods[eap++], config.enterpriseConfig.getEapMethod());
            } else {
                // A WEP key is stored quoted, as in "wepk1" in quotes; the open row has no key and
                // expects null.
                assertEquals(c[2] == null ? null : "\"" + c[2] + "\"", config.wepKeys[0]);
            }
            // Out of range, the policy is left and its network forgotten.
            WifiDevice.hide(ap);
            scan();
            assertNull(configured(c[0]));
        }
    }

    @Test
    public void aFailedJoinBansTheAccessPointUntilTheBanEnds() throws InterruptedException {
        // The test sleeps 3100 ms for a period of 3, so the value is read as seconds.
        AgentConfig.setString("blacklist_policy_period", "3");
        // The key differs from the one the policy holds, so joining Home-WPA fails authentication.
        WifiDevice.AccessPoint home = WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "not-the-policys-key");
        WifiDevice.show("Cafe-Open", "02:00:00:00:00:02", -60, "OPEN", null);
        // Up to four scans, stopping at the first connection, leave room for the failed attempt
        // before the fallback.
        for (int i = 0; i < 4 && WifiDevice.connected == null; i++) {
            scan();
        }
        assertEquals("Cafe-Open", WifiDevice.connected.ssid);
        BlacklistEntry ban = null;
        // Finds the ban by BSSID; if there is none, ban stays null and the next assertion throws.
        for (BlacklistEntry entry : offload.getBlackList()) {
            if ("02:00:00:00:00:01".equals(entry.getBssid())) {
                ban = entry;
            }
        }
        assertEquals("AUTH", ban.getReason());
        assertEquals("Home-WPA", ban.getSsid());
        assertEquals("./ANDSF/Policy/1", ban.getPolicyUri());
        assertNotNull(ban.getExpiry());

        // Once the ban has ended, the better policy's access point is tried again.
        home.key = "homekey";
        Thread.sleep(3100);
        scan();
        assertEquals("Home-WPA", WifiDevice.connected.ssid);
        assertEquals("./ANDSF/Policy/1", agent.getPolicyManager().getActivePolicy().getUri());
    }

    @Test
    public void theLowestRulePriorityWins() {
        // Old-WEP has the stronger signal, -40 against -70, yet Home-WPA is expected, so signal
        // strength does not decide between them.
        WifiDevice.show("Old-WEP", "02:00:00:00:00:03", -40, "WEP", "wepk1");
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -70, "WPA", "homekey");
        scan();
        assertEquals("Home-WPA", WifiDevice.connected.ssid);
    }

    @Test
    public void theUsersOwnNetworkComesFirstUntilItFailsThreeTimes() {
        userNetwork("MyHome", "mykey");
        WifiDevice.AccessPoint myHome = WifiDevice.show("MyHome", "02:00:00:00:00:07", -60, "WPA", "mykey");
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        scan();
        assertEquals("MyHome", WifiDevice.connected.ssid);
        // A user network is joined without any policy, hence the private status and no active
        // policy.
        assertEquals(Offload.Status.OFFLOADING_PRIVATE, offload.getStatus());
        assertNull(agent.getPolicyManager().getActivePolicy());

        // A changed key makes it fail; after the third failure the policy's network is joined.
        WifiDevice.hide(myHome);
        // Shown again with the same BSSID but a different key than the saved network holds.
        WifiDevice.show("MyHome", "02:00:00:00:00:07", -60, "WPA", "changed");
        // Up to six scans allow the three failures and then the join of the policy's network.
        for (int i = 0; i < 6 && WifiDevice.connected == null; i++) {
            scan();
        }
        assertTrue(agent.getPolicyManager().getFailureTracker().reachedThreshold("MyHome"));
        assertEquals("Home-WPA", WifiDevice.connected.ssid);
    }

    @Test
    public void thePolicyIsLeftWhenItsTimeIsOver() throws InterruptedException {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        long now = System.currentTimeMillis();
        add("./ANDSF/Policy/1/TimeOfDay", Item.Format.NODE, null);
        add("./ANDSF/Policy/1/TimeOfDay/1", Item.Format.NODE, null);
        // The window runs from an hour ago to three seconds from now, written as time of day only.
        add("./ANDSF/Policy/1/TimeOfDay/1/TimeStart", Item.Format.CHR, time.format(new Date(now - 3600000)));
        add("./ANDSF/Policy/1/TimeOfDay/1/TimeStop", Item.Format.CHR, time.format(new Date(now + 3000)));
        // Makes the policy manager pick up the TimeOfDay nodes just added.
        agent.getPolicyManager().resynchronize();
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        scan();
        assertEquals("Home-WPA", WifiDevice.connected.ssid);

        // No scan: the evaluation timed for the end of the window leaves the policy.
        for (int i = 0; i < 100 && agent.getPolicyManager().getActivePolicy() != null; i++) {
            Thread.sleep(100);
            AppState.awaitTasks();
        }
        assertNull(agent.getPolicyManager().getActivePolicy());
        assertNull(configured("Home-WPA"));
    }

    @Test
    public void anIsrpRuleSendsItsFlowsOverMobile() throws InterruptedException {
        String rule = "./ANDSF/ISRP/1/ForNonSeamlessOffload/1";
        add("./ANDSF/ISRP", Item.Format.NODE, null);
        add("./ANDSF/ISRP/1", Item.Format.NODE, null);
        add("./ANDSF/ISRP/1/PLMN", Item.Format.CHR, "21401");
        add("./ANDSF/ISRP/1/ForNonSeamlessOffload", Item.Format.NODE, null);
        add(rule, Item.Format.NODE, null);
        add(rule + "/RulePriority", Item.Format.INT, "1");
        add(rule + "/RoutingRule", Item.Format.NODE, null);
        add(rule + "/RoutingRule/1", Item.Format.NODE, null);
        add(rule + "/RoutingRule/1/AccessTechnology", Item.Format.INT, "1");
        add(rule + "/RoutingRule/1/AccessNetworkPriority", Item.Format.INT, "1");
        add(rule + "/IPFlow", Item.Format.NODE, null);
        add(rule + "/IPFlow/1", Item.Format.NODE, null);
        add(rule + "/IPFlow/1/AddressType", Item.Format.CHR, "IPv4");
        add(rule + "/IPFlow/1/StartDestIPAddress", Item.Format.CHR, "10.0.0.0");
        add(rule + "/IPFlow/1/EndDestIPAddress", Item.Format.CHR, "10.0.0.2");
        // Valid in the device's cell, at any time.
        add(rule + "/RoutingCriteria", Item.Format.NODE, null);
        add(rule + "/RoutingCriteria/1", Item.Format.NODE, null);
        add(rule + "/RoutingCriteria/1/ValidityArea", Item.Format.NODE, null);
        add(rule + "/RoutingCriteria/1/ValidityArea/3GPP_Location", Item.Format.NODE, null);
        add(rule + "/RoutingCriteria/1/ValidityArea/3GPP_Location/1", Item.Format.NODE, null);
        add(rule + "/RoutingCriteria/1/ValidityArea/3GPP_Location/1/PLMN", Item.Format.CHR, "21401");
        add(rule + "/RoutingCriteria/1/ValidityArea/3GPP_Location/1/LAC", Item.Format.CHR, "1234");
        // A scan triggers the policy evaluation that applies the ISRP rule.
        scan();

        // Routes are added asynchronously; polls for up to 2.5 s, 50 steps of 50 ms, until all
        // three are there.
        for (int i = 0; i < 50 && MobileData.routes.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(MobileData.routes.contains("10.0.0.0"));
        assertTrue(MobileData.routes.contains("10.0.0.1"));
        assertTrue(MobileData.routes.contains("10.0.0.2"));

        // A reset of the mobile link drops the routes; they are requested again.
        agent.getMobileConnector().resetMobile();
        // After the reset the same wait applies while the routes are requested again.
        for (int i = 0; i < 50 && MobileData.routes.size() < 3; i++) {
            Thread.sleep(50);
        }
        assertTrue(MobileData.routes.contains("10.0.0.1"));
        assertTrue(MobileData.routes.contains("10.0.0.2"));
    }

    @Test
    public void anAccessPointWithNoNameIsLeftOutOfTheFilteredList() {
        // An access point with a null SSID is still seen by the scan but must not reach the
        // filtered list.
        WifiDevice.show(null, "02:00:00:00:00:07", -50, "OPEN", null);
        scan();

        assertTrue(WifiObserver.getInstance().getFilteredObservedAccessPoints().isEmpty());
    }

    @Test
    public void withNoWifiNetworkInfoTheWifiStateIsUnknown() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the Wi-Fi NetworkInfo leaves the network state with nothing to read from.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

        assertEquals(NetworkInfo.State.UNKNOWN, WlanManager.getInstance(app).getWifiManagerApi().getNetworkState());
    }

    @Test
    public void anInterruptEndsTheWaitForAWifiThatDoesNotComeOn() throws InterruptedException {
        // Enforcement lets the connector try to switch Wi-Fi on, so ensureWifiEnabled waits for
        // it.
        AgentConfig.setBoolean("wifi_enforcement", true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // With the radio not modifiable, the attempt to enable it has no effect and the wait does
        // not end by itself.
        shadowOf(wifi).setWifiModifiable(false);
        // Starts true so that a false afterwards can only come from the method's return value.
        AtomicBoolean enabled = new AtomicBoolean(true);
        Thread join = new Thread(() -> enabled.set(WifiConnector.getInstance().ensureWifiEnabled()));
        join.setDaemon(true);
        join.start();
        // Gives the thread time to enter its wait before the interrupt.
        Thread.sleep(200);
        join.interrupt();
        // Bounded join so a wait that ignores the interrupt fails the test instead of hanging it.
        join.join(2000);

        assertFalse(join.isAlive());
        assertFalse(enabled.get());
    }

    /** On a device that reports no mobile network, mobile counts as not connected. */
    @Test
    public void withoutMobileNetworkInfoMobileIsNotConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(new MobilePolicyActivator(agent.getDeviceInfo(), WifiConnector.getInstance()).isConnected());
    }
}
