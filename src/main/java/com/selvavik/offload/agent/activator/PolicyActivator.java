/*
 * Contract for a network technology that can be activated for a list of access points,
 * deactivated, and queried for availability, connection state, type and name.
 */
package com.selvavik.offload.agent.activator;

import com.selvavik.offload.agent.network.AccessPoint;
import com.selvavik.offload.agent.policy.Policy.ActivationResult;

import java.util.List;

public interface PolicyActivator {

    boolean isAvailable();

    ActivationResult activate(List<AccessPoint> networks, boolean performNegotiation);

    ActivationResult deactivate(boolean forwardProgressToAgent);

    boolean supportsNetwork(AccessPoint accessPoint);

    boolean isConnected();

    int getType();

    String getName();

}
