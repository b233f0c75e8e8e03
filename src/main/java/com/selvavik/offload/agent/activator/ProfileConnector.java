package com.selvavik.offload.agent.activator;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.policy.Policy.ConnectionResult;
import com.selvavik.offload.wispr.WisprAuthenticator;

/**
 * Connector that logs in through WisprAuthenticator.
 */
public class ProfileConnector implements Connector {

    private OffloadAgent agent;
    private String prefix;
    private String ssid;
    private String security;
    private String passphrase;

    public ProfileConnector(OffloadAgent agent, String prefix, String ssid, String security, String passphrase) {
        this.agent = agent;
        this.prefix = prefix;
        this.ssid = ssid;
        this.security = security;
        this.passphrase = passphrase;
    }

    @Override
    public ConnectionResult connect() {
        String fullSsid = ssid;

        // A null or empty prefix leaves the SSID bare; otherwise "corp" and "guest" give
        // "corp/guest".
        if (prefix != null && ! prefix.isEmpty()) {
            fullSsid = prefix + "/" + fullSsid;
        }

        WisprAuthenticator authenticator = new WisprAuthenticator(agent.getContext(), fullSsid, security);
        // The passphrase field is handed over as the redirect URL.
        authenticator.setRedirectUrl(passphrase);

        // A false login result maps to FAILED.
        return authenticator.login() ? ConnectionResult.CONNECTED : ConnectionResult.FAILED;
    }
}
