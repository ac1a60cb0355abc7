package uk.co.ee.myee.roaming.model;

public class DataCostItem extends CostItem {

	private long mDataUsage;
	
	/**
	 * Constructor for data usage instances
	 * @param aTimeStamp The time and date stamp to which the usage count applies
	 * @param aDataUsage The amount of data used, in bytes, since the last time the data usage was checked
	 */
	public DataCostItem(long aTimeStamp, long aDataUsage)
	{
		// Data has no number, and data usage is always recorded as made by the user.
		super(aTimeStamp, null, true);
		mDataUsage = aDataUsage;
	}
	
	public long getUsage() {
		return mDataUsage;
	}
}
