/*
 * Watches one content URI and, on each change, reports rows newer than a persisted timestamp as
 * cost items. The constructor stores the query pieces and raises the stored time to at least the
 * roaming start. Only then does it register for notifications. onChange binds that time to the
 * selection's first placeholder, maps each row through the subclass hooks, saves the last row's
 * time, and sends the batch to CostHandler. Subclasses supply extra selection args, row mapping
 * and each row's time.
 */
package uk.co.ee.mytmo.roaming.observers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import uk.co.ee.mytmo.roaming.CostHandler;
import uk.co.ee.mytmo.roaming.RoamingPrefs;
import uk.co.ee.mytmo.roaming.RoamingUtils;
import uk.co.ee.mytmo.roaming.model.CostItem;

/**
 * Base ContentObserver that queries rows added since the last query time and sends them as cost items.
 *
 */
public abstract class RoamingContentObserver extends ContentObserver {
	private static final String TAG = RoamingContentObserver.class.getSimpleName();

    /**
     * Returned when no time has been stored yet, so initLastQueryTime replaces it with any later
     * roaming start.
     */
    private static final long NO_QUERY = 0L;

	private Context mContext;

	/**
	 * The key is built from the URI authority, so observers on URIs with the same authority share
	 * one stored time.
	 */
	private final String mPrefName;

	private ContentResolver mCr;
	private Uri mContentUri;
	private String mSelection;
	private String[] mProjection;
	private String mOrder;

	public RoamingContentObserver(Context aContext, Handler aHandler, Uri aContentUri,
			String aSelection, String[] aProjection, String aOrder, long aRoamingStartTime) {
		super(aHandler);
		Log.d(TAG, aContentUri.toString());
		mContext = aContext;
		mContentUri = aContentUri;
		mPrefName = RoamingPrefs.QUERY_TIME_PREFIX + aContentUri.getAuthority();

        mSelection = aSelection;
        mProjection = aProjection;
        mOrder = aOrder;
        // This must come after mContext is set, because preferences are read through it. It must
        // also come before registration, so the first onChange already uses the roaming start.
        initLastQueryTime(RoamingUtils.getTimeAtLocal(aRoamingStartTime));

		mCr = mContext.getContentResolver();
		// Passing true also delivers changes for URIs below mContentUri.
		mCr.registerContentObserver(mContentUri, true, this);
	}

	@Override
    public void onChange(boolean aSelfChange) {
		Log.d(TAG, "onChange " + mContentUri.toString());
        // This keeps the stored value when no rows match, so the time is never reset by an empty
        // query.
        long newQueryTime = getLastQueryTime();

        ArrayList<String> extraArgs = getExtraSelectionArgs();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        // This fills the first placeholder in mSelection; any extra args follow in order and must
        // match later placeholders.
        selectionArgs.add(Long.toString(newQueryTime));
        if (extraArgs != null) {
            selectionArgs.addAll(extraArgs);
        }
        String[] selectArgs = new String[selectionArgs.size()];
        selectionArgs.toArray(selectArgs);

        Cursor rowsCursor =
                mCr.query(mContentUri,
                		mProjection,
                		mSelection,
                		selectArgs,
                		mOrder);

        if (rowsCursor != null) {
            if (rowsCursor.getCount() > 0) {
                CostItem[] costItems = new CostItem[rowsCursor.getCount()];
                int costItemIndex = 0;
                while (rowsCursor.moveToNext())
                {
                    costItems[costItemIndex++] = getItemFromCursor(rowsCursor);
                    // This is overwritten per row, so with an ascending sort order the final row
                    // sets it. For example, rows at 100, 250 and 400 store 400.
                    newQueryTime = getQueryTimeFromCursor(rowsCursor);
                }

                // The time is saved before sending, so the same rows are not returned by the next
                // change.
                setLastQueryTime(newQueryTime);

				if (costItems.length > 0) {
					CostHandler.sendNewCostItems(mContext, costItems);
				}
            }


            // This is reached only for a non-null cursor; a null result sends nothing and leaves
            // the stored time as it was.
            rowsCursor.close();
        }
    }

    protected abstract ArrayList<String> getExtraSelectionArgs();
    protected abstract CostItem getItemFromCursor(Cursor aCursor);
    protected abstract long getQueryTimeFromCursor(Cursor aCursor);

    public void stop() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }

    protected long getLastQueryTime() {
        return RoamingPrefs.getLong(mContext, mPrefName, NO_QUERY);
    }

	protected void setLastQueryTime(long aLastQuery) {
		RoamingPrefs.setLong(mContext, mPrefName, aLastQuery);
	}

	private void initLastQueryTime(long aRoamingStartTime) {
        long lastQueryTime = getLastQueryTime();
        // The stored time only moves forward. For example, stored 5000 with start 1000 keeps 5000,
        // while stored 0 becomes 1000.
        if (lastQueryTime < aRoamingStartTime) {
        	setLastQueryTime(aRoamingStartTime);
        }
    }

}
