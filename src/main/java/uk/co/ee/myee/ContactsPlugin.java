package uk.co.ee.myee;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Contacts plugin to get the phone number and associated contacts name or picture
 * This class takes phone numbers sent from the JS and sends back a JSON Object
 * with keys as the Phone numbers sent and values as the corresponding contact names
 * or contact picture URIs.
 *          
 */
public class ContactsPlugin extends CordovaPlugin {
    public static final String ACTION_GET_STORED_NAMES = "GetFromStoredNames";
    public static final String ACTION_GET_NAMES = "GetNames";
    public static final String ACTION_GET_STORED_NAMES_OR_ACCESS_CONTACTS = "getContactDisplayNames";
    public static final String ACTION_GET_STORED_PIC_OR_ACCESS_CONTACTS = "getContactDisplayPic";
    
    /**
     * Kept per call so onRequestPermissionResult can resume the request. A second call before the
     * permission answer replaces both.
     */
    public CallbackContext callbackContext;
    private PluginResult pluginResult = null;
    private Context iContext = null;
    private JSONArray data;
    
    /**
     * Sent as the error payload when any requested permission is denied.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;

    /**
     * Request codes that tell onRequestPermissionResult which lookup to resume.
     */
    public static final int READ_CONTACT_NAMES = 0;
    public static final int READ_CONTACT_PIC = 1;
    protected static final String [] permissions = { Manifest.permission.READ_CONTACTS };

    
    String tempNumberHolder = "";

    NumberSearchingBean searchNameForNumber = null;
    NumberSearchingBean searchPicForNumber = null;
    
  
    /**
    * Description : execute : cordova method called from java script to execute the plugin
    *
    * @param action : The name of the plugin action to perform
    * @param args : JSON array contains informations from java script
    * @param aCallbackContext : Response callback returned to JavaSCript
    *
    */
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext aCallbackContext)  {
        // Only unknown actions return false; permission requests and started lookups return true
        // before any reply.
        Boolean out = false;
        callbackContext = aCallbackContext;
        data = args;

        
        if(action.equals(ACTION_GET_STORED_NAMES_OR_ACCESS_CONTACTS)) {

            try {
                // With permission, the lookup starts at once on a background thread. Without it,
                // the request resumes in onRequestPermissionResult.
                if(PermissionHelper.hasPermission(this, permissions[0])) {

                    iContext = cordova.getActivity().getApplicationContext();
                    pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    pluginResult.setKeepCallback(true);
                    searchNameForNumber = new NumberSearchingBean(iContext);
                    // args[0] must be a JSON string such as {"input_phone_numbers":["0123"]}.
                    jSONParserAndContactsAccess(args.getString(0), searchNameForNumber, callbackContext);
                } else {

                    PermissionHelper.requestPermission( this, READ_CONTACT_NAMES,  Manifest.permission.READ_CONTACTS);
                }
            } catch (JSONException e) {

                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            }
            
        } else if(action.equals(ACTION_GET_STORED_PIC_OR_ACCESS_CONTACTS)) {

            if(PermissionHelper.hasPermission(this, permissions[0])) {

                iContext = cordova.getActivity().getApplicationContext();
                pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                searchPicForNumber = new NumberSearchingBean(iContext);
                // Unlike the names action, the argument array itself is the list of numbers.
                jSONParserAndContactsAccessForPic(args, searchPicForNumber, callbackContext);
            } else {

                PermissionHelper.requestPermission( this, READ_CONTACT_PIC,  Manifest.permission.READ_CONTACTS);
            }
        } else {

            pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
            callbackContext.sendPluginResult(pluginResult);
            return out;
        }
        return true;
    }
    

    /**
     * Description : onRequestPermissionResult : The result obtained when user has accepted or denied permission
     *
     * @param requestCode : the code of the request permission
     * @param permissions : the requested permissions
     * @param  grantResults : The grant result of all the permissions
     */    
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException
    {
        // A single denied result ends the request with error 20 and skips the lookup, as does an
        // interrupted request with no results.
        if(grantResults.length == 0)
        {
            this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
            return;
        }
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }
        
        // Uses the args and callback stored by the most recent execute call.
        switch(requestCode)
        {
            case READ_CONTACT_NAMES:
                iContext = cordova.getActivity().getApplicationContext();
                pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                searchNameForNumber = new NumberSearchingBean(iContext);
                // A missing argument reaches the parser as "" and is answered with a JSON error.
                jSONParserAndContactsAccess(this.data.optString(0), searchNameForNumber, this.callbackContext);
                break;
                
            case READ_CONTACT_PIC:
                iContext = cordova.getActivity().getApplicationContext();
                pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                searchPicForNumber = new NumberSearchingBean(iContext);
                jSONParserAndContactsAccessForPic(this.data, searchPicForNumber, this.callbackContext);
                break;
        }
    }
    
    /**
     * Description : jSONParserAndContactsAccess : get incoming phone number from javascript and find the number match in the device address book
     *              return the matched contact name
     *
     * @param  JSONString : The JSON string that needs to be parsed to JSONObject.
     * @param aSearchNameForNum : phone number match fot searching contact list from the device
     * @param callbackContext : Response callback returned to javascript
     */
    private void jSONParserAndContactsAccess(final String JSONString, final NumberSearchingBean aSearchNameForNum, final CallbackContext callbackContext) 
    {
        // Runs the contact queries on a new thread instead of the thread that called execute.
        Runnable jsonParser = new Runnable() 
        {
            @Override
            public void run() 
            {
                try {
                    JSONObject containsAllJsonOBJ =  new JSONObject();
                    JSONObject jsonObj = new JSONObject(JSONString);
                    JSONArray numbersJSONArray = jsonObj.getJSONArray("input_phone_numbers");
                    // Each input number becomes a key. Duplicates collapse into one key, and
                    // numbers without a match map to JSON null so the key still reaches
                    // JavaScript.
                    for (int i=0; i < numbersJSONArray.length(); i++) {
                        String numberFromJson = numbersJSONArray.get(i).toString();
                        // A new bean is built for each request, so its cache only covers this one
                        // request.
                        Object o = aSearchNameForNum.checkNumberForContact(numberFromJson);
                        if(o == null){
                            o = JSONObject.NULL;
                        }
                        containsAllJsonOBJ.put(numberFromJson, o);
                    }
                    callJSWithNumbersList(containsAllJsonOBJ, callbackContext);
                } 
                catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
                }
            }
        };
        Thread JSONParsingThread = new Thread(jsonParser);
        JSONParsingThread.start();
    }
    
    
    /**
     * Description : jSONParserAndContactsAccessForPic : get incoming phone number from javascript and find the number match in the device address book
     *              return the matched contact pic Url
     * 
     * @param  numbersJSONArray : phone numbers in the form of JSON array that needs to be parsed to JSONArray.
     * @param aSearchNameForNum : phone number match fot searching contact list from the device
     * @param callbackContext : Response callback returned to javascript
     */
    private void jSONParserAndContactsAccessForPic(final JSONArray numbersJSONArray, final NumberSearchingBean aSearchNameForNum, final CallbackContext callbackContext) 
    {
        Runnable jsonParser = new Runnable() 
        {
            @Override
            public void run() 
            {   
                try {             
                    JSONObject containsAllJsonOBJ =  new JSONObject();
                    for (int i=0; i < numbersJSONArray.length(); i++) {
                        String numberFromJson = numbersJSONArray.getString(i);
                        Object o = aSearchNameForNum.checkNumberForContactPic(numberFromJson);
                        if(o == null){
                            o = JSONObject.NULL;
                        }
                        containsAllJsonOBJ.put(numberFromJson, o);
                    }
                    callJSWithNumbersList(containsAllJsonOBJ, callbackContext);
                } 
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        
        Thread JSONParsingThread = new Thread(jsonParser);
        JSONParsingThread.start();
    }

    /**
     * Description : callJSWithNumbersList : sends back to JS the contact names or contact images found for the
     *              searched phone numbers.
     * @param objToSend : The JSON object that needs to be send to javascript containg result.
     * @param callbackContext : Response callback returned to javascript 
     */
    private void callJSWithNumbersList(JSONObject objToSend, CallbackContext callbackContext)
    {
        // keepCallback false closes the callback, so each request gets exactly one reply. The
        // result is local, as lookups on other threads may run at the same time.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, objToSend);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
        return;
    }
}
