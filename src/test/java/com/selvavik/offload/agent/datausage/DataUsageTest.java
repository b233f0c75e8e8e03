/*
 * Tests the data usage path. DataUsageService and DataUsageMonitor sample the per-UID and mobile
 * byte counters held by the AppTraffic shadow. They split each increase between Wi-Fi and the
 * mobile generation that ConnectivityManager reports, and store rows through DataUsageDao. A
 * StatsManager snapshot then publishes the stored figures under RuleEventStatistics in the agent's
 * tree. Because the services work on their own threads, the tests poll with await before reading.
 * Other tests check sums past the int range, trimming after a month, and that a destroyed service
 * stops listening to the radio.
 */
package com.selvavik.offload.agent.datausage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.AgentTestBase;
import com.selvavik.offload.agent.database.DataUsageDao;
import com.selvavik.offload.agent.statistics.StatsManager;
import com.selvavik.offload.api.ApplicationDataUsageFilter;
import com.selvavik.offload.api.DataUsage;
import com.selvavik.syncml.model.Item;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import standin.AppTraffic;
import standin.MobileData;
import standin.WifiDevice;

@Config(shadows = {WifiDevice.class, MobileData.class, AppTraffic.class})
public class DataUsageTest extends AgentTestBase {

    // Root of the statistics events in the agent's tree; event() strips it so that only each
    // item's field path is left.
    private static final String EVENTS = "./ANDSF/Ext/Selvavik/RuleEventStatistics";
    // Kept as a long because 31 * DAY is 2,678,400,000 ms, which overflows an int.
    private static final long DAY = 24L * 60 * 60 * 1000;


    /**
     * The service samples the app's traffic as the radio reports data activity and as its tasks
     * start, counts it as Wi-Fi or by the mobile network's generation, stores it, and the next
     * statistics event carries the figures.
     */
    @Test
    public void appTrafficIsSplitStoredAndReported() throws Exception {
        // Counters start at zero, so everything sampled later is growth over this baseline.
        int uid = appOnLte();
        traffic(uid, 0, 0, 0, 0);
        // Both periods are set to 1 so that storing and the snapshot happen within about a second;
        // the sleep before firing the alarm relies on this.
        AgentConfig.setString("stats_store_period", "1");
        AgentConfig.setString("key_data_usage_persistance_interval", "1");
        long started = System.currentTimeMillis();
        // StatsManager is started before the usage service so that its snapshot alarm is scheduled
        // when the test fires it.
        ServiceController<StatsManager> stats = Robolectric.buildService(StatsManager.class).create().startCommand(0, 1);
        ServiceController<DataUsageService> service = Robolectric.buildService(DataUsageService.class).create();

        // Over Wi-Fi the mobile counters stand still; over LTE they grow with the app's.
        traffic(uid, 3000, 1000, 0, 0);
        // First sample: the app grew by 3000/1000 while the mobile counters stayed at 0, so this
        // growth counts as Wi-Fi.
        dataActivity(service.get());
        traffic(uid, 5000, 1500, 2000, 500);
        // Starting the task samples again: the app grew by 2000/500 and so did the mobile
        // counters, so this growth counts as LTE, that is 4G.
        service.startCommand(0, 1);

        DataUsageDao usage = new DataUsageDao(app);
        // Polls until the service's thread has stored at least one row.
        await(() -> !usage.getUsageByApplication(0).isEmpty());
        DataUsage stored = usage.getApplicationUsage(ApplicationDataUsageFilter.MONTH, uid);
        // Worked figures: Wi-Fi is 3000 rx and 1000 tx; 4G is 5000-3000 = 2000 rx and 1500-1000 =
        // 500 tx.
        assertEquals(3000, stored.getRx_wifi());
        assertEquals(1000, stored.getTx_wifi());
        assertEquals(2000, stored.getRx_4g());
        assertEquals(500, stored.getTx_4g());
        // 2G and 3G stay at zero because the mobile network's subtype is LTE.
        assertEquals(0, stored.getRx_2g() + stored.getTx_2g() + stored.getRx_3g() + stored.getTx_3g());

        // The statistics snapshot, once its interval is over.
        Thread.sleep(Math.max(0, started + 1100 - System.currentTimeMillis()));
        // Fires the next scheduled alarm, then idles the main looper so its delivery runs.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> !event().isEmpty());
        Map<String, String> event = event();
        // Per-app fields sit under the app's UID, next to the totals.
        String perApp = "ApplicationUsage/" + uid + "/";
        assertEquals(app.getPackageName(), event.get(perApp + "AppOSid"));
        // 3000 is the Wi-Fi downlink and 2000 the LTE downlink, for the app and in the totals
        // alike.
        assertEquals("3000", event.get(perApp + "WLAN_Bytes_Downlink"));
        assertEquals("2000", event.get(perApp + "3GPP_Bytes_Downlink"));
        assertEquals("3000", event.get("WLAN_Bytes_Downlink"));
        assertEquals("500", event.get("3GPP_Bytes_Uplink"));
        service.destroy();
        stats.destroy();
    }

    /** A device that reports no Wi-Fi network still has the app's traffic sampled and stored. */
    @Test
    public void trafficIsSampledWithoutWifiNetworkInfo() {
        int uid = appOnLte();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi network info is removed so the monitor has to classify the traffic without it.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        traffic(uid, 0, 0, 0, 0);
        DataUsageMonitor monitor = new DataUsageMonitor(app);
        // Baselines are taken before the counters grow, then sampleTraffic counts the growth and
        // storeUsage writes it, in that order.
        monitor.snapshotBaselines();

        // The app and the mobile interface both grow by 2000/500, so the whole 2000 rx counts as
        // 4G.
        traffic(uid, 2000, 500, 2000, 500);
        monitor.sampleTraffic();
        monitor.storeUsage();

        assertEquals(2000, new DataUsageDao(app).getApplicationUsage(ApplicationDataUsageFilter.MONTH, uid).getRx_4g());
    }

    /** The destroyed service stops listening to the radio. */
    @Test
    public void aDestroyedServiceStopsListeningToTheRadio() {
        ServiceController<DataUsageService> service = Robolectric.buildService(DataUsageService.class).create();
        ShadowTelephonyManager radio = shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE));
        service.destroy();
        // After destroy the radio reports no event flags, so the listener has been unregistered.
        assertEquals(PhoneStateListener.LISTEN_NONE, radio.getEventFlags());
    }

    /** Usage past 2 GB adds up in full, per app and for the app asked for. */
    @Test
    public void usagePastTwoGigabytesAddsUpInFull() {
        DataUsageDao usage = new DataUsageDao(app);
        // Two rows for UID 10003, one and two seconds old; each overrides row()'s RX_WIFI of 100
        // with 1,500,000,000 and adds 1,500,000,000 TX_4G.
        for (int i = 1; i <= 2; i++) {
            ContentValues values = row(System.currentTimeMillis() - i * 1000, 10003);
            values.put("RX_WIFI", 1500000000L);
            values.put("TX_4G", 1500000000L);
            usage.insert(values);
        }

        // 2 × 1,500,000,000 = 3,000,000,000, which is past Integer.MAX_VALUE (2,147,483,647), so
        // the sums must be kept as longs.
        assertEquals(3000000000L, usage.getUsageByApplication(0).get(0).getRx_wifi());
        assertEquals(3000000000L, usage.getApplicationUsage(ApplicationDataUsageFilter.MONTH, 10003).getTx_4g());
    }

    /** Usage older than a month is trimmed; the month's stays. */
    @Test
    public void usagePastAMonthIsTrimmed() {
        DataUsageDao usage = new DataUsageDao(app);
        // One row is 31 days old and one is 29; only the second lies inside a month.
        usage.insert(row(System.currentTimeMillis() - 31 * DAY, 10001));
        usage.insert(row(System.currentTimeMillis() - 29 * DAY, 10002));

        new DataUsageMonitor(app).trimUsage();

        List<DataUsage> left = usage.getUsageByApplication(0);
        assertEquals(1, left.size());
        assertEquals(10002, left.get(0).getUid());
    }

    // A minimal usage row with date, UID and 100 bytes of Wi-Fi downlink; callers overwrite
    // columns as they need.
    private static ContentValues row(long date, int uid) {
        ContentValues values = new ContentValues();
        values.put("DATE", date);
        values.put("UID", uid);
        values.put("RX_WIFI", 100);
        return values;
    }

    /** The app runs, on a device whose mobile network is LTE; returns its UID. */
    private int appOnLte() {
        int uid = app.getApplicationInfo().uid;
        // Lists the app as a running process with its own UID so the sampler finds it, and marks
        // the mobile network as connected LTE so mobile growth counts as 4G.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.uid = uid;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        return uid;
    }

    /** The app's byte counters since boot, and the mobile interface's. */
    private static void traffic(int uid, long rx, long tx, int mobileRx, int mobileTx) {
        // Per-UID counters are an array of {rx, tx}; the mobile counters are set separately as
        // ints.
        AppTraffic.uids.put(uid, new long[] {rx, tx});
        AppTraffic.setMobileRxBytes(mobileRx);
        AppTraffic.setMobileTxBytes(mobileTx);
    }

    /** The radio reports data activity to the service's listener if it listens for it. */
    private static void dataActivity(DataUsageService service) {
        ShadowTelephonyManager radio = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        // The callback fires only if the service registered for data activity; otherwise this does
        // nothing and only the start command samples.
        if ((radio.getEventFlags() & PhoneStateListener.LISTEN_DATA_ACTIVITY) != 0) {
            radio.getListener().onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        }
    }

    /** The statistics event in the agent's tree, by field. */
    private Map<String, String> event() {
        Map<String, String> event = new TreeMap<>();
        for (Item item : agent.getAndsfApi().listValues(EVENTS)) {
            // A URI such as root/<event>/ApplicationUsage/<uid>/WLAN_Bytes_Downlink splits into
            // "", the event name and the field path; the limit of 3 keeps the slashes inside the
            // field path.
            String[] path = item.getUri().replace(EVENTS, "").split("/", 3);
            // Items with fewer parts, such as the event node itself, are skipped; fields of every
            // event go into one map, so a later event overwrites fields with the same name.
            if (path.length == 3) {
                event.put(path[2], item.getValue());
            }
        }
        return event;
    }

    /** The services work on threads of their own. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, which is about 5 s; on timeout it returns quietly
        // and leaves the next assertion to fail.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
