/*
 * Cordova plugin that serves the JavaScript "send" action by opening the device's messaging app
 * with the recipient and body filled in; it does not send the message itself. execute stores the
 * callback and arguments in fields. If the SEND_SMS permission is missing, it requests the
 * permission, and onRequestPermissionResult later reads those stored fields and repeats the same
 * checks and launch. Both paths reply with ERROR unless the number matches the numeric pattern and
 * the body is 1 to 160 characters long.
 */
package uk.co.ee.myee;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMS extends CordovaPlugin {

    private static final String ACTION_SEND_SMS = "send";
    /**
     * Request code passed to requestPermission and matched by the switch in
     * onRequestPermissionResult.
     */
    public static final int SEND_SMS = 0;
    /**
     * Sent as the ERROR message when any requested permission is denied.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;
    /**
     * Kept so the permission callback can answer the same JavaScript call after the dialog closes.
     */
    public CallbackContext callbackContext;
    /**
     * Arguments of the latest execute call, read again by onRequestPermissionResult.
     */
    private JSONArray data = null;

    /** List of required permissions. */
    protected final static String[] permissions = { Manifest.permission.SEND_SMS };

    /**
     * Prefixed to the number, giving a URI such as "smsto:07700900123" for ACTION_SENDTO.
     */
    private static final String SCHEMA_SMS = "smsto:";
    private static final String SMS_EXTRA_BODY = "sms_body";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        this.data = args;

        PluginResult result;
        // One ERROR result reused for every validation failure below.
        result = new PluginResult(PluginResult.Status.ERROR);

        try {
            if (action.equals(ACTION_SEND_SMS)) {

                if(PermissionHelper.hasPermission(this, permissions[0])) {
                    // A missing first argument or a missing key throws JSONException, which the
                    // catch below turns into a JSON_EXCEPTION reply.
                    JSONObject arg_object = args.getJSONObject(0);
                    String phone_number = arg_object.getString("toRecipients");
                    String message = arg_object.getString("body");
                    int message_length = message.length();

                    // Only digits, with an optional leading minus and one more digit group, pass:
                    // "07700900123" matches, "+447700900123" does not because of the plus and
                    // gets the ERROR result built above.
                    if (phone_number != null && phone_number.matches("-?\\d+(.\\d+)?")) {
                        // Length is counted in Java chars, so an empty body or one of 161 chars is
                        // rejected.
                        if (message_length <= 0 || message_length > 160) {
                            callbackContext.sendPluginResult(result);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(SCHEMA_SMS+phone_number));
                            intent.putExtra(SMS_EXTRA_BODY, message);
                            cordova.getActivity().startActivity(intent);
                            // Success means only that the messaging activity was started, not that
                            // the user sent anything.
                            callbackContext.success();
                        }
                    } else {
                        callbackContext.sendPluginResult(result);
                    }
                } else {
                    // No result is sent here; the reply comes later from
                    // onRequestPermissionResult.
                    PermissionHelper.requestPermission(this, SEND_SMS, Manifest.permission.SEND_SMS);
                }
                return true;
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
            return true;
        }
        // Any other action name returns false, so Cordova treats the action as unknown.
        return false;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException
    {
        // A single denied permission fails the whole request.
        for(int r:grantResults)
        {
            if(r == PackageManager.PERMISSION_DENIED)
            {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR,
                        PERMISSION_DENIED_ERROR));
                return;
            }
        }
        switch(requestCode)
        {
            case SEND_SMS:
                PluginResult result;
                result = new PluginResult(PluginResult.Status.ERROR);

                // Reuses the arguments stored by execute; JSON errors here are thrown out of this
                // method rather than reported to the callback.
                JSONObject arg_object = data.getJSONObject(0);
                String phone_number = arg_object.getString("toRecipients");
                String message = arg_object.getString("body");

                int message_length = message.length();

                if (phone_number != null && phone_number.matches("-?\\d+(.\\d+)?")) {
                    if (message_length <= 0 || message_length > 160) {
                        callbackContext.sendPluginResult(result);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(SCHEMA_SMS+phone_number));
                        intent.putExtra(SMS_EXTRA_BODY, message);
                        cordova.getActivity().startActivity(intent);
                        callbackContext.success();
                    }
                } else {
                    callbackContext.sendPluginResult(result);
                }
                break;
        }
    }
}
