/*
 * Android service that hosts the offload agent. onCreate detects an emulator, initialises
 * ApRepository and picks a mock or system location provider. Each start runs startAgent, which
 * initialises AgentConfig, builds a new OffloadAgent and LinkMonitor, applies the Wi-Fi
 * preferences, starts the Wi-Fi controller, makes sure DataUsageService and StatsManager are
 * running, reapplies the stored credentials and may enable the agent. Bound clients in the same
 * process get the service through LocalBinder and call setCredentials, enable,
 * setNotificationConfig or showNotification. The agent field is shared by all of these: it is null
 * before the first start and after onDestroy, and in that state the public methods return false.
 */
package com.selvavik.offload.agent;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;

import com.selvavik.offload.agent.database.ApRepository;
import com.selvavik.offload.agent.datausage.DataUsageService;
import com.selvavik.offload.agent.location.LocationProvider;
import com.selvavik.offload.agent.location.MockLocationProvider;
import com.selvavik.offload.agent.location.SystemLocationProvider;
import com.selvavik.offload.agent.network.LinkMonitor;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.agent.statistics.StatsManager;
import com.selvavik.offload.agent.task.SyncTask;
import com.selvavik.offload.api.Offload;
import com.selvavik.util.AgentLog;
import com.selvavik.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class MainService extends Service {

    private final static String TAG = MainService.class.getName();

    /**
     * In-process binder that returns the service object itself, so clients call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    /**
     * Returns false when no agent has been created; otherwise returns whatever the agent's status
     * notification update reports.
     */
    public boolean showNotification() {
        if (agent == null) {
            AgentLog.error("MainService::showNotification failed to get agent");
            return false;
        }

        return agent.updateStatusNotification();
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Decided once in onCreate; it only chooses which location provider is built.
     */
    private boolean testMode = false;

    /**
     * Replaced on every start command and set to null in onDestroy.
     */
    private OffloadAgent agent;
    private LocationProvider locationProvider;
    /**
     * Recreated on every start, replacing the previous monitor.
     */
    private LinkMonitor networkMonitor;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        testMode = DeviceUtil.isEmulator();

        ApRepository.init(getApplicationContext());

        // The provider is chosen here, once per service instance, and startAgent hands this same
        // provider to every agent it creates.
        locationProvider = testMode ? new MockLocationProvider() : new SystemLocationProvider(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        AgentLog.debug("Service destroyed");
        // After these are cleared, setCredentials, enable and showNotification return false until
        // the next start.
        networkMonitor = null;
        agent = null;

        WlanManager.releaseInstance();

        // Stop the DataUsageService
        if (isServiceRunning(DataUsageService.class.getCanonicalName())) {
            AgentLog.debug("MainService, Stopping service " + DataUsageService.class.getSimpleName());
            this.stopService(new Intent(this, DataUsageService.class));
        }

        // Stop the StatsManager
        if (isServiceRunning(StatsManager.class.getCanonicalName())) {
            AgentLog.debug("MainService, Stopping service " + StatsManager.class.getSimpleName());
            this.stopService(new Intent(this, StatsManager.class));
        }
    }

    /**
     * Because onStartCommand is overridden without calling super, this deprecated entry point runs
     * only where the platform calls onStart directly, so startAgent is not run twice for one
     * start.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startid) {
        startAgent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startAgent(intent);
        // START_STICKY makes the system recreate the service after it is killed and redeliver a
        // start with a null intent; shouldActivate accepts that null.
        return START_STICKY;
    }

    /**
     * Runs on every start, so each start creates a fresh agent and link monitor. A Throwable at
     * any step stops the remaining steps, which can leave the agent created but the helper
     * services not started.
     */
    private void startAgent(Intent intent) {
        try {
            AgentLog.debug("Service started");

            // A failure to read the version is only logged and does not stop the rest of the
            // start.
            try {
                PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(
                        getApplicationContext().getPackageName(), 0);
                if (pInfo != null) {
                    AgentLog.info("Application version " + pInfo.versionName);
                }
            }
            catch (Exception e) {
                AgentLog.error("MainService::handleStartCommand, failed to get application version");
            }

            // AgentConfig has to be initialised before the getBoolean and getString reads that
            // follow.
            AgentConfig.init(getApplicationContext());

            agent = OffloadAgent.createInstance(getApplicationContext(), this.locationProvider);

            networkMonitor = new LinkMonitor(getApplicationContext());

            // Check the wifi_enforcement preference to see if we
            // should switch on the radio
            WifiPowerManager wifiPowerManager = agent.getWifiPowerManager();
            // Wi-Fi enforcement and battery saver are only switched on here; a false preference
            // does not switch either of them off.
            boolean isEnforceWiFi = AgentConfig.getBoolean("wifi_enforcement");
            if (isEnforceWiFi) {
                wifiPowerManager.enableWifi();
            }
            if (AgentConfig.getBoolean("batterysaver")) {
                wifiPowerManager.enableBatterySaver();
            }

            WlanManager wlanMgr = WlanManager.getInstance(this);
            wlanMgr.getWifiController().start();

            // Start the DataUsageService
            if (!isServiceRunning(DataUsageService.class.getCanonicalName())) {
                AgentLog.debug("MainService, Starting service " + DataUsageService.class.getSimpleName());
                this.startService(new Intent(this, DataUsageService.class));
            }

            // Start the StatsManager
            if (!isServiceRunning(StatsManager.class.getCanonicalName())) {
                AgentLog.debug("MainService, Starting service " + StatsManager.class.getSimpleName());
                this.startService(new Intent(this, StatsManager.class));
            }

            // Set the stored credentials every time the service is started
            setCredentials(
                    AgentConfig.getString("serverurl"),
                    AgentConfig.getString("auth_method"),
                    AgentConfig.getString("username"),
                    AgentConfig.getString("password"),
                    null
                    );

            // Credentials are pushed to the agent before enable runs, so isConfigComplete sees the
            // stored values.
            if (shouldActivate(intent)) {
                enable();
            }
        }
        catch (Throwable e) {
            // The error is printed and not rethrown, so onStartCommand still returns START_STICKY.
            e.printStackTrace();
        }
    }

    /**
     * Activates when the start intent carries extra_activate set to "true", or when an existing
     * agent is not yet enabled. Any other extra value parses as false.
     */
    public boolean shouldActivate(Intent intent) {
        // Boolean.valueOf ignores case, so "TRUE" also activates. For example, an extra of "yes"
        // gives false, but activation still happens when an agent exists and reports it is not
        // enabled.
        return (intent != null && intent.hasExtra("extra_activate") && Boolean.valueOf(intent.getStringExtra("extra_activate")))
                || (agent != null && !agent.isEnabled());
    }

    /**
     * Matches the fully qualified class name against each running service's component class name
     * and stops at the first match. Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isServiceRunning(String serviceClass) {
        boolean running = false;
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (serviceClass.equals(runningServiceInfo.service.getClassName())) {
                running = true;
                break;
            }
        }
        return running;
    }

    /**
     * The values are written to AgentConfig before the agent check, so they persist even when
     * there is no agent and are applied by the next startAgent. The agent then receives the values
     * read back from AgentConfig, not the raw arguments.
     */
    public boolean setCredentials(String url, String authenticationType, String user, String pwd, ArrayList<String> userAgents) {
        AgentConfig.setString("serverurl", url);
        AgentConfig.setString("auth_method", authenticationType);
        AgentConfig.setString("username", user);
        AgentConfig.setString("password", pwd);

        if (agent == null) {
            AgentLog.error("MainService::setCredentials A, failed to get the agent");
            return false;
        }

        agent.setCredentials(
                AgentConfig.getString("serverurl"),
                AgentConfig.getString("auth_method"),
                AgentConfig.getString("username"),
                AgentConfig.getString("password"),
                userAgents
                );

        return true;
    }

    /**
     * Same as the five-argument form, with no user-agent list.
     */
    public boolean setCredentials(String url, String authenticationType, String user, String pwd) {
        return setCredentials(url, authenticationType, user, pwd, null);
    }

    /**
     * Enables the agent and sets it to READY even when credentials are incomplete; only the sync
     * is skipped in that case. The result of showNotification is ignored, so this returns true
     * once an agent exists.
     */
    public boolean enable() {
        if (agent == null) {
            AgentLog.error("MainService::enable, failed to get the agent");
            return false;
        }

        agent.setEnabled(true);
        agent.setStatus(Offload.Status.READY);

        if (isConfigComplete()) {
            SyncTask.scheduleSync();
        }

        showNotification();

        return true;
    }


    /**
     * Reads the agent's credentials, not AgentConfig, and needs a non-null agent, which enable has
     * already checked. For example, username "u", password "p" and an empty server URL give false.
     */
    private boolean isConfigComplete() {
        boolean configComplete = false;
        String username = agent.getCredentials().getUsername();
        if (username != null && !username.isEmpty()) {
            String serverUrl = agent.getCredentials().getServerUrl();
            if (serverUrl != null && !serverUrl.isEmpty()) {
                String password = agent.getCredentials().getPassword();
                if (password != null && !password.isEmpty()) {
                    configComplete = true;
                }
            }

        }

        return configComplete;
    }

    /**
     * The activity name is checked by loading the class before anything is stored, so a failed
     * check leaves every stored notification setting unchanged and returns false. Class.forName
     * also runs the class's static initialiser, which is where ExceptionInInitializerError comes
     * from.
     */
    public boolean setNotificationConfig(String title, String text, String activity, Offload.NotificationType type, String icon, String iconOffload,
            String qoeFailureTitle, String qoeFailureText, String qoeFailureIcon, String connectivityLostTitle, String connectivityLostText, String connectivityLostIcon,
            String s14ConnectionFailureTitle, String s14ConnectionFailureText, String s14ConnectionFailureIcon,
            String s14AuthenticationFailureTitle, String s14AuthenticationFailureText, String s14AuthenticationFailureIcon, String connectionFailurePrivateApTitle,
            String connectionFailurePrivateApText, String connectionFailurePrivateApIcon) {

        // try and load the activity
        try {
            Class.forName(activity);
        }
        catch (ClassNotFoundException e) {
            AgentLog.error("MainService::setNotificationConfig exception on the notification " + e);
            return false;
        }
        catch (ExceptionInInitializerError e) {
            AgentLog.error("MainService::setNotificationConfig exception on the notification " + e);
            return false;
        }
        catch (java.lang.LinkageError e) {
            AgentLog.error("MainService::setNotificationConfig exception on the notification " + e);
            return false;
        }

        // The type is stored by its enum constant name; every other value is stored as given, with
        // no null or empty check.
        AgentConfig.setString("notification_type", type.name());
        AgentConfig.setString("notification_title", title);
        AgentConfig.setString("notification_text", text);
        AgentConfig.setString("notification_activity", activity);
        AgentConfig.setString("notification_icon", icon);
        AgentConfig.setString("notification_icon_offload", iconOffload);
        AgentConfig.setString("notification_qoe_failure_title", qoeFailureTitle);
        AgentConfig.setString("notification_qoe_failure_text", qoeFailureText);
        AgentConfig.setString("notification_qoe_failure_icon", qoeFailureIcon);
        AgentConfig.setString("notification_connectivity_lost_title", connectivityLostTitle);
        AgentConfig.setString("notification_connectivity_lost_text", connectivityLostText);
        AgentConfig.setString("notification_connectivity_lost_icon", connectivityLostIcon);

        AgentConfig.setString("notification_s14_connection_failure_title", s14ConnectionFailureTitle);
        AgentConfig.setString("notification_s14_connection_failure_text", s14ConnectionFailureText);
        AgentConfig.setString("notification_s14_connection_failure_icon", s14ConnectionFailureIcon);

        AgentConfig.setString("notification_s14_authentication_failure_title", s14AuthenticationFailureTitle);
        AgentConfig.setString("notification_s14_authentication_failure_text", s14AuthenticationFailureText);
        AgentConfig.setString("notification_s14_authentication_failure_icon", s14AuthenticationFailureIcon);

        AgentConfig.setString("notification_connection_failure_private_ap_title", connectionFailurePrivateApTitle);
        AgentConfig.setString("notification_connection_failure_private_ap_text", connectionFailurePrivateApText);
        AgentConfig.setString("notification_connection_failure_private_ap_icon", connectionFailurePrivateApIcon);

        return true;
    }

}
