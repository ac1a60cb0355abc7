package uk.co.ee.mytmo.roaming;

import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.TimeZone;

public class RoamingUtils {
    
    /**
     * Decimal units: 1 MB = 1,000,000 bytes and 1 GB = 1,000,000,000 bytes.
     */
    public static final long KB = 1000;
    public static final long MB = KB * KB;
    public static final long GB = MB * KB;
    
    /**
     * 86,400,000 ms. This fits in int arithmetic before widening to long.
     */
    public static final long DAY_MS = 24 * 60 * 60 * 1000;
    public static final int MIN_SECS = 60;
    
    /**
     * True on API level 19 or higher.
     */
    public static final boolean HAS_TELEPHONY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    
    private static final String[] UK_MCCS = {"234", "235"};
    
    private static final int MCC_CHARS = 3;
    private static final int MNC_CHARS = 2;
    
    /**
     * The operator string is MCC then MNC digits, e.g. "23430" gives "234". Returns null if it is
     * null or shorter than five characters.
     */
    public static String getMcc(TelephonyManager aTelManager) {
        String mccMnc = aTelManager.getNetworkOperator();
        
        if (mccMnc != null && mccMnc.length() >= MCC_CHARS + MNC_CHARS) {
            return mccMnc.substring(0, MCC_CHARS);
        }
        return null;
    }
    
    public static boolean isRoaming(String aMcc) {
        
        for (String mcc : UK_MCCS) {
            if (mcc.equals(aMcc)) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isFreephoneCallNumber(String aNumber) {
       return false;
    }
    
    public static boolean isFreephoneSmsNumber(String aNumber) {
        return false;
   }

    
    /**
     * The current local wall-clock time, re-read as the same wall-clock time in the zone chosen by
     * getTimeAtUtc.
     */
    public static long getBundleComparisonTime() {
        return getTimeAtUtc(Calendar.getInstance());
    }
    
    public static long getTimeAtUtc(long aLocalTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(aLocalTime);
        
        return getTimeAtUtc(cal);
    }
    
    /**
     * TimeZone.getAvailableIDs(0)[0] is the first zone ID whose raw offset is zero.
     */
    public static long getTimeAtUtc(Calendar aLocalTime) {
        Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        return convertTime(aLocalTime, utcTime);
    }
    
    public static long getTimeAtLocal(long aUtcTime) {
        Calendar localTime = Calendar.getInstance();
        Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        utcTime.setTimeInMillis(aUtcTime);
        
        return convertTime(utcTime, localTime);
    }
    
    public static long getTimeAtLocal(Calendar aUtcTime) {
        Calendar localTime = Calendar.getInstance();
        return convertTime(aUtcTime, localTime);
    }
    
    /**
     * Copies wall-clock fields, down to milliseconds, into aNewTimeZone's zone and modifies that
     * calendar. The instant shifts by the offset difference: 10:00 in UTC+1 (09:00Z) becomes
     * 10:00Z, 3,600,000 ms later.
     */
    private static long convertTime(Calendar aOldTimeZone, Calendar aNewTimeZone) {
        aNewTimeZone.set(aOldTimeZone.get(Calendar.YEAR), 
                aOldTimeZone.get(Calendar.MONTH), 
                aOldTimeZone.get(Calendar.DAY_OF_MONTH), 
                aOldTimeZone.get(Calendar.HOUR_OF_DAY), 
                aOldTimeZone.get(Calendar.MINUTE), 
                aOldTimeZone.get(Calendar.SECOND));
        aNewTimeZone.set(Calendar.MILLISECOND, aOldTimeZone.get(Calendar.MILLISECOND));
        
        return aNewTimeZone.getTimeInMillis();
    }
    
    /**
     * Converts days into a millisecond duration
     * 
     * @param aDays number of days to convert
     * @return duration in ms
     */
    public static long dayToMs(int aDays) {
        // The int is widened to long before multiplying, e.g. 3 days gives 259,200,000 ms.
        return aDays * DAY_MS;
    }
    
    /**
     * Rounds a duration up to whole minutes
     * 
     * @param aDurationSecs duration in seconds
     * @return duration in minutes
     */
    public static int alignDuration(long aDurationSecs) {
        // Ceiling division: 0 s gives 0, 60 s gives 1, 61 s gives 2.
        return (int) ((aDurationSecs + MIN_SECS - 1) / MIN_SECS);
    }
    
    /** Convert from MB Long to Bytes in Long
     * @param aAllowance MB number as a Long
     * @return Bytes in Long type
     */
    public static long mbToBytes(long aAllowance) {
      // e.g. 5 MB gives 5,000,000 bytes.
      return aAllowance * MB;
    }

    /** converts bytes amount to MB with and without rounding up
     * @param aBytes is the passed value in bytes
     * @param aRoundUp determines whether to round up or leave alone
     * @return MB given Bytes input
     */
    public static long bytesToMb(long aBytes, boolean aRoundUp) {
      // Adding MB - 1 turns truncation into rounding up: 1 byte gives 1 MB, 1,000,000 bytes still
      // gives 1 MB.
      return bytesToMb(aBytes + (aRoundUp ? (MB - 1) : 0));
    }
    
    /*
     * Convert from bytes to MegaBytes
     * @param aBytes in long type
     * @return MB in long type
     */
    public static long bytesToMb(long aBytes) {
        // Truncates, e.g. 1,999,999 bytes gives 1 MB.
        return aBytes / MB;
    }
}
