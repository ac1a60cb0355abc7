package uk.co.ee.myee.roaming;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ee.myee.roaming.database.BundleUsageDAO;
import uk.co.ee.myee.roaming.model.BundleUsageItem;
import uk.co.ee.myee.roaming.model.CallCostItem;
import uk.co.ee.myee.roaming.model.CostItem;
import uk.co.ee.myee.roaming.model.DataCostItem;
import uk.co.ee.myee.roaming.model.SmsCostItem;
import uk.co.ee.myee.roaming.model.UsageAlertGroup;

/**
 * Class to handle the processing of cost information from monitoring or requests to update bundle info.
 *
 */
public class CostHandler extends Handler
{
    private static final String TAG = CostHandler.class.getSimpleName();

    private static final String THREAD_NAME = "cost_handler";

    /**
     * Message codes dispatched by handleMessage. Each value must stay distinct.
     */
    private static final int MSG_TYPE_CALL_SMS_COSTS = 1;
    private static final int MSG_TYPE_STOP = 2;
    private static final int MSG_TYPE_INIT = 3;
    private static final int MSG_TYPE_GET_USAGE = 4;
    private static final int MSG_TYPE_DATA_COSTS = 5;
    private static final int MSG_TYPE_NEW_BUNDLES = 6;
    private static final int MSG_TYPE_SET_ALERTS = 7;
    private static final int MSG_TYPE_GET_ALERTS = 8;

    /** Singleton instance */
    private static CostHandler sCostHandler = null;

    /**
     * Null until initialise() runs on the handler thread.
     */
    private BundleUsageDAO mBundleDb;

    /** Active bundles indexed by bundle type: 0 data, 1 voice, 2 SMS. */
    private BundleUsageItem[][] mBundles =
    {
        null, null, null
    };    

    private UsageAlertHelper mAlertHelper;
    private RoamingNotificationManager mNotificationManager;

    private Context mContext;
        
    /**
     * The INIT message is queued before the constructor returns. Callers only reach the handler
     * after construction, and the queue runs in order, so initialise() always runs before any
     * message they send.
     */
    private CostHandler(Context aContext, Looper aLooper)
    {
        super(aLooper);
        mContext = aContext;        
        Message m = obtainMessage(MSG_TYPE_INIT);
        m.sendToTarget();
    }

    /**
     * Every message is handled on this dedicated thread, one at a time. mBundles, the DAO and the
     * alert helper are only touched there, so they need no locking. getLooper() waits until the
     * new thread has prepared its looper.
     */
    private static void createHandler(Context aContext)
    {
        Log.d(TAG, "createHandler");
        HandlerThread CostThread = new HandlerThread(THREAD_NAME);
        CostThread.start();
        sCostHandler = new CostHandler(aContext, CostThread.getLooper());
    }

    /**
     * Get the Singleton instance of the handler
     *
     * @param aContext
     * @return
     */
    public synchronized static CostHandler getCostHandler(Context aContext)
    {
        if (sCostHandler == null)
        {
            createHandler(aContext);
        }
        return sCostHandler;
    }

    /**
     * Add some newly determined call/SMS costs to the handler. If the bundle data needs to change
     * it will be updated when the handler receives this.
     * 
     * @param aCtx
     * @param aCallSmsCosts
     */
    public static void sendNewCostItems(Context aCtx, CostItem[] aCallSmsCosts)
    {
        // The array is handled later on the handler thread, so the caller must not change it after
        // sending.
        CostHandler costHandler = getCostHandler(aCtx);
        Message m = costHandler.obtainMessage(MSG_TYPE_CALL_SMS_COSTS, aCallSmsCosts);
        m.sendToTarget();
    }

    /**
     * Add some newly determined data costs to the handler. If the bundle data needs to change
     * it will be updated when the handler receives this. This is sent to the handler separately
     * so that it can be handled quickly. This also means if the data spend the the user
     * requests its up to date.
     *
     * @param aCtx
     * @param aDataCosts
     */
    public static void sendDataCostItems(Context aCtx, DataCostItem aDataCosts[])
    {
        CostHandler costHandler = getCostHandler(aCtx);
        Message m = costHandler.obtainMessage(MSG_TYPE_DATA_COSTS, aDataCosts);
        m.sendToTarget();
    }

    /**
     * Add newly purchased bundle items to the handler.
     *
     * @param aCtx
     * @param aItems the newly purchased bundles.
     */
    public static void sendNewBundles(Context aCtx, BundleUsageItem aItems[])
    {        
        CostHandler costHandler = CostHandler.getCostHandler(aCtx);
        Message m = costHandler.obtainMessage(MSG_TYPE_NEW_BUNDLES, aItems);
        m.sendToTarget();
    }

    /**
     * Get the current usage for all the active bundles i.e. those which haven't expired. If no bundles
     * are active for a type e.g. data then that field is left out of the returned JSON object.
     *
     * @param aCtx
     * @param aCallback callback interface to return the results.
     */
    public static void getBundleUsage(Context aCtx, JsonCallback aCallback)
    {
        CostHandler costHandler = CostHandler.getCostHandler(aCtx);
        Message m = costHandler.obtainMessage(MSG_TYPE_GET_USAGE, aCallback);
        m.sendToTarget();
    }

    /**
     * Set a group of usage alerts for particular bundle type and enable/disable.
     *
     * @param aCtx
     * @param aAlerts
     */
    public static void sendUsageAlerts(Context aCtx, UsageAlertGroup[] aAlerts)
    {
        CostHandler costHandler = CostHandler.getCostHandler(aCtx);
        Message m = costHandler.obtainMessage(MSG_TYPE_SET_ALERTS, aAlerts);
        m.sendToTarget();
    }

    /**
     * Get the current configured usage alert thresholds.
     *
     * @param aCtx
     * @param aJsonCallback
     */
    public static void getUsageAlerts(Context aCtx, JsonArrayCallback aJsonCallback)
    {
        CostHandler costHandler = CostHandler.getCostHandler(aCtx);
        Message m = costHandler.obtainMessage(MSG_TYPE_GET_ALERTS, aJsonCallback);
        m.sendToTarget();
    }

    /**
     * Handle messages received.
     */
    @Override
    public void handleMessage(Message aMsg)
    {
        Log.d(TAG, "Msg what " + aMsg.what);
        // Any code not listed here goes to the base Handler.
        switch (aMsg.what)
        {
            case MSG_TYPE_CALL_SMS_COSTS:
                updateCallSmsCosts((CostItem[])aMsg.obj);
                break;
            case MSG_TYPE_STOP:
                finish();
                break;
            case MSG_TYPE_INIT:
                initialise();
                break;
            case MSG_TYPE_GET_USAGE:
                getUsage((JsonCallback)aMsg.obj);
                break;
            case MSG_TYPE_DATA_COSTS:
                updateDataCosts((DataCostItem[])aMsg.obj);
                break;
            case MSG_TYPE_NEW_BUNDLES:
                addNewBundles((BundleUsageItem[])aMsg.obj);
                break;
            case MSG_TYPE_SET_ALERTS:
                setAlerts((UsageAlertGroup[])aMsg.obj);
                break;
            case MSG_TYPE_GET_ALERTS:
                getAlerts((JsonArrayCallback)aMsg.obj);
                break;
            default:
                super.handleMessage(aMsg);
        }
    }

    /**
     * Initialise the bundle usage information.
     */
    private void initialise()
    {
        // The DAO has to exist before loadBundles() reads from it.
        mBundleDb = new BundleUsageDAO(mContext);
        loadBundles(BundleUsageItem.TYPE_CALLS);
        loadBundles(BundleUsageItem.TYPE_DATA);
        loadBundles(BundleUsageItem.TYPE_SMS);     
        mNotificationManager = new RoamingNotificationManager(mContext);
        mAlertHelper = new UsageAlertHelper(mContext);        
    }

    /**
     * Update the cost bundle usage based on new items. Only update existing bundles for the network
     * if one currently exists.
     *
     * @param aNewCosts an array of CostItems to update the active bundled based on.
     */
    private void updateCallSmsCosts(CostItem[] aNewCosts)
    {
        // A null array is ignored, and so is any item that is neither a call nor an SMS.
        if (aNewCosts != null)
        {
            for (CostItem cost : aNewCosts)
            {
                if (cost instanceof CallCostItem)
                {                    
                    updateCallCosts((CallCostItem)cost);
                } else if (cost instanceof SmsCostItem)
                {
                    updateSmsCosts((SmsCostItem)cost);
                }
            }
        }
    }

    /**
     * Update the call usage based on a new call.
     *
     * @param aCall the new call.
     */
    private void updateCallCosts(CallCostItem aCall)
    {
        // Calls to freephone numbers are not counted. The duration is aligned before it is added
        // to the voice bundles (type 1).
        if (!RoamingUtils.isFreephoneCallNumber(aCall.getNumber()))
        {        
            long usage = RoamingUtils.alignDuration(aCall.getDuration());
            updateUsage(mBundles[BundleUsageItem.TYPE_CALLS], usage, aCall.getDate());

            // Writes the voice bundles back and reloads them, which drops any that are no longer
            // active.
            refreshBundles(BundleUsageItem.TYPE_CALLS);
        }        
    }

    /**
     * Update the SMS usage for a new SMS.
     *
     * @param aSms the new SMS.
     */
    private void updateSmsCosts(SmsCostItem aSms)
    {
        if (!RoamingUtils.isFreephoneSmsNumber(aSms.getNumber()))
        {
            // Only sent messages count, one unit each, against the SMS bundles (type 2).
            if (aSms.getMade())
            {
                updateUsage(mBundles[BundleUsageItem.TYPE_SMS], 1, aSms.getDate());

                refreshBundles(BundleUsageItem.TYPE_SMS);
            }
        }
    }

    /**
     * Update the data bundle usage based on the new items of data cost.
     *
     * @param aNewCosts an array of DataCostItem's to update the active bundled based on.
     */
    private void updateDataCosts(DataCostItem[] aNewCosts)
    {
        if (aNewCosts != null)
        {
            for (DataCostItem cost : aNewCosts)
            {
                updateUsage(mBundles[BundleUsageItem.TYPE_DATA], cost.getUsage(), cost.getDate());
            }
        }
        // Runs even for a null array, so the data bundles are still saved and reloaded at the
        // current comparison time.
        refreshBundles(BundleUsageItem.TYPE_DATA);
    }

    /**
     * Update the usage, rolling it over to the following bundles as the usage exceeds the
     * allowance for each bundle.
     *
     * @param aBundles the list of bundles ordered by purchase date to roll the usage over.
     * @param aUsage the usage to add to that bundle.
     * @param aTime UTC time.
     */
    private void updateUsage(BundleUsageItem[] aBundles, long aUsage, long aTime)
    {
        // With no active bundles for the type, the usage is dropped. Each bundle gets the amount
        // still left, and the value addUsage returns is offered to the next bundle. For example,
        // if the first bundle returns 50 of 150, the next bundle is offered 50.
        if (aBundles != null)
        {
            for (BundleUsageItem bundle : aBundles)
            {
                int beforeRepeats = bundle.getRepeatUsed();
                aUsage = bundle.addUsage(aUsage, aTime);
                int afterRepeats = bundle.getRepeatUsed();
                // When a bundle's repeat count changes, the alerts for its type are cleared.
                if (beforeRepeats != afterRepeats)
                {
                    mAlertHelper.clearAlerts(bundle.getType());
                }

                if (aUsage <= 0)
                {
                    break;
                }
            }
            // Checked once, after all the rollover, against the first bundle only.
            sendAlert(aBundles);
        }
    }

    /**
     * Set the usage alerts for this group type.
     *
     * @param aAlertGroups the array of usage alert groups to set and enable.
     */
    private void setAlerts(UsageAlertGroup[] aAlertGroups)
    {
        if (aAlertGroups != null)
        {
            for (UsageAlertGroup group : aAlertGroups)
            {
                mAlertHelper.saveAlerts(group);
            }
        }
    }

    /**
     * Return a JSON array of usage alert groups i.e. set of percentages and type of alerts. Called on
     * the handler thread.
     *
     * @param aJsonCallback the callback to return the JSON array of usage alert groups to the caller.
     */
    private void getAlerts(JsonArrayCallback aJsonCallback)
    {
        JSONArray alerts = RoamingJsonUtils.createAlertJson(mAlertHelper.getAlerts());
        aJsonCallback.jsonArray(alerts);
    }

    /**
     * Check if the alert should be sent after a usage change.
     *
     * @param aBundles the recently updated bundle list.
     */
    private void sendAlert(BundleUsageItem[] aBundles)
    {
        if (aBundles != null && aBundles[0] != null)
        {
            // Float division, so usage below the allowance does not truncate to 0 before scaling.
            // For example, 45 used of 60 gives 0.75 * 100 = 75. The result is truncated to an int.
            int used = (int)(((float)aBundles[0].getUsed() / (float)aBundles[0].getAllowance()) * 100);
            int type = aBundles[0].getType();
            if (mAlertHelper.checkUsage(type, used))
            {                
                mNotificationManager.showUsageAlert(mContext, type, aBundles[0].getRemainingDisplay());
            }
        }
    }

    /**
     * Save and load the updated bundle list. Usually 
     * new bundles have been obtained.
     *
     * @param aBundles new bundles to add to the lists.
     */
    private void addNewBundles(BundleUsageItem[] aBundles)
    {
        // Saves first and then reloads all three types, because a purchase may hold bundles of any
        // type.
        saveBundles(aBundles);
        loadBundles(BundleUsageItem.TYPE_CALLS);
        loadBundles(BundleUsageItem.TYPE_DATA);
        loadBundles(BundleUsageItem.TYPE_SMS);
    }

    /**
     * Synchronise the updated usage back to the DB and then refresh the list of bundles.
     *
     * @param aType the type of bundle to refresh.
     */
    private void refreshBundles(int aType)
    {
        // Saving before reloading keeps the in-memory usage from being lost. The reload replaces
        // the items with those read back from the database.
        saveBundles(mBundles[aType]);
        loadBundles(aType);
    }

    /**
     * Load the active bundles for this network type.
     *
     * @param aType the type of bundle to load.
     */
    private void loadBundles(int aType)
    {
        // Only bundles active at the comparison time are kept. Readers of mBundles treat a null
        // entry as no active bundle.
        long comparisonTime = RoamingUtils.getBundleComparisonTime();
        mBundles[aType] = mBundleDb.getActiveUsageItem(aType, comparisonTime);

    }

    /**
     * Save updates or newly retrieved bundles to the database.
     *
     * @param aBundles any bundles that need to be updated.
     */
    private void saveBundles(BundleUsageItem[] aBundles)
    {
        if (aBundles != null)
        {
            for (BundleUsageItem bundle : aBundles)
            {
                // A DB id of -1 means the bundle has not been stored yet
                if (bundle.getDbId() == BundleUsageItem.DB_ID_UNSAVED)
                {
                    // A newly inserted bundle clears the alerts for its own type.
                    mBundleDb.saveUsageItem(bundle);
                    mAlertHelper.clearAlerts(bundle.getType());
                } else
                {
                    mBundleDb.updateUsageItem(bundle);
                }
            }
        }
    }

    /**
     * Collate all the usage data into a JSON object to return to the callback. Only return bundle
     * usage data for those that have expiry dates within the same comparison time.
     *
     * @param aCallback call back on the caller thread to return the JSON object.
     */
    private void getUsage(JsonCallback aCallback)
    {
        JSONObject jsonResult;
        long comparisonTime = RoamingUtils.getBundleComparisonTime();
        BundleUsageItem[] callBundles = mBundles[BundleUsageItem.TYPE_CALLS];
        BundleUsageItem callBundle = null;
        // The expiry is rechecked here because mBundles may have been loaded before the current
        // comparison time.
        if (callBundles != null && callBundles[0] != null && callBundles[0].withinExpiry(comparisonTime))
        {
            callBundle = callBundles[0];
        }

        BundleUsageItem[] smsBundles = mBundles[BundleUsageItem.TYPE_SMS];
        BundleUsageItem smsBundle = null;
        if (smsBundles != null && smsBundles[0] != null && smsBundles[0].withinExpiry(comparisonTime))
        {
            smsBundle = smsBundles[0];
        }

        BundleUsageItem[] dataBundles = mBundles[BundleUsageItem.TYPE_DATA];
        BundleUsageItem dataBundle = null;
        if (dataBundles != null && dataBundles[0] != null && dataBundles[0].withinExpiry(comparisonTime))
        {
            dataBundle = dataBundles[0];
        }

        jsonResult = RoamingJsonUtils.createUsageJson(callBundle, smsBundle, dataBundle);
        // The callback runs on the handler thread, not the caller's thread. It gets null if the
        // JSON could not be built.
        aCallback.jsonData(jsonResult);
    }

    /**
     * Stop the handler. Called on the handler thread.
     */
    private void finish()
    {
        Log.d(TAG, "finish");
        // Cleared first so that the next getCostHandler() builds a fresh thread instead of posting
        // to this one.
        sCostHandler = null;
        
        // Bundles are saved before the DAO is closed.
        saveBundles(mBundles[BundleUsageItem.TYPE_CALLS]);
        saveBundles(mBundles[BundleUsageItem.TYPE_SMS]);
        saveBundles(mBundles[BundleUsageItem.TYPE_DATA]);

        mBundleDb.close();
        mAlertHelper.close();

        // Quitting drops any messages still queued, so work sent after STOP is lost.
        getLooper().quit();
    }

    /**
     * Stop the handler.
     */
    public void stop()
    {
        Log.d(TAG, "Stop");
        // Goes through the queue, so messages sent earlier are handled before shutdown.
        Message m = obtainMessage(MSG_TYPE_STOP);
        m.sendToTarget();
    }

    /**
     * Used to return the JSON object resulting from running usage requests.
     */
    public interface JsonCallback
    {
        public void jsonData(JSONObject aJsonData);
    }

    /**
     * Used to return a JSON array result resulting from retrieving usage alerts.
     */
    public interface JsonArrayCallback
    {
        public void jsonArray(JSONArray aJsonArray);
    }    
}
