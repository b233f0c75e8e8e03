// Stand-in for the phone's Wi-Fi radio and its supplicant, which Robolectric does not play: a
// shadow of WifiManager that shows its access points to scans and joins them, with the supplicant
// states, network state and connection info a device reports.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WifiManager.class)
public class WifiDevice extends ShadowWifiManager {

    /**
     * An access point in range; key is null for an open one, "identity:password" or "SIM" for
     * 802.1x.
     */
    public static class AccessPoint {
        public final String ssid;
        public final String bssid;
        public volatile int level;
        public final String security;
        public volatile String key;

        AccessPoint(String ssid, String bssid, int level, String security, String key) {
            this.ssid = ssid;
            this.bssid = bssid;
            this.level = level;
            this.security = security;
            this.key = key;
        }
    }

    private static final List<AccessPoint> inRange = new CopyOnWriteArrayList<>();
    /** The access point joined now. */
    public static volatile AccessPoint connected;
    /** Counts the radio's orders; a join stops when a newer order comes. */
    private static volatile int orders;
    private static volatile boolean joining;

    /** Empties the air, as at the start of a test. */
    public static void reset() {
        inRange.clear();
        connected = null;
    }

    /**
     * Puts an access point in range. Security is "OPEN", "WEP", "WPA" (a pre-shared key) or
     * "EAP".
     */
    public static AccessPoint show(String ssid, String bssid, int level, String security, String key) {
        AccessPoint ap = new AccessPoint(ssid, bssid, level, security, key);
        inRange.add(ap);
        return ap;
    }

    /** Takes an access point out of range, dropping the connection to it. */
    public static void hide(AccessPoint ap) {
        inRange.remove(ap);
        if (connected == ap) {
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            wifi.disconnect();
        }
    }

    @Implementation
    @Override
    protected boolean startScan() {
        List<ScanResult> results = new ArrayList<>();
        for (AccessPoint ap : inRange) {
            ScanResult result = new ScanResult();
            result.SSID = ap.ssid;
            result.BSSID = ap.bssid;
            result.level = ap.level;
            // Every access point reports 2437 MHz, channel 6, and a bare capabilities string such
            // as "[WPA][ESS]"; a device lists the full suites, as "[WPA2-PSK-CCMP][ESS]".
            result.frequency = 2437;
            result.capabilities = ap.security.equals("OPEN") ? "[ESS]" : "[" + ap.security + "][ESS]";
            results.add(result);
        }
        // Results and their broadcast come before the call returns; on a device they arrive later.
        setScanResults(results);
        // An idle supplicant scans, then rests.
        if (connected == null && !joining) {
            supplicant(SupplicantState.SCANNING);
            supplicant(SupplicantState.INACTIVE);
        }
        broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return true;
    }

    /**
     * Joins the access point in range that the network describes, playing the supplicant's
     * states on a thread of its own, as a device does after the call returns. A wrong key ends in
     * a failed handshake, no access point in range in a failed association; the supplicant tries
     * three times before it gives up.
     */
    @Implementation
    @Override
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        // attemptConnect is ignored and every call joins, where Android with false only enables
        // the network without connecting to it.
        WifiConfiguration found = null;
        for (WifiConfiguration candidate : getConfiguredNetworks()) {
            if (candidate.networkId == netId) {
                found = candidate;
            }
        }
        if (found == null) {
            return false;
        }
        WifiConfiguration config = found;
        int order = ++orders;
        joining = true;
        Thread supplicant = new Thread(() -> {
            join(netId, config, order);
            joining = false;
        }, "supplicant");
        supplicant.setDaemon(true);
        supplicant.start();
        return true;
    }

    private void join(int netId, WifiConfiguration config, int order) {
        for (int attempt = 0; attempt < 3; attempt++) {
            pause(attempt == 0 ? 50 : 300);
            AccessPoint target = null;
            for (AccessPoint ap : inRange) {
                if (unquote(config.SSID).equals(ap.ssid) && (config.BSSID == null || config.BSSID.equalsIgnoreCase(ap.bssid))) {
                    target = ap;
                }
            }
            if (!step(order, SupplicantState.ASSOCIATING)) {
                return;
            }
            if (target == null) {
                step(order, SupplicantState.DISCONNECTED);
                continue;
            }
            if (!step(order, SupplicantState.ASSOCIATED) || !step(order, SupplicantState.FOUR_WAY_HANDSHAKE)) {
                return;
            }
            if (!accepts(target, config)) {
                step(order, SupplicantState.DISCONNECTED);
                continue;
            }
            if (!step(order, SupplicantState.GROUP_HANDSHAKE)) {
                return;
            }
            connected = target;
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(target.ssid);
            shadowOf(info).setBSSID(target.bssid);
            shadowOf(info).setNetworkId(netId);
            shadowOf(info).setRssi(target.level);
            shadowOf(info).setLinkSpeed(54);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            setConnectionInfo(info);
            supplicant(SupplicantState.COMPLETED);
            networkState(NetworkInfo.DetailedState.CONNECTED, target.bssid);
            return;
        }
    }

    /** Moves the supplicant on, unless a newer order has stopped this join. */
    private static synchronized boolean step(int order, SupplicantState state) {
        if (order != orders) {
            return false;
        }
        supplicant(state);
        return true;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The enabled network is being joined already. */
    @Implementation
    @Override
    protected boolean reconnect() {
        // Does nothing, where Android reconnects a disconnected radio; after disconnect nothing is
        // joined again until enableNetwork.
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        orders++;
        if (connected == null) {
            return true;
        }
        connected = null;
        setConnectionInfo(ShadowWifiInfo.newInstance());
        networkState(NetworkInfo.DetailedState.DISCONNECTED, null);
        supplicant(SupplicantState.DISCONNECTED);
        return true;
    }

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
        orders++;
        WifiInfo info = getConnectionInfo();
        if (connected != null && info != null && info.getNetworkId() == netId) {
            disconnect();
        }
        return super.removeNetwork(netId);
    }

    private static boolean accepts(AccessPoint ap, WifiConfiguration config) {
        switch (ap.security) {
            case "WPA":
                return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                        && ("\"" + ap.key + "\"").equals(config.preSharedKey);
            case "WEP":
                return ("\"" + ap.key + "\"").equals(config.wepKeys[0]) || ap.key.equals(config.wepKeys[0]);
            case "EAP":
                // An EAP-SIM access point takes the SIM; the others an identity and password.
                return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                        && (ap.key.equals("SIM") ? config.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.SIM
                        : ap.key.equals(config.enterpriseConfig.getIdentity() + ":" + config.enterpriseConfig.getPassword()));
            default:
                return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) && config.wepKeys[0] == null;
        }
    }

    private static void supplicant(SupplicantState state) {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state);
        broadcast(intent);
    }

    private static void networkState(NetworkInfo.DetailedState state, String bssid) {
        boolean isConnected = state == NetworkInfo.DetailedState.CONNECTED;
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                isConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        if (bssid != null) {
            intent.putExtra(WifiManager.EXTRA_BSSID, bssid);
        }
        broadcast(intent);
    }

    /**
     * The radio's broadcasts reach the app on its main looper, in the order they were sent; off
     * the main thread, the radio waits until each is delivered, as the supplicant has moved on by
     * the time the call returns.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            long end = System.currentTimeMillis() + 5000;
            while (!shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
                pause(5);
            }
        }
    }

    private static String unquote(String ssid) {
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }
}
