/*
 * Stores bundle usage items in the bundleUsage table and reads back the ones a type can still use.
 * The constructor opens a writable database through its own RoamingDbHelper and holds it until
 * close, so close must follow the last call. Items are turned into ContentValues for insert or
 * update, and fromCursor rebuilds them, choosing DataBundleUsageItem for data rows.
 * updateUsageItem matches rows by getDbId, so it reaches only items that carry an _ID read back
 * through getActiveUsageItem.
 */
package uk.co.ee.mytmo.roaming.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.ee.mytmo.roaming.database.RoamingDbHelper.BundleUsageEntry;
import uk.co.ee.mytmo.roaming.model.BundleUsageItem;
import uk.co.ee.mytmo.roaming.model.DataBundleUsageItem;

public class BundleUsageDAO {

	private RoamingDbHelper mDbHelper;

	/**
	 * fromCursor looks columns up by name, so their order here does not matter, but every column
	 * it reads must be listed.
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

	/**
	 * Reads as type = ? AND (expiry > ? OR repeatAllowance > 0), and getActiveWhereArgs fills the
	 * placeholders in that order. Rows past expiry stay in when they have repeats, because
	 * BundleUsageItem.renew can move their expiry forward.
	 */
	private static final String WHERE_QUERY = BundleUsageEntry.COLUMN_NAME_TYPE + " " + RoamingDbHelper.SQL_EQ + " " + RoamingDbHelper.SQL_VAR + " AND ("
												+ BundleUsageEntry.COLUMN_NAME_EXPIRY + " " + RoamingDbHelper.SQL_GT + " " + RoamingDbHelper.SQL_VAR + " OR "
												+ BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE + " " + RoamingDbHelper.SQL_GT + " 0)";
	private static final String WHERE_UPDATE = BundleUsageEntry._ID + " " + RoamingDbHelper.SQL_EQ + " " + RoamingDbHelper.SQL_VAR;
	/**
	 * Earliest expiry comes first.
	 */
	private static final String ORDER_BY = BundleUsageEntry.COLUMN_NAME_EXPIRY + " ASC";

	private	SQLiteDatabase mDatabase;	

	public BundleUsageDAO(Context aContext) {
		mDbHelper = new RoamingDbHelper(aContext);
		mDatabase = mDbHelper.getWritableDatabase();				
	}

	public void close() {
		mDatabase.close();
		mDbHelper.close();		
	}
	
	/**
	 * _ID is left out, so insert lets SQLite assign the primary key and update never changes it.
	 */
	private ContentValues toContentValues(BundleUsageItem aItem) {
		ContentValues cv = new ContentValues();

		cv.put(BundleUsageEntry.COLUMN_NAME_ID, aItem.getId());
		cv.put(BundleUsageEntry.COLUMN_NAME_TYPE, aItem.getType());
		cv.put(BundleUsageEntry.COLUMN_NAME_DURATION, aItem.getDuration());
		cv.put(BundleUsageEntry.COLUMN_NAME_EXPIRY, aItem.getExpiry());
		cv.put(BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE, aItem.getRepeatAllowance());
		cv.put(BundleUsageEntry.COLUMN_NAME_REPEAT_USED, aItem.getRepeatUsed());
		cv.put(BundleUsageEntry.COLUMN_NAME_ALLOWANCE, aItem.getAllowance());
		cv.put(BundleUsageEntry.COLUMN_NAME_USED, aItem.getUsed());
		
		return cv;
	}

	private String[] getUpdateWhereArgs(BundleUsageItem aItem) {
		return new String[] { String.valueOf(aItem.getDbId()) };	
	}

	private String[] getActiveWhereArgs(int aType, long aTimeStamp) {
		return new String[] { String.valueOf(aType), String.valueOf(aTimeStamp) };	
	}

	public void saveUsageItem(BundleUsageItem aItem) {
		ContentValues cv = toContentValues(aItem);								
		mDatabase.insert(BundleUsageEntry.TABLE_NAME, null, cv);					
	}
	
	public void updateUsageItem(BundleUsageItem aItem) {
		ContentValues cv = toContentValues(aItem);								
		String[] whereArgs = getUpdateWhereArgs(aItem);	
		mDatabase.update(BundleUsageEntry.TABLE_NAME, cv, WHERE_UPDATE, whereArgs);						
	}

	/**
	 * Stored allowance and usage are passed on unchanged. For data rows these values were already
	 * converted, so the nine-argument DataBundleUsageItem constructor, which skips mbToBytes, is
	 * the one used.
	 */
	private BundleUsageItem fromCursor(Cursor aCursor) {
		long id = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry._ID));
		int bundleId = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_ID));
		int type = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_TYPE));
		int duration = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_DURATION));
		long expiry = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_EXPIRY));
		long allowance = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_ALLOWANCE));
		int repeatAllowance = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE));
		long used = aCursor.getLong(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_USED));
		int repeatUsed = aCursor.getInt(aCursor.getColumnIndex(BundleUsageEntry.COLUMN_NAME_REPEAT_USED));

		BundleUsageItem item;

		if (type == BundleUsageItem.TYPE_DATA) {
			item = new DataBundleUsageItem(id, bundleId, type, duration, expiry, allowance, repeatAllowance, used, repeatUsed);
		} else {			
			item = new BundleUsageItem(id, bundleId, type, duration, expiry, allowance, repeatAllowance, used, repeatUsed);
		}
				
		return item;
	}

	/**
	 * Returns null, not an empty array, when nothing matches. Example: at time 1000, a row with
	 * expiry 900 and repeatAllowance 0 is left out, while a row with expiry 900 and
	 * repeatAllowance 1 is returned.
	 */
	public BundleUsageItem [] getActiveUsageItem(int aType, long aTimeStamp) {		
		BundleUsageItem[] items = null;
		String[] whereArgs = getActiveWhereArgs(aType, aTimeStamp);		
		Cursor cursor = mDatabase.query(BundleUsageEntry.TABLE_NAME, PROJECTION_ALL, WHERE_QUERY, whereArgs, null, null, ORDER_BY, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				int i = 0;
				// The array is sized from getCount. moveToNext starts before the first row, so
				// each row fills the next slot in turn.
				items = new BundleUsageItem[count];
				while(cursor.moveToNext()) {
					items[i++] = fromCursor(cursor);
				}
			}
			cursor.close();
		}
		return items;
	}	
	
	
}
