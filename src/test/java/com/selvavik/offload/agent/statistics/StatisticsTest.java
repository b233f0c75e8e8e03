package com.selvavik.offload.agent.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.AgentTestBase;
import com.selvavik.offload.agent.network.wlan.MosCalculator;
import com.selvavik.offload.agent.network.wlan.PingProbe;
import com.selvavik.offload.api.APStats;
import com.selvavik.offload.api.Offload;
import com.selvavik.syncml.model.Item;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import standin.AndsfServer;
import standin.WifiDevice;

public class StatisticsTest extends AgentTestBase {

    /**
     * Both the tree node the events are listed under and the prefix stripped from the server's
     * result keys.
     */
    private static final String EVENTS = "./ANDSF/Ext/Selvavik/RuleEventStatistics";
    private static final String HOME = "02:00:00:00:00:01";

    private ServiceController<StatsManager> stats;

    @After
    public void stopStats() {
        if (stats != null) {
            stats.destroy();
        }
    }

    /**
     * Each offload event is a STATISTICS row and an event in the tree, which the next sync
     * reports; getStats sums the sessions and adds the one going on.
     */
    @Test
    public void offloadSessionsAreRecordedSummedAndReported() throws Exception {
        // From here on the agent syncs with the operator's server that reads the statistics.
        server.stop();
        server = new AndsfServer(Paths.get("src/test/resources/andsf/statistics.txt")).startHttp();
        agent.setCredentials(server.url(), "basic", "alice", "secret", null);
        assertTrue(agent.requestNewPolicies());
        // The stop event reports this subtype as its 3GPP_RAT_Type, "chr LTE".
        mobileNetwork(TelephonyManager.NETWORK_TYPE_LTE);
        long since = System.currentTimeMillis();
        startStats();

        WifiDevice.AccessPoint home = WifiDevice.show("Home-WPA", HOME, -50, "WPA", "homekey");
        scan();
        awaitEvents(1);
        wifiTraffic(5000, 1000);
        WifiDevice.hide(home);
        scan();
        awaitEvents(2);
        WifiDevice.show("Home-WPA", HOME, -50, "WPA", "homekey");
        scan();
        awaitEvents(3);
        wifiTraffic(7000, 1500);

        // The counters are totals since boot. The first session took 5000 down and the running one
        // took 7000 − 5000 = 2000, so the sum is 7000. Uplink is 1000 + 500 = 1500.
        APStats homeStats = offload.getStats("Home-WPA", HOME, since);
        assertEquals(7000, homeStats.getTotalTrafficDownlink());
        assertEquals(1500, homeStats.getTotalTrafficUplink());

        assertTrue(agent.requestNewPolicies());
        // Events come in the order of their tree names, each value with the format prefix the
        // server read, such as "int" or "chr".
        List<Map<String, String>> sessionEvents = reportedEvents();
        assertEquals(3, sessionEvents.size());
        assertEquals("int 3", sessionEvents.get(0).get("EventType"));
        Map<String, String> stop = sessionEvents.get(1);
        assertEquals("int 13", stop.get("EventType"));
        assertEquals("chr Home-WPA", stop.get("SSID"));
        assertEquals("chr " + HOME, stop.get("BSSID"));
        assertEquals("chr LTE", stop.get("3GPP_RAT_Type"));
        assertEquals("int 3", sessionEvents.get(2).get("EventType"));
    }

    /** With no history since the time asked, the session going on is all there is. */
    @Test
    public void withoutHistorySinceThenTheSessionGoingOnIsAllThereIs() throws Exception {
        startStats();
        WifiDevice.show("Home-WPA", HOME, -50, "WPA", "homekey");
        scan();
        awaitEvents(1);
        // This is the next whole second after now, so it falls after the session's start:
        // 12,345,678 ms gives 12,346,000.
        long since = (System.currentTimeMillis() / 1000 + 1) * 1000;
        wifiTraffic(3000, 700);

        APStats homeStats = offload.getStats("Home-WPA", HOME, since);
        assertEquals(3000, homeStats.getTotalTrafficDownlink());
        assertEquals(700, homeStats.getTotalTrafficUplink());
    }

    /**
     * The snapshot alarm records the state once the submission interval (seconds) is over; one
     * that comes before records nothing.
     */
    @Test
    public void aSnapshotAlarmBeforeTheIntervalIsOverRecordsNothing() throws Exception {
        AgentConfig.setString("stats_store_period", "1");
        startStats();
        // Just over the one-second period set above, so the first alarm records.
        Thread.sleep(1100);
        fireSnapshotAlarm();
        assertEquals(Arrays.asList("2"), awaitEvents(1));

        // Fired at once, still inside the new period, so no second event appears.
        fireSnapshotAlarm();
        // There is nothing new to poll for, so this waits on the manager's thread instead.
        awaitStats();
        assertEquals(1, events().size());
    }

    /** MainService stops and starts its services again; the other parts' records stay readable. */
    @Test
    public void aRestartOfTheServicesLeavesTheSharedDatabaseOpen() throws Exception {
        startStats();
        WifiDevice.show("Home-WPA", HOME, -50, "WPA", "homekey");
        scan();
        awaitEvents(1);
        // Destroyed and created again as MainService does; the database opened before must still
        // be readable.
        stats.destroy();
        startStats();

        assertNotNull(offload.getStats("Home-WPA", HOME, 0));
    }

    /**
     * The QoE is not available until the probe has measured. Here the device's probe finds no
     * ping (its own name does not resolve and there is no /system/bin/ping); the emulator's
     * probe seam takes a probe that measured round trips, and the QoE is worked out from them.
     */
    @Test
    public void theQoeIsAvailableOnceTheProbeHasMeasured() throws Exception {
        RealTimeStats realTime = RealTimeStats.getInstance();
        realTime.measureQoe();
        assertEquals(Offload.QOE_NOT_AVAILABLE, offload.getCurrentQoE(), 0);

        // Model "sdk" and brand "generic" put RealTimeStats on the emulator path, which measures
        // with mockPing.
        ShadowBuild.setModel("sdk");
        ShadowBuild.setBrand("generic");
        // The field is private, so it is set through reflection; renaming it breaks this test only
        // at run time.
        Field mockPing = RealTimeStats.class.getDeclaredField("mockPing");
        mockPing.setAccessible(true);
        mockPing.set(realTime, new MeasuredProbe(20.0, 24.0, 22.0, 30.0));
        realTime.measureQoe();

        // Worked out from the same round trips with no loss, so the check follows any change to
        // MosCalculator.
        double expected = new MosCalculator().calculateMos(new Double[] {20.0, 24.0, 22.0, 30.0}, 0);
        assertEquals(expected, offload.getCurrentQoE(), 1e-9);
        assertTrue(expected > 0);
    }

    /** A probe whose long ping measured these round trips, none lost. */
    private static class MeasuredProbe extends PingProbe {
        private final Double[] rtts;

        MeasuredProbe(Double... rtts) {
            super(InetAddress.getLoopbackAddress());
            this.rtts = rtts;
        }

        @Override
        public boolean isPingAvailable() {
            return true;
        }

        @Override
        public void runLongPing() {
            // Cleared first so that a second run reports these round trips once, not twice.
            getRtts().clear();
            getRtts().addAll(Arrays.asList(rtts));
        }
    }

    private void startStats() {
        stats = Robolectric.buildService(StatsManager.class).create().startCommand(0, 1);
    }

    /** The Wi-Fi byte counters since boot; the mobile ones stay at zero. */
    private static void wifiTraffic(int received, int sent) {
        // With the mobile counters at zero, all of the totals are Wi-Fi traffic.
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(received);
        ShadowTrafficStats.setTotalTxBytes(sent);
    }

    private void mobileNetwork(int subtype) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, subtype, true, NetworkInfo.State.CONNECTED));
    }

    private void fireSnapshotAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires whichever alarm is due next, which must be the snapshot one; idling then delivers
        // what it posts to the main thread.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The event types in the agent's tree, oldest first. */
    private List<String> events() {
        // Sorted by URI, which is oldest first only while event node names sort in the order they
        // were added.
        Map<String, String> types = new TreeMap<>();
        for (Item item : agent.getAndsfApi().listValues(EVENTS)) {
            if (item.getUri().endsWith("/EventType")) {
                types.put(item.getUri(), item.getValue());
            }
        }
        return new ArrayList<>(types.values());
    }

    /** The events the server's Get of the last session read, oldest first, by field. */
    private List<Map<String, String>> reportedEvents() {
        Map<String, Map<String, String>> events = new TreeMap<>();
        for (Map.Entry<String, String> result : server.lastSession().results.entrySet()) {
            // After the prefix, "/5/SSID" splits into "", "5" and "SSID"; entries with no field,
            // like "/5", give fewer parts and are skipped.
            String[] path = result.getKey().replace(EVENTS, "").split("/", 3);
            if (path.length == 3) {
                events.computeIfAbsent(path[1], name -> new TreeMap<>()).put(path[2], result.getValue());
            }
        }
        return new ArrayList<>(events.values());
    }

    /** The statistics manager records on a thread of its own. */
    private List<String> awaitEvents(int count) throws Exception {
        // At most 500 × 10 ms, about 5 s; on timeout it returns what is there, and the caller's
        // assertion fails.
        for (int i = 0; i < 500 && events().size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count can be reached before the manager has finished the rest of its work.
        awaitStats();
        return events();
    }

    /** Waits until the statistics manager's thread has run what it was given. */
    private void awaitStats() throws Exception {
        // The empty task's get returns once a single worker has run everything queued before it;
        // with more workers that ordering would not hold.
        Field scheduler = StatsManager.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        ((ScheduledThreadPoolExecutor) scheduler.get(stats.get())).submit(() -> { }).get();
    }
}
