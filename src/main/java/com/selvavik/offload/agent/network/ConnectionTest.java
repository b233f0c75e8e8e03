package com.selvavik.offload.agent.network;

/**
 * Proxy interface for tests that establish connections to a resource using different protocols
 */
public interface ConnectionTest {
    /**
     * All implementations must have a method {@code canConnect()}
     * @return {@code true} if the connection is ok or {@code false} if it is not ok
     */
    public boolean canConnect();
}
