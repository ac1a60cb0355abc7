/*
 * Watches a content provider and forwards rows added since the last processed time to the cost
 * handler as cost items. Subclasses give the URI, selection, projection and order, plus how to
 * read a row into an item and its time. The selection's first placeholder is the last query time,
 * followed by any extra arguments. That time is saved in preferences, starts no earlier than
 * roaming start, and advances to the time of the last row read, so each change notification only
 * picks up newer rows.
 */
package uk.co.ee.myee.roaming.observers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import uk.co.ee.myee.roaming.CostHandler;
import uk.co.ee.myee.roaming.RoamingPrefs;
import uk.co.ee.myee.roaming.RoamingUtils;
import uk.co.ee.myee.roaming.model.CostItem;

public abstract class RoamingContentObserver extends ContentObserver {
	private static final String TAG = RoamingContentObserver.class.getSimpleName();
	private static final long NO_QUERY = 0;

	/**
	 * Preference key built from the provider authority, so the call and SMS observers keep
	 * separate times.
	 */
	private final String mPrefName;

	private Context mContext;
	private Uri mContentUri;
	private String[] mProjection;
	private String mSelection;
	private String mOrder;
	private ContentResolver mCr;

	public RoamingContentObserver(Context aContext, Handler aHandler, Uri aContentUri,
			String aSelection, String[] aProjection, String aOrder, long aRoamingStartTime) {
		super(aHandler);
		Log.d(TAG, aContentUri.toString());

		mContext = aContext;
		mContentUri = aContentUri;

		mPrefName = RoamingPrefs.QUERY_TIME_PREFIX + mContentUri.getAuthority();

		mSelection = aSelection;
		mProjection = aProjection;
		mOrder = aOrder;

		//make sure queries never reach back before roaming started
		initLastQueryTime(RoamingUtils.getTimeAtLocal(aRoamingStartTime));

		mCr = mContext.getContentResolver();
		// Registration comes after every field and the start time are set; passing true also
		// watches descendant URIs.
		mCr.registerContentObserver(mContentUri, true, this);
	}

	@Override
	public void onChange(boolean aSelfChange) {
		Log.d(TAG, "onChange " + mContentUri.toString());

		long lastQueryTime = getLastQueryTime();		
		
		ArrayList<String> extraSelectionArgs = getExtraSelectionArgs();

		ArrayList<String> selectionArgList = new ArrayList<String>();
		selectionArgList.add(Long.toString(lastQueryTime));
		if (extraSelectionArgs != null) {
			selectionArgList.addAll(extraSelectionArgs);
		}
		String[] selectionArgs = new String[selectionArgList.size()];
		selectionArgList.toArray(selectionArgs);

		Cursor cursor = mCr.query(mContentUri, mProjection,
				mSelection, selectionArgs, mOrder);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				CostItem[] newItems = new CostItem[cursor.getCount()];

				//build array of new usage items since the last query time
				int i = 0;
				while (cursor.moveToNext()) {
					// This relies on ascending time order: rows at 100, 200 and 300 leave 300 as
					// the next lower bound.
					lastQueryTime = getQueryTimeFromCursor(cursor);

					newItems[i++] = getItemFromCursor(cursor);
				}

				setLastQueryTime(lastQueryTime);

				if (newItems.length > 0) {
					CostHandler.sendNewCostItems(mContext, newItems);
				}
			}

			cursor.close();
		}
	}

	public void stop() {
		mContext.getContentResolver().unregisterContentObserver(this);
	}

	protected long getLastQueryTime() {
		return RoamingPrefs.getLong(mContext, mPrefName, NO_QUERY);
	}

	protected void setLastQueryTime(long aLastQuery) {
		RoamingPrefs.setLong(mContext, mPrefName, aLastQuery);
	}

	/**
	 * Moves the stored last query time forward to the roaming start time if it is older,
	 * so that only items from after roaming began are picked up.
	 */
	private void initLastQueryTime(long aRoamingStartTime) {
		long lastQuery = getLastQueryTime();
		// The time only moves forward, so a later time saved in an earlier session is kept.
		if (lastQuery < aRoamingStartTime) {
			setLastQueryTime(aRoamingStartTime);
		}
	}

	protected abstract ArrayList<String> getExtraSelectionArgs();
	protected abstract CostItem getItemFromCursor(Cursor aCursor);
	protected abstract long getQueryTimeFromCursor(Cursor aCursor);
}
