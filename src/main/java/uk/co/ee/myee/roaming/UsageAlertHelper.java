package uk.co.ee.myee.roaming;

import android.content.Context;

import uk.co.ee.myee.roaming.database.UsageAlertDAO;
import uk.co.ee.myee.roaming.model.BundleUsageItem;
import uk.co.ee.myee.roaming.model.UsageAlert;
import uk.co.ee.myee.roaming.model.UsageAlertGroup;

/**
 * UsageAlertHelper allows easy access to alerts for data, sms and calls
 */
public class UsageAlertHelper {
    final Context mContext;
    final UsageAlertDAO mDb;

    /**
     * Create helper
     * @param aContext - context
     */
    public UsageAlertHelper(Context aContext) {
        mContext = aContext;
        mDb = new UsageAlertDAO(aContext);
    }
    
    /**
     * Close the database
     */
    public void close() {
        mDb.close();
    }
    
    /**
     * Check the usage against the alerts
     * 
     * @param aType - bundle type
     * @param aUsagePercent - total days % usage 
     * @return true if any alert was updated
     */
    public boolean checkUsage(int aType, int aUsagePercent) {
        // For a disabled type this returns false without touching the database.
        boolean updated = false;
        final boolean enabled = loadEnabled(aType);
        // Find any alerts which have been passed but not shown
        if(enabled) {
            // Only alerts at or below the current percentage that are not yet shown are returned,
            // highest first. The result is null when none match.
            final UsageAlert[] currentAlerts = mDb.getActiveUsageAlerts(aType, aUsagePercent);
            if(currentAlerts != null) {
                final UsageAlertGroup alert = new UsageAlertGroup(aType, enabled, currentAlerts);
                if(alert.checkUsage(aUsagePercent)) {
                    // Rows are matched by type and percentage, so percentages must be unique
                    // within a type.
                    mDb.updateAlerts(aType, alert.getAlerts());
                    updated = true;
                }
            }
        }
        return updated;
    }
    
    /**
     * Save alerts to database (new alert list)
     * @param aAlerts - usage alerts for a type - full types uses this to set usage alerts initially
     */
    public void saveAlerts(UsageAlertGroup aAlerts) {
        final int type = aAlerts.getType();
        // Persist enabled to preferences
        RoamingPrefs.setBoolean(mContext, getAlertPrefName(type), aAlerts.getEnabled());
        // Populate usageAlerts table with alerts
        mDb.saveAlerts(type, aAlerts.getAlerts());
    }
    
    /**
     * Reset the shown flags of all alerts of a type
     * @param aType - type
     */
    public void clearAlerts(int aType) {
        // The whole set is reloaded and then saved back, so the enabled flag is rewritten
        // unchanged.
        UsageAlertGroup alertType = getAlert(aType);
        UsageAlert[] alerts = alertType.getAlerts();
        if(alerts != null) {
            // Clear all shown flags
            for(UsageAlert alert : alerts) {
                alert.clearShown();
            }
        }
        saveAlerts(alertType);
    }

    /**
     * Load all alerts of a specified type
     * @param aType - type
     * @return alerts
     */
    public UsageAlertGroup getAlert(int aType) {
        // This is null when the type has no stored alerts.
        final UsageAlert[] alerts = mDb.getUsageAlerts(aType);
        // Enabled flag is loaded from preferences
        return new UsageAlertGroup(aType, loadEnabled(aType), alerts);
    }

    /**
     * Load all usage alerts (repack)
     * @return all usage alerts
     */
    public UsageAlertGroup[]  getAlerts() {
        // Alert types 0, 1 and 2
        final UsageAlertGroup[] alerts = { getAlert(BundleUsageItem.TYPE_DATA),
                getAlert(BundleUsageItem.TYPE_CALLS),
                getAlert(BundleUsageItem.TYPE_SMS)};
        // Only types 0 to 2 are loaded. A new type must also be added here.
        return alerts;
    }

    /**
     * Load the enabled flag for the specified type
     * @param aType - type to retrieve flag for
     * @return enabled flag
     */
    private boolean loadEnabled(int aType) {
        // A type that was never saved counts as disabled.
        return RoamingPrefs.getBoolean(mContext, getAlertPrefName(aType), false);
    }

    /**
     * Get the name of the alert preference for the specified type
     * @param aType - type to retrieve preference name for
     * @return name of pref
     */
    private static String getAlertPrefName(int aType) {
        // We don't have many types so no point in using a map
        return RoamingPrefs.ALERT_PREFIX + aType;
    }
}
