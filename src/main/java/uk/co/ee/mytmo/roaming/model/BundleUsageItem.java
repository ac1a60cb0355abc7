package uk.co.ee.mytmo.roaming.model;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.mytmo.roaming.RoamingUtils;

/**
 * Tracks units used against an allowance until expiry. Repeats grant fresh allowance when usage
 * overflows and allow renewal past expiry.
 */
public class BundleUsageItem {

	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_INITIAL = 0;
	public static final int REPEAT_INFINITY = 1;

	/**
	 * Marks an item not yet loaded from the database.
	 */
	public static final long DB_ID_UNSAVED = -1;	
	public static final long EXPIRY_NOT_STARTED = -1;	
	public static final long UPDATE_NONE = 0;

	/**
	 * TYPE_DATA rows are loaded as DataBundleUsageItem.
	 */
	public static final int TYPE_DATA = 0;
	public static final int TYPE_CALLS = 1;
	public static final int TYPE_SMS = 2;

	protected long mDbId;
	protected final int mId;
	protected final int mType;
	protected final int mDuration;
	protected final int mRepeatAllowance;
	protected final long mUnitsAllowance;
	protected long mExpiry;
	protected long mUnitsUsed;
	protected int mRepeatUsed;

	protected static final String JSON_EXPIRY = "expiry";
	protected static final String JSON_ALLOWANCE = "allowance";
	protected static final String JSON_USED = "used";

	public BundleUsageItem(long aDbId, int aId, int aType, int aDuration, long aExpiry, long aAllowance, int aRepeatAllowance, long aUsage, int aRepeatUsage) {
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

	public BundleUsageItem(int aId, int aType, int aDuration, long aExpiry, long aAllowance, int aRepeatAllowance) {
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

	public int getRemainingDisplay() {
		return (int) (mUnitsAllowance - mUnitsUsed); 
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * A timestamp at or after expiry counts as within only if renew succeeds. Note that this call
	 * can change expiry and usage.
	 */
	public boolean withinExpiry(long aTimeStamp) {
		boolean within = aTimeStamp < mExpiry;
		if (!within) {
			within = renew(aTimeStamp);
		}
		return within;
	}

	/**
	 * Expiry moves forward by whole durations until it lies after the cost time. For a time 2.5
	 * durations past expiry, it moves by 3. Usage and repeats used are reset whatever the gap.
	 */
	protected boolean renew(long aCostTime) {
		// if repeat then update expiry and clear usage
		boolean renewed = false;
		if (mRepeatAllowance != BundleUsageItem.REPEAT_NONE) {
			long durationInMs = RoamingUtils.dayToMs(mDuration);
			long diff = aCostTime - mExpiry;
			// Integer division truncates the partial period, which the extra duration covers.
			int increments = (int) (diff/durationInMs) + 1;

			mExpiry += (increments * durationInMs);
			mRepeatUsed = 0;
			mUnitsUsed = 0;
			renewed = true;

		}
		return renewed;
	}

	// Set the units used, capped at the allowance, if within expiry
	public void updateUsage(long aUsage, long aTimeStamp) {
		// convert to time at UTC from that of cost time
		long time = RoamingUtils.getTimeAtUtc(aTimeStamp);

		// Usage reported outside expiry with no renewal is ignored.
		if (withinExpiry(time)) {
			mUnitsUsed = aUsage >= mUnitsAllowance ? mUnitsAllowance : aUsage;
		}
	}

	// Add usage and return the number of units outstanding once all repeats are used
	public long addUsage(long aNewUsage, long aTimeStamp) {
		// convert to time at UTC from that of cost time
		long time = RoamingUtils.getTimeAtUtc(aTimeStamp);

		// Example: allowance 100, used 80, one repeat unused, add 150. The first pass overflows by
		// 130 and takes the repeat. The second pass overflows by 30 with no repeats left, so used
		// ends at 100 and 30 is returned.
		if (withinExpiry(time)) {
			do {
				// increment by cost
				mUnitsUsed += aNewUsage;

				// check for units outstanding
				aNewUsage = mUnitsUsed - mUnitsAllowance;
				if (aNewUsage > 0) {
					mUnitsUsed = mUnitsAllowance;

					// check for no repeats left
					if (mRepeatAllowance <= mRepeatUsed) {					
						// return outstanding units
						return aNewUsage;
					} else {
						mRepeatUsed++;
						// process loop again with new repeat period
						mUnitsUsed = 0;
					}
				}
			} while(aNewUsage > 0);
		} else {
			// Outside expiry nothing is counted and nothing is reported outstanding.
			aNewUsage = 0;
		}

		// Usage that fitted within the allowance leaves nothing outstanding
		return aNewUsage > 0 ? aNewUsage : 0;
	}


	public JSONObject toJSON() throws JSONException {
		JSONObject j = new JSONObject();
		j.put(JSON_EXPIRY, mExpiry);
		j.put(JSON_ALLOWANCE, mUnitsAllowance);
		j.put(JSON_USED, mUnitsUsed);

		return j;		
	}
}
