package uk.co.ee.mytmo.roaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import uk.co.ee.mytmo.MyEE;
import uk.co.ee.mytmo.R;

/**
 * Manages all cost event notifications.
 *
 */
public class RoamingNotificationManager {

    NotificationManager mNm;

    private static final int NOTIFICATION_ACTION_ID = 0;
    private static final int[] NOTIFICATION_IDS = {1234, 1235, 1236};
    private static final String CHANNEL_ID = "roaming_usage_alerts";
    private static final String CHANNEL_NAME = "Roaming usage alerts";

    /**
     * Vibration pattern for notifications.
     */

    private static final long[] VIBRATE_SETTING = {0, 100, 100, 100};
    
    RoamingNotificationManager(Context aContext) {
    	// Package-private, so only classes in this package can create one.
    	mNm = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

 	/**
     * Shows a usage alert, which opens MyEE when tapped, whenever a set usage level has been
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
        goToMyEE.setAction(Intent.ACTION_MAIN);
        PendingIntent contentIntent = PendingIntent.getActivity(aContext, NOTIFICATION_ACTION_ID, goToMyEE,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android 8 a notification needs a channel, which also holds the vibration
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setVibrationPattern(VIBRATE_SETTING);
            mNm.createNotificationChannel(channel);
            builder = new Notification.Builder(aContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(aContext);
        }
        builder.setSmallIcon(R.drawable.notification_icon)
                .setTicker(tickerText)
                .setContentTitle(tickerText)
                .setContentText(textLine1)
                .setVibrate(VIBRATE_SETTING)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        mNm.notify(NOTIFICATION_IDS[aType], builder.build());
    }
}
