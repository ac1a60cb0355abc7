package uk.co.ee.myee.roaming.model;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.myee.roaming.RoamingUtils;

/**
 * Holds allowance and usage in bytes, converting to MB only for JSON output and display.
 */
public class DataBundleUsageItem extends BundleUsageItem {

	/**
	 * Constructor which converts aAllowance from MB to bytes
	 * Uses existing superclass constructor BundleUsageItem(int, int, int, long, long, int)
	 */
	public DataBundleUsageItem(int aId, int aType, int aDuration, long aExpiry, long aAllowance, int aRepeatAllowance) {
		// New bundles give their allowance in MB; it is converted to bytes once, here.
		super(aId, aType, aDuration, aExpiry, RoamingUtils.mbToBytes(aAllowance), aRepeatAllowance);
	}

	/**
	 * Constructor which doesn't convert from MB to bytes
	 * Uses existing superclass constructor BundleUsageItem(long, int, int, int, long, long, int, long, int)
	 */
	public DataBundleUsageItem(long aDbId, int aId, int aType, int aDuration,
			long aExpiry, long aAllowance, int aRepeatAllowance,
			long aUsage, int aRepeatUsage) {
		// Database rows already hold bytes, so converting them again would scale them twice.
		super(aDbId, aId, aType, aDuration, aExpiry, aAllowance, aRepeatAllowance, aUsage, aRepeatUsage);
	}
	
	/**
	 * Overridden in this subclass to package the units in MB rather than bytes
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject ret = new JSONObject();

		ret.put(JSON_EXPIRY, mExpiry);
		// Only the output is converted; the stored fields stay in bytes.
		ret.put(JSON_ALLOWANCE, RoamingUtils.bytesToMb(mUnitsAllowance));
		ret.put(JSON_USED, RoamingUtils.bytesToMb(mUnitsUsed));

		return ret;
	}

	/**
	 * Overridden to convert mUnitsAllowance and mUnitsUsed from bytes to MB
	 * @return The amount of data (in MB) remaining in this bundle
	 */
	@Override
	public int getRemainingDisplay() {
		return (int) RoamingUtils.bytesToMb((mUnitsAllowance - mUnitsUsed), true);
	}
}
