package com.selvavik.offload.agent.network;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Picks the connectivity test that matches the URL scheme.
 */
public class ConnectionTestFactory {
    /**
     * Returns an instance of {@code ConnectionTest} based on the protocol of the URL passed in
     * @param url the URL to test a connection to
     * @return the connection test for the URL's protocol
     * @throws CheckException if the HTTPS test cannot be set up
     */
    public static ConnectionTest createTest(URL url) throws CheckException {
        ConnectionTest test = null;
        // Scheme matching ignores case, so "HTTP" and "Https" take the same branches; any other
        // scheme gets the generic URL test.
        if ("http".equalsIgnoreCase(url.getProtocol())) {
            test = new HttpConnectionChecker(url);
        } else if ("https".equalsIgnoreCase(url.getProtocol())) {
            // Failures to set up the HTTPS test are wrapped in CheckException, so callers handle
            // one exception type.
            try {
                test = new HttpsConnectionChecker(url);
            } catch (KeyManagementException e) {
                throw new CheckException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new CheckException(e);
            }
        } else {
            test = new UrlConnectionTester(url);
        }
        return test;
    }
}
