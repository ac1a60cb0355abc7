/*
 * One threshold percentage with a shown flag. checkUsage fires once: an 80 alert triggers at 85
 * and then stays quiet until clearShown resets it.
 */
package uk.co.ee.mytmo.roaming.model;

public class UsageAlert {

	public static final int NO_ALERT = -1;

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
	
	public boolean checkUsage(int aUsagePercent) {
		boolean triggered = (mShown == false) && (aUsagePercent >= mPercent);
		if (triggered) {
			mShown = true;
		}
		return triggered;
	}
}
