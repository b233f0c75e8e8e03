/*
 * Records one access point seen in Wi-Fi scans: SSID, BSSID, first-seen time, frequency, signal
 * level, capability string and a connected flag. WifiObserver creates these from scan results and
 * then updates the rssi, the connected flag and the first-seen time as scans and connection events
 * arrive. getAuthMethod derives a security label from the capability string.
 */
package com.selvavik.offload.agent.network.wlan.observer;

public class ObservedWifiEntry {
	
	/**
	 * Checked in this order and the first substring match wins, so the longer names must stay
	 * ahead of their prefixes: "[WPA2-PSK-CCMP]" yields WPA2-PSK rather than WPA.
	 */
	private static String[] AUTH_METHODS = new String[] {"WPA2-PSK", "WPA-PSK", "WPA2", "WPA", "WEP"};

	private String ssid;
	private String bssid;
	/**
	 * Boxed so it can be null; initFirstSeenTimestamp fills it only in that case.
	 */
	private Long firstSeenTimestamp;
	private Integer frequency;
	private Integer rssi;
	private String capabilities;
	private boolean connected = false;
	
	
	public ObservedWifiEntry(String ssid, String bssid,			
							Long firstSeenTimestamp, 
							Integer frequency,
							Integer rssi,
							String capabilities,
							boolean connected) {
		this.ssid = ssid;
		this.bssid = bssid;
		this.firstSeenTimestamp = firstSeenTimestamp;
		this.frequency = frequency;
		this.rssi = rssi;
		this.capabilities = capabilities;
		this.setConnected(connected);
	}
	
	/**
	 * A null capability string gives "UNKNOWN"; a non-null string with no listed name, such as
	 * "[ESS]", gives "OTHER".
	 */
	public String getAuthMethod() {
		String authMethod = "UNKNOWN";
		if (capabilities != null) {			
			for (String candidate : AUTH_METHODS) {
				if (capabilities.indexOf(candidate) != -1) {
					authMethod = candidate;
					break;
				}
			}			
			if ("UNKNOWN".equals(authMethod)) {
				authMethod = "OTHER";
			}
		}
		return authMethod;
	}


	public String getSsid() {
		return ssid;
	}


	public String getBssid() {
		return bssid;
	}
		
	public Integer getFrequency() {
		return frequency;
	}

	public Integer getRssi() {
		return rssi;
	}

	public void setRssi(Integer rssi) {
		this.rssi = rssi;
	}

	public Long getFirstSeenTimestamp() {
		return firstSeenTimestamp;
	}
	
	public void setFirstSeenTimestamp(Long firstSeenTimestamp) {
		this.firstSeenTimestamp = firstSeenTimestamp;
	}
	
	/**
	 * Keeps an existing time, so repeated scans do not move it; setFirstSeenTimestamp above
	 * overwrites it unconditionally and is what resets it.
	 */
	public void initFirstSeenTimestamp(long currentTimestamp) {
		if (this.firstSeenTimestamp == null) {
			this.firstSeenTimestamp = currentTimestamp;
		}
	}

	@Override
	public String toString() {
		// Includes the derived auth method, so every call scans the capability string.
		return "ObservedWifiEntry [ssid=" 
				+ stringOrNull(this.ssid) + ", bssid=" 
				+ stringOrNull(this.bssid) + ", frequency=" 
				+ stringOrNull(this.frequency) + ", rssi=" 
				+ stringOrNull(this.rssi) + ", firstSeenTimestamp=" 
				+ stringOrNull(this.firstSeenTimestamp) + ", capabilities=" 
				+ stringOrNull(this.capabilities) + ", authMethod:"
				+ getAuthMethod()+"]";
	}

	private String stringOrNull(Object o) {
		return o == null ? "null" : o.toString();
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected( boolean connected )
	{
		this.connected = connected;
	}
	
	
	
}
