/*
 * Holds the timestamp, counterpart number and direction shared by call, SMS and data usage
 * records; data records pass a null number.
 */
package uk.co.ee.myee.roaming.model;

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
