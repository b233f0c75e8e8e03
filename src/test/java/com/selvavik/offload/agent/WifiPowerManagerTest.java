/*
 * Tests the battery saver, which switches the Wi-Fi radio by where the device is: on near the
 * user's saved access point or in a cell of an ANDSF access network area, off elsewhere. Location
 * fixes and cell changes are fed through the system service shadows, and each step waits for the
 * agent's thread before reading the radio state. A connected radio, a user who switches Wi-Fi back
 * on, and a lack of leave to enforce Wi-Fi each keep the saver from changing the radio.
 */
package com.selvavik.offload.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.dradavel.wifi.AppState;
import com.dradavel.wifi.TestDevice;
import com.selvavik.offload.agent.cache.AccessPointCache;
import com.selvavik.offload.agent.database.AccessPointDetails;
import com.selvavik.offload.agent.database.ApRepository;
import com.selvavik.syncml.model.Item;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.WifiDevice;

/** While the battery saver is on, the radio is on only where Wi-Fi is to be had. */
public class WifiPowerManagerTest extends AgentTestBase {

    private WifiManager wifi;
    /**
     * Counts the moves so each fix gets a later timestamp than the last.
     */
    private int moves;

    @Before
    public void saveTheUsersAccessPoint() {
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Enforcement must be allowed for the saver to switch Wi-Fi on.
        offload.setAllowWiFiEnforcement(true);
        ApRepository.init(app);
        AccessPointDetails home = new AccessPointDetails("MyHome", "02:00:00:00:00:07");
        // The access point sits 0.01 degrees north of the device's starting place.
        home.setCoordinates(TestDevice.LATITUDE + 0.01, TestDevice.LONGITUDE);
        offload.putUserDefinedAccessPoint(home);
    }

    /**
     * The device moves to the given degrees north of its place (0.01, about 1 km, is the user's
     * access point), two minutes after its last move: the agent asks for no more often. The
     * saver's check runs on the agent's thread.
     */
    private void move(double north) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(TestDevice.LATITUDE + north);
        here.setLongitude(TestDevice.LONGITUDE);
        here.setAccuracy(50);
        // Each move is 120 s after the last: the first at 120 s, the second at 240 s, written in
        // nanoseconds.
        here.setElapsedRealtimeNanos(++moves * 120_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Delivers the fix on the main looper, then waits for the saver's check on the agent's
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        AppState.awaitTasks();
    }

    private void enterCell(int lac) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, 4321);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        AppState.awaitTasks();
    }

    @Test
    public void wifiIsOnNearTheUsersAccessPointAndOffElsewhere() {
        offload.enableBatterySaver(true);
        move(0);
        assertFalse(wifi.isWifiEnabled());
        move(0.01);
        assertTrue(wifi.isWifiEnabled());
        move(0);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void wifiIsOnInAnAndsfNetworkArea() {
        String area = "./ANDSF/DiscoveryInformation/1/AccessNetworkArea/3GPP_Location";
        add(area, Item.Format.NODE, null);
        add(area + "/1", Item.Format.NODE, null);
        add(area + "/1/PLMN", Item.Format.CHR, "21401");
        add(area + "/1/LAC", Item.Format.CHR, "1234");
        // Flushes the cache after the area nodes are added, before the saver is turned on.
        AccessPointCache.getInstance().flush();
        offload.enableBatterySaver(true);
        // LAC 999 is outside the area; 1234 matches the area's LAC under the same PLMN.
        enterCell(999);
        assertFalse(wifi.isWifiEnabled());
        enterCell(1234);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void aConnectedRadioIsLeftOn() {
        WifiDevice.show("Home-WPA", "02:00:00:00:00:01", -50, "WPA", "homekey");
        scan();
        // The saver is turned on only after the device is connected, and a fix far from the user's
        // access point must not turn the radio off.
        offload.enableBatterySaver(true);
        move(0);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void theUsersOwnSwitchingWins() {
        offload.enableBatterySaver(true);
        move(0);
        assertFalse(wifi.isWifiEnabled());
        // The user switches Wi-Fi on again: the saver leaves it so.
        wifi.setWifiEnabled(true);
        // South of the start, farther from the access point, where the saver alone would keep
        // Wi-Fi off.
        move(-0.01);
        assertTrue(wifi.isWifiEnabled());

        // Without leave to switch Wi-Fi on, the saver does not.
        offload.setAllowWiFiEnforcement(false);
        wifi.setWifiEnabled(false);
        // At the access point, where the saver would switch Wi-Fi on if enforcement were allowed.
        move(0.01);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void theSaverSetOnIsOnWhenTheServiceStarts() {
        AgentConfig.setBoolean("batterysaver", true);
        // A stored saver setting takes effect when the service is created and started, with flags
        // 0 and start ID 1.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        move(0);
        assertFalse(wifi.isWifiEnabled());
    }
}
