/*
 * Keeps roaming usage for call, SMS and data bundles and applies incoming cost records to it on
 * one background thread. The public static methods only post messages to a single, lazily created
 * handler whose looper runs on its own HandlerThread. handleMessage routes each message to a
 * private method, so the bundle arrays, the DAO and the alert helper are touched only from that
 * thread. Each usage update charges the in-memory bundles, writes them back to the database,
 * reloads the active ones and may raise a usage notification. Read requests answer through
 * callbacks that run on the handler thread.
 */
package uk.co.ee.mytmo.roaming;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ee.mytmo.roaming.database.BundleUsageDAO;
import uk.co.ee.mytmo.roaming.model.BundleUsageItem;
import uk.co.ee.mytmo.roaming.model.CallCostItem;
import uk.co.ee.mytmo.roaming.model.CostItem;
import uk.co.ee.mytmo.roaming.model.DataCostItem;
import uk.co.ee.mytmo.roaming.model.SmsCostItem;
import uk.co.ee.mytmo.roaming.model.UsageAlertGroup;

/**
 * A message handler to receive all costs information to disseminate to the database and send
 * notifications if the current usage exceeds the user-defined alert thresholds.
 * Bundle types index mBundles: 0 = data, 1 = calls, 2 = SMS.
 */
public class CostHandler extends Handler{

	private static final String TAG = CostHandler.class.getSimpleName();
	private static final String THREAD_NAME = "cost_handler";
	
	/**
	 * The single instance. createHandler sets it while getCostHandler holds its lock, and finish
	 * clears it so the next request builds a new thread.
	 */
	private static CostHandler sCostHandler;
	
	private static final int MSG_TYPE_CALL_SMS_COSTS = 1;
	private static final int MSG_TYPE_STOP = 2;
	private static final int MSG_TYPE_INIT = 3;
	private static final int MSG_TYPE_GET_USAGE = 4;
	private static final int MSG_TYPE_DATA_COSTS = 5;
	private static final int MSG_TYPE_NEW_BUNDLES = 6;
	private static final int MSG_TYPE_SET_ALERTS = 7;
	private static final int MSG_TYPE_GET_ALERTS = 8;
	
	private Context mContext;
	private BundleUsageDAO mBundleDb;
	
	private RoamingNotificationManager mNotificationManager;
	private UsageAlertHelper mAlertHelper;
	
	/**
	 * One array per bundle type, filled from the database by loadBundles. A slot may be null. The
	 * order within a slot decides which bundle usage is charged to first, and element 0 is the one
	 * used for alerts and usage reports.
	 */
	private BundleUsageItem[] mBundles[] = {null, null, null};
	
	private CostHandler(Context aContext, Looper aLooper) {
		super(aLooper);
		mContext = aContext;
		// INIT is posted from the constructor, before any caller can obtain the handler, so it is
		// queued first. The DAO and helpers therefore exist before any other message is handled.
		obtainMessage(MSG_TYPE_INIT).sendToTarget();
	}

    private static void createHandler(Context aContext) {
    	Log.d(TAG, "createHandler");
		HandlerThread thread = new HandlerThread(THREAD_NAME);
		thread.start();
		sCostHandler = new CostHandler(aContext, thread.getLooper());		
    }

    public static synchronized CostHandler getCostHandler(Context aContext) {
		// Synchronized so that two threads asking at the same moment cannot start two handler
		// threads.
		if (sCostHandler == null)	createHandler(aContext);
    	return sCostHandler;
    }
    
    public static void sendNewCostItems(Context aContext, CostItem[] aItems) {
    	// Returns at once; the items are processed later on the handler thread, in the order they
    	// were posted.
    	Message msg = getCostHandler(aContext).obtainMessage(MSG_TYPE_CALL_SMS_COSTS, aItems);
    	msg.sendToTarget();
    }
    
    public static void sendDataCostItems(Context aContext, DataCostItem[] aItems) {
    	Message msg = getCostHandler(aContext).obtainMessage(MSG_TYPE_DATA_COSTS, aItems);
    	msg.sendToTarget();
    }

    public static void sendNewBundles(Context aContext, BundleUsageItem[] aItems) {
    	Message msg = getCostHandler(aContext).obtainMessage(MSG_TYPE_NEW_BUNDLES, aItems);
    	msg.sendToTarget();
    }
    
    public static void getBundleUsage(Context aContext, JsonCallback aCallback) {
    	Message msg = getCostHandler(aContext).obtainMessage(MSG_TYPE_GET_USAGE, aCallback);
    	msg.sendToTarget();
    }

    public static void sendUsageAlerts(Context aContext, UsageAlertGroup[] aAlerts) {
    	Message msg = getCostHandler(aContext).obtainMessage(MSG_TYPE_SET_ALERTS, aAlerts);
    	msg.sendToTarget();
    }
    
    public static void getUsageAlerts(Context aContext, JsonArrayCallback aJsonCallback) {
    	Message msg = getCostHandler(aContext).obtainMessage(MSG_TYPE_GET_ALERTS, aJsonCallback);
    	msg.sendToTarget();
    }

    @Override
	public void handleMessage(Message aMsg) {
		Log.d(TAG, "Msg what " + aMsg.what);
		switch (aMsg.what) {
		case MSG_TYPE_INIT:
			initialise();
			break;
		case MSG_TYPE_CALL_SMS_COSTS:
			updateCallSmsCosts((CostItem[])aMsg.obj);
			break;
		case MSG_TYPE_DATA_COSTS:
			updateDataCosts((DataCostItem[])aMsg.obj);
			break;
		case MSG_TYPE_NEW_BUNDLES:
			addNewBundles((BundleUsageItem[])aMsg.obj);
			break;
		case MSG_TYPE_GET_USAGE:
			getUsage((JsonCallback)aMsg.obj);
			break;
		case MSG_TYPE_SET_ALERTS:
			setAlerts((UsageAlertGroup[])aMsg.obj);
			break;
		case MSG_TYPE_GET_ALERTS:
			getAlerts((JsonArrayCallback)aMsg.obj);
			break;
		case MSG_TYPE_STOP:
			finish();
			break;
		default:
        	// Unknown message codes fall through to Handler's default, which does nothing.
        	super.handleMessage(aMsg);
			break;
		}
	}
	
    private void initialise() {
    	mBundleDb = new BundleUsageDAO(mContext);
    	// Loads the active bundles of all three types when the handler starts.
    	loadBundles(BundleUsageItem.TYPE_CALLS);
    	loadBundles(BundleUsageItem.TYPE_DATA);
    	loadBundles(BundleUsageItem.TYPE_SMS);
        mNotificationManager = new RoamingNotificationManager(mContext);
        mAlertHelper = new UsageAlertHelper(mContext);
    }
    
    private void updateCallSmsCosts(CostItem[] aItems) {
    	if (aItems == null) return;
    	
		// Items that are neither call nor SMS records are skipped.
		for (CostItem item : aItems) {
			if (item instanceof CallCostItem)
				updateCallCosts((CallCostItem)item);
			else if (item instanceof SmsCostItem) {
				updateSmsCosts((SmsCostItem)item);
			}
		}	
    }
    
    private void updateCallCosts(CallCostItem aCall) {
    	// Don't account for freephone calls
    	if (RoamingUtils.isFreephoneCallNumber(aCall.getNumber()))	return;
    	
		// Call usage is the aligned duration, charged from the first call bundle onward; the call
		// bundles are then saved and reloaded.
		long usage = RoamingUtils.alignDuration(aCall.getDuration());
		updateUsage(mBundles[BundleUsageItem.TYPE_CALLS], usage, aCall.getDate());
		refreshBundles(BundleUsageItem.TYPE_CALLS);
    }

    private void updateSmsCosts(SmsCostItem aSms) {
    	// Don't account for freephone SMS numbers or mobile-terminating SMS
    	if (RoamingUtils.isFreephoneSmsNumber(aSms.getNumber()))	return;
    	// Only sent messages are counted, one unit each.
    	if (!aSms.getMade())	return;
    	
		updateUsage(mBundles[BundleUsageItem.TYPE_SMS], 1, aSms.getDate());
		refreshBundles(BundleUsageItem.TYPE_SMS);
    }
	    
    private void updateDataCosts(DataCostItem[] aItems) {
    	// Account for all usage
    	if (aItems != null) {
    		for (DataCostItem item : aItems) {
    			updateUsage(mBundles[BundleUsageItem.TYPE_DATA],
    					item.getUsage(),
    					item.getDate());
    		}
    	}
    	// Runs even when the array is null, so the stored data bundles are still rewritten and
    	// reloaded.
    	refreshBundles(BundleUsageItem.TYPE_DATA);
    }
	
    private void updateUsage(BundleUsageItem[] aBundles, long aUsage, long aDate) {
    	if (aBundles != null) {
    		for (BundleUsageItem item : aBundles) {
    			int repeats = item.getRepeatUsed();
    			// The value returned by addUsage is treated as residual usage and carried to the
    			// next bundle. For example, if the first bundle is charged 150 and returns 50, the
    			// second bundle is charged 50.
    			aUsage = item.addUsage(aUsage, aDate);
    			
    			// Check whether this usage set off a repeat and clear any out of date alerts
    			if (repeats != item.getRepeatUsed()) {
    				mAlertHelper.clearAlerts(item.getType());
    			}
    			// Check for any residual usage and get out if none
    			if (aUsage <= 0)	break;
    		}
    		// Alerts are checked once, after charging, and only against the first bundle of the
    		// array, even when a later bundle took the residual.
    		sendAlert(aBundles);
    	}
    }
    
    private void setAlerts(UsageAlertGroup[] aAlerts) {
    	if (aAlerts != null) {
    		for (UsageAlertGroup alert : aAlerts) {
    			mAlertHelper.saveAlerts(alert);
    		}
    	}
    }
    
    private void getAlerts(JsonArrayCallback aCallback) {
    	UsageAlertGroup[] alerts = mAlertHelper.getAlerts();
    	JSONArray jsonAlert = RoamingJsonUtils.createAlertJson(alerts);
    	// The callback runs on the handler thread, not on the caller's thread.
    	aCallback.jsonArray(jsonAlert);
    }

    private void sendAlert(BundleUsageItem[] aBundles) {
        // There is nothing to check when the type has no loaded bundle.
        if (aBundles == null || aBundles[0] == null) return;
        
		// Float division keeps the fraction before scaling. For example, 30 used of 120 allowed
		// gives 0.25, then 25 percent after the int cast truncates.
		int percent = (int)(((float)aBundles[0].getUsed() / (float)aBundles[0].getAllowance()) * 100);
		int type = aBundles[0].getType();

		// checkUsage decides from the type and percentage whether a notification is due; the
		// notification shows the remaining units of that same first bundle.
		if (mAlertHelper.checkUsage(type, percent)) {
			mNotificationManager.showUsageAlert(mContext, type, aBundles[0].getRemainingDisplay());
		}
    }

	private void addNewBundles(BundleUsageItem[] aNewBundles) {
		// New bundles are stored first, which clears alerts for their types. Every type is then
		// reloaded, because the array can mix types.
		saveBundles(aNewBundles);	
		
    	loadBundles(BundleUsageItem.TYPE_CALLS);
    	loadBundles(BundleUsageItem.TYPE_DATA);
    	loadBundles(BundleUsageItem.TYPE_SMS);
    }
	
    /**
     * Saving and then reloading leaves memory holding exactly what the database returns as active
     * at the comparison time.
     */
    private void refreshBundles(int aType) {
    	// Save the bundles to the DB
    	saveBundles(mBundles[aType]);

    	// Refresh the memory contents from the DB
    	loadBundles(aType);
    }
	    
    private void loadBundles(int aType) {
    	long currentTime = RoamingUtils.getBundleComparisonTime();
    	
		// Replaces the whole slot, including with null if the DAO finds no active items.
		mBundles[aType] = mBundleDb.getActiveUsageItem(aType, currentTime);   	
    }
    
    /**
     * A dbId of -1 marks an item never stored. Inserting one clears alerts for its own type, so
     * thresholds can fire again for the new bundle.
     */
    private void saveBundles(BundleUsageItem[] aBundles) {
    	if (aBundles == null)	return;
    	
		for (BundleUsageItem item : aBundles) {
			// Is this a new bundle or just an update?
			if (item.getDbId() == BundleUsageItem.DB_ID_UNSAVED) {
				mBundleDb.saveUsageItem(item);
				
				// Make sure all previous alerts are cleared
				mAlertHelper.clearAlerts(item.getType());
			} else {
				mBundleDb.updateUsageItem(item);
			}
		}
    }
    
    private void getUsage(JsonCallback aCallback) {
    	// Only the first bundle of each type is reported, and only if withinExpiry holds at the
    	// comparison time. Otherwise that type stays null, and createUsageJson leaves it out of
    	// the JSON.
    	long currentTime = RoamingUtils.getBundleComparisonTime();
    	BundleUsageItem call = null;
		if (mBundles[BundleUsageItem.TYPE_CALLS] != null &&
				mBundles[BundleUsageItem.TYPE_CALLS][0] != null &&
				mBundles[BundleUsageItem.TYPE_CALLS][0].withinExpiry(currentTime)) {
			call = mBundles[BundleUsageItem.TYPE_CALLS][0];
    	}
    	BundleUsageItem sms = null;
		if (mBundles[BundleUsageItem.TYPE_SMS] != null &&
				mBundles[BundleUsageItem.TYPE_SMS][0] != null &&
				mBundles[BundleUsageItem.TYPE_SMS][0].withinExpiry(currentTime)) {
			sms = mBundles[BundleUsageItem.TYPE_SMS][0];
    	}
    	BundleUsageItem data = null;
		if (mBundles[BundleUsageItem.TYPE_DATA] != null &&
				mBundles[BundleUsageItem.TYPE_DATA][0] != null &&
				mBundles[BundleUsageItem.TYPE_DATA][0].withinExpiry(currentTime)) {
			data = mBundles[BundleUsageItem.TYPE_DATA][0];
    	}    	
		JSONObject json = RoamingJsonUtils.createUsageJson(call, sms, data);
		aCallback.jsonData(json);
    }

    private void finish() {
	    Log.d(TAG, "finish");
        // Cleared first so that any later getCostHandler call starts a new thread instead of
        // posting to this one.
        sCostHandler = null;
        saveBundles(mBundles[BundleUsageItem.TYPE_CALLS]);
        saveBundles(mBundles[BundleUsageItem.TYPE_SMS]);
        saveBundles(mBundles[BundleUsageItem.TYPE_DATA]);
	    mBundleDb.close();
		mAlertHelper.close();
	    // Quitting the looper ends the handler thread, after the bundles have been saved and the
	    // stores closed.
	    getLooper().quit();
	}

	public void stop() {
		Log.d(TAG, "Stop");
	    // Queued behind any pending messages, so costs already posted are applied and saved before
	    // shutdown.
	    Message msg = obtainMessage(MSG_TYPE_STOP);    
	    msg.sendToTarget();
	}
	
	/**
	 * Both callback types are invoked on the handler thread.
	 */
	public interface JsonCallback {
		public void jsonData(JSONObject aUsageData);
	}

	public interface JsonArrayCallback {
		public void jsonArray(JSONArray aUsageData);
	}
}
