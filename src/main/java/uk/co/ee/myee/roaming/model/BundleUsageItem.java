package uk.co.ee.myee.roaming.model;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.myee.roaming.RoamingUtils;

/**
 * Tracks how much of one bundle's allowance has been used. It can renew when its expiry has passed
 * and can repeat a limited number of times. Identity, type, duration and allowances are fixed;
 * expiry, usage and repeat counts change as usage is recorded.
 */
public class BundleUsageItem {
	public final static int REPEAT_NONE = 0;
	public final static int REPEAT_INFINITY = 1;
	/**
	 * REPEAT_INITIAL has the same value as REPEAT_NONE, so the two cannot be told apart at
	 * runtime.
	 */
	public final static int REPEAT_INITIAL = REPEAT_NONE;

	public final static int TYPE_DATA = 0;
	public final static int TYPE_CALLS = 1;
	public final static int TYPE_SMS = 2;

	public final static long DB_ID_UNSAVED = -1;
	public static final long UPDATE_NONE = 0;
	/**
	 * For any non-negative timestamp, aTimeStamp < -1 is false, so withinExpiry goes straight to
	 * renew for an item with this expiry.
	 */
	public static final long EXPIRY_NOT_STARTED = -1;

	protected long mDbId;
	protected final int mId;
	protected final int mType;
	protected final int mDuration;
	protected long mExpiry;
	protected final long mUnitsAllowance;
	protected final int mRepeatAllowance;
	protected long mUnitsUsed;
	protected int mRepeatUsed;

	protected final static String JSON_EXPIRY       = "expiry";
	protected final static String JSON_ALLOWANCE    = "allowance";
	protected final static String JSON_USED         = "used";

	/**
	 * Specialised constructor for loading items from the SQLite database
	 * @param aDbId The _ID column of the bundle usage in the SQLite database
	 * @param aId Bundle unique ID number
	 * @param aType Bundle type {@see TYPE_DATA} {@see TYPE_CALLS} {@see TYPE_SMS}
	 * @param aDuration Bundle expiry duration in days, once triggered
	 * @param aExpiry Calculated bundle expiry time once triggered
	 * @param aAllowance The amount of "units" in each use of the bundle
	 * @param aRepeatAllowance Should be set to {@see REPEAT_NONE} unless you want this bundle to repeat a certain number of times
	 * @param aUsage How many "units" of the bundle have been used so far
	 * @param aRepeatUsage How many times the bundle has been repeated so far
	 */
	public BundleUsageItem(long aDbId, int aId, int aType, int aDuration,
			long aExpiry, long aAllowance, int aRepeatAllowance,
			long aUsage, int aRepeatUsage) {
		mDbId = aDbId;
		mId = aId;
		mType = aType;
		mDuration = aDuration;
		mExpiry = aExpiry;
		mUnitsAllowance = aAllowance;
		mRepeatAllowance = aRepeatAllowance;
		mUnitsUsed = aUsage;
		mRepeatUsed = aRepeatUsage;
	}

	/**
	 * Constructor defaults {@link mDbId} to {@link DB_ID_UNSAVED}, {@link mUnitsUsed} to 0 and {@link mRepeatUsed} to 0
	 * @param aId Bundle unique ID number
	 * @param aType Bundle type {@see TYPE_DATA} {@see TYPE_CALLS} {@see TYPE_SMS}
	 * @param aDuration Bundle expiry duration in days, once triggered
	 * @param aExpiry Calculated bundle expiry time once triggered
	 * @param aAllowance The amount of "units" in each use of the bundle
	 * @param aRepeatAllowance Should be set to {@see REPEAT_NONE} unless you want this bundle to repeat a certain number of times
	 */
	public BundleUsageItem(int aId, int aType, int aDuration,
			long aExpiry, long aAllowance, int aRepeatAllowance) {
		this(DB_ID_UNSAVED, aId, aType, aDuration, aExpiry, aAllowance, aRepeatAllowance, 0, 0);
	}

	public long getDbId() {
		return mDbId;
	}

	public int getId() {
		return mId;
	}

	public int getType() {
		return mType;
	}

	public long getExpiry() {
		return mExpiry;
	}

	public int getRepeatAllowance() {
		return mRepeatAllowance;
	}

	public int getRepeatUsed() {
		return mRepeatUsed;
	}

	public long getAllowance() {
		return mUnitsAllowance;
	}

	public long getUsed() {
		return mUnitsUsed;
	}

	/**
	 * Returns the remaining units for display.
	 * DataBundleUsageItem overrides this to return the value in MB
	 * @return The amount of "units" remaining in this bundle
	 */
	public int getRemainingDisplay() {
		// Plain allowance minus used, narrowed to int; no flooring at zero happens here.
		return (int) (mUnitsAllowance - mUnitsUsed);
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * @param aTimeStamp the time at which to check the expiry time, usually now
	 * @return true if we are still within the expiry period, or the bundle has been renewed
	 */
	public boolean withinExpiry(long aTimeStamp) {
		boolean ret = aTimeStamp < mExpiry;
		// renew only runs once the expiry has passed, because it resets usage as a side effect.
		return ret ? ret : renew(aTimeStamp);
	}

	/**
	 * @param aCostTime the time at which we need to check if the bundle has expired / reset
	 * @return true if the bundle has been reset
	 */
	protected boolean renew(long aCostTime) {
		boolean renewed = false;
		if (mRepeatAllowance != REPEAT_NONE) {
			long durationMs = RoamingUtils.dayToMs(mDuration);

			//fast forward the expiry time by whole durations until it lies after the cost time
			int repeats = (int) ((aCostTime - mExpiry) / durationMs) + 1;

			mExpiry += repeats * durationMs;

			// A renewal clears both the repeat count and the unit count.
			mRepeatUsed = 0;
			mUnitsUsed = 0;
			renewed = true;
		}
		return renewed;
	}

	/**
	 * Sets the bundle usage to a given unit total, capped to the allowance
	 * @param aUnitsUsed The total number of units that should now be recorded as used
	 * @param aTimeStamp The time at which this took place, e.g. now
	 */
	public void updateUsage(long aUnitsUsed, long aTimeStamp) {
		//convert aTimeStamp to the same timezone as used by the stored item dates / expiry
		long utcTimeStamp = RoamingUtils.getTimeAtUtc(aTimeStamp);
		// Outside expiry, with no renewal, the update is ignored.
		if (withinExpiry(utcTimeStamp)) {
			mUnitsUsed = (aUnitsUsed >= mUnitsAllowance) ? mUnitsAllowance : aUnitsUsed;
		}
	}

	/**
	 * Allows a usage amount of a bundle to be added to the stored usage of this bundle
	 * @param aUsage The amount of units used
	 * @param aTimeStamp When this usage took place
	 * @return the amount of units that were not counted because the bundle allowances have been exhausted,
	 *         or 0 if the bundle is not within its expiry period
	 */
	public long addUsage(long aUsage, long aTimeStamp) {
		long overflow = aUsage;
		//convert aTimeStamp to the same timezone as used by the stored item dates / expiry
		long utcTimeStamp = RoamingUtils.getTimeAtUtc(aTimeStamp);

		if (withinExpiry(utcTimeStamp)) {
			// Spills usage into further repeats. With allowance 100, used 90, repeat allowance 1,
			// repeats used 0 and aUsage 150: used becomes 240, overflow 140, a repeat starts; used
			// becomes 140, overflow 40, capped at 100, and 40 is returned.
			do {
				mUnitsUsed += overflow;
				// Zero or negative means everything fitted, so the loop ends.
				overflow = (mUnitsUsed - mUnitsAllowance);

				if (overflow > 0) {
					//cap to the allowance - either a repeat will consume a new allowance or we will return the overflow
					mUnitsUsed = mUnitsAllowance;
					// Repeats are used up, so the remaining overflow goes back to the caller.
					if (mRepeatAllowance <= mRepeatUsed) break;
					mRepeatUsed++;
					mUnitsUsed = 0;
				}
			} while (overflow > 0);
		}
		else {
			// Usage outside expiry is dropped, not reported as overflow.
			overflow = 0;
		}

		// Zero or negative means everything fitted, so no units are left over.
		return overflow > 0 ? overflow : 0;
	}

	/**
	 * Packages the bundle data into a JSONObject
	 * @return The packaged JSONObject
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException {
		// Values are in raw units here; DataBundleUsageItem overrides this to write MB.
		JSONObject ret = new JSONObject();

		ret.put(JSON_EXPIRY, mExpiry);
		ret.put(JSON_ALLOWANCE, mUnitsAllowance);
		ret.put(JSON_USED, mUnitsUsed);

		return ret;
	}
}
