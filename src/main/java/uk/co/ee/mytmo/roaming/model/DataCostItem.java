/*
 * A data record that passes a null number and made as true to CostItem, and adds a usage amount.
 */
package uk.co.ee.mytmo.roaming.model;

public class DataCostItem extends CostItem {

	private long mDataUsage;
	
	public DataCostItem(long aTimeStamp, long aDataUsage) {
		super(aTimeStamp, null, true);				
		mDataUsage = aDataUsage;
	}
	
	public long getUsage() {
		return mDataUsage;
	}
}
