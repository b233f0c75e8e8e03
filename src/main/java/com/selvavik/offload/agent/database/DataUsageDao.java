/*
 * Reads the per-UID traffic counters stored in DATA_USAGE and turns them into totals, per-period
 * averages and per-application records for the API types. Each read method builds a list of SQL
 * aggregate expressions and a WHERE clause that keeps rows whose DATE is at or after a
 * caller-supplied time. It then runs the query on the inherited database handle, either directly
 * or through query. It reads each column by its position and closes the cursor in a finally block.
 * Methods that return per-application records fetch the installed application list once per call
 * and hand it to AppLabels to resolve each UID's icon and label.
 */
package com.selvavik.offload.agent.database;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.selvavik.offload.agent.datausage.AppLabels;
import com.selvavik.offload.agent.datausage.DataUsageTotals;
import com.selvavik.offload.api.ApplicationData;
import com.selvavik.offload.api.ApplicationDataUsageFilter;
import com.selvavik.offload.api.DataUsage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataUsageDao extends DbTable {

  /**
   * Tag for the debug log lines written by getConsumptionSince.
   */
  private static final String logTag = DataUsageDao.class.getSimpleName();

  public DataUsageDao(Context context) {
    super("DATA_USAGE", context);
  }

  /**
   * Runs a query with no HAVING clause: the fifth argument is passed as ORDER BY.
   */
  public Cursor query(String columns[], String whereClause,
      String whereArgs[], String groupBy, String orderBy) {

    // A runtime failure from SQLite is printed and then rethrown unchanged, so callers still
    // receive the exception.
    try {
      return database.query(tableName, columns, whereClause, whereArgs,
          groupBy, null, orderBy);
    } catch (RuntimeException exception) {
      exception.printStackTrace();
      throw exception;
    }
  };

  /**
   * The body is empty, so calling reset changes nothing in the table or in this object.
   */
  public void reset() {
  }

  /**
   * get the total wifi and mobile data consumption for all applications from
   * the specified minimum timestamp to now.
   * 
   * @param timeStamp
   *          - minimum timestamp to query data from (milliseconds since the
   *          epoch)
   * @return the data consumption counters for wifi and mobile for the
   *         specified date range
   */
  public DataUsageTotals getConsumptionSince(Long timeStamp) {
    // timeStamp is unboxed when the Date is built, so a null argument fails here before any query
    // runs.
    Log.d(logTag, "Getting the " + "Wifi and Mobile consumption data from time "
        + new Date(timeStamp) + " until now.");
    // create a new, empty DataUsageTotals instance
    DataUsageTotals result = new DataUsageTotals();

    // create the SQL query columns
    String columns[] =
        { "SUM(RX_WIFI) AS RX_WIFI", "SUM(TX_WIFI) AS TX_WIFI",
            "SUM(RX_2G+RX_3G+RX_4G) AS RX_MOBILE",
            "SUM(TX_2G+TX_3G+TX_4G) AS TX_MOBILE" };
    // The bound is inclusive and is compared directly against the stored DATE values, so it must
    // use the same unit.
    String whereClause = "DATE >= " + timeStamp;

    // perform the SQL query on the database
    Cursor cursor =
        database.query(tableName, columns, whereClause, null, "", null, "", "1");

    try {
      // if there are consumption data for the specified date range, then
      // populate the DataUsageTotals instance with the data
      if (cursor.moveToFirst()) {
        // extract the data stored in the columns
        long rxWifi = cursor.getLong(0);
        // Indexes follow the column array: 0 and 1 are Wi-Fi received and sent, 2 and 3 are
        // mobile. For example, a row with RX_2G=100, RX_3G=200 and RX_4G=300 adds 600 to the
        // mobile received total.
        long txWifi = cursor.getLong(1);
        long rxMobile = cursor.getLong(2);
        long txMobile = cursor.getLong(3);

        // populate the result
        result.setRxWifi(rxWifi);
        result.setTxWifi(txWifi);
        result.setRxMobile(rxMobile);
        result.setTxMobile(txMobile);

        Log.d(logTag,
            "Got consumption data. " + "wifiDown=" + rxWifi + ", wifiUp="
                + txWifi + ", mobileDown=" + rxMobile + ", mobileUp="
                + txMobile);
      } else {
        // On this path the result keeps the values of a freshly constructed DataUsageTotals.
        Log.d(logTag, "No Wifi and Mobile consumption data "
            + "found from time " + timeStamp + " until now.");
      }
    } finally {
      // close the cursor
      cursor.close();
    }
    return result;
  }

  /**
   * Picks the single UID with the largest combined traffic since the filter time. The query sorts
   * by TOTAL descending and keeps one row. If no rows match, an ApplicationData with nothing set
   * is returned.
   */
  public ApplicationData getTopApplicationUsage(
      ApplicationDataUsageFilter filter) {

    // Column layout shared by the per-UID queries: 0 is UID, then received, sent and combined for
    // Wi-Fi (1-3), 2G (4-6), 3G (7-9) and 4G (10-12), and 13 is the grand TOTAL. The readers below
    // depend on these positions.
    String columns[] = { "UID AS UID",
        "SUM(RX_WIFI) AS RX_WIFI",
        "SUM(TX_WIFI) AS TX_WIFI",
        "SUM(RX_WIFI + TX_WIFI) AS TOTAL_WIFI",

        "SUM(RX_2G) AS RX_2G",
        "SUM(TX_2G) AS TX_2G",
        "SUM(RX_2G + TX_2G) AS TOTAL_2G",

        "SUM(RX_3G) AS RX_3G",
        "SUM(TX_3G) AS TX_3G",
        "SUM(RX_3G + TX_3G) AS TOTAL_3G",

        "SUM(RX_4G) AS RX_4G",
        "SUM(TX_4G) AS TX_4G",
        "SUM(RX_4G + TX_4G) AS TOTAL_4G",

        "(SUM(RX_4G + TX_4G)+SUM(RX_3G + TX_3G)+SUM(RX_2G + TX_2G)+SUM(RX_WIFI + TX_WIFI)) AS TOTAL",

    };

    String whereClause = "DATE >= " + filter.getTime();
    String groupBy = "UID";
    // For example, a UID with 500 Wi-Fi plus 100 4G bytes (TOTAL 600) sorts ahead of one with 400
    // bytes on 2G only.
    String orderBy = "TOTAL DESC";
    String limit = "1";

    Cursor cursor =
        database.query(tableName, columns, whereClause, null, groupBy, null,
            orderBy, limit);
    ApplicationData appDatum = new ApplicationData();
    try {
      // The break ends the loop after the first pass, so at most one row is read, exactly as an if
      // would.
      while (cursor.moveToFirst()) {

        // The installed-application list is requested only after a row is known to exist.
        java.util.List<ApplicationInfo> applicationInfos = context
            .getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);

        appDatum.setUId(Integer.toString(cursor.getInt(0)));

        // Only the combined totals at indexes 3, 6, 9 and 12 are turned into display strings,
        // through AppLabels.formatBytes.
        appDatum.setWiFi(AppLabels.formatBytes(cursor.getLong(3), true));
        appDatum.setSecondGeneration(AppLabels.formatBytes(cursor.getLong(6),
            true));
        appDatum.setThirdGeneration(
            AppLabels.formatBytes(cursor.getLong(9), true));
        appDatum.setFourthGeneration(
            AppLabels.formatBytes(cursor.getLong(12), true));

        appDatum.setIcon(
            AppLabels.getAppIcon(cursor.getInt(0), context, applicationInfos));
        appDatum.setApplicationName(AppLabels.getAppLabel(cursor.getInt(0),
            context, applicationInfos));
        break;
      }
    } finally {
      cursor.close();
    }
    return appDatum;
  }

  /*
   * ###################################### Get the average data usage per
   * rounded time period ####
   * ######################################
   */
  public java.util.List<DataUsage> getDailyAverageUsage(
      ApplicationDataUsageFilter filter) {

    // Rows are grouped by DATE divided by the filter's round denominator and rounded. With a
    // denominator of 1000, DATE values 4200 and 4400 both land in bucket 4. AVG then averages
    // rx+tx over the individual stored rows of every UID in a bucket, not over per-period sums.
    String columns[] = { "ROUND(DATE/" + filter.getRoundDenominator()
        + ") AS RDATE ",
        "AVG(RX_WIFI + TX_WIFI) AS TOTAL_WIFI",
        "AVG(RX_2G + TX_2G) AS TOTAL_2G",
        "AVG(RX_3G + TX_3G) AS TOTAL_3G",
        "AVG(RX_4G + TX_4G) AS TOTAL_4G" };

    String whereClause = "DATE >= " + filter.getTime();
    String groupBy = "RDATE";
    String orderBy = null;

    // No ORDER BY is passed, so the query does not fix the order of the buckets in the list.
    Cursor cursor = query(columns, whereClause, null, groupBy, orderBy);

    // The list is sized to the number of buckets so it does not need to grow while rows are added.
    java.util.List<DataUsage> usage = new ArrayList<DataUsage>(
        cursor.getCount());

    try {
      if (cursor.moveToFirst()) {
        do {
          DataUsage du = new DataUsage();

          // Column 0 is the bucket number, not the original timestamp.
          du.setDate(cursor.getInt(0));
          du.setTotal_wifi(cursor.getInt(1));
          du.setTotal_2g(cursor.getInt(2));
          du.setTotal_3g(cursor.getInt(3));
          du.setTotal_4g(cursor.getInt(4));

          usage.add(du);
        } while (cursor.moveToNext());
      }

    } finally {
      cursor.close();
    }
    return usage;
  }

  /*
   * ###################################### Get the total data usage since time
   * X ####
   * ######################################
   */
  public DataUsage getTotalUsage(ApplicationDataUsageFilter filter) {

    // Without GROUP BY, the sums run over every UID at once, so the query yields a single row of
    // per-network rx+tx totals.
    String columns[] = { "SUM(RX_WIFI + TX_WIFI) AS TOTAL_WIFI",
        "SUM(RX_2G + TX_2G) AS TOTAL_2G", "SUM(RX_3G + TX_3G) AS TOTAL_3G",
        "SUM(RX_4G + TX_4G) AS TOTAL_4G" };

    String whereClause = "DATE >= " + filter.getTime();
    String groupBy = null;
    String orderBy = null;

    Cursor cursor = query(columns, whereClause, null, groupBy, orderBy);

    DataUsage du = new DataUsage();

    try {
      // If no row comes back, du keeps the defaults of a new DataUsage.
      if (cursor.moveToFirst()) {
        du.setTotal_wifi(cursor.getLong(0));
        du.setTotal_2g(cursor.getLong(1));
        du.setTotal_3g(cursor.getLong(2));
        du.setTotal_4g(cursor.getLong(3));
      }

    } finally {
      cursor.close();
    }
    return du;
  }

  /*
   * ###################################### Get a summary of data usage for all
   * application since time X ####
   * ######################################
   */
  public java.util.List<ApplicationData> getApplicationUsageList(
      ApplicationDataUsageFilter filter) {

    // Uses the same fourteen-column layout as getTopApplicationUsage, but returns every UID
    // instead of only the first.
    String columns[] = { "UID AS UID",
        "SUM(RX_WIFI) AS RX_WIFI",
        "SUM(TX_WIFI) AS TX_WIFI",
        "SUM(RX_WIFI + TX_WIFI) AS TOTAL_WIFI",

        "SUM(RX_2G) AS RX_2G",
        "SUM(TX_2G) AS TX_2G",
        "SUM(RX_2G + TX_2G) AS TOTAL_2G",

        "SUM(RX_3G) AS RX_3G",
        "SUM(TX_3G) AS TX_3G",
        "SUM(RX_3G + TX_3G) AS TOTAL_3G",

        "SUM(RX_4G) AS RX_4G",
        "SUM(TX_4G) AS TX_4G",
        "SUM(RX_4G + TX_4G) AS TOTAL_4G",

        "(SUM(RX_4G + TX_4G) + SUM(RX_3G + TX_3G) + SUM(RX_2G + TX_2G)+ "
            + " SUM(RX_WIFI + TX_WIFI)) AS TOTAL",

    };

    String whereClause = "DATE >= " + filter.getTime();

    String groupBy = "UID";
    // The list comes back heaviest UID first, by grand TOTAL.
    String orderBy = "TOTAL DESC";

    Cursor cursor = query(columns, whereClause, null, groupBy, orderBy);
    java.util.List<ApplicationData> appData = new ArrayList<ApplicationData>(
        cursor.getCount());

    try {
      // An empty result skips the PackageManager call and returns an empty list.
      if (cursor.moveToFirst()) {

        // The application list is fetched once, before the loop, and reused to label every UID
        // row.
        java.util.List<ApplicationInfo> applicationInfos = context
            .getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);

        do {
          // A new object is made for each row, so list entries never share state.
          ApplicationData appDatum = new ApplicationData();

          appDatum.setUId(Integer.toString(cursor.getInt(0)));

          appDatum.setWiFi(AppLabels.formatBytes(cursor.getLong(3), true));
          appDatum.setSecondGeneration(AppLabels.formatBytes(cursor.getLong(6),
              true));
          appDatum.setThirdGeneration(
              AppLabels.formatBytes(cursor.getLong(9), true));
          appDatum.setFourthGeneration(
              AppLabels.formatBytes(cursor.getLong(12), true));

          appDatum.setIcon(
              AppLabels.getAppIcon(cursor.getInt(0), context, applicationInfos));
          appDatum.setApplicationName(AppLabels.getAppLabel(cursor.getInt(0),
              context, applicationInfos));

          appData.add(appDatum);
        } while (cursor.moveToNext());
      }
    } finally {
      cursor.close();
    }
    return appData;
  }

  /*
   * ###################################### Get the data usage for each
   * application ####
   * ######################################
   */
  public java.util.List<DataUsage> getUsageByApplication(long time) {

    String columns[] = { "UID AS UID",
        "SUM(RX_WIFI) AS RX_WIFI",
        "SUM(TX_WIFI) AS TX_WIFI",
        "SUM(RX_WIFI + TX_WIFI) AS TOTAL_WIFI",

        "SUM(RX_2G) AS RX_2G",
        "SUM(TX_2G) AS TX_2G",
        "SUM(RX_2G + TX_2G) AS TOTAL_2G",

        "SUM(RX_3G) AS RX_3G",
        "SUM(TX_3G) AS TX_3G",
        "SUM(RX_3G + TX_3G) AS TOTAL_3G",

        "SUM(RX_4G) AS RX_4G",
        "SUM(TX_4G) AS TX_4G",
        "SUM(RX_4G + TX_4G) AS TOTAL_4G",

        "(SUM(RX_4G + TX_4G)+SUM(RX_3G + TX_3G)+SUM(RX_2G + TX_2G)+SUM(RX_WIFI + TX_WIFI)) AS TOTAL",

    };

    // time is concatenated straight into the clause as the inclusive lower bound on DATE.
    String whereClause = "DATE >= " + time;

    String groupBy = "UID";
    String orderBy = "TOTAL DESC";

    Cursor cursor =
        query(columns, whereClause, null, groupBy, orderBy);
    java.util.List<DataUsage> usage = new ArrayList<DataUsage>(
        cursor.getCount());

    try {
      if (cursor.moveToFirst()) {
        java.util.List<ApplicationInfo> applicationInfos = context
            .getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);

        // Unlike getApplicationUsageList, this copies all twelve raw counters as numbers rather
        // than formatting only the totals as strings.
        do {
          DataUsage du = new DataUsage();
          du.setUid(cursor.getInt(0));

          du.setIcon(
              AppLabels.getAppIcon(cursor.getInt(0), context, applicationInfos));
          du.setName(AppLabels.getAppLabel(cursor.getInt(0), context,
              applicationInfos));

          du.setRx_wifi(cursor.getLong(1));
          du.setTx_wifi(cursor.getLong(2));
          du.setTotal_wifi(cursor.getLong(3));

          du.setRx_2g(cursor.getLong(4));
          du.setTx_2g(cursor.getLong(5));
          du.setTotal_2g(cursor.getLong(6));

          du.setRx_3g(cursor.getLong(7));
          du.setTx_3g(cursor.getLong(8));
          du.setTotal_3g(cursor.getLong(9));

          du.setRx_4g(cursor.getLong(10));
          du.setTx_4g(cursor.getLong(11));
          du.setTotal_4g(cursor.getLong(12));

          usage.add(du);
        } while (cursor.moveToNext());
      }
    } finally {
      cursor.close();
    }
    return usage;
  }

  /*
   * ###################################### Get the data usage for application
   * X ####
   * ######################################
   */
  public DataUsage getApplicationUsage(
      ApplicationDataUsageFilter filter, Integer uid) {

    String columns[] = { "UID AS UID",
        "SUM(RX_WIFI) AS RX_WIFI",
        "SUM(TX_WIFI) AS TX_WIFI",
        "SUM(RX_WIFI + TX_WIFI) AS TOTAL_WIFI",

        "SUM(RX_2G) AS RX_2G",
        "SUM(TX_2G) AS TX_2G",
        "SUM(RX_2G + TX_2G) AS TOTAL_2G",

        "SUM(RX_3G) AS RX_3G",
        "SUM(TX_3G) AS TX_3G",
        "SUM(RX_3G + TX_3G) AS TOTAL_3G",

        "SUM(RX_4G) AS RX_4G",
        "SUM(TX_4G) AS TX_4G",
        "SUM(RX_4G + TX_4G) AS TOTAL_4G",

        "(SUM(RX_4G + TX_4G) + SUM(RX_3G + TX_3G) + SUM(RX_2G + TX_2G)+ "
            + " SUM(RX_WIFI + TX_WIFI)) AS TOTAL",

    };

    // The extra UID condition narrows the sums to one application.
    String whereClause = "DATE >= " + filter.getTime() + " AND UID = " + uid;

    // With no GROUP BY, every row of that UID since the filter time folds into one aggregate row.
    String groupBy = null;
    String orderBy = null;

    Cursor cursor = query(columns, whereClause, null, groupBy, orderBy);

    DataUsage du = new DataUsage();
    try {
      // The break limits the loop to a single pass over the first row.
      while (cursor.moveToFirst()) {
        java.util.List<ApplicationInfo> applicationInfos = context
            .getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA);

        du.setUid(cursor.getInt(0));

        // Icon and label are resolved from the uid parameter rather than from column 0.
        du.setIcon(
            AppLabels.getAppIcon(uid, context, applicationInfos));
        du.setName(AppLabels.getAppLabel(uid, context,
            applicationInfos));

        du.setRx_wifi(cursor.getLong(1));
        du.setTx_wifi(cursor.getLong(2));
        du.setTotal_wifi(cursor.getLong(3));

        du.setRx_2g(cursor.getLong(4));
        du.setTx_2g(cursor.getLong(5));
        du.setTotal_2g(cursor.getLong(6));

        du.setRx_3g(cursor.getLong(7));
        du.setTx_3g(cursor.getLong(8));
        du.setTotal_3g(cursor.getLong(9));

        du.setRx_4g(cursor.getLong(10));
        du.setTx_4g(cursor.getLong(11));
        du.setTotal_4g(cursor.getLong(12));
        break;
      }
    } finally {
      cursor.close();
    }
    return du;
  }
}
