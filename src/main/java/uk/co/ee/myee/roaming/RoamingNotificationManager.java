package uk.co.ee.myee.roaming;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import uk.co.ee.myee.MyEE;
import uk.co.ee.myee.R;

/**
 * Notification manager for roaming usage alerts.
 *
 */
public class RoamingNotificationManager
{
    private static final int NOTIFCATION_ACTION_ID = 0;

    private static final long[] VIBRATE_SETTING =
    {
        0, 100, 100, 100
    };

    private static final int[] NOTIFICATION_IDS =
    {
        1234, 1235, 1236
    };

    NotificationManager mNm;

    /**
     * Package-private: only classes in this package create it.
     */
    RoamingNotificationManager(Context aContext)
    {
        mNm = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Prepare the text and launch intent for a usage alert.
     * 
     * @param aContext app context to get intent for action.
     * @param aType the type of cost to be displayed in the notification.
     * @param aRemainingUsage the amount of usage of the specified type remaining.
     */
    public void showUsageAlert(Context aContext, int aType, int aRemainingUsage)
    {
        // aType indexes three string arrays, so each must hold an entry for every bundle type. An
        // out-of-range type throws ArrayIndexOutOfBoundsException.
        Resources res = aContext.getResources();
        String types[] = res.getStringArray(R.array.roaming_usage_types);
        String type = types[aType];
        String typesLower[] = res.getStringArray(R.array.roaming_usage_types_lower);
        String typeLower = typesLower[aType];
        String units[] = res.getStringArray(R.array.roaming_usage_units);
        String unit = units[aType];        
        String title = res.getString(R.string.roaming_notification_title, type);
        // The argument order (remaining amount, unit, lower-case type) must match the placeholders
        // in the string resource.
        String remainingMinutes = res.getString(R.string.roaming_notification_text,
                aRemainingUsage, unit, typeLower);

        // Category and action match a launcher start of MyEE.
        Intent resultIntent = new Intent(aContext, MyEE.class);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setAction(Intent.ACTION_MAIN);
    }
}
