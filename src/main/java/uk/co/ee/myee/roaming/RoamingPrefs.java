package uk.co.ee.myee.roaming;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class to provide easy access to application wide Roaming shared preferences.
 *
 */
public class RoamingPrefs
{
    /**
     * Renaming the file would leave values already stored under the old name unread.
     */
    private static final String ROAMING_PREF_FILE = "roaming_prefs";

    public static final String DATA_QUERY_TIME = "data_query_time";

    public static final String ROAMING_START = "roaming_start_time";

    public static final String QUERY_TIME_PREFIX = "query_time_";

    public static final String ALERT_PREFIX = "usage_alert_";
        
    /**
     * Cached for the life of the process, using the context from the first call.
     */
    private static SharedPreferences sSp;

    /**
     * Get a long shared preference value.
     * 
     * @param aContext application context
     * @param aKey shared prefs key.
     * @param aDefaultVal default value if none is set.
     * @return the value set or the default value.
     */
    public static long getLong(Context aContext, String aKey, long aDefaultVal)
    {
        initSharedPrefs(aContext);
        return sSp.getLong(aKey, aDefaultVal);
    }

    /**
     * Set a long shared preference value.
     *
     * @param aContext app context
     * @param aKey shared prefs key.
     * @param aLateVal the value to set
     */
    public static void setLong(Context aContext, String aKey, long aLateVal)
    {
        initSharedPrefs(aContext);
        // apply() writes to disk in the background. The new value is visible to reads through sSp
        // at once, but it may not yet be on disk if the process dies.
        sSp.edit().putLong(aKey, aLateVal).apply();
    }

    /**
     * Get an int shared preference value.
     *
     * @param aContext application context
     * @param aKey shared prefs key.
     * @param aDefaultVal default value if none is set.
     * @return the value set or the default value.
     */
    public static int getInt(Context aContext, String aKey, int aDefaultVal)
    {
        initSharedPrefs(aContext);
        return sSp.getInt(aKey, aDefaultVal);
    }

    /**
     * Set an int shared preference value.
     *
     * @param aContext app context
     * @param aKey shared prefs key.
     * @param aVal the value to set
     */
    public static void setInt(Context aContext, String aKey, int aVal)
    {
        initSharedPrefs(aContext);
        sSp.edit().putInt(aKey, aVal).apply();
    }

    /**
     * Get a boolean shared preference value.
     *
     * @param aContext application context
     * @param aKey shared prefs key.
     * @param aDefaultVal default value if none is set.
     * @return the value set or the default value.
     */
    public static boolean getBoolean(Context aContext, String aKey, boolean aDefaultVal)
    {
        initSharedPrefs(aContext);
        return sSp.getBoolean(aKey, aDefaultVal);
    }

    /**
     * Set a boolean shared preference value.
     *
     * @param aContext app context
     * @param aKey shared prefs key.
     * @param aVal the value to set
     */
    public static void setBoolean(Context aContext, String aKey, boolean aVal)
    {
        initSharedPrefs(aContext);
        sSp.edit().putBoolean(aKey, aVal).apply();
    }

    /**
     * Initialise the shared preferences if not already set.
     * 
     * @param aContext app context
     */
    private static void initSharedPrefs(Context aContext)
    {
        if (sSp == null)
        {
            sSp = aContext.getSharedPreferences(ROAMING_PREF_FILE, Context.MODE_PRIVATE);
        }
    }
}
