/*
 * Tags Wi-Fi scan results with the device's last network location and stores them in ApRepository.
 * Access points whose SSID is in AccessPointCache go through the Andsf find and save calls and get
 * their location refreshed on every broadcast. Other access points are saved only when their SSID
 * matches a configured network and no record exists for that SSID and BSSID, so their location is
 * recorded once and not refreshed. Nothing is written when there is no last location or no scan
 * results.
 */
package com.selvavik.offload.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.selvavik.offload.agent.cache.AccessPointCache;
import com.selvavik.offload.agent.database.AccessPointDetails;
import com.selvavik.offload.agent.database.ApRepository;
import com.selvavik.offload.agent.network.wlan.WlanManager;
import com.selvavik.offload.agent.routing.StringUtils;
import com.selvavik.util.AgentLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateLocationWiFiScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AgentConfig.init(context.getApplicationContext());

        // Without a location provider there is nothing to update
        if (OffloadAgent.host == null) {
            AgentLog.error("UpdateLocationWiFiScanReceiver failed to get Agent.locationProviderManager");
            return;
        }
        // "network" is the name of the network location provider.
        Location lastKnownLocation = OffloadAgent.host.getLastKnownLocation("network");
        ApRepository database = getAccessPointDatabase(context);

        if (lastKnownLocation != null) {

            // Computed once per broadcast and reused for every scan result.
            Set<String> knownSsids = getKnownSsids(context, intent);

            WlanManager wlanMgr = WlanManager.getInstance(context);
            List<android.net.wifi.ScanResult> results = wlanMgr.getWifiController().getScanResults();
            if (results != null) {
                for (ScanResult scanResult : results) {
                    // The SSID is unquoted so that it compares equal to the unquoted cache keys
                    // and the unquoted configured-network names.
                    String ssid = StringUtils.unquote(scanResult.SSID);
                    if (AccessPointCache.getInstance().hasAccessPoint(ssid)) {
                        // Try to find the antenna information in the database
                        AccessPointDetails persited = database.findAndsfAccessPoint(ssid, scanResult.BSSID);
                        // The record is looked up by both SSID and BSSID, so each radio of a
                        // network gets its own entry, and a new one is created when none exists.
                        persited = (persited != null) ? persited : new AccessPointDetails(ssid, scanResult.BSSID);
                        persited.updateLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                        database.saveAndsfAccessPoint(persited);
                    }
                    else {
                        // Check if it's an access point that's currently known to the system
                        AccessPointDetails persited = database.findAccessPoint(ssid, scanResult.BSSID);
                        // An existing record is left untouched, and an unknown SSID is not saved
                        // at all.
                        if (persited == null && knownSsids.contains(ssid)) {
                            persited = new AccessPointDetails(ssid, scanResult.BSSID);
                            persited.updateLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                            database.saveAccessPoint(persited);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns an empty set when the controller reports no configured networks.
     */
    public Set<String> getKnownSsids(Context context, Intent intent) {
        WlanManager wlanMgr = WlanManager.getInstance(context);
        List<WifiConfiguration> configuredNetworks = wlanMgr.getWifiController().getConfiguredNetworks();
        Set<String> knownSsids = new HashSet<String>();
        if (configuredNetworks != null) {
            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                knownSsids.add(StringUtils.unquote(configuredNetwork.SSID));
            }
        }
        return knownSsids;
    }

    public ApRepository getAccessPointDatabase(Context context) {
        // The repository is initialised here when it has no instance yet, so the receiver also
        // works before MainService has created one.
        ApRepository database = ApRepository.getInstance();
        if (database == null) {
            ApRepository.init(context);
            database = ApRepository.getInstance();
        }
        return database;
    }

}
