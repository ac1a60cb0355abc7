/*
 * Data bundle variant that keeps its allowance and usage in the units of RoamingUtils.mbToBytes
 * and converts them back through bytesToMb for JSON and the remaining display. The six-argument
 * constructor converts an allowance given in MB. The nine-argument one, used when rows are read
 * back, passes the stored values on unchanged.
 */
package uk.co.ee.mytmo.roaming.model;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.mytmo.roaming.RoamingUtils;

public class DataBundleUsageItem extends BundleUsageItem {

	public DataBundleUsageItem(int aId, int aType, int aDuration, long aExpiry, long aAllowance, int aRepeatAllowance) {
		super(aId, aType, aDuration, aExpiry, RoamingUtils.mbToBytes(aAllowance), aRepeatAllowance);
	}

	public DataBundleUsageItem(long aDbId, int aId, int aType, int aDuration, long aExpiry, long aAllowance, int aRepeatAllowance, long aUsage, int aRepeatUsage) {
		super(aDbId, aId, aType, aDuration, aExpiry, aAllowance, aRepeatAllowance, aUsage, aRepeatUsage);		
	}

	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject j = new JSONObject();
		j.put(JSON_EXPIRY, mExpiry);
		j.put(JSON_ALLOWANCE, RoamingUtils.bytesToMb(mUnitsAllowance));
		j.put(JSON_USED, RoamingUtils.bytesToMb(mUnitsUsed));

		return j;		
	}
	
	@Override
	public int getRemainingDisplay() {
		return (int) RoamingUtils.bytesToMb(mUnitsAllowance - mUnitsUsed, true);
	}
}
