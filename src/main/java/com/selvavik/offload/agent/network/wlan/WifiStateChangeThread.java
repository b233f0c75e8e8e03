/*
 * Runs the agent's reaction to one wifi broadcast away from the receiver's thread. Wifi on/off
 * changes, from the platform or the emulator action, go to the wifi observer, followed by an agent
 * status refresh on the task executor. Network state changes are judged by the connector's current
 * state, not by the intent. A connection informs the observer, clears the SSID's failure count and
 * resyncs the agent. A disconnection informs the observer, releases wifi and cancels the private
 * access point notification.
 */
package com.selvavik.offload.agent.network.wlan;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.RulesEvaluator;
import com.selvavik.offload.agent.TaskExecutor;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.util.AgentLog;

public class WifiStateChangeThread extends Thread {
    /**
     * Both fields are set once by the constructor: run reads the action from the intent, and the
     * task hands the intent to the observer.
     */
    Intent intent;
    Context context;

    public WifiStateChangeThread(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        OffloadAgent agent = OffloadAgent.getInstance();
        WifiConnector wifiConnector = WifiConnector.getInstance();

        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                intent.getAction().equals("com.selvavik.emulator.wifi.WIFI_STATE_CHANGED")) {
            AgentLog.debug("NetworkStateChangeHandler::onReceive, Action is WIFI_STATE_CHANGED_ACTION");

            // Observer and agent are fetched inside the task, at the time it runs, and either may
            // be null then.
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    WifiObserver wiFiObserver = WifiObserver.getInstance();
                    if (wiFiObserver != null) {
                        wiFiObserver.onWifiStateChanged(intent);
                    } else {
                        AgentLog.error("on AsyncTask, failed to get WiFiObserver instance");
                    }
                    OffloadAgent agent = OffloadAgent.getInstance();
                    if(agent != null){
                        agent.refreshStatus();
                    }
                }
            };

            TaskExecutor.getInstance().execute(r);

            // Runs on this thread without waiting for the task above, and uses the connector's
            // current network state.
            if ((wifiConnector != null) && (agent != null)) {
                if (wifiConnector.getNetworkState() == NetworkInfo.State.DISCONNECTED) {
                    agent.cancelPrivateApNotification();

                }
            }
        }
        // An action matches at most one of the two blocks, and any other action does nothing.
        NetworkInfo.State state;
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
                intent.getAction().equals("com.selvavik.emulator.wifi.STATE_CHANGE")) {
            if (wifiConnector != null) {
                state = wifiConnector.getNetworkState();
                // States other than CONNECTED and DISCONNECTED are ignored, and a null connector
                // skips the whole block.
                if (state == NetworkInfo.State.CONNECTED) {
                    WifiInfoSnapshot wifiInfo = WlanManager.getInstance(context).getWifiManagerApi().getConnectionInfo();
                    WifiObserver wiFiObserver = WifiObserver.getInstance();
                    // When connection info is null, neither the observer nor the failure tracker
                    // is updated.
                    if (wiFiObserver != null && wifiInfo != null) {
                        wiFiObserver.onWifiConnected(wifiInfo);
                    }
                    if (agent == null) {
                        AgentLog.debug("NetworkStateChangeHandler::onReceive, failed to get Agent");
                    } else {
                        RulesEvaluator evaluator = agent.getPolicyManager();
                        if (evaluator != null && wifiInfo != null) {
                            // A successful connect clears the failures counted for the SSID, with
                            // its quotes removed.
                            evaluator.getFailureTracker().remove(StringUtils.unquote(wifiInfo.getSsid()));
                        }

                        agent.reSyncIfNeeded();
                    }

                } else if (state == NetworkInfo.State.DISCONNECTED) {
                    WifiObserver wiFiObserver = WifiObserver.getInstance();
                    if (wiFiObserver != null) {
                        wiFiObserver.onWifiDisconnected();
                    }

                    // The connector is looked up again rather than reusing the one fetched at the
                    // start of run.
                    WifiConnector latestConnector = WifiConnector.getInstance();
                    if (latestConnector != null) {
                        latestConnector.releaseWifi();
                    }

                    if (agent == null) {
                        AgentLog.debug("NetworkStateChangeHandler::onReceive, failed to get Agent (2)");
                    } else {
                        agent.cancelPrivateApNotification();
                    }
                }
            }
        }
    }
}
