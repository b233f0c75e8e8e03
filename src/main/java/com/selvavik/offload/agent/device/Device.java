/*
 * Abstract description of the phone. Subclasses supply identity, operator and radio details. This
 * base class obtains the TelephonyManager, subscribes to network location updates and passes
 * location and cell changes to the registered DeviceListeners. LocationUpdater keeps lastLocation
 * current and dispatches each fix, and subclasses call dispatchCellLocation for cell changes.
 */
package com.selvavik.offload.agent.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.selvavik.offload.agent.location.LocationProvider;
import com.selvavik.util.AgentLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe the mobile device on which the application is running.
 *  <ul>
 *   <li> SIM card serial number
 *   <li> IMEI
 *   <li> Location information
 *  </ul>
 *
 */
public abstract class Device {

	protected Context context;
	protected TelephonyManager telephonyManager;
	protected LocationProvider locationProvider;
	protected LocationUpdater locationUpdater;
	protected Location lastLocation;
	protected List<DeviceListener> listeners;
	
	public Device(Context context, LocationProvider locationProvider) {
		this.context = context;
		this.locationProvider = locationProvider;
		
		// NoSuchMethodError is caught so the object can be built outside Android; telephonyManager
		// then stays null, which the SIM subclass checks before each use.
		if (this.context != null) {
			try {
				telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (NoSuchMethodError ex) {
				System.err.println("Device::construct (most likely it's a non-android system) " + ex);
			}
		}
		lastLocation = null;			
		listeners = new ArrayList<DeviceListener>();

		if (this.locationProvider == null) {
			AgentLog.error("Device::construct locationProviderManager is null");
		} else {
			// The updater exists only when a provider was given. Updates are requested only from
			// the network provider, and only when it is enabled; otherwise lastLocation stays
			// null.
			locationUpdater = new LocationUpdater();

			try {
				if (this.locationProvider.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					this.locationProvider
							.requestUpdates(LocationManager.NETWORK_PROVIDER, 120000, 50, locationUpdater);
					// Seeds lastLocation with the provider's cached fix, so getLastLocation has a
					// value before the first update.
					lastLocation = this.locationProvider.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			} catch (IllegalArgumentException ex) {
				System.err.println("Device::construct " + ex);
			}
		}
	}

	/**
	 * Get the device's IMEI.
	 */
	abstract public String getDeviceId();


	/**
	 * Get the client ID of the device (usually the IMSI).
	 */
	abstract public String getClientId();


	/**
	 * Get the device's PLMN (Public Land Mobile Network).
	 * It's the network operator code.
	 */
	abstract public String getPlmn();

	/**
	 * Null on either side never matches, and "*" on either side always matches. Example: own
	 * "12345" gives true against "*", false against "12346" and false against null.
	 */
	public boolean matchesPlmn(String plmn) {
		String myPlmn = getPlmn();
		if (myPlmn==null || plmn==null) {
			return false;
		}
		// Star-marked policies are associated with any PLMN
		if (myPlmn.equals("*") || plmn.equals("*")) {
			return true;
		}
		return myPlmn.equals(plmn);
	}

	public Location getLastLocation() {
		return lastLocation;
	}
	
	public String getModel() {
		return android.os.Build.MODEL;
	}

	public String getManufacturer() {
		return android.os.Build.MANUFACTURER;
	}
	
	abstract public boolean usesSimCard();
	
	abstract public int getGsmSignalStrength();
	
	abstract public int getGsmDbm();
	
	abstract public int getNetworkType();
	
	abstract public GsmCellLocation getCellLocation();
	
	abstract public boolean isNetworkAvailable();
	
	abstract public boolean isMobileDataEnabled();
	
	/**
	 * Calls each listener in the order it was added, on the caller's thread; adding or removing a
	 * listener during the loop makes the ArrayList iterator throw ConcurrentModificationException.
	 */
	public void dispatchCellLocation(GsmCellLocation location) {
		for (DeviceListener listener : listeners) {
			listener.onCellLocationChanged(location);
		}
	}

	protected void dispatchLocation(Location location) {
		for (DeviceListener listener : listeners) {
			listener.onLocationChanged(location);
		}
	}

	public void addListener(DeviceListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(DeviceListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Reports a SIM when the TelephonyManager returns a non-null SIM serial; a null manager is
	 * logged and gives false.
	 */
	public static boolean hasSimCard(Context context) {
		boolean hasSim = false;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager==null) {
			AgentLog.error("Device::hasSimCard telephonyManager is null");
		}
		else {
			hasSim = telephonyManager.getSimSerialNumber() != null;
		}
		return hasSim;
	}

	/**
	 * Convenience function to read Airplane Mode.
	 * @return true if Airplane mode is on
	 */
	public static boolean isAirplaneModeOn(Context context) {
		// A missing setting reads as 0, so airplane mode counts as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	/**
	 * Stores each new fix before dispatching it, so a listener that calls getLastLocation sees the
	 * same location.
	 */
	public class LocationUpdater implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			dispatchLocation(location);
		}
		@Override
		public void onProviderDisabled(String provider) {
		}
		@Override
		public void onProviderEnabled(String provider) {
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	public interface DeviceListener {
		public void onLocationChanged(Location location);
		public void onCellLocationChanged(GsmCellLocation location);
	}
}
