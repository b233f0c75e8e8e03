package com.selvavik.offload.api;

import android.location.Location;

/**
 * Interface of the stored details of an access point: where it is, and how it was last seen.
 */
public interface APDetails {

	/**
	 * @return the ping rate of the access point
	 */
	public int getPingRate();

	/**
	 * @return the known <code>Location</code> of the access point, or null if none is known
	 */
	public Location getLocation();

	/**
	 * @return the radius kept under the "RADIUS" extra of the location, 0 if there is none
	 */
	public long getRadius();

	/**
	 * @return how many location reports make up the known location
	 */
	public long getNumberOfLocationReports();

	/**
	 * @return <code>String</code> with ssid of the access point.
	 */
	public String getSSID();

	/**
	 * @param loc
	 *            the location to measure from
	 * @return the distance in metres from loc to the access point, Integer.MAX_VALUE if loc is null
	 */
	public Integer getDistance(Location loc);

	/**
	 * @return true if a location of the access point is known
	 */
	public boolean hasLocation();

	/**
	 * @return true if the access point is a favourite
	 */
	public boolean isFavourite();

	/**
	 * @param isFavourite
	 *            whether the access point is a favourite
	 */
	public void setFavourite(boolean isFavourite);

	/**
	 * @return <code>String</code> with bssid of the access point.
	 */
	public String getBssid();

	/**
	 * @return true if the access point is in range
	 */
	public boolean isInRange();

	/**
	 * @param inRange
	 *            whether the access point is in range
	 */
	public void setInRange(boolean inRange);

	/**
	 * @return signal level of the access point
	 */
	public int getSignalLevel();

	/**
	 * @param signalLevel
	 *            signal level of the access point
	 */
	public void setSignalLevel(int signalLevel);

	/**
	 * @return true if the device is connected to the access point
	 */
	public boolean isConnected();

	/**
	 * @param connected
	 *            whether the device is connected to the access point
	 */
	public void setConnected(boolean connected);

	/**
	 * @return link speed of the access point
	 */
	public int getLinkSpeed();

	/**
	 * @param linkSpeed
	 *            link speed of the access point
	 */
	public void setLinkSpeed(int linkSpeed);

	/**
	 * @param loc
	 *            the <code>Location</code> of the access point
	 */
	public void setLocation(Location loc);

	/**
	 * @return true if the access point is configured in the phone's OS settings
	 */
	public boolean isConfigured();

	/**
	 * @param isConfigured
	 *            whether the access point is configured in the phone's OS settings
	 */
	public void setConfigured(boolean isConfigured);
}
