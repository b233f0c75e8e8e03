/*
 * Watches platform connectivity-change broadcasts. When a network that is not wifi reports that
 * connectivity is gone, it asks the wifi manager wrapper to start a scan. The receiver is attached
 * at runtime through register, which subscribes it to the connectivity action only.
 */
package com.selvavik.offload.agent.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.network.wlan.WlanManager;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Config is set up from the application context on every broadcast, before any other agent
        // code runs.
        AgentConfig.init(context.getApplicationContext());
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                Log.d("NetworkConnectivityBroadcastReceiver", "action " + action
                        + "noConnectivity=" + noConnectivity + ", network type="
                        + info.getTypeName());
                // A wifi network losing connectivity triggers no scan; only a non-wifi loss with
                // the no-connectivity extra set does.
                if (info.getType() != ConnectivityManager.TYPE_WIFI && noConnectivity) {
                    // Queue up a wifi off load scan
                    WlanManager.getInstance(context).getWifiManagerApi().startScan();
                }
            }
        }

    }


    /**
     * Synchronized, so concurrent callers register this instance one at a time.
     */
    public synchronized void register(final Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }
}
