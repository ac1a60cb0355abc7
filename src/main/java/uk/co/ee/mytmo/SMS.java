package uk.co.ee.mytmo;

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

/**
 * Cordova plugin for the "send" action. It opens the device's SMS composer with the number and
 * body filled in, rather than sending the message itself. If SEND_SMS has not been granted, it
 * requests it and resumes in onRequestPermissionResult.
 */
public class SMS extends CordovaPlugin {

	private static final String ACTION_SEND_SMS = "send";
	private static final String SCHEMA_SMS = "smsto:";
	private static final String SMS_EXTRA_BODY = "sms_body";
	protected static final String [] permissions = { Manifest.permission.SEND_SMS };
	public CallbackContext callbackContext;
	// We have to use "data" to retain data after permission check
	private JSONArray data = null;
	
	/**
	* Executes the request and returns PluginResult.
	*
	* @param action the action to execute.
	* @param options  the exec() arguments.
	* @param callbackContext   the callback context.
	* @return true if action was valid, false otherwise.
	*/
	@Override
	public boolean execute(String action, JSONArray options, CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		// The arguments are kept so onRequestPermissionResult can reread them after the permission
		// prompt. A later execute call replaces both these and callbackContext.
		this.data = options;
		PluginResult result = new PluginResult(PluginResult.Status.ERROR);
		boolean actionValid = true;

		if (action.equals(ACTION_SEND_SMS)){
			
			try {
				
				if (PermissionHelper.hasPermission(this, permissions[0])) {
					JSONObject smsJson   = options.getJSONObject(0);
					String phoneNumber   = smsJson.getString("toRecipients");
					String message       = smsJson.getString("body");
					int len              = message.length();
					
					// The number must be a run of digits, optionally led by "-" and optionally
					// followed by any one character and more digits. Anything else gets a plain
					// ERROR result.
					if (phoneNumber == null || !phoneNumber.matches("-?\\d+(.\\d+)?")) {
						callbackContext.sendPluginResult(result);
						return true;
					}
					// Only bodies of 1 to 160 characters go through. An empty or longer body gets
					// a plain ERROR result.
					if (len <= 0 || len > 160) {
						callbackContext.sendPluginResult(result);
						return true;
					}
		
					Uri uri               = Uri.parse(SCHEMA_SMS + phoneNumber);
					Intent intent         = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra(SMS_EXTRA_BODY, message);
					cordova.getActivity().startActivity(intent);
					// Success means only that the composer activity was started, not that a
					// message went out.
					callbackContext.success();
				} else {
					// The SEND_SMS request code routes the answer to the matching case below.
					// Until then execute returns true without any result sent.
					PermissionHelper.requestPermission(this, SEND_SMS, permissions[0]);
				}
			} catch (JSONException ex) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, ex.getMessage()));
			}
		} else {
			actionValid = false;
		}
		return actionValid;
	}
	
	/*
     * Continues sending the SMS once the permission has been granted.
     *
     * @param requestCode  The code to get request action with
     */
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions,
	                                      int[] grantResults) throws JSONException
	{
		// A single denied permission ends the request with error code 20
		// (PERMISSION_DENIED_ERROR).
		for (int r:grantResults)
		{
			if (r == PackageManager.PERMISSION_DENIED)
			{
				this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
				return;
			}
		}
		// Otherwise get back on with the job
		switch (requestCode)
		{
			case SEND_SMS:
				// Same steps as in execute, using the stored arguments
				PluginResult result = new PluginResult(PluginResult.Status.ERROR);
				// This reads the arguments stored by the most recent execute call.
				JSONObject smsJson   = this.data.getJSONObject(0);
				String phoneNumber   = smsJson.getString("toRecipients");
				String message       = smsJson.getString("body");
				int len              = message.length();
				
				if (phoneNumber == null || !phoneNumber.matches("-?\\d+(.\\d+)?")) {
					this.callbackContext.sendPluginResult(result);
					return;
				}
				if (len <= 0 || len > 160) {
					this.callbackContext.sendPluginResult(result);
					return;
				}
	
				Uri uri               = Uri.parse(SCHEMA_SMS + phoneNumber);
				Intent intent         = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra(SMS_EXTRA_BODY, message);
				cordova.getActivity().startActivity(intent);
				this.callbackContext.success();
			
		}
	}
	public static final int PERMISSION_DENIED_ERROR = 20;   
	public static final int SEND_SMS = 0;
}
