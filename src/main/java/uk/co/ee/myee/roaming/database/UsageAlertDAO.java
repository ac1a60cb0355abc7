/*
 * Persists usage alert thresholds, each a percentage with a shown flag, in the UsageAlerts table,
 * grouped by bundle type. saveAlerts replaces a type's whole set, updateAlerts rewrites existing
 * rows matched by type and percentage, and the two getters read either every alert of a type or
 * only the unshown ones at or below a usage percentage, highest percentage first. The writable
 * database opened in the constructor stays open until close().
 */
package uk.co.ee.myee.roaming.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.ee.myee.roaming.database.RoamingDbHelper.UsageAlertEntry;
import uk.co.ee.myee.roaming.model.UsageAlert;

public class UsageAlertDAO {

    /**
     * Ends in a space so the AND clauses appended below stay separated from the placeholder.
     */
    private static final String WHERE_QUERY_TYPE = UsageAlertEntry.COLUMN_NAME_TYPE + " " + RoamingDbHelper.SQL_EQ
    + " " + RoamingDbHelper.SQL_VAR + " ";

    /**
     * Picks unshown alerts that usage has already passed: for alerts at 50, 80 and 100 percent,
     * none shown, a usage of 85 returns 80 and then 50.
     */
    private static final String WHERE_QUERY_ALERT = WHERE_QUERY_TYPE
            + "AND " + UsageAlertEntry.COLUMN_NAME_PERCENTAGE + " <= " + RoamingDbHelper.SQL_VAR
            + " AND " + UsageAlertEntry.COLUMN_NAME_SHOWN + " = 0";
    /**
     * Every row of the type with that percentage is updated, since duplicates are not prevented.
     */
    private static final String WHERE_QUERY_UPDATE = WHERE_QUERY_TYPE
            + "AND " + UsageAlertEntry.COLUMN_NAME_PERCENTAGE
            + " " + RoamingDbHelper.SQL_EQ + " " + RoamingDbHelper.SQL_VAR;
    
    private static final String ORDER_BY = UsageAlertEntry.COLUMN_NAME_PERCENTAGE + " DESC";
    
    private static final String[] PROJECTION = {
        UsageAlertEntry.COLUMN_NAME_PERCENTAGE,
        UsageAlertEntry.COLUMN_NAME_SHOWN
    };

    private RoamingDbHelper mDbHelper;
    private SQLiteDatabase mDatabase;
    
    public UsageAlertDAO(Context aContext) {
        mDbHelper = new RoamingDbHelper(aContext);
        mDatabase = mDbHelper.getWritableDatabase();
    }
    
    public void close() {
        mDatabase.close();
        mDbHelper.close();
    }
    
    private ContentValues toContentValues(int aType, UsageAlert aItem) {
        ContentValues values = new ContentValues();
        values.put(UsageAlertEntry.COLUMN_NAME_TYPE, aType);
        values.put(UsageAlertEntry.COLUMN_NAME_PERCENTAGE, aItem.getPercent());
        // The boolean is stored as 1 or 0, which the shown = 0 test in the alert query and the
        // nonzero test in fromCursor both rely on.
        values.put(UsageAlertEntry.COLUMN_NAME_SHOWN, aItem.getShown());
        return values;
    }
    
    private UsageAlert fromCursor(Cursor aCursor) {
        int percent = aCursor.getInt(aCursor.getColumnIndex(UsageAlertEntry.COLUMN_NAME_PERCENTAGE));
        boolean shown = aCursor.getInt(aCursor.getColumnIndex(UsageAlertEntry.COLUMN_NAME_SHOWN)) != 0;
        return new UsageAlert(percent, shown);
    }
    
    private String[] getTypeWhereArgs(int aType) {
        String[] whereArgs = { String.valueOf(aType) };
        return whereArgs;
    }
    
    private String[] getActiveWhereArgs(int aType, int aPercent) {
        String[] whereArgs = { String.valueOf(aType), String.valueOf(aPercent) };
        return whereArgs;
    }
    
    public void updateAlerts(int aType, UsageAlert[] aAlerts) {
        // All updates commit together: setTransactionSuccessful is reached only if no exception
        // escapes the loop, and endTransaction in finally rolls back otherwise. A null array
        // commits no change.
        mDatabase.beginTransaction();
        try {
            // Update the stored alerts with the given values
            if(aAlerts != null) {
                for(UsageAlert alert : aAlerts) {
                    // Only changes existing rows; an alert whose percentage has no stored row is
                    // not added.
                    mDatabase.update(UsageAlertEntry.TABLE_NAME,
                            toContentValues(aType, alert),
                            WHERE_QUERY_UPDATE,
                            getActiveWhereArgs(aType, alert.getPercent()));
                }
            }
    
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }
    
    public void saveAlerts(int aType, UsageAlert[] aAlerts) {
        mDatabase.beginTransaction();
        try {
            // Start with a fresh table of usageAlerts related to this bundle
            // Delete rows of this type of usage
            mDatabase.delete(UsageAlertEntry.TABLE_NAME,
                    WHERE_QUERY_TYPE,
                    getTypeWhereArgs(aType));
    
            // Populate usageAlerts table with all alerts
            if(aAlerts != null) {
                for(UsageAlert alert : aAlerts) {
                    mDatabase.insert(UsageAlertEntry.TABLE_NAME,
                            null,
                            toContentValues(aType, alert));
                }
            }
    
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Shared by both getters; returns null rather than an empty array when nothing matches, and
     * the projection holds only the two columns fromCursor reads.
     */
    private UsageAlert[] getAlerts(String aWhereStr, String[] aWhereArgs) {
        UsageAlert[] alerts = null;
        final Cursor cursor = mDatabase.query(
             UsageAlertEntry.TABLE_NAME,
             PROJECTION,
             aWhereStr,
             aWhereArgs,
             null,
             null,
             ORDER_BY,
             null);
        if(cursor != null) {
            final int count = cursor.getCount();
            if(count > 0) {
                int index = 0;
                alerts = new UsageAlert[count];
                while(cursor.moveToNext()) {
                    alerts[index++] = fromCursor(cursor);
                }
            }
            cursor.close();
        }
        
        return alerts;
    }
    
    /**
     * Get alert percentage and shown flag from db
     * @param aType - bundle type
     * @param aPercent - any alerts less than or equal to this percentage
     * @return alert percentages and shown flags.
     */
    public UsageAlert[] getActiveUsageAlerts(int aType, int aPercent) {
        return getAlerts(WHERE_QUERY_ALERT, getActiveWhereArgs(aType, aPercent));
     }
   
    /**
     * Get all alerts for a bundle type
     * @param aType - bundle type
     * @return alerts for a bundle type
     */
    public UsageAlert[] getUsageAlerts(int aType) {
        return getAlerts(WHERE_QUERY_TYPE, getTypeWhereArgs(aType));
    }
}
