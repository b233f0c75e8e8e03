/*
 * Handles each scan-results broadcast by giving the latest scan list to the wifi observer, then
 * scheduling a rule evaluation.
 */
package com.selvavik.offload.agent.network.wlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.task.RuleEvaluationTask;

public class WiFiScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WiFiScanReceiver", "WiFiScanReceiver.onReceive() invoked");
        AgentConfig.init(context.getApplicationContext());
        // The observer returned by initialize receives the results first, so evaluation is
        // scheduled only after it has them.
        WifiObserver.initialize(WlanManager.getInstance(context).getWifiManagerApi())
                .onScanResultsReceived(WlanManager.getInstance(context).getWifiManagerApi().getScanResults());
        RuleEvaluationTask.scheduleEvaluation();
    }
}
