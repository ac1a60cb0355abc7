/*
 * One threshold alert that fires once when usage reaches its percentage, then stays quiet until
 * clearShown resets it.
 */
package uk.co.ee.myee.roaming.model;

public class UsageAlert {
	
	public final static int NO_ALERT = -1;

	private final int mPercent;
	private boolean mShown;
	
	public UsageAlert(int aPercent) {
		this(aPercent, false);
	}
	
	public UsageAlert(int aPercent, boolean aShown) {
		mPercent = aPercent;
		mShown = aShown;
	}
	
	public int getPercent() {
		return mPercent;
	}
	
	public boolean getShown() {
		return mShown;
	}
	
	public void clearShown() {
		mShown = false;
	}
	
	/**
	 * For example, with a threshold of 80, a call with 85 returns true, and a later call with 90
	 * returns false until cleared.
	 */
	public boolean checkUsage(int aUsagePercent) {
		boolean shown = !mShown && (aUsagePercent >= mPercent);
		if (shown) {
			mShown = true;
		}
		return shown;
	}
}
