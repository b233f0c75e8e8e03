/*
 * Logs in to a hotspot the same way as ProfileConnector but through Wispr1Authenticator. Each
 * connect call joins realm and user name, builds a new authenticator from the agent's context and
 * the redirect URL, and maps its login result.
 */
package com.selvavik.offload.agent.activator;

import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.policy.Policy.ConnectionResult;
import com.selvavik.offload.wispr.Wispr1Authenticator;

public class RoutedConnector implements Connector {

    private OffloadAgent agent;
    private String realm;
    private String username;
    private String password;
    private String redirectUrl;

    public RoutedConnector(OffloadAgent agent, String realm, String username, String password, String redirectUrl) {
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
        
        Wispr1Authenticator authenticator = new Wispr1Authenticator(agent.getContext(), loginName, password);
        // The redirect URL is handed over before login is called.
        authenticator.setRedirectUrl(redirectUrl);

        // Only two outcomes exist: true gives CONNECTED, false gives FAILED.
        return authenticator.login() ? ConnectionResult.CONNECTED : ConnectionResult.FAILED;
    }
}
