package com.selvavik.offload.api;

import android.location.Location;

import java.util.List;

/**
 * Interface of a WiFi AP.
 */
public interface WifiAccessPoint {

	/**
	 * The constant "RADIUS", shared by implementations of this interface.
	 */
	public static final String RADIUS = "RADIUS";

	/**
	 * @return <code>String</code> with ssid of wifi.
	 */
	public String getSSID();

	/**
	 * @return <code>String</code> with bssid of wifi.
	 */
	public String getBSSID();

	/**
	 * @return signal level of the access point
	 */
	public int getLevel();

	/**
	 * @return list of <code>Location</code> of the pin points
	 */
	public List<Location> getLocations();
}
