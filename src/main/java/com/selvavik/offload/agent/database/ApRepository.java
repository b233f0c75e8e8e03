/*
 * Reads and writes access-point records across four tables: user-defined access points, ANDSF
 * access points, favourite SSIDs and connection statistics. Each finder runs one query, turns rows
 * into AccessPointDetails through readAccessPoint, and closes the cursor in a finally block.
 * Saving goes through upsert, which updates by SSID and BSSID and inserts only when no row
 * matched; favourites live in their own table keyed by SSID. The shared instance exists only after
 * init has been called, and isFavourite also consults the in-memory AccessPointCache.
 */
package com.selvavik.offload.agent.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selvavik.offload.agent.cache.AccessPointCache;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApRepository
{
    private UserDefinedAccessPointsDao apTable;
    private AndsfApTable andsfTable;
    private FavouriteAccessPointsDao favouriteTable;
    private StatisticsDao statisticsTable;

    /**
     * Null until init runs; getInstance returns null before then.
     */
    private static ApRepository instance = null;

    /**
     * Builds a duration-weighted average of a column: avg(x*d)*count(x) equals sum(x*d), which is
     * then divided by the total seconds. Sessions of 100 s at 10 and 300 s at 20 give
     * (1000+6000)/2 = 3500, then /400 = 8.75, then *2 = 17.5.
     */
    private static final MessageFormat durationFormat = new MessageFormat(
            "avg({0}*(END_TIME-START_TIME))/(sum(END_TIME) - sum(START_TIME))*count({0})");

    private static final String linkSpeedColumn = durationFormat.format(new Object[]
    { "LINK_SPEED" });
    private static final String signalStrengthColumn = durationFormat.format(new Object[]
    { "SIGNAL_STRENGTH" });
    private static final String qoeColumn = durationFormat.format(new Object[]
    { "QOE" });

    /**
     * getStatistics depends on these positions: 0 bytes sent, 1 bytes received, 2 total seconds, 3
     * latest END_TIME, 4 row count, 5 link speed, 6 signal strength, 7 QoE.
     */
    private static final String[] statisticsColumns = asArray("sum(BYTES_SENT)", "sum(BYTES_RECEIVED)",
            "sum(END_TIME) - sum(START_TIME)", "max(END_TIME)", "count(1)", linkSpeedColumn, signalStrengthColumn,
            qoeColumn);
    private static final String[] countColumns = asArray("count(1)");

    public ApRepository(Context context)
    {
        apTable = new UserDefinedAccessPointsDao(context);
        andsfTable = new AndsfApTable(context);
        favouriteTable = new FavouriteAccessPointsDao(context);
        statisticsTable = new StatisticsDao(context);
    }

    public static ApRepository getInstance()
    {
        return instance;
    }

    /**
     * Only the first call creates the instance; later calls, even with another context, are
     * ignored.
     */
    public static void init(Context context)
    {
        if (instance == null)
        {
            instance = new ApRepository(context);
        }
    }

    /**
     * Looks the SSID up in the user-defined table, not the favourites table, and marks the first
     * matching row as a favourite; returns null when nothing matches.
     */
    public AccessPointDetails findFavourite(String ssid)
    {
        Cursor query = apTable
                .query(null, "SSID = ?", asArray(ssid), null);

        try
        {
            if (query.moveToFirst())
            {
                AccessPointDetails apDetails = readAccessPoint(ssid, query);
                apDetails.setFavourite(true);
                return apDetails;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            query.close();
        }
    }

    public AccessPointDetails findAccessPoint(String ssid, String bssid)
    {
        if (ssid == null || bssid == null)
        {
            return null;
        }

        // Computed before the cursor opens; it may load the access point cache and query the
        // user-defined table.
        boolean isFavourite = isFavourite(ssid);

        Cursor query = apTable.query(
                null,
                "SSID = ? and BSSID = ?",
                asArray(ssid, bssid), null);

        try
        {
            if (query.moveToFirst())
            {
                AccessPointDetails apDetails = readAccessPoint(ssid, query);
                apDetails.setFavourite(isFavourite);
                return apDetails;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            query.close();
        }
    }

    /**
     * True only when the SSID is not among the cached ANDSF access points and has a row in the
     * user-defined table.
     */
    public boolean isFavourite(String ssid)
    {
        return !AccessPointCache.getInstance().hasAccessPoint(ssid)
                && findFavourite(ssid) != null;
    }

    public List<AccessPointDetails> getAllAccessPoints()
    {
        // Every user-defined row is returned flagged favourite, whether or not its SSID is in the
        // favourites table.
        Cursor query = apTable.query(null, null, null, null);
        try
        {
            // getCount only sizes the list; an empty table gives an empty list, never null.
            List<AccessPointDetails> apList = new ArrayList<AccessPointDetails>(
                    query.getCount());
            if (query.moveToFirst())
            {
                do
                {
                    AccessPointDetails apDetails = readAccessPoint(query.getString(0), query);
                    apDetails.setFavourite(true);
                    apList.add(apDetails);
                }
                while (query.moveToNext());
            }
            return apList;
        }
        finally
        {
            query.close();
        }
    }

    public Set<String> getFavouriteSsids()
    {
        Set<String> ssids = new HashSet<String>();
        Cursor cursor = favouriteTable.query(null, null, null, null);
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // Column 0 is taken as the SSID.
                    ssids.add(cursor.getString(0));
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }
        return ssids;
    }

    public List<AccessPointDetails> findAndsfAccessPointsBySsid(String ssid)
    {
        // A null SSID gives an empty list rather than null.
        if (ssid == null)
        {
            return new ArrayList<AccessPointDetails>();
        }

        Cursor query = andsfTable.query(null, "SSID = ?",
                asArray(ssid), null);
        try
        {
            List<AccessPointDetails> apList = new ArrayList<AccessPointDetails>(
                    query.getCount());
            if (query.moveToFirst())
            {
                do
                {
                    AccessPointDetails apDetails = readAccessPoint(ssid, query);
                    apList.add(apDetails);
                }
                while (query.moveToNext());
            }

            return apList;
        }
        finally
        {
            query.close();
        }
    }

    public AccessPointDetails findAndsfAccessPoint(String ssid, String bssid)
    {
        if (ssid == null || bssid == null)
        {
            return null;
        }

        Cursor query = andsfTable.query(
                null,
                "SSID = ? and BSSID = ?",
                asArray(ssid, bssid), null);
        try
        {
            if (query.moveToFirst())
            {
                return readAccessPoint(ssid, query);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            query.close();
        }
    }

    public List<AccessPointDetails> getAllAndsfAccessPoints()
    {
        Cursor query = andsfTable.query(null, null, null, null);
        try
        {
            List<AccessPointDetails> apList = new ArrayList<AccessPointDetails>(
                    query.getCount());
            if (query.moveToFirst())
            {
                do
                {
                    // Column 0 supplies the SSID here because no SSID filter is known.
                    AccessPointDetails apDetails = readAccessPoint(query.getString(0), query);
                    apList.add(apDetails);
                }
                while (query.moveToNext());
            }
            return apList;
        }
        finally
        {
            query.close();
        }
    }

    public void saveAccessPoint(AccessPointDetails apDetails)
    {
        ContentValues values = toContentValues(apDetails);

        // values may gain an SSID inside upsert when it falls through to an insert.
        upsert(apDetails, apTable, values);

        // The favourites table is changed only when it differs from the object's flag.
        boolean isFavourite = getFavouriteSsids().contains(apDetails.getSSID());
        if (apDetails.isFavourite() && !isFavourite)
        {
            // Clearing drops the BSSID, the location and any SSID left by upsert, so the
            // favourites row carries only the SSID.
            values.clear();
            values.put("SSID", apDetails.getSSID());
            favouriteTable.insert(values);
        }
        else if (!apDetails.isFavourite() && isFavourite)
        {
            favouriteTable.delete("SSID = ?",
                    asArray(apDetails.getSSID()));
        }
    }

    /**
     * Removes the favourite entry and every user-defined row for the SSID, whatever the BSSID.
     */
    public void deleteBySsid(String ssid)
    {
        favouriteTable.delete("SSID = ?", asArray(ssid));
        apTable.delete("SSID = ?", asArray(ssid));
    }

    public void saveAndsfAccessPoint(AccessPointDetails apDetails)
    {
        ContentValues values = toContentValues(apDetails);

        upsert(apDetails, andsfTable, values);
    }

    public AccessPointStats getStatistics(String ssid, String bssid, long startTimeMS)
    {
        // Noting that we get StartTime as epoch time in ms but database has it converted to epoch in seconds
        // so dividing by 1000 to ensure correct date range is satisfied
        long startTimeSeconds = startTimeMS / 1000;


        // Without a BSSID no query runs and the result is null.
        if (bssid != null)
        {
            AccessPointStats apStats = new AccessPointStats(ssid, bssid);
            // Rows with LINK_SPEED -1 are left out here and counted as failures below. An
            // aggregate query returns one row even when nothing matches, so count(1) decides
            // whether that row is used.
            Cursor query = statisticsTable
                    .query(statisticsColumns,
                            "SSID = ? and BSSID = ? and START_TIME >= ? and LINK_SPEED != -1",
                            asArray(ssid, bssid, String.valueOf(startTimeSeconds)), null);
            try
            {
                if (query.moveToFirst())
                {
                    if (query.getInt(4) > 0)
                    {
                        // Argument order differs from column order: latest END_TIME goes to
                        // lastConnected and sum(BYTES_SENT) goes to uplink.
                        apStats = new AccessPointStats(ssid, bssid, query.getInt(3), query.getInt(2),
                                query.getInt(4), query.getInt(5), query.getInt(6), query.getInt(0),
                                query.getInt(1), query.getDouble(7));
                    }
                }
            }
            finally
            {
                query.close();
            }

            // Failures are counted over the same SSID, BSSID and time window.
            query = statisticsTable.query(
                    countColumns,
                    "SSID = ? and BSSID = ? and START_TIME >= ? and LINK_SPEED = -1",
                    asArray(ssid, bssid, String.valueOf(startTimeSeconds)),
                    null);
            try
            {
                if (query.moveToFirst())
                {
                    apStats.setFailedConnectionCount(query.getInt(0));
                }
            }
            finally
            {
                query.close();
            }

            // Null when the window holds neither a measured connection nor a failure.
            if (apStats.getNumberOfConnections() > 0
                    || apStats.getFailedConnectionCount() > 0)
            {
                return apStats;
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    public void clearAndsfAccessPoints()
    {
        // There is no where clause, so every ANDSF row is deleted.
        andsfTable.delete(null, null);
    }

    private void upsert(AccessPointDetails apDetails, DbTable table,
            ContentValues values)
    {
        // Updates the rows matching SSID and BSSID; zero rows affected means the pair is new.
        int rowsAffected = table.update(
                values,
                "SSID = ? and BSSID = ?",
                asArray(apDetails.getSSID(), apDetails.getBssid()));
        if (rowsAffected == 0)
        {
            // the insert needs the SSID as well
            values.put("SSID", apDetails.getSSID());
            table.insert(values);
        }
    }

    private ContentValues toContentValues(AccessPointDetails apDetails)
    {
        ContentValues values = new ContentValues();
        values.put("BSSID", apDetails.getBssid());

        // Location columns are added only when a location exists, so an update leaves the stored
        // coordinates and sample count as they are.
        if (apDetails.hasLocation())
        {
            values.put("LATITUDE", apDetails.getLocation().getLatitude());
            values.put("LONGITUDE", apDetails.getLocation().getLongitude());
            values.put("LOCATION_SAMPLE_COUNT", apDetails.getNumberOfLocationReports());
        }
        return values;
    }

    /**
     * Varargs already arrive as an array, so the same array is returned.
     */
    private static String[] asArray(String... strings)
    {
        return strings;
    }

    /**
     * Expects BSSID at column 1, latitude at 2, longitude at 3 and sample count at 4; a null at
     * column 3 means no stored location.
     */
    private AccessPointDetails readAccessPoint(String ssid, Cursor query)
    {
        String bssid = query.getString(1);
        AccessPointDetails apDetails = new AccessPointDetails(ssid, bssid);

        if (!query.isNull(3))
        {
            double longitude = query.getDouble(3);
            double latitude = query.getDouble(2);
            long numberOfLocationReports = query.getLong(4);
            // setCoordinates resets the report count to 1, so the stored count must be applied
            // after it.
            apDetails.setCoordinates(latitude, longitude);
            apDetails.setNumberOfLocationReports(numberOfLocationReports);
        }
        return apDetails;
    }

}
