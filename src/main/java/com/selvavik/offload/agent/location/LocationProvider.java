/*
 * Abstracts the location calls the agent needs, so a real system source or a fixed mock can be
 * swapped in.
 */
package com.selvavik.offload.agent.location;

import android.location.Location;
import android.location.LocationListener;

public interface LocationProvider
{
    boolean isProviderEnabled(String provider);

    void requestUpdates(String provider, int minTime, int minDistance, LocationListener listener);

    Location getLastKnownLocation(String provider);
}
