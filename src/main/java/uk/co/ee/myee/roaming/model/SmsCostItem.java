package uk.co.ee.myee.roaming.model;

/**
 * Adds no fields; the subclass alone marks the event as an SMS.
 */
public class SmsCostItem extends CostItem {

	/**
	 * Constructor for SMS instances
	 * @param aDate The time and date stamp of the SMS instance
	 * @param aNumber The number that the phone sent the SMS to, or received the SMS from
	 * @param aMade True if the user sent the SMS, false if they received it
	 */
	public SmsCostItem(long aDate, String aNumber, boolean aMade)
	{
		super(aDate, aNumber, aMade);
	}
}
