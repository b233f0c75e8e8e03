/*
 * Keeps one lazily created UidDataUsage per uid and forwards each traffic call to it, creating the
 * entry first when the uid is new.
 */
package com.selvavik.offload.agent.datausage;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wrapper object representing the state of data usage across all applications.
 * This class is not synchronized to allow more freedom when synchronization it.
 */
public class DataUsageMap implements Serializable {
		
	/**
	 * Keyed by uid; a LinkedHashMap, so iteration follows the order in which uids were first seen.
	 */
	private LinkedHashMap<Integer, UidDataUsage> usageByUid;

	public DataUsageMap() {
		usageByUid = new LinkedHashMap<Integer, UidDataUsage>();
	}
	
	/**
	 * Returns the backing map itself, so changes made through it reach this object.
	 */
	public Map<Integer, UidDataUsage> getUsages() {
		return usageByUid;
	}
	
	public void addWifiTraffic(Integer uid) {
		ensureUsage(uid);
		usageByUid.get(uid).addWifiTraffic();
	}

	public void add2gTraffic(Integer uid) {
		ensureUsage(uid);
		usageByUid.get(uid).add2gTraffic();
	}

	public void add3gTraffic(Integer uid) {
		ensureUsage(uid);
		usageByUid.get(uid).add3gTraffic();
	}

	public void add4gTraffic(Integer uid) {
		ensureUsage(uid);
		usageByUid.get(uid).add4gTraffic();
	}
	
	private void ensureUsage(Integer uid) {
		if (!usageByUid.containsKey(uid)) {
			usageByUid.put(uid, new UidDataUsage(uid));
		}
	}

	public void recordTraffic(Integer uid, long totalRx, long totalTx) {
		ensureUsage(uid);
		usageByUid.get(uid).updateTraffic(totalRx, totalTx);
	}
}
