/*
 * Sets fixed phone data on Robolectric's shadows of the telephony and location services, so that
 * any code reading the SIM, the operator, the cell or the network location gets the same values in
 * every test. install takes the application whose services it changes; AgentTestBase calls it
 * after AgentConfig.init and before it creates the agent.
 */
package com.dradavel.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * The phone the tests run on: a SIM on network 21401, in cell 4321 of area 1234, at a known
 * place in Madrid.
 */
public final class TestDevice {

    /**
     * AccessPointLocationTest expects a first scan to place an access point exactly at these
     * coordinates, and it moves the device relative to them.
     */
    public static final double LATITUDE = 40.4168;
    public static final double LONGITUDE = -3.7038;

    private TestDevice() {
    }

    public static void install(Application app) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimSerialNumber("8934071234567890123");
        shadowOf(telephony).setNetworkOperator("21401");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 4321);
        shadowOf(telephony).setCellLocation(cell);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(LATITUDE);
        here.setLongitude(LONGITUDE);
        // An accuracy of 50 metres, the same value AccessPointLocationTest uses for its moves.
        here.setAccuracy(50);
        // The network provider is enabled before the fix is simulated.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);
    }
}
