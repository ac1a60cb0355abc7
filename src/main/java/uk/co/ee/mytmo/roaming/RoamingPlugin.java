/*
 * Cordova plugin that answers five JavaScript actions about roaming. getMcc is answered directly
 * from the telephony service. The bundle and alert actions are converted from JSON and passed to
 * CostHandler as messages. Read actions reply later from CostHandler's callbacks on its handler
 * thread. Write actions report success as soon as the message is posted, not when it is stored.
 */
package uk.co.ee.mytmo.roaming;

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

/**
 * This class acts as the main interface between the Cordova plugin architecture and the roaming
 * service to handle all JavaScript -> Java requests for information about the service, bundles
 * and usage alerts.
 * 
 */
public class RoamingPlugin extends CordovaPlugin {
	
    private static final String TAG = RoamingPlugin.class.getSimpleName();

    private static final String ACTION_GET_MCC = "getMcc";
    private static final String ACTION_GET_BUNDLE_USAGE = "getBundleUsage";
    private static final String ACTION_UPDATE_PURCHASED_BUNDLES = "updatePurchasedBundles";
    private static final String ACTION_SET_USAGE_ALERTS = "setUsageAlerts";
    private static final String ACTION_GET_USAGE_ALERTS = "getUsageAlerts";

    private static final String PLUGIN_ARG_ERROR = "PLUGIN_ARG_ERROR";

   /**
	* @param aAction
	* @param aArgs
	* @param aCallbackContext
	* @return true if the action was valid, false otherwise
	*/
	@Override
	public boolean execute(String aAction, JSONArray aArgs, final CallbackContext aCallbackContext) {
        
		PluginResult pluginResult;
		boolean actionValid = true;
		Activity activity = cordova.getActivity();
       
		if (aAction.equals(ACTION_GET_MCC) == true) {
			// Make sure the roaming service is started
			RoamingService.startOnBoot(activity);
			TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			String mcc = RoamingUtils.getMcc(telManager);
			// A null MCC gives a bare ERROR result with no message.
			if (mcc != null)	pluginResult = new PluginResult(PluginResult.Status.OK, mcc);
			else	pluginResult = new PluginResult(PluginResult.Status.ERROR);
			
			aCallbackContext.sendPluginResult(pluginResult);
			
		} else if (aAction.equals(ACTION_GET_BUNDLE_USAGE) == true) {
			// Returns before the usage arrives; the anonymous callback holds the callback context
			// and answers it from the handler thread.
			getBundleUsage(activity, aCallbackContext);
			
		} else if (aAction.equals(ACTION_UPDATE_PURCHASED_BUNDLES) == true) {
			sendPurchasedBundles(activity, aArgs, aCallbackContext);
			
		} else if (aAction.equals(ACTION_SET_USAGE_ALERTS) == true) {
			setUsageAlert(activity, aArgs, aCallbackContext);
			
		} else if (aAction.equals(ACTION_GET_USAGE_ALERTS) == true) {
			getUsageAlert(activity, aCallbackContext);
			
		} else {
			// Unknown action names get both an error callback and a false return.
			aCallbackContext.error(PLUGIN_ARG_ERROR);
			actionValid = false;
		}
		return actionValid;
	}

	private static void getBundleUsage(Activity aActivity, final CallbackContext aCallbackContext) {
		CostHandler.getBundleUsage(aActivity, new CostHandler.JsonCallback() {
			@Override
			public void jsonData(JSONObject aUsageData) {
				// aUsageData may hold only some of calls, sms and data, because types without a
				// current bundle are left out.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, aUsageData);
				aCallbackContext.sendPluginResult(pluginResult);
			}
		});
	}

	private static void sendPurchasedBundles(Context aContext, JSONArray aBundles, CallbackContext aCallbackContext) {
		try {
			// The whole array is parsed before anything is posted, so one malformed bundle throws
			// JSONException and no bundles are sent.
			CostHandler.sendNewBundles(aContext, RoamingJsonUtils.createBundleUsageItems(aBundles));
			// Success means only that the bundles were queued.
			aCallbackContext.success();
		} catch (JSONException e) {
			e.printStackTrace();
			aCallbackContext.error(PLUGIN_ARG_ERROR);
		}
	}
	
	private static void setUsageAlert(Context aContext, JSONArray aAlerts, CallbackContext aCallbackContext) {
		try {
			// A missing thresholds array is accepted and gives a group with null alerts. A missing
			// type or enabled field throws, and nothing is posted.
			CostHandler.sendUsageAlerts(aContext, RoamingJsonUtils.createUsageAlertGroups(aAlerts));
			aCallbackContext.success();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
			aCallbackContext.error(PLUGIN_ARG_ERROR);
		}		
	}
	
	private static void getUsageAlert(Context aContext, final CallbackContext aCallbackContext) {
		CostHandler.getUsageAlerts(aContext, new CostHandler.JsonArrayCallback() {
			@Override
			public void jsonArray(JSONArray aUsageData) {
				// createAlertJson returns an empty array rather than null when there are no
				// groups, so an OK result always carries an array.
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, aUsageData);
				aCallbackContext.sendPluginResult(pluginResult);			}			
		});
	}

}
