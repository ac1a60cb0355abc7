/*
 * Turns new inbox and sent SMS rows into SmsCostItems through the base observer's query cycle. The
 * URI, the type values and the column names come from Telephony.Sms when
 * RoamingUtils.HAS_TELEPHONY is true, otherwise from literal fallbacks. The same column constants
 * feed the projection, selection, sort order and cursor reads, so they always agree.
 */
package uk.co.ee.mytmo.roaming.observers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;

import java.util.ArrayList;

import uk.co.ee.mytmo.roaming.RoamingUtils;
import uk.co.ee.mytmo.roaming.model.CostItem;
import uk.co.ee.mytmo.roaming.model.SmsCostItem;

/**
 * A ContentObserver used to monitor changes in the SMS DB.
 *
 */
@SuppressLint("InlinedApi")
public class SMSObserver extends RoamingContentObserver {
	/**
	 * The authority of this URI also forms the preference key for the stored query time.
	 */
	private final static Uri SMS_URI = RoamingUtils.HAS_TELEPHONY ? Telephony.Sms.CONTENT_URI : Uri.parse("content://sms");

	private final static int SMS_TYPE_INBOX = RoamingUtils.HAS_TELEPHONY ? Telephony.Sms.MESSAGE_TYPE_INBOX : 1;
	private final static int SMS_TYPE_SENT = RoamingUtils.HAS_TELEPHONY ? Telephony.Sms.MESSAGE_TYPE_SENT : 2;

	private final static String SMS_COLUMN_TYPE = RoamingUtils.HAS_TELEPHONY ? Telephony.Sms.TYPE : "type";
	private final static String SMS_COLUMN_DATE = RoamingUtils.HAS_TELEPHONY ? Telephony.Sms.DATE : "date";
	private final static String SMS_COLUMN_NUMBER = RoamingUtils.HAS_TELEPHONY ? Telephony.Sms.ADDRESS : "address";

	private final static String[] SMS_PROJECTION = new String[] {
			SMS_COLUMN_TYPE,
			SMS_COLUMN_DATE,
			SMS_COLUMN_NUMBER
	};

	/**
	 * Ascending order lets the last row's date become the stored query time.
	 */
	private final static String SMS_SORT_ORDER = SMS_COLUMN_DATE + " ASC";

	/**
	 * The type values are written into the SQL text directly; only the date uses a placeholder,
	 * which the base observer binds.
	 */
	private final static String SMS_SELECTION = SMS_COLUMN_DATE + " > ? AND (" +
			SMS_COLUMN_TYPE + " = " + SMS_TYPE_INBOX + " OR " +
			SMS_COLUMN_TYPE + " = " + SMS_TYPE_SENT + ")";

	public SMSObserver(Context aContext, Handler aHandler, long aRoamingStartTime) {
        super(aContext, aHandler, SMS_URI, SMS_SELECTION, SMS_PROJECTION, SMS_SORT_ORDER, aRoamingStartTime);
    }

	@Override
	protected ArrayList<String> getExtraSelectionArgs() {
		// No extra arguments are needed, since the selection holds just the date placeholder.
		return null;
	}

	@Override
	protected CostItem getItemFromCursor(Cursor aCursor) {
		// Anything that is not an inbox message is treated as outgoing
		boolean isOutgoing = aCursor.getInt(aCursor.getColumnIndex(SMS_COLUMN_TYPE)) != SMS_TYPE_INBOX;
		// The same column drives getQueryTimeFromCursor, so each item's date matches the time that
		// is stored.
		long date = aCursor.getLong(aCursor.getColumnIndex(SMS_COLUMN_DATE));
		String number = aCursor.getString(aCursor.getColumnIndex(SMS_COLUMN_NUMBER));
		return new SmsCostItem(date, number, isOutgoing);
	}

	@Override
	protected long getQueryTimeFromCursor(Cursor aCursor) {
		// The date returned for the last row read becomes the lower bound, exclusive, for the next
		// query.
		return aCursor.getLong(aCursor.getColumnIndex(SMS_COLUMN_DATE));
	}

}
