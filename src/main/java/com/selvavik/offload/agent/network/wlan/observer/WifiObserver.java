/*
 * Keeps a list of access points seen in Wi-Fi scans, keyed by exact SSID and case-insensitive
 * BSSID, with each one's signal level, first-seen time and whether it is the current connection.
 * New scan lists enter through onScanResultsReceived, which merges them and then refreshes the
 * connected entry from the current connection info. Connect, disconnect and Wi-Fi on/off events
 * update the same list, and the off event also deactivates the agent's policy. Readers get copies
 * as ObservedAccessPoint objects. The single instance must be created with initialize before
 * getInstance is used, and every access to the list locks on the list itself.
 */
package com.selvavik.offload.agent.network.wlan.observer;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.RulesEvaluator;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.wlan.ObservedAccessPoint;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.network.wlan.emulator.WifiManagerApi;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.util.AgentLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WifiObserver
{

	/**
	 * Set by the first call to initialize and never replaced afterwards.
	 */
	private static WifiObserver instance = null;
	private WifiManagerApi wifi; 
	/**
	 * Assigned once in the constructor; it is both the data and the lock for every method here.
	 */
	private List<ObservedWifiEntry> observedEntries;

	/**
	 * Only the first call builds the instance; later calls ignore their argument and return that
	 * first instance.
	 */
	public static WifiObserver initialize(WifiManagerApi wifi) {
		if (instance == null) {
			instance = new WifiObserver(wifi);
		}
		return instance;
	}
	
	/**
	 * Logs and returns null when initialize has not been called yet.
	 */
	public static WifiObserver getInstance() {
		if (instance == null) {
			log("WiFiObserver", "getInstance()", "Trying to get not initialized instance");			
		}
		return instance;
	}
	
	private WifiObserver(WifiManagerApi wifi) {
		this.wifi = wifi;
		observedEntries = new ArrayList<ObservedWifiEntry>();
	}
	
	
	
	/**
	 * <p>
	 * 	This method is called when the Android OS returns a new list of visible SSIDs (ScanResults).
	 * </p><p>
	 * The scanResults are merged with the existing entries in observedEntries
	 * </p>
	 * @param scanResults the new scan results, ignored when null
	 */
	public void onScanResultsReceived(List<ScanResult> scanResults) {		
		// Merge and refresh run under one lock, so a reader never sees a half-merged list.
		synchronized(observedEntries) {
			log("WiFiObserver", "onNewScanReceived", "New wifis set received, refreshing 'last seen' timers, intelligent merge");
			if (scanResults != null) {
				mergeScanResults(scanResults);
				processWifisWithIsmpRules();
			} else {
				Log.w("WiFiObserver","We have received a Null scan results so we will not proceed with a merge with the existing scan results or process wifis with ismp rules.");
			}
		}
	}
	

	/**
	 * Each connected entry is marked disconnected and its first-seen time is set to now, which
	 * restarts the timer counted from that time.
	 */
	public void onWifiDisconnected() {
		synchronized (observedEntries) {
			log("WiFiObserver", "onWifiDisconnected", "Wifi disconnected (signal from Agent)");
			for (ObservedWifiEntry entry : observedEntries) {
				if (entry.isConnected()) {
					log("WiFiObserver", "onWifiDisconnected", "Wifi disconnected, changing wifi state from connected to normal:" + entry.getSsid());
					entry.setConnected(false);
					log("WiFiObserver", "onWifiDisconnected", "Wifi disconnected, resetting lag timer:" + entry.getSsid());
					entry.setFirstSeenTimestamp(new Date().getTime());
				}
			}
		}
	}
	
	/**
	 * Does not lock here; updateObservedRssi takes the list lock itself.
	 */
	public void onWifiConnected(WifiInfoSnapshot connectionInfo) {
		
		log("WiFiObserver", "onWifiConnected", "Wifi connected (signal from NetworkStateChangeHandler): " + connectionInfo);
		
		if (connectionInfo == null) {
			log("WiFiObserver", "onWifiConnected", "connectionInfo is null, do not update RSSI");
		} else if (connectionInfo.getNetworkId() == -1) {
			log("WiFiObserver", "onWifiConnected", "not a real connectionInfo object, do nothing ");
		} else {
			updateObservedRssi(connectionInfo);
		}
	}
	
	/**
	* This method will merge the set of scan results into the managed set of observed wifis.
	*/
	private void mergeScanResults(List<ScanResult> scanResults) {
		// One timestamp serves the whole merge, so all entries added from the same scan share a
		// first-seen time.
		long currentTimestamp = System.currentTimeMillis();
		Iterator<ObservedWifiEntry> it = observedEntries.iterator();
		// First pass: entries still visible get the new level, and the others are removed, losing
		// their first-seen time; an access point that reappears later starts again from the
		// current scan's time.
		while (it.hasNext()) {
			ObservedWifiEntry entry = it.next();
			ScanResult sr = null;
			// The loop does not stop at the first match, so if a scan lists the same pair twice
			// the last one's level is used.
			for (ScanResult scanResultCandidate : scanResults) {
				if (scanResultCandidate.SSID.equals(entry.getSsid()) 
					&& scanResultCandidate.BSSID.equalsIgnoreCase(entry.getBssid())) 
				{
					sr = scanResultCandidate;
				}		
			}
			if(sr != null) {				
				log("WiFiObserver", "mergeScanResultsWithListOfWifis", "Updating existing observed wifi:" + entry.getSsid() + "/" + entry.getBssid() +" level=" + sr.level);
				// Leaves an existing first-seen time alone, so an access point seen in many scans
				// keeps its earliest time.
				entry.initFirstSeenTimestamp(currentTimestamp);				
				entry.setRssi(sr.level);
			} else {
				log("WiFiObserver", "mergeScanResultsWithListOfWifis", "Removing observed wifi as it's not visible any more:" + entry.getSsid() + "/" + entry.getBssid());
				it.remove();
			}
		}
		// Second pass adds scan results that have no entry. Entries added earlier in this loop are
		// searched too, so a pair listed twice in one scan is added once.
		for (ScanResult scanResultCandidate : scanResults) {
			boolean isNew = true;
			
			for (ObservedWifiEntry entry : observedEntries) {
				if (scanResultCandidate.SSID.equals(entry.getSsid()) 
					&& scanResultCandidate.BSSID.equalsIgnoreCase(entry.getBssid()))
				{
					isNew = false;
				}
			}
			
			if (isNew) {
				log("WiFiObserver", "mergeScanResultsWithListOfWifis", "Adding new observed wifi:" + scanResultCandidate.SSID + "/" + scanResultCandidate.BSSID + "/" + scanResultCandidate.frequency + "/" + scanResultCandidate.level);
				// New entries always start not connected; only updateObservedRssi sets the flag.
				ObservedWifiEntry entry = new ObservedWifiEntry(
						scanResultCandidate.SSID, 
						scanResultCandidate.BSSID, 
						currentTimestamp,
						scanResultCandidate.frequency,					
						scanResultCandidate.level,
						scanResultCandidate.capabilities, 
						false);
				observedEntries.add(entry);
			}
		}
	}
	
	/**
	 * Called after scan results have been merged: wipes the observed wifis when wifi is off
	 * and refreshes the rssi of the currently connected network.
	 */
	private void processWifisWithIsmpRules() {
		// Re-entering the lock already held by onScanResultsReceived is allowed, since Java
		// monitors are reentrant.
		synchronized (observedEntries) {
			
			/* Wipe the observed wifis if wifi is switched off */
			if (!isWifiEnabled())
			{
				// wifi switched off
				log("WiFiObserver", "processWifisWithIsmpRules", "processWifisWithIsmpRules, wifi is OFF, wiping list of observed wifis and quitting");
				// With the list cleared, the rssi update below finds no entries to change.
				observedEntries.clear();
			}
			
			log("WiFiObserver", "processWifisWithIsmpRules", "processWifisWithIsmpRules, observedWifiEntries:"+observedEntries.size());
			WifiInfoSnapshot connectionInfo = wifi.getConnectionInfo();
			
			log("WiFiObserver", "processWifisWithIsmpRules", "connectionInfo:" + connectionInfo);
			
			// Without real connection info (null, or network id -1) no entry's rssi or connected
			// flag is touched.
			if (connectionInfo == null) {
				return;
			}

			if (connectionInfo.getNetworkId() == -1) {
				return;
			}
			
			// method updates rssi for connected network
			updateObservedRssi(connectionInfo);
		}
	}
	
	private void updateObservedRssi(WifiInfoSnapshot connectionInfo) {
		// The snapshot SSID is unquoted before it is compared with entry SSIDs, which come from
		// ScanResult.SSID.
		String ssid = StringUtils.unquote(connectionInfo.getSsid());
		synchronized (observedEntries) {
			// update rssi for connected network only
			for (ObservedWifiEntry entry : observedEntries) {
				// Per entry: same SSID and BSSID gets the connection rssi and becomes connected;
				// same SSID with another or null BSSID gets -199; any other SSID keeps its level.
				// Any entry that loses the connected flag also has its first-seen time reset to
				// now. For example, with the connection on Home/aa, entry Home/bb reads -199.
				if (entry.getSsid().equals(ssid)) {
					String bssid = connectionInfo.getBssid();
					if (bssid != null && bssid.equalsIgnoreCase(entry.getBssid())) {
						log("WiFiObserver", "updateObservedRSSI", " - setting rssi: " + connectionInfo.getRssi() + " for ssid="+ ssid + " and bssid=" + entry.getBssid() + " (connectionInfo ssid: " + connectionInfo.getSsid() + " bssid: " + connectionInfo.getBssid() + " )");
						entry.setRssi(connectionInfo.getRssi());
						entry.setConnected(true); 
					} else {
						log("WiFiObserver", "updateObservedRSSI", " - setting fake low rssi: -199 for ssid=" + ssid + " and bssid=" + entry.getBssid() +  " (connectionInfo ssid: " + connectionInfo.getSsid() + " bssid: " + connectionInfo.getBssid() + " )");
						entry.setRssi(-199);
						if (entry.isConnected()) {
							entry.setFirstSeenTimestamp(System.currentTimeMillis());
							entry.setConnected(false);
						}
					}					
				} else {
					if (entry.isConnected()) {
						entry.setFirstSeenTimestamp(System.currentTimeMillis());
						entry.setConnected(false);
					}					
				}
			}
		}
	}
	
	/**
	 * Adds the class and method name in front of each debug message.
	 */
	private static void log(String tag, String method, String txt) {
		Log.d(tag, "WiFiObserver::" + method + ":" + txt);
	}
	
	public boolean isWifiEnabled() {
		return wifi.isWifiEnabled();
	}
	
	/**
	 * Returns null unless the connection info is real and has both SSID and BSSID. A matching
	 * entry has its stored rssi overwritten with the connection's, as a side effect of reading.
	 */
	public ObservedAccessPoint getConnectedAccessPoint() {
		ObservedAccessPoint result = null;
		
		synchronized (observedEntries) {
			WifiInfoSnapshot connectionInfo = wifi.getConnectionInfo();
			
			if (connectionInfo != null && connectionInfo.getNetworkId() != -1) {
				if (connectionInfo.getSsid() == null || connectionInfo.getBssid() == null) {
					return null;
				}
				
				String ssid = StringUtils.unquote(connectionInfo.getSsid());
				ObservedWifiEntry observedEntry = null;
				
				if (observedEntries != null) {
					for (ObservedWifiEntry entry : observedEntries) {
						// Here the BSSIDs must be equal exactly, case included.
						if (ssid.equals(entry.getSsid()) 
						   && connectionInfo.getBssid().equals(entry.getBssid())) {
							observedEntry = entry;
							break;
						}
					}
					if (observedEntry != null) {		
						observedEntry.setRssi(connectionInfo.getRssi());
						result = new ObservedAccessPoint(observedEntry.getSsid(), 
								observedEntry.getBssid(), observedEntry.getRssi(),
								observedEntry.getFirstSeenTimestamp(), 
								observedEntry.getFrequency());
					}
				}
				// The connection is not in the observed list: builds a temporary entry with
				// frequency 0 and the unquoted SSID, and does not add it to the list.
				if (observedEntry == null) {
					observedEntry = new ObservedWifiEntry(
						ssid, 
						connectionInfo.getBssid(), 
						System.currentTimeMillis(), 
						0, 
						connectionInfo.getRssi(), 
						null, 
						true);
					
					result = new ObservedAccessPoint(observedEntry.getSsid(), 
						observedEntry.getBssid(), observedEntry.getRssi(),
						observedEntry.getFirstSeenTimestamp(), 
						observedEntry.getFrequency());
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a new list of copies built under the lock, so callers can iterate without it; since
	 * the list field is never null, the result is never null either.
	 */
	public List<ObservedAccessPoint> getObservedAccessPoints() {
		synchronized (observedEntries) {
			List<ObservedAccessPoint> result = null;
			if (observedEntries != null) {
				result = new ArrayList<ObservedAccessPoint>();
				for (ObservedWifiEntry entry : observedEntries) {
					result.add(new ObservedAccessPoint(entry.getSsid(), entry.getBssid(), entry.getRssi(), entry.getFirstSeenTimestamp(), entry.getFrequency()));
				}
			}
			return result;
		}
	}

	/**
	 * Copies the observed list, drops entries without a name, sorts by name and then by priority
	 * from high to low, and keeps only the first entry of each name. For example, A/2, B/1 and A/5
	 * end up as A/5 and B/1. Returns an empty list when nothing is observed.
	 */
	public List<ObservedAccessPoint> getFilteredObservedAccessPoints() {
		log("WiFiObserver", "getObservedWifiAccessPointFilteredByBestSignal", "Filter the observed list by signal");
		
		List<ObservedAccessPoint> observedAccessPointList = new ArrayList<ObservedAccessPoint>();
		List<ObservedAccessPoint> observedAccessPoints = getObservedAccessPoints();
		if(observedAccessPoints != null && !observedAccessPoints.isEmpty()) {
			observedAccessPointList.addAll(observedAccessPoints);
			
			// Filter out null names APs.
			
			Iterator<ObservedAccessPoint> itOAP = observedAccessPointList.iterator();
			while(itOAP.hasNext()) {
				AccessPoint ap = itOAP.next();
				if(ap.getName() == null) {
					itOAP.remove();
				}
			}
			
			// Sort the list in alphabetical order.
			Collections.sort(observedAccessPointList, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareAccessPoints((AccessPoint)o1, (AccessPoint)o2);
				}
				
				public int compareAccessPoints(AccessPoint a, AccessPoint b) {
					int compareResult = a.getName().compareTo(b.getName());
					if (compareResult == 0) {
						if (a.getPriority() == b.getPriority()) {
							compareResult = 0;
						} else if (a.getPriority() > b.getPriority()) {
							compareResult = -1;
						} else {
							compareResult = 1;
						}
					}
					return compareResult;
				}
			});
			
			// Remove duplicate names APs, preserving the one with best priority.
			
			itOAP = observedAccessPointList.iterator();
			// The null-name filter may have emptied the list; then there is nothing to compare.
			ObservedAccessPoint previous = itOAP.hasNext() ? itOAP.next() : null;
			// Works only because sorting puts equal names next to each other, with the one to keep
			// first.
			while (itOAP.hasNext()) {
				ObservedAccessPoint oap = itOAP.next();
				if(oap.getName().equals(previous.getName())) {
					itOAP.remove();
				} else {
					previous = oap;
				}
			}
			
			for (ObservedAccessPoint oap : observedAccessPointList) {
				AgentLog.debug("Filtered AP:" + oap);
			}
		}
		return observedAccessPointList;		
	}

	public void onWifiStateChanged(Intent intent)
	{
		// The default of -1 marks a missing extra. States other than enabled and disabled, such as
		// enabling or disabling, fall through every branch and do nothing.
		int newWifiStateNum = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
		if(newWifiStateNum == -1)
		{
			Log.w("WiFiObserver", "Could not determine if the wifi has been enabled or disabled.");
		}
		else if(WifiManager.WIFI_STATE_ENABLED == newWifiStateNum)
		{
			// When Wi-Fi comes on, the rules evaluator's bans are cleared, provided the agent and
			// its evaluator exist.
			Log.d("WiFiObserver", "Wifi has been enabled so we are reseting the rule evaluator blacklists");
			OffloadAgent agent = OffloadAgent.getInstance();
			if(agent != null)
			{
				RulesEvaluator rulesEvaluator = agent.getPolicyManager();
				if(rulesEvaluator != null)
				{
					rulesEvaluator.clearBans();
				}
				else
				{
					Log.d("WiFiObserver", "Could not access the RulesEvaluator instance so we cannot reset the rule evaluator blacklists.");
				}
			}
			else
			{
				Log.d("WiFiObserver", "Could not access the Agent instance so we cannot reset the rule evaluator blacklists.");
			}
		}
		else if(WifiManager.WIFI_STATE_DISABLED == newWifiStateNum)
		{
			Log.d("WiFiObserver", "Wifi has been disabled so we are wiping list of observed wifi APs and clearing the active rule.");
			// Locked because a scan merge may be running on another thread.
			synchronized (observedEntries) {
				observedEntries.clear();
			}
			OffloadAgent agent = OffloadAgent.getInstance();
			if(agent != null)
			{
				RulesEvaluator rulesEvaluator = agent.getPolicyManager();
				if(rulesEvaluator != null)
				{
					// After the list is wiped, the active policy is deactivated, provided the
					// agent and its evaluator exist.
					rulesEvaluator.deactivatePolicy(false);
				}
				else
				{
					Log.d("WiFiObserver", "Could not access the RulesEvaluator instance so we cannot reset the active rule.");
				}
			}
			else
			{
				Log.d("WiFiObserver", "Could not access the Agent instance so we cannot reset the active rule.");
			}
		}
	}
}
