/*
 * Reasons an access point can be blacklisted, carried by BlacklistAccessPoint.
 */
package com.selvavik.offload.agent.blacklist;

public enum BlacklistReason {
	
	AUTH, DHCP, CONNECTIVITY, QOE, POLICY, REM_BY_USR, WIFI_CONN, POISON, BSSID_MODE, GENERIC
	
}
