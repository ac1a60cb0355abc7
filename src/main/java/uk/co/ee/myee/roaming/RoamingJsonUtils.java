package uk.co.ee.myee.roaming;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.ee.myee.roaming.model.BundleUsageItem;
import uk.co.ee.myee.roaming.model.DataBundleUsageItem;
import uk.co.ee.myee.roaming.model.UsageAlert;
import uk.co.ee.myee.roaming.model.UsageAlertGroup;

/**
 * Utilities for converting between JSON and bundle & usage objects.
 *
 */
public final class RoamingJsonUtils 
{
    /**
     * JSON_BUNDLE_TYPE and JSON_ALERT_TYPE share the key "type" but are used in different objects.
     */
    private static final String JSON_BUNDLE_TYPE = "type";
    private static final String JSON_BUNDLE_DURATION = "duration";
    private static final String JSON_BUNDLE_EXPIRY_UTC = "expiry_utc";
    private static final String JSON_BUNDLE_ALLOWANCE = "allowance";
    private static final String JSON_BUNDLE_ID = "id";
    private static final String JSON_BUNDLE_REPEATS = "repeats";
    private static final String JSON_USAGE_CALLS = "calls";
    private static final String JSON_USAGE_SMS = "sms";
    private static final String JSON_USAGE_DATA = "data";
    private static final String JSON_ALERT_TYPE = "type";
    private static final String JSON_ALERT_THRESHOLDS = "thresholds";
    private static final String JSON_ALERT_ENABLED = "enabled";
    
    /**
     * Create a JSON object containing information on the passed-in bundle usage.
     *
     * @param aCalls call bundle usage item to include in the output JSON.
     * @param aSms SMS bundle usage item to include in the output JSON.
     * @param aData data bundle usage item to include in the output JSON.
     * @return a JSON object for all usage information passed in.
     */
    public static JSONObject createUsageJson(BundleUsageItem aCalls, BundleUsageItem aSms, BundleUsageItem aData)
    {
        JSONObject jsonResult = new JSONObject();

        // Any JSONException drops the whole object and returns null rather than a partial result.
        // A null item leaves its key out.
        try
        {
            if (aCalls != null)
            {
                jsonResult.put(JSON_USAGE_CALLS, aCalls.toJSON());
            }

            if (aSms != null)
            {
                jsonResult.put(JSON_USAGE_SMS, aSms.toJSON());
            }

            if (aData != null)
            {
                jsonResult.put(JSON_USAGE_DATA, aData.toJSON());
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            jsonResult = null;
        }
        return jsonResult;
    }   

    /**
     * Convert a JSON array of new bundle types into the corresponding BundleUsageItem objects.
     *
     * @param aPurchasedBundles the JSON array of bundles to convert into BundleUsageItem objects.
     * @return an array of new bundle usage items.
     * @throws JSONException if the JSON is malformed and the object types can't be determined.
     */
    public static BundleUsageItem[] createBundleUsageItems(JSONArray aPurchasedBundles) throws JSONException
    {
        BundleUsageItem[] result = null;    
        // Every field is required. getInt and getLong throw on a missing or non-numeric value, so
        // one bad entry fails the whole array. An empty array gives a zero-length result.
        int length = aPurchasedBundles.length();
        result = new BundleUsageItem[length];
        for (int index = 0; index < length; index++)
        {
            JSONObject bundle = aPurchasedBundles.getJSONObject(index);
            int type = bundle.getInt(JSON_BUNDLE_TYPE);
            int id = bundle.getInt(JSON_BUNDLE_ID);
            int duration = bundle.getInt(JSON_BUNDLE_DURATION);
            long allowance = bundle.getLong(JSON_BUNDLE_ALLOWANCE);
            int repeatAllowance = bundle.getInt(JSON_BUNDLE_REPEATS);
            long expiryUtc = bundle.getLong(JSON_BUNDLE_EXPIRY_UTC);
            BundleUsageItem bundleItem;
            if (type == BundleUsageItem.TYPE_DATA)
            {
                bundleItem = new DataBundleUsageItem(id, type, duration, expiryUtc, allowance, repeatAllowance);
            } else
            {                
                // Any type other than data becomes a plain BundleUsageItem. No range check is made.
                bundleItem = new BundleUsageItem(id, type, duration, expiryUtc, allowance, repeatAllowance);
            }
            result[index] = bundleItem;
        }
        return result;
    }

    /**
     * Build an array of usage alerts and their enable state from a JSON array of alert and groups data.
     * 
     * @param aAlertItems the JSON array of alert and group data to convert to UsageAlertGroup objects.
     * @return an array of usage alert and group objects.
     * @throws JSONException if the JSON data is malformed
     */
    public static UsageAlertGroup[] createUsageAlertGroups(JSONArray aAlertItems) throws JSONException
    {
        int length = aAlertItems.length();
        UsageAlertGroup[] result = new UsageAlertGroup[length];
        for (int index = 0; index < length; index++)
        {
            JSONObject alertObject = aAlertItems.getJSONObject(index);
            // The type and enabled flag are required. The thresholds are optional: a missing or
            // non-array value leaves the alerts null.
            int type = alertObject.getInt(JSON_ALERT_TYPE);
            boolean enabled = alertObject.getBoolean(JSON_ALERT_ENABLED);
            JSONArray alertsArray = alertObject.optJSONArray(JSON_ALERT_THRESHOLDS);
            UsageAlert[] alerts = null;
            if (alertsArray != null)
            {
                int alertsLength = alertsArray.length();
                alerts = new UsageAlert[alertsLength];
                for (int tIndex = 0; tIndex < alertsLength; tIndex++)
                {
                    // Each threshold must be an integer, or the whole conversion fails.
                    int threshold = alertsArray.getInt(tIndex);
                    alerts[tIndex] = new UsageAlert(threshold);
                }
            }
            result[index] = new UsageAlertGroup(type, enabled, alerts);
        }
        return result;
    }

    /**
     * Convert an array of usage alert groups into a JSON array.
     *
     * @param aAlertArray an array of UsageAlertGroups to be converted into a JSON object.
     * @return a JSON array representing the data structure of the UsageAlertGroup objects.
     */
    public static JSONArray createAlertJson(UsageAlertGroup[] aAlertArray)
    {
        // A null input gives an empty array. If an exception occurs partway through, the groups
        // added so far are still returned.
        JSONArray outerArray = new JSONArray();
        if (aAlertArray != null)
        {
            try
            {
                for (UsageAlertGroup alertGroup : aAlertArray)
                {
                    int type = alertGroup.getType();
                    boolean enabled = alertGroup.getEnabled();
                    UsageAlert[] alerts = alertGroup.getAlerts();
                    JSONObject alertJson = new JSONObject();
                    alertJson.put(JSON_ALERT_TYPE, type);
                    alertJson.put(JSON_ALERT_ENABLED, enabled);
                    JSONArray thresholdsJson = new JSONArray();
                    // Null alerts are written as an empty thresholds array, so a round trip
                    // through createUsageAlertGroups turns null into an empty array.
                    if (alerts != null)
                    {                    
                        for (int index = 0; index < alerts.length; index++)
                        {
                            int alertValue = alerts[index].getPercent();
                            thresholdsJson.put(alertValue);
                        }
                    }
                    alertJson.put(JSON_ALERT_THRESHOLDS, thresholdsJson);
                    outerArray.put(alertJson);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return outerArray;
    }
}
