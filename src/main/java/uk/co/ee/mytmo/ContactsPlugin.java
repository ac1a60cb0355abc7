/*
 * Looks up phone numbers sent by the web layer in the device contacts and returns either display
 * names or contact URIs. execute first checks the READ_CONTACTS permission. If it is granted, the
 * lookup starts at once; if not, the permission is requested, and onRequestPermissionResult
 * finishes the call using the callback and arguments that execute stored in fields. Each lookup
 * runs on a new thread with a fresh NumberSearchingBean. It answers with one JSON object mapping
 * each number to its name, its contact URI or null.
 */
package uk.co.ee.mytmo;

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

public class ContactsPlugin extends CordovaPlugin {

	/**
	 * Set on every execute call so that onRequestPermissionResult can answer the call that asked
	 * for permission.
	 */
	public CallbackContext callbackContext;
	private PluginResult pluginResult = null;
	private Context iContext = null;
	/**
	 * The arguments are kept for the same reason, so the lookup can run later with them once
	 * permission is granted.
	 */
	private JSONArray data = null;

	public final static String ACTION_GET_NAMES = "GetNames";
	public final static String ACTION_GET_STORED_NAMES = "GetFromStoredNames";
	public final static String ACTION_GET_STORED_NAMES_OR_ACCESS_CONTACTS = "getContactDisplayNames";
	public final static String ACTION_GET_STORED_PIC_OR_ACCESS_CONTACTS = "getContactDisplayPic";

	String tempNumberHolder = "";

	/**
	 * A new bean is made for each request, so its cache lasts only for that request.
	 */
	NumberSearchingBean searchNameForNumber = null;
	NumberSearchingBean searchPicForNumber = null;

	// permission handling

	public static final int PERMISSION_DENIED_ERROR = 20;
	/**
	 * Request codes passed with the permission request; they tell onRequestPermissionResult which
	 * lookup to resume.
	 */
	public static final int READ_CONTACT_NAMES = 0;
	public static final int READ_CONTACT_PIC = 1;
	/**
	 * Only permissions[0] is checked before a lookup.
	 */
	protected final static String[] permissions = { Manifest.permission.READ_CONTACTS };

	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
		this.data = data;
		// For names, the first argument is a JSON string such as
		// {"input_phone_numbers":["12345"]}, and the answer is like {"12345":"Name"}.
		if (action.equals(ACTION_GET_STORED_NAMES_OR_ACCESS_CONTACTS)) {

			try {

				if (PermissionHelper.hasPermission(this, permissions[0])) {
					iContext = cordova.getActivity().getApplicationContext();
					pluginResult = new PluginResult(
							PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);

					searchNameForNumber = new NumberSearchingBean(iContext);

					jSONParserAndContactsAccess(data.getString(0),
							searchNameForNumber, callbackContext);
				} else {
					// No result is sent now and execute returns true; the user's answer arrives in
					// onRequestPermissionResult with this request code.
					PermissionHelper.requestPermission(this,
							READ_CONTACT_NAMES, Manifest.permission.READ_CONTACTS);
				}

			} catch (JSONException e) {
				// A missing argument is answered with a JSON error, and execute still returns true.
				e.printStackTrace();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
			}
		} else if (action.equals(ACTION_GET_STORED_PIC_OR_ACCESS_CONTACTS)) {

			if (PermissionHelper.hasPermission(this, permissions[0])) {
				iContext = cordova.getActivity().getApplicationContext();
				pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				searchPicForNumber = new NumberSearchingBean(iContext);

				// For pictures, the argument array itself is the list of numbers.
				jSONParserAndContactsAccessForPic(data, searchPicForNumber,
						callbackContext);
			} else {
				PermissionHelper.requestPermission(this, READ_CONTACT_PIC,
						Manifest.permission.READ_CONTACTS);
			}

		} else {
			pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
			callbackContext.sendPluginResult(pluginResult);
			return false;
		}
		return true;
	}

	public void onRequestPermissionResult(int requestCode, String[] permissions,
			int[] grantResults) throws JSONException {
		// Any denied permission ends the call with error code 20 and skips the lookup, as does an
		// interrupted request with no results.
		if (grantResults.length == 0) {
			this.callbackContext.sendPluginResult(new PluginResult(
					PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
			return;
		}
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				this.callbackContext.sendPluginResult(new PluginResult(
						PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
				return;
			}
		}
		// With every permission granted, the request code picks which lookup to repeat, using the
		// arguments stored by execute.
		switch (requestCode) {
		case READ_CONTACT_NAMES:
			iContext = cordova.getActivity().getApplicationContext();
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);

			searchNameForNumber = new NumberSearchingBean(iContext);

			// A missing argument reaches the parser as "" and is answered with a JSON error.
			jSONParserAndContactsAccess(data.optString(0),
					searchNameForNumber, callbackContext);
			break;

		case READ_CONTACT_PIC:
			iContext = cordova.getActivity().getApplicationContext();
			pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);

			searchPicForNumber = new NumberSearchingBean(iContext);

			jSONParserAndContactsAccessForPic(data, searchPicForNumber,
					callbackContext);
			break;
		}
	}

	private void jSONParserAndContactsAccess(final String JSONString,
			final NumberSearchingBean aSearchNameForNum,
			final CallbackContext callbackContext) {
		// Contact queries run on a new thread, off the thread that called execute. A parse error
		// or a missing "input_phone_numbers" array is answered with a JSON_EXCEPTION result.
		Runnable jsonParser = new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject containsAllJsonOBJ = new JSONObject();
					JSONObject jsonObj = new JSONObject(JSONString);
					JSONArray arrayToParse = jsonObj
							.getJSONArray("input_phone_numbers");
					for (int i = 0; i < arrayToParse.length(); i++) {
						// A number sent as a JSON number becomes its string form, so 7700 is
						// looked up as "7700", and any leading zero is already lost.
						String number = arrayToParse.get(i).toString();
						Object name = aSearchNameForNum
								.checkNumberForContact(number);
						// Putting a Java null into a JSONObject removes the key, so
						// JSONObject.NULL is used to keep the number in the answer with a null
						// value.
						if (name == null) {
							name = JSONObject.NULL;
						}
						// Duplicate numbers collapse into one key, and the last lookup wins.
						containsAllJsonOBJ.put(number, name);
					}
					callJSWithNumbersList(containsAllJsonOBJ, callbackContext);
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
				}
			}
		};
		Thread JSONParsingThread = new Thread(jsonParser);
		JSONParsingThread.start();
	}

	private void jSONParserAndContactsAccessForPic(final JSONArray numbersJSONArray,
			final NumberSearchingBean aSearchPicForNum,
			final CallbackContext callbackContext) {
		Runnable jsonParser = new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject containsAllJsonOBJ = new JSONObject();
					for (int i = 0; i < numbersJSONArray.length(); i++) {
						// getString converts non-string values to text and throws only when an
						// element is missing or null.
						String number = numbersJSONArray.getString(i);
						Object picURLString = aSearchPicForNum
								.checkNumberForContactPic(number);
						if (picURLString == null) {
							picURLString = JSONObject.NULL;
						}
						containsAllJsonOBJ.put(number, picURLString);
					}
					callJSWithNumbersList(containsAllJsonOBJ, callbackContext);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		Thread JSONParsingThread = new Thread(jsonParser);
		JSONParsingThread.start();
	}

	private void callJSWithNumbersList(JSONObject objToSend,
			CallbackContext callback) {
		// A local result, as lookups on other threads may run at the same time.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, objToSend);
		// keepCallback false ends the JavaScript callback after this single answer.
		pluginResult.setKeepCallback(false);
		callback.sendPluginResult(pluginResult);
	}
}
