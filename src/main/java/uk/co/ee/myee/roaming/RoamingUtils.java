package uk.co.ee.myee.roaming;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utilities for handling roaming and bundle usage
 */
public class RoamingUtils {
    /**
     * Decimal units: 1 MB is 1,000,000 bytes.
     */
    public static final long KB = 1000L; // kB in bytes
    public static final long MB = KB * KB; // MB in bytes
    public static final long GB = KB * MB; // GB in bytes
    public static final long DAY_MS = 24 * 60 * 60 * 1000L; // 1 day in ms
    public static final int MIN_SECS = 60; // 1 mins in seconds

    /**
     * True on KitKat and later
     */
    public static final boolean HAS_TELEPHONY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    private static final int MCC_CHARS = 3; // mcc (3 digits)
    private static final int MNC_CHARS = 2; // mnc (at least 2 digits)
    private static final String[] UK_MCCS = { "234", "235" };
    
    /**
     * Find the current mcc from the telephony manager
     * @param aTelManager
     * @return mcc or null
     */
    public static String getMcc(TelephonyManager aTelManager) {
        String mccMnc = aTelManager.getNetworkOperator();
        // At least 5 characters (3 for the country code, 2 for the network code) are needed. For
        // example, "23415" gives "234", and anything shorter gives null.
        return (mccMnc == null || mccMnc.length() < (MCC_CHARS + MNC_CHARS)) ? null : mccMnc.substring(0, MCC_CHARS);
    }
    
    public static boolean isRoaming(String aMcc) {
        // A UK mcc is the home network; any other is roaming
        for(String mcc : UK_MCCS) {
            if(mcc.equals(aMcc)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isFreephoneCallNumber(String destination) {
    	// TODO: Look up freephone list
    	return false;
    }

    public static boolean isFreephoneSmsNumber(String destination) {
    	// TODO: Look up freephone list
    	return false;
    }

    /**
     * Get the current time at UTC0
     * @return current time at UTC0
     */
    public static long getBundleComparisonTime() {
        return getTimeAtUtc(Calendar.getInstance());
    }
    
    /**
     * Convert local time to UTC
     * @param aLocalTime - local time in ms
     * @return local time in UTC
     */
    public static long getTimeAtUtc(long aLocalTime) {
        Calendar utcTime = Calendar.getInstance();
        utcTime.setTimeInMillis(aLocalTime);
        return getTimeAtUtc(utcTime);
    }
    
    /**
     * Convert local time to UTC
     * @param aLocalTime - local time
     * @return local time in UTC
     */
    public static long getTimeAtUtc(Calendar aLocalTime) {
        // Create UTC calendar
        final Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return convertTime(aLocalTime, utcTime);
    }
    
    /**
     * Convert UTC time to local timezone
     * @param aUtcTime - UTC time in ms
     * @return local time
     */
    public static long getTimeAtLocal(long aUtcTime) {
        // Create local and UTC calendars
        final Calendar localTime = Calendar.getInstance();
        final Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        utcTime.setTimeInMillis(aUtcTime);
        return convertTime(utcTime, localTime);
    }
    
    /**
     * Convert UTC time to local timezone
     * @param aUtcTime - UTC time
     * @return local time
     */
    public static long getTimeAtLocal(Calendar aUtcTime) {
        // Create local calendar
        final Calendar localTime = Calendar.getInstance();
        return convertTime(aUtcTime, localTime);
    }
    
    /**
     * Convert time between timezones
     * @param aOldTimeZone - time to adjust
     * @param aNewTimeZone - calendar which will hold the new time
     * @return the same wall-clock time in the new calendar's timezone, in ms
     */
    private static long convertTime(final Calendar aOldTimeZone, final Calendar aNewTimeZone) {
        // Copy the wall-clock fields into the new calendar
        aNewTimeZone.set(aOldTimeZone.get(Calendar.YEAR), 
                aOldTimeZone.get(Calendar.MONTH), 
                aOldTimeZone.get(Calendar.DAY_OF_MONTH),
                aOldTimeZone.get(Calendar.HOUR_OF_DAY),
                aOldTimeZone.get(Calendar.MINUTE),
                aOldTimeZone.get(Calendar.SECOND));
        // The six-field set leaves milliseconds from getInstance, so they are copied separately.
        aNewTimeZone.set(Calendar.MILLISECOND, aOldTimeZone.get(Calendar.MILLISECOND));
        return aNewTimeZone.getTimeInMillis();
    }
    
    /**
     * Simple conversion from days to ms
     * @param days
     * @return day to ms
     */
    public static long dayToMs(int days) {
        // DAY_MS is a long, so the product is long and 25 days gives 2,160,000,000 ms, which is
        // above Integer.MAX_VALUE.
        return days * DAY_MS;
    }

    /**
     * Align the duration in secs to the most conservative (round up) minute
     * @param aDurationSecs - duration in secs
     * @return duration in mins
     */
    public static int alignDuration(long aDurationSecs) {
        // Any part minute counts as a whole one. For example, 61 s gives (61 + 59) / 60 = 2, 60 s
        // gives 1, and 0 s gives 0.
        return (int)((aDurationSecs + MIN_SECS - 1) / MIN_SECS);
    }
    
    /**
     * Convert megabytes to bytes
     * @param aAllowance - megabytes
     * @return bytes
     */
    public static long mbToBytes(long aAllowance) {
        return (aAllowance * MB);
    }
    /**
     * Convert bytes to megabytes
     * @param aBytes - bytes we are trying to convert to megabytes
     * @param aRoundUp-  if true round up, else round down
     * @return megabytes
     */
    public static long bytesToMb(long aBytes, boolean aRoundUp) {
        // Adding MB - 1 before dividing rounds up. For example, 1,000,001 bytes gives 2 MB, and
        // exactly 1,000,000 gives 1.
        return bytesToMb(aBytes + (aRoundUp ? (MB - 1) : 0));
    }

    /**
     * Align bytes to megabytes - always round down
     * @param aBytes - bytes we are trying to convert to megabytes
     * @return megabytes
     */
    public static long bytesToMb(long aBytes) {
        return (aBytes / MB);
    }
}
