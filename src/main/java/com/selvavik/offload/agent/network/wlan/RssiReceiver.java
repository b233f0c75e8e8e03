/*
 * On any broadcast it receives, sets up agent config from the application context, then schedules
 * a rule evaluation with the flag set to true.
 */
package com.selvavik.offload.agent.network.wlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.task.RuleEvaluationTask;

public class RssiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AgentConfig.init(context.getApplicationContext());
        RuleEvaluationTask.scheduleEvaluation(true);
    }

}
