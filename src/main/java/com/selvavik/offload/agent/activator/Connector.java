/*
 * Single-call contract for bringing up a connection and reporting its ConnectionResult.
 */
package com.selvavik.offload.agent.activator;

import com.selvavik.offload.agent.policy.Policy.ConnectionResult;

public interface Connector {
    ConnectionResult connect();
}
