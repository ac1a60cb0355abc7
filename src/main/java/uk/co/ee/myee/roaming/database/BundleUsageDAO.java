/*
 * Stores and queries bundle usage records in the bundleUsage table. The constructor opens a
 * writable database through RoamingDbHelper and keeps it for the object's lifetime, so close()
 * must be called once the caller is done. Items are inserted as new rows, rewritten by their
 * database id, or read back as the active records of one type, earliest expiry first, with data
 * records built as DataBundleUsageItem.
 */
package uk.co.ee.myee.roaming.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.ee.myee.roaming.database.RoamingDbHelper.BundleUsageEntry;
import uk.co.ee.myee.roaming.model.BundleUsageItem;
import uk.co.ee.myee.roaming.model.DataBundleUsageItem;

public class BundleUsageDAO {

	/**
	 * Selects rows of the requested type that have either not yet expired or still have repeat
	 * allowance; the parentheses keep the OR inside the type filter. For a timestamp of 1000, a
	 * row with expiry 900 and repeatAllowance 0 is dropped, while expiry 900 with repeatAllowance
	 * 2 is kept.
	 */
	private static final String WHERE_QUERY = BundleUsageEntry.COLUMN_NAME_TYPE + " " + RoamingDbHelper.SQL_EQ
	        + " " + RoamingDbHelper.SQL_VAR
			+ " AND (" + BundleUsageEntry.COLUMN_NAME_EXPIRY + " " + RoamingDbHelper.SQL_GT
	        + " " + RoamingDbHelper.SQL_VAR
			+ " OR " + BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE + " " + RoamingDbHelper.SQL_GT + " 0)";

    /**
     * Matches one row by its SQLite primary key, taken from getDbId() on the item.
     */
    private static final String WHERE_UPDATE = BundleUsageEntry._ID + " " + RoamingDbHelper.SQL_EQ
            + " " + RoamingDbHelper.SQL_VAR;
	
	private static final String ORDER_BY = BundleUsageEntry.COLUMN_NAME_EXPIRY + " ASC";
	
	/**
	 * fromCursor looks each column up by name, so every column it reads must be listed here.
	 */
	private static final String[] PROJECTION_ALL = {
        BundleUsageEntry._ID,
        BundleUsageEntry.COLUMN_NAME_ID,
        BundleUsageEntry.COLUMN_NAME_TYPE,
        BundleUsageEntry.COLUMN_NAME_DURATION,
        BundleUsageEntry.COLUMN_NAME_EXPIRY,
        BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE,
        BundleUsageEntry.COLUMN_NAME_REPEAT_USED,
        BundleUsageEntry.COLUMN_NAME_ALLOWANCE,
    	BundleUsageEntry.COLUMN_NAME_USED
    };

	private RoamingDbHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	
	public BundleUsageDAO(Context aContext) {
		mDbHelper = new RoamingDbHelper(aContext);
		mDatabase = mDbHelper.getWritableDatabase();
	}
	
	public void close() {
	    mDatabase.close();
	    mDbHelper.close();
	}
	
	/**
	 * The _ID column is left out, so an insert lets SQLite assign a new key and an update keeps
	 * the existing one.
	 */
	private ContentValues toContentValues(BundleUsageItem aItem) {
		ContentValues values = new ContentValues();
        values.put(BundleUsageEntry.COLUMN_NAME_ID, aItem.getId());
        values.put(BundleUsageEntry.COLUMN_NAME_TYPE, aItem.getType());
        values.put(BundleUsageEntry.COLUMN_NAME_DURATION, aItem.getDuration());
        values.put(BundleUsageEntry.COLUMN_NAME_EXPIRY, aItem.getExpiry());
        values.put(BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE, aItem.getRepeatAllowance());
        values.put(BundleUsageEntry.COLUMN_NAME_REPEAT_USED, aItem.getRepeatUsed());
        values.put(BundleUsageEntry.COLUMN_NAME_ALLOWANCE, aItem.getAllowance());
        values.put(BundleUsageEntry.COLUMN_NAME_USED, aItem.getUsed());
        
        return values ;
	}

    private String[] getUpdateWhereArgs(BundleUsageItem aItem) {
        String[] whereArgs = { String.valueOf(aItem.getDbId()) };
        return whereArgs;
    }

	private String[] getActiveWhereArgs(int aType, long aTimeStamp) {
        String[] whereArgs = { String.valueOf(aType), String.valueOf(aTimeStamp) };
        return whereArgs;
	}

	public void saveUsageItem(BundleUsageItem aItem) {
        ContentValues values = toContentValues(aItem);
        // Each call adds a row; saving the same item twice gives two rows with different keys.
        mDatabase.insert(BundleUsageEntry.TABLE_NAME, null, values);
	}

    public void updateUsageItem(BundleUsageItem aItem) {
        ContentValues values = toContentValues(aItem);
        // If no row has the item's key, nothing changes and no row is inserted.
        mDatabase.update(BundleUsageEntry.TABLE_NAME,
                values, WHERE_UPDATE, getUpdateWhereArgs(aItem));
    }
	
	private BundleUsageItem fromCursor(Cursor aCursor) {
		BundleUsageItem item = null;
		long dbId = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry._ID));
		int id = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_ID));
		int type = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_TYPE));
		int duration = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_DURATION));
		long expiry = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_EXPIRY));
		long allowance = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_ALLOWANCE));
		int repeatAllowance = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE));
		long used = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_USED));
		int repeatUsed = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_REPEAT_USED));
		// The type column picks the class, so a data row comes back as DataBundleUsageItem and
		// every other type as the base class.
		if(type == BundleUsageItem.TYPE_DATA) {
		    item = new DataBundleUsageItem(dbId, id, type, duration, expiry, allowance, repeatAllowance, used, repeatUsed);
		} else {
		    item = new BundleUsageItem(dbId, id, type, duration, expiry, allowance, repeatAllowance, used, repeatUsed);
		}
		return item;
	}

	public BundleUsageItem[] getActiveUsageItem(int aType, long aTimeStamp) {
	    BundleUsageItem[] items = null;
	    final String[] whereArgs = getActiveWhereArgs(aType, aTimeStamp);
	    final Cursor cursor = mDatabase.query(
	            BundleUsageEntry.TABLE_NAME,
	            PROJECTION_ALL,
	            WHERE_QUERY,
	            whereArgs,
	            null,
	            null,
	            ORDER_BY,
	            null);
	    if(cursor != null) {
    	    final int count = cursor.getCount();
    	    // Returns null rather than an empty array when no row matches or the cursor is null,
    	    // so callers must check. The array is sized from getCount and filled as moveToNext
    	    // walks from before the first row.
    	    if(count > 0) {
    	        int index = 0;
    	        items = new BundleUsageItem[count];
    	        while(cursor.moveToNext()) {
    	            items[index++] = fromCursor(cursor);
    	        }
    	    }
    	    cursor.close();
	    }
	    
	    return items;
	}
}
