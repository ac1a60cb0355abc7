/*
 * Groups one type's alerts with an enabled flag. checkUsage reports whether any threshold was
 * newly crossed, but it does not read mEnabled itself.
 */
package uk.co.ee.mytmo.roaming.model;

public class UsageAlertGroup {

	private final int mType;
	private boolean mEnabled;
	private UsageAlert[] mAlerts;
	
	public UsageAlertGroup(int aType, boolean aEnabled, UsageAlert[] aAlerts) {
		mType = aType;
		mEnabled = aEnabled;
		mAlerts = aAlerts;
	}
	
	public int getType() {
		return mType;
	}
	
	public boolean getEnabled() {
		return mEnabled;
	}
	
	public UsageAlert[] getAlerts() {
		return mAlerts;
	}
		
	public boolean checkUsage(int aUsagePercent) {
		boolean triggered = false;
		if (mAlerts != null) {
			for (int i = 0; i < mAlerts.length; i++) {
				// Calling checkUsage before the OR means no alert is skipped, so every crossed
				// threshold is marked shown in one pass.
				boolean alertTriggered = mAlerts[i].checkUsage(aUsagePercent);
				triggered = triggered || alertTriggered ;
			}
		}
		return triggered;
	}

}
