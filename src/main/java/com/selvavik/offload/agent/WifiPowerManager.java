/*
 * Switches the WiFi radio on or off from the device's position to save battery. While enabled it
 * listens to the Device monitor, and each cell or location change queues updateWifiState on the
 * shared TaskExecutor, so checks run one at a time off the caller's thread. A check leaves WiFi
 * alone when configuration keeps it off or it is already connected; otherwise it wants WiFi on
 * near a stored private access point or when an access-area criterion applies. The wifiEnabled
 * field records the state this class last set, so WiFi the user switched on is left on.
 */
package com.selvavik.offload.agent;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.selvavik.offload.agent.f.location.LocationCriteria;
import com.selvavik.offload.agent.cache.AccessPointCache;
import com.selvavik.offload.agent.database.AccessPointDetails;
import com.selvavik.offload.agent.database.ApRepository;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.WlanManager;

import java.util.List;

public class WifiPowerManager implements Device.DeviceListener {
	private static final String TAG = "WifiPowerManager";
	private Context context;
	private boolean enabled = false;
	private Device monitor;
	/**
	 * Starts from the radio state seen at construction; disableWifi compares it with the live
	 * state.
	 */
	private boolean wifiEnabled;
	private AccessPointCache locationDatabase;
	ConnectivityManager connectivityManager;

	public WifiPowerManager(Context context, Device monitor) {
		super();
		this.context = context;
		wifiEnabled = WlanManager.getInstance(context).getWifiManagerApi().isWifiEnabled(); // Initial
																									// wifi
																									// status
		this.monitor = monitor;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Log.d(TAG, "Created");
	}

	/**
	 * The flag keeps the same listener from being registered twice.
	 */
	public void enableBatterySaver() {
		if (!enabled) {
			Log.d(TAG, "Enabling WiFi battery saver");

			enabled = true;
			monitor.addListener(this);
		}
	}

	public void disableBatterySaver() {
		if (enabled) {
			Log.d(TAG, "Disabling WiFi battery saver");

			enabled = false;
			monitor.removeListener(this);
		}
	}

	@Override
	public void onCellLocationChanged(GsmCellLocation location) {
		requestUpdate();
	}

	@Override
	public void onLocationChanged(Location location) {
		requestUpdate();
	}

	/**
	 * Fetched on first use and then kept.
	 */
	private AccessPointCache getLocationDatabase() {
		if (locationDatabase == null) {
			locationDatabase = AccessPointCache.getInstance();
		}
		return locationDatabase;
	}

	public void requestUpdate() {
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				updateWifiState();
			}
		});
	}

	public void updateWifiState() {
		Log.d(TAG, "Checking for desired WiFi state");

		WifiConnector wl = WifiConnector.getInstance();

		// A null WifiConnector skips this branch and the check continues.
		if (wl != null && !wl.isWifiEnabled()) {
			Log.d(TAG, "manageWifiPowerImpl, the WifiInterface can not be enable (due to use configuration)");
		}

		else if (isWifiConnected()) {
			Log.d(TAG, "WiFi is connected");

		} else {
			// The private access point test runs first; the area criteria are consulted only when
			// it fails.
			boolean enable = isInPrivateAccessPointRange();
			if (!enable) {
				enable = isAndsfLocationMatch();
			}

			boolean currentState = WlanManager.getInstance(context).getWifiManagerApi().isWifiEnabled();
			// The radio changes only when the wanted and actual states differ.
			if (enable && !currentState) {
				Log.d(TAG, "Enabling WiFi");
				enableWifi();

			} else if (!enable && currentState) {
				disableWifi();
			}

		}
	}

	private boolean isInPrivateAccessPointRange() {
		List<AccessPointDetails> accessPoints = ApRepository.getInstance().getAllAccessPoints();
		android.location.Location currentLocation = monitor.getLastLocation();

		// Without a known location no access point counts as in range; access points without a
		// location are skipped.
		if (currentLocation != null) {
			for (AccessPointDetails accessPoint : accessPoints) {
				if (accessPoint.hasLocation()) {
					float distanceMeters = currentLocation.distanceTo(accessPoint.getLocation());

					float providerAccuracyMeters = currentLocation.getAccuracy();

					// In range means within the fix accuracy plus a 50 m margin; e.g. 30 m
					// accuracy and an access point 70 m away gives 70 ≤ 80, so WiFi is wanted.
					if (distanceMeters <= providerAccuracyMeters + 50.0F) {
						Log.d(TAG, "WiFi should be enabled because in range of private access point " + accessPoint.getLocation());
						return true;
					}

				}
			}
		}

		return false;
	}

	private boolean isAndsfLocationMatch() {
		// The first criterion reporting excluded or matching returns true; an empty list gives
		// false.
		for (LocationCriteria criteria : getLocationDatabase().getNetworkAccessAreas()) {

			if (criteria.isExcluded()) {
				Log.d(TAG, "WiFi should be enabled because at least one location is " + "WiFi location"); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}

			if (criteria.matches()) {
				Log.d(TAG, "WiFi should be enabled because ANDSF location match : " + criteria);
				return true;
			}
		}
		return false;
	}

	private boolean isWifiConnected() {
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo may return null on devices without WiFi, which count as not connected.
		return info != null && info.isConnectedOrConnecting();
	}

	public boolean enableWifi() {
		Log.d(TAG, "Enabling WiFi");

		// Set before the call and kept even if setWifiEnabled returns false.
		wifiEnabled = true;

		return WlanManager.getInstance(context).getWifiManagerApi().setWifiEnabled(true);
	}

	public void disableWifi() {
		// A mismatch means the radio was changed elsewhere: after this class turned WiFi off
		// (field false) and the user turned it on (live true), it stays on.
		if (wifiEnabled != WlanManager.getInstance(context).getWifiManagerApi().isWifiEnabled()) {
			Log.d(TAG, "User enabled WiFi explicitly. Will not disable WiFi.");
		} else {
			Log.d(TAG, "Disabling WiFi");

			wifiEnabled = false;

			WlanManager.getInstance(context).getWifiManagerApi().setWifiEnabled(false);

		}
	}
}
