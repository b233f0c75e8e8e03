/*
 * Samples per-app byte counts since a baseline and files each app's newest increase under Wi-Fi or
 * a mobile generation, then writes the totals to the database and starts a new baseline.
 * snapshotBaselines records the mobile and per-uid starting counters. sampleTraffic runs under the
 * lock, turns current counters into totals since that baseline and hands them to the DataUsageMap.
 * storeUsage, also under the lock, inserts rows and then calls snapshotBaselines. A sample is
 * judged mobile when the device-wide mobile counters grew since the previous sample.
 */
package com.selvavik.offload.agent.datausage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.selvavik.offload.agent.database.DataUsageDao;
import com.selvavik.offload.agent.datausage.DataUsageTypes.NetworkGeneration;
import com.selvavik.offload.api.ApplicationDataUsageFilter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for gathering and storing data usage information.
 * 
 */
public class DataUsageMonitor {

	private static final String TAG = DataUsageMonitor.class.getName();

	// measurements will be synchronized
	private Object lock = new Object();

	private Context context;
	private ConnectivityManager connectivityManager;
	private DataUsageDao usageDatabase;
	private DataUsageMap usageMap;

	/**
	 * Mobile bytes received since the baseline, as measured by the previous sample; the next
	 * sample compares its own value with this to tell whether mobile traffic flowed in between.
	 */
	private long lastMobileRx;
	private long lastMobileTx;
	private long initialMobileRx;
	private long initialMobileTx;

	/**
	 * Per-uid counters at the last baseline; a new baseline overwrites the entries for uids that
	 * are active at that moment and keeps the rest.
	 */
	private Map<Integer, Long> initialUidRx = new HashMap<Integer, Long>();
	private Map<Integer, Long> initialUidTx = new HashMap<Integer, Long>();

	public DataUsageMonitor(Context c) {
		usageMap = new DataUsageMap();
		lastMobileRx = 0;
		lastMobileTx = 0;
		initialMobileRx = 0;
		initialMobileTx = 0;

		connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		usageDatabase = new DataUsageDao(c);
		context = c;
	}

	/**
	 * Starts a new measuring period: it replaces the usage map, dropping earlier totals, and reads
	 * fresh baselines. Stored totals must be written before this call or they are lost.
	 */
	public void snapshotBaselines() {

		usageMap = new DataUsageMap();
		lastMobileRx = 0;
		lastMobileTx = 0;
		initialMobileRx = 0;
		initialMobileTx = 0;

		initialMobileRx = readMobileRxBytes();
		initialMobileTx = readMobileTxBytes();

		for (Integer uid : RunningUids.getActiveUids(context)) {

			initialUidRx.put(uid, TrafficStats.getUidRxBytes(uid));
			initialUidTx.put(uid, TrafficStats.getUidTxBytes(uid));
		}
	}

	public void sampleTraffic() {
		Log.d(TAG, "monitorDataUsage() - start");

		// Synchronize net traffic sampling.
		synchronized (lock) {
			boolean isUsingWifi = isWifiConnected();
			NetworkGeneration networkGeneration = currentNetworkType();

			long mobileRx = readMobileRxBytes();

			long differentialRx = 0;
			if (initialMobileRx > mobileRx) {
				Log.w(TAG, "Measured initialMobileRxBytes > curMobileRxBytes which should not be.");
			} else {
				differentialRx = mobileRx - initialMobileRx;
			}

			long mobileTx = readMobileTxBytes();

			long differentialTx = 0;
			if (initialMobileTx > mobileTx) {
				Log.w(TAG, "Measured initialMobileTxBytes > curMobileTxBytes which should not be.");
			} else {
				differentialTx = mobileTx - initialMobileTx;
			}

			// A uid without a baseline entry, such as an app started since the last snapshot,
			// keeps its full counter value as its total; a drop below the baseline is clamped to
			// 0.
			for (Integer uid : RunningUids.getActiveUids(context)) {

				long uidRxBytes = TrafficStats.getUidRxBytes(uid);
				long uidTxBytes = TrafficStats.getUidTxBytes(uid);

				if (initialUidRx.containsKey(uid)) {
					uidRxBytes = uidRxBytes - initialUidRx.get(uid);
					if (uidRxBytes < 0) {
						Log.w(TAG, "Measured uidRxBytes for uid=[" + uid
								+ "] is negitive. This should not be... using 0 instead.");
						uidRxBytes = 0;
					}
				}

				if (initialUidTx.containsKey(uid)) {
					uidTxBytes = uidTxBytes - initialUidTx.get(uid);
					if (uidTxBytes < 0) {
						Log.w(TAG, "Measured uidTxBytes for uid=[" + uid
								+ "] is negitive. This should not be... using 0 instead.");
						uidTxBytes = 0;
					}
				}

				// These totals are cumulative since the baseline; UidDataUsage derives the
				// per-sample increase from consecutive calls.
				usageMap.recordTraffic(uid, uidRxBytes, uidTxBytes);
			}

			// Example: the mobile baseline rx is 1000. A sample reading 1500 gives a differential
			// of 500, above the previous 0, so its increases go to the current generation. A next
			// sample still at 1500 gives 500, which is not above 500, so its increases go to
			// Wi-Fi.
			for (UidDataUsage usage : usageMap.getUsages().values()) {

				// If the application got some traffic
				if (usage.hasNewTraffic()) {

					/*
					 * The traffic is counted as mobile traffic when the mobile
					 * byte counters grew since the last sample, otherwise as
					 * Wi-Fi traffic.
					 */
					if (differentialRx > lastMobileRx || differentialTx > lastMobileTx) {
						// If the device is using mobile data .
						applyMobileTraffic(usage, networkGeneration);
					} else {
						applyWifiTraffic(usage);
					}
				}
			}

			// Update the current data usage measurements
			lastMobileRx = differentialRx;
			// These become the reference for the next sample; snapshotBaselines resets them to 0
			// together with the initial counters.
			lastMobileTx = differentialTx;
		}

		Log.d(TAG, "monitorDataUsage() - finish");
	}

	/**
	 * Store all new data usage information to the database.
	 */
	public void storeUsage() {

		// Holding the same lock as sampleTraffic keeps a sample from running between the inserts
		// and the baseline reset.
		synchronized (lock) {
			Date date = new Date();

			for (UidDataUsage usage : usageMap.getUsages().values()) {
				long fixedTime = date.getTime();
				// Only uids whose counters rose in the most recent sample get a row, and every row
				// carries the timestamp from the single Date above.
				if (usage.hasNewTraffic()) {
					Log.d(TAG, "date(" + date + "," + fixedTime + ") " + usage.toString());
					usageDatabase.insert(UidDataUsage.toContentValues(fixedTime, usage));
				}
			}
			snapshotBaselines();
		}

		Log.d(TAG, "storeDataUsage() - finish");
	}

	/**
	 * Delete data usage records older then the time given by
	 * {@link ApplicationDataUsageFilter#MONTH}
	 */
	public void trimUsage() {
		int rowsDeleted = usageDatabase.delete(
				" DATE < " + ApplicationDataUsageFilter.MONTH.getTime(), null);
		Log.d(TAG, "trimmed " + rowsDeleted + " rows of  Data Usage.");
	}

	private void applyWifiTraffic(UidDataUsage usage) {
		usageMap.addWifiTraffic(usage.getUid());
	}

	private void applyMobileTraffic(UidDataUsage usage, NetworkGeneration networkGeneration) {
		// With no mobile network info the generation is null and the increase is recorded nowhere.
		if (networkGeneration != null) {
			switch (networkGeneration) {
				case type2G:
					usageMap.add2gTraffic(usage.getUid());
					break;
				case type3G:
					usageMap.add3gTraffic(usage.getUid());
					break;
				case type4G:
					usageMap.add4gTraffic(usage.getUid());
					break;
			}
		}
	}

	private boolean isWifiConnected() {
		// False on devices that report no Wi-Fi network info.
		NetworkInfo info = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * Subtypes not listed, including unknown ones, count as 3G; null is returned only when there
	 * is no mobile network info.
	 */
	private NetworkGeneration currentNetworkType() {
		NetworkInfo info = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info == null) {
			return null;
		}

		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return NetworkGeneration.type3G;
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return NetworkGeneration.type2G;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return NetworkGeneration.type4G;
			default:
				return NetworkGeneration.type3G;
		}
	}

	/**
	 * An UNSUPPORTED counter reads as 0, which keeps both differentials at 0, so every sample is
	 * filed as Wi-Fi.
	 */
	private long readMobileRxBytes() {
		long mobileBytes = TrafficStats.getMobileRxBytes();
		if (mobileBytes == TrafficStats.UNSUPPORTED) {
			Log.w(TAG,
					"TrafficStats.getMobileRxBytes() is unsupported. Returning 0 from getWifiTotalRxBytes()");
			mobileBytes = 0;
		}
		return mobileBytes;
	}

	private long readMobileTxBytes() {
		long mobileBytes = TrafficStats.getMobileTxBytes();
		if (mobileBytes == TrafficStats.UNSUPPORTED) {
			Log.w(TAG,
					"TrafficStats.getMobileTxBytes() is unsupported. Returning 0 from getWifiTotalTxBytes()");
			mobileBytes = 0;
		}
		return mobileBytes;
	}
}
