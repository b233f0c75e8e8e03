/*
 * Provides one shared SQLiteOpenHelper for the offload database. Its onCreate builds the five
 * tables that the Dao classes refer to by name: STATISTICS, three access-point tables and
 * DATA_USAGE. getInstance creates the helper on the first call and returns that same helper
 * afterwards. onUpgrade only writes log lines, so when the version changes the existing tables are
 * left as they are.
 */
package com.selvavik.offload.agent.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class DatabaseOpenHelper extends SQLiteOpenHelper
{
  private static final String logTag =
      DatabaseOpenHelper.class.getName();

  private static final String DATABASE_NAME = "offload-data.db";
  /**
   * SQLiteOpenHelper compares this number with the version stored in the database file and calls
   * onUpgrade when this one is higher.
   */
  private static final int DATABASE_VERSION = 4;

  /**
   * Lazily created singleton, guarded by the synchronized getInstance.
   */
  private static DatabaseOpenHelper instance = null;

  private DatabaseOpenHelper(Context context)
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  // uses 'synchronized' to avoid 2 threads creating the instance near-
  // simultaneously
  public static synchronized DatabaseOpenHelper getInstance(Context context)
  {
    // Only the first call's Context is used to build the helper; Contexts passed on later calls
    // are ignored.
    if (instance == null)
    {
      Log.d(logTag, "Creating new instance of DatabaseOpenHelper for Context [" + context + "]");


      instance = new DatabaseOpenHelper(context);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase database)
  {
    Log.d(logTag, "Creating Database");

    execute(database, "CREATE TABLE STATISTICS(" +
                               "SSID TEXT, " +
                               "BSSID TEXT, " +
                               "LINK_SPEED INTEGER, " +
                               "SIGNAL_STRENGTH INTEGER, " +
                               "BYTES_RECEIVED INTEGER, " +
                               "BYTES_SENT INTEGER, " +
                               "END_TIME INTEGER, " +
                               "START_TIME INTEGER, " +
                               "QOE REAL" +
                             ")");


    execute(database, "CREATE TABLE ANDSF_ACCESS_POINTS(" +
                               "SSID TEXT, " +
                               "BSSID TEXT, " +
                               "LATITUDE REAL, " +
                               "LONGITUDE REAL, " +
                               "LOCATION_SAMPLE_COUNT INTEGER" +
                             ")");


    execute(database, "CREATE TABLE USER_DEFINED_ACCESS_POINTS(" +
                               "SSID TEXT, " +
                               "BSSID TEXT, " +
                               "LATITUDE REAL, " +
                               "LONGITUDE REAL, " +
                               "LOCATION_SAMPLE_COUNT INTEGER" +
                             ")");


    execute(database, "CREATE TABLE FAVOURITE_ACCESS_POINTS(" +
                               "SSID TEXT" +
                             ")");

    // The composite key (DATE, UID) allows at most one row per UID per timestamp. A plain insert
    // of a duplicate pair fails with a constraint error.
    execute(database, "CREATE TABLE DATA_USAGE(" +
                               "DATE LONG, " +
                               "UID INTEGER NOT NULL, " +
                               "RX_WIFI LONG, " +
                               "TX_WIFI LONG, " +
                               "RX_2G LONG, " +
                               "TX_2G LONG, " +
                               "RX_3G LONG, " +
                               "TX_3G LONG, " +
                               "RX_4G LONG, " +
                               "TX_4G LONG, " +
                               "PRIMARY KEY (DATE, UID " +
                             "))");

    Log.d(logTag, "Database created");
  }

  @Override
  public void onUpgrade(
      SQLiteDatabase database, int currentVersion, int newVersion)
  {
    // Nothing is altered during an upgrade; only the version change is logged.
    Log.d(logTag, "Upgrading Database from version " + currentVersion + " to version " + newVersion);

    Log.d(logTag, "Database upgraded");
  }

  private void execute(
      SQLiteDatabase database, String sql)
      throws SQLException
  {
    Log.d(logTag, "Executing \"" + sql + "\"");
    // A statement that fails makes execSQL throw SQLException, which propagates out of onCreate.
    database.execSQL(sql);
  }
}
