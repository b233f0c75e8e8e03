package com.selvavik.offload.agent.network.wlan.eap;

import android.net.wifi.WifiConfiguration;

import com.selvavik.andsf.policy.DataNode;

/**
 * Parse authentication block of hotspot node
 */
public interface EapAuthentication {

    /**
     * Returns true only when the EAP settings were written into config; false means config may be
     * partly filled and should not be used.
     */
    boolean parseEAPNode(DataNode eapCredentials, WifiConfiguration config);
}
