/*
 * Drives the Android Wi-Fi stack through a WifiManagerApi to join an observed access point, and
 * reports the outcome as a ConnectionResult. Two broadcast receivers, registered in the
 * constructor, feed state changes into shared fields. Supplicant changes go into a
 * WifiStateTracker plus the last transition result. Network changes go into networkInfo. The
 * blocking wait methods poll these fields under the tracker's monitor or networkLock, waking on
 * notifyAll or once a second. connectTo runs the sequence: disconnect, wait for the supplicant to
 * settle, add or find a configuration, enable it, wait for supplicant COMPLETED, then wait for
 * network connectivity and clean up old configurations.
 */
package com.selvavik.offload.agent.network.wlan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.util.Log;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.WifiPowerManager;
import com.selvavik.offload.agent.cache.AccessPointCache;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.network.wlan.emulator.WifiManagerApi;
import com.selvavik.offload.agent.network.wlan.observer.WifiObserver;
import com.selvavik.offload.agent.policy.Policy.ConnectionResult;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.offload.api.Offload;
import com.selvavik.util.AgentLog;

import java.util.Iterator;
import java.util.List;

import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.ALREADY_CONNECTED;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.CONNECTED;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.FAILED;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.FAILED_AUTH;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.FAILED_CONFIGURATION;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.FAILED_L2_TIMEOUT;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.FAILED_NOT_AVAILABLE;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.FAILED_NO_CONNECTION;
import static com.selvavik.offload.agent.policy.Policy.ConnectionResult.FAILED_NO_INTERFACE;

/**
 * Responsible for connecting to a wireless network
 * 
 */
public class WifiConnector {

	private static final String TAG = WifiConnector.class.getName();

	/**
	 * Single shared instance: set once by createInstance, returned by getInstance, and null until
	 * then.
	 */
	private static WifiConnector instance;
	/**
	 * Set by addToConfiguredNetworks when the stored configuration for a BSSID-restricted point
	 * lost the requested BSSID, and cleared when it kept it. While set, connectTo checks the
	 * joined BSSID afterwards and forgetAccessPoint matches on SSID alone.
	 */
	public boolean bssidModeNotSupported=false;
	/**
	 * SSID of the last point connectTo tried or found already connected;
	 * isConnectedToUserRequestedNetwork compares the live SSID against it.
	 */
	private String lastSsid;

	public boolean skipBssidModeBlacklist=true;

	/**
	 * Factory method to create instance of class
	 */
	public static WifiConnector createInstance(Context context, WifiPowerManager offloadAgent,
												   WifiManagerApi wifiInterface) {
		// Only the first call builds the connector. Later calls return it and ignore their
		// arguments, so the receivers are registered only once.
		if(instance == null) {
			Log.d(TAG, "Creating instance of " + WifiConnector.class);
			instance = new WifiConnector(context, offloadAgent, wifiInterface);
		}
		return instance;
	}
	
	/**
	 * Returns a static instance of this class or null if one has not been created.
	 */
	public static WifiConnector getInstance() {
		return instance;
	}
	
	
	/**
	 * Field initializers for the filters, receivers and tracker run before this body, so the
	 * filters already exist when actions are added here. Each receiver listens to the platform
	 * action and one more action string. Registering starts updates at once, so supplicantTracker
	 * and networkInfo may change from here on. networkLock must be non-null because it serves as a
	 * monitor.
	 */
	private WifiConnector(Context context, WifiPowerManager offloadAgent, WifiManagerApi wifiInterface){
		supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		supplicantFilter.addAction("com.selvavik.emulator.wifi.supplicant.STATE_CHANGE");
		networkLock = true;
		this.wifiInterface = wifiInterface;
		this.offloadAgent = offloadAgent;
		context.registerReceiver(supplicantReceiver, supplicantFilter);

		wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiStateFilter.addAction("com.selvavik.emulator.wifi.STATE_CHANGE");
		context.registerReceiver(wifiStateReceiver, wifiStateFilter);

		// The lock is created but not held; acquireWifiLock and releaseWifiLock control it.
		wifiLock = this.wifiInterface.createWifiLock(WifiConnector.class.getName());
		currentAccessPoint = null;
	}
	
	
	/**
	 * Connects to the supplied access point, marking the agent as connecting
	 * while the attempt runs.
	 */
	public ConnectionResult connect(ObservedAccessPoint accessPoint) {
		ConnectionResult result = null;
		OffloadAgent agent = OffloadAgent.getInstance();
		Offload.Status originalStatus = null;

		// The agent status is switched to CONNECTING only for the length of connectTo, then set
		// back to the saved value. With no agent, the attempt runs without any status change.
		if(agent != null){
			originalStatus = agent.getStatus();			
			agent.setStatus(Offload.Status.CONNECTING);			
		}
		
		// isUserProvided is false, so a fresh configuration is added for the point and removed
		// again if the attempt fails.
		result = connectTo(accessPoint, false);

		if(agent != null){
			agent.setStatus(originalStatus);
		}
		return result;	
	}
	
	/**
	 * Attempts to connect to the supplied connection by anyway possible
	 */
	public ConnectionResult connectTo(final ObservedAccessPoint ap, boolean isUserProvided) {
		Log.d(TAG,"connectTo(wifiAccessPoint=["+ap+"], isUserDefined=["+isUserProvided+"])");
		ConnectionResult result = FAILED_NOT_AVAILABLE;

		if (ap == null) {
			String message = "Cannot connect to null wifi access point.";
			Log.e(TAG, message);
			throw new IllegalArgumentException(message);
		}
		if (ap.ssid == null) {
			String message = "Cannot connect to wifi access point with null ssid.";
			Log.e(TAG, message);
			throw new IllegalArgumentException(message);
		}

		// Only a disabled interface ends the attempt here, before any configuration is touched;
		// enabling or unknown states carry on.
		int wifiInterfaceState = wifiInterface.getWifiState();
		if (wifiInterfaceState == WifiManager.WIFI_STATE_DISABLED) {
			Log.d(TAG,"connectTo("+ap+"), failed because the WiFi interface is down");
			currentAccessPoint = null;
			return FAILED_NO_INTERFACE;
		}

		// Clearing the recorded BSSID means that connectedBssid, checked after a successful
		// connection, can only hold a value from a CONNECTED broadcast received during this
		// attempt.
		setConnectedBssid("");
		String ssid = ap.getSSID();
		String bssid = ap.getBSSID();
		boolean isPrivateConnection = true;
		String currentSsid = null;
		String currentBssid = null;
	
		// info is null unless the network state is CONNECTED, so a connecting or disconnected
		// interface always falls through to the full connection path.
		WifiInfoSnapshot info = getConnectedWifiInfo();

		// Check to see if we are already connected.
		if (info != null && info.getSsid() != null) {
			// The platform may report the SSID in quotes; unquoting lets it compare equal to the
			// access point's plain SSID.
			currentSsid = StringUtils.unquote(info.getSsid());
			currentBssid = info.getBssid();
			if (currentSsid != null && currentSsid.equals(ssid)) {
				// With no BSSID requested, a matching SSID alone counts as connected. For example,
				// ssid Cafe with bssid "" returns ALREADY_CONNECTED whichever radio of Cafe is in
				// use.
				if (bssid == null || bssid.length() <= 0) {
					Log.d(TAG,"We are already connected to wifi accesss point [" + ap
							+ "]. Checked by ssid only since only ssid specified.");
					lastSsid = currentSsid;
					currentAccessPoint = ap;
					return ALREADY_CONNECTED;
				} else if (bssid.equals(currentBssid)) {
					Log.d(TAG,"We are already connected to wifi accesss point [" + ap
							+ "]. Checked by ssid and bssid.");
					lastSsid = currentSsid;
					currentAccessPoint = ap;
					return ALREADY_CONNECTED;
				} else { 
					// Same SSID on a different BSSID: the current network's favourite status
					// decides later whether its configuration may be forgotten once the new BSSID
					// is joined.
					Log.d(TAG,"We are connected to accesss point with ssid [" + currentSsid
							+ "] but a different bssid than specified.");
					// The old bssid config is only forgotten later if it wasn't user entered.
					isPrivateConnection = isConnectedToFavouriteNetwork();
				}			
			} else {
				Log.d(TAG,"We are not connected to an wifi accesss point with specified ssid [" + ssid + "], connectedWifiInfo " + info);
			}
		}

		// Ensure this access point has been observed
		if (findAccessPoint(WifiObserver.getInstance().getObservedAccessPoints(), ssid, bssid) != null) {
			// Only points in WifiObserver's observed list are tried. A requested BSSID must match
			// too, but an empty one matches any entry with the same SSID.
			Log.d(TAG,"Observed access point [" + ap + "], proceeding to attempt to connect.");			
			// Disconnecting first means the supplicant states that follow belong to this attempt.
			prepareWifi();
			// Waits up to 60 seconds for the supplicant to leave the transitional states after the
			// disconnect. The boolean result is not used, so a timeout still carries on.
			waitForSupplicantStateNot(WifiState.TRANSITIONAL_STATES, 60);
			
			// Add network config (prepare android to connect to the correct AP from supplied config).
			int netId = -1;
			// A user-provided point reuses the device's existing configuration, found by SSID.
			// Otherwise any same-SSID configurations are replaced by a fresh one built from the
			// point.
			if (isUserProvided) {
				netId = findConfiguredNetwork(ap);
			} else {
				netId = addToConfiguredNetworks(ap);
			}
			// Either helper gives -1 when no configuration could be found or added.
			if (netId == -1) { 
				Log.e(TAG,"Error encountered while adding [" + ap + "] to android wifi configuration list.");
				currentAccessPoint = null;
				return FAILED_CONFIGURATION;
			}
			Log.d(TAG,"Added wifi access point [" + ap + "] to android configured networks");
			
			// Clear previous network state
			setNetworkInfo(null);
			resetTransition();
			boolean connectResult = false;
			
			// Enable and start the android process of associating with the AP
			if(ap.isBssidRestricted()){
				// Enable without disabling the others, then reconnect explicitly
				connectResult = wifiInterface.enableNetwork(netId, false);
				// For BSSID-restricted points, enableNetwork with false leaves the other networks
				// enabled, so reconnect is needed to start association; both calls must succeed.
				if(connectResult) {
					connectResult = wifiInterface.reconnect();
				}
			} else {
				// Passing true disables the other configured networks so the platform associates
				// with this one.
				connectResult =  wifiInterface.enableNetwork(netId, true);
			}

			if (connectResult) { // Pass connection to android for processing
				Log.d(TAG,"Enabled wifi access point [" + ap + "]");
				// FAILED is the default if the waits below produce nothing else.
				result = FAILED; 
				
				// Brute force configuration of WiFi for bssid restricted access points
				if(ap.isBssidRestricted()){
					// Allows up to 20 seconds for the supplicant to leave INACTIVE, DISCONNECTED
					// or SCANNING. Staying there means association never began, so the network is
					// enabled again with the others disabled.
					if(!waitForInitialSupplicantState(20)) {
						// We failed so attempt the brute force method of WiFi config
						// (connectResult will become false if and only if this fails)
						connectResult = wifiInterface.enableNetwork(netId, true);
						if(connectResult) {
							Log.d(TAG,"Brute force enable suceeded for wifi access point ["+ ap +"] ");
						} else {
							Log.e(TAG,"Error encountered while enabling configuration (brute force attempt) for wifi access point [" + ap + "].");
							if(!isUserProvided){
								Log.d(TAG,"Removing previously added (non-user-defined) wifi configuration.");
								// Only a configuration this attempt added is removed; a user's
								// configuration stays in place.
								wifiInterface.removeNetwork(netId);
							}
							currentAccessPoint = null;						
							return FAILED;
						}
					}
					
					// Waits up to 60 seconds for COMPLETED or an error transition.
					result = waitForConnected(60);
					
					// An authentication error on a BSSID-restricted point gets a second 60-second
					// wait. The transition is reset first so the old error does not end that wait
					// at once. A retry that only times out keeps FAILED_AUTH: FAILED_AUTH then
					// FAILED_L2_TIMEOUT returns FAILED_AUTH, while FAILED_AUTH then CONNECTED
					// returns CONNECTED.
					if ( (result.equals(FAILED_AUTH))) {
						Log.d(TAG, "Got a possible invalid auth error. Waiting for android to attempt to complete with the correct bssid.");
						resetTransition();

						ConnectionResult retryResult = waitForConnected(60);
						if (!FAILED_L2_TIMEOUT.equals(retryResult)) {
							result = retryResult;
						}

					}
					
				} else {
					result = waitForConnected(60);
				} 
										
				// Connection to wifi access point Successful.
				if(CONNECTED.equals(result)){
					Log.d(TAG,"Successfully completed connection to wifi access point [" + ap + "]");
					// Supplicant COMPLETED covers association only. This waits up to 60 seconds
					// for the network broadcast to report connected, stopping early on
					// DISCONNECTED.
					if (waitForNetworkConnected(60)){
						Log.d(TAG,"Sucessfully connected to the network [" + networkInfo + "] using wifi access point [" + ap + "]");
						Log.d(TAG,"Now remove previous connected network for configuration (ssid: " + currentSsid+ " private? " + isPrivateConnection + ")");

						// Additional support for debugging bssidModeNotSupported.
						if (ap.isBssidRestricted() && bssidModeNotSupported) {
							if (ap.getBSSID().equals(connectedBssid)) {
								Log.d(TAG,
										"BSSIDModeNotsupported. DesiredBSSID[" + ap.getBSSID() +
										"] match connected [" + connectedBssid + "]");
							} else {
								Log.e(TAG,
										"BSSIDModeNotsupported. DesiredBSSID[" + ap.getBSSID() +
										"] don't match connected[" + connectedBssid + "]");
								result = ConnectionResult.FAILED_WRONG_BSSID;
							}
						}

						// The earlier configuration is forgotten only when a network was connected
						// before and was not a favourite. isPrivateConnection becomes false only
						// in the same-SSID, different-BSSID case above.
						if (currentSsid != null && !isPrivateConnection) {
							ObservedAccessPoint old = new ObservedAccessPoint();
							old.ssid = currentSsid;
							if(old.ssid.equals(ap.ssid)){
								// Same ssid: only forget the old config when the bssid changed.
								if ((ap.isBssidRestricted()) && (!currentBssid.equals(bssid))){
									old.bssid = currentBssid;
									forgetAccessPoint(old);
								}
							} else {
								// A different ssid was connected before, so the old AP is leftover and is removed.
								forgetAccessPoint(old);
							}
						}
					} else {
						// Association succeeded but the network never reported connected. A
						// configuration added by this attempt is disabled and then removed.
						Log.d(TAG,"Could not connect to the network using wifi access point [" + ap + "]");
						result = FAILED_NO_CONNECTION;
						if(!isUserProvided) {
							Log.d(TAG,"Removing previously added (non-user-defined) wifi configuration.");
							wifiInterface.disableNetwork(netId);
							wifiInterface.removeNetwork(netId);
						}
					}
				} else {
					// Any supplicant error or timeout lands here. The added configuration is
					// removed, but the result from the wait is returned unchanged.
					Log.d(TAG,"Did not successfully connected to wifi access point [" + ap + "].");
					if (!isUserProvided) {
						Log.d(TAG,"Removing previously added (non-user-defined) wifi configuration.");
						wifiInterface.removeNetwork(netId);
					}
				}
				
				// Record the access point according to the final result of the attempt.
				switch (result) {
				case FAILED_AUTH:
					currentAccessPoint = null;
					break;
				case FAILED_NO_CONNECTION:
					currentAccessPoint = null;
					break;
				default:
					currentAccessPoint = ap;
				}	
				
				// Set on every attempt that reached enabling, success or not, so
				// isConnectedToUserRequestedNetwork compares against the latest target.
				lastSsid = ap.getSSID();
				
				// Update the agent's last update time
				OffloadAgent agent = OffloadAgent.getInstance();
				if(agent!=null)agent.updateLastUpdate();
			
			} else {
				// Reached when enableNetwork or the follow-up reconnect returned false.
				Log.e(TAG,"Error encountered while enabling configuration for wifi access point [" + ap + "].");
				if (!isUserProvided) {
					Log.d(TAG,"Removing previously added (non-user-defined) wifi configuration.");
					wifiInterface.removeNetwork(netId);
				}
				currentAccessPoint = null;
				result =  FAILED;
			}
		}else {
			Log.d(TAG,"Did not observe access point [" + ap + "], cannot proceed with connection attempt.");
			currentAccessPoint = null;
			result =  FAILED_NOT_AVAILABLE;
		}

		return result;
	}
	
	/**
	 * returns true if the application is currently connected to a user requested Wifi hotspot
	 */
	public boolean isConnectedToUserRequestedNetwork() {
		
		// True only while connected or connecting to an SSID different from lastSsid, meaning the
		// device is on some other network after connectTo. With lastSsid null or no connection
		// info, the result is false. Example: lastSsid Hotspot with a live quoted Home unquotes to
		// Home, differs, so true.
		boolean result = false;
		WifiInfoSnapshot info = wifiInterface.getConnectionInfo();
		NetworkInfo.State state = wifiInterface.getNetworkState();
		
		if(state.equals(State.CONNECTED) || state.equals(State.CONNECTING)){
			if(lastSsid != null && info != null){
				if (!lastSsid.equals(StringUtils.unquote(info.getSsid()))   ) {
					result = true;
					AgentLog.debug("WifiConnector::isConnectedToUserRequestedNetwork, Currently connected to : '"+info.getSsid()+"' after user intervention");
				}
			}
			else{
				AgentLog.debug("WifiConnector::isConnectedToUserRequestedNetwork, returning false because lastSSID="+lastSsid+" and info="+info);
			}
		}
		else{			
			AgentLog.debug("WifiConnector::isConnectedToUserRequestedNetwork, returning false because state is "+state);
		}

		return result;
	}
	
	/**
	 * Removes each configured network whose unquoted SSID equals the point's. For a
	 * BSSID-restricted point, the configured BSSID must also match, unless BSSID mode is
	 * unsupported. The result starts true and is ANDed after each removal, so every match is still
	 * removed after a failure. It is true when nothing matched or all removals worked, and false
	 * for null, empty SSID or no list.
	 */
	public boolean forgetAccessPoint(ObservedAccessPoint ap) {
		Log.d(TAG,"forgetThis(ap=" + ap + ")");
		boolean result = false;
		if (ap != null && ap.ssid != null && !ap.ssid.isEmpty()) {
			List<WifiConfiguration> configured = wifiInterface.getConfiguredNetworks();
			
			if (configured != null) {
				String ssid = StringUtils.unquote(ap.ssid);
				result = true;
				for (WifiConfiguration config : configured) {
					if ((StringUtils.unquote(config.SSID).equals(ssid)) &&
							((!ap.isBssidRestricted()) ||
							(bssidModeNotSupported) || (ap.bssid.equals(config.BSSID)))) {
						Log.d(TAG,"Found wifi configuration ["+config+"] " +
								"that matches ssid [" + ssid +"]. Forgetting this " +
								"configuration which has network id [" + config.networkId + "].");

						result = wifiInterface.removeNetwork(config.networkId) && result;
					}
				}
			}		
		} else {
			Log.d(TAG,"Cannot forget an empty or null config");
		}
		return result;
	}
	
	public boolean forgetSsid(String ssid) {
		// Builds a bare point carrying only the SSID and hands it to forgetAccessPoint.
		ObservedAccessPoint ap = new ObservedAccessPoint();
		ap.ssid = ssid;
		return forgetAccessPoint(ap);
	}
	
	/**
	 * Prepares wifi for connection by disconnecting from any current access point.
	 */
	public void prepareWifi(){
		wifiInterface.disconnect();
	}
	
	/**
	 * Starts a wifi scan.
	 */
	public void releaseWifi(){
		wifiInterface.startScan();
	}
	
	/**
	 * Ensures wifi is enabled and if not enables it
	 */
	public boolean ensureWifiEnabled(){
		// Returns true at once if Wi-Fi is on. Otherwise, only when wifi_enforcement is true, it
		// asks the agent to enable Wi-Fi and polls every 50 ms for WIFI_STATE_ENABLED. It gives up
		// with false after 20 seconds, about 400 polls, or on interrupt. With enforcement off it
		// returns false without trying.
		boolean result = true;
		if (!wifiInterface.isWifiEnabled()) {
			if (AgentConfig.getBoolean("wifi_enforcement")) {
				offloadAgent.enableWifi();
				// Waits at most 20 seconds, like the initial supplicant state; an interrupt ends the wait.
				long timeoutTime = System.currentTimeMillis() + 20 * 1000;
				while (wifiInterface.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
					try {
						if (System.currentTimeMillis() >= timeoutTime) {
							result = false;
							break;
						}
						Thread.sleep(50);
					} catch(InterruptedException ie) {
						// Restoring the interrupt flag lets callers further up still see the
						// interruption.
						Thread.currentThread().interrupt();
						result = false;
						break;
					}
				}
			} else {
				// Return False (not enabled), but not a failure.
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns true if WiFi enabled or enforcing WiFi on.
	 */
	public boolean isWifiEnabled() {
		// With enforcement configured, a radio that is off still counts as enabled here;
		// ensureWifiEnabled is what actually switches it on.
		boolean wifiEnabled = wifiInterface.isWifiEnabled();
		if (wifiEnabled == false) {
			wifiEnabled = AgentConfig.getBoolean("wifi_enforcement");
		}
		return wifiEnabled;
	}

	/**
	 * Returns WifiInfo object or null if not connected to a wireless access point.
	 */
	public WifiInfoSnapshot getConnectedWifiInfo(){
		WifiInfoSnapshot result = null;
		
		if(wifiInterface != null){
			// Connection info is read only in the CONNECTED network state; CONNECTING and every
			// other state give null.
			if(wifiInterface.getNetworkState().equals(State.CONNECTED)){
				result = wifiInterface.getConnectionInfo();
			}		
		}
		
		return result;		
	}
	
	/**
	 * This is a convenience method only - to quickly access the state without returning a wrapped object.
	 */
	public State getNetworkState() {
		if (wifiInterface == null) {
			return State.UNKNOWN;
		} else {
			return wifiInterface.getNetworkState();
		}
	}
	
	/**
	 * Returns current state of the WiFi network interface or WifiManager.WIFI_STATE_UNKNOWN
	 * 
	 * see WifiManager.getWifiState for possible return values.
	 * 
	 * @return The current state (see description)
	 */
	public int getInterfaceState(){
		if(wifiInterface == null){
			return WifiManager.WIFI_STATE_UNKNOWN;
		}else{
			return wifiInterface.getWifiState();
		}
	}
	
	/**
	 * Returns the configured networks, or null if the wifiInterface cannot be accessed.
	 */
	public List<WifiConfiguration> getConfiguredNetworks(){
		if(wifiInterface == null){
			return null;
		}else{
			return wifiInterface.getConfiguredNetworks();
		}
	}
	
	
	/**
	 * Return connected bssid. Returns "" or null if it not connected or bssid was not set 
	 */
	public String getConnectedBssid(){
		return this.connectedBssid;
	}
	
	public void setConnectedBssid(String bssid) {
		this.connectedBssid = bssid;	
	}
	
	/**
	 * Synchronized with releaseWifiLock so the held check and the release never interleave with an
	 * acquire.
	 */
	public synchronized void acquireWifiLock() {
		if (wifiLock == null){
			AgentLog.debug("WifiConnector::acquireWifiWakeLock failed to get a WifiLock");
		} else {
			wifiLock.acquire();
		}
	}
	
	public synchronized void releaseWifiLock() {
		if (wifiLock != null) {
			// Checking isHeld first avoids releasing a lock that was never acquired.
			if (wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}
	
	/**
	 * Returns true if wifiConfig with the supplied ssid is a favourite
	 * (i.e. is an AP that was set by the user)
	 * 
	 * returns false if it is not a favourite or wifiConfig's
	 * ssid value is null or not found 
	 * 
	 * @param ssid
	 */	
	public boolean isFavouriteSsid(String ssid) {

		Log.d(TAG, "Checking if ssid [" + ssid + "] is a favourite (user entered) AP.");
		if (ssid == null) {
			Log.w(TAG, "A null ssid value was supplied. It is not a favourite.");
			return false;
		}
		// An SSID known to AccessPointCache came from ANDSF and is never a favourite. A missing
		// cache or configuration list also gives false rather than an error.
		AccessPointCache cache = AccessPointCache.getInstance();
		if (cache == null) {
			Log.e(TAG,"Failed to get AndsfAccessPointCache instance" +
					" so cannot test if the ssid ["+ssid+"] is favourite. " +
					"Assuming it is NOT a favourite.");
			return false;
		} else if (cache.hasAccessPoint(ssid)) {	
			Log.d(TAG,"The ssid ["+ssid+"] is in our cache of ANDSF APs so it " +
					"is NOT a favourite.");
			return false;
		}
		
		List<WifiConfiguration> configs = getConfiguredNetworks();
		
		if(configs == null){
			Log.e(TAG,"Failed to get the list of configured APs so cannot " +
					"test if the ssid ["+ssid+"] is favourite. Assuming it is " +
					"NOT a favourite.");
			return false;
		}
		
		for(WifiConfiguration wifiConfig : configs){
			// Both sides are unquoted so quoted and plain forms of one SSID compare equal. The
			// first matching configuration decides the answer.
			if((StringUtils.unquote(ssid)).equals(StringUtils.unquote(wifiConfig.SSID))){
				Log.d(TAG,"We have found ssid [" + ssid + "] in the android list" +
						" of configured wifi access points. Checking to see if " +
						"this is an ANDSF supplied configuration.");
				// An entry put in by ANDSF is in the access point cache.
				if (AccessPointCache.getInstance().hasAccessPoint(ssid)) {
					Log.d(TAG,"The ssid ["+ssid+"] is an ANDSF supplied " +
					"configuration and so is NOT a favourite.");
					return false;
				} else {
					Log.d(TAG,"The ssid ["+ssid+"] is not an ANDSF supplied " +
					"configuration and so IS a favourite.");
					return true;
				}
			}
		}
		Log.d(TAG,"The ssid [" + ssid + "] is NOT a favourite (user entered) AP.");

		return false;
	}

	public boolean isConnectedToFavouriteNetwork() {
		WifiInfoSnapshot wifiInfo = getConnectedWifiInfo();
		//only return TRUE if connected
		if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
		    return isFavouriteSsid(StringUtils.unquote(wifiInfo.getSsid()));
		}
		return false;
	}

	/**
	 * Returns the first observed entry whose SSID is exactly equal, case-sensitive and without
	 * unquoting, and whose BSSID matches. A null or empty bssid matches any entry.
	 */
	private  ObservedAccessPoint findAccessPoint(List<ObservedAccessPoint> accessPoints, String ssid,
			String bssid) {
		for (ObservedAccessPoint accessPoint : accessPoints) {
			if (accessPoint.getSSID().equals(ssid)) {
				if (bssid == null || bssid.length() <= 0 || bssid.equals(accessPoint.getBSSID())) {
					return accessPoint;
				}
			}
		}
		return null;
	}

	/**
	 * Adds a new Wireless Configuration to the android system with the supplied
	 * wifiAccessPoint
	 * 
	 */
	private int addToConfiguredNetworks(ObservedAccessPoint wifiAccessPoint) {
		
		// Returns the id from addNetwork, or -1 when the point, its SSID or its configuration is
		// missing or the add fails.
		int result = -1;

		Log.d(TAG,"attempting to add wifi access point [" + wifiAccessPoint + "] to android configured networks");
		
		if (wifiAccessPoint == null) {
			Log.e(TAG,"addAccessPointToConfiguredNetwork WifiAccessPoint is null");
		} else {
			String ssid = StringUtils.unquote(wifiAccessPoint.getSSID());
			
			if(ssid == null || ssid.length() <  1){
				Log.e(TAG,"Cannot add WifiAccessPoint [" + wifiAccessPoint + "] because is its ssid is null or zero length.");
			}else{
				
				final WifiConfiguration wifiConfig = wifiAccessPoint.getWifiConfiguration();
				
				if(wifiConfig == null){
					Log.e(TAG,"Could not get wifi configuration for wifi access point [" + wifiAccessPoint + "]");
				}else {
					// Check to see if the wifi interface already has a configuration with the same SSID and if so remove it.
					Iterator<WifiConfiguration> networks = wifiInterface.getConfiguredNetworks().iterator();
	
					// Each existing configuration with the same unquoted SSID is removed first, so
					// the new one is the only entry for this SSID; removal results are not
					// checked.
					while (networks.hasNext()) {
						final WifiConfiguration current = networks.next();		
	
						if(ssid.equals(StringUtils.unquote(current.SSID))){
							final int currentId = current.networkId;	
							wifiInterface.removeNetwork(currentId);
						}
					}
	
					Log.d(TAG, wifiConfig.toString());
					
					result = wifiInterface.addNetwork(wifiConfig);
					
					// Now do a brief check to see if this is a MAC restricted device
					// and remember the results
					if(wifiAccessPoint.isBssidRestricted()){
						// For a BSSID-restricted point, the stored copy is read back to see
						// whether the platform kept the BSSID. A null or different BSSID sets
						// bssidModeNotSupported, while a match clears it and returns. If the new
						// id is not listed, the flag keeps its old value.
						final List<WifiConfiguration> configured = wifiInterface.getConfiguredNetworks();
						final Iterator<WifiConfiguration> iterator = configured.iterator();
	
						while (iterator.hasNext()) {
							final WifiConfiguration current = iterator.next();		
		
							if(current.networkId == result) {
								if(current.BSSID == null || !current.BSSID.equals(wifiAccessPoint.bssid)) {
									Log.e(TAG, "Set BSSIDModeNotsupported for ["+wifiAccessPoint.toString()+"]");
									bssidModeNotSupported = true;
								} else {
									bssidModeNotSupported = false;
									return result;
								}
							}
						}
					}
					
				}
			}
		}
		
		return result;
	}

	/**
	 * Finds the supplied access point in the list of configured Wi-Fi networks for this device
	 */
	private int findConfiguredNetwork(ObservedAccessPoint wifiAccessPoint) {
		AgentLog.debug("WifiConnector::findConfiguredNetwork( "+wifiAccessPoint+")");
		
		// Gives the network id of the first configured network whose unquoted SSID equals the
		// point's, ignoring BSSID, or -1 when none matches or the point is null.
		int result = -1;

		if (wifiAccessPoint == null) {
			AgentLog.error("WifiConnector::findConfiguredNetwork WifiAccessPoint is null");
		} else {
			final List<WifiConfiguration> configured = wifiInterface.getConfiguredNetworks();

			for(int i = 0; i < configured.size(); i++){
				final WifiConfiguration current = configured.get(i);
				final String ssid = StringUtils.unquote(current.SSID);
				
				if (StringUtils.unquote(wifiAccessPoint.getSSID()).equals(ssid)) {
					result = current.networkId;
					break;
				}
			}
		}

		return result;
	}

	private boolean waitForInitialSupplicantState(int seconds) {
		// Holds the tracker's monitor. wait(1000) releases it so the supplicant receiver can
		// record a state and notify, and the loop also rechecks once a second. Returns true once
		// the state is anything but INACTIVE, DISCONNECTED or SCANNING, and false on timeout or
		// interrupt; seconds 20 sets a deadline 20000 ms ahead.
		synchronized (supplicantTracker) {

			WifiState currentState = null;
			long currentTime = System.currentTimeMillis();
			long timeout = currentTime + seconds * 1000;

			while ((System.currentTimeMillis() < timeout)) {
				currentState = supplicantTracker.getCurrentState();
				Log.d(TAG, "Waiting for initial supplicant state transition. Current state is [" + currentState + "]");
				switch(currentState) {
				case INACTIVE:
				case DISCONNECTED:
				case SCANNING:
					try {
						supplicantTracker.wait(1000);
					} catch (InterruptedException ignored) {
						Log.e(TAG,"Waiting for initial supplicant state transition was interupted. Failed to complete.");
						return false;
					}
					break;
				default:
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Waits at most timeout seconds for android wifi to report connection 
	 */
	private ConnectionResult waitForConnected(int timeout) {
		// FAILED_L2_TIMEOUT comes back only when the deadline passes with no COMPLETED state and
		// no error transition.
		ConnectionResult result = FAILED_L2_TIMEOUT;

		synchronized (supplicantTracker) {																			

			long currentTime = System.currentTimeMillis();
			long timeoutTime = currentTime + (timeout * 1000);

			while ((System.currentTimeMillis() < timeoutTime)) {
				WifiState currentState = supplicantTracker.getCurrentState();

				// COMPLETED is checked before the transition, so reaching it wins even when an
				// error was also recorded.
				if(WifiState.COMPLETED.equals(currentState)) {
					// Connected
					result = CONNECTED;
					break;
				}
				
				// An error transition from the supplicant receiver ends the wait. Authentication
				// errors map to FAILED_AUTH, and connecting, lost-connection and unknown errors to
				// FAILED. getLastTransition re-enters the monitor already held here, which Java
				// allows.
				if(WifiStateTracker.TransitionResult.ERROR_AUTHENTICATING.equals(getLastTransition())) {
					// Failed Authentication
					result = FAILED_AUTH;
					break;
				}else if(WifiStateTracker.TransitionResult.ERROR_CONNECTING.equals(getLastTransition())) {
					// Failed to connect to peer
					result = FAILED;
					break;
				}else if(WifiStateTracker.TransitionResult.ERROR_CONNECTION_LOST.equals(getLastTransition())) {
					// Unexpectedly disconnected from peer
					result = FAILED;
					break;
				}else if(WifiStateTracker.TransitionResult.ERROR_UNKNOWN.equals(getLastTransition())) {
					// Unexpected event encountered.
					result = FAILED;
					break;
				}

				try {
					Log.d(TAG, "Waiting for supplicant state tracker to enter COMPLETED state. Current state is [" + supplicantTracker.getCurrentState() + "]");
					supplicantTracker.wait(1000);
				} catch (InterruptedException ignored) {
					Log.e(TAG,"Wait for supplicant state tracker update was interupted. Failed to complete.");
					result = FAILED;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Will return immediately with false if the supplied states list is null or 0 length.
	 */
	private boolean waitForSupplicantStateNot(List<WifiState> states, int timeout) {
		boolean result = false;

		// Returns true as soon as the tracked state is outside the list, and false on timeout or
		// interrupt. TRANSITIONAL_STATES with timeout 60 waits at most 60000 ms. The deadline is
		// set before the monitor is taken, so time spent blocked on the lock counts against it.
		if(states == null || states.size() ==  0){
			Log.e(TAG,"Cannot check if WpaSupplicant is in states [" + states + "]");
		}else{

			long currentTime = System.currentTimeMillis();
			long timeoutTime = currentTime + (timeout * 1000);
	
			synchronized (supplicantTracker) {																	
				while ((System.currentTimeMillis() < timeoutTime)) {
					WifiState currentState = supplicantTracker.getCurrentState();
	
					if(!states.contains(currentState)) {
						// We are not in the supplied list of states
						result = true;
						break;
					}
	
					try {
						Log.d(TAG, "Waiting until wpa supplicant not in states [" + states + "]. Current state is [" + supplicantTracker.getCurrentState() + "]");
						supplicantTracker.wait(1000);
					} catch (InterruptedException ignored) {
						Log.e(TAG,"Wait for supplicant state tracker update was interupted. Failed to wait until not it supplied states [" + states + "]");
						break;
					}
				}
			}
		}

		return result;
	}
	
	private WifiStateTracker.TransitionResult getLastTransition() {
		// Every read and write of lastTransition goes through the tracker's monitor, the lock the
		// wait loops hold.
		synchronized (supplicantTracker) {
			return lastTransition;
		}
	}
	
	private void resetTransition() {
		synchronized(supplicantTracker) {
			lastTransition = WifiStateTracker.TransitionResult.TRANSITION_OK;
		}
	}
	
	private void setLastTransition(WifiStateTracker.TransitionResult s) {
		synchronized(supplicantTracker) {
			lastTransition = s;
			// notifyAll wakes any loop waiting on the tracker so it sees the new transition at
			// once instead of at its next one-second poll.
			supplicantTracker.notifyAll();
		}
	}	
	
	private void setNetworkInfo(NetworkInfo networkInfo) {
		synchronized (networkLock) {
			this.networkInfo = networkInfo;
			// notifyAll wakes waitForNetworkConnected so it re-reads networkInfo at once.
			networkLock.notifyAll();
		}
	}
	
	private boolean waitForNetworkConnected(int timeout) {

		boolean result = false;
		 
		synchronized (networkLock) {																	

			long currentTime = System.currentTimeMillis();
			long timeoutTime = currentTime + (1000 * timeout);

			// Ends with true once networkInfo reports connected. Ends with false on DISCONNECTED,
			// at the deadline or on interrupt. A null or still-connecting state waits another
			// second. Other detailed states, such as FAILED or BLOCKED, also keep waiting until
			// timeout.
			while (System.currentTimeMillis() < timeoutTime) {

				if (this.networkInfo != null) {
					if(this.networkInfo.isConnected()) {
						Log.d(TAG, "We are connected to [" + this.networkInfo + "]");
						result = true;
						break;
					} else if (this.networkInfo.isConnectedOrConnecting()) {
						Log.d(TAG, "We are still connecting to [" + this.networkInfo + "]");
					} else if (DetailedState.DISCONNECTED.equals(this.networkInfo.getDetailedState())){
						Log.w(TAG, "We have failed to connect. Current, network state is [" + this.networkInfo + "]");
						break;
					}
				} else {
					Log.d(TAG, "We are not yet connected.");
				}

				try {
					Log.d(TAG, "Waiting for ConnectivityManager to confirm network connectivity. Current, network state is [" + this.networkInfo + "]");
					networkLock.wait(1000);
				} catch (InterruptedException ignored) {
					Log.e(TAG,"Waiting for ConnectivityManager update was interupted. Failed to wait until connected to network.");
					break;
				}
			}
		}

		return result;
	}	

	public static enum ConnectionStatus {
		OK, CONNECTED, CONNECTED_USER_DEFINED, FAILED, FAILED_NO_INTERFACE, FAILED_NOT_AVAILABLE, BLACKLISTED,  UNKNOWN
	};
	
	/**
	 * Handles network state broadcasts from the platform or the second action string. On CONNECTED
	 * it stores the BSSID extra before publishing the NetworkInfo, so connectTo sees the new BSSID
	 * once waitForNetworkConnected returns true. A broadcast without NetworkInfo changes nothing.
	 */
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"Received intent ["+intent+"]");
			final String action = intent.getAction();

			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
					action.equals("com.selvavik.emulator.wifi.STATE_CHANGE")) {

				Log.d(TAG,"Wifi network state changed action detected");
				final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if(networkInfo != null){
					Log.d(TAG,"New network info detected ["+networkInfo+"]");

					if (networkInfo.getState()==State.CONNECTED){
						setConnectedBssid(intent.getStringExtra(WifiManager.EXTRA_BSSID));
						Log.d(TAG,"Wifi state connected the new BSSID is:" + connectedBssid);
					}
					setNetworkInfo(networkInfo);
				}else{
					Log.d(TAG,"Wifi network is not yet connected.");
				}
			}
		}
	};
	private IntentFilter wifiStateFilter = new IntentFilter();
	
	/**
	 * Maps each platform SupplicantState to the tracker's WifiState and passes it to trackState.
	 * The transition result is stored and announced to waiters through setLastTransition. A state
	 * with no case keeps ERROR_UNKNOWN, which makes a running waitForConnected return FAILED.
	 */
	private BroadcastReceiver supplicantReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"Received intent ["+intent+"]");
			final String action = intent.getAction();

			if( action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
					action.equals("com.selvavik.emulator.wifi.supplicant.STATE_CHANGE") ){

				Log.d(TAG,"Supplicant state changed action detected");
				final SupplicantState state = intent.getParcelableExtra( WifiManager.EXTRA_NEW_STATE) ;
				WifiStateTracker.TransitionResult  transition = WifiStateTracker.TransitionResult.ERROR_UNKNOWN;

				// Convert the android state into a state that can be handled by the state tracker
				// and then update the state tracker with this new state received from android (via intent).
				switch(state){
				case ASSOCIATED:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [ASSOCIATED]");
					transition = supplicantTracker.trackState(WifiState.ASSOCIATED);
					break;
				case ASSOCIATING:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [ASSOCIATING}");
					transition = supplicantTracker.trackState(WifiState.ASSOCIATING);
					break;
				case COMPLETED:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [COMPLETED]");
					transition = supplicantTracker.trackState(WifiState.COMPLETED);
					break;
				case DISCONNECTED:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [DISCONNECTED]");
					transition = supplicantTracker.trackState(WifiState.DISCONNECTED);
					break;
				case DORMANT:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [DORMANT]");
					transition = supplicantTracker.trackState(WifiState.DORMANT);
					break;
				case FOUR_WAY_HANDSHAKE:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [FOUR_WAY_HANDSHAKE]");
					transition = supplicantTracker.trackState(WifiState.FOUR_WAY_HANDSHAKE);
					break;
				case GROUP_HANDSHAKE:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [GROUP_HANDSHAKE]");
					transition = supplicantTracker.trackState(WifiState.GROUP_HANDSHAKE);
					break;
				case INACTIVE:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [INACTIVE]");
					transition = supplicantTracker.trackState(WifiState.INACTIVE);
					break;
				case INVALID:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [INVALID]");
					transition = supplicantTracker.trackState(WifiState.INVALID);
					break;
				case SCANNING:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [SCANNING]");
					transition = supplicantTracker.trackState(WifiState.SCANNING);
					break;
				case UNINITIALIZED:
					Log.d(TAG,"Informing supplicantTracker of new supplicant state [UNINITIALIZED]");
					transition = supplicantTracker.trackState(WifiState.UNINITIALIZED);
					break;
				default:
					Log.w(TAG,"Found unexpected supplicant state [" + state + "]");
					break;
				};

				Log.d(TAG,"The result of the supplicant state transition is [" + transition + "]");

				setLastTransition(transition);
			}
		}
	};
	private IntentFilter supplicantFilter = new IntentFilter();

	private WifiManagerApi wifiInterface;

	/**
	 * Set by connectTo to the requested point when already connected, or when the result is
	 * anything but FAILED_AUTH or FAILED_NO_CONNECTION; null after those and the earlier failures.
	 */
	private ObservedAccessPoint currentAccessPoint;

	/**
	 * Holds the supplicant state fed by supplicantReceiver. Its monitor also guards lastTransition
	 * and is what the supplicant wait loops wait on.
	 */
	private WifiStateTracker supplicantTracker = new WifiStateTracker();
	/**
	 * Null until the first broadcast or resetTransition; the constant-first equals checks in
	 * waitForConnected handle null.
	 */
	private WifiStateTracker.TransitionResult lastTransition;
	/**
	 * Monitor for networkInfo: setNetworkInfo notifies on it and waitForNetworkConnected waits on
	 * it.
	 */
	private Boolean networkLock;
	private NetworkInfo networkInfo;

	private WifiPowerManager offloadAgent;

	private WifiLock wifiLock;
	/**
	 * Cleared by connectTo and set by wifiStateReceiver to the BSSID of the latest CONNECTED
	 * broadcast; read when checking for a wrong BSSID.
	 */
	private String connectedBssid;
}
