// Stand-in for the kernel's per-app byte counters, which Robolectric's TrafficStats leaves
// unsupported: a shadow of TrafficStats that answers received and sent bytes by UID.
package standin;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(TrafficStats.class)
public class AppTraffic extends ShadowTrafficStats {

    /** Received and sent bytes of each UID counted so far. */
    public static final Map<Integer, long[]> uids = new ConcurrentHashMap<>();

    @Implementation
    protected static long getUidRxBytes(int uid) {
        long[] bytes = uids.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[0];
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        long[] bytes = uids.get(uid);
        return bytes == null ? TrafficStats.UNSUPPORTED : bytes[1];
    }
}
