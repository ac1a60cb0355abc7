package uk.co.ee.myee.roaming;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.myee.roaming.model.BundleUsageItem;
import uk.co.ee.myee.roaming.model.UsageAlertGroup;

/**
 * The Roaming cordova plugin class that handles requests from the
 * front end.
 *
 */
public class RoamingPlugin extends CordovaPlugin
{
    private static final String TAG = RoamingPlugin.class.getSimpleName();

    private static final String PLUGIN_ARG_ERROR = "PLUGIN_ARG_ERROR";

    private static final String ACTION_GET_MCC = "getMcc";
    private static final String ACTION_GET_BUNDLE_USAGE = "getBundleUsage";
    private static final String ACTION_UPDATE_PURCHASED_BUNDLES = "updatePurchasedBundles";
    private static final String ACTION_SET_USAGE_ALERTS = "setUsageAlerts";
	private static final String ACTION_GET_USAGE_ALERTS = "getUsageAlerts";   

    /**
     * Handle action requests from the UI for the Roaming plugin functionality.
     *
     * @param action the requested plugin action.
     * @param args any parameters provided by the plugin caller.
     * @param callbackContext the callback context to send responses to.
     * @return true if handling the action as required by Cordova. If the action is unknown
     * then an error is sent to callbackContext and false is returned.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
    {
        // True tells Cordova the action was recognised. The asynchronous actions send their result
        // later through callbackContext.
        boolean result = true;
        Activity context = cordova.getActivity();
        
	    if (action.equals(ACTION_GET_MCC))
        {
            // Try and start the Roaming service on device boot.
            RoamingService.startOnBoot(context);

            TelephonyManager manager = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
            PluginResult pluginResult;
            // A null MCC is reported as ERROR with no message.
            String data = RoamingUtils.getMcc(manager);
            if (data != null)
            {
                pluginResult = new PluginResult(PluginResult.Status.OK, data);
            } else
            {
                pluginResult = new PluginResult(PluginResult.Status.ERROR);
            }
            callbackContext.sendPluginResult(pluginResult);
	    } else if (action.equals(ACTION_GET_BUNDLE_USAGE))
	    {
            // Returns at once. The result is sent only when the cost handler thread runs the
            // callback.
            getBundleUsage(context, callbackContext);
	    } else if (action.equals(ACTION_UPDATE_PURCHASED_BUNDLES))
	    {
            sendPurchasedBundles(context, args, callbackContext);
	    } else if (action.equals(ACTION_SET_USAGE_ALERTS))
	    {
            setUsageAlert(context, args, callbackContext);
	    }
        else if (action.equals(ACTION_GET_USAGE_ALERTS))
	    {
            getUsageAlert(context, callbackContext);
	    }
        else
	    {
	        // Unknown actions get both the error callback and a false return.
	        callbackContext.error(PLUGIN_ARG_ERROR);
	        result = false;
	    }
	    return result;
    }
    
    /**
     * Return the Bundle usage data to the caller.
     *
     * @param aContext the app context.
     * @param aCallbackContext callback context to return the data to.
     */
    private static void getBundleUsage(Activity aContext, final CallbackContext aCallbackContext)
    {
        CostHandler.getBundleUsage(aContext, new CostHandler.JsonCallback()
        {
            @Override
            public void jsonData(JSONObject aUsageData)
            {
                PluginResult pluginResult;
                // This runs on the cost handler thread. A null object from a JSON failure is still
                // sent with OK status.
                pluginResult = new PluginResult(PluginResult.Status.OK, aUsageData);
                aCallbackContext.sendPluginResult(pluginResult);

            }
        });
    }

    /**
     * Send a JSON array of new bundles to the CostHandler where they are parsed and stored.
     *
     * @param aContext
     * @param aArgs array of new bundles as a JSON array format.
     * @param aCallbackContext callback to return a success or failure notification.
     */
    private static void sendPurchasedBundles(Context aContext, JSONArray aArgs, CallbackContext aCallbackContext)
    {
        try
        {
            // The whole args array is the bundle list. A parse error is reported before anything
            // is queued, so no partial update happens. Success means the bundles were queued, not
            // that they were stored.
            BundleUsageItem[] newBundles = RoamingJsonUtils.createBundleUsageItems(aArgs);   
            CostHandler.sendNewBundles(aContext, newBundles);
            aCallbackContext.success();
        } catch (JSONException e)
        {
            e.printStackTrace();
            aCallbackContext.error(PLUGIN_ARG_ERROR);
        }
    }

    /**
     * Set the usage alert thresholds and enables for send to the CostHandler. Notifications will be created
     * when the thresholds are breached.
     *
     * @param aContext
     * @param aArgs JSON array of request data.
     * @param aCallbackContext if completed successfully or if there was an error return it.
     */
    private static void setUsageAlert(Context aContext, JSONArray aArgs, CallbackContext aCallbackContext)
    {
        try
        {
            // As for bundles, a malformed entry rejects the whole request before anything is
            // queued. Success only means the alerts were queued.
            UsageAlertGroup[] alertGroups = RoamingJsonUtils.createUsageAlertGroups(aArgs);
            CostHandler.sendUsageAlerts(aContext, alertGroups);
            aCallbackContext.success();
        } catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, e.toString());
            aCallbackContext.error(PLUGIN_ARG_ERROR);
        }
    }

	 /**
     * Return a JSON array of the usage alert types, percentages and enables to the caller.
     *
     * @param aContext
     * @param aCallbackContext callback to return the result data.
     */
    private static void getUsageAlert(Context aContext, final CallbackContext aCallbackContext)
    {
        // The result arrives on the cost handler thread, after any earlier queued alert updates
        // have been applied.
        CostHandler.getUsageAlerts(aContext, new CostHandler.JsonArrayCallback()
        {
            @Override
            public void jsonArray(JSONArray aUsageData)
            {
                PluginResult pluginResult;
                pluginResult = new PluginResult(PluginResult.Status.OK, aUsageData);
                aCallbackContext.sendPluginResult(pluginResult);
            }
        });
    }
}
