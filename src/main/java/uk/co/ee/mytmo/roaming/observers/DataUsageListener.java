package uk.co.ee.mytmo.roaming.observers;

import android.content.Context;
import android.net.TrafficStats;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import uk.co.ee.mytmo.roaming.CostHandler;
import uk.co.ee.mytmo.roaming.RoamingUtils;
import uk.co.ee.mytmo.roaming.model.DataCostItem;

/**
 * A PhoneStateListener that watches mobile data activity and reports new data usage as cost items.
 *
 */
public class DataUsageListener extends PhoneStateListener {
	private static final String TAG = DataUsageListener.class.getSimpleName();
	private TelephonyManager mTelManager;
	private Context mContext;

	/**
	 * Mobile byte total at the last report; each report is the difference from this.
	 */
	private long mPrevDataUsage;

    public DataUsageListener(Context aContext, TelephonyManager aTelManager, long aRoamingStartTime, long aBootTime) {
       	mTelManager = aTelManager;
       	mContext = aContext;

		// No need to do this if the phone has just been restarted as we know data usage is 0 in this case.
		if (aRoamingStartTime < aBootTime) {
	        mPrevDataUsage = 0;
		}
		else {
			// We need to save the usage amount when roaming started, so any usage during roaming will only be counted.
			// At each data amount change the diff between current usage and startup will be bundled as costs.
	        mPrevDataUsage = getDataUsage();
		}

        // Register for telephony state changes so we can watch for data activity.
        mTelManager.listen(this, LISTEN_DATA_ACTIVITY);
    }

    @Override
    public void onDataActivity(int aDirection) {
        Log.d(TAG, "onDataActivity " + aDirection);
        Log.d(TAG, "TrafficStats.getMobileRxBytes() " + TrafficStats.getMobileRxBytes() + " TrafficStats.getMobileTxBytes() " + TrafficStats.getMobileTxBytes());
    	// An item is sent on every callback, even when no new bytes were counted and the
    	// difference is 0.
    	DataCostItem[] costItems = new DataCostItem[] { new DataCostItem(RoamingUtils.getBundleComparisonTime(), getNewDataUsage()) };
    	CostHandler.sendDataCostItems(mContext, costItems);
    }

    public void stop() {
        // Stops onDataActivity callbacks; call this when roaming monitoring ends.
        mTelManager.listen(this, LISTEN_NONE);
    }

    /**
     * Returns the bytes since the previous call and moves the baseline forward, so any other
     * caller takes that usage away from the next callback. Example: baseline 1000, now 1500,
     * returns 500 and the baseline becomes 1500.
     */
    public long getNewDataUsage() {
    	long dataUsage = getDataUsage();
    	long newDataUsage = dataUsage - mPrevDataUsage;
    	mPrevDataUsage = dataUsage;
    	return newDataUsage;
    }

    private long getDataUsage() {
    	// Sum of sent and received mobile bytes, counted since device boot.
    	return TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
    }

}
