/*
 * Gives each table subclass update, insert, delete and query on one named SQLite table through a
 * shared open helper. The writable database is opened in the constructor, so building a table can
 * touch disk. Each call passes the table name and its arguments straight to SQLiteDatabase.
 */
package com.selvavik.offload.agent.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class DbTable {

	protected Context context;
	protected String tableName;
	protected DatabaseOpenHelper helper;

	SQLiteDatabase database;

	public DbTable(String tableName, Context context) {
		this.tableName = tableName;
		this.context = context;
		helper = DatabaseOpenHelper.getInstance(context);
		database = helper.getWritableDatabase();
	}

	public int update(ContentValues contentValues, String whereClause,
			String[] whereArgs) {
		try {
			return database.update(tableName, contentValues,
					whereClause, whereArgs);
		} finally {
		}
	}

	public long insert(ContentValues contentValues) {
		try {
			// Returns the new row ID, or -1 when SQLiteDatabase reports an insert error.
			return database.insert(tableName, null, contentValues);
		} finally {
		}
	}

	public int delete(String whereClause, String[] whereArgs) {
		if (whereArgs != null && whereArgs.length > 0) {
			String whereArgsString = "";
			for (String arg : whereArgs) {
				whereArgsString += arg + ",";
			}
			whereArgsString = whereArgsString.substring(0,
					whereArgsString.length() - 1);
		}

		try {
			return database.delete(tableName, whereClause, whereArgs);
		} finally {
		}
	}

	public Cursor query(String[] columns, String selection,
			String[] selectionArgs, String orderBy) {
		try{
			// The caller owns the returned cursor and must close it; failures are printed and
			// rethrown.
			return database.query(tableName, columns, selection, selectionArgs, null,
					null, orderBy);
		}catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

}
