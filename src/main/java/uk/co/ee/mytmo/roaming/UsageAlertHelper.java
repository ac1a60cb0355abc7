/*
 * Joins a per-type enabled flag kept in RoamingPrefs with alert records kept through
 * UsageAlertDAO, presenting both as a UsageAlertGroup. checkUsage tests an amount against active
 * alerts and writes back the group's alerts when its check reports a hit. saveAlerts writes both
 * stores, and clearAlerts reloads, resets and resaves a group. The helper owns a DAO, which close
 * releases.
 */
package uk.co.ee.mytmo.roaming;

import android.content.Context;

import uk.co.ee.mytmo.roaming.database.UsageAlertDAO;
import uk.co.ee.mytmo.roaming.model.BundleUsageItem;
import uk.co.ee.mytmo.roaming.model.UsageAlert;
import uk.co.ee.mytmo.roaming.model.UsageAlertGroup;

public class UsageAlertHelper {
    
    final Context mContext;
    final UsageAlertDAO mDb;
    
    public UsageAlertHelper(Context aContext) {
        mContext = aContext;
        mDb = new UsageAlertDAO(aContext);
    }
    
    public void close() {
        mDb.close();
    }

    /**
     * Returns true only if the type is enabled, the DAO returns active alerts for the amount, and
     * the group's check reports a hit.
     */
    public boolean checkUsage(int aResourceType, int aAmount) {
        boolean ret = false;
        boolean enabled = loadEnabled(aResourceType);
        if (enabled) {
            UsageAlert[] alerts = mDb.getActiveUsageAlerts(aResourceType, aAmount);
            // A null result means there is nothing to check, so it returns false without writing.
            if (alerts != null) {
                UsageAlertGroup group = new UsageAlertGroup(aResourceType, enabled, alerts);
                if (group.checkUsage(aAmount)) {
                    mDb.updateAlerts(aResourceType, group.getAlerts());
                    ret = true;
                }
            }
        }
        return ret;
    }

    public void saveAlerts(UsageAlertGroup aAlerts) {
        int type = aAlerts.getType();
        // The enabled flag is stored in preferences and the alerts through the DAO, so both must
        // be saved together to stay consistent.
        RoamingPrefs.setBoolean(mContext, getAlertPrefName(type), aAlerts.getEnabled());
        mDb.saveAlerts(type, aAlerts.getAlerts());
    }

    /**
     * Calls clearShown on every alert of the type and saves the group, which also rewrites the
     * current enabled flag.
     */
    public void clearAlerts(int aResourceType) {
        UsageAlertGroup group = getAlert(aResourceType);
        UsageAlert[] alerts = group.getAlerts();
        if (alerts != null) {
            for (UsageAlert alert : alerts) {
                alert.clearShown();
            }
        }
        saveAlerts(group);
    }
    
    public UsageAlertGroup getAlert(int aResourceType) {
        UsageAlert[] alerts = mDb.getUsageAlerts(aResourceType);
        return new UsageAlertGroup(aResourceType, loadEnabled(aResourceType), alerts);
    }
    
    public UsageAlertGroup[] getAlerts() {
        // Fixed order of data, calls, then SMS.
        UsageAlertGroup[] groups = {getAlert(BundleUsageItem.TYPE_DATA), getAlert(BundleUsageItem.TYPE_CALLS), getAlert(BundleUsageItem.TYPE_SMS)};
        
        return groups;
    }
    
    private boolean loadEnabled(int aResourceType) {
        // Defaults to false, so a type's alerts stay off until a saved group enables them.
        return RoamingPrefs.getBoolean(
                mContext, 
                getAlertPrefName(aResourceType), 
                false);
    }
    
    private static String getAlertPrefName(int aResourceType) {
        return RoamingPrefs.ALERT_PREFIX + aResourceType;
    }
}
