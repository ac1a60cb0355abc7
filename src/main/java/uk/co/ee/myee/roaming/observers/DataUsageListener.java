/*
 * Turns the mobile traffic counters into data usage records: each data activity callback from the
 * telephony manager measures bytes sent plus received since the previous reading and passes them
 * to the cost handler as a single data cost item. The baseline reading lives in mPrevDataUsage,
 * which getNewDataUsage advances, and stop unregisters the listener.
 */
package uk.co.ee.myee.roaming.observers;

import android.content.Context;
import android.net.TrafficStats;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import uk.co.ee.myee.roaming.CostHandler;
import uk.co.ee.myee.roaming.RoamingUtils;
import uk.co.ee.myee.roaming.model.DataCostItem;

public class DataUsageListener extends PhoneStateListener {
	private final static String TAG = DataUsageListener.class.getSimpleName();

	private TelephonyManager mTelManager;
	private Context mContext;

	/**
	 * Counter total at the last reading; each reported usage is the difference from this value.
	 */
	private long mPrevDataUsage;
	
	public DataUsageListener(Context aContext, TelephonyManager aTelManager,
			long aRoamingStartTime, long aBootupTime) {
		mTelManager = aTelManager;
		mContext = aContext;

		if (aRoamingStartTime < aBootupTime) {
			//roaming began before boot, so all traffic counted since boot is new usage
			mPrevDataUsage = 0;
		}
		else {
			// Roaming began after boot, so traffic counted up to this moment is excluded by taking
			// it as the baseline.
			mPrevDataUsage = getDataUsage();
		}

		mTelManager.listen(this, PhoneStateListener.LISTEN_DATA_ACTIVITY);
	}
	
	public void stop() {
		mTelManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	
	@Override
	public void onDataActivity(int direction) {
		Log.d(TAG, "onDataActivity " + direction);

		Log.d(TAG, "TrafficStats.getMobileRxBytes() " + TrafficStats.getMobileRxBytes()
				+ " TrafficStats.getMobileTxBytes() " + TrafficStats.getMobileTxBytes());

		DataCostItem item = new DataCostItem(RoamingUtils.getBundleComparisonTime(), getNewDataUsage());
		DataCostItem[] items = {item};

		CostHandler.sendDataCostItems(mContext, items);
	}

	/**
	 * @return The current data usage as per TrafficStats minus usage already returned previously
	 */
	public long getNewDataUsage() {
		// Each call moves the baseline forward, so bytes returned here are not returned again by a
		// later call.
		long dataUsage = getDataUsage();
		long newDataUsage = dataUsage - mPrevDataUsage;

		mPrevDataUsage = dataUsage;
		
		return newDataUsage;
	}
	
	private long getDataUsage() {
		return TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
	}
}
