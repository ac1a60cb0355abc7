/*
 * Abstract base for cost records, holding a date, a counterpart number and a made flag. Each
 * subclass adds its own measure or nothing.
 */
package uk.co.ee.mytmo.roaming.model;

public abstract class CostItem {

	private long mDate;
	private String mNumber;
	private boolean mMade;
	
	protected CostItem(long aDate, String aNumber, boolean aMade) {
		mDate = aDate;
		mNumber = aNumber;
		mMade = aMade;
	}

	
	public long getDate() {
		return mDate;
	}
	
	public String getNumber() {
		return mNumber;
	}
	
	public boolean getMade() {
		return mMade;
	}
}
