package com.selvavik.syncml.auth;

import com.selvavik.syncml.SyncMlMessage;

/**
 * Interface pattern for different Authentication Types
 */
public interface Auth {

    /**
     * Adds this scheme's credentials to the message header; implementations append a Cred element.
     */
    void apply(SyncMlMessage msg);

    void setNonce(String nonce);

    String getUsername();
}
