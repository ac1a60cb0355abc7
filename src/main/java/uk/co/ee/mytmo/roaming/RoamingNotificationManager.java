package uk.co.ee.mytmo.roaming;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import uk.co.ee.mytmo.MyEE;
import uk.co.ee.mytmo.R;

/**
 * Manages all cost event notifications.
 *
 */
public class RoamingNotificationManager {

    NotificationManager mNm;

    private static final int NOTIFCATION_ACTION_ID = 0;
    private static final int[] NOTIFICATION_IDS = {1234, 1235, 1236};

    /**
     * Vibration pattern for notifications.
     */

    private static final long[] VIBRATE_SETTING = {0, 100, 100, 100};
    
    RoamingNotificationManager(Context aContext) {
    	// Package-private, so only classes in this package can create one.
    	mNm = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

 	/**
     * Prepares the texts and launch intent for a usage alert whenever a set usage level has been
     * breached.
     *
     * @param aContext The calling context
     * @param aType The bundle type the alert is for
     * @param aUnits The remaining units to be shown
     */
    public void showUsageAlert(Context aContext, int aType, int aUnits) {
        // Retrieve all necessary string objects
        Resources res = aContext.getResources();
        // aType indexes each string array directly. It must lie within their length, or
        // ArrayIndexOutOfBoundsException is thrown.
        String typeStr = res.getStringArray(R.array.roaming_usage_types)[aType];
        String typeLowerStr = res.getStringArray(R.array.roaming_usage_types_lower)[aType];
        String unitStr = res.getStringArray(R.array.roaming_usage_units)[aType];
        String tickerText = res.getString(R.string.roaming_notification_title, typeStr);
        // Format arguments in order: remaining units, unit name, lower-case type name.
        String textLine1 = res.getString(R.string.roaming_notification_text, aUnits, unitStr, typeLowerStr);
        
        Intent goToMyEE = new Intent(aContext, MyEE.class);
        goToMyEE.addCategory(Intent.CATEGORY_LAUNCHER);
        goToMyEE.setAction("android.intent.action.MAIN");
    }
}
