/*
 * Simulates the platform Wi-Fi manager in memory. It keeps visible mock access points sorted by
 * signal level, configured networks, the last joined access point, and the Wi-Fi and connectivity
 * states. Each change is announced by a broadcast with this emulator's own actions, carrying
 * platform extra keys with SupplicantState or NetworkInfo values. A join goes through addNetwork,
 * which assigns network ids, and then enableNetwork. enableNetwork matches a visible access point
 * by SSID and an optional BSSID, asks it to authenticate, marks connectivity up and replays the
 * supplicant states on a single-thread scheduler. disconnect drops connectivity but keeps the
 * joined access point, so reconnect can restore it while its network is still configured and
 * visible.
 */
package com.selvavik.offload.agent.network.wlan.emulator;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.selvavik.offload.agent.network.wlan.manager.mock.MockAccessPoint;
import com.selvavik.offload.agent.network.wlan.manager.mock.NetworkInfoFactory;
import com.selvavik.offload.agent.routing.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * getInstance shares one instance, but the public constructor also allows separate instances, each
 * with its own lists, state and scheduler thread.
 */
public class EmulatorWifiManager implements WifiManagerApi {

    private final static String TAG = "EmulatorWifiManager";

    /**
     * These action strings differ from the platform WifiManager actions, so only receivers
     * registered for them see the simulated events, while the extras use the platform keys.
     */
    private final static String SUPPLICANT_STATE_CHANGED_ACTION = "com.selvavik.emulator.wifi.supplicant.STATE_CHANGE";
    private final static String NETWORK_STATE_CHANGED_ACTION = "com.selvavik.emulator.wifi.STATE_CHANGE";
    private final static String SCAN_RESULTS_AVAILABLE_ACTION = "com.selvavik.emulator.wifi.SCAN_RESULTS";
    private final static String WIFI_STATE_CHANGED_ACTION = "com.selvavik.emulator.wifi.WIFI_STATE_CHANGED";

    private static EmulatorWifiManager instance;

    private Context context;

    /**
     * Kept sorted by descending level by setVisibleAPs; enableNetwork tries access points and
     * getScanResults reports them in this order.
     */
    private List<MockAccessPoint> visibleAPs;
    /**
     * Ids in this list are assigned by addNetwork as one more than the largest id present.
     */
    protected List<WifiConfiguration> configuredNetworks;
    /**
     * The last joined access point. It survives disconnect and is exposed by getConnectionInfo
     * only while connectivityState is CONNECTED.
     */
    private WifiInfoSnapshot connectedAP;

    /**
     * Holds a WifiManager.WIFI_STATE_* value; this class only sets ENABLED or DISABLED.
     */
    private int state;

    private NetworkInfo.State connectivityState;

    /**
     * Prebuilt supplicant-state intents, one per SupplicantState, reused for every broadcast; the
     * constructor fills their extras.
     */
    protected Intent disconnectedIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
    protected Intent inactiveIntent;
    protected Intent scanningIntent;
    protected Intent associatingIntent;
    protected Intent associatedIntent;
    protected Intent fourWayHandshakeIntent;
    protected Intent groupHandshakeIntent;
    protected Intent completedIntent;
    protected Intent dormantIntent;
    protected Intent uninitializedIntent;
    protected Intent invalidIntent;

    /**
     * Network-state intents carrying the connected or disconnected NetworkInfo built by
     * NetworkInfoFactory, reused for each join sequence.
     */
    protected Intent connectedNetworkIntent;
    protected Intent disconnectedNetworkIntent;

    //Scheduler executor
    protected ScheduledThreadPoolExecutor scheduler;
    /** The supplicant sequence of the last join, stopped by a disconnect. */
    private ScheduledFuture<?> connectedSequence;

    /**
     * Starts with Wi-Fi disabled, connectivity DISCONNECTED, no joined access point and empty
     * lists. With one scheduler thread, queued join sequences run one after another, never in
     * parallel.
     */
    public EmulatorWifiManager(Context context) {
        // SupplicantState is both Parcelable and an enum, and therefore Serializable, so the cast
        // picks the Parcelable overload of putExtra; the same applies to each intent below.
        disconnectedIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED);

        inactiveIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        inactiveIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.INACTIVE);

        scanningIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        scanningIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.SCANNING);

        associatingIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        associatingIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.ASSOCIATING);

        associatedIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        associatedIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.ASSOCIATED);

        fourWayHandshakeIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        fourWayHandshakeIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.FOUR_WAY_HANDSHAKE);

        groupHandshakeIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        groupHandshakeIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.GROUP_HANDSHAKE);

        completedIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        completedIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED);

        dormantIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        dormantIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DORMANT);

        uninitializedIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        uninitializedIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.UNINITIALIZED);

        invalidIntent = new Intent(SUPPLICANT_STATE_CHANGED_ACTION);
        invalidIntent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.INVALID);

        connectedNetworkIntent = new Intent(NETWORK_STATE_CHANGED_ACTION);
        NetworkInfo networkInfo = NetworkInfoFactory.createConnectedNetworkInfo();
        connectedNetworkIntent.putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo);

        disconnectedNetworkIntent = new Intent(NETWORK_STATE_CHANGED_ACTION);
        NetworkInfo disconnectedNetworkInfo = NetworkInfoFactory.createDisconnectedNetworkInfo();
        disconnectedNetworkIntent.putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnectedNetworkInfo);

        scheduler = new ScheduledThreadPoolExecutor(1);

        this.context = context;
        this.setConnectedAP(null);
        this.setVisibleAPs(new ArrayList<MockAccessPoint>());
        this.setConfiguredNetworks(new ArrayList<WifiConfiguration>());
        this.setState(WifiManager.WIFI_STATE_DISABLED);
        this.setStateConnectivity(NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Returns the live list, not a copy, so callers share it with this manager.
     */
    protected List<MockAccessPoint> getVisibleAPs() {
        return this.visibleAPs;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too. Example: levels -70,
     * -50 and -60 come out as -50, -60, -70.
     */
    private void setVisibleAPs(List<MockAccessPoint> aps) {
        Log.d(TAG, "setVisibledAPs(" + ((aps == null) ? "null" : "size " + aps.size()) + ")");

        if (null != aps) {
            // Sort the APs list by descending RSSI
            Collections.sort(aps, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return this.compareAps((MockAccessPoint) o1, (MockAccessPoint) o2);
                }

                public int compareAps(MockAccessPoint ap1, MockAccessPoint ap2) {

                    // A positive result places ap2 ahead of ap1: with ap1 at -70 and ap2 at -50,
                    // this gives -50 - (-70) = 20, so the stronger ap2 sorts first.
                    return ap2.getAccessPoint().level - ap1.getAccessPoint().level;
                }

            });
        }

        this.visibleAPs = aps;
    }

    /**
     * Callers see null after disconnect even though connectedAP itself is kept.
     */
    private WifiInfoSnapshot getConnectedAPIfConnected() {
        if (connectivityState == NetworkInfo.State.CONNECTED)
            return this.connectedAP;
        else
            return null;
    }

    protected void setConnectedAP(WifiInfoSnapshot connectedAP) {
        Log.d(TAG, "setConnectedAP(" + connectedAP + ")");
        this.connectedAP = connectedAP;
    }

    private void setConfiguredNetworks(List<WifiConfiguration> configuredNetworks) {
        Log.d(TAG, "setConfiguredNetworks(" + ((configuredNetworks == null) ? "null" : "size " + configuredNetworks.size()) + ")");
        this.configuredNetworks = configuredNetworks;
    }

    //TODO  does not return the actual list of netowrks, so cannot alter the configured networks.
    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        Log.d(TAG, "getConfiguredNetworks()");
        // The copy is shallow, so the returned list shares the stored WifiConfiguration objects.
        return new ArrayList<WifiConfiguration>(this.configuredNetworks);
    }

    private int getState() {
        return this.state;
    }

    private void setState(int state) {
        Log.d(TAG, "setState(" + state + ")");
        this.state = state;
    }

    protected void setStateConnectivity(NetworkInfo.State state) {
        Log.d(TAG, "setStateConnectivity(" + state + ")");
        this.connectivityState = state;
    }

    /**
     * The Context from the first call is kept for all broadcasts; later arguments are ignored.
     */
    public static EmulatorWifiManager getInstance(Context ctx) {
        if (EmulatorWifiManager.instance == null) {
            EmulatorWifiManager.instance = new EmulatorWifiManager(ctx);
        }

        return EmulatorWifiManager.instance;
    }

    @Override
    public boolean startScan() {
        Log.d(TAG, "startScan() TODO wait a little bit");
        this.sendBroadcastAction(SCAN_RESULTS_AVAILABLE_ACTION);
        return true;
    }

    @Override
    public boolean setWifiEnabled(boolean flag) {
        this.setState(flag ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
        this.sendBroadcastAction(WIFI_STATE_CHANGED_ACTION);
        if (flag == false)
            this.disconnect();
        return true;
    }

    @Override
    public boolean removeNetwork(int netId) {

        synchronized (this) {

            boolean removed = false;

            List<WifiConfiguration> configuredNetworks = this.configuredNetworks;
            for (Iterator<WifiConfiguration> iterator = configuredNetworks.iterator(); iterator.hasNext(); ) {

                final WifiConfiguration element = iterator.next();

                if (element.networkId == netId) {
                    Log.d(TAG, "removeNetwork(" + netId + ") will remove " + element);
                    iterator.remove();
                    removed = true;
                }
            }

            if (removed) {
                // The same list object is passed back, so this call only logs the new size.
                this.setConfiguredNetworks(configuredNetworks);
            }
            return removed;
        }
    }

    @Override
    public boolean reconnect() {
        synchronized (this) {
            if (this.connectedAP != null) {
                for (WifiConfiguration configuredNetwork : configuredNetworks) {
                    if (configuredNetwork.networkId == this.connectedAP.getNetworkId()) {

                        final List<MockAccessPoint> visibleAPS = this.getVisibleAPs();
                        if (null != visibleAPS) {
                            for (MockAccessPoint element : visibleAPS) {
                                if (element.getAccessPoint().ssid.compareTo(this.connectedAP.getSsid()) == 0 && element.getAccessPoint().bssid.compareTo(this.connectedAP.getBssid()) == 0) {
                                    this.setStateConnectivity(NetworkInfo.State.CONNECTED);
                                    return true;
                                }
                            }
                            Log.e(TAG, "reconnect() AP not found on the visible AP list");
                        }
                    }
                }
                Log.e(TAG, "reconnect() AP not found on the configured network list");

            }
            return false;
        }
    }

    @Override
    public boolean isWifiEnabled() {
        // ENABLING also counts as enabled, although this class never sets it itself.
        return getState() == WifiManager.WIFI_STATE_ENABLED || getState() == WifiManager.WIFI_STATE_ENABLING;
    }

    @Override
    public int getWifiState() {
        return getState();
    }

    @Override
    public NetworkInfo.State getNetworkState() {
        if (connectivityState != null)
            return connectivityState;
        else
            return NetworkInfo.State.UNKNOWN;
    }

    @Override
    public List<ScanResult> getScanResults() {
        synchronized (this) {
            List<ScanResult> ret = new ArrayList<ScanResult>();

            List<MockAccessPoint> visibleAPs = getVisibleAPs();
            if (visibleAPs != null) {
                for (MockAccessPoint accessPoint : visibleAPs) {
                    ScanResult result = accessPoint.getAccessPoint().toScanResult();
                    if (result != null) {
                        ret.add(result);
                    }

                }
            }

            return ret;
        }
    }

    @Override
    public WifiInfoSnapshot getConnectionInfo() {

        return this.getConnectedAPIfConnected();
    }

    @Override
    public boolean enableNetwork(int netId, boolean disableOthers) {
        synchronized (this) {
            Log.d(TAG, "enableNetwork(" + netId + "," + disableOthers + ")");
            List<WifiConfiguration> conf = this.configuredNetworks;

            Log.d(TAG, "enableNetwork configuredNetworks size " + conf.size());
            for (Iterator<WifiConfiguration> iterator = conf.iterator(); iterator.hasNext(); ) {

                final WifiConfiguration element = iterator.next();
                Log.d(TAG, "enableNetwork element " + element);
                Log.d(TAG, "enableNetwork " + element.networkId + " ? " + netId);

                if (element.networkId == netId) {

                    Log.d(TAG, "enableNetwork visibleAPs size " + this.getVisibleAPs().size());
                    for (MockAccessPoint entry : this.getVisibleAPs()) {
                        Log.d(TAG, "enableNetwork element.SSID '" + StringUtils.unquote(element.SSID) + "' config.SSID: '" + StringUtils.unquote(entry.getAccessPoint().ssid) + "'");
                        if (StringUtils.unquote(entry.getAccessPoint().ssid).equals(StringUtils.unquote(element.SSID)) && (element.BSSID == null || element.BSSID.isEmpty() || element.BSSID.equals(entry.getAccessPoint().bssid))) {

                            if (!entry.authenticate(element)) {
                                Log.d(TAG, "enableNetwork failed to authenticate");
                                return false;
                            }

                            // The snapshot takes the AP's data plus the configuration's network
                            // id, which reconnect later matches against the configured list.
                            WifiInfoSnapshot ret = new WifiInfoSnapshot(entry.getAccessPoint());
                            ret.setNetworkId(element.networkId);
                            this.setConnectedAP(ret);
                            this.setStateConnectivity(NetworkInfo.State.CONNECTED);
                            this.sendBroadcastAction(NETWORK_STATE_CHANGED_ACTION);
                            Log.d(TAG, "enableNetwork(" + netId + "," + disableOthers + ") success");

                            // The network-state broadcast above goes out on this thread before any
                            // supplicant state. The sequence then runs on the scheduler thread
                            // after the call returns, and its handle is kept so disconnect can
                            // cancel it.
                            connectedSequence = scheduler.schedule(connectedSequenceTask, 0, TimeUnit.SECONDS);
                            return true;
                        }
                    }
                }
            }
            Log.d(TAG, "enableNetwork(" + netId + "," + disableOthers + ") failed");
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        synchronized (this) {
            if (this.getConnectedAPIfConnected() != null) {
                Log.d(TAG, "disconnect, found an AP disconnect it");
                if (connectedSequence != null) {
                    connectedSequence.cancel(true);
                }
                this.setStateConnectivity(NetworkInfo.State.DISCONNECTED);
                this.sendBroadcastAction(NETWORK_STATE_CHANGED_ACTION);
                this.sendBroadcast(disconnectedIntent);

                return true;
            } else {
                Log.d(TAG, "disconnect, no AP found");
                this.sendBroadcast(disconnectedIntent);
                return false;
            }
        }
    }

    @Override
    public boolean disableNetwork(int netId) {
        return false;
    }

    @Override
    public WifiManager.WifiLock createWifiLock(String lockName) {
        return null;
    }

    @Override
    public int addNetwork(WifiConfiguration config) {
        synchronized (this) {

            Log.d(TAG, "addNetwork(" + config + ")");
            if (config != null) {

                WifiConfiguration element = null;
                // element is reset to null on each mismatch, so after the loop it is non-null only
                // when the break ran.
                for (Iterator<WifiConfiguration> iterator = this.configuredNetworks.iterator(); iterator.hasNext(); ) {

                    element = iterator.next();
                    Log.d(TAG, "element " + element);
                    Log.d(TAG, "element.SSID '" + StringUtils.unquote(element.SSID) + "' config.SSID: '" + StringUtils.unquote(config.SSID) + "'");
                    if (StringUtils.unquote(element.SSID).equals(StringUtils.unquote(config.SSID))) {
                        break;
                    } else {
                        element = null;
                    }
                }
                Log.d(TAG, "addNetwork(..) found " + element);

                if (element == null) {
                    config.networkId = getNextNetworkId();
                    List<WifiConfiguration> configuredNetworks = this.configuredNetworks;
                    configuredNetworks.add(config);
                    this.setConfiguredNetworks(configuredNetworks);
                    Log.d(TAG, "Adding new configured network: " + config.SSID + " on position " + config.networkId);
                    return config.networkId;
                } else {
                    return element.networkId;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Starts from 0 and takes the largest id present, so the first id is 1. Example: ids 1, 4 and
     * 2 give 5; after 4 is removed, the next add gets 3, so the largest id can be handed out again
     * once it is removed.
     */
    private int getNextNetworkId() {
        int ret = 0;
        for (WifiConfiguration configuredNetwork : this.configuredNetworks) {
            ret = Math.max(configuredNetwork.networkId, ret);
        }

        return ret + 1;
    }

    /**
     * The intent has no extras, so receivers must learn the new state by querying this manager.
     */
    public void sendBroadcastAction(String action) {
        this.sendBroadcast(new Intent(action));
    }

    /**
     * Uses the Context captured at construction and is also called from the scheduler thread
     * during join sequences.
     */
    public void sendBroadcast(Intent intent) {
        Log.d(TAG, "broadcastMessage(" + intent + ")");
        this.context.sendBroadcast(intent);
    }

    // WPA_SUPPLICANT_SIMULATION
    protected Runnable connectedSequenceTask = new Runnable() {

        @Override
        public void run() {

            // Sends ASSOCIATING, ASSOCIATED, FOUR_WAY_HANDSHAKE, GROUP_HANDSHAKE and COMPLETED 200
            // ms apart, then the connected network-state intent about 1 s after the start. When
            // disconnect cancels the sequence, its interrupt makes the current sleep throw into
            // the catch, and the remaining states are never sent.
            try {
                sendBroadcast(associatingIntent);
                Thread.sleep(200);
                sendBroadcast(associatedIntent);
                Thread.sleep(200);
                sendBroadcast(fourWayHandshakeIntent);
                Thread.sleep(200);
                sendBroadcast(groupHandshakeIntent);
                Thread.sleep(200);
                sendBroadcast(completedIntent);
                Thread.sleep(200);
                sendBroadcast(connectedNetworkIntent);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    };

    private Runnable scanSequenceTask = new Runnable() {

        @Override
        public void run() {

            try {
                sendBroadcast(associatingIntent);
                Thread.sleep(200);
                sendBroadcast(associatedIntent);
                Thread.sleep(200);
                sendBroadcast(disconnectedIntent);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    };

    private Runnable connectSequenceTask = new Runnable() {

        @Override
        public void run() {

            try {
                sendBroadcast(associatingIntent);
                Thread.sleep(200);
                sendBroadcast(associatedIntent);
                Thread.sleep(200);
                sendBroadcast(fourWayHandshakeIntent);
                Thread.sleep(200);
                sendBroadcast(groupHandshakeIntent);
                Thread.sleep(200);
                sendBroadcast(completedIntent);
                Thread.sleep(200);
                sendBroadcast(disconnectedNetworkIntent);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    };


}
