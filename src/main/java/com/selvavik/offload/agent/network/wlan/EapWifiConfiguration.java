/*
 * Configures an access point for 802.1x from EAP nodes read through the agent's ANDSF API.
 * configureEap resets the platform configuration to EAP key management, then fetches each
 * referenced EAP node with a GET command, picks an authenticator from the node's MethodType, and
 * lets that authenticator fill in the shared wifiConfiguration. The call must come after the SSID
 * and BSSID are known only in the sense that getWifiConfiguration adds them later; configureEap
 * itself sets neither.
 */
package com.selvavik.offload.agent.network.wlan;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.andsf.policy.HandleResult;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.network.wlan.eap.EapAuthentication;
import com.selvavik.offload.agent.network.wlan.eap.EapAuthenticationPEAPMSCHAPV2;
import com.selvavik.offload.agent.network.wlan.eap.EapAuthenticationSIM;
import com.selvavik.offload.agent.network.wlan.eap.EapTtlsMschapv2Authenticator;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.util.AgentLog;

import java.util.Map;

/**
 * An 802.1x access point whose EAP settings come from the ./ConnMO_EAP nodes that its ConnMO
 * ToEAPRef entries point at.
 */
public class EapWifiConfiguration extends ObservedAccessPoint {

    /**
     * Tries each ToEAPRef/* /EAPRef in turn and keeps the first EAP method (18 SIM, 21 TTLS,
     * 25 PEAP) whose authenticator accepts its node; FAILED when none does.
     */
    public WifiConnector.ConnectionStatus configureEap(DataNode toEapRef) {
        OffloadAgent agent = OffloadAgent.getInstance();
        // Without an agent there is no way to read the EAP nodes, so this returns before the
        // security mode or configuration is touched.
        if (agent == null) {
            AgentLog.error("EapWifiConfiguration::configureEap failed to get Agent instance");
            return WifiConnector.ConnectionStatus.FAILED;
        }
        // The mode must be set first because applySecurityMode reads it; the fresh configuration
        // it builds, with WPA_EAP and IEEE8021X set, replaces any earlier one and is what the
        // authenticators write into.
        setSecurityMode("802.1x");
        applySecurityMode();
        // Which entry counts as first follows the iteration order of the map getChildren returns.
        for (Map.Entry<String, DataNode> entry : toEapRef.getChildren().entrySet()) {
            DataNode eapRef = entry.getValue().getChild("EAPRef");
            if (eapRef == null || eapRef.getValue() == null) {
                continue;
            }
            String uri = (String) eapRef.getValue();
            // The GET names the EAP URI as a NODE item, and the result data is looked up by that
            // same URI.
            HandleResult result = agent.getAndsfApi().execute(new Command(Command.CommandType.GET, 4, "", new Item(uri, Item.Format.NODE, null)));
            // A failed GET or a result without the URI leaves eapNode null, which ends in the
            // log-and-skip below.
            DataNode eapNode = result.isSuccess() ? result.getData().get(uri) : null;
            DataNode methodType = eapNode == null ? null : eapNode.getChild("MethodType");
            if (methodType == null) {
                AgentLog.error("EapWifiConfiguration::configureEap no EAP method at " + uri);
                continue;
            }
            EapAuthentication authenticator;
            // The MethodType value has to be an Integer for this cast and unboxing to succeed.
            switch ((Integer) methodType.getValue()) {
                case 18:
                    authenticator = new EapAuthenticationSIM();
                    break;
                case 21:
                    authenticator = new EapTtlsMschapv2Authenticator();
                    break;
                case 25:
                    authenticator = new EapAuthenticationPEAPMSCHAPV2();
                    break;
                default:
                    AgentLog.error("EapWifiConfiguration::configureEap unsupported EAP method " + methodType.getValue() + " at " + uri);
                    // This continue belongs to the for loop, so an unknown method moves on to the
                    // next EAPRef.
                    continue;
            }
            if (authenticator.parseEAPNode(eapNode, wifiConfiguration)) {
                return WifiConnector.ConnectionStatus.OK;
            }
        }
        // Also reached when toEapRef has no children at all.
        return WifiConnector.ConnectionStatus.FAILED;
    }
}
