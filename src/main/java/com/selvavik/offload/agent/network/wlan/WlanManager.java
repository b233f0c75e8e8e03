/*
 * Lazily creates one WlanManager per process, picking the emulated Wi-Fi backend on an emulator
 * and a WifiManagerAdapter over the system service otherwise, and forwards scan and configuration
 * reads to it. start reads the interval from AgentConfig and runs startScan on a timer;
 * releaseInstance cancels that timer and clears the singleton.
 */
package com.selvavik.offload.agent.network.wlan;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.network.wlan.emulator.EmulatorWifiManager;
import com.selvavik.offload.agent.network.wlan.emulator.WifiManagerAdapter;
import com.selvavik.offload.agent.network.wlan.emulator.WifiManagerApi;
import com.selvavik.util.AgentLog;
import com.selvavik.util.DeviceUtil;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide entry to the Wi-Fi interface: the emulated one on an emulator, the platform
 * WifiManager elsewhere. As the Wi-Fi controller it also rescans every "rescan_interval" seconds
 * once started.
 */
public class WlanManager {

    /**
     * Read and written only inside the synchronized static methods, so they share the class lock.
     */
    private static WlanManager instance = null;

    private WifiManagerApi wifiManagerApi;
    /**
     * Non-null exactly while periodic scans run; start and stop both lock the instance.
     */
    private Timer rescanTimer = null;

    public static synchronized WlanManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context reaches the constructor, whatever context the caller
            // passes in.
            instance = new WlanManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Stops the rescans and drops the instance, so the next getInstance starts afresh.
     */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    private WlanManager(Context context) {
        if (DeviceUtil.isEmulator()) {
            wifiManagerApi = EmulatorWifiManager.getInstance(context);
        } else {
            wifiManagerApi = new WifiManagerAdapter(context, (WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        }
    }

    public WifiManagerApi getWifiManagerApi() {
        return wifiManagerApi;
    }

    public WifiConnector getWifiConnector() {
        // The connector is WifiConnector's own singleton; this class holds no reference to it.
        return WifiConnector.getInstance();
    }

    public WlanManager getWifiController() {
        return this;
    }

    /**
     * Starts the periodic scans; a second call keeps the scans already running.
     */
    public synchronized void start() {
        if (rescanTimer != null) {
            return;
        }
        long period;
        try {
            // Seconds to milliseconds as a long, e.g. "30" gives 30000; a missing value makes
            // parseInt throw NumberFormatException, so null and non-numeric text both end as 0.
            period = 1000L * Integer.parseInt(AgentConfig.getString("rescan_interval"));
        } catch (NumberFormatException e) {
            period = 0;
        }
        // rescanTimer stays null here, so a later start reads the interval again.
        if (period <= 0) {
            AgentLog.error("WlanManager::start invalid rescan_interval, no periodic scans");
            return;
        }
        // A daemon timer thread; the first scan runs at once (delay 0), then every period.
        rescanTimer = new Timer("wlan-rescan", true);
        rescanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, not on the main thread.
                wifiManagerApi.startScan();
            }
        }, 0, period);
    }

    /**
     * Only releaseInstance calls this, under the class lock as well as the instance lock.
     */
    private synchronized void stop() {
        if (rescanTimer != null) {
            rescanTimer.cancel();
            rescanTimer = null;
        }
    }

    public List<ScanResult> getScanResults() {
        return wifiManagerApi.getScanResults();
    }

    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManagerApi.getConfiguredNetworks();
    }
}
