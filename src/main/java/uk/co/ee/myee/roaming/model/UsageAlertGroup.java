package uk.co.ee.myee.roaming.model;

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
	
	/**
	 * Takes the passed in percent and compares it to each of the alerts in turn
	 * Any of the alerts being triggered causes this alert group to be shown
	 * @param aPercent The value that should be compared against the individual UsageAlert percent attributes
	 * @return true if the alert group should be shown
	 */
	public boolean checkUsage(int aPercent) {
		boolean show = false;
		if (mAlerts != null) {
			// There is no early break, so every alert at or below aPercent is marked shown in one
			// call. A null array means no alerts.
			for (int i = 0; i < mAlerts.length; ++i) {
				if (mAlerts[i].checkUsage(aPercent)) {
					show = true;
				}
			}
		}
		return show;
	}
}
