package com.selvavik.offload.agent.network.wlan;

import android.util.Log;

/**
 * Tracks the wifi state and reports the result of each state transition
 */
public class WifiStateTracker {
    private final static String TAG = WifiStateTracker.class.getName();

    /**
     * Stays null until the first trackState call.
     */
    private WifiState currentState;    // Updated by calling trackState()

    /**
     * Results whether a transition between two WiFi states was success or if it failed in some way
     */
    public enum TransitionResult {
        TRANSITION_OK,
        ERROR_CONNECTING,
        ERROR_AUTHENTICATING,
        ERROR_CONNECTION_LOST,
        ERROR_UNKNOWN,
    }

    /**
     * The only way to update the WiFi state that we track
     * @param state the new state, must not be null
     */
    public TransitionResult trackState(WifiState state) {
        if (state == null) {
            Log.e(TAG, "Cannot track a null state");
            throw new IllegalArgumentException("Cannot track a null state");
        }

        // Move the state around to the new state and see if it fails or not
        TransitionResult result = TransitionResult.TRANSITION_OK;
        WifiState oldState = null;
        if (currentState == null) {
            currentState = state;
        } else {
            oldState = currentState;
            result = oldState.transitionTo(state);
            // The new state is stored even when the transition reports an error, so the next check
            // starts from it.
            currentState = state;
        }

        return result;
    }

    public WifiState getCurrentState() {
        return currentState;
    }
}
