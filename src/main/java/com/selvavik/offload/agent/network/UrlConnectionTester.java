package com.selvavik.offload.agent.network;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Is connected tester to test the connectivity a url
 */
public class UrlConnectionTester implements ConnectionTest {
    private final static String LOG_TAG = UrlConnectionTester.class.getName();
    private URL url;

    /**
     * The URL is required up front so that canConnect never meets a null.
     */
    public UrlConnectionTester(URL url) {
        if (url == null) {
            throw new IllegalArgumentException("Cannot test connect to a null URL");
        }
        this.url = url;
    }

    @Override
    public boolean canConnect() {
        boolean connectionAvailable = false;
        try {
            // Contacts the host, with the HTTP check's 5 second limit; true once the connection is
            // made.
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.connect();
            connectionAvailable = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not open a connection to [" + url + "]");
        }
        return connectionAvailable;
    }
}
