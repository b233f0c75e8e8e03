/*
 * Activator for the mobile-data technology, type 1. Activation leaves the current Wi-Fi network
 * through the WifiConnector, then asks the Device whether data is available and logs an error when
 * it is not. Connection state is read from that same Device.
 */
package com.selvavik.offload.agent.activator;

import com.selvavik.offload.agent.device.Device;
import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.network.wlan.WifiConnector;
import com.selvavik.offload.agent.network.wlan.emulator.WifiInfoSnapshot;
import com.selvavik.offload.agent.policy.Policy.ActivationResult;
import com.selvavik.util.AgentLog;

import java.util.List;

public class MobilePolicyActivator implements PolicyActivator {

    private Device dataMonitor;
    private WifiConnector wifiConnector;

    public MobilePolicyActivator(Device dataMonitor, WifiConnector wifiConnector) {
        this.dataMonitor = dataMonitor;
        this.wifiConnector = wifiConnector;
    }

    @Override
    public ActivationResult activate(List<AccessPoint> networks, boolean forwardProgressToAgent) {
        // Leave the current Wi-Fi network; forget it unless the user chose it
        WifiInfoSnapshot wifiInfo = wifiConnector.getConnectedWifiInfo();
        if (wifiInfo != null) {
            // The user-choice check runs before prepareWifi, and the SSID to forget comes from the
            // snapshot taken earlier.
            boolean connectedToUserSsid = wifiConnector.isConnectedToUserRequestedNetwork();
            wifiConnector.prepareWifi();
            if (!connectedToUserSsid) {
                wifiConnector.forgetSsid(wifiInfo.getSsid());
            }
        }

        if (!dataMonitor.isNetworkAvailable()) {
            AgentLog.error("ISMPPolicyActivatorTechnologyMobile::activate TODO enable data connection");
        }

        // Both the missing-data branch and the normal path end here, so activation reports OK in
        // every case.
        return ActivationResult.OK;
    }

    @Override
    public ActivationResult deactivate(boolean forwardProgressToAgent) {
        AgentLog.info("ISMPPolicyActivatorTechnologyMobile::deactivate TODO");

        return ActivationResult.OK;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // With no Device, the mobile link is taken as connected.
        return dataMonitor != null ? dataMonitor.isNetworkAvailable() : true;
    }

    @Override
    public boolean supportsNetwork(AccessPoint network) {
        // Matches getType, so only access points of type 1 are claimed.
        return (network.getType() == 1);
    }

    @Override
    public int getType() {
        return 1;
    }


    @Override
    public String getName() {
        return null;
    }

    @Override
    public String toString() {
        return "ISMPPolicyActivatorTechnologyMobile()";
    }
}
