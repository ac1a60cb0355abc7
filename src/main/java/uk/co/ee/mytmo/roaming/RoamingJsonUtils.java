package uk.co.ee.mytmo.roaming;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.mytmo.roaming.model.BundleUsageItem;
import uk.co.ee.mytmo.roaming.model.DataBundleUsageItem;
import uk.co.ee.mytmo.roaming.model.UsageAlert;
import uk.co.ee.mytmo.roaming.model.UsageAlertGroup;

/**
 * Provides helper functions to create or populate a set of usage items from a set of JSON objects
 * or vice versa.
 *
 */
public final class RoamingJsonUtils {

	// Transport JSON keys
    private static final String JSON_USAGE_CALLS       = "calls";
    private static final String JSON_USAGE_SMS         = "sms";
    private static final String JSON_USAGE_DATA        = "data";
    
    // Settings JSON keys
    private static final String JSON_BUNDLE_TYPE       = "type";
    private static final String JSON_BUNDLE_ID         = "id";
    private static final String JSON_BUNDLE_DURATION   = "duration";
    private static final String JSON_BUNDLE_ALLOWANCE = "allowance";
    private static final String JSON_BUNDLE_REPEATS    = "repeats";
    /**
     * The bundle settings keys, together with type, id and duration above, are all required by
     * createBundleUsageItems.
     */
    private static final String JSON_BUNDLE_EXPIRY_UTC = "expiry_utc";
    
    private static final String JSON_ALERT_TYPE        = "type";
    private static final String JSON_ALERT_ENABLED     = "enabled";
    private static final String JSON_ALERT_THRESHOLDS  = "thresholds";
	
    /**
     * Create a JSON object which represents the usage of each of the supplied parameters.
     * 
     * @param aCallUsage The call usage item to be included on the object
     * @param aSMSUsage The SMS usage to be included on the object
     * @param aDataUsage The data usage to be included on the object
     * @return A JSON object of the three items, or null on failure
     */
    public static JSONObject createUsageJson(BundleUsageItem aCallUsage,
											  BundleUsageItem aSMSUsage,
											  BundleUsageItem aDataUsage) {
    	// Null items are left out, so all-null input gives an empty object. Null is returned only
    	// if a toJSON call throws.
    	JSONObject json = new JSONObject();

        try {
	        // Add the new items
	        if (aCallUsage != null)	json.put(JSON_USAGE_CALLS, aCallUsage.toJSON());
	        if (aSMSUsage != null)	json.put(JSON_USAGE_SMS, aSMSUsage.toJSON());
	        if (aDataUsage != null)	json.put(JSON_USAGE_DATA, aDataUsage.toJSON());
        } catch (JSONException e) {
        	e.printStackTrace();
        	json = null;
        }
    
        return json;
    }
    
    /**
     * Maps the required items from the supplied bundle array in JSON form to a set of usage items.
     *  
     * @param aBundles The JSON array of bundle items from the front end
     * @return An array of usage items containing the equivalent of the JSON data set
     */
    public static BundleUsageItem[] createBundleUsageItems(JSONArray aBundles) throws JSONException {
    	// Any missing or non-numeric required field throws JSONException, and no items are
    	// returned.
    	int bundleCount = aBundles.length();
    	
    	BundleUsageItem[] items = new BundleUsageItem[bundleCount];
    	
    	
    	for (int i = 0; i < bundleCount; i++) {
		 	JSONObject bundle = aBundles.getJSONObject(i);
			int type        = bundle.getInt(JSON_BUNDLE_TYPE);
			int id        = bundle.getInt(JSON_BUNDLE_ID);
			int duration    = bundle.getInt(JSON_BUNDLE_DURATION);
			long allowance  = bundle.getLong(JSON_BUNDLE_ALLOWANCE);
			int repeatAllowance = bundle.getInt(JSON_BUNDLE_REPEATS);
			long expiryUtc  = bundle.getLong(JSON_BUNDLE_EXPIRY_UTC);
    		if (type == BundleUsageItem.TYPE_DATA) {
        		// A data type becomes a DataBundleUsageItem; every other type uses the base class.
        		BundleUsageItem item = new DataBundleUsageItem(id, type, duration, expiryUtc, allowance, repeatAllowance);
        		items[i] = item;    			
    		} else {
        		BundleUsageItem item = new BundleUsageItem(id, type, duration, expiryUtc, allowance, repeatAllowance);
        		items[i] = item;
    		}
    	}

    	return items;
    }
	
	/**
     * Maps the required items from the supplied alert array in JSON form to a set of alert groups.
     *  
     * @param aAlerts The JSON array of alert groups from the front end
     * @return An array of alert groups containing the equivalent of the JSON alerts
     */
    public static UsageAlertGroup[] createUsageAlertGroups(JSONArray aAlerts) throws JSONException {
    	int alertCount = aAlerts.length();
    	
    	UsageAlertGroup[] groups = new UsageAlertGroup[alertCount];
    	
    	for (int i = 0; i < alertCount; i++) {
		 	JSONObject alertJson = aAlerts.getJSONObject(i);
			int type        = alertJson.getInt(JSON_ALERT_TYPE);
			boolean enabled = alertJson.getBoolean(JSON_ALERT_ENABLED);
			// "type" and "enabled" are required, but "thresholds" is optional. When it is absent
			// the group gets null alerts rather than an empty array.
			JSONArray thresholds  = alertJson.optJSONArray(JSON_ALERT_THRESHOLDS);
			
			UsageAlert[] alerts = null;
	 		if (thresholds != null) {
				alerts = new UsageAlert[thresholds.length()];
		    	for (int j = 0; j < thresholds.length(); j++) {
		    		// Each threshold is an integer percentage, e.g. [50, 80] gives two alerts.
		    		alerts[j] = new UsageAlert(thresholds.getInt(j));
		    	}
	 		}
	 		
	 		groups[i] = new UsageAlertGroup(type, enabled, alerts);
    	}

    	return groups;
    }
    
    /**
     * Converts an array of usage alert groups into a JSON array.
     * 
     * @param aGroups The groups to be converted
     */
	public static JSONArray createAlertJson(UsageAlertGroup[] aGroups) {
		
		// An array is always returned, empty for null input. If a put throws, the groups added
		// before the failure are still returned.
		JSONArray json = new JSONArray();

		if (aGroups != null) {
	        try {
		        for (UsageAlertGroup group : aGroups) {
		        	JSONObject alertJson = new JSONObject();
					alertJson.put(JSON_ALERT_TYPE, group.getType());
					alertJson.put(JSON_ALERT_ENABLED, group.getEnabled());
					
					// Add the thresholds array
					UsageAlert[] alerts = group.getAlerts();
					JSONArray thresholds = new JSONArray();
					// Null alerts are written as an empty thresholds array, so null does not
					// survive a round trip through createUsageAlertGroups.
					if (alerts != null) {
						for (int i = 0; i < alerts.length; i++) {
							thresholds.put(alerts[i].getPercent());
						}
					}
					alertJson.put(JSON_ALERT_THRESHOLDS, thresholds);
					
					// Add to the array
					json.put(alertJson);
		        }
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        }
		}
        return json;
	}
}
