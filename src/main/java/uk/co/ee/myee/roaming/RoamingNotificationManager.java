/*
 * Builds and posts one usage-alert notification for a bundle type. The type index picks the title,
 * unit and wording from three parallel string arrays, and picks a notification id from a fixed
 * table. The system notification service is looked up once in the constructor and reused for every
 * alert. Tapping the alert relaunches the app's launcher activity and dismisses the alert.
 */
package uk.co.ee.myee.roaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import uk.co.ee.myee.MyEE;
import uk.co.ee.myee.R;

/**
 * Notification manager for roaming usage alerts.
 *
 */
public class RoamingNotificationManager
{
    private static final int NOTIFICATION_ACTION_ID = 0;

    private static final String CHANNEL_ID = "roaming_usage_alerts";
    private static final String CHANNEL_NAME = "Roaming usage alerts";

    /**
     * Vibration pattern in milliseconds, alternating off and on: wait 0, buzz 100, pause 100, buzz
     * 100.
     */
    private static final long[] VIBRATE_SETTING =
    {
        0, 100, 100, 100
    };

    /**
     * One id per type index, so a new alert replaces the earlier one of the same type while alerts
     * of different types show side by side.
     */
    private static final int[] NOTIFICATION_IDS =
    {
        1234, 1235, 1236
    };

    NotificationManager mNm;

    RoamingNotificationManager(Context aContext)
    {
        mNm = (NotificationManager)aContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Show a usage alert that opens MyEE when tapped.
     * 
     * @param aContext app context to get intent for action.
     * @param aType the type of cost to be displayed in the notification.
     * @param aRemainingUsage the amount of usage of the specified type remaining.
     */
    public void showUsageAlert(Context aContext, int aType, int aRemainingUsage)
    {
        Resources res = aContext.getResources();
        String types[] = res.getStringArray(R.array.roaming_usage_types);
        // aType indexes every resource array and NOTIFICATION_IDS, so a value outside their bounds
        // throws ArrayIndexOutOfBoundsException before anything is posted.
        String type = types[aType];
        String typesLower[] = res.getStringArray(R.array.roaming_usage_types_lower);
        String typeLower = typesLower[aType];
        String units[] = res.getStringArray(R.array.roaming_usage_units);
        String unit = units[aType];        
        String title = res.getString(R.string.roaming_notification_title, type);
        // The body text is built this way for every type, not just calls.
        String remainingMinutes = res.getString(R.string.roaming_notification_text,
                aRemainingUsage, unit, typeLower);

        Intent resultIntent = new Intent(aContext, MyEE.class);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setAction(Intent.ACTION_MAIN);
        // FLAG_IMMUTABLE is required for apps targeting Android 12 or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(aContext, NOTIFICATION_ACTION_ID, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From Android 8 notifications are shown only on a channel, which holds the vibration.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setVibrationPattern(VIBRATE_SETTING);
            // Re-creating an existing channel does not change its importance or vibration pattern.
            mNm.createNotificationChannel(channel);
            builder = new Notification.Builder(aContext, CHANNEL_ID);
        } else
        {
            builder = new Notification.Builder(aContext);
        }
        builder.setSmallIcon(R.drawable.notification_icon)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(remainingMinutes)
                .setVibrate(VIBRATE_SETTING)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        mNm.notify(NOTIFICATION_IDS[aType], builder.build());
    }
}
