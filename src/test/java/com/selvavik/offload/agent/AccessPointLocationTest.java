/*
 * Checks where the agent places access points after scans, with the device first at TestDevice's
 * fix and then moved. move feeds a new network fix through the location shadow and idles the main
 * looper so that the fix is delivered. scan, from AgentTestBase, lets the agent see the networks
 * shown on WifiDevice. The tests cover ANDSF access points, a network configured on the device,
 * and a change of credentials.
 */
package com.selvavik.offload.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dradavel.wifi.TestDevice;
import com.selvavik.offload.api.APDetails;

import org.junit.Test;

import standin.WifiDevice;

/** Each scan places the ANDSF access points seen where the device is. */
public class AccessPointLocationTest extends AgentTestBase {

    /**
     * The fix is simulated through the shadow, and idling the main looper delivers it before the
     * next scan reads it.
     */
    private Location move(double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(50);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        return here;
    }

    @Test
    public void eachScanMovesTheAndsfAccessPointsSeenTowardsTheDevice() {
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        WifiDevice.show("Neighbour", "02:00:00:00:00:09", -70, "WPA", "theirs");
        scan();
        APDetails home = offload.getAndsfAccessPoint("Home-WPA", "02:00:00:00:00:01");
        assertEquals(TestDevice.LATITUDE, home.getLocation().getLatitude(), 1e-9);
        assertEquals(1, home.getNumberOfLocationReports());

        // Worked numbers: the device moves by +0.002 latitude and +0.004 longitude. After the
        // second scan the access point sits at +0.001 and +0.002, the mean of its two reports,
        // with a report count of 2.
        Location moved = move(TestDevice.LATITUDE + 0.002, TestDevice.LONGITUDE + 0.004);
        assertEquals(moved, offload.getLocation());
        scan();
        assertEquals(1, offload.getAndsfAccessPoints().size());
        home = offload.getAndsfAccessPoints("Home-WPA").get(0);
        assertEquals(TestDevice.LATITUDE + 0.001, home.getLocation().getLatitude(), 1e-9);
        assertEquals(TestDevice.LONGITUDE + 0.002, home.getLocation().getLongitude(), 1e-9);
        assertEquals(2, home.getNumberOfLocationReports());
        // Neighbour is seen in both scans but has no ANDSF entry.
        assertNull(offload.getAndsfAccessPoint("Neighbour", "02:00:00:00:00:09"));
    }

    @Test
    public void aNetworkConfiguredOnTheDeviceIsKeptWhereItWasFirstSeen() {
        // Office is configured on the device before it is seen, so it is stored as user defined.
        // It stays at the first scan's fix with a single report and does not appear among the
        // ANDSF points.
        userNetwork("Office", null);
        WifiDevice.show("Office", "02:00:00:00:00:08", -60, "WPA", "officekey");
        scan();
        move(TestDevice.LATITUDE + 0.002, TestDevice.LONGITUDE);
        scan();

        APDetails ap = offload.getUserDefinedAccessPoint("Office", "02:00:00:00:00:08");
        assertEquals(TestDevice.LATITUDE, ap.getLocation().getLatitude(), 1e-9);
        assertEquals(1, ap.getNumberOfLocationReports());
        assertTrue(offload.getAndsfAccessPoints().isEmpty());
    }

    @Test
    public void newCredentialsDropTheAndsfAccessPointsKept() {
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        scan();
        assertEquals(1, offload.getAndsfAccessPoints().size());
        // Calling setCredentials with another user empties the stored ANDSF access points.
        agent.setCredentials(server.url(), "basic", "bob", "other", null);
        assertTrue(offload.getAndsfAccessPoints().isEmpty());
    }
}
