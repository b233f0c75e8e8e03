/*
 * Tests how the offload API stores, lists and removes the access points a user defines, in the
 * repository that ApRepository.init opens before each test. Each test saves through the put
 * helper, which stores a point at the test device's coordinates with a favourite mark, and reads
 * it back through the facade's lookups by SSID, by SSID and BSSID, and of favourites. An SSID held
 * as an ANDSF record is never a favourite, and getStoredAccessPoint returns its ANDSF record
 * first. A point saved without coordinates reports the largest possible distance.
 */
package com.selvavik.offload.agent.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradavel.wifi.TestDevice;
import com.selvavik.offload.agent.AgentTestBase;
import com.selvavik.offload.api.APDetails;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

/** The user's own access points, kept beside the ANDSF ones in the agent's database. */
public class AccessPointsTest extends AgentTestBase {

    /**
     * Runs before each test, so every offload call below reaches an opened repository.
     */
    @Before
    public void openDatabase() {
        // As MainService.onCreate does.
        ApRepository.init(app);
    }

    /**
     * Every point saved here gets coordinates once, so it reads back with the device's latitude
     * and a single location report.
     */
    private void put(String ssid, String bssid, boolean favourite) {
        AccessPointDetails ap = new AccessPointDetails(ssid, bssid);
        ap.setCoordinates(TestDevice.LATITUDE, TestDevice.LONGITUDE);
        ap.setFavourite(favourite);
        offload.putUserDefinedAccessPoint(ap);
    }

    @Test
    public void theUsersAccessPointsAreKeptListedAndRemoved() {
        // Two SSIDs are saved, and only the first is marked as a favourite.
        put("MyHome", "02:00:00:00:00:07", true);
        put("Office", "02:00:00:00:00:08", false);

        // Favourites come back as a set of SSIDs, not records, so the set holds only "MyHome".
        assertEquals(Collections.singleton("MyHome"), offload.getFavouriteAccessPoints());
        assertEquals(2, offload.getUserDefinedAccessPoints().size());
        APDetails home = offload.getUserDefinedAccessPoint("MyHome", "02:00:00:00:00:07");
        assertTrue(home.isFavourite());
        assertEquals(TestDevice.LATITUDE, home.getLocation().getLatitude(), 1e-9);
        // The count is one because put sets the coordinates exactly once.
        assertEquals(1, home.getNumberOfLocationReports());
        assertEquals("02:00:00:00:00:08", offload.getUserDefinedAccessPoint("Office").getBssid());
        // Another BSSID of the SSID finds the stored one.
        assertEquals("02:00:00:00:00:07", offload.getStoredAccessPoint("MyHome", "02:00:00:00:00:99").getBssid());

        // Removal is by SSID alone; it clears the favourite mark and leaves only "Office" behind.
        offload.removeUserDefinedAccessPoint("MyHome");
        assertNull(offload.getUserDefinedAccessPoint("MyHome"));
        assertTrue(offload.getFavouriteAccessPoints().isEmpty());
        assertEquals(1, offload.getUserDefinedAccessPoints().size());
    }

    @Test
    public void theFavouriteMarkFollowsTheLastSave() {
        put("MyHome", "02:00:00:00:00:07", true);
        // The same SSID and BSSID saved again replaces the record rather than adding one, and the
        // favourite mark takes this later value.
        put("MyHome", "02:00:00:00:00:07", false);
        assertTrue(offload.getFavouriteAccessPoints().isEmpty());
        assertEquals(1, offload.getUserDefinedAccessPoints().size());

        put("MyHome", "02:00:00:00:00:07", true);
        assertEquals(Collections.singleton("MyHome"), offload.getFavouriteAccessPoints());
    }

    @Test
    public void anAndsfSsidIsNoFavouriteAndItsAndsfRecordComesFirst() {
        put("Home-WPA", "02:00:00:00:00:05", true);
        // The point was saved as a favourite but reads back unmarked, because this SSID counts as
        // an ANDSF one.
        assertFalse(offload.getUserDefinedAccessPoint("Home-WPA", "02:00:00:00:00:05").isFavourite());

        AccessPointDetails andsf = new AccessPointDetails("Home-WPA", "02:00:00:00:00:01");
        // The SSID now has a user record ending :05 and an ANDSF record ending :01, and the lookup
        // by SSID alone returns the ANDSF BSSID.
        ApRepository.getInstance().saveAndsfAccessPoint(andsf);
        assertEquals("02:00:00:00:00:01", offload.getStoredAccessPoint("Home-WPA").getBssid());

        // Unknown anywhere: a new record, not stored.
        APDetails unknown = offload.getStoredAccessPoint("Nowhere", "02:00:00:00:00:0a");
        // The record is new, so its BSSID stays null even though the lookup passed one in.
        assertNull(unknown.getBssid());
        assertNull(offload.getUserDefinedAccessPoint("Nowhere"));
    }

    @Test
    public void anAccessPointWithNoPlaceIsTheFarthest() {
        offload.putUserDefinedAccessPoint(new AccessPointDetails("Office", "02:00:00:00:00:08"));
        // The point was saved without setCoordinates, so getDistance gives Integer.MAX_VALUE
        // whatever the current location is.
        assertEquals(Integer.MAX_VALUE, (int) offload.getUserDefinedAccessPoint("Office").getDistance(offload.getLocation()));
    }
}
