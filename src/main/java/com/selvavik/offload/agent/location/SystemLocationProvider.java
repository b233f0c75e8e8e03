/*
 * Passes each location call straight to the Android LocationManager, which the constructor fetches
 * once from the given Context.
 */
package com.selvavik.offload.agent.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class SystemLocationProvider implements LocationProvider
{
    private LocationManager locationManager;

    public SystemLocationProvider(Context context)
    {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean isProviderEnabled(String provider)
    {
        return locationManager.isProviderEnabled(provider);
    }

    @Override
    public void requestUpdates(String provider, int minTime, int minDistance, LocationListener listener)
    {
        // minTime is in milliseconds and minDistance in metres, as LocationManager expects.
        locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
    }

    @Override
    public Location getLastKnownLocation(String provider)
    {
        // LocationManager returns null when it has no last fix for this provider, so callers must
        // handle null.
        return locationManager.getLastKnownLocation(provider);
    }
}
