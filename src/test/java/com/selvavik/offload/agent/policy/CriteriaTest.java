/*
 * Tests the policy criteria. Each criterion is built from a DataNode tree, which node assembles
 * from name–value pairs, and answers through a CriteriaStatus that holds availability and an
 * optional next evaluation time. setUp resets state, loads config, installs the test device and
 * creates the agent with a system location provider; the validity area checks read place, cell and
 * scanned networks from there. Prioritized access and WLAN connect criteria filter and reorder the
 * list they are given, in place. Time-of-day and WLAN connect set when to evaluate again, and WLAN
 * disconnect keeps a lag time across calls on the same instance.
 */
package com.selvavik.offload.agent.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.util.Base64;

import com.dradavel.wifi.AppState;
import com.dradavel.wifi.TestDevice;
import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.f.b.wlan.WlanConnectCriteria;
import com.selvavik.offload.agent.f.b.wlan.WlanDisconnectCriteria;
import com.selvavik.offload.agent.f.location.GeoLocationCriteria;
import com.selvavik.offload.agent.location.SystemLocationProvider;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules that decide whether a policy applies, here and now, to the access points seen. */
@RunWith(RobolectricTestRunner.class)
public class CriteriaTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppState.reset();
        AgentConfig.init(app);
        TestDevice.install(app);
        OffloadAgent.createInstance(app, new SystemLocationProvider(app));
    }

    /** A tree node from name and value pairs; a DataNode value makes a child. */
    private static DataNode node(Object... pairs) {
        DataNode node = new DataNode();
        // Arguments alternate name and value; an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            // A DataNode value becomes the child as it is; any other value is wrapped in a leaf
            // through setValue.
            DataNode child = value instanceof DataNode ? (DataNode) value : new DataNode();
            if (!(value instanceof DataNode)) {
                child.setValue(value);
            }
            node.setChild((String) pairs[i], child);
        }
        return node;
    }

    private static ObservedAccessPoint ap(String ssid, int rssi, long firstSeen) {
        // The BSSID ends in the SSID's length, so "Home" gets 02:00:00:00:00:04; firstSeen is what
        // the lag time counts from.
        return new ObservedAccessPoint(ssid, "02:00:00:00:00:0" + ssid.length(), rssi, firstSeen, 2437);
    }

    private static String time(long offsetMillis) {
        // Clock time in the local zone, formatted without milliseconds, offset from now.
        return new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    @Test
    public void prioritizedAccessKeepsThePolicysNetworksInTheirOrder() {
        // "First" has priority 1 and "Second" has priority 2, both with access technology 3.
        PrioritizedAccessCriteria criteria = new PrioritizedAccessCriteria(node(
                "1", node("AccessTechnology", 3, "AccessId", "Second", "AccessNetworkPriority", 2),
                "2", node("AccessTechnology", 3, "AccessId", "First", "AccessNetworkPriority", 1)));
        List<AccessPoint> seen = new ArrayList<>(Arrays.asList(ap("Second", -50, 0), ap("Other", -40, 0), ap("First", -70, 0)));
        assertTrue(criteria.isActivateCriteriaMet(seen).isAvailable());
        // The list is reordered by priority, not signal: "First" at -70 comes before "Second" at
        // -50, and "Other", which is not in the policy, is removed.
        assertEquals("First", seen.get(0).getName());
        assertEquals("Second", seen.get(1).getName());
        assertEquals(2, seen.size());

        List<AccessPoint> none = new ArrayList<>(Arrays.asList(ap("Other", -40, 0)));
        // None of the policy's networks are in view, so the policy is not available.
        assertFalse(criteria.isActivateCriteriaMet(none).isAvailable());
    }

    @Test
    public void timeOfDayGatesThePolicyAndTimesTheNextEvaluation() {
        // The window runs from one hour ahead to two hours ahead, so the policy is not available
        // now.
        TimeOfDayCriteria later = new TimeOfDayCriteria(node("1", node("TimeStart", time(3600000), "TimeStop", time(7200000))));
        CriteriaStatus status = later.isActivateCriteriaMet(new ArrayList<>());
        assertFalse(status.isAvailable());
        long untilStart = status.getNextEvaluation().getTime() - System.currentTimeMillis();
        // The next evaluation falls at the window's start. Formatting drops milliseconds, so the
        // gap is at most 3,600,000 ms, and the bound allows about 10 s of drift.
        assertTrue(untilStart > 3590000 && untilStart <= 3600000);

        TimeOfDayCriteria now = new TimeOfDayCriteria(node("1", node("TimeStart", time(-3600000), "TimeStop", time(3600000))));
        assertTrue(now.isActivateCriteriaMet(new ArrayList<>()).isAvailable());
        // Inside the window deactivation does not hold; outside it, in the later window, it does.
        assertFalse(now.isDeactivateCriteriaMet(null).isAvailable());
        assertTrue(later.isDeactivateCriteriaMet(null).isAvailable());

        TimeOfDayCriteria lastYear = new TimeOfDayCriteria(node("1", node("DateStart", "2020-01-01", "DateStop", "2020-12-31")));
        // A date range lying wholly in the past blocks activation even though no times are given.
        assertFalse(lastYear.isActivateCriteriaMet(new ArrayList<>()).isAvailable());
        // A null node sets no limit, so the policy is available.
        assertTrue(new TimeOfDayCriteria(null).isActivateCriteriaMet(new ArrayList<>()).isAvailable());
    }

    @Test
    public void validityAreaMatchesThePlaceTheCellOrTheWlanAround() {
        // The anchors are encoded by GeoLocationCriteria and then Base64; the near anchor is
        // 0.001° of latitude from the device and the far one is 1°.
        String lat = Base64.encodeToString(GeoLocationCriteria.encodeLatitude(TestDevice.LATITUDE + 0.001), Base64.DEFAULT);
        String lon = Base64.encodeToString(GeoLocationCriteria.encodeLongitude(TestDevice.LONGITUDE), Base64.DEFAULT);
        String farLat = Base64.encodeToString(GeoLocationCriteria.encodeLatitude(TestDevice.LATITUDE + 1), Base64.DEFAULT);
        assertTrue(available(node("Geo_Location", node("Circular", node("1", node("AnchorLatitude", lat, "AnchorLongitude", lon, "Radius", 40))))));
        assertFalse(available(node("Geo_Location", node("Circular", node("1", node("AnchorLatitude", farLat, "AnchorLongitude", lon, "Radius", 40))))));

        String cell = Base64.encodeToString(new byte[] {0x10, (byte) 0xe1}, Base64.DEFAULT);
        // Matches only the test device's cell: PLMN, LAC and the Base64 cell id together; a
        // different LAC or another PLMN fails.
        assertTrue(available(node("3GPP_Location", node("1", node("PLMN", "21401", "LAC", "1234", "UTRAN_CI", cell)))));
        assertFalse(available(node("3GPP_Location", node("1", node("PLMN", "21401", "LAC", "999")))));
        assertFalse(available(node("3GPP_Location", node("1", node("PLMN", "20801")))));

        ScanResult result = new ScanResult();
        result.SSID = "Station";
        result.BSSID = "02:00:00:00:00:aa";
        result.frequency = 2412;
        // A network may be named by a lone quote.
        ScanResult quote = new ScanResult();
        quote.SSID = "\"";
        quote.BSSID = "02:00:00:00:00:ab";
        quote.frequency = 2412;
        // The lone-quote network comes first, so matching has to get past it before it reaches
        // "Station".
        WifiObserver.getInstance().onScanResultsReceived(Arrays.asList(quote, result));
        assertTrue(available(node("WLAN_Location", node("1", node("SSID", "Station")))));
        assertFalse(available(node("WLAN_Location", node("1", node("SSID", "Elsewhere")))));

        assertTrue(available(null));
    }

    private static boolean available(DataNode validityArea) {
        // Availability is checked with a null list, so the area check takes nothing from its
        // argument.
        return new ValidityAreaCriteria(validityArea).isActivateCriteriaMet(null).isAvailable();
    }

    @Test
    public void wlanConnectHoldsBackWeakAndNewAccessPoints() {
        long now = System.currentTimeMillis();
        // The threshold is -70 dBm and the lag is 30 s, as the next evaluation at now + 30000
        // shows.
        WlanConnectCriteria criteria = new WlanConnectCriteria(node("RSSI", -70, "LagTime", 30));
        // "Weak" at -80 is below the threshold; "Fresh" was first seen just now; "Strong" at -60
        // was seen a minute ago.
        List<AccessPoint> seen = new ArrayList<>(Arrays.asList(ap("Weak", -80, now - 60000), ap("Strong", -60, now - 60000), ap("Fresh", -50, now)));
        CriteriaStatus status = criteria.isActivateCriteriaMet(seen);
        assertTrue(status.isAvailable());
        assertEquals(1, seen.size());
        assertEquals("Strong", seen.get(0).getName());
        // The new one is looked at again when its lag time is over.
        assertEquals(now + 30000, status.getNextEvaluation().getTime());

        // The only point is below the threshold, so nothing is left and the policy is not
        // available.
        assertFalse(criteria.isActivateCriteriaMet(new ArrayList<>(Arrays.asList(ap("Weak", -80, now - 60000)))).isAvailable());
    }

    @Test
    public void wlanDisconnectLeavesAWeakAccessPointAfterItsLagTime() throws InterruptedException {
        // The threshold is -75 dBm with a lag of 1 s; the lag state is kept in this one instance.
        WlanDisconnectCriteria criteria = new WlanDisconnectCriteria(node("RSSI", -75, "LagTime", 1));
        assertFalse(criteria.isDeactivateCriteriaMet(ap("Home", -60, 0)).isAvailable());

        // The first weak report starts the lag, so it is not met yet but sets a time to look
        // again.
        CriteriaStatus weak = criteria.isDeactivateCriteriaMet(ap("Home", -85, 0));
        assertFalse(weak.isAvailable());
        assertNotNull(weak.getNextEvaluation());
        Thread.sleep(1100);
        // Once 1.1 s has passed, the same weak report meets deactivation.
        assertTrue(criteria.isDeactivateCriteriaMet(ap("Home", -85, 0)).isAvailable());

        // Strong again, the lag starts anew.
        assertFalse(criteria.isDeactivateCriteriaMet(ap("Home", -60, 0)).isAvailable());
        // A strong report reset the lag, so this weak report starts it again instead of meeting
        // it.
        assertFalse(criteria.isDeactivateCriteriaMet(ap("Home", -85, 0)).isAvailable());
        // Without a node no lag is set, so a weak point gets no next evaluation.
        assertNull(new WlanDisconnectCriteria(null).isDeactivateCriteriaMet(ap("Home", -99, 0)).getNextEvaluation());
    }
}
