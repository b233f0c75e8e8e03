package com.selvavik.offload.api;

/**
 * An entry of the agent's blacklist as handed out by {@link Offload#getBlackList()}.
 */
public class BlacklistEntry {

	/**
	 * Every field is plain text, null until set; expiry is kept as a string, not parsed. This is a
	 * different class from the BlacklistEntry in the agent blacklist package that BanKey extends.
	 */
	private String expiry;
	private String type;
	private String ssid;
	private String bssid;
	private String reason;
	private String policyUri;

	/**
	 * @param expiry
	 *            when the entry expires
	 */
	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	/**
	 * @param type
	 *            the kind of entry: "AccessPoint", "Policy" or "Unknown"
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param ssid
	 *            ssid of the blacklisted access point
	 */
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	/**
	 * @param bssid
	 *            bssid of the blacklisted access point
	 */
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	/**
	 * @param reason
	 *            why the access point is blacklisted
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * @param policyUri
	 *            uri of the policy the entry belongs to
	 */
	public void setPolicyUri(String policyUri) {
		this.policyUri = policyUri;
	}

	public String getExpiry() {
		return expiry;
	}

	public String getType() {
		return type;
	}

	public String getSsid() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public String getReason() {
		return reason;
	}

	public String getPolicyUri() {
		return policyUri;
	}
}
