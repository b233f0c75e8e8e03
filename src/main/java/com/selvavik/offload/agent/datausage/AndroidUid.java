/*
 * Maps Android numeric user IDs to display labels, covering system IDs, network group IDs and a
 * few local codes in the 9996 to 9999 range. Each constant carries a label and a uid, and fromUid
 * finds a constant by its number through a static map that is filled on the first lookup.
 */
package com.selvavik.offload.agent.datausage;

import java.util.HashMap;
import java.util.Map;

public enum AndroidUid {
	ROOT("root", 0),
	SYSTEM("System", 1000),
	RADIO("Radio", 1001),
	BLUETOOTH("Bluetooth", 1002),
	GRAPHICS("Graphics", 1003),
	INPUT("Input", 1004),
	AUDIO("Audio", 1005),
	CAMERA("Camera", 1006),
	LOG("Log", 1007),
	COMPASS("Compass", 1008),
	MOUNT("Mount", 1009),
	WIFI("WiFi", 1010),
	ADB("ADB", 1011),
	INSTALL("install", 1012),
	MEDIA("Media", 1013),
	DHCP("DHCP", 1014),
	SDCARD_RW("SD Card RW", 1015),
	VPN("VPN", 1016),
	KEYSTORE("KeyStore", 1017),
	USB("USB", 1018),
	DRM("DRM", 1019),
	AVAILABLE("available", 1020),
	GPS("GPS", 1021),
	UNUSED1("UNUSED1", 1022),
	MEDIA_RW("MEDIA RW", 1023),
	MTP("MTP", 1024),
	NFC("NFC", 1025),
	DRMRPC("DRM RPC", 1026),
	SHELL("Shell", 2000),
	CACHE("Cache", 2001),
	DIAG("Diagnostics", 2002),
	
	NET_BT_ADMIN("net_bt_admin", 3001),
	NET_BT("net_bt", 3002),
	INET("inet", 3003),
	NET_RAW("net_raw", 3004),
	NET_ADMIN("net_admin", 3005),
	NET_BW_STATS("net_bw_stats", 3006),
	NET_BW_ACCT("net_bw_acct", 3007),
	
	// other specific labels
	OTHER("Other", 9997),
	MISC("Misc", 9998),
	NOBODY("Nobody", 9999),
	NETWORK_ORIGINATED("Network Originated", 9996);
	
	
	/**
	 * Stays empty until the first fromUid call, which fills it from values().
	 */
	private static Map<Integer, AndroidUid> uidLookup = new HashMap<Integer, AndroidUid>();
	
	private static void populateLookup() {
		for ( AndroidUid auid : AndroidUid.values() ) {
			uidLookup.put(auid.getUid(), auid);
		}
	}
	
	private String label;
	private int uid;
	
	private AndroidUid( String label, int uid) {
		this.label = label;
		this.uid = uid;
	}
	
	public String getLabel() {
		return label;
	}
	public int getUid() {
		return uid;
	}
	
	public static AndroidUid fromUid(int uid) {
		// The map is filled on first use, then looked up directly: fromUid(1010) gives WIFI, while
		// an unlisted number such as 5000 gives null.
		if( uidLookup.isEmpty() ) populateLookup();
		return uidLookup.get(uid);
	}
	
}
