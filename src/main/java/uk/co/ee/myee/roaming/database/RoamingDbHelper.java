/*
 * Opens and versions the RoamingDb.db SQLite file behind both DAOs, and holds the table and column
 * names plus the SQL fragments the DAOs join into their where clauses. SQLiteOpenHelper calls
 * onCreate when the file is new and onUpgrade when the stored version is lower than
 * DATABASE_VERSION; both paths end in initTables, which creates the two tables defined below.
 */
package uk.co.ee.myee.roaming.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class RoamingDbHelper extends SQLiteOpenHelper {
	
    /**
     * Starts with a space so it can be appended straight after a column name, giving "type
     * INTEGER".
     */
    public static final String SQL_TYPE_INT = " INTEGER";
    public static final String SQL_TYPE_TEXT = " TEXT";
    public static final String SQL_SEP = ",";
    public static final String SQL_GT = ">";
    public static final String SQL_EQ = "=";
    /**
     * Positional placeholder; each one in a where clause is bound in order from the matching
     * whereArgs entry.
     */
    public static final String SQL_VAR = "?";
    
    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 2;
    
    // Database file name
    private static final String DATABASE_NAME = "RoamingDb.db";

	public RoamingDbHelper(Context aContext) {
	    super(aContext, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase aDb) {
		initTables(aDb);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase aDb, int aOldVersion, int aNewVersion) {
	    // On upgrade just drop the old database and start from scratch
	    aDb.execSQL("DROP TABLE IF EXISTS " + BundleUsageEntry.TABLE_NAME);
	    // Dropping both tables discards all stored usage and alerts on every upgrade, so raising
	    // DATABASE_VERSION wipes this data.
	    aDb.execSQL("DROP TABLE IF EXISTS " + UsageAlertEntry.TABLE_NAME);
	    initTables(aDb);
	}

	private void initTables(SQLiteDatabase aDb) {
        aDb.execSQL(BundleUsageEntry.CREATE_TABLE_SQL);
        aDb.execSQL(UsageAlertEntry.CREATE_TABLE_SQL);
	}

    /* Inner class that defines the usage table contents */
    public static abstract class BundleUsageEntry implements BaseColumns {
        /**
         * These column names are what BundleUsageDAO reads back by name when it rebuilds items
         * from a cursor.
         */
        public static final String TABLE_NAME = "bundleUsage";
        public static final String COLUMN_NAME_ID = "bundleId";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_DURATION = "duration";
        public static final String COLUMN_NAME_EXPIRY = "expiry";
        public static final String COLUMN_NAME_REPEAT_ALLOWANCE = "repeatAllowance";
        public static final String COLUMN_NAME_REPEAT_USED = "repeatUsed";
        public static final String COLUMN_NAME_ALLOWANCE = "allowance";
        public static final String COLUMN_NAME_USED = "used";
        
        public static final String CREATE_TABLE_SQL =
                "CREATE TABLE " + TABLE_NAME + " (" +
                BundleUsageEntry._ID + " INTEGER PRIMARY KEY," +
                BundleUsageEntry.COLUMN_NAME_ID + SQL_TYPE_INT + SQL_SEP+
                BundleUsageEntry.COLUMN_NAME_TYPE + SQL_TYPE_INT + SQL_SEP+
                BundleUsageEntry.COLUMN_NAME_DURATION + SQL_TYPE_INT + SQL_SEP +
                BundleUsageEntry.COLUMN_NAME_EXPIRY + SQL_TYPE_INT + SQL_SEP +
                BundleUsageEntry.COLUMN_NAME_REPEAT_ALLOWANCE + SQL_TYPE_INT + SQL_SEP +
                BundleUsageEntry.COLUMN_NAME_REPEAT_USED + SQL_TYPE_INT + " INTEGER" + SQL_SEP +
                BundleUsageEntry.COLUMN_NAME_ALLOWANCE + SQL_TYPE_INT + SQL_SEP +
                BundleUsageEntry.COLUMN_NAME_USED + SQL_TYPE_INT +
                " )";        
    }

    /* Inner class that defines the usage alert contents */
    public static abstract class UsageAlertEntry implements BaseColumns {
        public static final String TABLE_NAME = "UsageAlerts";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_PERCENTAGE = "percentage";
        public static final String COLUMN_NAME_SHOWN = "shown";
        
        /**
         * No uniqueness is enforced on type and percentage, so UsageAlertDAO deletes a type's rows
         * before inserting its new set.
         */
        public static final String CREATE_TABLE_SQL =
                "CREATE TABLE " + TABLE_NAME + " (" +
                BundleUsageEntry._ID + " INTEGER PRIMARY KEY," +
                COLUMN_NAME_TYPE + SQL_TYPE_INT + SQL_SEP+
                COLUMN_NAME_PERCENTAGE + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_SHOWN + SQL_TYPE_INT +
                ")";        
    }
}
