/*
 * A text message record whose sent flag is stored as CostItem's made flag.
 */
package uk.co.ee.mytmo.roaming.model;

public class SmsCostItem extends CostItem {
	
	public SmsCostItem(long aDate, String aNumber, boolean aSent) {
		super(aDate, aNumber, aSent);
	}

}
