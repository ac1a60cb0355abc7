package uk.co.ee.myee.roaming.model;

/**
 * Adds the call duration in seconds to the date, number and direction kept by CostItem.
 */
public class CallCostItem extends CostItem {

	private long mDuration;
	
	/**
	 * Constructor for call instances
	 * @param aDate The time and date stamp of the call instance
	 * @param aNumber The number that the phone was connected to during the call
	 * @param aMade True if the user made the call, false if they received it
	 * @param aDuration The duration of the call in seconds
	 */
	public CallCostItem(long aDate, String aNumber, boolean aMade, long aDuration)
	{
		super(aDate, aNumber, aMade);
		mDuration = aDuration;
	}

	public long getDuration() {
		return mDuration;
	}
}
