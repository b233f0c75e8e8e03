/*
 * Logs in to a hotspot through WisprAuthenticator, using the agent's context, a realm-qualified
 * user name, the password and a redirect URL. Each connect call builds a fresh authenticator, so
 * no login state is kept between calls.
 */
package com.selvavik.offload.agent.activator;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.policy.Policy.ConnectionResult;
import com.selvavik.offload.wispr.WisprAuthenticator;

public class ProfileConnector implements Connector {

    private OffloadAgent agent;
    private String realm;
    private String username;
    private String password;
    private String redirectUrl;

    /**
     * Realm may be null or empty; the other values are stored as given and read on each connect.
     */
    public ProfileConnector(OffloadAgent agent, String realm, String username, String password, String redirectUrl) {
        this.agent = agent;
        this.realm = realm;
        this.username = username;
        this.password = password;
        this.redirectUrl = redirectUrl;
    }

    @Override
    public ConnectionResult connect() {
        String loginName = username;

        // A null or empty realm leaves the user name bare; otherwise "corp" and "guest" give
        // "corp/guest".
        if (realm != null && ! realm.isEmpty()) {
            loginName = realm + "/" + loginName;
        }

        WisprAuthenticator authenticator = new WisprAuthenticator(agent.getContext(), loginName, password);
        // The redirect URL is handed over before login is called.
        authenticator.setRedirectUrl(redirectUrl);

        // A false login result maps to FAILED.
        return authenticator.login() ? ConnectionResult.CONNECTED : ConnectionResult.FAILED;
    }
}
