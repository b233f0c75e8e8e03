/*
 * Starts the agent services from a broadcast when the "onboot" preference is on and a username,
 * password and server URL are all stored. If the SIM is usable it starts MainService,
 * DataUsageService and StatsManager, each with extra_activate set to "true". Otherwise it sets a
 * one-shot alarm, one second ahead, that broadcasts the CHECK_SIM_STATE action. onReceive treats
 * every action alike, so that broadcast goes through the same checks again when it reaches this
 * receiver.
 */
package com.selvavik.offload.agent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.selvavik.offload.agent.datausage.DataUsageService;
import com.selvavik.offload.agent.statistics.StatsManager;

public class OnBootBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = OnBootBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive():" + intent.getAction());
        // AgentConfig must be initialised from the application context before the preference and
        // credential reads below.
        AgentConfig.init(context.getApplicationContext());
        // only start if the service is enabled
        boolean isStartAtBootEnabled = AgentConfig.getBoolean("onboot");
        if (isStartAtBootEnabled && hasCredentials()) {

            Log.d(TAG, "onReceive(): Checking SIM state");

            // check sim state to see if we should start
            if (SimUtils.isSimUsable(context)) {

                Log.d(TAG, "onReceive(): Checking SIM is ready or absent");
                startAgentService(context, MainService.class);

                startAgentService(context, DataUsageService.class);
                startAgentService(context, StatsManager.class);

            } else {

                Log.d(TAG, "onReceive(): Sim is not ready");

                // create an alarm broadcast intent
                Intent checkIntent = new Intent("com.selvavik.offload.agent.OnBootBroadcastReceiver.CHECK_SIM_STATE");
                // A fixed request code with no flags returns the same PendingIntent for every
                // deferral. AlarmManager.set then replaces the earlier alarm, so at most one check
                // is pending at a time.
                PendingIntent pendingCheckIntent = PendingIntent.getBroadcast(context, 0, checkIntent, 0);
                // set one shot timer for the pending intent
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
                // device. The alarm fires 1000 ms after now.
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pendingCheckIntent);
            }
        }

        else {
            Log.d(TAG, "onReceive() Not configured to start offload services");
        }

    }

    private void startAgentService(Context context, Class<?> serviceName) {
        Intent intentService = new Intent(context, serviceName);
        // The value is a string because MainService.shouldActivate reads it with getStringExtra
        // and Boolean.valueOf.
        intentService.putExtra("extra_activate", "true");
        ComponentName name = context.startService(intentService);
        Log.d(TAG, "onReceive():Service started..." + name.getShortClassName());
    }

    private boolean hasCredentials() {
        // All three values must be non-null and non-empty. For example, a username and password
        // with an empty server URL give false.
        boolean complete = isCredentialSet("username") && isCredentialSet("password") && isCredentialSet("serverurl");
        Log.d(TAG, "hasCredentials() return " + complete);
        return complete;
    }

    private boolean isCredentialSet(String key) {
        String value = AgentConfig.getString(key);
        return value != null && !value.isEmpty();
    }

}
