package com.selvavik.offload.api;

/**
 * Interface of the connection statistics of an access point.
 */
public interface APStats {

	/**
	 * @return <code>String</code> with ssid of the access point.
	 */
	public String getSsid();

	/**
	 * @return <code>String</code> with bssid of the access point.
	 */
	public String getBssid();

	/**
	 * @return start of the last connection, in seconds
	 */
	public long getLastConnected();

	/**
	 * @return total time connected, in seconds
	 */
	public long getTimeConnected();

	/**
	 * @return number of connections to the access point
	 */
	public long getNumberOfConnections();

	/**
	 * @return average link speed, -1 if never measured
	 */
	public int getLinkSpeed();

	/**
	 * @return average signal level, -1 if never measured
	 */
	public int getSignalLevel();

	/**
	 * @return total bytes sent through the access point
	 */
	public int getTotalTrafficUplink();

	/**
	 * @return total bytes received through the access point
	 */
	public int getTotalTrafficDownlink();

	/**
	 * @return average Quality of Experience, -1 if never measured
	 */
	public double getQoE();

	/**
	 * @return number of failed connections to the access point
	 */
	public int getFailedConnectionCount();
}
