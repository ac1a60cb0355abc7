/*
 * Turns new call-log entries into call cost items. The base observer queries incoming and outgoing
 * calls dated after its stored query time. This class maps each row to a CallCostItem and returns
 * the row's date, which becomes the next query time.
 */
package uk.co.ee.mytmo.roaming.observers;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;

import java.util.ArrayList;

import uk.co.ee.mytmo.roaming.model.CallCostItem;
import uk.co.ee.mytmo.roaming.model.CostItem;

public class CallObserver extends RoamingContentObserver {

	/**
	 * The single placeholder is bound by the base observer to the stored query time. Only calls
	 * strictly later than that time, and only incoming or outgoing ones, are returned.
	 */
	private static final String CALL_SELECTION = CallLog.Calls.DATE + " > ? AND (" + CallLog.Calls.TYPE + " = "
			+ CallLog.Calls.INCOMING_TYPE + " OR " + CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE + ")";

	private static final String[] CALL_PROJECTION = new String[] {
			CallLog.Calls.DATE,
			CallLog.Calls.TYPE,
			CallLog.Calls.NUMBER,
			CallLog.Calls.DURATION
	};

	/**
	 * Ascending dates make the last row read the newest one, so its date is what the base observer
	 * stores.
	 */
	private static final String CALL_SORT_ORDER = CallLog.Calls.DATE + " ASC";

	public CallObserver(Context aContext, Handler aHandler, long aRoamingStartTime) {
		super(aContext, aHandler, CallLog.Calls.CONTENT_URI, CALL_SELECTION, CALL_PROJECTION, CALL_SORT_ORDER, aRoamingStartTime);
	}

	@Override
	protected ArrayList<String> getExtraSelectionArgs() {
		// Null means nothing is appended, which fits because the selection has only the one date
		// placeholder.
		return null;
	}

	@Override
	protected CostItem getItemFromCursor(Cursor aCursor) {
		// Anything that is not an incoming call is treated as outgoing
		boolean isOutgoing = aCursor.getInt(aCursor.getColumnIndex(CallLog.Calls.TYPE)) != CallLog.Calls.INCOMING_TYPE;
		long date = aCursor.getLong(aCursor.getColumnIndex(CallLog.Calls.DATE));
		String number = aCursor.getString(aCursor.getColumnIndex(CallLog.Calls.NUMBER));
		long duration = aCursor.getLong(aCursor.getColumnIndex(CallLog.Calls.DURATION)); // In seconds
		return new CallCostItem(date, number, isOutgoing, duration);
	}

	@Override
	protected long getQueryTimeFromCursor(Cursor aCursor) {
		// Returns the same date column as the item. For example, rows dated 100 then 300 leave 300
		// stored, so the next query asks for date > 300.
		return aCursor.getLong(aCursor.getColumnIndex(CallLog.Calls.DATE));
	}

}
