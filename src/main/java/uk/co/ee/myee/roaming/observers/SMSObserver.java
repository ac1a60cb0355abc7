/*
 * Supplies the SMS provider query for the shared content observer: received and sent messages
 * newer than the stored query time, oldest first, each turned into an SMS cost item. The message
 * date also becomes the next query time.
 */
package uk.co.ee.myee.roaming.observers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony.Sms;

import java.util.ArrayList;

import uk.co.ee.myee.roaming.RoamingUtils;
import uk.co.ee.myee.roaming.model.CostItem;
import uk.co.ee.myee.roaming.model.SmsCostItem;

@SuppressLint("InlinedApi")
public class SMSObserver extends RoamingContentObserver {

    /**
     * When RoamingUtils.HAS_TELEPHONY is false, these use the literal provider URI, type codes and
     * column names in place of the framework constants.
     */
    private static final Uri SMS_URI = RoamingUtils.HAS_TELEPHONY
                    ? Sms.CONTENT_URI
                    : Uri.parse("content://sms");
    private static final int SMS_TYPE_INBOX = RoamingUtils.HAS_TELEPHONY
                    ? Sms.MESSAGE_TYPE_INBOX
                    : 1;
    private static final int SMS_TYPE_SENT = RoamingUtils.HAS_TELEPHONY
                    ? Sms.MESSAGE_TYPE_SENT
                    : 2;
    private static final String SMS_COLUMN_TYPE = RoamingUtils.HAS_TELEPHONY
                    ? Sms.TYPE
                    : "type";
    private static final String SMS_COLUMN_DATE = RoamingUtils.HAS_TELEPHONY
                    ? Sms.DATE
                    : "date";
    private static final String SMS_COLUMN_NUMBER = RoamingUtils.HAS_TELEPHONY
                    ? Sms.ADDRESS
                    : "address";

	private static final String[] SMS_PROJECTION = { SMS_COLUMN_TYPE, SMS_COLUMN_DATE, SMS_COLUMN_NUMBER };
	private static final String SMS_SORT_ORDER = SMS_COLUMN_DATE + " ASC";
	/**
	 * Type codes are written into the SQL text, leaving only the date placeholder for the base
	 * class to fill.
	 */
	private static final String SMS_SELECTION = SMS_COLUMN_DATE + " > ? AND (" 
				+ SMS_COLUMN_TYPE + " = " + SMS_TYPE_INBOX
				+ " OR " 
				+ SMS_COLUMN_TYPE + " = " + SMS_TYPE_SENT + ")";

	public SMSObserver(Context aContext, Handler aHandler, long aRoamingStartTime) {
		super(aContext, aHandler, SMS_URI,
				SMS_SELECTION, SMS_PROJECTION, SMS_SORT_ORDER, aRoamingStartTime);
	}

	@Override
	protected ArrayList<String> getExtraSelectionArgs() {
		// Returning null adds no arguments beyond the last query time.
		return null;
	}

	@Override
	protected CostItem getItemFromCursor(Cursor aCursor) {
		int smsType = aCursor.getInt(aCursor.getColumnIndex(SMS_COLUMN_TYPE));
		// Only inbox and sent rows are selected, so any row other than inbox counts as sent by the
		// user.
		boolean made = smsType != SMS_TYPE_INBOX;
		long date = aCursor.getLong(aCursor.getColumnIndex(SMS_COLUMN_DATE));
		String number = aCursor.getString(aCursor.getColumnIndex(SMS_COLUMN_NUMBER));

		return new SmsCostItem(date, number, made);
	}

	@Override
	protected long getQueryTimeFromCursor(Cursor aCursor) {
		// This is the same date column used by the sort order, so the last row read holds the
		// newest time.
		return aCursor.getLong(aCursor.getColumnIndex(SMS_COLUMN_DATE));
	}
}
