/*
 * Supplies the call log query for the shared content observer: incoming and outgoing calls newer
 * than the stored query time, oldest first, each turned into a call cost item with its direction
 * and duration. The call date also becomes the next query time.
 */
package uk.co.ee.myee.roaming.observers;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog.Calls;

import java.util.ArrayList;

import uk.co.ee.myee.roaming.model.CallCostItem;
import uk.co.ee.myee.roaming.model.CostItem;

public class CallObserver extends RoamingContentObserver {

	private static final String[] CALL_PROJECTION = new String[] { Calls.DATE, Calls.TYPE, Calls.NUMBER, Calls.DURATION };
	private static final String CALL_SORT_ORDER = Calls.DATE + " ASC";
	/**
	 * The single placeholder is filled by the base class with the last query time, and rows of any
	 * other call type are left out.
	 */
	private static final String CALL_SELECTION = Calls.DATE + " > ? AND ("
			+ Calls.TYPE + " = " + Calls.INCOMING_TYPE + " OR "
			+ Calls.TYPE + " = " + Calls.OUTGOING_TYPE + ")";

	public CallObserver(Context aContext, Handler aHandler, long aRoamingStartTime) {
		super(aContext, aHandler, Calls.CONTENT_URI,
				CALL_SELECTION, CALL_PROJECTION, CALL_SORT_ORDER, aRoamingStartTime);
	}
	
	@Override
	protected ArrayList<String> getExtraSelectionArgs() {
		// No extra arguments are needed, because the selection has only the date placeholder.
		return null;
	}

	@Override
	protected CostItem getItemFromCursor(Cursor aCursor) {
		int callType = aCursor.getInt(aCursor.getColumnIndex(Calls.TYPE));
		// Only incoming and outgoing rows are selected, so any row that is not incoming counts as
		// made.
		boolean made = callType != Calls.INCOMING_TYPE;
		long date = aCursor.getLong(aCursor.getColumnIndex(Calls.DATE));
		String number = aCursor.getString(aCursor.getColumnIndex(Calls.NUMBER));
		long duration = aCursor.getLong(aCursor.getColumnIndex(Calls.DURATION));
		
		return new CallCostItem(date, number, made, duration);
	}

	@Override
	protected long getQueryTimeFromCursor(Cursor aCursor) {
		return aCursor.getLong(aCursor.getColumnIndex(Calls.DATE));
	}
}
