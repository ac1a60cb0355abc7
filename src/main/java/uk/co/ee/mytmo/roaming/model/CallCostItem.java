/*
 * A call record that adds a duration to the date, number and made flag held by CostItem.
 */
package uk.co.ee.mytmo.roaming.model;

public class CallCostItem extends CostItem {

	private long mDuration;
	
	public CallCostItem(long aDate, String aNumber, boolean aMade, long aDuration) {
		super(aDate, aNumber, aMade);
		mDuration = aDuration;
	}
	
	public long getDuration() {
		return mDuration;
	}
}
