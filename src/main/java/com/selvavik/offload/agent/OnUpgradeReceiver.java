/*
 * Restarts the agent services when a package broadcast names this app. The intent's data URI must
 * carry this app's package name as its scheme-specific part, and a username, password and server
 * URL must all be stored with a usable SIM. It then starts MainService, DataUsageService and
 * StatsManager with extra_activate set to "true". Unlike the boot receiver, it ignores the
 * "onboot" preference and does not retry when the SIM is not usable.
 */
package com.selvavik.offload.agent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selvavik.offload.agent.datausage.DataUsageService;
import com.selvavik.offload.agent.statistics.StatsManager;

public class OnUpgradeReceiver extends BroadcastReceiver {

    private static final String TAG = OnUpgradeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri packageName = intent.getData();
        String ourPackageName = context.getPackageName();

        // For a data URI "package:com.example.app", getSchemeSpecificPart returns
        // "com.example.app", which must equal this app's package name exactly.
        if (packageName == null || ourPackageName == null || !ourPackageName.equals(packageName.getSchemeSpecificPart())) {
            // not for us
            return;
        }

        Log.d(TAG, "onReceive() it's my package, check the service and credentials");

        // Initialised before hasCredentials reads the stored values.
        AgentConfig.init(context.getApplicationContext());

        // Do not start if the credentials are not available
        if(hasCredentials() && SimUtils.isSimUsable(context)) {
            startAgentService(context, MainService.class);

            startAgentService(context, DataUsageService.class);
            startAgentService(context, StatsManager.class);
        }
    }

    private void startAgentService(Context context, Class<?> serviceName) {
        Intent intentService = new Intent(context, serviceName);
        intentService.putExtra("extra_activate", "true");
        ComponentName name = context.startService(intentService);
        Log.d(TAG, "startService() Service started..." + name.getShortClassName());
    }

    private boolean hasCredentials() {
        // Each value must be non-null and non-empty.
        return isCredentialSet("username") && isCredentialSet("password") && isCredentialSet("serverurl");
    }

    private boolean isCredentialSet(String key) {
        String value = AgentConfig.getString(key);
        return value != null && !value.isEmpty();
    }

}
