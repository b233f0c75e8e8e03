package com.selvavik.offload.agent.device;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.location.LocationProvider;

import java.util.UUID;

/**
 * A mobile device without a SIM card. Its device and client IDs are
 * generated UUIDs kept in the agent configuration.
 *
 */
public class DeviceWithoutSimCard extends Device {
	
	private static String cachedDeviceId = null;
	private static String cachedClientId = null;

	public DeviceWithoutSimCard(Context context, LocationProvider locationProvider) {
		super(context, locationProvider);
	}

	@Override
	public String getDeviceId() {
		if (cachedDeviceId == null) {

			// Attempt to read pre-computed UUID from config (cache it)
			String confDeviceId = AgentConfig.getString("device_without_simcard_deviceid");
			// A null or empty configured value counts as absent and causes a new UUID to be
			// generated and saved.
			if ((confDeviceId == null) || confDeviceId.isEmpty()) {
				// If not in config then generate one (cache it)
				cachedDeviceId = generateUuid();
				// then write it to the config
				AgentConfig.setString("device_without_simcard_deviceid", cachedDeviceId);
			} else {
				cachedDeviceId = confDeviceId;
			}
		}
		return cachedDeviceId;
	}

	@Override
	public String getClientId() {
		if (cachedClientId == null) {
			// Attempt to read pre-computed UUID from config (cache it)
			String confClientId = AgentConfig.getString("device_without_simcard_clientid");
			if ((confClientId == null) || confClientId.isEmpty()) {
				// If not in config then generate one (cache it)
				cachedClientId = generateUuid();
				// then write it to the config
				AgentConfig.setString("device_without_simcard_clientid", cachedClientId);
			} else {
				cachedClientId = confClientId;
			}
		}
		return cachedClientId;
	}

	/**
	 * "*" makes matchesPlmn() accept every PLMN.
	 */
	@Override
	public String getPlmn() {
		// Star-marked policies are associated with any PLMN
		return "*";
	}

	@Override
	public boolean usesSimCard() {
		return false;
	}

	/**
	 * Without a radio the signal and dBm values are 0, not the -1 that DeviceWithSimCard reports
	 * for unknown.
	 */
	@Override
	public int getGsmSignalStrength() {
		return 0;
	}

	@Override
	public int getGsmDbm() {
		return 0;
	}

	@Override
	public int getNetworkType() {
		return TelephonyManager.NETWORK_TYPE_UNKNOWN;
	}
	
	@Override
	public GsmCellLocation getCellLocation() {
		return null;
	}
	
	@Override
	public boolean  isNetworkAvailable() { 
		return false;
	}
	
	@Override
	public boolean isMobileDataEnabled() {
		return false;
	}

	public String generateUuid() {
		// Generate a UUID
		return UUID.randomUUID().toString();
	}

}
