/*
 * Keeps roaming settings in one private SharedPreferences file, behind static typed getters and
 * setters. The file is opened on the first get or set and kept in a static field for the rest of
 * the process. Every accessor opens the file itself, so callers need no setup call. Setters use
 * apply, so later reads see the new value at once while the disk write happens in the background.
 */
package uk.co.ee.mytmo.roaming;

import android.content.Context;
import android.content.SharedPreferences;

public class RoamingPrefs {
    
    /**
     * Name of the preferences file that holds all keys in this class.
     */
    private static final String ROAMING_PREF_FILE = "roaming_prefs";
    
    /**
     * Holds the time roaming began, or RoamingStateListener.NOT_ROAMING (-1) while the phone is at
     * home.
     */
    public static final String ROAMING_START = "roaming_start_time";
    
    /**
     * UsageAlertHelper appends the resource type, so type 2 gives the key "usage_alert_2".
     */
    public static final String ALERT_PREFIX = "usage_alert_";
    
    public static final String QUERY_TIME_PREFIX = "query_time_";
    public static final String DATA_QUERY_TIME = "data_query_time";
    
    // preference storage
    private static SharedPreferences sSp;
    
    public static long getLong(Context aContext, String aKey, long aDefault) {
        initSharedPrefs(aContext);
        return sSp.getLong(aKey, aDefault);
    }
    
    public static void setLong(Context aContext, String aKey, long aValue) {
        initSharedPrefs(aContext);
        sSp.edit().putLong(aKey, aValue).apply();
    }
    
    public static int getInt(Context aContext, String aKey, int aDefault) {
        initSharedPrefs(aContext);
        return sSp.getInt(aKey, aDefault);
    }
    
    public static void setInt(Context aContext, String aKey, int aValue) {
        initSharedPrefs(aContext);
        sSp.edit().putInt(aKey, aValue).apply();
    }
    
    public static boolean getBoolean(Context aContext, String aKey, boolean aDefault) {
        initSharedPrefs(aContext);
        return sSp.getBoolean(aKey, aDefault);
    }
    
    public static void setBoolean(Context aContext, String aKey, boolean aValue) {
        initSharedPrefs(aContext);
        sSp.edit().putBoolean(aKey, aValue).apply();
    }
    
    /**
     * The first Context passed in decides which file is opened; later calls reuse the cached
     * instance.
     */
    private static void initSharedPrefs(Context aContext) {
        if(sSp == null) {
            sSp = aContext.getSharedPreferences(ROAMING_PREF_FILE, Context.MODE_PRIVATE);
        }
    }
}
