package com.selvavik.offload.api;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.wifi.WifiConfiguration;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.selvavik.offload.agent.MainService;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.WifiPowerManager;
import com.selvavik.offload.agent.cache.AccessPointCache;
import com.selvavik.offload.agent.database.AccessPointDetails;
import com.selvavik.offload.agent.database.AccessPointStats;
import com.selvavik.offload.agent.database.ApRepository;
import com.selvavik.offload.agent.datausage.DataUsageService;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.statistics.RealTimeStats;
import com.selvavik.offload.agent.statistics.StatsManager;
import com.selvavik.offload.agent.task.SyncTask;
import com.selvavik.sync.SyncMLClient;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>This class provides the API for the Offload Agent.
 *
 * <p>The class provides methods for starting, configuring and querying the service.
 */
public class Offload {
    private static final String TAG = Offload.class.getSimpleName();

    public enum Status {
        /** Everything is OK, Agent is ready to offload to WiFi if applicable */
        READY,
        /** The app is synchronizing with the server at the moment */
        SYNCHRONIZING,
        /** The app offloads to WiFi at the moment */
        OFFLOADING,
        /** The Agent is in the process of (re-)connecting to a WLAN */
        CONNECTING,
        /** Server Authentication has failed */
        AUTHENTICATIONFAILED,
        /** Synchronization with the server has failed */
        SYNCHRONIZATIONFAILED,
        /** The app is shut down */
        DOWN,
        /** The app is waiting */
        WAITING,
        /** The app offloads to a private (user-defined) AP at the moment */
        OFFLOADING_PRIVATE
    }

    public enum NotificationType {
        PERMANENT,
        PERMANENT_UPDATE_ICON,
        PERMANENT_UPDATE_ICON_WIFI,
        PERMANENT_ON_OFFLOAD_WIFI,
        ON_OFFLOAD,
        ON_OFFLOAD_WIFI,
        NONE;
    }
    
    
    /**
     * Value indicating that no QoE is available.
     */
    public static final double QOE_NOT_AVAILABLE = -1.0;

    private Context context;
    private MainService mBoundService;
    private boolean bound;
    private String notificationTitle;
    private String notificationText;
    private String notificationClassName;
    private NotificationType notificationType;
    private String notificationIcon;
    private String notificationIconOffloading;
    private String titleNotificationQoELow;
    private String textNotificationQoELow;
    private String iconNotificationQoeLow;
    private String titleNotificationConnectivityLost;
    private String textNotificationConnectivityLost;
    private String iconNotificationConnectivityLost;
    private String titleNotificationS14ConnectionFailure;
    private String textNotificationS14ConnectionFailure;
    private String iconNotificationS14ConnectionFailure;
    private String titleNotificationS14AuthenticationFailure;
    private String textNotificationS14AuthenticationFailure;
    private String iconNotificationS14AuthenticationFailure;
    private String titleNotificationConnectionFailureOnPrivateAP;
    private String textNotificationConnectionFailureOnPrivateAP;
    private String iconNotificationConnectionFailureOnPrivateAP;
    
    
    /**
     * The constructor needs the application context.
     * 
     * @param context the application context
     */
    public Offload(Context context) {
        this.context = context;
        AgentConfig.init(context);
    }

    /**
     * Start the Offload Service.
     */
    public void startOffloadService() {
        
        // ensure the required services are not exported
    	checkServiceNotExported(MainService.class);
        checkServiceNotExported(StatsManager.class);
        checkServiceNotExported(DataUsageService.class);
        
        // start and bind service
        // if already running just bind
        if (!isServiceRunning(MainService.class.getCanonicalName())) {
            Log.d(TAG, "Starting service " + MainService.class.getSimpleName());
            context.startService(new Intent(context, MainService.class));
            bound = context.bindService(new Intent(context, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            // The repository is initialised only on this cold-start path. When the service is
            // already running, this call is skipped.
            ApRepository.init(context);
            // wait till service is bound; the main thread delivers the connection, so it does not wait
            while(mBoundService == null && Looper.myLooper() != Looper.getMainLooper()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Log.e(TAG, "startOffloadService, InterruptedException " + e);
                    break;
                }
            }
        } else {
            // bind even if already started
            if(mBoundService == null){
                bound = context.bindService(new Intent(context, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stop Offload Service.
     */
    public void dispose() {
        // The unbind is skipped when no bind is held. mBoundService is cleared here, because
        // Android does not call onServiceDisconnected for an explicit unbind.
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        mBoundService = null;

    }

    /**
     * Set the credentials for Offload Service.
     * 
     * @param serverUrl
     *            server URL of offload server
     * @param authentication
     *            authentication method
     * @param username
     * @param password
     */
    public void setCredentials(String serverUrl, String authentication, String username, String password) {
        // Without a bound service the credentials are dropped, and no sync is scheduled either.
        if (mBoundService == null) {
            Log.e(TAG, "setCredentials(...) mBoundService is null, do nothing");
        } else {
            mBoundService.setCredentials(serverUrl, authentication, username, password);
            /* Schedule a sync with the new credentials. */
            SyncTask.scheduleSync();
        }
    }

    /**
     * Set the credentials for Offload Service.
     * 
     * @param serverUrl
     *            server URL of offload server
     * @param username
     * @param password
     */
    public void setCredentials(String serverUrl, String username, String password) {
        // The authentication method is taken from the stored "auth_method" setting, so it matches
        // what getAuthMethod returns.
        String authentication = AgentConfig.getString("auth_method");
        setCredentials(serverUrl, authentication, username, password);
    }
    
    /**
     * Call this function to get the last credentials failed flag. If the last attempt to sync with the new credentials
     * failed then this error flag is set.
     * 
     * @return true if last synchronization with offload server has failed due to problems with credentials, otherwise false
     */
    public boolean credentialsFailed() {
    	return AgentConfig.getBoolean("last_credentials_failed");
    }

    /**
     * Set the notification parameters for the Offload Service.
     * 
     * @param type
     *            define what kind of notification to show to the user
     * @param title
     *            title of the status notification
     * @param text
     *            text of the status notification
     * @param activityName
     *            name of the activity class
     * @param icon
     *            icon of the status notification
     * @param iconOffloading
     *            icon of the status notification while offloading
     * @param titleQoeLow
     *            title of QoE low status notification
     * @param textQoeLow
     *            text of QoE low status notification
     * @param iconQoeLow
     *            icon of QoE low status notification
     */
    public void setNotifications(NotificationType type, String title, String text,
            String activityName, int icon, int iconOffloading,
            String titleQoeLow, String textQoeLow, int iconQoeLow,
            String titleConnectivityLost, String textConnectivityLost, int iconConnectivityLost, 
            String titleS14ConnectionFailure, String textS14ConnectionFailure, int iconS14ConnectionFailure, 
            String titleS14AuthenticationFailure, String textS14AuthenticationFailure, int iconS14AuthenticationFailure,
            String titleConnectionFailureOnPrivateAP, String textConnectionFailureOnPrivateAP, int iconConnectionFailureOnPrivateAP) {

        // All values are kept in fields so that onServiceConnected can push them to a service that
        // binds later. Icon resource ids are stored as decimal strings, for example 17 becomes
        // "17".
        notificationType = type;
        
        notificationTitle = title;
        notificationText = text;
        notificationClassName = activityName;
        notificationIcon = String.valueOf(icon);
        notificationIconOffloading = String.valueOf(iconOffloading);

        titleNotificationQoELow = titleQoeLow;
        textNotificationQoELow = textQoeLow;
        iconNotificationQoeLow = String.valueOf(iconQoeLow);

        titleNotificationConnectivityLost = titleConnectivityLost;
        textNotificationConnectivityLost = textConnectivityLost;
        iconNotificationConnectivityLost = String.valueOf(iconConnectivityLost);
        
        titleNotificationS14ConnectionFailure = titleS14ConnectionFailure;
        textNotificationS14ConnectionFailure = textS14ConnectionFailure;
        iconNotificationS14ConnectionFailure = String.valueOf(iconS14ConnectionFailure);
        
        titleNotificationS14AuthenticationFailure = titleS14AuthenticationFailure;
        textNotificationS14AuthenticationFailure = textS14AuthenticationFailure;
        iconNotificationS14AuthenticationFailure = String.valueOf(iconS14AuthenticationFailure);
        
        titleNotificationConnectionFailureOnPrivateAP = titleConnectionFailureOnPrivateAP;
        textNotificationConnectionFailureOnPrivateAP = textConnectionFailureOnPrivateAP;
        iconNotificationConnectionFailureOnPrivateAP = String.valueOf(iconConnectionFailureOnPrivateAP);
        
        // If the service is not bound yet, nothing is sent now. The stored values are applied in
        // onServiceConnected instead.
        if (mBoundService != null) {
            mBoundService.setNotificationConfig(notificationTitle, notificationText, notificationClassName, notificationType, notificationIcon, notificationIconOffloading, titleNotificationQoELow, textNotificationQoELow, iconNotificationQoeLow, 
                    titleNotificationConnectivityLost, textNotificationConnectivityLost, iconNotificationConnectivityLost,
                    titleNotificationS14ConnectionFailure, textNotificationS14ConnectionFailure, iconNotificationS14ConnectionFailure,
                    titleNotificationS14AuthenticationFailure, textNotificationS14AuthenticationFailure, iconNotificationS14AuthenticationFailure,
                    titleNotificationConnectionFailureOnPrivateAP, textNotificationConnectionFailureOnPrivateAP, iconNotificationConnectionFailureOnPrivateAP);
        }
    }

    /**
     * Get last location of Agent.
     * 
     * @return the last location or <code>null</code> if not available
     */
    public Location getLocation() {
        // Returns null when there is no agent, no device info, or no known location.
        OffloadAgent agent = OffloadAgent.getInstance();
        if (agent != null) {
        	Device device = agent.getDeviceInfo();
            if (device != null) {
                return device.getLastLocation();
            }
        }
        return null;
    }

    /**
     * Get Status of the Offload Service.
     * 
     * @return the current status of the Offload Service
     */
    public Status getStatus() {
    	// A missing agent instance is reported as DOWN rather than null.
    	Status status;
    	OffloadAgent agent = OffloadAgent.getInstance();
    	
        if (agent == null) {
            Log.e(TAG, "getStatus, failed to get Agent Instance");
            status = Status.DOWN;
        } else {
            status = agent.getStatus();
        }
        
        return status;
    }


    /**
     * Enable or disable battery saving
     * 
     * @param enable is <code>true</code> if the agent should enable his Battery saver method.
     */
    public void enableBatterySaver(boolean enable) {
    	OffloadAgent agent = OffloadAgent.getInstance();
        // The tracker is only updated while the agent exists.
        if (agent != null) {
            WifiPowerManager powerManager = agent.getWifiPowerManager();
            if (enable) {
                powerManager.enableBatterySaver();
            } else {
                powerManager.disableBatterySaver();
            }
        }
        
        // The setting is persisted whether or not the agent is running.
        AgentConfig.setBoolean("batterysaver", enable);
    }

    /**
     * Get date of last update of configuration (or policy).
     * 
     * @return date last update
     */
    public Date getLastUpdateTime() {
    	// Returns null when there is no agent or no sync client.
    	OffloadAgent agent = OffloadAgent.getInstance();
        if (agent != null) {
            SyncMLClient client = agent.getSyncClient();
            if (client != null) {
                return client.getLastSyncTime();
            }
        }
        return null;
    }

    /**
     * Get date of last offload event.
     * 
     * @return date of last offload
     */
    public Date getLastOffloadEventTime() {
    	OffloadAgent agent = OffloadAgent.getInstance();
        if (agent != null) {
            return agent.getLastUpdate();
        }
        return null;
    }

    /**
     * Get remote server URL.
     * 
     * @return the URL
     */
    public String getServerURL() {
        return AgentConfig.getString("serverurl");
    }

    /**
     * Get username.
     * 
     * @return the username
     */
    public String getUsername() {
        return AgentConfig.getString("username");
    }
    
    /**
     * Get password.
     * 
     * @return the password
     */
    public String getPassword() {
        return AgentConfig.getString("password");
    }
    
    /**
     * Get captive portal realm.
     * 
     * @return the realm
     */
    public String getCaptivePortalRealm() {
        return AgentConfig.getString("captiveportal_realm");
    }
    
    /**
     * Set captive portal realm
     * 
     * @param realm
     */
    public void setCaptivePortalRealm(String realm) {
        AgentConfig.setString("captiveportal_realm", realm);
    }
    
    /**
     * Get authentication method
     * 
     * @return the authentication method
     */
    public String getAuthMethod() {
        return AgentConfig.getString("auth_method");
    }
    
    /**
     * Set onboot
     * 
     * @param onboot
     */
    public void setOnBoot(Boolean onboot){
    	AgentConfig.setBoolean("onboot", onboot);
    }
    
    /**
     * Get onboot
     * 
     * @return onboot
     */
    public Boolean getOnBoot(){
    	return AgentConfig.getBoolean("onboot");
    }
    
    /**
     * Get Battery Saver
     * 
     * @return true or false
     */
    public Boolean isBatterySaverEnabled(){
    	return AgentConfig.getBoolean("batterysaver");
    }
    
    
    /**
     * Set allow WiFi enforcement
     * 
     * @param allowwifi
     */
    public void setAllowWiFiEnforcement(Boolean allowwifi){
    	AgentConfig.setBoolean("wifi_enforcement", allowwifi);
    }
    
    /**
     * Get allow WiFi enforcement
     * 
     * @return true or false
     */
    public Boolean getAllowWiFiEnforcement(){
    	return AgentConfig.getBoolean("wifi_enforcement");
    }
    
    /**
     * Get an ANDSF configured Access Point by SSID.
     * 
     * @param ssid
     *            of a single SSID.
     * @return the ANDSF configured Access Point.
     */
    public WifiAccessPoint getAndsfConfiguredAccessPoint(String ssid) {
    	return AccessPointCache.getInstance().getAccessPoint(ssid);
    }
    
    /**
     * Get ANDSF configured Access Points.
     * 
     * @return a list of ANDSF configured Access Points.
     */
    public Collection<? extends WifiAccessPoint> getAndsfConfiguredAccessPoints() {
    	return AccessPointCache.getInstance().getWifiAccessPoints();
    }
    
    
    /**
     * Check if an Access Point is ANDSF configured.
     * 
     * @param ssid
     *            a String with SSID of an Access Point.
     * @return true iff the Access Point is ANDSF configured.
     * 
     */
    public boolean isAndsfConfiguredAccessPoint(String ssid) {
        return AccessPointCache.getInstance().hasAccessPoint(ssid);
    }
    
    /**
     * Get the Access Points in range.
     * 
     * @return a list of the AccessPoint in range.
     */
    public List<? extends WifiAccessPoint> getWifiAccessPointsInRange() {
    	return WifiObserver.getInstance().getObservedAccessPoints();
    }
    
    /**
     * Get a Access Point defined by a use with given SSID.
     * 
     * @param ssid
     *            of Access Point to get.
     * @return a APDetails.
     */
    public APDetails getUserDefinedAccessPoint(String ssid) {
        return ApRepository.getInstance().findFavourite(ssid);
    }
    
    /**
     * Get a Access Point defined by a use with given SSID and bssid.
     * 
     * @param ssid
     *            of Access Point to get.
     * @param bssid of Access Point to get.
     * @return a APDetails.
     */
    public APDetails getUserDefinedAccessPoint(String ssid, String bssid) {
        return ApRepository.getInstance().findAccessPoint(ssid, bssid);
    }
    
    /**
     * Get a Access Point defined by by ANDSF with given SSID and bssid.
     *
     * @param ssid
     *            of Access Point to get.
     * @param bssid of Access Point to get.
     * @return a APDetails.
     */
    public APDetails getAndsfAccessPoint(String ssid, String bssid) {
        return ApRepository.getInstance().findAndsfAccessPoint(ssid, bssid);
    }

    /**
     * Get a list of Access Points defined by ANDSF with given SSID.
     * 
     * @param ssid
     *            of Access Point to get.
     * @return a list APDetails.
     */
    public List<? extends APDetails> getAndsfAccessPoints(String ssid) {
        return ApRepository.getInstance().findAndsfAccessPointsBySsid(ssid);
    }
    
    /**
     * Get a list of Access Points defined by ANDSF.
     * 
     * @return a list APDetails.
     */
    public List<? extends APDetails> getAndsfAccessPoints() {
        return ApRepository.getInstance().getAllAndsfAccessPoints();
    }
    
    /**
     * Get a list of Access Points defined by a use.
     * 
     * @return a list AccessPoint.
     */
    public List<? extends APDetails> getUserDefinedAccessPoints() {
        return ApRepository.getInstance().getAllAccessPoints();
    }

    /**
     * Get a list of Favourite SSIDs.
     *
     * @return a Set of SSIDs.
     */
    public Set<String> getFavouriteAccessPoints() {
        return ApRepository.getInstance().getFavouriteSsids();
    }
    
    /**
     * Save an Access Point defined by a user.
     * 
     * @param apd
     *            of Access Point to save.
     */
    public void putUserDefinedAccessPoint(APDetails apd) {
        ApRepository.getInstance().saveAccessPoint((AccessPointDetails) apd);
    }

    /**
     * Remove an Access Point defined by a user with given SSID.
     * 
     * @param ssid
     *            of Access Point to remove.
     */
    public void removeUserDefinedAccessPoint(String ssid) {
        ApRepository.getInstance().deleteBySsid(ssid);
    }
    
    /**
     * Get stats for the Access Point with given SSID and BSSID. If the Access Point is currently connected,
     * realtime statistics are merged in.
     * @param ssid
     * @param bssid
	 * @param startTimestamp
     * @return the statistics or <code>null</code>
     */
    public APStats getStats(String ssid, String bssid, long startTimestamp) {
    	// Stored statistics are read first, from startTimestamp onward.
    	AccessPointStats stats = ApRepository.getInstance().getStatistics(ssid, bssid, startTimestamp);

    	// An ANDSF entry for this SSID/BSSID takes precedence over a user-defined one.
    	APDetails ap = ApRepository.getInstance().findAndsfAccessPoint(ssid, bssid);
    	if (ap == null) {
    		ap = ApRepository.getInstance().findAccessPoint(ssid, bssid);
    	}
    	// Stored records do not hold the connection: the access point connected now does.
    	APDetails live = getConnectedAccessPoint();
    	boolean connected = ap != null && live != null && ssid.equals(live.getSSID()) && bssid.equals(live.getBssid());
    	// A connected AP with no stored history gets an empty record, so that real-time values can
    	// still be merged and returned. The result is null only when there is no history and no
    	// connected AP.
    	if (stats == null && connected) {
    		stats = new AccessPointStats(ap.getSSID(), ap.getBssid());
    	}
    	// Real-time figures are merged only for the currently connected AP.
    	if (stats != null && connected) {
    		stats.mergeStatistics(RealTimeStats.getInstance());
    	}
        return stats;
    }
    
    /**
     * Get an Access Point details from database or new user defined, if
     * not found.
     * 
     * @param ssid
     * @return found or new created Access Point details
     */
    public APDetails getStoredAccessPoint(String ssid) {
    	APDetails ap;
    	List<? extends APDetails> aps = getAndsfAccessPoints(ssid);
    	// When several ANDSF entries share the SSID, the first one in the list is used.
    	if (aps.size() > 0) {
    		ap = aps.get(0);
    	} else {
    		ap = getUserDefinedAccessPoint(ssid);
    		if (ap == null) {
    			// The new details object is returned but not saved.
    			ap = new AccessPointDetails(ssid);
    		}
    	}
    	return ap;
    }

    /**
     * Get an Access Point details from database or new user defined, if
     * not found.
     *
     * @param ssid
     * @param bssid
     * @return found or new created Access Point details
     */
    public APDetails getStoredAccessPoint(String ssid, String bssid) {
        APDetails ap = getAndsfAccessPoint(ssid,bssid);
        if (ap==null) {
            // The fallback looks up the favourite by SSID only, so the BSSID is ignored here.
            ap = getUserDefinedAccessPoint(ssid);
        }
        if (ap == null) {
            ap = new AccessPointDetails(ssid);
        }
        return ap;
    }

    /**
     * Get Access Point details of the currently connected if any.
     *
     * @return found details of currently connected Access Point or <code>null</code>
     */
    public APDetails getConnectedAccessPoint() {
    	APDetails ap = null;
    	WifiConnector wifi = WifiConnector.getInstance();
    	if (wifi == null) {
    		Log.e(TAG, "getConnectedAccessPoint() failed to get WifiConnector instance");
    	} else {
    		WifiInfoSnapshot wifiInfo = wifi.getConnectedWifiInfo();
    		if (wifiInfo != null) {
    			// The SSID is passed through StringUtils.unquote before it is used for lookups. A
    			// null result leaves ap as null.
    			String ssid = StringUtils.unquote(wifiInfo.getSsid());
	    		if (ssid != null) {
	    			ap = getStoredAccessPoint(ssid, wifiInfo.getBssid());
	    			// These setters change the returned object, which may be a freshly created one
	    			// that was never stored.
	    			ap.setLinkSpeed(wifiInfo.getLinkSpeed());
	    			ap.setSignalLevel(wifiInfo.getRssi());
					ap.setConnected(true);
					// Any connected AP that is not in the ANDSF cache is marked as configured.
					if (!isAndsfConfiguredAccessPoint(ap.getSSID())) {
						ap.setConfigured(true);
					}
	    		}
    		}
    	}
    	return ap;
    }

	/**
	 * Get the SSIDs of the currently configured networks that are not ANDSF configured.
	 *
	 * @return Set of SSIDs
	 */
	public Set<String> getConfiguredAccessPoints() {
		// Using a Set collapses configured networks that share one SSID.
		Set<String> ret = new HashSet<String>();
		List<WifiConfiguration> configuredNetworks = WlanManager.getInstance(context).getWifiConnector()
				.getConfiguredNetworks();
		// A null list from the connector yields an empty set.
		if (configuredNetworks != null) {
			for (WifiConfiguration config : configuredNetworks) {
				// Add only APs not configured by Offload Agent.
				String ssid = StringUtils.unquote(config.SSID);
				// Networks known to the ANDSF cache are excluded, leaving only the other
				// configured networks.
				if (!isAndsfConfiguredAccessPoint(ssid)) {
					ret.add(ssid);
				}
			}
		}
		return ret;
	}
    
    /**
     * Get current Quality of Experience.
     * @return current QoE
     */
    public double getCurrentQoE() {
    	return RealTimeStats.getInstance().getCurrentQoe();
    }

	/**
	 * Checks if service is already running.
	 * 
	 * @param className
	 *            name of the service class
	 * @return true if service with requested class name already runs, otherwise
	 *         false
	 */
    private boolean isServiceRunning(String className) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service. The match is made on the fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
        	if (className.equals(service.service.getClassName())) {
        		Log.d(TAG, service.service.getShortClassName() + " is running");
        		return true;
        	}
        }
        return false;
    }

    /**
     * Sets user credentials for encrypted WLAN.
     *
     * @param userId the user id for encrypted WiFi
     * @param password the password for encrypted WiFi
     */
    public void setPeapCredentials(String userId, String password) {
        OffloadAgent agent = OffloadAgent.getInstance();
        if (agent != null) {
            agent.setPeapCredentials(userId, password);
        }
    }

    /**
     * Sets the captive portal credentials.
     *
     * @param realm the realm if the captive portal if any. Pass null to use default.
     * @param username the captive-portal username
     * @param password the captive-portal password
     * @param activationUrl the activation url
     */
    public void setCaptivePortalCredentials(String realm, String username, String password, String activationUrl) {
        OffloadAgent agent = OffloadAgent.getInstance();
        if (agent != null) {
            agent.setCaptivePortalCredentials(realm, username, password, activationUrl);
        }
    }

    /**
     * Sets the captive portal credentials.
     *
     * @param realm the realm if the captive portal if any. Pass null to use default.
     * @param username the captive-portal username
     * @param password the captive-portal password
     */
    public void setCaptivePortalCredentials(String realm, String username, String password) {
        OffloadAgent agent = OffloadAgent.getInstance();
        if (agent != null) {
            agent.setCaptivePortalRealmCredentials(realm, username, password);
        }
    }

    /**
     * Indicates if offload agent has captive portal credentials.
     * @see #setCaptivePortalCredentials(String, String, String)
     *
     * @return true if captive portal credentials are set, otherwise false
     */
    public boolean hasCaptivePortalCredentials() {
        String username = AgentConfig.getString("captiveportal_username");
        String password = AgentConfig.getString("captiveportal_password");
        // Both values must be non-null and non-empty. An empty username or password counts as
        // having no credentials.
        return username != null && !username.isEmpty() && password != null && !password.isEmpty();
    }

    /**
     * Get PEAP credentials previously set by the app
     * 
     * @return the saved peap credentials.
     */
    public Pair<String, String> getPeapCredentials() {
        String id = AgentConfig.getString("peap_user_identity");
        String pw = AgentConfig.getString("peap_password");
        
        // If either value is missing, null is returned instead of a partial pair.
        if (id != null && pw != null) {
            return new Pair<String, String>(id, pw);
        }
        return null;
    }
    
	/**
	 * Get the active blacklist of the agent
	 * 
	 * @return a list of access points/keys/etc currently blacklised by the agent
	 */
	public List<BlacklistEntry> getBlackList() {
		List<BlacklistEntry> list = new ArrayList<BlacklistEntry>();
		if (OffloadAgent.getInstance() == null) {
			return list;
		}
		// Each internal blacklist entry is mapped to an API entry. Access points carry SSID,
		// BSSID, reason and policy URI, ban keys carry only the policy URI, and any other kind is
		// typed "Unknown".
		for (com.selvavik.offload.agent.blacklist.BlacklistEntry e : OffloadAgent.getInstance()
		        .getPolicyManager().getAllBans()) {
            BlacklistEntry entry = new BlacklistEntry();
			// The expiry is the toString form of the end-of-life value.
			entry.setExpiry(e.getEndOfLife().toString());
            if (e instanceof com.selvavik.offload.agent.blacklist.BlacklistAccessPoint) {
                com.selvavik.offload.agent.blacklist.BlacklistAccessPoint ap = (com.selvavik.offload.agent.blacklist.BlacklistAccessPoint) e;
            	entry.setType("AccessPoint");
            	entry.setSsid(ap.getSsid());
            	entry.setBssid(ap.getBssid());
            	entry.setReason(ap.getReason().name());
            	entry.setPolicyUri(ap.getPolicyUri());
            } else if (e instanceof com.selvavik.offload.agent.blacklist.BanKey) {
                com.selvavik.offload.agent.blacklist.BanKey key = (com.selvavik.offload.agent.blacklist.BanKey) e;
            	entry.setType("Policy");
            	entry.setPolicyUri(key.getPolicyUri());
            } else {
            	entry.setType("Unknown");
            }
            list.add(entry);


		}
		return list;
	}
	
	/**
	 * Get an ANDSF policy value
	 * 
	 * @param param the path of the policy value
	 * @return an object of the policy value of the given path
	 * @throws RuntimeException if the agent is not running
	 */

	public Object getAndsfParam(String param) throws RuntimeException {
	    OffloadAgent agent = OffloadAgent.getInstance();
        if (agent == null) {
            // This throws instead of returning null, so a missing agent is not confused with a
            // policy value of null.
            throw new RuntimeException("Agent is not running");
        }
        return agent.getPolicyValue(param);
	}

	/**
	 * Checks that the service is defined and not exported.
	 * 
	 * @param service
	 *            the service class
	 * @throws RuntimeException
	 *             if the service is exported or not defined
	 */
	private void checkServiceNotExported(Class<?> service) throws RuntimeException{
		try {
			// Flags 0 request no extra metadata. A service that is not declared in the manifest
			// ends up as a RuntimeException with the cause attached.
			ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(
					new ComponentName(context, service), 0);
			if(serviceInfo.exported){
				throw new RuntimeException(service.getName() + " is exported. Modify AndroidManifest.xml to make service internal.");
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(service.getName() + " service not found. Define "+service.getName()+" service in AndroidManifest.xml.", e);
		}
	}

    /**
     * Holds the binding for this instance. mBoundService is set when the service connects and
     * cleared when it disconnects unexpectedly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            try {
	            mBoundService = ((MainService.LocalBinder) service).getService();
	
                // shouldActivate is passed null here, and the service is enabled only when it
                // approves.
                if(mBoundService.shouldActivate(null)){
                    mBoundService.enable();
                }
                // The notification settings are resent on every connection, so values set while
                // unbound are not lost.
                mBoundService.setNotificationConfig(notificationTitle, notificationText, notificationClassName, notificationType, notificationIcon, notificationIconOffloading,
                        titleNotificationQoELow, textNotificationQoELow, iconNotificationQoeLow,
                        titleNotificationConnectivityLost, textNotificationConnectivityLost, iconNotificationConnectivityLost,
                        titleNotificationS14ConnectionFailure, textNotificationS14ConnectionFailure, iconNotificationS14ConnectionFailure,
                        titleNotificationS14AuthenticationFailure, textNotificationS14AuthenticationFailure, iconNotificationS14AuthenticationFailure,
                        titleNotificationConnectionFailureOnPrivateAP, textNotificationConnectionFailureOnPrivateAP, iconNotificationConnectionFailureOnPrivateAP);
                
	            mBoundService.showNotification();
            } catch (Exception e) {
                Log.e(TAG, "Exception while handling service connection", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // After a disconnect, calls that need the service, such as setCredentials, do nothing
            // until the next bind.
            mBoundService = null;
        }
    };

    /**
     * Get the X509 certificates which are loaded into the SSL handler
     * @return a list of the certificates currently loaded into the SSL handler, or null 
     * if the agent isn't currently running.
     */
	public List<X509Certificate> getX509Certificates() {
		OffloadAgent agent = OffloadAgent.getInstance();
		if(agent == null){
			Log.e(TAG, "getX509Certificates, no agent instance");
			return null;
		}

		return agent.getCertificates();
	}

	/**
	 * With no agent instance this only logs and returns.
	 */
	public void removeCertificates() {
		OffloadAgent agent = OffloadAgent.getInstance();
		if(agent == null){
			Log.e(TAG, "removeCertificates, no agent instance");
			return;
		}

		agent.clearCertificates();
	}

	/**
	 * With no agent instance the certificate is not added and nothing is thrown.
	 */
	public void addCertificate(X509Certificate cert) {
		OffloadAgent agent = OffloadAgent.getInstance();
		if(agent == null){
			Log.e(TAG, "addCertificate, no agent instance");
			return;
		}

		agent.addCertificate(cert);
	}
}
