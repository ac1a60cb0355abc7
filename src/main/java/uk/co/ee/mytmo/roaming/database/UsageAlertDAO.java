/*
 * Keeps each type's usage alert thresholds and their shown flags in the UsageAlerts table.
 * saveAlerts replaces a type's whole set, while updateAlerts only rewrites rows already there,
 * matched by type and percentage, so a threshold must be saved before it can be updated. Reads go
 * through getAlerts and come back highest percentage first, or null when no row matches. Like
 * BundleUsageDAO, it holds its own writable database until close.
 */
package uk.co.ee.mytmo.roaming.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.ee.mytmo.roaming.database.RoamingDbHelper.UsageAlertEntry;
import uk.co.ee.mytmo.roaming.model.UsageAlert;

public class UsageAlertDAO {

	private RoamingDbHelper mDbHelper;

	/**
	 * Type is not read back, since callers already know it and fromCursor uses only these two
	 * columns.
	 */
	private static final String[] PROJECTION = {
		UsageAlertEntry.COLUMN_NAME_PERCENTAGE,
		UsageAlertEntry.COLUMN_NAME_SHOWN
	}; 

	private static final String WHERE_QUERY_TYPE = UsageAlertEntry.COLUMN_NAME_TYPE + " " + RoamingDbHelper.SQL_EQ + " " + RoamingDbHelper.SQL_VAR + " ";
	/**
	 * Example: with stored thresholds 50, 80 and 100, none shown, a usage of 85 gives 80 and then
	 * 50.
	 */
	private static final String WHERE_QUERY_ALERT = WHERE_QUERY_TYPE
			+ "AND " + UsageAlertEntry.COLUMN_NAME_PERCENTAGE + " <= " + RoamingDbHelper.SQL_VAR + " "
			+ "AND " + UsageAlertEntry.COLUMN_NAME_SHOWN + " " + RoamingDbHelper.SQL_EQ + " 0";
	private static final String WHERE_QUERY_UPDATE = UsageAlertEntry.COLUMN_NAME_TYPE + " " + RoamingDbHelper.SQL_EQ + " " + RoamingDbHelper.SQL_VAR + " "
			+ "AND " + UsageAlertEntry.COLUMN_NAME_PERCENTAGE + " " + RoamingDbHelper.SQL_EQ + " " + RoamingDbHelper.SQL_VAR;
	private static final String ORDER_BY = UsageAlertEntry.COLUMN_NAME_PERCENTAGE + " DESC";

	private	SQLiteDatabase mDatabase;	

	public UsageAlertDAO(Context aContext) {
		mDbHelper = new RoamingDbHelper(aContext);
		mDatabase = mDbHelper.getWritableDatabase();				
	}

	public void close() {
		mDatabase.close();
		mDbHelper.close();		
	}
	
	/**
	 * The boolean shown flag is stored as an integer, which fromCursor turns back into a boolean
	 * with a non-zero test.
	 */
	private ContentValues toContentValues(int aType, UsageAlert aItem) {
		ContentValues cv = new ContentValues();

		cv.put(UsageAlertEntry.COLUMN_NAME_TYPE, aType);		
		cv.put(UsageAlertEntry.COLUMN_NAME_PERCENTAGE, aItem.getPercent());
		cv.put(UsageAlertEntry.COLUMN_NAME_SHOWN, aItem.getShown());
		
		return cv;
	}
	
	private UsageAlert fromCursor(Cursor aCursor) {
		int percent = aCursor.getInt(aCursor.getColumnIndex(UsageAlertEntry.COLUMN_NAME_PERCENTAGE));
		boolean shown = aCursor.getInt(aCursor.getColumnIndex(UsageAlertEntry.COLUMN_NAME_SHOWN)) != 0;
		
		return new UsageAlert(percent, shown);
	}
	

	private String[] getTypeWhereArgs(int aType) {
		return new String[] { String.valueOf(aType) };	
	}

	private String[] getActiveWhereArgs(int aType, int aPercent) {
		return new String[] { String.valueOf(aType), String.valueOf(aPercent) };	
	}

	/**
	 * Alerts with no matching row are not inserted, and a null array commits an empty transaction.
	 * All updates share one transaction, so a failure part way leaves every row as it was.
	 */
	public void updateAlerts(int aType, UsageAlert[] aAlerts) {
		// update alerts
		mDatabase.beginTransaction();
		try {
			if (aAlerts != null) {
				for(UsageAlert alert : aAlerts) {
					ContentValues cv = toContentValues(aType, alert);								
					String[] whereArgs = getActiveWhereArgs(aType, alert.getPercent());	
					mDatabase.update(UsageAlertEntry.TABLE_NAME, cv, WHERE_QUERY_UPDATE, whereArgs);									
				}
			}
			// Without this mark, endTransaction rolls back everything done since beginTransaction.
			mDatabase.setTransactionSuccessful();		
		} finally {
			mDatabase.endTransaction();
		}				
	}
	
	/**
	 * The delete and the inserts commit together, so a failure keeps the previous set. A null
	 * array just clears the type.
	 */
	public void saveAlerts(int aType, UsageAlert[] aAlerts) {
		// delete all of this type, then insert the new alerts
		mDatabase.beginTransaction();
		try {
			mDatabase.delete(UsageAlertEntry.TABLE_NAME, WHERE_QUERY_TYPE, getTypeWhereArgs(aType));
			if (aAlerts != null) {
				for(UsageAlert alert : aAlerts) {
					ContentValues cv = toContentValues(aType, alert);								
					mDatabase.insert(UsageAlertEntry.TABLE_NAME, null, cv);					
				}
			}
			mDatabase.setTransactionSuccessful();		
		} finally {
			mDatabase.endTransaction();
		}		
	}
	
	
	private UsageAlert [] getAlerts(String aWhereStr, String[] aWhereArgs) {
		UsageAlert[] alerts = null;
		Cursor cursor = mDatabase.query(UsageAlertEntry.TABLE_NAME, PROJECTION, aWhereStr, aWhereArgs, null, null, ORDER_BY, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				int i = 0;
				alerts = new UsageAlert[count];			
				while(cursor.moveToNext()) {
					alerts[i++] = fromCursor(cursor);
				}
			}
			cursor.close();
		}		
		return alerts;
	}	
	
	
	public UsageAlert [] getActiveUsageAlerts(int aType, int aPercent) {		
		String[] whereArgs = getActiveWhereArgs(aType, aPercent);	
		return getAlerts(WHERE_QUERY_ALERT, whereArgs);	
	}
	
	public UsageAlert[] getUsageAlerts(int aType) {
		String[] whereArgs = getTypeWhereArgs(aType);			
		return getAlerts(WHERE_QUERY_TYPE, whereArgs);
	}
	
}
