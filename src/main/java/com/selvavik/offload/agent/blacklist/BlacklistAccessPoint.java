/*
 * Blacklist entry for an access point under a policy, identified by policy URI, SSID and BSSID,
 * carrying a reason and an end-of-life. A null BSSID or "ALL" widens it to every BSSID of that
 * SSID.
 */
package com.selvavik.offload.agent.blacklist;

import com.selvavik.offload.agent.routing.StringUtils;

import java.util.Date;

public class BlacklistAccessPoint extends BlacklistEntry{
	
	protected String policyUri;
	protected String ssid;
	protected String bssid;
	protected BlacklistReason reason;
	
	public BlacklistAccessPoint(String policyUri, String ssid, String bssid, Date endOfLife,  BlacklistReason reason) {
		super();
		
		this.policyUri = policyUri;
		this.ssid = ssid;
		this.bssid = bssid;
		this.endOfLife = endOfLife;
		this.reason = reason;
	}
	
	public BlacklistReason getReason()
	{
		return this.reason;
	}
	
	public boolean matchesAllBssids()
	{
		return this.bssid == null || this.bssid.equals("ALL");
	}
	
	public String getPolicyUri()
	{
		return this.policyUri;
	}
	
	public String getSsid()
	{
		return this.ssid;
	}
	
	public String getBssid()
	{
		return this.bssid;
	}

	/**
	 * Built from the same three fields as equals, keeping hashing consistent with equality.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bssid == null) ? 0 : bssid.hashCode());
		result = prime * result
				+ ((policyUri == null) ? 0 : policyUri.hashCode());
		result = prime * result + ((ssid == null) ? 0 : ssid.hashCode());
		return result;
	}

	/**
	 * Equality ignores endOfLife and reason, so Blacklist.add replaces an entry with the same
	 * policy, SSID and BSSID even when its reason or expiry differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BlacklistAccessPoint other = (BlacklistAccessPoint) obj;
		if (bssid == null) {
			if (other.bssid != null)
				return false;
		} else if (!bssid.equals(other.bssid))
			return false;
		if (policyUri == null) {
			if (other.policyUri != null)
				return false;
		} else if (!policyUri.equals(other.policyUri))
			return false;
		if (ssid == null) {
			if (other.ssid != null)
				return false;
		} else if (!ssid.equals(other.ssid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BlackListElementAccessPoint [endOfLife=" + endOfLife
				+ ", policyURI=" + policyUri + ", ssid=" + ssid + ", bssid="
				+ bssid + ", reason=" + reason + "]";
	}
	
	/**
	 * Both SSIDs pass through StringUtils.unquote before comparing, and an entry without an SSID
	 * never matches. When all BSSIDs are covered the repeated SSID test always holds, so an "ALL"
	 * entry matches any access point of its SSID; otherwise the BSSID must be exactly equal.
	 */
	public boolean matches(String ssid, String bssid){
		
		if(this.ssid == null || !StringUtils.unquote(this.ssid).equals(StringUtils.unquote(ssid))){
			return false;
		}
		
		return this.matchesAllBssids()? StringUtils.unquote(this.ssid).equals(StringUtils.unquote(ssid)): this.bssid.equals(bssid);
	}
	
}
