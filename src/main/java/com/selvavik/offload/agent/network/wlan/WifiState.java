package com.selvavik.offload.agent.network.wlan;

import com.selvavik.offload.agent.network.wlan.WifiStateTracker.TransitionResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The wpa supplicant states that WifiConnector tracks, and what a move from one to another means
 * for a connection attempt.
 */
public enum WifiState {
    UNINITIALIZED,
    INVALID,
    INACTIVE,
    DISCONNECTED,
    SCANNING,
    DORMANT,
    ASSOCIATING,
    ASSOCIATED,
    FOUR_WAY_HANDSHAKE,
    GROUP_HANDSHAKE,
    COMPLETED;

    /**
     * The states the supplicant passes through while it joins an access point.
     */
    public static final List<WifiState> TRANSITIONAL_STATES = Collections.unmodifiableList(
            Arrays.asList(ASSOCIATING, ASSOCIATED, FOUR_WAY_HANDSHAKE, GROUP_HANDSHAKE));

    /**
     * Dropping back to DISCONNECTED or INACTIVE while associating fails the connection, during the
     * key handshakes fails the authentication, and after COMPLETED loses the connection; any other
     * move is fine.
     */
    public TransitionResult transitionTo(WifiState next) {
        // INVALID is an error from any state, including before the drop cases.
        if (next == INVALID) {
            return TransitionResult.ERROR_UNKNOWN;
        }
        // Only a drop to DISCONNECTED or INACTIVE can fail an attempt; SCANNING, DORMANT and the
        // joining states are always fine.
        if (next != DISCONNECTED && next != INACTIVE) {
            return TransitionResult.TRANSITION_OK;
        }
        switch (this) {
            case ASSOCIATING:
            case ASSOCIATED:
                return TransitionResult.ERROR_CONNECTING;
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
                return TransitionResult.ERROR_AUTHENTICATING;
            case COMPLETED:
                return TransitionResult.ERROR_CONNECTION_LOST;
            // From an idle state such as UNINITIALIZED, SCANNING or DISCONNECTED itself, a drop is
            // no failure.
            default:
                return TransitionResult.TRANSITION_OK;
        }
    }
}
