/*
 * Answers every location query with one of two fixed coordinate pairs and reports each provider as
 * enabled.
 */
package com.selvavik.offload.agent.location;

import android.location.Location;
import android.location.LocationListener;

import com.selvavik.util.AgentLog;

/**
 * Location provider that returns a fixed mocked location.
 */
public class MockLocationProvider implements LocationProvider
{
    /**
     * Chooses which fixed point buildMockLocation returns; false selects the second pair of
     * coordinates.
     */
    private static boolean mockOutsideRadius = false;
    /**
     * Static, so a registration through any instance replaces the listener kept from earlier ones.
     */
    private static LocationListener listener;

    @Override
    public boolean isProviderEnabled(String provider)
    {
        return true;
    }

    @Override
    public void requestUpdates(String provider, int minTime, int minDistance, LocationListener listener)
    {
        // minTime and minDistance are ignored; only the listener is kept.
        AgentLog.debug("Mock registered itself as a location listener");
        MockLocationProvider.listener = listener;
    }

    @Override
    public Location getLastKnownLocation(String provider)
    {
        return buildMockLocation(provider);
    }

    private static Location buildMockLocation(String provider)
    {
        // A new Location is built on each call, tagged with the requested provider name and given
        // 20 m accuracy.
        Location mockedLocation = new Location(provider);

        if (mockOutsideRadius == true) {
            mockedLocation.setLatitude(53.13602);
            mockedLocation.setLongitude(-6.30537);
            mockedLocation.setAccuracy(20.00f);
            AgentLog.debug("Mock returning location outside the radius");
        }
        else {
            mockedLocation.setLatitude(53.3421591928195);
            mockedLocation.setLongitude(-6.2779998779296875);
            mockedLocation.setAccuracy(20.00f);
            AgentLog.debug("Mock returning location inside the radius");
        }

        return mockedLocation;
    }
}
