// Stand-in for the phone's mobile data link, which Robolectric does not play: a shadow of
// ConnectivityManager that brings up the high-priority mobile link on request and records the
// hosts routed over it; a route is granted while the link is still coming up.
package standin;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(ConnectivityManager.class)
public class MobileData extends ShadowConnectivityManager {

    /** The IPv4 hosts routed over mobile, as dotted addresses. */
    public static final Set<String> routes = ConcurrentHashMap.newKeySet();

    public static void reset() {
        routes.clear();
    }

    @Implementation
    protected int startUsingNetworkFeature(int networkType, String feature) {
        if (networkType != ConnectivityManager.TYPE_MOBILE || !"enableHIPRI".equals(feature)) {
            return -1;
        }
        return 1;
    }

    @Implementation
    protected int stopUsingNetworkFeature(int networkType, String feature) {
        // Ignores both arguments and drops every route, where Android stops only the feature
        // named.
        routes.clear();
        return 1;
    }

    /** The address comes in network byte order, lowest byte first. */
    @Implementation
    protected boolean requestRouteToHost(int networkType, int hostAddress) {
        if (networkType != ConnectivityManager.TYPE_MOBILE_HIPRI) {
            return false;
        }
        routes.add((hostAddress & 0xff) + "." + (hostAddress >> 8 & 0xff) + "." + (hostAddress >> 16 & 0xff) + "." + (hostAddress >>> 24));
        return true;
    }
}
