/*
 * Defines the roaming SQLite database file, its version and its two tables, plus SQL fragments the
 * DAOs use to build where clauses. onCreate runs initTables when the file is new. onUpgrade drops
 * both tables and runs initTables again, so any version change discards all stored bundle usage
 * and alerts. Each DAO builds its own helper over the same file name.
 */
package uk.co.ee.mytmo.roaming.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class RoamingDbHelper extends SQLiteOpenHelper {

    /**
     * Type fragments begin with a space so they join straight onto a column name: "type" +
     * SQL_TYPE_INT gives "type INTEGER".
     */
    public static final String SQL_TYPE_INT = " INTEGER";
    public static final String SQL_TYPE_TEXT = " TEXT";
    public static final String SQL_SEP = ",";
    public static final String SQL_VAR = "?";
    public static final String SQL_GT = ">";
    public static final String SQL_EQ = "=";

    /**
     * Raising this runs onUpgrade on existing installs, which empties both tables.
     */
    private static final int DATABASE_VERSION = 2;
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
        // delete old tables
        aDb.execSQL("DROP TABLE IF EXISTS " + BundleUsageEntry.TABLE_NAME);
        aDb.execSQL("DROP TABLE IF EXISTS " + UsageAlertEntry.TABLE_NAME);

        // recreate
        initTables(aDb);
    }

    /**
     * The order does not matter, because the two tables have no keys linking them.
     */
    private void initTables(SQLiteDatabase aDb) {
        aDb.execSQL(BundleUsageEntry.CREATE_TABLE_SQL);
        aDb.execSQL(UsageAlertEntry.CREATE_TABLE_SQL);
    }


    /**
     * Column names for the bundleUsage table. _ID comes from BaseColumns and, being declared
     * INTEGER PRIMARY KEY, is assigned by SQLite when an insert leaves it out.
     */
    public static abstract class BundleUsageEntry implements BaseColumns {
        /**
         * The table name for where the bundle usage items are stored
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

        public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + SQL_TYPE_INT + " PRIMARY KEY" + SQL_SEP +
                COLUMN_NAME_ID + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_TYPE + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_DURATION + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_EXPIRY + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_REPEAT_ALLOWANCE + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_REPEAT_USED + SQL_TYPE_INT + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_ALLOWANCE + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_USED + SQL_TYPE_INT + " )";
    }

    /**
     * Holds threshold rows keyed by type and percentage. Nothing enforces that this pair is
     * unique, so UsageAlertDAO.saveAlerts deletes a type's rows before inserting to avoid repeats.
     * shown holds zero or non-zero.
     */
    public static abstract class UsageAlertEntry implements BaseColumns {
        /**
         * The table name for where the usage alert items are stored
         */
        public static final String TABLE_NAME = "UsageAlerts";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_PERCENTAGE = "percentage";
        public static final String COLUMN_NAME_SHOWN = "shown";

        public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + SQL_TYPE_INT + " PRIMARY KEY" + SQL_SEP +
                COLUMN_NAME_TYPE + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_PERCENTAGE + SQL_TYPE_INT + SQL_SEP +
                COLUMN_NAME_SHOWN + SQL_TYPE_INT + ")";
    }

}
